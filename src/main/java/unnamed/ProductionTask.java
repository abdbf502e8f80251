package unnamed;

/**
 * Timer task that processes the pending upgrade requests of both teams:
 * when a team can pay for the next level of a cell, the cost is deducted
 * and the upgrade is scheduled; otherwise a notice is queued.
 */
public final class ProductionTask extends Timer {

    public final void update() {
        // The active team's notices are cleared first, so only this pass's "cannot afford" notices
        // remain.
        int player = SessionState.detectMode();

        ToastItem.clearSlots(player);

        for (int k = 0; k < SessionState.getInstance().slotScores.length; k++) {
            // Index k is side k + 1. Any value above 1 is a requested cell, and it is cleared after
            // this check whether or not it succeeds, so a failed request is never retried.
            if (SessionState.getInstance().slotScores[k] > 1) {
                byte unitSlot = (byte) SessionState.getInstance().slotScores[k];
                int team = k + 1;

                // Requiring unitSlot > 1 excludes the two team cells. Field 0 must name the
                // requesting team as owner.
                boolean validUnit = unitSlot > 1 && CellStore.readCell(unitSlot, 0) == team;
                boolean notInBattle = validUnit
                                   && ((team == 1 && CellStore.readCell(unitSlot, 2) == 2)
                                   || (team == 2 && CellStore.readCell(unitSlot, 2) == 3));

                if (validUnit && notInBattle) {
                    // Check upgrade level without exceeding the maximum from the game data.
                    int maxLevel = SessionState.getInstance().getGameData().counts[38];
                    int unitLevel = CellStore.readCell(unitSlot, 7);
                    // Upgrading stops one below the configured maximum. With maxLevel 4, levels 0
                    // to 2 can upgrade, so the highest reachable level is 3.
                    boolean canUpgrade = unitLevel < maxLevel - 1;

                    if (canUpgrade) {
                        int nextLevel = unitLevel + 1;
                        // terrain[1] holds the cost and terrain[0] the duration, both indexed by
                        // the level being bought.
                        int cost = SessionState.getInstance().getGameData().terrain[1][nextLevel];

                        int teamGold = SessionState.getCapCount(team);
                        boolean canAfford = teamGold >= cost;

                        if (canAfford) {
                            // Deduct cost and schedule the upgrade.
                            SessionState.setTimerValue(team, teamGold - cost);
                            int animDuration = Timer.toTicks(SessionState.getInstance().getGameData().terrain[0][nextLevel]);

                            int currentTick = SessionState.getInstance().getDataStore().getInt(3, 0);
                            // GameView arrays count nodes from 0, while cell indexes start at 2.
                            GameView.getInstance().startTimes[unitSlot - 2] = currentTick;
                            GameView.getInstance().endTimes[unitSlot - 2] = currentTick + animDuration;

                            if (team == 1) {
                                // State 2 becomes 6 for team 1, and state 3 becomes 7 for team 2.
                                CellStore.writeCell(unitSlot, 2, (short) 6);
                                CellStore.writeCell(unitSlot, 6, (short) 0);
                            } else if (team == 2) {
                                CellStore.writeCell(unitSlot, 2, (short) 7);
                                CellStore.writeCell(unitSlot, 6, (short) 0);
                            }
                        } else {
                            // Not enough resources: queue notice code 8.
                            ToastItem.show(team, 8, -1, -1, -1, 0);
                        }
                    }
                }

                // Consume the request.
                SessionState.getInstance().slotScores[k] = 0;
            }
        }
    }

    public final int getFrame() {
        return 1;
    }

    public final int getDuration() {
        return Integer.MAX_VALUE;
    }
}
