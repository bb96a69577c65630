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
        initNewGame();
    }

    /**
     * The player keeps its stats from map to map; only the record's position and flags are
     * taken.
     */
    public boolean spawn(short slot, int actorId, boolean configOnly) {
        short[] kept = stats;
        super.spawn(slot, actorId, configOnly);
        stats = kept;
        depth = 2;
        return true;
    }

    public void loadFrom(Profile profile) {
    }

    /**
     * A new hero: level 1 with full hp and mp, nothing worn, no gold.
     */
    public void initNewGame() {
        stats = new short[40];
        stats[19] = 1;
        stats[0] = stats[1] = 120;
        stats[2] = stats[3] = 40;
        stats[4] = 12;
        stats[5] = 6;
        stats[6] = 5;
        stats[11] = 100;
        stats[20] = stats[21] = stats[24] = -1;
        gold = 0;
        dying = false;
        updateExpLabel();
    }

    /**
     * Takes the sprite of the chosen hero for the map just entered.
     */
    public void onEnterMap() {
        heroType = (byte) (Flags.vars[23] != 0 ? 1 : 0);
        setSprite(heroType == 0 ? 11 : 0, 0);
        setFlag(SHOWN);
        onGround = false;
        updateExpLabel();
    }

    public void updateExpLabel() {
        expLabel = new StringBuffer().append(stats[35]).append("/").append(stats[11]).toString();
    }

    public void placeAt(int cell, int slot) {
    }

    /** Returns the spawn point for a scene id, -1 for none. */
    public int lookupSpawn(int sceneId) {
        return -1;
    }

    public void applySpawn(int spawn) {
    }

    /**
     * Starts an action unless it is already playing; force restarts it.
     */
    public void setAction(int action, int param, boolean force) {
        if (force || this.action != action) {
            setAction(action);
        }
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
