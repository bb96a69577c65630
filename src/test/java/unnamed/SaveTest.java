/*
 * Each test reads the static game state and the record stores the previous one left. a_ needs no
 * save yet. b_ writes a save, overwrites the values in memory and reloads through Continue. c_
 * deletes or cuts records of that save. d_ starts from the player store c_ left behind.
 * leaveForTheMainMenu and chooseContinue reach their screens by key presses, while stored and
 * backPromptOpen inspect state the game does not expose.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and Continue (jobs 20 and 4) through the started MIDlet, behind the activation check that
 * the test sets paid: Continue without a save, the town settings' return to the main menu saving
 * the game and Continue bringing it back, saves with records missing or cut short, and New Game's
 * delete confirm. The tests run in name order, each going on from where the last one stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The record stores a full save writes: b_ expects all three after saving, and d_ expects none
     * after New Game's delete.
     */
    private static final String[] STORES = {"CL_GAME_TL", "CL_GAME_RL", "CL_GAME_JS"};

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
        // Set once the title is reached, so the activation check passes for every test in the
        // class.
        SmsPurchase.bought[0] = true;
    }

    /**
     * Reads the private static flag by reflection; null is passed to getBoolean because the field
     * is static.
     */
    private static boolean backPromptOpen() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("backPromptOpen");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    /**
     * listRecordStores returns null when no store exists, hence the null check in the loop
     * condition.
     */
    private static boolean stored(String name) {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (name.equals(stores[i])) {
                return true;
            }
        }
        return false;
    }

    /** From play: the town menu, settings, "回主菜单" and its confirm, back to the title. */
    private static void leaveForTheMainMenu() throws Exception {
        // The left soft key opens the town menu from play. The cursor loops are bounded, so a
        // wrong layout fails an assertion instead of looping on.
        Phone.press(-6);
        Phone.waitFor(20);
        assertEquals(0, TownScene.sceneId);
        for (int i = 0; i < 6 && TownScene.townMenuCursor != 5; i++) {
            Phone.press(-3);
        }
        Phone.press(-5);
        assertEquals(7, TownScene.sceneId);
        for (int i = 0; i < 3 && TownScene.settingsCursor != 2; i++) {
            Phone.press(-1);
        }
        // The first fire opens the return entry and the second accepts its confirm; the game saves
        // and goes back to the title.
        Phone.press(-5, -5);
        Phone.waitFor(2);
    }

    private static void chooseContinue() throws Exception {
        TitleTest.select(1);
        Phone.press(-5);
    }

    @Test
    public void a_continueWithoutASaveShowsTheNoSavePrompt() throws Exception {
        // Precondition: no save exists, neither by Config.hasSave nor by flag 1 of the player
        // store.
        assertFalse(Config.hasSave());
        assertFalse(Config.readFlag("CL_GAME_TL", 1));
        chooseContinue();
        assertTrue(backPromptOpen());
        // A few frames pass to show that the prompt keeps the title state instead of starting
        // play.
        Phone.frames(3);
        assertEquals(2, GameCanvas.currentState);
        Phone.press(-7);
        assertFalse(backPromptOpen());
    }

    @Test
    public void b_theTownSettingsSaveAndContinueBringsTheGameBack() throws Exception {
        // Map 3 is the town, which TownTest enters the same way; the player gets 30 frames to land
        // before his state is set.
        Phone.enterMap(3);
        TileActor player = GameCanvas.playerActor;
        player.setPosition(380, 500);
        Phone.frames(30);
        assertTrue(player.onGround);
        player.setDirection(1);
        player.gold = 4321;
        player.setLevel(5);
        player.stats[0] = 37;
        // Both potions go into one stack, keyed in the inventory by 4096 | 2, whose count of 2 is
        // checked after loading.
        Item potion = Item.create((short) 1, (short) 2);
        player.addItem(potion);
        player.addItem(potion);
        // levelUp takes the sword to level 2. Equipping it puts its key into stats[20], which the
        // check after loading uses to find it among the two pieces of equipment.
        Item sword = player.addEquipment(Item.create((short) 0, (short) 18));
        sword.levelUp();
        assertTrue(player.equip(sword));
        player.skills[1].data[4] = 2;
        // the other hero, as a map entered after the hero choice makes it
        Flags.vars[23] = 1;
        player.heroType = 1;
        player.refreshSprite();
        // Flag 40 gets both a value and a type; both are changed before loading, so the save must
        // restore each of them.
        Flags.vars[40] = -77;
        Flags.varTypes[40] = 0;
        Flags.trialOpen = true;
        // Ensures there is at least one quest entry to mark.
        if (QuestEntry.entries.length == 0) {
            QuestEntry.entries = new QuestEntry[]{new QuestEntry()};
        }
        QuestEntry quest = QuestEntry.entries[QuestEntry.entries.length - 1];
        quest.state = 1;
        quest.progress = 2;
        // The snapshot must come back in serialCache under packKey(0, 5, 2) with the same six
        // values.
        GameCanvas.storeSerial(0, 5, 2, new short[]{9, 1, 3, 400, 500, 60});
        Phone.frames(2);
        // Read after two frames, so the position matches what the save stores.
        int x = player.posX;
        int y = player.posY;
        // A copy, so the check after loading compares against the values from before the
        // overwriting below.
        short[] stats = (short[]) player.stats.clone();

        leaveForTheMainMenu();
        for (int i = 0; i < STORES.length; i++) {
            assertTrue(STORES[i], stored(STORES[i]));
        }
        // another game in between: nothing of the saved one is left in memory
        player.initNewGame();
        player.setPosition(10, 10);
        Flags.init();
        Flags.varTypes[40] = 1;
        Flags.trialOpen = false;
        quest.state = 0;
        quest.progress = 0;
        GameCanvas.serialCache.clear();
        // With mapId set to 0, finding 3 after Continue shows the map came from the save.
        GameCanvas.mapId = 0;

        chooseContinue();
        Phone.waitFor(3);
        Phone.waitFor(4);
        assertEquals(3, GameCanvas.mapId);
        // Loading reuses the same TileActor object, so the local player reference sees the loaded
        // values.
        assertEquals(player, GameCanvas.playerActor);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
        assertEquals(1, player.dir);
        assertArrayEquals(stats, player.stats);
        assertEquals(4321, player.gold);
        assertEquals(1, player.heroType);
        assertEquals(2, ((Item) player.inventory.get(String.valueOf(4096 | 2))).getCount());
        Item worn = (Item) player.equipment.get(String.valueOf(player.stats[20]));
        assertEquals(18, worn.getTemplateId());
        assertEquals(2, worn.getLevel());
        assertEquals(2, player.equipment.size());
        assertEquals(2, player.skills[1].data[4]);
        assertEquals(-77, Flags.vars[40]);
        assertEquals(0, Flags.varTypes[40]);
        assertEquals(1, Flags.vars[23]);
        assertTrue(Flags.trialOpen);
        assertEquals(1, quest.state);
        assertEquals(2, quest.progress);
        short[] snapshot = (short[]) GameCanvas.serialCache.get(String.valueOf(GameCanvas.packKey(0, 5, 2)));
        assertArrayEquals(new short[]{9, 1, 3, 400, 500, 60}, snapshot);
    }

    @Test
    public void c_aSaveMissingRecordsOrCutShortDoesNotBreakContinue() throws Exception {
        int x = GameCanvas.playerActor.posX;
        leaveForTheMainMenu();
        // without the variables and snapshots the player still comes back where he was
        RecordStore.deleteRecordStore("CL_GAME_RL");
        RecordStore.deleteRecordStore("CL_GAME_JS");
        chooseContinue();
        Phone.waitFor(3);
        Phone.waitFor(4);
        assertEquals(3, GameCanvas.mapId);
        assertEquals(x, GameCanvas.playerActor.posX);

        // a player record cut short is no save: the prompt, and the title stays
        leaveForTheMainMenu();
        // Cuts record 1 of the player store to its first 20 bytes, so the store still exists but
        // its record is short.
        RecordStore store = RecordStore.openRecordStore("CL_GAME_TL", false);
        byte[] data = store.getRecord(1);
        store.setRecord(1, data, 0, 20);
        store.closeRecordStore();
        chooseContinue();
        assertTrue(backPromptOpen());
        Phone.frames(5);
        assertEquals(2, GameCanvas.currentState);
        Phone.press(-7);
    }

    @Test
    public void d_newGamesDeleteConfirmRemovesTheSave() throws Exception {
        // Relies on c_ leaving the cut player store in place.
        assertTrue(stored("CL_GAME_TL"));
        TitleTest.select(0);
        // With a save present, New Game first asks to delete it; the intro opens only after the
        // left soft key confirms.
        Phone.press(-5);
        assertFalse(GameCanvas.introOpen);
        Phone.press(-6);
        assertTrue(GameCanvas.introOpen);
        for (int i = 0; i < STORES.length; i++) {
            assertFalse(STORES[i], stored(STORES[i]));
        }
        assertFalse(Config.readFlag("CL_GAME_TL", 1));
    }
}
