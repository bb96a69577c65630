package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The item rules under the town menu on a bare hero: wearing and taking off equipment, and the
 * list's paging, with the game loop stopped so that the test alone presses the keys (TownTest
 * plays the menus themselves).
 */
public class ItemTest {
    private static final short WOODEN_SWORD = 17;
    private static final short IRON_SWORD = 18;
    private static final short LEATHER_ARMOUR = 22;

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
