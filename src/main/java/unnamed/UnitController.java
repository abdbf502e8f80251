/*
 * Runs one computer-controlled group of units in a skirmish; update is called each tick with the
 * SkirmishLevel. The static targets list holds the group's unit ids as ShortValue entries. Each
 * tick, after dropping inactive units, update picks one behaviour in priority order: fall back to
 * base1 when a health cell is low, hold near base2 while it is exposed, fight or retreat around an
 * engaged target, join the group whose id is stored in ai.mode, return to base1 on alert, or else
 * attack a focus target and follow the scripted commands. configure must run first to set the
 * group parameters and keep the other rows as Sequencer commands. The first update only reads the
 * base coordinates and returns.
 */
package unnamed;

import java.util.Vector;

public final class UnitController extends Sequencer {

    /**
     * Static, so all controllers share one list, and each controller's first update replaces it
     * with a new empty Vector.
     */
    public static Vector targets;
    private boolean engaged;
    private boolean retreating;
    /**
     * Set to 8000 when a retreat completes, and reduced by ai.elapsedTime on each tick that
     * command 7 is waiting; the march runs once it is zero or below.
     */
    private long cooldown;
    public byte ownerId;
    private byte groupSize;
    /**
     * While the group has fewer units than this, the controller is registered with the level as a
     * unit listener.
     */
    private byte threshold;
    /**
     * Percentage cut-off for the low-health fallback; 0 unless configure option 5 sets 25.
     */
    private byte range;
    private short radius;
    /**
     * Used as a half-width: 80 around an engaged target, while originX gives 150 around the bases.
     */
    private short originY;
    private int originX;
    /**
     * Rally point read as anchor[0], anchor[1]; set by configure option 3.
     */
    private short[] anchor;
    /**
     * Refs checked in order by selectFocus; set by configure option 4.
     */
    private short[] waypoints;
    private boolean initialized;
    private short targetId;
    /**
     * Index into GameView.targetXs and targetYs, or -1 when no waypoint qualifies.
     */
    private int focusId;

    public UnitController(byte ownerId) {
        engaged = false;
        retreating = false;
        cooldown = 0;
        originY = 80;
        originX = 150;
        anchor = null;
        waypoints = null;
        initialized = false;
        targetId = -1;
        focusId = -1;
        this.ownerId = ownerId;
    }

    @Override
    public final boolean advance(long deltaTime) {
        return true;
    }

    public final void update(SkirmishLevel ai) {
        if (!initialized) {
            // Counts entries 29 to 32 give the two base positions used as fallback and hold
            // points.
            targets = new Vector();
            ai.base2X = (short) SessionState.getInstance().getGameData().counts[31];
            ai.base2Y = (short) SessionState.getInstance().getGameData().counts[32];
            ai.base1X = (short) SessionState.getInstance().getGameData().counts[29];
            ai.base1Y = (short) SessionState.getInstance().getGameData().counts[30];
            engaged = false;
            initialized = true;
            return;
        }
        UnitController ctrl = this;
        // Inactive units are removed first so the size checks and order loops below see only
        // active units.
        pruneTargets();
        // With threshold left at 0 the size is never below it, so the controller is always
        // removed.
        if (targets.size() < ctrl.threshold) {
            ai.addUnitListener(ctrl);
        } else {
            ai.removeUnitListener(ctrl);
        }
        if (targets.size() <= 0) {
            return;
        }
        // This is cell (0,3) as a percentage of the level table value; 20 against 100 gives 20. At
        // or below range (25 once option 5 is set), the group falls back to base1X, base1Y.
        boolean lowHp = (CellStore.readCell(0, 3) * 100 / computeLevel(false, (byte) 0) <= ctrl.range);
        // Only idle units (state 0) outside the originX box around base1 are ordered back, so
        // units that are already busy keep their orders.
        if (lowHp) {
            short tx = ai.base1X;
            short ty = ai.base1Y;
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg = (ShortValue) targets.elementAt(i);
                short ux = UnitState.getValue(tg.value, 16777228);
                short uy = UnitState.getValue(tg.value, 16777229);
                if (!isWithinRange(ux, uy, tx, ty, ctrl.originX)) {
                    if (UnitMover.getState(tg.value) == 0) {
                        issueOrder((byte) tg.value, ux, uy, tx, ty, true);
                    }
                }
            }
            return;
        }
        boolean shouldPause;
        // Hold has hysteresis: with load 30, exposed 40 and cell (1,2) equal to 1, ai.paused turns
        // on; if the cell then changes and exposed is 35 it stays on, and it turns off once
        // exposed drops below 30. Without building 1, ai.paused is left as it is and no hold
        // happens.
        if (!GameView.getInstance().isBuildingAlive(1)) {
            shouldPause = false;
        } else {
            short exposed = ctrl.sumStrength(ai, ai.base2X, ai.base2Y, ctrl.radius);
            if (CellStore.readCell(1, 2) == 1 && exposed >= ctrl.computeLoad(ai, (byte) 1)) {
                ai.paused = true;
            } else if (exposed < ctrl.computeLoad(ai, (byte) 1)) {
                ai.paused = false;
            }
            shouldPause = ai.paused;
        }
        if (shouldPause) {
            short tx = ai.base2X;
            short ty = ai.base2Y;
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg2 = (ShortValue) targets.elementAt(i);
                short ux = UnitState.getValue(tg2.value, 16777228);
                short uy = UnitState.getValue(tg2.value, 16777229);
                if (!isWithinRange(ux, uy, tx, ty, ctrl.originX)) {
                    // Passing false makes issueOrder call Progress.issueAttack rather than
                    // issueMove.
                    issueOrder((byte) tg2.value, ux, uy, tx, ty, false);
                }
            }
            return;
        }
        // acquireTarget only ever sets engaged; it is cleared later, when a retreat finishes or
        // the target area is empty.
        ctrl.acquireTarget(ai);
        if (ctrl.engaged) {
            short tx;
            short ty;
            short unit = UnitState.getValue(ctrl.targetId, 16777225);
            // If the target's linked value has a zero high byte, the group heads to that unit.
            // Otherwise an owner of 1 gives side 2 and any other owner gives side 1, and the group
            // heads to that side's board position, raised by half the table entry for the side's
            // rank count.
            if (SlotTable.isHighByteZero(unit)) {
                tx = UnitState.getValue(unit, 16777228);
                ty = UnitState.getValue(unit, 16777229);
            } else {
                int owner = UnitState.getValue(ctrl.targetId, 16777220);
                byte side = (owner == 1) ? (byte) 2 : (byte) 1;
                tx = (short) GameView.getInstance().boardX[side - 1];
                ty = (short) (GameView.getInstance().boardY[side - 1] - (CellStore.getTableEntry(SessionState.getRankCount(side), 2) >> 1));
            }
            // The threat check is skipped while retreating. With a non-special active unit whose
            // field 13 is 2 inside the radius, the group is threatened if its weight is below
            // unitCost(1) or its score is below unitCost(0); otherwise only the score test
            // applies.
            if (!ctrl.retreating) {
                boolean threatened = false;
                if (ctrl.hasUnitInRange(tx, ty, ctrl.radius)) {
                    if (ai.weighSelection(targets, tx, ty, ctrl.radius, false) < SkirmishLevel.unitCost((byte) 1)) {
                        threatened = true;
                    } else if (ai.scoreSelection(targets, tx, ty, ctrl.radius, false) < SkirmishLevel.unitCost((byte) 0)) {
                        threatened = true;
                    }
                } else if (ai.scoreSelection(targets, tx, ty, ctrl.radius, false) < SkirmishLevel.unitCost((byte) 0)) {
                    threatened = true;
                }
                // The same tests are run on ai.collectUnits. If that set passes, ai.mode works as
                // a claim: the first controller to find it at -1 stores its ownerId and keeps
                // fighting, and a controller with a different id retreats. A null or empty set
                // always retreats.
                if (threatened) {
                    Vector collected = ai.collectUnits();
                    if (collected != null && collected.size() > 0) {
                        if (ctrl.hasUnitInRange(tx, ty, ctrl.radius)) {
                            if (ai.weighSelection(collected, tx, ty, ctrl.radius, false) < SkirmishLevel.unitCost((byte) 1)) {
                                ctrl.retreating = true;
                            } else if (ai.scoreSelection(collected, tx, ty, ctrl.radius, false) < SkirmishLevel.unitCost((byte) 0)) {
                                ctrl.retreating = true;
                            } else if (ai.mode == -1) {
                                ctrl.retreating = false;
                                ai.mode = ctrl.ownerId;
                            } else if (ai.mode == ctrl.ownerId) {
                                ctrl.retreating = false;
                            } else {
                                ctrl.retreating = true;
                            }
                        } else if (ai.scoreSelection(collected, tx, ty, ctrl.radius, false) < SkirmishLevel.unitCost((byte) 0)) {
                            ctrl.retreating = true;
                        } else if (ai.mode == -1) {
                            ctrl.retreating = false;
                            ai.mode = ctrl.ownerId;
                        } else if (ai.mode == ctrl.ownerId) {
                            ctrl.retreating = false;
                        } else {
                            ctrl.retreating = true;
                        }
                    } else {
                        ctrl.retreating = true;
                    }
                }
            }
            // Units already inside the originX box around base2 count as safe. Once all are safe
            // the engagement ends and the cooldown restarts, and a claim held by this controller
            // is released either way.
            if (ctrl.retreating) {
                short tx2 = ai.base2X;
                short ty2 = ai.base2Y;
                int safe = 0;
                for (int i = 0; i < targets.size(); i++) {
                    ShortValue tg3 = (ShortValue) targets.elementAt(i);
                    short ux = UnitState.getValue(tg3.value, 16777228);
                    short uy = UnitState.getValue(tg3.value, 16777229);
                    if (!isWithinRange(ux, uy, tx2, ty2, ctrl.originX)) {
                        issueOrder((byte) tg3.value, ux, uy, tx2, ty2, false);
                    } else {
                        safe++;
                    }
                }
                if (ai.mode == ctrl.ownerId) {
                    ai.mode = -1;
                }
                if (safe >= targets.size()) {
                    ctrl.engaged = false;
                    ctrl.retreating = false;
                    ctrl.cooldown = 8000;
                }
                return;
            }
            // Units outside the 80 box around the target that are not in state 6 are ordered
            // towards it.
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg4 = (ShortValue) targets.elementAt(i);
                short ux = UnitState.getValue(tg4.value, 16777228);
                short uy = UnitState.getValue(tg4.value, 16777229);
                if (!isWithinRange(ux, uy, tx, ty, ctrl.originY) && UnitMover.getState(tg4.value) != 6) {
                    issueOrder((byte) tg4.value, ux, uy, tx, ty, true);
                }
            }
            // Ends the engagement when the group is empty or the summed weight inside the radius
            // at the target is zero or less.
            if (targets != null && targets.size() <= 0 || ctrl.sumStrength(ai, (short) tx, (short) ty, ctrl.radius) <= 0) {
                ctrl.engaged = false;
                ctrl.retreating = false;
                if (ai.mode == ctrl.ownerId) {
                    ai.mode = -1;
                }
            }
        } else if (ai.mode != -1 && ai.mode != ctrl.ownerId) {
            short tx = ai.getUnitX(ai.mode);
            short ty = ai.getUnitY(ai.mode);
            if (tx == -1 || ty == -1) {
                return;
            }
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg5 = (ShortValue) targets.elementAt(i);
                short ux = UnitState.getValue(tg5.value, 16777228);
                short uy = UnitState.getValue(tg5.value, 16777229);
                if (!isWithinRange(ux, uy, tx, ty, ctrl.radius) && UnitMover.getState(tg5.value) != 6) {
                    issueOrder((byte) tg5.value, ux, uy, tx, ty, true);
                }
            }
        } else if (ai.alertActive) {
            short tx = ai.base1X;
            short ty = ai.base1Y;
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg6 = (ShortValue) targets.elementAt(i);
                short ux = UnitState.getValue(tg6.value, 16777228);
                short uy = UnitState.getValue(tg6.value, 16777229);
                if (!isWithinRange(ux, uy, tx, ty, ctrl.originX)) {
                    if (UnitMover.getState(tg6.value) == 0) {
                        issueOrder((byte) tg6.value, ux, uy, tx, ty, true);
                    }
                }
            }
        } else {
            // selectFocus returning true guarantees focusId is not -1 for attackFocus. waypoints
            // must have been set by option 4 before this branch runs.
            if (ctrl.selectFocus()) {
                ctrl.attackFocus();
            }
            if (ctrl.commandIndex < ctrl.commands.length) {
                // With commands [7],[2]: at index 0 the march runs and the index goes to 1, then
                // command 2 steps back to 0, so the march repeats each time the cooldown allows.
                // Any other opcode leaves the index unchanged.
                switch (ctrl.commands[ctrl.commandIndex][0]) {
                    case 7:
                        if (ctrl.cooldown <= 0) {
                            if (targets.size() >= ctrl.groupSize) {
                                for (int i = 0; i < targets.size(); i++) {
                                    ShortValue tg7 = (ShortValue) targets.elementAt(i);
                                    short ux = UnitState.getValue(tg7.value, 16777228);
                                    short uy = UnitState.getValue(tg7.value, 16777229);
                                    if (!isWithinRange(ux, uy, ctrl.anchor[0], ctrl.anchor[1], ctrl.radius)) {
                                        if (UnitMover.getState(tg7.value) == 0) {
                                            issueOrder((byte) tg7.value, UnitState.getValue(tg7.value, 16777228), UnitState.getValue(tg7.value, 16777229), ctrl.anchor[0], ctrl.anchor[1], true);
                                        }
                                    }
                                }
                            }
                            // Advances even when the group was too small to march, and the
                            // cooldown is not set again here, so it stays at or below zero until a
                            // retreat sets it.
                            ctrl.commandIndex++;
                        } else {
                            ctrl.cooldown -= ai.elapsedTime;
                        }
                        break;
                    case 2:
                        ctrl.commandIndex--;
                        break;
                }
            }
        }
    }

    private void pruneTargets() {
        if (targets != null) {
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg = (ShortValue) targets.elementAt(i);
                if (!UnitState.isActive(tg.value)) {
                    // Stepping i back after removal makes the loop check the element that shifted
                    // into the freed slot.
                    targets.removeElementAt(i);
                    i--;
                }
                if (i == 0) {
                    ShortValue t = (ShortValue) targets.elementAt(0);
                    UnitState.getValue(t.value, 16777228);
                    UnitState.getValue(t.value, 16777229);
                }
            }
        }
    }

    /**
     * Takes the first unit whose value 16777225 is not -1 as the target. When none is found, any
     * claim on ai.mode held by this controller is released, but engaged is left unchanged.
     */
    private boolean acquireTarget(SkirmishLevel ai) {
        if (targets != null) {
            for (int i = 0; i < targets.size(); i++) {
                ShortValue tg = (ShortValue) targets.elementAt(i);
                if (UnitState.getValue(tg.value, 16777225) != -1) {
                    engaged = true;
                    targetId = (short) tg.value;
                    return true;
                }
            }
        }
        if (ai.mode == ownerId) {
            ai.mode = -1;
        }
        return false;
    }

    public final short getTargetId() {
        return targetId;
    }

    private boolean hasUnitInRange(int cx, int cy, int radius) {
        // Counts entry 2 is the number of unit slots to scan, from index 0 upward.
        short unitCount = (short) SessionState.getInstance().getGameData().counts[2];
        for (byte i = 0; i < unitCount; i++) {
            if (isSpecial(i) || !UnitState.isActive(i) || !isWithinRange(UnitState.getValue(i, 16777228), UnitState.getValue(i, 16777229), cx, cy, radius) || UnitState.getValue(i, 13) != 2) {
                continue;
            }
            return true;
        }
        return false;
    }

    private boolean selectFocus() {
        focusId = -1;
        for (byte i = 0; i < waypoints.length; i++) {
            short ref = waypoints[i];
            // A waypoint qualifies when its cell (ref + 2, 2) holds 2, 6 or 4; the first one in
            // array order wins.
            short val = CellStore.readCell(ref + 2, 2);
            if (val == 2 || val == 6 || val == 4) {
                focusId = ref;
                return true;
            }
        }
        return false;
    }

    private void attackFocus() {
        for (int i = 0; i < targets.size(); i++) {
            ShortValue tg = (ShortValue) targets.elementAt(i);
            short ux = UnitState.getValue(tg.value, 16777228);
            short uy = UnitState.getValue(tg.value, 16777229);
            // Only idle units inside the anchor box that are more than 60 from the focus target in
            // either axis are sent towards it.
            if (isWithinRange(ux, uy, anchor[0], anchor[1], radius) && focusId != -1 && !isWithinRange(ux, uy, GameView.getInstance().targetXs[focusId], GameView.getInstance().targetYs[focusId], 60) && UnitMover.getState(tg.value) == 0) {
                issueOrder((byte) tg.value, ux, uy, (short) GameView.getInstance().targetXs[focusId], (short) GameView.getInstance().targetYs[focusId], true);
            }
        }
    }

    /**
     * No order is sent when the unit's fields 16777218 and 16777219 are both within 16 of the
     * destination: with field x 100 and destX 110, and y 50 with destY 60, nothing is sent; with
     * destX 120 the gap of 20 sends one.
     */
    private static void issueOrder(byte unitId, short curX, short curY, short destX, short destY, boolean attack) {
        if (!attack) {
            if (Math.abs(UnitState.getValue(unitId, 16777218) - destX) >= 16 || Math.abs(UnitState.getValue(unitId, 16777219) - destY) >= 16) {
                Progress.getInstance().issueAttack((short) unitId, curX, curY, destX, destY, false);
            }
        } else if (Math.abs(UnitState.getValue(unitId, 16777218) - destX) >= 16 || Math.abs(UnitState.getValue(unitId, 16777219) - destY) >= 16) {
            Progress.getInstance().moveUnit((short) unitId, curX, curY, destX, destY, false);
        }
    }

    /**
     * Sums ai.getWeightEntry for every non-special active unit whose position falls inside the box
     * around the given point.
     */
    private short sumStrength(SkirmishLevel ai, short originX, short originY, short radius) {
        short unitCount = (short) SessionState.getInstance().getGameData().counts[2];
        short total = 0;
        for (byte i = 0; i < unitCount; i++) {
            if (isSpecial(i) || !UnitState.isActive(i)) {
                continue;
            }
            if (isWithinRange(UnitState.getValue(i, 16777228), UnitState.getValue(i, 16777229), originX, originY, radius)) {
                total += ai.getWeightEntry(i);
            }
        }
        return total;
    }

    private short computeLoad(SkirmishLevel ai, byte index) {
        // The health cell (1,3) as a percentage of the level value, mapped through ai.curveValue:
        // cell 45 against level 90 gives 50, then curveValue(50).
        int hp = CellStore.readCell(1, 3) * 100 / computeLevel(false, (byte) 1);
        return (short) ai.curveValue(hp);
    }

    /**
     * Reads the level from cell (index, 0), then takes column 0 of the table row for its rank
     * count. Callers divide by this result, so a table entry of 0 would throw ArithmeticException.
     */
    private static short computeLevel(boolean forFriendly, byte index) {
        short level = CellStore.readCell(index, 0);
        return CellStore.getTableEntry(SessionState.getRankCount(level), 0);
    }

    private static boolean isSpecial(byte unitIndex) {
        // Value 16777220 is also read as the owner in update, where 1 selects side 2.
        return UnitState.getValue(unitIndex, 16777220) == 2;
    }

    /**
     * A square box, bounds included: with radius 80 around (100,100), the point (180,20) is inside
     * and (181,100) is outside.
     */
    private static boolean isWithinRange(int aX, int aY, int bX, int bY, int radius) {
        return aX >= bX - radius && aX <= bX + radius && aY >= bY - radius && aY <= bY + radius;
    }

    /**
     * Rows with opcode 1 set a parameter chosen by byte 1, usually from byte 2, and a repeated
     * option overwrites the earlier one. Every other row is kept in its original order as a
     * Sequencer command.
     */
    public final void configure(byte[][] args, SkirmishLevel level) {
        Vector temp = new Vector();
        for (int i = 0; i < args.length; i++) {
            byte opcode = args[i][0];
            if (opcode == 1) {
                switch (args[i][1]) {
                    case 1:
                        groupSize = args[i][2];
                        break;
                    case 2:
                        threshold = args[i][2];
                        break;
                    case 3:
                        // The short array is built from the row starting at byte 2.
                        anchor = level.toShortArray(args[i], 2);
                        break;
                    case 4:
                        waypoints = level.toShortArray(args[i], 2);
                        break;
                    case 5:
                        // Option 5 ignores the row's value bytes and always sets 25.
                        range = 25;
                        break;
                    case 6:
                        // the configured radius is replaced by a fixed one
                        radius = args[i][2];
                        radius = 110;
                        break;
                    case 7:
                        // Option 7 sets interval slot 2 from bytes 2 and 3 joined by combineBytes.
                        SkirmishLevel.setIntervalSeconds((short) 2, SkirmishLevel.combineBytes(args[i][2], args[i][3]));
                        break;
                }
            } else {
                temp.addElement(args[i]);
            }
        }
        // Replaces the command list with the kept rows, in the order they came; commandIndex is
        // not reset here.
        commands = new byte[temp.size()][];
        temp.copyInto(commands);
    }
}
