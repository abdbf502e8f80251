/*
 * Manages two six-entry queues stored in data-store slot 5, one per symbol (1 or 2), each entry
 * five ints wide. place writes team, spawnXY, 0, Integer.MAX_VALUE and 2 into the first empty
 * entry and clears or updates command-mask bits. shift drops the front entry and moves the rest
 * forward, and isReady and contains inspect the queue. slotIndex maps a symbol and entry number to
 * the flat array offset. Entries fill from the front and shift compacts them, so occupied entries
 * come first.
 */
package unnamed;

public final class SlotTable {

    /**
     * Scans units 0 to counts[2]-1 and counts those whose state field is 3 or 4 and whose symbol
     * field equals symbol.
     */
    public static int countMatches(int symbol) {
        int symbol_wait_number = 0;
        int size = SessionState.getInstance().getGameData().counts[2];
        for (int i = 0; i < size; i++) {
            int slotState = UnitState.getValue(i, 16777222);
            if (slotState != 4 && slotState != 3) {
                continue;
            }
            if (symbol == UnitState.getValue(i, 0x1000004)) {
                symbol_wait_number++;
            }
        }
        return symbol_wait_number;
    }

    public static void place(int symbol, byte team, byte spawnXY) {

        // Only symbols 1 and 2 have a queue; any other value is ignored.
        if (symbol <= 0 || symbol >= 3) {
            return;
        }
        int[] units = (int[]) SessionState.getInstance().getDataStore().getSlot(5);
        // On screen type 2, a pending result-screen delay blocks team 2 from joining queue 1 while
        // firstFreeSlot(1) is at or beyond delayTicks.
        if (symbol == 1 && MapScreen.screenType == 2) {
            if (team == 2) {
                if (ScreenManager.getInstance().resultScreen.delayPending) {
                    int index = UnitMover.firstFreeSlot(1);
                    if (index >= ScreenManager.getInstance().resultScreen.delayTicks) {
                        return;
                    }
                }
            }
        }

        // Team 2 may hold at most one entry. The scan stops at the first empty entry because
        // occupied entries come first.
        if (team == 2) {
            byte id = team;

            for (int i = 0; i < 6; i++) {
                int idx = slotIndex(symbol, i);
                int val = units[idx];
                if (val == id) {
                    return;
                } else if (val == 0) {
                    break;
                }
            }
        }
        boolean added = false;

        // added ensures only the first empty entry is written. When all six are occupied, nothing
        // changes.
        for (int i = 0; i < 6; i++) {
            if (!added) {
                int idx = slotIndex(symbol, i);
                int val = units[idx];
                if (val == 0) {
                    added = true;
                    SessionState.getInstance().getDataStore().setInt(5, idx, team);
                    SessionState.getInstance().getDataStore().setInt(5, idx + 1, spawnXY);
                    SessionState.getInstance().getDataStore().setInt(5, idx + 2, 0);
                    SessionState.getInstance().getDataStore().setInt(5, idx + 3, Integer.MAX_VALUE);
                    // Field 4 is written as 2, and isReady needs it to equal 1, so a freshly
                    // placed entry is not ready.
                    SessionState.getInstance().getDataStore().setInt(5, idx + 4, 2);
                    // Queueing team 2 clears bit 0x20 of mask (3,9) for symbol 1 or mask (3,10)
                    // for symbol 2.
                    if (team == 2) {
                        if (symbol == 1) {
                            int commandMask = SessionState.getInstance().getDataStore().getInt(3, 9);
                            commandMask &= ~0x20;
                            SessionState.getInstance().getDataStore().setInt(3, 9, commandMask);
                        } else {
                            int commandMask = SessionState.getInstance().getDataStore().getInt(3, 10);
                            commandMask &= ~0x20;
                            SessionState.getInstance().getDataStore().setInt(3, 10, commandMask);
                        }
                    } else if (team == 3) {
                        // Team 3 increments the per-symbol count in slotFlagsA. Once the count
                        // reaches slotFlagsB, bit 0x10 of that symbol's mask is cleared.
                        SessionState ds = SessionState.getInstance();
                        ds.slotFlagsA[symbol - 1]++;
                        if (ds.slotFlagsA[symbol - 1] >= ds.slotFlagsB[symbol - 1]) {
                            if (symbol == 1) {
                                int commandMask = SessionState.getInstance().getDataStore().getInt(3, 9);
                                commandMask &= ~0x10;
                                SessionState.getInstance().getDataStore().setInt(3, 9, commandMask);
                            } else {
                                if (symbol == 2) {
                                    int commandMask = SessionState.getInstance().getDataStore().getInt(3, 10);
                                    commandMask &= ~0x10;
                                    SessionState.getInstance().getDataStore().setInt(3, 10, commandMask);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the front entry. An empty queue, detected by a zero team at entry 0, is left
     * untouched.
     */
    public static void shift(int symbol) {

        if (symbol <= 0 || symbol >= 3) {
            return;
        }
        int[] slots = (int[]) SessionState.getInstance().getDataStore().getSlot(5);

        if (slots[slotIndex(symbol, 0)] == 0) {
            return;
        }

        // Copying runs front to back, so each source entry is read before anything overwrites it.
        for (int i = 1; i < 6; i++) {
            int idx = slotIndex(symbol, i);
            int target = slotIndex(symbol, i - 1);
            // 把后一个槽的数据前移到前一个槽
            for (int j = 0; j < 5; j++) {
                SessionState.getInstance().getDataStore().setInt(5, target + j, slots[idx + j]);
            }
        }

        int currentSlot = slotIndex(symbol, 5);
        // 清空第六个槽
        for (int i = 0; i < 5; i++) {
            SessionState.getInstance().getDataStore().setInt(5, currentSlot + i, 0);
        }
    }

    /**
     * For example, symbol 2 and entry 3 give 15 + 30 = 45, so that entry uses ints 45 to 49. Each
     * symbol owns 30 ints.
     */
    public static int slotIndex(int symbol, int selected) {
        return (selected * 5) + // 选择的槽位置偏移（每个槽5个字段）
                ((symbol - 1) * 30);    // 队伍的偏移量
    }

    /**
     * For example, 0x00FF gives true and 0x0100 gives false.
     */
    public static boolean isHighByteZero(short slotType) {
        int shifted = (slotType >> 8) & 0xFF;
        return shifted == 0;
    }

    /**
     * ORing with 0xFF00 forces the high byte to 0xFF whatever the low byte's sign. For example,
     * 0x0005 becomes 0xFF05 and 0x0080 becomes 0xFF80.
     */
    public static short signExtend(short slotType) {
        // 提取低字节并确保它是有符号值
        byte signedLowByte = (byte) slotType;

        // 扩展为16位，高字节全1 (0xFF00)
        return (short) (signedLowByte | 0xFF00);
    }

    /**
     * True only when the front entry has a positive team and its fifth field equals 1. symbol is
     * not range-checked here.
     */
    public static boolean isReady(int symbol) {
        boolean b = false;

        int[] slots = (int[]) SessionState.getInstance().getDataStore().getSlot(5);
        int idx = slotIndex(symbol, 0);
        int type = slots[idx];
        if (type > 0) {
            if (slots[idx + 4] == 1) {
                b = true;
            }
        }

        return b;
    }

    /**
     * Compares slotType with the team field of all six entries, so slotType 0 matches any empty
     * entry.
     */
    public static boolean contains(int symbol, byte slotType) {
        if (symbol <= 0 || symbol >= 3) {
            return false;
        }

        int[] slots = (int[]) SessionState.getInstance().getDataStore().getSlot(5);
        for (int i = 0; i < 6; i++) {
            int type = slots[slotIndex(symbol, i)];
            if (type == slotType) {
                return true;
            }
        }
        return false;
    }
}
