package unnamed;

import java.util.Hashtable;

/**
 * The player actor: stats, gold, inventory, equipment and skills on top of PlayerStats.
 */
public class TileActor extends PlayerStats {
    public static boolean blocked;

    public boolean dying;
    public int hurtTimer;
    /** 0 or 1, picks the hero sprite. */
    public byte heroType;
    public int gold;
    /** Text drawn on the HUD experience bar. */
    public String expLabel;
    /** Items keyed by the decimal string of their key. */
    public Hashtable inventory;
    /** Worn equipment keyed by the decimal string of the id kept in stats. */
    public Hashtable equipment;
    public Item[] skills;

    public TileActor() {
    }

    public void loadFrom(Profile profile) {
    }

    public void initNewGame() {
    }

    public void onEnterMap() {
    }

    public void placeAt(int cell, int slot) {
    }

    /** Returns the spawn point for a scene id, -1 for none. */
    public int lookupSpawn(int sceneId) {
        return -1;
    }

    public void applySpawn(int spawn) {
    }

    public void setAction(int action, int param, boolean force) {
    }

    public void clearEventState() {
    }

    public void updateHurt() {
    }

    public void setPosition(int x, int y) {
    }

    public void setDirection(int direction) {
    }

    public void resetActions() {
    }

    public void refreshSprite() {
    }

    public void setLevel(int level) {
    }

    public void applyPurchaseBonus() {
    }

    public void addMoney(int amount) {
    }

    public void addGold(int amount) {
    }

    public void addItem(Item item) {
    }

    public void addEquipment(Item item) {
    }

    public void removeItem(Item item, int count) {
    }

    public void removeEquipment(Item item, int count) {
    }

    /** Removes count units of the inventory item with the given key. */
    public void consumeItem(int key, int count) {
    }

    public void useItem(Item item) {
    }

    /** Returns false if the item cannot be worn. */
    public boolean equip(Item item) {
        return false;
    }

    public void unequip(Item item) {
    }

    /** Returns the worn items that can be forged, or null. */
    public Item[] getForgeableItems() {
        return null;
    }

    public int getGemCount(Item item) {
        return 0;
    }
}
