/*
 * Holds per-session state for two sides: a RegisterFile of typed slots sized from the map's
 * counts, per-side arrays and eight counters. The static accessors reach it through getInstance(),
 * so the static field instance must hold a built object before any of them is called. The
 * constructor does not assign instance, and reset() clears it. Most accessors map side 1 to one
 * fixed register index and any other side value to a second index. initialize can run again to
 * rebuild the store and zero the per-side state.
 */
package unnamed;

public final class SessionState {

    public static SessionState instance;

    private RegisterFile dataStore;

    private short slotCount = 2;

    private MapLayers gameData;

    public ScreenLayout listener;

    /**
     * Returns whatever instance holds, which is null after reset().
     */
    public static synchronized SessionState getInstance() {
        return instance;
    }

    private static volatile boolean initialized = false;
    public static byte playerSide = -1;
    public static byte mode;
    public static String labelFirst;
    public static String labelSecond;
    /**
     * 0 means the mode is not yet determined; detectMode stores 1 or 2 here, and initialize and
     * reset clear it.
     */
    private static int cachedState = 0;
    /**
     * Only getCachedValue reads or writes these two fields.
     */
    private static long lastCheckTime = 0;
    private static int lastValue = 0;

    public boolean[] slotActive;
    public boolean[] slotPaused;
    public boolean[] slotReady;
    private int[] slotTimers;
    public int[] slotLevels;
    public int[] slotExp;
    public int[] slotCapA;
    public int[] slotCapB;
    public int[] slotScores;
    public short[][] slotGrid;
    public int[] slotFlagsA;
    public int[] slotFlagsB;
    private short[][] slotTable;
    private static volatile boolean ready = false;

    /**
     * The arrays are sized for the two sides before initialize fills them; initialize replaces
     * slotGrid with a fresh array.
     */
    public SessionState(MapLayers md, ScreenLayout list) {
        slotActive = new boolean[2];
        slotPaused = new boolean[2];
        slotReady = new boolean[2];
        slotTimers = new int[2];
        slotLevels = new int[2];
        slotExp = new int[2];
        slotCapA = new int[2];
        slotCapB = new int[2];
        slotScores = new int[2];
        slotGrid = new short[2][4];
        slotFlagsA = new int[2];
        slotFlagsB = new int[2];
        initialize(md, list);
    }

    public final void initialize(MapLayers layers, ScreenLayout list) {
        cachedState = 0;
        this.listener = list;
        gameData = layers;

        // Sizes of the ten register slots. For example counts[2] = 20 gives slot 4 a size of 380,
        // counts[28] = 3 gives slot 6 (3 + 2) << 3 = 40, and slotCount 2 gives slot 9 a size of 8.
        short[] sz = {10,21,4,21,
                (short) ((short) layers.counts[2] * 19),
                60,
                (short) ((short) (layers.counts[28] + 2) << 3),
                6,
                6,
                (short) (slotCount << 2)
        };

        // Type codes per slot; the casts and accessors below read type-1 slots as ints and type-2
        // slots as shorts, while slot 0 is read with getObject.
        dataStore = new RegisterFile(sz,
                new byte[]{0,1,0,1,2,1,2,2,2,1});
        slotTable = new short[2][];
        // slotTable keeps the arrays returned for slots 7 and 8, one per side.
        slotTable[0] = (short[]) dataStore.getSlot(7);
        slotTable[1] = (short[]) dataStore.getSlot(8);
        slotActive[0] = false;
        slotActive[1] = false;
        slotPaused[0] = false;
        slotPaused[1] = false;
        slotReady[0] = false;
        slotReady[1] = false;
        slotTimers[0] = 0;
        slotTimers[1] = 0;
        slotLevels[0] = 0;
        slotLevels[1] = 0;
        slotExp[0] = 0;
        slotExp[1] = 0;
        slotCapA[0] = 0;
        slotCapA[1] = 0;
        slotCapB[0] = 0;
        slotCapB[1] = 0;
        slotScores[0] = 0;
        slotScores[1] = 0;
        slotFlagsA[0] = 0;
        slotFlagsA[1] = 0;
        // Unlike every other per-side value, slotFlagsB starts at 3.
        slotFlagsB[0] = 3;
        slotFlagsB[1] = 3;
        slotGrid = new short[2][4];
        countA = 0;
        countB = 0;
        countC = 0;
        countD = 0;
        countE = 0;
        countF = 0;
        countG = 0;
        countH = 0;
        // Slots 7 and 8 get the same starting values at indices 0, 1 and 4.
        dataStore.setShort(7, 0, (short) 2);
        dataStore.setShort(7, 1, (short) 1);
        dataStore.setShort(7, 4, (short) 1);
        dataStore.setShort(8, 0, (short) 2);
        dataStore.setShort(8, 1, (short) 1);
        dataStore.setShort(8, 4, (short) 1);
        int side = 0;
        while (side < slotCount) {
            // Side s uses indices 4s and 4s + 1, so side 1 writes indices 4 and 5, within the size
            // 8 set above.
            dataStore.setInt(9, side << 2, gameData.counts[14]);
            dataStore.setInt(9, (side << 2) + 1, gameData.counts[19]);
            ++side;
        }
        // Runs last, after the store and per-side state are set up.
        BattleSystem.getInstance().load(gameData);
    }

    public final RegisterFile getDataStore() {
        return dataStore;
    }

    public final MapLayers getGameData() {
        return gameData;
    }

    /**
     * who 1 reads index 9 of slot 3, and every other value reads index 10.
     */
    public final static int getSlotLimit(int who) {
        if (who == 1) {
            return SessionState.getInstance().dataStore.getInt(3, 9);
        }
        return SessionState.getInstance().dataStore.getInt(3, 10);
    }

    public final static int getCachedValue() {
        int ret = SessionState.getInstance().dataStore.getInt(1, 0);
        // The return value is always the current read; the timer and lastValue are only refreshed
        // when it changed or more than 10 s have passed.
        if (System.currentTimeMillis() - lastCheckTime > 10000 || lastValue != ret) {
            lastValue = ret;
            lastCheckTime = System.currentTimeMillis();
        }
        return ret;
    }

    public final static short getSlotTotal() {
        // Half of counts[2], the same bound ScheduledPageLoader uses for its unit scan.
        return (short) (SessionState.getInstance().gameData.counts[2] >> 1);
    }

    public final static int detectMode() {
        // Once 1 or 2 is stored it is returned without rereading; if both reads are non-zero, 0 is
        // returned and the check runs again on the next call.
        if (cachedState == 0) {
            if (SessionState.getInstance().dataStore.getInt(1, 1) == 0) {
                cachedState = 1;
            } else if (SessionState.getInstance().dataStore.getInt(1, 2) == 0) {
                cachedState = 2;
            }
        }
        return cachedState;
    }

    public final static int getLevelCount(int side) {
        if (side == 1) {
            return SessionState.getInstance().dataStore.getInt(3, 1);
        }
        return SessionState.getInstance().dataStore.getInt(3, 2);
    }

    public final static int getExpCount(int side) {
        if (side == 1) {
            return SessionState.getInstance().dataStore.getInt(3, 3);
        }
        return SessionState.getInstance().dataStore.getInt(3, 4);
    }

    public final static int getCapCount(int side) {
        if (side == 1) {
            return SessionState.getInstance().dataStore.getInt(3, 5);
        }
        return SessionState.getInstance().dataStore.getInt(3, 6);
    }

    public final static int getScoreCount(int side) {
        if (side == 1) {
            return SessionState.getInstance().dataStore.getInt(3, 7);
        }
        return SessionState.getInstance().dataStore.getInt(3, 8);
    }

    /**
     * Reads CellStore cell (0, 3) for side 1 and (1, 3) otherwise, not the register file.
     */
    public final static int getSideMax(int side) {
        if (side == 1) {
            return CellStore.readCell(0, 3);
        }
        return CellStore.readCell(1, 3);
    }

    public final static int getRankCount(int side) {
        if (side == 1) {
            return SessionState.getInstance().dataStore.getInt(1, 3);
        }
        return SessionState.getInstance().dataStore.getInt(1, 4);
    }

    /**
     * Reads the same two slot 1 indices as getRankCount with the sides swapped.
     */
    public final static int getRankBonus(int side) {
        if (side == 1) {
            return SessionState.getInstance().dataStore.getInt(1, 4);
        }
        return SessionState.getInstance().dataStore.getInt(1, 3);
    }

    public final static int getTotalCount() {
        return SessionState.getInstance().dataStore.getInt(3, 0);
    }

    public final static byte countFilledSlots(int side) {
        byte count = 0;
        int slot = 0;
        // Only sides 1 and 2 are counted; any other side returns 0 without touching the store.
        if (side > 0 && side < 3) {
            int[] arr = (int[]) SessionState.getInstance().dataStore.getSlot(5);
            // count leading non-zero entries, at most 6
            while (slot < 6) {
                if (arr[SlotTable.slotIndex(side, slot)] == 0) break;
                ++count;
                ++slot;
            }
            return count;
        }
        return count;
    }

    public final static void setLevelValue(int side, int val) {
        if (side == 1) {
            SessionState.getInstance().dataStore.setInt(3, 1, val);
            return;
        }
        SessionState.getInstance().dataStore.setInt(3, 2, val);
    }

    public final static void setTimerValue(int side, int val) {
        if (side == 1) {
            SessionState.getInstance().dataStore.setInt(3, 5, val);
            return;
        }
        SessionState.getInstance().dataStore.setInt(3, 6, val);
    }

    public final static String getLabelFirst(int side) {
        // Side 2 reads object 1, and any other side reads object 0; getLabelSecond reads the
        // opposite one.
        return (String) SessionState.getInstance().dataStore.getObject(0, side == 2 ? 1 : 0);
    }

    public final static int getGameOver() {
        return SessionState.getInstance().dataStore.getInt(3, 19);
    }

    public final static String getLabelSecond(int side) {
        return (String) SessionState.getInstance().dataStore.getObject(0, side == 2 ? 0 : 1);
    }

    public final static void updateCapA(int side) {
        // Caps the sum at counts[41]: level 5 plus cap 4 with a limit of 8 gives 9 >= 8, so 8 is
        // stored. side indexes the arrays as side - 1, so only 1 and 2 are in range.
        int chV = SessionState.getInstance().slotLevels[side - 1] + SessionState.getInstance().slotCapA[side - 1] >= SessionState.getInstance().gameData.counts[41] ? SessionState.getInstance().gameData.counts[41] : SessionState.getInstance().slotLevels[side - 1] + SessionState.getInstance().slotCapA[side - 1];
        if (side == 1) {
            SessionState.getInstance().dataStore.setInt(3, 3, chV);
            return;
        }
        SessionState.getInstance().dataStore.setInt(3, 4, chV);
    }

    public final static void updateCapB(int n_mi) {
        // Same capping with slotExp, slotCapB and counts[42], stored at index 7 or 8 of slot 3.
        int chV = SessionState.getInstance().slotExp[n_mi - 1] + SessionState.getInstance().slotCapB[n_mi - 1] >= SessionState.getInstance().gameData.counts[42] ? SessionState.getInstance().gameData.counts[42] : SessionState.getInstance().slotExp[n_mi - 1] + SessionState.getInstance().slotCapB[n_mi - 1];
        if (n_mi == 1) {
            SessionState.getInstance().dataStore.setInt(3, 7, chV);
            return;
        }
        SessionState.getInstance().dataStore.setInt(3, 8, chV);
    }

    public final ScreenLayout getListener() {
        return listener;
    }

    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public int countE;
    public int countF;
    public int countG;
    public int countH;

    /**
     * kind values 3 down to 0 map to countA through countD for side 1, and countE through countH
     * otherwise. Other kind values are ignored.
     */
    public final void addCounter(int side, int kind, int value) {
        if (side == 1) {
            switch (kind) {
                case 3: {
                    countA += value;
                    break;
                }
                case 2: {
                    countB += value;
                    break;
                }
                case 1: {
                    countC += value;
                    break;
                }
                case 0: {
                    countD += value;
                }
            }
        } else {
            switch (kind) {
                case 3: {
                    countE += value;
                    break;
                }
                case 2: {
                    countF += value;
                    break;
                }
                case 1: {
                    countG += value;
                    break;
                }
                case 0: {
                    countH += value;
                }
            }
        }
    }

    /**
     * Needs instance to be non-null; afterwards getInstance returns null and the static accessors
     * cannot be used until instance is assigned again.
     */
    public static void reset() {
        cachedState = 0;
        instance.gameData = null;
        instance.listener = null;
        instance = null;
    }
}
