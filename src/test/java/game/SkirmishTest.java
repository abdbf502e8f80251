package game;

import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SkirmishTest {

    // Job 7: map, own side, opponent and difficulty start a match against the AI, which builds
    // and captures; the fall of its base wins the match and the results screen follows.
    @Test
    public void matchAgainstTheAiEndsInTheResults() throws Exception {
        toMainMenu();
        menuRow(1);
        press(FIRE);
        assertEquals(19, waitState(3000, 19));
        press(RIGHT);
        press(FIRE);
        assertEquals(20, waitState(3000, 20));
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(49, waitState(3000, 49));
        press(FIRE);
        assertEquals(5, waitState(30000, 5));
        assertEquals("THREECROSSING", get("unnamed.SessionState", "labelSecond"));
        assertEquals("own side Southmen", 2, store(1, 3));
        assertEquals(1, store(1, 4));

        // The AI trains units and sends them to the nodes.
        assertTrue(until(60000, () -> (Integer) call("unnamed.SlotTable", "countMatches", 2) > 3));
        assertTrue(until(60000, () -> cell(2, 0) == 2 || cell(3, 0) == 2 || cell(4, 0) == 2 || cell(5, 0) == 2));

        call("unnamed.CellStore", "writeCell", 1, 3, (short) 0);
        assertEquals(6, waitState(30000, 6));
        assertEquals(1, store(3, 20));
        assertEquals(Boolean.TRUE, get("unnamed.MapScreen", "won"));
        press(FIRE);
        assertEquals(38, waitState(5000, 38));
        assertTrue(store(1, 19) > 0);
        press(FIRE);
        assertEquals(27, waitState(5000, 27));
    }
}
