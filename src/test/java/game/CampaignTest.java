package game;

import static game.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class CampaignTest {

    static void killSide(int side) throws Exception {
        for (int i = (side - 1) * 15; i < side * 15; i++) {
            if (unit(i, 16777222) == 4) call("unnamed.UnitState", "setValue", i, 16777224, (short) 0);
        }
    }

    // Job 6: chapter, difficulty, mission, briefing and its map lead into the mission; its script
    // shows the objective, a win saves progress and opens the next mission, a loss returns to the
    // menu, and the saved progress is read again when the campaign is opened.
    @Test
    public void missionWinSavesAndUnlocksTheNextALossReturnsToTheMenu() throws Exception {
        toMainMenu();
        press(FIRE);
        assertEquals(52, waitState(3000, 52));
        press(FIRE);
        assertEquals(49, waitState(3000, 49));
        press(FIRE);
        assertEquals(53, waitState(3000, 53));
        press(FIRE);
        assertEquals(17, waitState(3000, 17));
        press(FIRE);
        assertEquals(55, waitState(3000, 55));
        assertEquals("the briefing map counts down into the mission", 45, waitState(20000, 45));
        assertTrue(((String) get("unnamed.ScriptPlayer", "messageText")).startsWith("Training grounds"));
        press(54);
        assertEquals(5, waitState(3000, 5));
        // The goal of mission 1: the soldiers reach the hill in the north.
        for (int i = 0; i < 3; i++) {
            call(call("unnamed.Progress", "getInstance"), "moveUnit", (short) i, (short) 0, (short) 0, (short) 300, (short) 100, false);
        }
        assertEquals(6, waitState(40000, 6));
        assertEquals(Boolean.TRUE, get("unnamed.MapScreen", "won"));
        byte[] saved = (byte[]) call("unnamed.SaveStore", "load", 0);
        assertArrayEquals(new byte[]{0, 1}, saved);

        press(FIRE);
        assertEquals("the next mission's briefing", 17, waitState(5000, 17));
        press(FIRE);
        waitState(3000, 55);
        press(FIRE);
        assertEquals(45, waitState(20000, 45));
        assertTrue(((String) get("unnamed.ScriptPlayer", "messageText")).startsWith("Open the command menu"));
        press(54);
        waitState(3000, 5);
        // Job 15 in a campaign: the pause menu adds the objectives and the mission's hint.
        press(SOFT_RIGHT);
        waitState(3000, 54);
        press(DOWN, 4);
        press(FIRE);
        assertEquals(58, waitState(3000, 58));
        assertEquals(0, get("unnamed.MapScreen", "menuOption"));
        press(SOFT_RIGHT);
        waitState(3000, 54);
        press(DOWN, 5);
        press(FIRE);
        assertEquals(58, waitState(3000, 58));
        assertEquals(2, get("unnamed.MapScreen", "menuOption"));
        assertTrue(((String) get("unnamed.ScriptPlayer", "menuText")).startsWith("Soldiers cost iron"));
        press(SOFT_RIGHT);
        waitState(3000, 54);
        press(FIRE);
        assertEquals(5, waitState(3000, 5));
        killSide(1);
        assertEquals(6, waitState(10000, 6));
        assertEquals(Boolean.FALSE, get("unnamed.MapScreen", "won"));
        press(FIRE);
        assertEquals(27, waitState(5000, 27));

        // A new start reads the progress from the record store.
        set("unnamed.MenuScreen", "savedLevel", 0);
        menuRow(0);
        press(FIRE);
        waitState(3000, 52);
        press(FIRE);
        waitState(3000, 49);
        press(FIRE);
        assertEquals(53, waitState(3000, 53));
        assertEquals(2, ((String[]) get(handler(), "campaignNames")).length);

        // A campaign lost with its headquarters, which no script answers, shows the result.
        press(FIRE);
        waitState(3000, 17);
        press(FIRE);
        waitState(3000, 55);
        press(FIRE);
        waitState(20000, 45);
        press(54);
        assertEquals(5, waitState(3000, 5));
        call("unnamed.CellStore", "writeCell", 0, 3, (short) 0);
        assertEquals(6, waitState(30000, 6));
        assertEquals("<1b>Defeat!<1/b>", get(handler(), "textBuffer").toString());
    }
}
