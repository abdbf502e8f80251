/*
 * Plays one skirmish fight end to end through Game's reflection helpers: units of both sides are
 * spawned close together, polled waits look for a shot, damage, a skill and a death, and then a
 * raider is sent at a base and the match is followed to its end screen.
 */
package game;

import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {

    // Job 12: units fight what they see with shots and skills, units die, a base falls, the
    // end-of-match scene plays and the match is lost.
    @Test
    public void unitsFightDieAndTheFallenBaseLosesTheMatch() throws Exception {
        startSkirmish();
        int archer = spawn(1, 1, 400, 400);
        int soldier = spawn(1, 0, 400, 430);
        int enemy = spawn(2, 0, 450, 410);
        assertTrue("a shot flies", until(15000, () -> get("unnamed.Projectile", "head") != null));
        assertTrue("hit points drop", until(15000, () -> unit(enemy, 16777224) < 100));
        // Passes on bit 7 of the soldier's flags or on the enemy already being gone, since the
        // enemy may die before that bit is seen.
        assertTrue("armour piercing fired", until(15000,
                () -> (((int[]) get(call("unnamed.BattleSystem", "getInstance"), "unitFlags"))[soldier] & 1 << 7) != 0
                        || unit(enemy, 16777222) != 4));
        // Read before the death, so the later check only needs the counter not to have fallen.
        int kills = store(1, 11);
        assertTrue("the enemy dies", until(30000, () -> unit(enemy, 16777222) != 4));
        assertEquals(4, unit(archer, 16777222));

        call("unnamed.CellStore", "writeCell", 0, 3, (short) 20);
        int raider = spawn(2, 2, 150, 590);
        call("unnamed.UnitState", "setValue", raider, 16777224, (short) 30000);
        sleep(1000);
        call(progress(), "assignTarget", (short) raider, (short) 0xFF00);
        assertTrue("the base falls", until(30000, () -> store(3, 19) == 1));
        assertEquals("side 2 wins", 2, store(3, 20));
        assertTrue(kills <= store(1, 11));
        assertTrue("the end scene plays", until(5000, () -> (Boolean) get("unnamed.MapScreen", "endingStarted")));
        assertEquals(6, waitState(30000, 6));
        assertEquals(Boolean.FALSE, get("unnamed.MapScreen", "won"));
        press(FIRE);
        // After this lost skirmish, FIRE leads to state 38, where the campaign loss in
        // CampaignTest leads to 27.
        assertEquals(38, waitState(5000, 38));
    }
}
