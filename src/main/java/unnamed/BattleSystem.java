/*
 * Resolves one attack from an acting unit against a target that is either another unit or a map
 * cell, with skill effects taken from tables that load must install first. applySkills reads both
 * sides' values through UnitState (or CellStore for a cell), then makes three passes over skill
 * lists. The attacker's skills raise attack, heal, zero the target's HP or lower its defense; the
 * target's skills reflect or cut the damage; the attacker's skills run again to cut the reflected
 * damage. Each skill that fires sets bit (1 << effect type) in unitFlags for its owner, which is
 * copied into per-unit field 16777234. Clamped HP is then written back. The single instance keeps
 * its Random and last roll across calls.
 */
package unnamed;

import java.util.Random;

public final class BattleSystem {
    private static BattleSystem instance = new BattleSystem();
    private Random random = new Random();
    /**
     * Latest percentage roll, in 0..99, from the chance-based effect types (4, 5 and 1).
     */
    private int lastRoll = 0;
    private static short flagBit0 = 1;
    private static short flagBit1 = 2;
    private static short flagBit2 = 4;
    private static short flagBit3 = 8;
    private static short flagBit4 = 16;
    private static short flagBit5 = 32;
    private static short flagBit6 = 64;
    private static short flagBit7 = 128;
    private static short flagBit8 = 256;
    private static short flagBit9 = 512;
    private static short flagBit10 = 1024;
    /**
     * maskA is 31 (bits 0 to 4), maskC is 480 (bits 5 to 8) and maskD is 1536 (bits 9 and 10);
     * canUseSkill needs a shared bit in each of these three groups.
     */
    private static short maskA = (short) (flagBit0 | flagBit1 | flagBit2 | flagBit3 | flagBit4);
    private static short maskB = (short) (flagBit0 | flagBit1 | flagBit2 | flagBit3);
    private static short maskC = (short) (flagBit5 | flagBit6 | flagBit7 | flagBit8);
    private static short maskD = (short) (flagBit9 | flagBit10);
    private static short maskE = (short) (maskB | maskC | maskD);
    /**
     * Indexed by unit slot and sized by load; bits are only ORed in here, never cleared, so they
     * build up across calls.
     */
    public int[] unitFlags;
    /**
     * One row per skill id: slot 0 is the effect type and the later slots are parameters whose
     * meaning depends on that type.
     */
    private short[][] effectTable;
    /**
     * One row per unit type, listing that type's skill ids; getSkillIds reads it with a 1-based
     * type id.
     */
    private short[][] skillTable;

    public static BattleSystem getInstance() {
        return instance;
    }

    private BattleSystem() {
    }

    /**
     * Must run before applySkills, which indexes all three arrays; counts[2] is the number of unit
     * slots.
     */
    public final void load(MapLayers gameData) {
        this.effectTable = gameData.palette;
        this.skillTable = gameData.attributes;
        this.unitFlags = new int[gameData.counts[2]];
    }

    /**
     * For a cell target (high byte non-zero) only mask bit 4 matters. For a unit, its type value
     * 36 must share a bit with the mask in each of maskA, maskC and maskD. Example: mask 545 (bits
     * 0, 5, 9) against 545 passes, but against 33 (bits 0 and 5 only) fails on maskD.
     */
    private static boolean canUseSkill(int unit, short mask) {
        if (!SlotTable.isHighByteZero((short) unit)) {
            if ((mask & flagBit4) == flagBit4) {
                return true;
            }
            return false;
        }
        short sub = UnitState.getValue(unit, 36);
        if (((mask & maskA) & (sub & maskA)) > 0 && ((mask & maskC) & (sub & maskC)) > 0
                && ((mask & maskD) & (sub & maskD)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Field 16777221 is the unit's stored type id; it is 1-based, so a stored 0 would index row
     * -1.
     */
    private short[] getSkillIds(int unit) {
        short attrIndex;
        return this.skillTable[attrIndex = (short) (UnitState.getValue(unit, 16777221) - 1)];
    }

    /**
     * Returns -1 when the skill has no row or the slot is past its end, so callers get -1 rather
     * than an exception for a missing parameter.
     */
    private short getEffectValue(short effectId, int slot) {
        short[] effect;
        if ((effect = this.effectTable[effectId]) != null) {
            if (slot >= 0 && slot < effect.length) {
                return effect[slot];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Does nothing if either id is -1, if the attacker is not active, if a unit target is not
     * active, or if a cell target has terrain 5.
     */
    public final void applySkills(int unit, int target) {
        if (unit == -1 || target == -1) {
            return;
        }
        if (!UnitState.isActive(unit)) {
            return;
        }
        // a target whose high byte is zero is a unit, anything else is a map cell
        boolean targetIsUnit = false;
        if (SlotTable.isHighByteZero((short) target)) {
            targetIsUnit = true;
        }
        int targetType = 0;
        int targetState = 0;
        short targetDefense = 0;
        short targetAttack = 0;
        int targetHp = 0;
        if (targetIsUnit) {
            if (!UnitState.isActive(target)) {
                return;
            }
            targetType = UnitState.getValue(target, 16777220);
            targetState = UnitState.getValue(target, 16777221);
            targetHp = UnitState.getValue(target, 16777224);
            targetAttack = UnitState.getValue(target, 11);
            targetDefense = UnitState.getValue(target, 10);
        } else {
            // For a cell target only the low byte identifies the cell; a cell has no attack, and
            // its defense comes from CellStore's table for the rank count of id + 1.
            short targetId = (short) (target & 0xFF);
            int terrainId = CellStore.readCell(targetId, 2);
            if (terrainId == 5) {
                return;
            }
            targetHp = CellStore.readCell(targetId, 3);
            targetDefense = CellStore.getTableEntry(SessionState.getRankCount(targetId + 1), 5);
        }
        short attackerType = UnitState.getValue(unit, 16777220);
        short attackerState = UnitState.getValue(unit, 16777221);
        int attackerHp = UnitState.getValue(unit, 16777224);
        short attackerAttackSnapshot = UnitState.getValue(unit, 11);
        short attackerDefenseSnapshot = UnitState.getValue(unit, 10);
        // attackerAtkSnapshot collects the boosts while attackerAttackSnapshot keeps the base, so
        // every percentage applies to the base: base 50 with two 20% boosts gives (5000 + 1000) /
        // 100 = 60, then (6000 + 1000) / 100 = 70.
        int attackerAtkSnapshot = attackerAttackSnapshot;
        short skillId = 0;
        short skillId2 = 0;
        short counterReduce = 0;
        int damageReflect = 0;
        short[] attackerSkills = getSkillIds(unit);
        for (int i = 0; i < attackerSkills.length; i++) {
            skillId = attackerSkills[i];
            // Attacker pass: types 3 to 8 act here; other types are left for the later passes.
            switch (this.effectTable[skillId][0]) {
                case 3:
                    if (canUseSkill(target, getEffectValue(skillId, 2))) {
                        attackerAtkSnapshot = (attackerAtkSnapshot * 100
                                + attackerAttackSnapshot * getEffectValue(skillId, 1))
                                / 100;
                        this.unitFlags[unit] |= 1 << this.effectTable[skillId][0];
                    }
                    break;
                case 4:
                    // The test is roll <= chance, so a chance of 30 fires on rolls 0 to 30, 31 of
                    // the 100 values.
                    this.lastRoll = Math.abs(this.random.nextInt()) % 100;
                    if (this.lastRoll <= getEffectValue(skillId, 1) && canUseSkill(target, getEffectValue(skillId, 3))) {
                        attackerAtkSnapshot = (attackerAtkSnapshot * 100
                                + attackerAttackSnapshot * getEffectValue(skillId, 2))
                                / 100;
                        this.unitFlags[unit] |= 1 << this.effectTable[skillId][0];
                    }
                    break;
                case 5:
                    this.lastRoll = Math.abs(this.random.nextInt()) % 100;
                    if (this.lastRoll <= getEffectValue(skillId, 1) && canUseSkill(target, getEffectValue(skillId, 2))) {
                        // Sets the target's HP to 0 before damage; the later subtraction drives it
                        // negative and the write-back clamps it to 0.
                        targetHp = 0;
                        this.unitFlags[unit] |= 1 << this.effectTable[skillId][0];
                    }
                    break;
                case 6:
                    if (canUseSkill(target, getEffectValue(skillId, 3))) {
                        // Heal on field 16777233, capped by type value 12: with value 12 at 100,
                        // slot 1 at 10 and slot 2 at 50, a current 145 would reach 155 but is
                        // written as 150.
                        short attrAVal = UnitState.getValue(unit, 12);
                        int recoverValue = UnitState.getValue(unit, 16777233)
                                + ((attrAVal * getEffectValue(skillId, 1)) / 100);
                        int maxHealableHp = attrAVal
                                + ((attrAVal * getEffectValue(skillId, 2)) / 100);
                        if (recoverValue <= maxHealableHp) {
                            UnitState.setValue(unit, 16777233, (short) recoverValue);
                        } else {
                            UnitState.setValue(unit, 16777233, (short) maxHealableHp);
                        }
                        this.unitFlags[unit] |= 1 << this.effectTable[skillId][0];
                    }
                    break;
                case 7:
                    if (canUseSkill(target, getEffectValue(skillId, 2))) {
                        // Replaces rather than adds, so when several type-7 skills fire the last
                        // one's amount is used.
                        counterReduce = getEffectValue(skillId, 1);
                        this.unitFlags[unit] |= 1 << this.effectTable[skillId][0];
                    }
                    break;
                case 8:
                    // Fires when current HP as a percentage of type value 4 is at or below slot 2:
                    // HP 30 of 120 gives 25, which passes a threshold of 25; value 4 must not be
                    // 0.
                    if (((UnitState.getValue(unit, 16777224) * 100)
                            / UnitState.getValue(unit, 4)) <= getEffectValue(skillId, 2)) {
                        attackerAtkSnapshot = (attackerAtkSnapshot * 100
                                + attackerAttackSnapshot * getEffectValue(skillId, 1))
                                / 100;
                        this.unitFlags[unit] |= 1 << this.effectTable[skillId][0];
                    }
                    break;
                default:
                    break;
            }
        }
        // Stored now and again after the third pass, which can add more bits.
        UnitState.setValue(unit, 16777234, (short) this.unitFlags[unit]);
        int defenseTotal = 0;
        // Defense after the counter reduction never goes below 0: defense 8 minus 12 gives 0.
        if ((defenseTotal = targetDefense - counterReduce) < 0) {
            defenseTotal = 0;
        }
        // May be negative; it is only subtracted from the target's HP when positive.
        int attackRoll = attackerAtkSnapshot - defenseTotal;
        if (targetIsUnit) {
            short[] targetSkills = getSkillIds(target);
            for (int i = 0; i < targetSkills.length; i++) {
                skillId = targetSkills[i];
                switch (this.effectTable[skillId][0]) {
                    case 1:
                        this.lastRoll = Math.abs(this.random.nextInt()) % 100;
                        if (this.lastRoll <= getEffectValue(skillId, 1)) {
                            // Reflect is a share of the current attack roll: roll 40 at 25% gives
                            // 10; a later firing type-1 skill overwrites it.
                            damageReflect = (attackRoll * getEffectValue(skillId, 2)) / 100;
                            this.unitFlags[target] |= 1 << this.effectTable[skillId][0];
                        }
                        break;
                    case 2:
                        // Here the category test is made against the attacker, not the target.
                        if (canUseSkill(unit, getEffectValue(skillId, 2))) {
                            // Cuts the roll by a percentage: 40 at 25% gives (4000 - 1000) / 100 =
                            // 30; several such skills compound.
                            attackRoll = (attackRoll * 100 - attackRoll * getEffectValue(skillId, 1)) / 100;
                            this.unitFlags[target] |= 1 << this.effectTable[skillId][0];
                        }
                        break;
                    default:
                        break;
                }
            }
            UnitState.setValue(target, 16777234, (short) this.unitFlags[target]);
        }
        // Third pass: a type-2 skill of the attacker cuts reflected damage, checked against the
        // target's categories, in the same percentage form.
        short[] attackerSkills2 = getSkillIds(unit);
        for (int i = 0; i < attackerSkills2.length; i++) {
            skillId2 = attackerSkills2[i];
            switch (this.effectTable[attackerSkills2[i]][0]) {
                case 2:
                    if (damageReflect > 0 && canUseSkill(target, getEffectValue(skillId2, 2))) {
                        damageReflect = (damageReflect * 100 - damageReflect * getEffectValue(skillId2, 1)) / 100;
                        this.unitFlags[unit] |= 1 << this.effectTable[attackerSkills2[i]][0];
                    }
                    break;
                default:
                    break;
            }
        }
        UnitState.setValue(unit, 16777234, (short) this.unitFlags[unit]);
        if (damageReflect > 0) {
            attackerHp -= damageReflect;
        }
        // Attacker HP after reflection is clamped at 0 before it is written.
        if (attackerHp < 0) {
            UnitState.setValue(unit, 16777224, (short) 0);
        } else {
            UnitState.setValue(unit, 16777224, (short) attackerHp);
        }
        if (attackRoll > 0) {
            targetHp -= attackRoll;
        }
        if (targetIsUnit) {
            if (targetHp < 0) {
                UnitState.setValue(target, 16777224, (short) 0);
            } else {
                UnitState.setValue(target, 16777224, (short) targetHp);
            }
        } else {
            // A cell's HP lives in cell field 3, keyed by the same low byte read earlier.
            short unissuedId = (short) (target & 0xFF);
            if (targetHp < 0) {
                CellStore.writeCell(unissuedId, 3, (short) 0);
            } else {
                CellStore.writeCell(unissuedId, 3, (short) targetHp);
            }
        }
    }
}
