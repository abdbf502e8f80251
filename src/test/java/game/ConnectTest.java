package game;

import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectTest {

    // Job 5: quit and connect asks first, then stops the game with the link requested.
    @Test
    public void quitAndConnectAsksThenExitsWithTheLink() throws Exception {
        toMainMenu();
        menuRow(2);
        press(FIRE);
        assertEquals(57, waitState(3000, 57));
        Object canvas = get("core.MIDlet", "screen");
        sleep(300);
        assertTrue(get(canvas, "running") == Boolean.TRUE);
        press(FIRE);
        assertTrue(until(5000, () -> !(Boolean) get(canvas, "running")));
        assertEquals(Boolean.TRUE, get("unnamed.SplashController", "linkRequested"));
    }
}
