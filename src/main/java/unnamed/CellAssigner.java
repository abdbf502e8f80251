/*
 * Assigns targets to the units of both teams in a shared table while data store value (3, 19) is
 * 0. Base-cell assignments for teams 1 and 2 run first, then each team's units that hold a target
 * pass it to nearby teammates. An entry is only written while it is still -1, so the first
 * assignment a unit gets wins.
 */
package unnamed;

/**
 * Timer task that assigns targets to the units of both teams, based on the
 * targets of nearby teammates and on the units close to each team's base cell.
 */
public final class CellAssigner extends Timer {

    /**
     * Indexed by unit, with -1 meaning unassigned. Team indices run from start to start + skip -
     * 1, which stays below 30 only while counts[2] is at most 30.
     */
    public static short[] assigned = new short[30];

    public CellAssigner() {
        for (int i = 0; i < assigned.length; i++) {
            assigned[i] = -1;
        }
    }

    public final void update() {
        if (SessionState.getInstance().getDataStore().getInt(3, 19) == 0) {
            assignFromBase(1);
            assignFromBase(2);
            assignNearby(1, 2);
            assignNearby(2, 1);
        }
    }

    /**
     * A target with a zero high byte is an active unit index, shared with teammates within 140.
     * Any other target makes teammates within 100 take the sign-extended zero-based slot of the
     * other team. The unit itself is at distance 0, so it is included too.
     */
    private void assignNearby(int startIndex, int endIndex) {

        short libraryCount = (short) SessionState.getInstance().getGameData().counts[2];
        // With counts[2] = 20, skip is 10 and team 2 starts at index 10.
        int skip = libraryCount >> 1;
        int start = (startIndex - 1) * skip;

        for (int i = 0; i < skip; i++) {
            if (!UnitState.isActive(i + start)) continue;

            // Only units that currently have a target are considered.
            short target = UnitState.getValue(i + start, 16777225);
            if (target == -1) continue;

            if (SlotTable.isHighByteZero(target)) {
                // Share the target with teammates within range.
                if (UnitState.isActive(target)) {
                    for (int j = 0; j < skip; j++) {
                        if (UnitState.isActive(j + start) && withinRadius(j + start, i + start, 140) && assigned[j + start] == -1) {
                            assigned[j + start] = (short) target;
                        }
                    }
                }
                continue;
            }

            for (int j = 0; j < skip; j++) {
                if (UnitState.isActive(j + start) && withinRadius(j + start, i + start, 100) && assigned[j + start] == -1) {
                    assigned[j + start] = SlotTable.signExtend((short) (endIndex - 1));
                }
            }
        }
    }

    private void assignFromBase(int teamSlot) {

        short libraryCount = (short) SessionState.getInstance().getGameData().counts[2];
        int skip = libraryCount >> 1;
        int start = (teamSlot - 1) * skip;

        int slot = teamSlot - 1;
        if (CellStore.readCell(slot, 2) != 1) return;

        short unitIdA = CellStore.readCell(slot, 5);

        if (!UnitState.isActive(unitIdA)) {
            CellStore.writeCell(slot, 2, (short) 0);
            CellStore.writeCell(slot, 5, (short) -1);
            return;
        }

        // The holder must be within 200, that is 180 plus the 20 nearTarget adds; otherwise field
        // 2 becomes 0 and field 5 becomes -1, which frees the cell.
        if (!nearTarget(slot, unitIdA, 180)) {
            CellStore.writeCell(slot, 2, (short) 0);
            CellStore.writeCell(slot, 5, (short) -1);
            return;
        }

        for (int i = 0; i < skip; i++) {
            if (UnitState.isActive(i + start) && nearTarget(slot, i + start, 190) && assigned[i + start] == -1) {
                assigned[i + start] = (short) unitIdA;
            }
        }
    }

    /**
     * Inclusive squared-distance test: dx 84 and dy 112 give 19600, exactly 140 squared, so the
     * check passes.
     */
    private static boolean withinRadius(int indexA, int indexB, int radius) {

        short x0 = UnitState.getValue(indexA, 16777228);
        short y0 = UnitState.getValue(indexA, 16777229);
        short x1 = UnitState.getValue(indexB, 16777228);
        short y1 = UnitState.getValue(indexB, 16777229);
        int dx = x0 - x1;
        int dy = y0 - y1;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Returns false if the building at slot is not alive or either coordinate is -1. The radius
     * grows by 20, so 190 is tested against 210 squared, which is 44100.
     */
    private static boolean nearTarget(int slot, int unitIndex, int radius) {

        if (!GameView.getInstance().isBuildingAlive(slot)) return false;

        // Base position, with Y moved up by half of the table entry for the team's rank.
        short captureTargetX = (short) GameView.getInstance().boardX[slot];
        short captureTargetY = (short) (GameView.getInstance().boardY[slot] - (CellStore.getTableEntry(SessionState.getRankCount(slot + 1), 2) >> 1));
        if (captureTargetX == -1 || captureTargetY == -1) return false;

        short targetX = UnitState.getValue(unitIndex, 16777228);
        short targetY = UnitState.getValue(unitIndex, 16777229);
        int dx = Math.abs(captureTargetX - targetX);
        int dy = Math.abs(captureTargetY - targetY);
        return dx * dx + dy * dy <= (radius + 20) * (radius + 20);
    }

    public final int getFrame() {
        return 1500 / 500;
    }

    public final int getDuration() {
        return Integer.MAX_VALUE;
    }
}
