/*
 * Static access to unit data kept in two places: per-unit shorts in table 4 of the session data
 * store, and per-type values in the game data layers. A field id with high byte 1 (0x01000000 and
 * up) is per-unit, with its low 16 bits as the slot; any other field id names a layer read at the
 * unit type's position. Each unit has 19 slots: slot 4 is the owner, 5 the type, 6 the status (0
 * free, 1 claimed, 4 active, 5 placement failed) and 8 the HP. spawnUnit claims and fills a slot,
 * and applyMove passes movement to GameView and records its outcome.
 */
package unnamed;

public final class UnitState {
    /**
     * Previous row and column saved by a successful applyMove, or -1; sized for unit indexes 0 to
     * 29.
     */
    public static short[] stateA = new short[30];
    public static short[] stateB = new short[30];

    /**
     * Example: getValue(u, 10) reads u's type from slot 5, finds that type in layer 0, and returns
     * layers[10] at the same row and column.
     */
    public static short getValue(int index, int field) {
        // fields with high byte 1 are stored per unit, others come from the unit type's table
        if (getHighByte(field) == 1) {
            short data = readRaw(index, field);
            return data;
        }
        short col = readRaw(index, 16777221);
        return getTableValue(col, field);
    }

    /**
     * Same routing as getValue, but the per-type branch reads an Object layer instead of an int
     * layer.
     */
    public static Object getObject(int index, int field) {
        if (getHighByte(field) == 1) {
            return SessionState.getInstance().getDataStore().getObject(4, packKey(field, index, 19));
        }
        short col = readRaw(index, 16777221);
        int[] row = findPosition(col);
        return ((Object[][]) SessionState.getInstance().getGameData().layers[(short) (field & 0xFFFF)])[row[0]][row[1]];
    }

    /**
     * Key is index * 19 plus the field's low bits: unit 3, field 16777224 (slot 8) gives 65; slots
     * above 18 would reach the next unit's keys.
     */
    private static short packKey(int field, int index, int scope) {
        return (short) (index * 19 + (short) (field & 0xFFFF));
    }

    private static short toUnsignedShort(int value) {
        return (short) (value & 0xFFFF);
    }

    /**
     * 16777221 is 0x01000005, so this yields 1; an ordinary small field id yields 0.
     */
    private static byte getHighByte(int value) {
        return (byte) (value >> 24);
    }

    /**
     * The key must appear in layer 0; findPosition returns null otherwise, and indexing it then
     * throws.
     */
    public static short getTableValue(int key, int field) {
        int[] row = findPosition(key);
        return (short) ((int[][]) SessionState.getInstance().getGameData().layers[toUnsignedShort(field)])[row[0]][row[1]];
    }

    private static short readRaw(int index, int field) {
        short key = packKey(field, index, 19);
        return SessionState.getInstance().getDataStore().getShort(4, key);
    }

    /**
     * Only per-unit fields are written; a type-table field id is ignored without error.
     */
    public static void setValue(int index, int field, short value) {
        if (getHighByte(field) == 1) {
            SessionState.getInstance().getDataStore().setShort(4, packKey(field, index, 19), value);
        }
    }

    /**
     * Row-major scan of layer 0 returning the first match.
     */
    private static int[] findPosition(int target) {
        int[][] layer = (int[][]) SessionState.getInstance().getGameData().layers[0];
        for (int r = 0; r < layer.length; r++) {
            for (int c = 0; c < layer[r].length; c++) {
                if (target == layer[r][c]) {
                    return new int[] { r, c };
                }
            }
        }
        return null;
    }

    /**
     * Kind 1 or 2 selects row 0 or 1 of layer 0 and returns the 1-based column of target: row {7,
     * 9, 12} with target 9 gives 2; no match or another kind gives 1.
     */
    public static int getRank(int kind, int target) {
        int[][] layer = (int[][]) SessionState.getInstance().getGameData().layers[0];
        if (kind == 1 || kind == 2) {
            int[] array = layer[kind - 1];
            for (int c = 0; c < array.length; c++) {
                if (array[c] == target) {
                    return c + 1;
                }
            }
            return 1;
        }
        return 1;
    }

    /**
     * Returns layer 0's row kind - 1 at depth 0 to 4, and 0 for any other kind or depth.
     */
    public static int getTableEntry(int kind, int depth) {
        int[][] layer = (int[][]) SessionState.getInstance().getGameData().layers[0];
        if ((kind == 1 || kind == 2) && depth >= 0 && depth < 5) {
            return layer[kind - 1][depth];
        }
        return 0;
    }

    public static boolean hasBit(int flags, int bit) {
        if ((flags & (1 << bit)) == (1 << bit)) {
            return true;
        }
        return false;
    }

    /**
     * Active means status slot 6 equals 4.
     */
    public static boolean isActive(int index) {
        short v;
        if ((v = getValue(index,
                16777222)) == 4) {
            return true;
        }
        return false;
    }

    public static int getOwner(int index) {
        return getValue(index, 16777220);
    }

    /**
     * Moves every unit whose placement failed (status 5) back to 0, so spawnUnit can claim its
     * slot again.
     */
    public static void clearFlags() {
        int total = SessionState.getInstance().getGameData().counts[2];
        for (int i = 0; i < total; i++) {
            short v;
            if ((v = getValue(i, 16777222)) == 5) {
                setValue(i, 16777222, (short) 0);
            }
        }
    }

    /**
     * Returns the claimed slot, or -1 when the owner is not 1 or 2 or its half has no free slot; a
     * slot whose cell cannot be located is still returned, with status 5.
     */
    public static int spawnUnit(short unitTypeId, short owner, short spawnX, short spawnY, boolean directPlacement,
            boolean useMapAnchor) {
        int spawnIndex = -1;
        int total = SessionState.getInstance().getGameData().counts[2];
        if (owner > 0 && owner < 3) {
            // each of the two owners uses its own half of the unit slots
            int perOwner = total >> 1;
            int base = (owner - 1) * perOwner;
            for (int i = 0; i < perOwner; i++) {
                int index = base + i;
                // Marking the slot 1 before filling it keeps a later search from claiming it
                // again.
                if (getValue(index, 16777222) == 0) {
                    setValue(index, 16777222, (short) 1);
                    spawnIndex = index;
                    break;
                }
            }
        }
        if (spawnIndex != -1) {
            SessionState.getInstance().addCounter(owner, 2, 1);
            setValue(spawnIndex, 16777220, owner);
            setValue(spawnIndex, 16777222, (short) 4);
            setValue(spawnIndex, 16777221, unitTypeId);
            // When directPlacement is false the given coordinates are stored first; a located cell
            // below overwrites them.
            if (!directPlacement) {
                setValue(spawnIndex, 16777216, spawnX);
                setValue(spawnIndex, 16777217, spawnY);
            }
            setValue(spawnIndex, 16777224, getTableValue(unitTypeId, 4));
            setValue(spawnIndex, 16777227, (short) 0);
            setValue(spawnIndex, 16777225, (short) -1);
            setValue(spawnIndex, 16777223, (short) -1);
            setValue(spawnIndex, 16777230, (short) -1);
            if (UnitMover.reachedFlags != null) {
                UnitMover.reachedFlags[spawnIndex] = false;
            }
            // Addition binds tighter than the shift, so this is (owner + 1) << 1: owner 1 reads
            // pairs[4] and pairs[5], owner 2 reads pairs[6] and pairs[7].
            int unitX = SessionState.getInstance().getGameData().pairs[2 + (owner - 1) << 1];
            int unitY = SessionState.getInstance().getGameData().pairs[((2 + (owner - 1)) << 1) + 1];
            int[] pair = null;
            // With useMapAnchor false the owner's pair entries are located; with it true, spawnX
            // and spawnY are.
            if (!useMapAnchor) {
                pair = GameView.getInstance().locateCell(unitX, unitY);
            } else {
                pair = GameView.getInstance().locateCell(spawnX, spawnY);
            }
            GameView.getInstance().resetCell(spawnIndex);
            UnitMover.setState(spawnIndex, (byte) 0);
            if (pair != null) {
                syncPosition(spawnIndex);
                setValue(spawnIndex, 16777216, (short) pair[0]);
                setValue(spawnIndex, 16777217, (short) pair[1]);
                // Copies the located cell into slots 12 and 13 and into 2 and 3, so all three
                // coordinate pairs start at the same cell.
                setValue(spawnIndex, 16777228, getValue(spawnIndex, 16777216));
                setValue(spawnIndex, 16777229, getValue(spawnIndex, 16777217));
                setValue(spawnIndex, 16777218, getValue(spawnIndex, 16777216));
                setValue(spawnIndex, 16777219, getValue(spawnIndex, 16777217));
                GameView.getInstance().placeUnit(spawnIndex, 0, 0, pair[0], pair[1]);
                GameView.getInstance().setEnabled(spawnIndex, false);
            } else {
                // The owner counter was already raised, and the slot stays claimed with status 5
                // until clearFlags frees it.
                setValue(spawnIndex, 16777222, (short) 5);
            }
        }
        return spawnIndex;
    }

    /**
     * Copies slots 0 and 1 into slots 2 and 3.
     */
    public static void syncPosition(int index) {
        setValue(index, 16777218, getValue(index, 16777216));
        setValue(index, 16777219, getValue(index, 16777217));
    }

    /**
     * Clears slot 11 to 0 and slots 9, 7 and 14 to -1, then copies slots 0 and 1 into 12 and 13,
     * matching the values spawnUnit sets.
     */
    public static void resetUnit(int index) {
        setValue(index, 16777227, (short) 0);
        setValue(index, 16777225, (short) -1);
        setValue(index, 16777223, (short) -1);
        setValue(index, 16777230, (short) -1);
        setValue(index, 16777228, getValue(index, 16777216));
        setValue(index, 16777229, getValue(index, 16777217));
    }

    private static void setTriple(int index, short a, short b, short c) {
        setValue(index, 16777218, a);
        setValue(index, 16777219, b);
        setValue(index, 16777226, c);
    }

    /**
     * Only for an active unit. Outcome 1 returns true; outcomes 2, 3 and 4 store the target and
     * pin the unit to its current view position, then schedule a retry and return false. Any other
     * outcome returns false with only stateA and stateB reset to -1.
     */
    public static boolean applyMove(int index, short tx, short ty, boolean force) {
        if (getValue(index, 16777222) == 4) {
            GameView view = GameView.getInstance();
            view.outcomes[index] = view.tryMove(index, view.getX(index), view.getY(index), tx, ty, force);
            int next = getValue(index, 16777226) + 1;
            stateA[index] = -1;
            stateB[index] = -1;
            // Saves the previous row and column, stores the target in slots 2 and 3, raises the
            // counter in slot 10 and releases the cell.
            if (view.outcomes[index] == 1) {
                stateA[index] = (short) view.getRow(index);
                stateB[index] = (short) view.getCol(index);
                setTriple(index, tx, ty, (short) next);
                view.releaseCell(index);
                return true;
            } else if (view.outcomes[index] == 3) {
                setTriple(index, tx, ty, (short) next);
                setValue(index, 16777216, (short) view.getX(index));
                setValue(index, 16777217, (short) view.getY(index));
                setValue(index, 16777228, (short) view.getX(index));
                setValue(index, 16777229, (short) view.getY(index));
                view.scheduleRetry(index, tx, ty, 433, force);
                return false;
            } else if (view.outcomes[index] == 2) {
                setTriple(index, tx, ty, (short) next);
                setValue(index, 16777216, (short) view.getX(index));
                setValue(index, 16777217, (short) view.getY(index));
                setValue(index, 16777228, (short) view.getX(index));
                setValue(index, 16777229, (short) view.getY(index));
                view.scheduleRetry(index, tx, ty, 2000, false);
                return false;
            } else if (view.outcomes[index] == 4) {
                setTriple(index, tx, ty, (short) next);
                setValue(index, 16777216, (short) view.getX(index));
                setValue(index, 16777217, (short) view.getY(index));
                setValue(index, 16777228, (short) view.getX(index));
                setValue(index, 16777229, (short) view.getY(index));
                view.scheduleRetry(index, tx, ty, 2000, false);
                return false;
            }
        }
        return false;
    }
}
