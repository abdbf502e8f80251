/*
 * Drives a group of team-2 units from a command list. Once the start delay has passed, it refills
 * empty or dead slots every interval and rebuilds the list of living units without a target on
 * each update. If any unit has a target, the idle units gather around the first such unit.
 * Otherwise opcode 8 loads a list of target cells, and opcodes 9 and 10 send idle units to the
 * current target until every target cell reaches the awaited state. load must run before update,
 * since it builds commands and slotStates.
 */
package unnamed;

import java.util.Vector;

/**
 * A sequencer that, after a start delay, spawns its units, keeps idle units
 * together with a unit that has a target, and otherwise sends them towards
 * the target cells given by its command list.
 */
public final class TimedSequencer extends Sequencer {

    private byte slotCount = 0;
    /**
     * Per-slot state: 0 means no unit, otherwise the unit index plus 1, so unit 0 can be told
     * apart from an empty slot.
     */
    private byte[] slotStates;

    /**
     * Living units with no target, rebuilt on each update after the delay; only these are given
     * move orders.
     */
    private Vector pending = new Vector();
    /**
     * Target cell numbers from the last opcode 8 command; cell target + 2 is read, and the anchor
     * comes from GameView.targetXs and targetYs at the same number.
     */
    private byte[] targets;
    private byte targetIndex;
    private byte mode;
    private boolean waiting = true;
    /**
     * Per-slot first argument to UnitState.spawnUnit, the place where GameSetupTask passes a unit
     * type; bounds[0] and bounds[1] fill the X and Y places.
     */
    private short[] positions;
    private long intervalMillis;
    private short[] bounds;
    private long timeoutMillis;
    private short range = 120;
    /**
     * Starts at 0, so the first respawn pass runs on the first update after the delay.
     */
    private long lastRunMillis = 0L;
    private long threshold = 0L;
    private long elapsed = 0L;
    private long startMillis;
    private boolean timedOut = false;
    private boolean firstRun = true;
    private boolean idle = false;

    public TimedSequencer() {
        this.startMillis = System.currentTimeMillis();
    }

    public final void update(SkirmishLevel controller) {
        // The delay counts from construction minus MapScreen.pausedTotal; once it has passed,
        // timedOut stays true.
        if (!this.timedOut && System.currentTimeMillis() - this.startMillis - MapScreen.pausedTotal > this.timeoutMillis) {
            this.timedOut = true;
        }

        if (this.timedOut) {
            // Periodically (re)spawn the units of empty or dead slots.
            if (System.currentTimeMillis() - this.lastRunMillis > this.intervalMillis) {
                // If the previous update found no living unit, the target cycle restarts from the
                // first target.
                if (this.idle && this.targets.length >= 1) {
                    this.targetIndex = 0;
                }
                // The first pass spawns every slot; a spawn that returns -1 leaves the slot at 0,
                // so a later pass retries it.
                if (this.firstRun) {
                    this.firstRun = false;
                    for (int i = 0; i < this.slotCount; i++) {
                        byte spawned;
                        if ((spawned = (byte) UnitState.spawnUnit(this.positions[i], (short) 2, this.bounds[0], this.bounds[1], true, true)) != -1) {
                            this.slotStates[i] = (byte) (spawned + 1);
                        }
                    }
                } else {
                    // Later passes only refill slots that are empty or whose unit is no longer
                    // active.
                    for (int i = 0; i < this.slotCount; i++) {
                        if (this.slotStates[i] == 0) {
                            byte spawned;
                            if ((spawned = (byte) UnitState.spawnUnit(this.positions[i], (short) 2, this.bounds[0], this.bounds[1], true, true)) != -1) {
                                this.slotStates[i] = (byte) (spawned + 1);
                            }
                        } else if (this.slotStates[i] > 0 && !UnitState.isActive((byte) (this.slotStates[i] - 1))) {
                            byte spawned;
                            if ((spawned = (byte) UnitState.spawnUnit(this.positions[i], (short) 2, this.bounds[0], this.bounds[1], true, true)) != -1) {
                                this.slotStates[i] = (byte) (spawned + 1);
                            }
                        }
                    }
                }
                this.idle = false;
                this.lastRunMillis = System.currentTimeMillis();
            }

            // Collect the living units; the first one with a target becomes the leader.
            boolean hasLeader = false;
            boolean noneActive = true;
            this.pending.removeAllElements();
            byte leader = -1;
            for (int i = 0; i < this.slotStates.length; i++) {
                if (this.slotStates[i] > 0) {
                    byte unit = (byte) (this.slotStates[i] - 1);
                    if (UnitState.isActive(unit)) {
                        if (UnitState.getValue(unit, 16777225) != -1) {
                            hasLeader = true;
                            if (leader == -1) {
                                leader = unit;
                            }
                        } else {
                            Byte unitParam = new Byte(unit);
                            this.pending.addElement(unitParam);
                        }
                        noneActive = false;
                    } else {
                        // A dead unit frees its slot so that the next respawn pass refills it.
                        this.slotStates[i] = 0;
                    }
                }
            }
            this.idle = noneActive;

            // Units within range of the leader whose mover state is 0 are sent to it. The return
            // skips command processing for this update, so commands only advance while no unit has
            // a target.
            if (hasLeader) {
                short leaderX = UnitState.getValue(leader, 16777228);
                short leaderY = UnitState.getValue(leader, 16777229);
                for (int i = 0; i < this.pending.size(); i++) {
                    byte member = ((Byte) this.pending.elementAt(i)).byteValue();
                    if (UnitState.isActive(leader) && UnitState.isActive(member) && UnitMover.isWithinRange(member, leader, this.range) && UnitMover.getState(member) == 0) {
                        moveToward(member, UnitState.getValue(member, 16777228), UnitState.getValue(member, 16777229), leaderX, leaderY, true);
                    }
                }
                return;
            }

            // For mode 9 a target cell counts as settled when its field 2 is 7 or 3; for mode 10
            // when it is neither 6 nor 2. An empty target list counts as settled at once.
            if (this.commandIndex < this.commands.length && (this.mode == 9 || this.mode == 10)) {
                boolean isMode10 = this.mode == 10;

                boolean allSettled = true;
                for (int i = 0; i < this.targets.length; i++) {
                    byte target = this.targets[i];
                    short state = CellStore.readCell(target + 2, 2);
                    if ((!isMode10 || state == 6 || state == 2) && (isMode10 || state != 7 && state != 3)) {
                        allSettled = false;
                        break;
                    }
                }

                if (!allSettled) {
                    if (this.targetIndex > -1 && this.targetIndex < this.targets.length) {
                        byte target = this.targets[this.targetIndex];
                        short state = CellStore.readCell(target + 2, 2);
                        // The current target is already settled, so the index moves on (with three
                        // targets, index 2 wraps to 0); units are ordered on a later update.
                        if (isMode10 && state != 6 && state != 2 || !isMode10 && (state == 7 || state == 3)) {
                            // Move on to the next target, wrapping around.
                            int length = this.targets.length;
                            if (length > 0) {
                                if (this.targetIndex + 1 < length) {
                                    this.targetIndex++;
                                } else {
                                    this.targetIndex = 0;
                                }
                            }
                        } else {
                            short anchorX = (short) GameView.getInstance().targetXs[target];
                            short anchorY = (short) GameView.getInstance().targetYs[target];
                            for (int i = 0; i < this.pending.size(); i++) {
                                byte member = ((Byte) this.pending.elementAt(i)).byteValue();
                                short memberX = UnitState.getValue(member, 16777228);
                                short memberY = UnitState.getValue(member, 16777229);
                                // A 40-unit box around the anchor: with the anchor at (200, 100),
                                // a unit at (241, 100) is outside and is ordered to move, while
                                // one at (240, 100) is not.
                                boolean nearAnchor = memberX >= anchorX - 40 && memberX <= anchorX + 40
                                        && memberY >= anchorY - 40 && memberY <= anchorY + 40;
                                if (!nearAnchor && UnitMover.getState(member) == 0) {
                                    moveToward(member, UnitState.getValue(member, 16777228), UnitState.getValue(member, 16777229), anchorX, anchorY, true);
                                }
                            }
                        }
                    } else if (this.targets.length >= 1) {
                        this.targetIndex = 0;
                    } else {
                        this.targetIndex = -1;
                    }
                } else {
                    // Every target has settled, so the next command is read.
                    this.commandIndex++;
                    this.waiting = true;
                }
            }

            // Opcode 8 consumes its entry and keeps waiting, so the next entry is read on the next
            // update. Opcodes 9 and 10 keep their entry for the settle check above, which moves
            // past them. Any other opcode leaves both waiting and the index unchanged, so that
            // entry is read again on every update.
            if (this.waiting && this.commandIndex < this.commands.length) {
                this.mode = this.commands[this.commandIndex][0];
                switch (this.mode) {
                    case 8:
                        this.targets = SkirmishLevel.subArray(this.commands[this.commandIndex], 1);
                        if (this.targets.length >= 1) {
                            this.targetIndex = 0;
                        } else {
                            this.targetIndex = -1;
                        }
                        this.waiting = true;
                        this.commandIndex++;
                        return;
                    case 9:
                    case 10:
                        this.waiting = false;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // Orders the unit to move unless it is already close to the destination.
    private static void moveToward(byte unit, short fromX, short fromY, short toX, short toY, boolean manualHint) {
        // The test uses the values read with keys 16777218 and 16777219, not fromX and fromY; the
        // unit moves only if it is at least 16 away on either axis.
        if (Math.abs(UnitState.getValue(unit, 16777218) - toX) >= 16 || Math.abs(UnitState.getValue(unit, 16777219) - toY) >= 16) {
            Progress.getInstance().moveUnit((short) unit, fromX, fromY, toX, toY, false);
        }
    }

    /**
     * Entries whose first byte is 1 are settings, applied according to their second byte and then
     * dropped. All other entries keep their order in commands, so commandIndex counts only real
     * commands.
     */
    public final void load(byte[][] commandList, SkirmishLevel previousController) {
        Vector commandVector = new Vector();
        for (int index = 0; index < commandList.length; ++index) {
            if (commandList[index][0] == 1) {
                switch (commandList[index][1]) {
                    case 1: {
                        this.slotCount = commandList[index][2];
                        this.slotStates = new byte[this.slotCount];
                        break;
                    }
                    case 3: {
                        this.positions = previousController.toShortArray(commandList[index], 2);
                        break;
                    }
                    case 4: {
                        this.bounds = previousController.toShortArray(commandList[index], 2);
                        break;
                    }
                    case 5: {
                        // The combined value is multiplied by 1000, so it is in seconds: 5 gives
                        // 5000 ms. Cases 6 and 7 set the start delay and the advance threshold the
                        // same way.
                        this.intervalMillis = SkirmishLevel.combineBytes(commandList[index][2], commandList[index][3]) * 1000;
                        break;
                    }
                    case 6: {
                        this.timeoutMillis = SkirmishLevel.combineBytes(commandList[index][2], commandList[index][3]) * 1000;
                        break;
                    }
                    case 7: {
                        this.threshold = SkirmishLevel.combineBytes(commandList[index][2], commandList[index][3]) * 1000;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                continue;
            }
            commandVector.addElement(commandList[index]);
        }
        this.commands = new byte[commandVector.size()][];
        commandVector.copyInto(this.commands);
    }

    /**
     * Adds the time and returns true only when the sum exceeds the threshold, then drops the whole
     * sum, excess included. With a threshold of 2000, adding 1500 returns false; adding 600 more
     * returns true and resets elapsed to 0.
     */
    public final boolean advance(long elapsedTime) {
        this.elapsed += elapsedTime;
        if (this.elapsed > this.threshold) {
            this.elapsed = 0L;
            return true;
        }
        return false;
    }
}
