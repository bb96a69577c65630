/*
 * Tests drive KeyInput as the canvas does: press and release change keyBits and send the whole set
 * to sendKeys, and each poll starts a frame. A press shows through isPressed for exactly one
 * polled frame, while isHeld follows the raw bits until release.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The key rules the screens rest on, driven as GameCanvas.pressKey and releaseKey drive KeyInput.
 */
public class KeyInputTest {
    @Before
    public void clear() {
        // Releasing every bit as well leaves keyBits at zero, so one test's keys never carry into
        // the next.
        KeyInput.clearKeys();
        release(0xFFFF);
    }

    private static void press(int bit) {
        KeyInput.keyBits |= bit;
        KeyInput.sendKeys(KeyInput.keyBits);
    }

    private static void release(int bit) {
        KeyInput.keyBits &= ~bit;
        KeyInput.sendKeys(KeyInput.keyBits);
    }

    @Test
    public void rawCodesMapToTheBitsTheScreensRead() {
        int[] codes = {-1, 50, -2, 56, -3, 52, -4, 54, -5, 53, -6, 6, -7, 7, 35};
        int[] bits = {1, 1, 2, 2, 4, 4, 8, 8, 0x4000, 0x4000, 0x1000, 0x1000, 0x2000, 0x2000, 0x800};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], bits[i], KeyInput.mapKeyCode(codes[i]));
        }
        // confirm is the left soft key or fire, and the play keys each have a bit of their own
        assertEquals(20480, KeyInput.mapKeyCode(-6) | KeyInput.mapKeyCode(-5));
        // 0x780F is the union of the bits mapped above (1, 2, 4, 8, 0x800, 0x1000, 0x2000,
        // 0x4000); each play key must add a nonzero bit outside it.
        int seen = 0x780F;
        int[] play = {49, 51, 42, 55, 57, 48};
        for (int i = 0; i < play.length; i++) {
            int bit = KeyInput.mapKeyCode(play[i]);
            assertTrue("play key " + play[i] + " has a bit of its own", bit != 0 && (seen & bit) == 0);
            seen |= bit;
        }
        assertEquals(0, KeyInput.mapKeyCode(99));
    }

    @Test
    public void aTapBetweenTwoFramesIsSeenByOneFrame() {
        // Press and release both land before the poll, yet that poll still reports the press.
        press(0x4000);
        release(0x4000);
        KeyInput.poll();
        assertTrue(KeyInput.isPressed(0x4000));
        KeyInput.poll();
        assertFalse(KeyInput.isPressed(0x4000));
    }

    @Test
    public void aHeldKeyPressesOnceAndAPressMidFrameWaitsForTheNext() {
        press(8);
        // A press between polls stays unseen until the next poll.
        assertFalse("not before the next frame", KeyInput.isPressed(8));
        KeyInput.poll();
        assertTrue(KeyInput.isPressed(8));
        KeyInput.poll();
        assertFalse(KeyInput.isPressed(8));
        assertTrue(KeyInput.isHeld(8));
        release(8);
        assertFalse(KeyInput.isHeld(8));
    }

    @Test
    public void aBitTheGameSetsCountsUntilCleared() {
        KeyInput.poll();
        // Setting keyBits directly after the poll counts at once, with no poll needed; clearKeys
        // drops it.
        KeyInput.keyBits |= 0x4000;
        assertTrue(KeyInput.isPressed(16384));
        KeyInput.clearKeys();
        assertFalse(KeyInput.isPressed(16384));
    }
}
