/*
 * Each test runs from title state 2, which startPhone reaches once for the class. select is also
 * used by PurchaseTest and SaveTest; it turns the menu right until the cursor reaches the entry,
 * trying at most eight times. SoundPlayer.enabled is shared state, so the settings test turns
 * music on and then off again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title's jobs, played with keys through the started MIDlet: start, the menu, settings,
 * help and about, and pause.
 */
public class TitleTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
    }

    static void select(int entry) throws InterruptedException {
        assertEquals(2, GameCanvas.currentState);
        for (int i = 0; i < 8 && GameCanvas.menuCursor != entry; i++) {
            Phone.press(-4);
        }
        // Fails here when eight steps did not reach the entry, as with an empty one that the menu
        // skips.
        assertEquals(entry, GameCanvas.menuCursor);
    }

    @Test
    public void startShowsTheTitleWithSoundOffAfterTheSoundPrompt() throws Exception {
        assertEquals(2, GameCanvas.currentState);
        assertFalse(SoundPlayer.enabled);
        // the background placeholder fills the title behind the menu entry
        assertEquals(0x202850, Phone.pixel(120, 100));
    }

    @Test
    public void leftAndRightTurnTheMenuSkippingEmptyEntries() throws Exception {
        select(0);
        Phone.press(-3);
        assertEquals("entry 7 is empty, so left from 0 lands on 6", 6, GameCanvas.menuCursor);
        Phone.press(-4);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(-4, -4);
        assertEquals("entry 2 holds the platform's label", 2, GameCanvas.menuCursor);
        assertEquals("开启关卡", GameCanvas.mainMenuItems[2]);
    }

    @Test
    public void settingsTurnMusicOnAndOff() throws Exception {
        select(3);
        Phone.press(-5);
        Phone.waitFor(21);
        // Up then fire turns music on; further down, down then fire turns it off again.
        Phone.press(-1, -5);
        Phone.waitFor(2);
        assertTrue(SoundPlayer.enabled);
        // the settings share the title's cursor
        select(3);
        Phone.press(-5);
        Phone.waitFor(21);
        Phone.press(-2, -5);
        Phone.waitFor(2);
        assertFalse(SoundPlayer.enabled);
    }

    @Test
    public void helpOffersItsPurchaseAndAboutPagesBack() throws Exception {
        select(4);
        Phone.press(-5);
        Phone.waitFor(9);
        // Compares only the first three characters of the first shown line with the first help
        // text, which is enough to tell which page opened.
        assertEquals(Platform.helpTexts[0].substring(0, 3), GameCanvas.textLines[0].substring(0, 3));
        // From help, the left soft key opens the purchase screen on the help offer, and the right
        // soft key goes back to the title.
        Phone.press(-6);
        Phone.waitFor(24);
        assertEquals(SmsPurchase.helpOffer, SmsPurchase.selected);
        Phone.press(-7);
        Phone.waitFor(2);
        select(5);
        Phone.press(-5);
        Phone.waitFor(10);
        Phone.press(-7);
        Phone.waitFor(2);
    }

    @Test
    public void losingFocusPausesUntilBack() throws Exception {
        GameCanvas.instance.hideNotify();
        Phone.frames(3);
        assertTrue(GameCanvas.pauseRequested);
        // Ticker.frames counts updates, so its value standing still across three frames shows the
        // loop is paused.
        int frame = Ticker.frames;
        Phone.frames(3);
        assertEquals("nothing updates while paused", frame, Ticker.frames);
        Phone.press(-7);
        assertFalse(GameCanvas.pauseRequested);
        assertEquals(2, GameCanvas.currentState);
    }
}
