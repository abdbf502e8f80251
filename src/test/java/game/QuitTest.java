/*
 * Walks the main menu's sixth row into the quit confirmation twice. FIRE at once keeps the default
 * answer and returns to the menu (state 27). LEFT then FIRE reaches state -20, where one more FIRE
 * stops the canvas from running and sets the splash controller's link request.
 */
package game;

import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {

    // Job 4: quit asks for confirmation, shows the closing link screen, and the MIDlet ends.
    @Test
    public void quitConfirmsShowsTheLinkScreenAndExits() throws Exception {
        toMainMenu();
        menuRow(6);
        press(FIRE);
        assertEquals(40, waitState(3000, 40));
        press(FIRE);
        assertEquals("no is the default answer", 27, waitState(3000, 27));
        menuRow(6);
        press(FIRE);
        waitState(3000, 40);
        press(LEFT);
        press(FIRE);
        assertEquals(-20, waitState(3000, -20));
        sleep(500);
        Object canvas = get("core.MIDlet", "screen");
        press(FIRE);
        assertTrue(until(5000, () -> !(Boolean) get(canvas, "running")));
        assertEquals(Boolean.TRUE, get("unnamed.SplashController", "linkRequested"));
    }
}
