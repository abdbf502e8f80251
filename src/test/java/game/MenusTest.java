package game;

import static game.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, the sound setting, help and the text page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    // Job 1: the splash asks for sound (FIRE is on), the intro runs on by itself to the title's
    // prompt, and the title leads to the menu.
    @Test
    public void a_startReachesTheMainMenuWithSoundOn() throws Exception {
        assertTrue(until(20000, () -> (Integer) get("unnamed.SplashController", "state") == 2));
        press(FIRE);
        assertEquals("the intro goes on to the title's prompt with no key pressed", 0, waitState(60000, 0));
        press(FIRE);
        assertEquals(27, waitState(3000, 27));
        // The menu ignores its first two key events.
        press(48);
        assertEquals(Boolean.TRUE, call("unnamed.SoundPlayer", "isMusicEnabled"));
        assertEquals("Campaign", ((String[]) get(handler(), "menuItems"))[0]);
    }

    // Job 2: the sound screen switches the music off and on again.
    @Test
    public void b_soundSettingTogglesMusic() throws Exception {
        menuRow(3);
        press(FIRE);
        assertEquals(28, waitState(3000, 28));
        press(FIRE);
        assertEquals(Boolean.FALSE, call("unnamed.SoundPlayer", "isMusicEnabled"));
        press(FIRE);
        assertEquals(Boolean.TRUE, call("unnamed.SoundPlayer", "isMusicEnabled"));
        press(SOFT_RIGHT);
        assertEquals(27, waitState(3000, 27));
    }

    // Job 3: a help topic opens its page; the text page of the main menu shows string 10.
    @Test
    public void c_helpTopicsAndTextPage() throws Exception {
        menuRow(4);
        press(FIRE);
        assertEquals(29, waitState(3000, 29));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(30, waitState(3000, 30));
        assertTrue(((String) get(handler(), "title")).startsWith("<!Y>Nodes and iron</>"));
        press(SOFT_RIGHT);
        assertEquals(29, waitState(3000, 29));
        press(SOFT_RIGHT);
        assertEquals(27, waitState(3000, 27));
        menuRow(5);
        press(FIRE);
        assertEquals(17, waitState(3000, 17));
        sleep(300);
        assertTrue((Integer) get(handler(), "itemCount") > 1);

        // A line wraps at a space: a word that does not fit moves to the next line whole. The
        // drawing runs on the display's thread, between two paints of the page.
        Font f = (Font) get("unnamed.MenuScreen", "font");
        int x = 240 - 8 - f.stringWidth("aaaa") - f.charWidth(' ') - 2 * f.charWidth('b');
        Image page = Image.createImage(240, 320);
        int[] pen = new int[2];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                call("unnamed.MenuScreen", "setClip", 0, 320);
                call("unnamed.MenuScreen", "drawMarkup", page.getGraphics(), "aaaa bbbb", x, 0);
                pen[0] = (Integer) get("unnamed.MenuScreen", "textX");
                pen[1] = (Integer) get("unnamed.MenuScreen", "textY");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sleep(300);
        assertArrayEquals(new int[]{x + f.stringWidth("bbbb"), f.getHeight()}, pen);
    }
}
