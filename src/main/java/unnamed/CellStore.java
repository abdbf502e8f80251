package unnamed;

/**
 * The building cells in data store slot 6, eight shorts per cell: 0 owner, 1 kind, 2 state, 3 hit
 * points or capture meter, 4 capture in progress, 5 claiming unit, 6 upgrade progress, 7 level.
 * Cells 0 and 1 are the HQs of side 1 and 2, cell n + 2 is map node n.
 */
public final class CellStore {

    public static short readCell(int cell, int field) {
        return SessionState.getInstance().getDataStore().getShort(6, (cell << 3) + field);
    }

    public static void writeCell(int cell, int field, short value) {
        SessionState.getInstance().getDataStore().setShort(6, (cell << 3) + field, value);
    }

    /**
     * The HQ table of a race, from the map file: [0] max hit points, [1] frame width, [2] frame
     * height, [5] armour.
     */
    public static short getTableEntry(int race, int column) {
        return (short) SessionState.getInstance().getGameData().cover[race - 1][column];
    }

    public static void setCellFields(short kind, short owner, int cell) {
        writeCell(cell, 1, kind);
        writeCell(cell, 0, owner);
    }

    /**
     * State 5 is a destroyed building. Neutral nodes have no hit points and stay valid.
     */
    public static boolean isValid(int cell) {
        return readCell(cell, 2) != 5;
    }
}
