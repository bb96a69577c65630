package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * New Game behind the activation check, which a test alone sets paid: an existing save is
 * deleted once confirmed, then the story intro runs.
 */
public class NewGameTest {
    @Test
    public void newGameWithASaveConfirmsItsDeletionThenStartsTheIntro() throws Exception {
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
        TitleTest.select(0);
        Phone.press(-5);
        assertFalse(GameCanvas.creditsOpen);
        Phone.press(-6);
        assertFalse(Config.hasSave());
        assertTrue(GameCanvas.creditsOpen);
    }
}
