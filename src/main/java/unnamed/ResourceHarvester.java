/*
 * Runs as a timer whose duration is Integer.MAX_VALUE and whose frame is toTicks(3). Each frame it
 * does nothing while data-store value (3,19) is nonzero. Otherwise it totals cell values per owner
 * and cell kind and stores the four sums in SessionState's slotCapA and slotCapB for sides 1 and
 * 2. It then refreshes those caps and raises each side's level and cap values through transfer.
 */
package unnamed;

public final class ResourceHarvester extends Timer {

    public final int getDuration() {
        return Integer.MAX_VALUE;
    }

    public final int getFrame() {
        return toTicks(3);
    }

    public final void update() {
        if (SessionState.getInstance().getDataStore().getInt(3, 19) == 0) {
            GameView gameView = GameView.getInstance();
            int countA = 0, countB = 0, countC = 0, countD = 0;
            // sum the cell values per cell kind and owner
            for (int i = 0; i < gameView.cellCount; i++) {
                // Owner codes 6 and 2 count toward the first side and 7 and 3 toward the second.
                // Cells with any other code, or with a type other than defaultModeT or
                // defaultModeU, add nothing.
                int idx = CellStore.readCell(i + 2, 2);
                if (idx == 6 || idx == 2) {
                    if (gameView.cellTypes[i] == ScreenLayout.defaultModeT) {
                        countB += gameView.cellValues[i];
                    } else if (gameView.cellTypes[i] == ScreenLayout.defaultModeU) {
                        countA += gameView.cellValues[i];
                    }
                } else if (idx == 7 || idx == 3) {
                    if (gameView.cellTypes[i] == ScreenLayout.defaultModeT) {
                        countD += gameView.cellValues[i];
                    } else if (gameView.cellTypes[i] == ScreenLayout.defaultModeU) {
                        countC += gameView.cellValues[i];
                    }
                }
            }

            // The defaultModeT sums go to slotCapA and the defaultModeU sums go to slotCapB, with
            // index 0 for the first side and 1 for the second.
            SessionState.getInstance().slotCapA[0] = countB;
            SessionState.getInstance().slotCapA[1] = countD;
            SessionState.getInstance().slotCapB[0] = countA;
            SessionState.getInstance().slotCapB[1] = countC;
            SessionState.updateCapA(1);
            SessionState.updateCapA(2);
            SessionState.updateCapB(1);
            SessionState.updateCapB(2);
            transfer(1);
            transfer(2);
        }
    }

    // raises both values of a side, capped at their limits
    private static void transfer(int groupIdx) {
        if (SessionState.getInstance().getDataStore().getInt(3, 19) == 0) {
            int currentLevel = SessionState.getLevelCount(groupIdx);
            int maxLevel = SessionState.getInstance().getGameData().counts[12];
            if (currentLevel < maxLevel) {
                // The gain is three times the side's count, trimmed so the level stops at the
                // maximum. For example, level 90, maximum 100 and count 5 give 15, which is
                // trimmed to 10, so the level becomes 100. addCounter receives the trimmed amount,
                // so it matches the real gain.
                int levelAdd = SessionState.getExpCount(groupIdx) * 3;
                if (currentLevel + levelAdd > maxLevel) {
                    levelAdd = maxLevel - currentLevel;
                    currentLevel = maxLevel;
                } else {
                    currentLevel += levelAdd;
                }

                SessionState.getInstance().addCounter(groupIdx, 1, levelAdd);
                SessionState.setLevelValue(groupIdx, currentLevel);
            }

            // The cap value is raised the same way, using counts[13] and the score count, and is
            // recorded in counter 0 through setTimerValue.
            int currentCapLevel = SessionState.getCapCount(groupIdx);
            int maxCapLevel = SessionState.getInstance().getGameData().counts[13];
            if (currentCapLevel < maxCapLevel) {
                int capLevelAdd = SessionState.getScoreCount(groupIdx) * 3;
                if (currentCapLevel + capLevelAdd > maxCapLevel) {
                    capLevelAdd = maxCapLevel - currentCapLevel;
                    currentCapLevel = maxCapLevel;
                } else {
                    currentCapLevel += capLevelAdd;
                }

                SessionState.getInstance().addCounter(groupIdx, 0, capLevelAdd);
                SessionState.setTimerValue(groupIdx, currentCapLevel);
            }
        }
    }
}
