package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * New Game behind the activation check, which a test alone sets paid: an existing save is
 * deleted once confirmed, the story intro runs ('#' skips it), the loading screen shows a tip,
 * and the first map comes up with the player standing on its ground and the quests anew.
 */
public class NewGameTest {
    @Test
    public void newGameDeletesTheSaveThenRunsTheIntroIntoTheFirstMap() throws Exception {
        Phone.toTitle();
        RecordStore store = RecordStore.openRecordStore("CL_GAME_TL", true);
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        // the title reads whether a save exists when it is entered
        TitleTest.select(3);
        Phone.press(-5);
        Phone.waitFor(21);
        Phone.press(-7);
        Phone.waitFor(2);
        SmsPurchase.bought[0] = true;
        // the kill quest of an earlier game in this run, with three monsters beaten
        QuestEntry.entries[2].state = 1;
        QuestEntry.entries[2].progress = 3;
        TitleTest.select(0);
        Phone.press(-5);
        assertFalse(GameCanvas.introOpen);
        Phone.press(-6);
        assertFalse(Config.hasSave());
        assertTrue(GameCanvas.introOpen);
        Phone.press(35);
        Phone.waitFor(3);
        assertFalse(GameCanvas.introOpen);
        assertNotNull("a tip is shown while loading", GameCanvas.textLines);
        Phone.waitFor(4);
        assertEquals(0, GameCanvas.mapId);
        assertEquals(0, QuestEntry.entries[2].state);
        assertEquals("no kills carried into the new game", 0, QuestEntry.entries[2].progress);
        Phone.frames(10);
        assertTrue(GameCanvas.playerActor.onGround);
        assertEquals(48, GameCanvas.playerActor.posX >> 8);
        assertEquals(272, GameCanvas.playerActor.posY >> 8);
        assertEquals("the sky", 0x8FB7E0, Phone.pixel(200, 40));
        assertEquals("the ground", 0x6B4A2B, Phone.pixel(200, 300));
        assertEquals("the player's sprite", 0xC04080, Phone.pixel(48, 260));
    }
}
