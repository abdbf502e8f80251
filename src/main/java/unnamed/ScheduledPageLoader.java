/*
 * Spawns a configured group of units at an anchor point on timers and steers them on each update.
 * configure splits the config rows: rows whose first byte is 1 set the count, ids, positions and
 * timers, and every other row is kept in the inherited commands array. configure must run before
 * update, which indexes pageStates, pageIds, anchorPos and targetPos. update waits out a start
 * delay, re-arms a spawn run on each reset interval and fills the group. It then orders moves
 * toward a detected unit, the target position or the group's first leader unit. advance is a
 * separate timeout clock fed with elapsed time.
 */
package unnamed;

import java.util.Vector;

public final class ScheduledPageLoader
extends Sequencer {
    /**
     * One entry per group member: 0 means no unit, and n > 0 means the member lives in slot n - 1,
     * so a slot 4 returned by spawnUnit is stored as 5.
     */
    private byte[] pageStates;
    private short[] pageIds;
    /**
     * x at index 0 and y at index 1; every spawn in update uses this point.
     */
    private short[] anchorPos;
    private short[] targetPos;
    /**
     * Half-width of the square box around targetPos inside which no move toward it is ordered.
     */
    private short moveRange;
    /**
     * The four timers below are read from config as seconds and stored in milliseconds.
     */
    private long resetIntervalMs;
    private long startDelayMs;
    private long lastResetTime;
    private long timeoutMs;
    private long elapsedMs;
    private long startTime;
    private boolean started;
    /**
     * True until the first spawn run, which tries every member at once instead of one per run.
     */
    private boolean firstPass;
    private boolean active;
    private long runIntervalMs;
    /**
     * Position of the one-per-run respawn walk; it is set back to 0 only when the reset interval
     * re-arms a run.
     */
    private int cursor;
    /**
     * When set, the first run stops after its first successful spawn and leaves the rest to later
     * runs.
     */
    private boolean stopRequested;
    private long lastRunTime;
    private byte pageCount;
    /**
     * Rebuilt on every update with members whose value under 0x1000009 is -1.
     */
    private Vector pendingList;

    public ScheduledPageLoader() {
        this.pageCount = 0;
        this.pendingList = new Vector();
        this.lastResetTime = 0L;
        this.timeoutMs = 0L;
        this.elapsedMs = 0L;
        this.started = false;
        this.firstPass = true;
        this.active = false;
        this.stopRequested = false;
        this.lastRunTime = 0L;
        this.cursor = 0;
        // The start delay counts from construction, less MapScreen.pausedTotal.
        this.startTime = System.currentTimeMillis();
    }

    public final void update(SkirmishLevel sk) {
        // With startDelayMs 5000, 7000 ms since construction and 1500 ms paused, 7000 - 1500 =
        // 5500 > 5000, so the loader starts; started is never cleared afterwards.
        if (!this.started && System.currentTimeMillis() - this.startTime - MapScreen.pausedTotal > this.startDelayMs) {
            this.started = true;
        }
        if (this.started) {
            // lastResetTime starts at 0, so the first started update re-arms a run at once and
            // restarts the walk at member 0.
            if (System.currentTimeMillis() - this.lastResetTime > this.resetIntervalMs) {
                this.active = true;
                this.cursor = 0;
                this.lastResetTime = System.currentTimeMillis();
            }
            // lastRunTime also starts at 0, so the first armed run is not held back by
            // runIntervalMs.
            if (this.active && System.currentTimeMillis() - this.lastRunTime > this.runIntervalMs) {
                this.lastRunTime = System.currentTimeMillis();
                if (this.firstPass) {
                    this.firstPass = false;
                    int i = 0;
                    // A failed spawn (-1) leaves that entry 0 for a later run to retry.
                    while (i < this.pageCount) {
                        byte slot;
                        if ((slot = (byte)UnitState.spawnUnit(this.pageIds[i], (short)2, this.anchorPos[0], this.anchorPos[1], true, true)) != -1) {
                            this.pageStates[i] = (byte)(slot + 1);
                            if (this.stopRequested) break;
                        }
                        ++i;
                    }
                    // Only a loop that ran to the end disarms; a stopRequested break leaves active
                    // set, so later runs fill the remaining entries through the cursor path below.
                    if (i == this.pageCount) {
                        this.active = false;
                    } else {
                        this.active = true;
                    }
                } else {
                    // At most one successful spawn per run: entries that are empty or whose unit
                    // is no longer active are respawned, and the walk breaks right after a
                    // success.
                    while (this.cursor < this.pageCount) {
                        byte unitIdx;
                        if (this.pageStates[this.cursor] == 0) {
                            byte slot;
                            if ((slot = (byte)UnitState.spawnUnit(this.pageIds[this.cursor], (short)2, this.anchorPos[0], this.anchorPos[1], true, true)) != -1) {
                                this.pageStates[this.cursor] = (byte)(slot + 1);
                                ++this.cursor;
                                break;
                            }
                        } else if (this.pageStates[this.cursor] > 0 && !UnitState.isActive(unitIdx = (byte)(this.pageStates[this.cursor] - 1))) {
                            byte slot;
                            if ((slot = (byte)UnitState.spawnUnit(this.pageIds[this.cursor], (short)2, this.anchorPos[0], this.anchorPos[1], true, true)) != -1) {
                                this.pageStates[this.cursor] = (byte)(slot + 1);
                                ++this.cursor;
                                break;
                            }
                        }
                        // Reached when the entry holds a live unit or the spawn failed; a failed
                        // entry is not retried until the next reset.
                        ++this.cursor;
                    }
                    // Once the walk passes the last member, nothing more is spawned until the
                    // reset interval re-arms a run.
                    if (this.cursor == this.pageCount) {
                        this.active = false;
                    }
                }
            }
            // look for the first active unit whose state word has low byte 1
            boolean sentry_detected = false;
            int sentry_arrayidx = -1;
            // Units are scanned from 0 to half of counts[2]; for example counts[2] = 40 scans
            // units 0 to 19.
            int i = SessionState.getInstance().getGameData().counts[2] >> 1;
            for (int j = 0; j < i; ++j) {
                short j2;
                if (!UnitState.isActive(j)) continue;
                if (SlotTable.isHighByteZero(j2 = UnitState.getValue(j, 0x1000009))) continue;
                if ((short)(j2 & 0xFF) != 1) continue;
                sentry_detected = true;
                sentry_arrayidx = j;
                break;
            }
            // A found unit takes priority: idle members outside a 120 box around its position are
            // sent to it.
            if (sentry_detected) {
                short sx = UnitState.getValue(sentry_arrayidx, 0x100000C);
                short sy = UnitState.getValue(sentry_arrayidx, 0x100000D);
                int sentry_unitId = 0;
                while (sentry_unitId < this.pageCount) {
                    byte plId;
                    if (this.pageStates[sentry_unitId] > 0 && UnitState.isActive(plId = (byte)(this.pageStates[sentry_unitId] - 1)) && !ScheduledPageLoader.isNear(UnitState.getValue(plId, 0x100000C), UnitState.getValue(plId, 0x100000D), sx, sy, 120) && UnitMover.getState(plId) == 0) {
                        ScheduledPageLoader.sendMove(plId, (short)UnitState.getValue(plId, 0x100000C), (short)UnitState.getValue(plId, 0x100000D), sx, sy, true);
                    }
                    ++sentry_unitId;
                }
                // Returning here skips the target-position moves and the regrouping below for this
                // update.
                return;
            }
            // Without such a unit, idle live members outside the moveRange box around targetPos
            // are sent there.
            for (int sentry_unitId = 0; sentry_unitId < this.pageStates.length; ++sentry_unitId) {
                byte plId;
                if (this.pageStates[sentry_unitId] <= 0 || !UnitState.isActive(plId = (byte)(this.pageStates[sentry_unitId] - 1)) || ScheduledPageLoader.isNear(UnitState.getValue(plId, 0x100000C), UnitState.getValue(plId, 0x100000D), this.targetPos[0], this.targetPos[1], this.moveRange) || UnitMover.getState(plId) != 0) continue;
                ScheduledPageLoader.sendMove(plId, (short)UnitState.getValue(plId, 0x100000C), (short)UnitState.getValue(plId, 0x100000D), this.targetPos[0], this.targetPos[1], false);
            }
            boolean hasActive = false;
            // Members are split into leaders (value under 0x1000009 not -1, first one kept in n)
            // and pending members; members whose unit is gone are cleared so the cursor walk
            // respawns them.
            this.pendingList.removeAllElements();
            byte n = -1;
            for (int sentry_unitId = 0; sentry_unitId < this.pageStates.length; ++sentry_unitId) {
                if (this.pageStates[sentry_unitId] > 0) {
                    byte unitId;
                    if (UnitState.isActive(unitId = (byte)(this.pageStates[sentry_unitId] - 1))) {
                        if (UnitState.getValue(unitId, 0x1000009) != -1) {
                            hasActive = true;
                            if (n == -1) {
                                n = unitId;
                            }
                        } else {
                            Byte pb = new Byte(unitId);
                            this.pendingList.addElement((Object)pb);
                        }
                        continue;
                    }
                    // slot no longer holds a live unit
                    this.pageStates[sentry_unitId] = 0;
                }
            }
            // Pending members within 120 of the first leader that are idle are moved to that
            // leader's position.
            if (hasActive) {
                byte act = n;
                short sx = UnitState.getValue(act, 0x100000C);
                short sy = UnitState.getValue(act, 0x100000D);
                int sentry_found = 0;
                while (sentry_found < this.pendingList.size()) {
                    byte wtId;
                    byte pb = (Byte)this.pendingList.elementAt(sentry_found);
                    if (UnitState.isActive(act) && UnitState.isActive(wtId = pb) && UnitMover.isWithinRange(wtId, act, 120) && UnitMover.getState(wtId) == 0) {
                        ScheduledPageLoader.sendMove(wtId, (short)UnitState.getValue(wtId, 0x100000C), (short)UnitState.getValue(wtId, 0x100000D), sx, sy, true);
                    }
                    ++sentry_found;
                }
            }
        }
    }

    /**
     * Orders no move when the unit's values under 0x1000002 and 0x1000003 are each within 15 of
     * the target. For example 100 against tx 110 gives 10 < 16, so if y is close too the call
     * returns. Otherwise it asks Progress.moveUnit to move the unit with its last flag false.
     */
    private static void sendMove(byte unitId, short fromX, short fromY, short tx, short ty, boolean urgent) {
        if (urgent) {
            if (Math.abs(UnitState.getValue(unitId, 0x1000002) - tx) < 16 && Math.abs(UnitState.getValue(unitId, 0x1000003) - ty) < 16) {
                return;
            }
            Progress.getInstance().moveUnit((short)unitId, fromX, fromY, tx, ty, false);
        } else {
            if (Math.abs(UnitState.getValue(unitId, 0x1000002) - tx) < 16 && Math.abs(UnitState.getValue(unitId, 0x1000003) - ty) < 16) {
                return;
            }
            Progress.getInstance().moveUnit((short)unitId, fromX, fromY, tx, ty, false);
        }
    }

    /**
     * Square box test, not a distance: a = (100, 50), b = (200, 60) and dist 120 give |dx| 100 and
     * |dy| 10, both within 120, so it returns true.
     */
    private static boolean isNear(int ax, int ay, int bx, int by, int dist) {
        boolean bl = ax >= bx - dist && ax <= bx + dist;
        return bl && ay >= by - dist && ay <= by + dist;
    }

    @Override
    public final boolean advance(long elapsed) {
        // Each call adds elapsed and returns true once the total exceeds timeoutMs; the total
        // restarts at 0, dropping the overshoot. With timeoutMs 5000, calls of 3000 and 3000 reach
        // 6000 and return true.
        this.elapsedMs += elapsed;
        if (this.elapsedMs > this.timeoutMs) {
            this.elapsedMs = 0L;
            return true;
        }
        return false;
    }

    /**
     * Row layout: byte 0 is 1 for a setting row, byte 1 picks the setting and later bytes carry
     * its value. Time settings are combined from bytes 2 and 3 and multiplied by 1000, so a
     * combined 30 becomes 30000 ms.
     */
    public final void configure(byte[][] config, SkirmishLevel level) {
        Vector<byte[]> cmdList = new Vector<byte[]>();
        int i = 0;
        while (i < config.length) {
            if (config[i][0] == 1) {
                int n = 2;
                // Selector values 2 and 4 to 12 set a field; 3 and anything outside 2 to 12 leave
                // the row with no effect.
                while (n <= 12) {
                    if (config[i][1] == n) {
                        byte Safflag;
                        switch (n) {
                            case 2: {
                                // The count is a byte from the row and sizes pageStates, so the
                                // other member arrays must hold at least this many entries.
                                this.pageCount = config[i][2];
                                this.pageStates = new byte[this.pageCount];
                                break;
                            }
                            case 4: {
                                this.pageIds = level.toShortArray(config[i], 2);
                                break;
                            }
                            case 5: {
                                this.anchorPos = level.toShortArray(config[i], 2);
                                break;
                            }
                            case 6: {
                                this.resetIntervalMs = (long)SkirmishLevel.combineBytes(config[i][2], config[i][3]) * 1000L;
                                break;
                            }
                            case 7: {
                                this.targetPos = level.toShortArray(config[i], 2);
                                break;
                            }
                            case 8: {
                                this.moveRange = SkirmishLevel.combineBytes(config[i][2], config[i][3]);
                                break;
                            }
                            case 9: {
                                this.startDelayMs = (long)SkirmishLevel.combineBytes(config[i][2], config[i][3]) * 1000L;
                                break;
                            }
                            case 10: {
                                this.runIntervalMs = (long)SkirmishLevel.combineBytes(config[i][2], config[i][3]) * 1000L;
                                break;
                            }
                            case 11: {
                                // Only a value of exactly 1 sets the stop flag; any other value
                                // clears it.
                                if ((Safflag = (byte)config[i][2]) == 1) {
                                    this.stopRequested = true;
                                    break;
                                }
                                this.stopRequested = false;
                                break;
                            }
                            case 12: {
                                this.timeoutMs = (long)SkirmishLevel.combineBytes(config[i][2], config[i][3]) * 1000L;
                                break;
                            }
                        }
                        break;
                    }
                    ++n;
                }
            } else {
                cmdList.addElement(config[i]);
            }
            ++i;
        }
        // The non-setting rows replace commands in their original order.
        this.commands = new byte[cmdList.size()][];
        cmdList.copyInto(this.commands);
    }
}
