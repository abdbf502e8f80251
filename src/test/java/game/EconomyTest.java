package game;

import static game.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The command menu, the nodes and the HUD notices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EconomyTest {

    @BeforeClass
    public static void boot() throws Exception {
        startSkirmish();
    }

    static int[] queue() throws Exception {
        return (int[]) call(call(call("unnamed.SessionState", "getInstance"), "getDataStore"), "getSlot", 5);
    }

    static int units() throws Exception {
        return (Integer) call("unnamed.SlotTable", "countMatches", 1);
    }

    /** Runs command n of the open command menu: a key press previews, a second one orders. */
    static void command(int n) throws Exception {
        press(48 + n % 10);
        press(48 + n % 10);
    }

    /** The toast images of the notices posted so far, waiting or shown. */
    static Vector<Integer> notices() throws Exception {
        Vector<Integer> images = new Vector<>();
        for (String list : new String[]{"active", "queued"}) {
            for (Object t : (Vector<?>) get("unnamed.ToastQueue", list)) images.add((Integer) get(t, "image"));
        }
        return images;
    }

    // Job 10: the command menu trains units, unlocks the next tier, buys both upgrades and cancels,
    // paying in iron and refusing an order the side cannot pay.
    @Test
    public void a_commandMenu() throws Exception {
        // The tiers the campaign opens with: rank 1, the tier unlock and both upgrades.
        setStore(3, 9, 0x71);
        press(SOFT_LEFT);
        assertEquals(Boolean.TRUE, call(get(call("unnamed.ScreenManager", "getInstance"), "boardScreen"), "isActive"));
        int iron = store(3, 5);
        int before = units();
        command(1);
        assertEquals("train rank 1", 1, queue()[0]);
        assertTrue("paid in iron", until(3000, () -> store(3, 5) < iron));
        assertTrue(until(8000, () -> units() == before + 1));

        command(6);
        assertEquals("unlock the next tier", 2, queue()[0]);
        assertTrue(until(12000, () -> (store(3, 9) & 2) != 0));

        setStore(3, 5, 1000);
        int income = store(3, 7);
        command(5);
        assertTrue(until(12000, () -> store(3, 7) == income + 3));
        int incomeA = store(3, 3);
        command(7);
        assertTrue(until(12000, () -> store(3, 3) == incomeA + 2));

        command(2);
        command(2);
        assertEquals(1, queue()[5]);
        press(48);
        assertEquals("cancel drops the head", 1, queue()[0]);
        assertEquals(2, queue()[1]);
        press(48);
        assertEquals(0, queue()[0]);

        setStore(3, 5, 10);
        command(2);
        sleep(1500);
        assertEquals("unpaid orders wait", 2, queue()[4]);
        assertTrue(notices().contains(6));
        press(48);
        press(SOFT_LEFT);
    }

    // Job 11: a unit beside a node captures it, the node raises the income, and a held node is
    // upgraded and the upgrade cancelled.
    @Test
    public void b_nodes() throws Exception {
        setStore(3, 5, 1000);
        int income = store(3, 3);
        call(progress(), "moveUnit", (short) 0, (short) 0, (short) 0, (short) 176, (short) 380, false);
        assertTrue(until(20000, () -> cell(3, 0) == 1));
        assertEquals(2, cell(3, 2));
        assertTrue("the node's yield joins the income", until(4000, () -> store(3, 3) == income + 2));

        cursorAt(170, 365);
        int iron = store(3, 5);
        press(FIRE);
        assertTrue(until(2000, () -> cell(3, 2) == 6));
        assertEquals(iron - 100, store(3, 5), 30);
        press(FIRE);
        assertTrue(until(2000, () -> cell(3, 2) == 2));
        assertEquals("the cost comes back", iron, store(3, 5), 30);
        press(FIRE);
        assertTrue("the upgrade completes", until(10000, () -> cell(3, 7) == 1));
        assertEquals(2, cell(3, 2));
    }

    // Job 14: the HUD shows the selected unit, and notices report a unit ready, a tier unlocked,
    // an upgrade done, the base under attack and the unit limit.
    @Test
    public void c_hudAndNotices() throws Exception {
        press(48);
        cursorAt(176, 600);
        press(49);
        assertSame(get("unnamed.MapScreen", "selectedUnit"), call(call("unnamed.ScreenManager", "getInstance"), "getData"));
        Vector<Integer> seen = notices();
        assertTrue(seen.contains(1) || seen.contains(2) || seen.contains(3));
        int enemy = spawn(2, 2, 160, 590);
        call("unnamed.UnitState", "setValue", enemy, 16777224, (short) 30000);
        sleep(1000);
        call(progress(), "assignTarget", (short) enemy, (short) 0xFF00);
        assertTrue("base under attack", until(15000, () -> notices().contains(4)));
        for (int i = 0; i < 15; i++) spawn(1, 0, 300, 300);
        setStore(3, 5, 1000);
        press(SOFT_LEFT);
        command(1);
        assertTrue("unit limit", until(3000, () -> notices().contains(5)));
    }
}
