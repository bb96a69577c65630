/*
 * Before each test the hero is in the town map, reset by initNewGame and placed at (100, 528).
 * After each test the stage and trial are locked again, so flags set during a test do not carry
 * over. Key presses and taps are checked through TownScene's scene, cursor and result fields and
 * the hero's stats, gold and inventory. menu, tap, boxShown and refuse wrap the common steps, and
 * give adds stackable items one at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.CMIDlet;

/**
 * The town jobs (JOBS.md 17 town menu, 18 shop, 19 exchange) played with keys and taps through
 * the started MIDlet, behind the activation check, in the town map. The hero is given gold and
 * items directly; every purchase offer ends refused.
 */
public class TownTest {
    /**
     * Item template ids passed to Item.create; HP_POTION is also the first entry the item shop
     * lists.
     */
    private static final short HP_POTION = 0;
    private static final short RECALL_SCROLL = 3;
    private static final short OBSIDIAN = 6;
    private static final short HIDE = 7;
    private static final short FANG = 8;
    private static final short IRON_SWORD = 18;
    private static final short CLOTH_ARMOUR = 21;
    private static final short GOLD_CHARM = 27;
    /**
     * Read again before each test and after a map change, since enterMap may put a different actor
     * in GameCanvas.playerActor.
     */
    private static TileActor hero;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
        SmsPurchase.bought[0] = true;
        inTown();
    }

    private static void inTown() throws Exception {
        Phone.enterMap(3);
    }

    @Before
    public void freshHeroInTheTown() throws Exception {
        // a failed test may leave the town menu open
        if (GameCanvas.currentState != 4 || GameCanvas.mapId != 3) {
            inTown();
        }
        hero = GameCanvas.playerActor;
        hero.initNewGame();
        hero.setPosition(100, 528);
        // Five frames let the new position settle before keys are sent.
        Phone.frames(5);
    }

    @After
    public void lockAgain() {
        Flags.stageUnlocked = false;
        Flags.trialOpen = false;
    }

    // In the town menu (scene 0), moves to an entry (0 stats ... 5 settings) and opens it.
    private static void menu(int entry) throws InterruptedException {
        assertEquals(0, TownScene.sceneId);
        while (TownScene.townMenuCursor != entry) {
            Phone.press(-4);
        }
        Phone.press(-5);
    }

    private static void tap(int x, int y) throws InterruptedException {
        // Each of press and release is followed by two frames, so the game handles them in
        // separate updates.
        CMIDlet.canvas.pointerPressed(x, y);
        Phone.frames(2);
        CMIDlet.canvas.pointerReleased(x, y);
        Phone.frames(2);
    }

    // The black box of a prompt or dialog covers the middle of the screen.
    private static boolean boxShown() {
        return Phone.pixel(30, 180) == 0 && Phone.pixel(210, 150) == 0;
    }

    // On the purchase screen of the item: send, the SMS stand-in refuses, back.
    private static void refuse(int item) throws InterruptedException {
        // Checks the offer index before refusing, so the wrong offer fails here.
        Phone.waitFor(24);
        assertEquals(item, SmsPurchase.selected);
        Phone.refusePurchase();
    }

    private static Item stack(short id) {
        // Stackable items are keyed by the string of 4096 | id; null means the stack is gone, as
        // after the last potion is sold.
        return (Item) hero.inventory.get(String.valueOf(4096 | id));
    }

    private static void give(short id, int count) {
        for (int i = 0; i < count; i++) {
            // Type 1 creates a stackable item, and each call adds one to its stack.
            hero.addItem(Item.create((short) 1, id));
        }
    }

    @Test
    public void townMenuStatsAndEquipmentCompareEquipAndTheLevelOffer() throws Exception {
        Item iron = hero.addEquipment(Item.create((short) 0, IRON_SWORD));
        Item cloth = hero.addEquipment(Item.create((short) 0, CLOTH_ARMOUR));
        // stats[20] holds the key of the worn weapon; the wooden sword's key is kept to show the
        // iron sword never got worn.
        short wooden = hero.stats[20];
        Phone.press(-6);
        Phone.waitFor(20);
        menu(0);
        assertEquals(1, TownScene.sceneId);
        Phone.press(-7);
        menu(1);
        assertEquals(2, TownScene.sceneId);
        // the weapon slot: the return row, then the iron sword compared with the wooden one
        Phone.press(-5, -2);
        // Index 2 of statDeltas is 7: the iron sword's 12 against the wooden sword's 5.
        assertEquals(12 - 5, TownScene.statDeltas[2]);
        Phone.press(-5);
        assertTrue("level 1 is too low for the iron sword", TownScene.popupOpen && boxShown());
        Phone.press(-7);
        // With the stage open, the refusal offers a level purchase instead. Offer 8 is refused, so
        // the level in stats[19] stays 1 and the wooden sword stays worn.
        Flags.stageUnlocked = true;
        Phone.press(-5, -5);
        refuse(8);
        Phone.waitFor(20);
        assertEquals(2, TownScene.sceneId);
        assertEquals(1, hero.stats[19]);
        assertEquals(wooden, hero.stats[20]);
        // the armour slot: the cloth armour fits a level 1 hero
        Phone.press(-7, -2, -5, -2);
        assertEquals(3, TownScene.statDeltas[3]);
        Phone.press(-5);
        // Equipping puts the armour's data[3] key into stats[21] and raises stats[5] from 6 to 9.
        assertEquals(cloth.data[3], hero.stats[21]);
        assertEquals(6 + 3, hero.stats[5]);
        assertFalse(iron.data[3] == hero.stats[20]);
        Phone.press(-7, -7);
        Phone.waitFor(4);
    }

    @Test
    public void bagUsesAndSellsRefusesMaterialsAndTheScrollInTheTownThenRecalls() throws Exception {
        give(HP_POTION, 2);
        give(RECALL_SCROLL, 1);
        give(HIDE, 12);
        hero.addEquipment(Item.create((short) 0, IRON_SWORD));
        // HP set to 50, so the potion's heal is visible: 50 plus 70 gives 120.
        hero.stats[0] = 50;
        Phone.press(-6);
        Phone.waitFor(20);
        menu(2);
        // use a potion, then sell the other for half its price
        Phone.press(-5, -5);
        assertEquals(120, hero.stats[0]);
        assertEquals(1, stack(HP_POTION).getCount());
        // Selling the other potion pays 15, half of its shop price of 30 (the shop test pays 90
        // for three).
        Phone.press(-5, -2, -5, -5);
        assertNull(stack(HP_POTION));
        assertEquals(15, hero.gold);
        // the recall scroll is refused in the town
        Phone.press(-5, -5);
        assertTrue(boxShown());
        Phone.press(-7);
        assertEquals(1, stack(RECALL_SCROLL).getCount());
        // equipment sells, materials do not
        Phone.press(-4, -5, -5);
        // The iron sword sells for 300, leaving one piece of equipment.
        assertEquals(15 + 300, hero.gold);
        assertEquals(1, hero.equipment.size());
        // The sale of the hide stack is refused with the box; the 12 hides are checked once the
        // screens are closed.
        Phone.press(-4, -4, -5);
        assertTrue(boxShown());
        Phone.press(-7, -7, -7);
        Phone.waitFor(4);
        assertEquals(12, stack(HIDE).getCount());
        // outside the town the scroll is refused while the story holds the player, else it recalls
        Phone.enterMap(0);
        // Entering map 0 may change the player actor, so hero is read again before scrolls are
        // given.
        hero = GameCanvas.playerActor;
        give(RECALL_SCROLL, 2);
        // With flag 10 set the scroll is refused. Once it is cleared, the same presses recall to
        // map 3 and use one of the two scrolls.
        Flags.vars[10] = 1;
        Phone.press(-6);
        Phone.waitFor(20);
        menu(2);
        Phone.press(-5, -5);
        assertTrue(boxShown());
        Phone.press(-7);
        Flags.vars[10] = 0;
        Phone.press(-5, -5, -5);
        Phone.waitFor(4);
        assertEquals(3, GameCanvas.mapId);
        assertEquals(1, stack(RECALL_SCROLL).getCount());
    }

    @Test
    public void forgeTakesGemsSucceedsFailsAndOffersToKeepTheLevel() throws Exception {
        Phone.press(-6);
        Phone.waitFor(20);
        menu(3);
        // Without stageUnlocked, opening the forge leaves the town menu in scene 0.
        assertEquals("the forge is shut in the trial", 0, TownScene.sceneId);
        Phone.press(-7);
        Flags.stageUnlocked = true;
        // The first forgeable item is the worn sword; once it is unequipped there is nothing to
        // forge, and the forge backs out to scene 0.
        Item sword = hero.getForgeableItems()[0];
        hero.unequip(sword);
        menu(3);
        Phone.press(-7);
        assertEquals("nothing worn to forge, and back", 0, TownScene.sceneId);
        hero.equip(sword);
        menu(3);
        assertEquals(4, TownScene.sceneId);
        Phone.press(-5);
        assertTrue("no gem", TownScene.gemsShortShown);
        Phone.press(-7, -7);
        // Level 10 and 400 obsidian give the charm room for many forges; the tap below moves
        // forgeIndex from the sword (0) to the charm (1).
        hero.setLevel(10);
        Item charm = hero.addEquipment(Item.create((short) 0, GOLD_CHARM));
        hero.equip(charm);
        give(OBSIDIAN, 400);
        menu(3);
        // a tap on the upper right steps from the sword to the charm
        tap(200, 80);
        assertEquals(1, TownScene.forgeIndex);
        boolean succeeded = false;
        boolean failed = false;
        // Forges until both outcomes have been seen, for at most 80 presses. Each press must take
        // the gem cost of the next level, whatever the result.
        for (int i = 0; i < 80 && !(succeeded && failed); i++) {
            int level = charm.getLevel();
            int gems = hero.getGemCount(charm);
            int critical = hero.stats[6];
            Phone.press(-5);
            if (TownScene.slotFullShown) {
                // all ten levels without one failure: start the charm over
                Phone.press(-7);
                hero.unequip(charm);
                // Setting data[4] to 1 while the charm is unequipped restarts its level, and
                // refreshForgeInfo updates the forge screen for it.
                charm.data[4] = 1;
                hero.equip(charm);
                TownScene.refreshForgeInfo();
                continue;
            }
            assertEquals(gems - charm.getGemCost(level + 1), hero.getGemCount(charm));
            if (TownScene.forgeSuccess) {
                assertEquals(level + 1, charm.getLevel());
                // Each charm level adds 2 to stats[6].
                assertEquals(critical + 2, hero.stats[6]);
                succeeded = true;
                Phone.press(-7);
                continue;
            }
            assertTrue(TownScene.forgeFailed && boxShown());
            assertEquals(level, charm.getLevel());
            // On the first failure only, fire opens the keep-level offer 9, which is refused; the
            // failure box must still be open afterwards.
            if (!failed) {
                Phone.press(-5);
                refuse(9);
                Phone.waitFor(20);
                assertTrue("the offer stands", TownScene.forgeFailed);
            }
            // declining loses a forge level
            Phone.press(-7);
            // For example, declining after a failure at level 3 leaves level 2 and stats[6] lower
            // by 2; at level 1 the level stays 1 with no loss.
            assertEquals(Math.max(1, level - 1), charm.getLevel());
            assertEquals(critical - (level > 1 ? 2 : 0), hero.stats[6]);
            failed = true;
        }
        assertTrue(succeeded && failed);
        Phone.press(-7, -7);
        Phone.waitFor(4);
    }

    @Test
    public void skillsSpendPointsUpgradeAtTheCapAndStopAtTheTop() throws Exception {
        // 9 points: 3 reach the first level, 5 the second, and 1 is left over when the top is
        // reached.
        hero.stats[36] = 9;
        Phone.press(-6);
        Phone.waitFor(20);
        menu(4);
        Phone.press(-5, -5);
        assertEquals(2, hero.skills[0].data[4]);
        Phone.press(-5);
        assertEquals("three points raise the first level", 1, hero.skills[0].getTemplateId());
        assertTrue(boxShown());
        Phone.press(-7, -5, -5, -5, -5, -5, -7);
        assertEquals(2, hero.skills[0].getTemplateId());
        assertEquals(1, hero.stats[36]);
        Phone.press(-5);
        assertTrue("the top level", TownScene.skillMaxed);
        // Down to the second skill with no points left: the spend is refused and its data[4] stays
        // 0.
        Phone.press(-7, -2);
        hero.stats[36] = 0;
        Phone.press(-5);
        assertTrue(TownScene.noSkillPoints);
        assertEquals(0, hero.skills[1].data[4]);
        Phone.press(-7, -7, -7);
        Phone.waitFor(4);
    }

    @Test
    public void questListAndSettingsMusicHelpAndReturnToTheTitle() throws Exception {
        // Entry 0 is accepted (1) and entry 1 is finished (99), so both are listed; the second row
        // ends with the marker for state 99.
        QuestEntry.entries[0].state = 1;
        QuestEntry.entries[1].state = 99;
        // The right soft key in play opens the quest list directly as scene 6.
        Phone.press(-7);
        Phone.waitFor(20);
        assertEquals(6, TownScene.sceneId);
        assertEquals(2, TownScene.questRows.length);
        assertTrue(TownScene.questRows[1][0].endsWith("(\u672a\u63d0\u4ea4)"));
        Phone.press(-2);
        assertEquals(1, TownScene.rowCursor);
        Phone.press(-7);
        Phone.waitFor(4);
        // Reset so later tests see no quests taken.
        QuestEntry.entries[0].state = 0;
        QuestEntry.entries[1].state = 0;
        Phone.press(-6);
        Phone.waitFor(20);
        menu(5);
        assertEquals(7, TownScene.sceneId);
        // The music is toggled twice, so it ends as it started.
        boolean music = SoundPlayer.enabled;
        Phone.press(-5);
        assertEquals(!music, SoundPlayer.enabled);
        Phone.press(-5);
        assertEquals(music, SoundPlayer.enabled);
        // Down to help and open it; leaving it returns to the settings in scene 7.
        Phone.press(-2, -5);
        Phone.waitFor(9);
        Phone.press(-7);
        Phone.waitFor(20);
        assertEquals(7, TownScene.sceneId);
        // Down to the return entry opens its confirm in state 20; fire leaves for the title, so
        // inTown brings the hero back.
        Phone.press(-2, -5);
        assertTrue(GameCanvas.currentState == 20);
        Phone.press(-5);
        Phone.waitFor(2);
        inTown();
    }

    @Test
    public void shopsOpenTheirListsBuyWithGoldAndTheMysteryShopOffersItsItems() throws Exception {
        hero.gold = 100;
        // Key code 35 is the # key, which opens the shop choice; down and fire open the item shop
        // as scene 11.
        Phone.press(35);
        Phone.waitFor(7);
        Phone.press(-2, -5);
        Phone.waitFor(20);
        assertEquals(11, TownScene.sceneId);
        assertEquals(HP_POTION, TownScene.listMenu.getSelected().getTemplateId());
        // four potions cost 120: not enough gold; three cost 90
        Phone.press(-5, -4, -4, -4, -5);
        assertTrue(boxShown());
        assertEquals(100, hero.gold);
        // Back, one fewer potion and buy: 100 minus 90 leaves 10 gold and a stack of 3.
        Phone.press(-7, -3, -5);
        assertEquals(10, hero.gold);
        assertEquals(3, stack(HP_POTION).getCount());
        // with the stage open the shortage offers gold, whose purchase is refused
        Flags.stageUnlocked = true;
        Phone.press(-7, -5, -5);
        Phone.press(-5);
        refuse(5);
        Phone.waitFor(7);
        assertEquals(10, hero.gold);
        // shop 2 sells equipment
        Phone.press(-2, -2, -5);
        Phone.waitFor(20);
        assertEquals(17, TownScene.listMenu.getSelected().getTemplateId());
        Phone.press(-7);
        Phone.waitFor(4);
        // the mystery shop opens once the trial is
        Phone.press(35, -1, -5);
        // With the trial shut, the mystery shop entry leads to state 7; the right soft key
        // dismisses it.
        assertEquals(7, GameCanvas.currentState);
        Phone.press(-7);
        // Once the trial is open, fire opens the purchase list. The first name is checked, then
        // right and fire pick offer 6, which is refused.
        Flags.trialOpen = true;
        Phone.press(-5);
        Phone.waitFor(28);
        assertEquals("\u83b7\u5f975000\u91d1\u5e01", SmsPurchase.selectedNames[0]);
        Phone.press(-4, -5);
        refuse(6);
        Phone.waitFor(28);
        Phone.press(-7);
        Phone.waitFor(7);
        Phone.press(-7);
        Phone.waitFor(4);
    }

    @Test
    public void exchangeTakesTenMaterialsForGold() throws Exception {
        // Ten of the 12 hides pay 500 and leave 2; the 3 fangs fall short of ten, so that exchange
        // is refused.
        give(HIDE, 12);
        give(FANG, 3);
        // talk to the exchange keeper, the townsman right of the player
        hero.setPosition(300, 528);
        hero.setDirection(0);
        Phone.frames(5);
        Phone.press(-5);
        // Fire goes through the keeper's talk until state 20; the exchange then shows as scene 13.
        for (int i = 0; i < 10 && GameCanvas.currentState != 20; i++) {
            Phone.press(-5);
        }
        assertEquals(13, TownScene.sceneId);
        Phone.press(-5);
        assertEquals(500, hero.gold);
        assertEquals(2, stack(HIDE).getCount());
        Phone.press(-7, -2, -5);
        assertTrue("three fangs are not ten", boxShown());
        assertEquals(500, hero.gold);
        assertEquals(3, stack(FANG).getCount());
        Phone.press(-7, -7);
        Phone.waitFor(4);
    }

    @Test
    public void tapsHitTheSoftKeysTheShopTabsAndScrolledRows() throws Exception {
        Phone.press(35, -2, -5);
        Phone.waitFor(20);
        // The two taps at y 38 hit the shop tabs: the left one shows equipment and the right one
        // potions.
        tap(60, 38);
        assertEquals("the equipment tab", 17, TownScene.listMenu.getSelected().getTemplateId());
        tap(180, 38);
        assertEquals(HP_POTION, TownScene.listMenu.getSelected().getTemplateId());
        // Six downs scroll the list by 2, so the third shown row at y 139 is index 4.
        Phone.press(-2, -2, -2, -2, -2, -2);
        assertEquals(2, TownScene.listMenu.getScrollOffset());
        // the third shown row: a first tap picks it, a second opens the quantity dialog
        tap(100, 139);
        assertEquals(4, TownScene.listMenu.getSelectedIndex());
        tap(100, 139);
        // The second tap sets nextState to 12; the tap at (180, 245) returns it to 11, and (220,
        // 310) acts as the right soft key.
        assertEquals(12, TownScene.nextState);
        tap(180, 245);
        assertEquals(11, TownScene.nextState);
        tap(220, 310);
        Phone.waitFor(4);
        Phone.press(-6);
        Phone.waitFor(20);
        for (int i = 0; i < 6 && TownScene.townMenuCursor != 0; i++) {
            Phone.press(-4);
        }
        assertEquals(0, TownScene.townMenuCursor);
        tap(20, 310);
        assertEquals(1, TownScene.sceneId);
        tap(220, 310);
        assertEquals(0, TownScene.sceneId);
        tap(220, 310);
        Phone.waitFor(4);
    }
}
