/*
 * Checks the map screen on one skirmish that is started once, with the four tests run in name
 * order so that each inherits the cursor, selection and camera the previous one left. The last
 * test quits to the main menu, so it has to stay last. Selection is read from MapScreen's statics,
 * and keys 48 to 57 are the digits 0 to 9.
 */
package game;

import static game.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The map screen: cursor and selection, orders, the overview and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {


    /**
     * Runs once for the class, so every test shares the same running match.
     */
    @BeforeClass
    public static void boot() throws Exception {
        startSkirmish();
    }

    static Object selected() throws Exception {
        return get("unnamed.MapScreen", "selectedUnit");
    }

    static int selectionSize() throws Exception {
        return ((Vector<?>) get("unnamed.MapScreen", "selection")).size();
    }

    // Job 8: scrolling moves cursor and view; units are selected one at a time, by kind, all on
    // screen or by the selection box, deselected, and followed.
    @Test
    public void a_scrollSelectAndFollow() throws Exception {
        int camera = (Integer) get("unnamed.GameView", "cameraX");
        int cursor = (Integer) get("unnamed.GameView", "cursorX");
        // The short hold only has to move the cursor; after the longer one the view must have
        // scrolled as well.
        hold(RIGHT, 800);
        assertTrue((Integer) get("unnamed.GameView", "cursorX") > cursor);
        hold(RIGHT, 1500);
        assertTrue((Integer) get("unnamed.GameView", "cameraX") > camera);

        cursorAt(176, 600);
        press(49);
        Object first = selected();
        assertEquals(Boolean.TRUE, get(first, "selected"));
        press(49);
        assertNotSame("key 1 cycles", first, selected());
        press(51);
        assertEquals("key 3 takes the rank-1 units on screen", 3, selectionSize());
        // Key 0 clears the selection and unmarks the unit that was last selected.
        press(48);
        assertEquals(0, selectionSize());
        assertEquals(Boolean.FALSE, get(selected(), "selected"));
        press(57);
        assertEquals("key 9 takes all on screen", 3, selectionSize());
        press(48);

        cursorAt(120, 560);
        press(FIRE, 6);
        // Six presses give 60, so each press grows the box by 10.
        assertEquals("the box grows by a step a press", 60, get("unnamed.Cursor", "clickCounter"));
        assertTrue(selectionSize() > 0);
        press(48);
        press(49);
        // Key 7 turns following on, and the same key at the end turns it off again.
        press(55);
        assertEquals(Boolean.TRUE, get("unnamed.MapScreen", "followSelected"));
        Object unit = selected();
        call(progress(), "moveUnit", get(unit, "level"), (short) 0, (short) 0, (short) 400, (short) 400, false);
        sleep(3000);
        int x = (Integer) get(unit, "x");
        // With a 240-pixel-wide screen the view keeps the unit 120 pixels from its left edge,
        // within 16 pixels.
        assertEquals("the view follows the unit", x - 120, (int) (Integer) get("unnamed.GameView", "cameraX"), 16);
        press(55);
    }

    // Job 9: move, attack-move, attack a unit and attack a base.
    @Test
    public void b_orders() throws Exception {
        // Key 0 first drops any selection left over from the previous test.
        press(48);
        cursorAt(176, 600);
        press(49);
        short unit = (Short) get(selected(), "level");
        cursorAt(300, 500);
        // The cursor is nudged off the point, so the target is read back from cursorX and cursorY
        // rather than assumed.
        press(LEFT);
        press(FIRE);
        sleep(300);
        int x = (Integer) get("unnamed.GameView", "cursorX");
        int y = (Integer) get("unnamed.GameView", "cursorY");
        assertEquals(x, unit(unit, 16777218));
        assertEquals(y, unit(unit, 16777219));
        assertTrue("the unit walks there", until(8000, () -> unit(unit, 16777216) == x && unit(unit, 16777217) == y));

        // STAR switches attack-move on for the next FIRE, and the second STAR switches it off.
        press(STAR);
        cursorAt(340, 500);
        press(LEFT);
        press(FIRE);
        assertTrue("attack-move puts the unit in state 2", until(2000, () -> (Byte) call("unnamed.UnitMover", "getState", (int) unit) == 2));
        assertEquals(get("unnamed.GameView", "cursorX"), unit(unit, 16777218));
        press(STAR);

        int enemy = spawn(2, 0, 360, 400);
        sleep(1500);
        // The cursor goes 10 pixels above the enemy's point, and FIRE there targets the enemy unit
        // rather than the ground.
        cursorAt(unit(enemy, 16777216), unit(enemy, 16777217) - 10);
        press(FIRE);
        sleep(300);
        assertEquals(enemy, unit(unit, 16777230));
        // This is the same write CampaignTest's killSide makes, which takes the enemy out of the
        // later steps.
        call("unnamed.UnitState", "setValue", enemy, 16777224, (short) 0);

        spawn(1, 0, 560, 200);
        sleep(1000);
        cursorAt(600, 100);
        press(FIRE);
        sleep(300);
        // 0xFF01 cast to short is -255, which is how the returned Short arrives as an int, so both
        // sides are cast the same way.
        assertEquals("the enemy base", (short) 0xFF01, (short) unit(unit, 16777230));
    }

    // Job 13: the overview opens and closes, and keys 1 to 9 jump the view.
    @Test
    public void c_overview() throws Exception {
        // The cursor is put near the top-left corner first, so that the jump has to move the
        // camera.
        cursorAt(120, 130);
        press(POUND);
        assertEquals(Boolean.TRUE, call(call("unnamed.GameView", "getInstance"), "isOverlayShown"));
        press(57);
        assertEquals(Boolean.FALSE, call(call("unnamed.GameView", "getInstance"), "isOverlayShown"));
        // Key 9 closes the overview and moves the view to 480, the 720 map width less the
        // 240-pixel screen.
        assertEquals(720 - 240, get("unnamed.GameView", "cameraX"));
        press(POUND);
        // The two presses open and close the overview again.
        press(POUND);
        assertEquals(Boolean.FALSE, call(call("unnamed.GameView", "getInstance"), "isOverlayShown"));
    }

    // Job 15: the pause menu resumes, shows help, switches music, and quits after a confirmation;
    // the phone pausing the game opens it too.
    @Test
    public void d_pauseMenu() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(54, waitState(3000, 54));
        assertEquals(Boolean.TRUE, get("unnamed.MapScreen", "paused"));
        int tick = store(3, 0);
        // TimerScheduler stores a tick every 500 ms, so a running match would gain two ticks in
        // this 1.2 s; an unchanged value shows it is halted.
        sleep(1200);
        assertEquals("the match stands still", tick, store(3, 0));
        press(FIRE);
        assertEquals(5, waitState(3000, 5));

        // The host pauses and resumes the MIDlet when its window is minimised and restored. The
        // resume runs on the display's event thread, so what it queues there always comes after it.
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // A pause coming from the host opens the same pause menu state 54.
        host.pauseApp();
        assertEquals(54, waitState(3000, 54));
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                host.startApp();
            } catch (MIDletStateChangeException e) {
                throw new IllegalStateException(e);
            }
        });
        // Gives the queued resume time to run before the next keys arrive.
        sleep(300);
        press(DOWN);
        // Row 1 of the pause menu opens the help screen, state 58.
        press(FIRE);
        assertEquals(58, waitState(3000, 58));
        press(SOFT_RIGHT);
        assertEquals(54, waitState(3000, 54));
        // The menu comes back with its cursor on row 0, so two steps down reach the music switch;
        // only the flip of the setting is checked.
        press(DOWN, 2);
        boolean music = (Boolean) call("unnamed.SoundPlayer", "isMusicEnabled");
        press(FIRE);
        assertEquals(!music, call("unnamed.SoundPlayer", "isMusicEnabled"));
        press(DOWN);
        // Row 3 asks for confirmation in state 48, and its default answer returns to the menu.
        press(FIRE);
        assertEquals(48, waitState(3000, 48));
        press(FIRE);
        assertEquals("no goes back to the menu", 54, waitState(3000, 54));
        // The menu returns to row 0 again, so three steps reach quit; LEFT then picks the other
        // answer and FIRE leaves for the main menu, state 27.
        press(DOWN, 3);
        press(FIRE);
        assertEquals(48, waitState(3000, 48));
        press(LEFT);
        press(FIRE);
        assertEquals(27, waitState(5000, 27));
    }
}
