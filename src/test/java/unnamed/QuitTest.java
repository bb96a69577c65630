package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quit: the confirm screen goes back on the right soft key; confirming, with no exit portal and
 * no exit offer from the platform, stops the loop and leaves.
 */
public class QuitTest {
    @Test
    public void quitConfirmsThenLeaves() throws Exception {
        Phone.toTitle();
        for (int i = 0; i < 8 && GameCanvas.menuCursor != 6; i++) {
            Phone.press(-3);
        }
        Phone.press(-5);
        Phone.waitFor(8);
        Phone.press(-7);
        Phone.waitFor(2);
        assertTrue(GameCanvas.running);
        Phone.press(-5);
        Phone.waitFor(8);
        assertEquals(6, GameCanvas.menuCursor);
        Phone.press(-5);
        assertFalse(GameCanvas.running);
    }
}
