package unnamed;

/**
 * Section 1 of a skirmish AI script: a squad of rank-1 units of side 2 that captures the nodes
 * the script lists. While a slot is free the squad listens for units, and BuildQueue puts an idle
 * rank-1 unit into it (stored as unit + 1, 0 = free).
 */
public final class UnitAI extends Sequencer {
    public static byte[] slots;
    private short[] waypoints = new short[0];

    /**
     * Option rows (first byte 1) keyed by the second byte: 1 squad size, 4 node list (shorts), 7
     * update interval in seconds. Other rows are ignored.
     */
    public final void loadScript(byte[][] rows, SkirmishLevel level) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] != 1) {
                continue;
            }
            switch (rows[i][1]) {
                case 1:
                    slots = new byte[rows[i][2]];
                    break;
                case 4:
                    waypoints = level.toShortArray(rows[i], 2);
                    break;
                case 7:
                    SkirmishLevel.setIntervalSeconds((short) 1, SkirmishLevel.combineBytes(rows[i][2], rows[i][3]));
                    break;
            }
        }
        level.addTimerListener(this);
    }

    public final void update(SkirmishLevel level) {
        if (slots == null) {
            return;
        }
        boolean free = false;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0 && !UnitState.isActive(slots[i] - 1)) {
                slots[i] = 0;
            }
            free |= slots[i] == 0;
        }
        if (free) {
            level.addTimerListener(this);
        } else {
            level.removeTimerListener(this);
        }
        // The first listed node not held by side 2 is the squad's goal.
        int node = -1;
        for (int i = 0; i < waypoints.length && node == -1; i++) {
            short state = CellStore.readCell(waypoints[i] + 2, 2);
            if (state != 3 && state != 7) {
                node = waypoints[i];
            }
        }
        if (node == -1) {
            return;
        }
        short x = (short) (GameView.getInstance().targetXs[node] + GameView.cellSpan);
        short y = (short) GameView.getInstance().targetYs[node];
        for (int i = 0; i < slots.length; i++) {
            int unit = slots[i] - 1;
            if (unit >= 0 && UnitMover.getState(unit) == 0
                    && (Math.abs(UnitState.getValue(unit, 16777218) - x) >= 16
                    || Math.abs(UnitState.getValue(unit, 16777219) - y) >= 16)) {
                Progress.getInstance().moveUnit((short) unit, UnitState.getValue(unit, 16777228),
                        UnitState.getValue(unit, 16777229), x, y, false);
            }
        }
    }

    public final boolean advance(long elapsed) {
        return true;
    }
}
