package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The town menu's item rules on a fresh hero: wearing equipment, buying, forging and list paging,
 * driven through TownScene with the game loop stopped so that the test alone presses the keys.
 */
public class ItemTest {
    private static final short WOODEN_SWORD = 17;
    private static final short IRON_SWORD = 18;
    private static final short LEATHER_ARMOUR = 22;
    private static final short RED_AMBER = 4;

    @BeforeClass
    public static void startThenStopTheLoop() throws Exception {
        Phone.start();
        GameCanvas.running = false;
        Thread.sleep(300);
    }

    @Before
    public void newHero() {
        GameCanvas.playerActor = new TileActor();
        // a bare hero: without the sword a new game starts with
        GameCanvas.playerActor.unequip((Item) GameCanvas.playerActor.equipment.get(String.valueOf(GameCanvas.playerActor.stats[20])));
        GameCanvas.playerActor.equipment.clear();
        TownScene.player = GameCanvas.playerActor;
        KeyInput.clearKeys();
    }

    // A frame that sees the key tapped.
    private static void tap(int bit) {
        KeyInput.clearKeys();
        KeyInput.sendKeys(bit);
        KeyInput.sendKeys(0);
        KeyInput.poll();
    }

    // One frame of the town menu with the key pressed.
    private static void press(int bit) {
        tap(bit);
        TownScene.processCurrentScene();
    }

    // One frame of the list with the down key pressed.
    private static boolean down(ItemList list) {
        tap(KeyInput.DOWN);
        return list.update();
    }

    @Test
    public void equipAddsTheItemsStatsAndUnequipTakesThemAway() {
        TileActor hero = GameCanvas.playerActor;
        short attack = hero.stats[4];
        short maxHp = hero.stats[1];
        Item wooden = hero.addEquipment(Item.create((short) 0, WOODEN_SWORD));
        Item iron = hero.addEquipment(Item.create((short) 0, IRON_SWORD));
        assertTrue(hero.equip(wooden));
        assertEquals(attack + 5, hero.stats[4]);
        assertEquals(wooden.data[3], hero.stats[20]);
        assertFalse("the iron sword needs level 5", hero.equip(iron));
        assertEquals(attack + 5, hero.stats[4]);
        hero.stats[19] = 5;
        assertTrue(hero.equip(iron));
        assertEquals("the wooden sword came off", attack + 12, hero.stats[4]);
        hero.unequip(iron);
        assertEquals(attack, hero.stats[4]);
        assertEquals(-1, hero.stats[20]);
        // armour raising max hp: taking it off at full hp leaves hp at the old maximum
        Item armour = hero.addEquipment(Item.create((short) 0, LEATHER_ARMOUR));
        assertTrue(hero.equip(armour));
        assertEquals(maxHp + 20, hero.stats[1]);
        hero.stats[0] = hero.stats[1];
        hero.unequip(armour);
        assertEquals(maxHp, hero.stats[1]);
        assertEquals(maxHp, hero.stats[0]);
    }

    @Test
    public void buyingMoreThanTheGoldRefusesAndBuyingWhatItCoversPays() {
        TileActor hero = GameCanvas.playerActor;
        hero.gold = 100;
        TownScene.setGameMode((byte) 0);
        TownScene.gotoScene(11);
        Item potion = TownScene.listMenu.getSelected();
        assertEquals(30, potion.getPrice(false));
        press(KeyInput.FIRE);
        press(KeyInput.RIGHT);
        press(KeyInput.RIGHT);
        press(KeyInput.RIGHT);
        press(KeyInput.FIRE);
        assertEquals("4 x 30 is more than 100 gold", 100, hero.gold);
        assertTrue(hero.inventory.isEmpty());
        press(KeyInput.SOFT_RIGHT);
        press(KeyInput.LEFT);
        press(KeyInput.FIRE);
        assertEquals(10, hero.gold);
        Item stack = (Item) hero.inventory.get(String.valueOf(4096 | potion.getTemplateId()));
        assertEquals(3, stack.getCount());
        press(KeyInput.SOFT_RIGHT);
    }

    @Test
    public void forgingTakesTheGemsOfTheNextLevelOnSuccessAndOnFailure() {
        TileActor hero = GameCanvas.playerActor;
        short attack = hero.stats[4];
        Item sword = hero.addEquipment(Item.create((short) 0, WOODEN_SWORD));
        hero.equip(sword);
        TownScene.gotoScene(4);
        press(KeyInput.FIRE);
        assertTrue("no gem: refused", TownScene.goldLowShown);
        press(KeyInput.SOFT_RIGHT);
        for (int i = 0; i < 20; i++) {
            hero.addItem(Item.create((short) 1, RED_AMBER));
        }
        TownScene.refreshForgeInfo();
        // level 2 takes one gem and succeeds nine times in ten; a failure declined to keep the
        // level leaves the sword at level 1, its first
        int tries = 0;
        while (sword.getLevel() == 1 && tries < 20) {
            press(KeyInput.FIRE);
            tries++;
            assertEquals(20 - tries, hero.getGemCount(sword));
            boolean success = TownScene.forgeSuccess;
            assertTrue(success != TownScene.forgeFailed);
            press(KeyInput.SOFT_RIGHT);
            assertEquals(success ? 2 : 1, sword.getLevel());
        }
        assertEquals(2, sword.getLevel());
        assertEquals("the sword's growth", attack + 5 + 2, hero.stats[4]);
        // level 3 takes two gems: one is not enough
        hero.consumeItem(4096 | RED_AMBER, hero.getGemCount(sword) - 1);
        TownScene.refreshForgeInfo();
        press(KeyInput.FIRE);
        assertTrue(TownScene.goldLowShown);
        assertEquals(2, sword.getLevel());
        assertEquals(1, hero.getGemCount(sword));
        press(KeyInput.SOFT_RIGHT);
    }

    @Test
    public void theListPagesThroughTheShopAndKeepsEachListsCursor() {
        ItemList list = ItemList.shared;
        list.load(8, true);
        assertEquals(7, list.getCount());
        assertEquals(5, list.getPageSize());
        for (int i = 0; i < 4; i++) {
            assertTrue(down(list));
        }
        assertEquals(4, list.getCursor());
        assertEquals(0, list.getScrollOffset());
        assertTrue("the page scrolls", down(list));
        assertTrue(down(list));
        assertFalse("the last row stops the cursor", down(list));
        assertEquals(4, list.getCursor());
        assertEquals(2, list.getScrollOffset());
        assertEquals(6, list.getSelectedIndex());
        list.load(9, true);
        assertEquals(0, list.getSelectedIndex());
        list.load(8, false);
        assertEquals(6, list.getSelectedIndex());
        // the equipment slots: nothing worn shows three empty rows
        list.load(0, true);
        assertEquals(3, list.getCount());
        assertNull(list.getSelected());
    }
}
