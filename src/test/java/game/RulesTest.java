/*
 * Steps a paused skirmish by hand so each rule can be checked between ticks. boot starts the match
 * and pauses the map screen's own loop, and tick feeds the world's updater a private clock. Each
 * test reads and writes the session's stores through the reflection helpers. The tests share one
 * match, so the order queue is wiped before each test. Tests that spawn units zero the 16777224
 * value of those units and tick once before they end.
 */
package game;

import static game.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, stepped tick by tick with the match paused: orders and payment,
 * capture and income, combat and skills, script goals, and the map file.
 */
public class RulesTest {
    /**
     * Private clock for the updater, set 100 s past the wall clock once the match is paused and
     * raised 500 ms per tick. It only grows, so all tests share one timeline in the order JUnit
     * runs them.
     */
    static long now;

    @BeforeClass
    public static void boot() throws Exception {
        startSkirmish();
        set("unnamed.MapScreen", "paused", true);
        sleep(200);
        now = System.currentTimeMillis() + 100000;
    }

    @Before
    public void emptyQueues() throws Exception {
        // Slot 5 of the data store is the order queue that queue() reads; zeroing it keeps an
        // earlier test's orders from running into the next.
        int[] q = (int[]) call(call(call("unnamed.SessionState", "getInstance"), "getDataStore"), "getSlot", 5);
        java.util.Arrays.fill(q, 0);
    }

    /** One 500 ms tick of the match's scheduler. */
    static void tick(int n) throws Exception {
        Object updater = get(get(progress(), "world"), "updater");
        for (int i = 0; i < n; i++) {
            now += 500;
            call(updater, "update", now);
        }
    }

    /**
     * The same slot 5 array. The tests read index 0 as the head order, 2 and 3 as the start and
     * ready times, and 4 as the payment state: 2 unpaid, 1 paid.
     */
    static int[] queue() throws Exception {
        return (int[]) call(call(call("unnamed.SessionState", "getInstance"), "getDataStore"), "getSlot", 5);
    }

    @Test
    public void ordersArePaidThenRunAndWaitWhileIronIsShort() throws Exception {
        int units = (Integer) call("unnamed.SlotTable", "countMatches", 1);
        // no iron income while the orders are paid
        Object session = call("unnamed.SessionState", "getInstance");
        ((int[]) get(session, "slotExp"))[0] = -((int[]) get(session, "slotCapB"))[0];
        // Setting slotExp[0] to minus slotCapB[0] and recomputing through updateCapB leaves no
        // iron income, so the iron store moves only by payment while the order waits.
        call("unnamed.SessionState", "updateCapB", 1);
        // 49 iron is one short of what the first order takes, so the first tick leaves it unpaid
        // and the store unchanged.
        setStore(3, 5, 49);
        call(progress(), "useAbility", (byte) 1, (byte) 1);
        call(progress(), "useAbility", (byte) 3, (byte) 7);
        assertEquals(1, (byte) call("unnamed.SessionState", "countFilledSlots", 1) - 1);
        tick(1);
        assertEquals("unpaid", 2, queue()[4]);
        assertEquals(49, store(3, 5));
        // At 50 the next tick takes the whole amount, leaving 0. The ready time lies 6 past the
        // start time, and six more ticks later side 1 has one more unit.
        setStore(3, 5, 50);
        tick(1);
        assertEquals(0, store(3, 5));
        assertEquals(1, queue()[4]);
        assertEquals("ready after the build time", queue()[2] + 6, queue()[3]);
        tick(6);
        assertEquals(units + 1, call("unnamed.SlotTable", "countMatches", 1));
        assertEquals("the next order moves up", 3, queue()[0]);
        call(progress(), "cancelCommand");
        assertEquals(0, queue()[0]);
        ((int[]) get(call("unnamed.SessionState", "getInstance"), "slotExp"))[0] = 5;
        call("unnamed.SessionState", "updateCapB", 1);
    }

    @Test
    public void aNodeIsCapturedOnlyUncontestedAndFeedsTheIncome() throws Exception {
        // node 0 of the map: an iron mine at (344, 344)
        tick(6);
        int before = store(3, 7);
        int own = spawn(1, 0, 360, 344);
        tick(1);
        int meter = cell(2, 3);
        int enemy = spawn(2, 0, 330, 350);
        tick(2);
        assertEquals("contested: the meter stands", meter, cell(2, 3));
        // With the enemy's value zeroed, the node is uncontested again. Twelve ticks complete the
        // capture, with column 0 reading owner side 1.
        call("unnamed.UnitState", "setValue", enemy, 16777224, (short) 0);
        tick(12);
        assertEquals(1, cell(2, 0));
        assertEquals(2, cell(2, 2));
        tick(6);
        int income = store(3, 7);
        assertEquals("the mine's yield joins the iron income", before + 3, income);
        int iron = store(3, 5);
        // Six ticks of 500 ms span 3 s, over which the iron store must grow by three times the new
        // income.
        tick(6);
        assertEquals("three times the income each 3 s", iron + 3 * income, store(3, 5));
        call("unnamed.UnitState", "setValue", own, 16777224, (short) 0);
        // With the own unit zeroed, a lone side-2 unit drains the meter. Passing 0 leaves the node
        // owned by no side rather than handing it straight to side 2.
        int rival = spawn(2, 0, 350, 340);
        tick(12);
        assertEquals("crossing 0 makes the node neutral", 0, cell(2, 0));
        call("unnamed.UnitState", "setValue", rival, 16777224, (short) 0);
        tick(1);
    }

    @Test
    public void damageIsAttackLessArmourWithTheSkillsOfBothSides() throws Exception {
        int soldier = spawn(1, 0, 600, 600);
        int rider = spawn(1, 2, 610, 600);
        int foe = spawn(2, 0, 620, 600);
        Object battle = call("unnamed.BattleSystem", "getInstance");
        // Trace: a rank-0 foe starts at 100. The soldier's 12 attack meets armour 2, which the
        // pierce of 3 cancels, so all 12 lands and 100 becomes 88. The rider's 18 less armour 2
        // then takes 16, giving 72.
        call(battle, "applySkills", soldier, foe);
        assertEquals("12 attack, armour 2 pierced by 3", 88, unit(foe, 16777224));
        call(battle, "applySkills", rider, foe);
        assertEquals("18 attack against armour 2", 72, unit(foe, 16777224));
        // 50 of the rider's 180 hit points is about 27%, which brings rage. 18 plus half of 18 is
        // 27, less armour 2 is 25, and 72 falls to 47.
        call("unnamed.UnitState", "setValue", rider, 16777224, (short) 50);
        call(battle, "applySkills", rider, foe);
        assertEquals("rage adds half the attack at 27% hit points", 47, unit(foe, 16777224));
        int hq = cell(1, 3);
        // applySkills takes 0xFF01 as its target here, and cell(1, 3) must fall by exactly the
        // soldier's attack of 12.
        call(battle, "applySkills", soldier, 0xFF01);
        assertEquals("a base takes the attack less its armour", hq - 12, cell(1, 3));
        for (int u : new int[]{soldier, rider, foe}) call("unnamed.UnitState", "setValue", u, 16777224, (short) 0);
        tick(1);
    }

    /**
     * Narrows each int to one byte, so values above 127 wrap to negatives; 200 would become -56.
     */
    static byte[] command(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return b;
    }

    @Test
    public void scriptGoalsWaitForTheirCondition() throws Exception {
        Object script = get(call("unnamed.ScreenManager", "getInstance"), "resultScreen");
        short[] produced = (short[]) ((short[][]) get(call("unnamed.SessionState", "getInstance"), "slotGrid"))[0];
        produced[0] = 0;
        // op 42: side 1 has produced 2 units; op 32: side 1 holds node 1; then op 13 ends the match
        call(script, "setScript", (Object) new byte[][]{command(42, 1, 0, 2), command(32, 1, 1), command(13)});
        for (int i = 0; i < 12; i++) { call(script, "update"); sleep(100); }
        assertEquals((short) 42, get(script, "currentOp"));
        produced[0] = 2;
        for (int i = 0; i < 12; i++) { call(script, "update"); sleep(100); }
        assertEquals((short) 32, get(script, "currentOp"));
        // writeCell puts 2 into row 3, column 2 of the cell store, the condition op 32 waits on.
        // The loop then stops early once store(1, 0) reads 7.
        call("unnamed.CellStore", "writeCell", 3, 2, (short) 2);
        for (int i = 0; i < 12 && store(1, 0) != 7; i++) { call(script, "update"); sleep(100); }
        assertEquals("the script ended the mission", 7, store(1, 0));
    }

    @Test
    public void aQuakeStepsThroughItsThreeShadowOffsets() throws Exception {
        Object script = get(call("unnamed.ScreenManager", "getInstance"), "resultScreen");
        // op 3: effect 2 (rows of three offsets), 32x32 frames at (300, 300), facing 1, no delay,
        // six loops, on base 2
        Object quake = call("unnamed.ScriptPlayer", "encodeCommand", (Object) new short[]{3, 2, 32, 32, 300, 300, 1, 0, 6, 2});
        // the host loads an image in the background: the strip is measured once it is in
        Object scene = get("core.GameCanvas", "scene");
        // The image arrives in the background, so the test polls until its width reads 128 before
        // loading the effect that is measured from it.
        assertTrue(until(5000, () -> ((Image) call(scene, "getImage", "/100/cc_death1")).getWidth() == 128));
        call(script, "setScript", (Object) new byte[][]{(byte[]) quake});
        int top = 0;
        // The cap of 500 updates ends the loop even if loopCount never reaches 6. top keeps the
        // largest frameIndex seen, which must stop at 2 for a row of three offsets.
        for (int i = 0; i < 500 && (Byte) get(script, "loopCount") < 6; i++) {
            call(script, "update");
            top = Math.max(top, (Integer) get(script, "frameIndex"));
            sleep(2);
        }
        assertEquals((byte) 6, get(script, "loopCount"));
        assertEquals("the offset index stays in the row", 2, top);
    }

    @Test
    public void theMessageBoxKeepsTagOffsetsAndThirtyRows() throws Exception {
        Object map = call(get(get("core.GameCanvas", "scene"), "cache"), "get", "ModuleGame");
        Object layout = call("core.TextLayout", "getInstance");
        StringBuffer text = (StringBuffer) get(map, "textBuffer");
        // each line ending counts in the row lengths, so tags keep their offsets
        text.setLength(0);
        // The text is 10 chars long. Its three rows, lengths including their line endings, must
        // add up to exactly 10, which only holds if both "\r\n" pairs are counted.
        text.append("ab\r\ncd\r\nef");
        call(map, "showMessage");
        int[] rowWord = ((int[][]) get(layout, "rowWord"))[0];
        assertEquals(3, ((int[]) get(layout, "rows"))[0]);
        assertEquals(text.length(), rowWord[0] + rowWord[1] + rowWord[2]);
        text.setLength(0);
        for (int i = 0; i < 40; i++) text.append("line\n");
        call(map, "showMessage");
        assertEquals("rows past 30 are dropped", 30, ((int[]) get(layout, "rows"))[0]);
        text.setLength(0);
        call(map, "showMessage");
    }

    @Test
    public void anglesCurvesStrengthAndSavesHoldAtTheirLimits() throws Exception {
        // A full turn is 360 and one is scaled to 256, so negative whole turns land on sin 0 and
        // cos 256.
        assertEquals(0, call("unnamed.FixedMath", "sin", -360));
        assertEquals(256, call("unnamed.FixedMath", "cos", -720));
        Object ai = get(get(progress(), "world"), "actions");
        assertEquals("the curve starts at 0", 0, call(ai, "curveValue", 0));
        // the strength of a square past 127
        int[] units = new int[4];
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            units[i] = spawn(1, 3, 680, 350 + 8 * i);
            sum += (Integer) call(ai, "getWeightEntry", (byte) units[i]);
        }
        tick(1);
        Object group = ((java.util.Vector<?>) get(ai, "unitHandlers")).elementAt(0);
        assertTrue(sum > 127);
        assertEquals((short) sum, call(group, "sumStrength", ai, (short) 680, (short) 360, (short) 40));
        for (int u : units) call("unnamed.UnitState", "setValue", u, 16777224, (short) 0);
        tick(1);
        // a record of 300 bytes comes back whole
        byte[] saved = (byte[]) call("unnamed.SaveStore", "load", 0);
        call("unnamed.SaveStore", "save", 0, new byte[300]);
        assertEquals(300, ((byte[]) call("unnamed.SaveStore", "load", 0)).length);
        call("unnamed.SaveStore", "save", 0, saved);
    }

    @Test
    public void aMapFileParsesIntoTablesAndBoard() throws Exception {
        // readResource gives the raw bytes of WINTER2.sim, which DataGen writes with five nodes
        // and the second HQ at x 600. parse returns the tables first and the board second.
        Object[] parts = (Object[]) call("unnamed.ResourceReader", "parse", call("unnamed.MenuScreen", "readResource", "/res/skirmish/WINTER2.sim"));
        int[] counts = (int[]) get(parts[0], "counts");
        assertEquals(5, counts[28]);
        assertEquals(600, counts[31]);
        Object[] layers = (Object[]) get(parts[0], "layers");
        assertArrayEquals("layer 7 is the sight", new int[]{96, 112, 96, 128}, ((int[][]) layers[7])[1]);
        assertArrayEquals("layer 4 the hit points", new int[]{100, 80, 180, 150}, ((int[][]) layers[4])[0]);
        assertEquals(45, ((byte[][]) get(parts[1], "rows")).length);
        assertEquals(10, ((int[]) get(parts[1], "values")).length);
        assertEquals("node_i2", ((String[]) get(parts[1], "names"))[3]);
    }
}
