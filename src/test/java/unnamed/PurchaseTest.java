/*
 * Drives the title menu with key presses and reads the purchase and activation state that
 * SmsPurchase and GameCanvas keep in static fields. Each test sets bought[0] itself, and the
 * Continue test clears it again before it ends. Entries are reached through TitleTest.select,
 * which requires title state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New Game, Continue and title entry 2 through the purchase screen, whose SMS the billing
 * stand-in always refuses; behind the activation check, as a test alone may set it paid.
 */
public class PurchaseTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
    }

    /**
     * Refuses the pending purchase, then waits on 2, the title state that select asserts, so a
     * later test can start from the menu.
     */
    private static void sendAndCancel() throws InterruptedException {
        Phone.refusePurchase();
        Phone.waitFor(2);
    }

    @Test
    public void newGameAsksForTheActivationWhichStaysUnpaid() throws Exception {
        // Cleared so that New Game stops at the activation purchase instead of opening the intro.
        SmsPurchase.bought[0] = false;
        TitleTest.select(0);
        Phone.press(-5);
        Phone.waitFor(24);
        assertEquals(0, SmsPurchase.selected);
        sendAndCancel();
        assertFalse(SmsPurchase.bought[0]);
        assertFalse(GameCanvas.introOpen);
    }

    @Test
    public void titleEntryTwoOpensThePlatformsPurchase() throws Exception {
        TitleTest.select(2);
        Phone.press(-5);
        Phone.waitFor(24);
        assertEquals(SmsPurchase.platform.menuItem(), SmsPurchase.selected);
        sendAndCancel();
        assertFalse(SmsPurchase.bought[2]);
    }

    @Test
    public void continueWithoutASaveShowsTheNoSavePrompt() throws Exception {
        // Marked paid so that Continue gets past the activation check and reaches the save check.
        SmsPurchase.bought[0] = true;
        TitleTest.select(1);
        // The pixel is sampled before the key so the test can show the prompt painted it black (0)
        // and the right soft key restored the same colour.
        int background = Phone.pixel(120, 150);
        Phone.press(-5);
        assertEquals("the prompt box covers the title", 0, Phone.pixel(120, 150));
        Phone.press(-7);
        assertEquals(background, Phone.pixel(120, 150));
        assertEquals(2, GameCanvas.currentState);
        SmsPurchase.bought[0] = false;
    }
}
