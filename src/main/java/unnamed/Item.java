package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One item (potion, scroll, gem, material or piece of equipment) or one skill: a template of
 * /bin/items.bin plus the data that can change on the player's copy.
 */
public class Item {
    // Columns of an item template row.
    private static final int KIND = 0;
    private static final int ICON = 1;
    private static final int TYPE = 2;
    private static final int LEVEL = 3;
    private static final int TOP_LEVEL = 4;
    private static final int GROWTH = 5;
    private static final int PRICE = 6;
    private static final int STATS = 7;
    /** Length of an item's stat array: player stats 0 to 6 (hp to critical %). */
    private static final int STAT_COUNT = 7;

    /** Forge success rate in percent by the level forged to; TownScene shows the same table. */
    private static final int[] successRates = { 100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30 };

    /**
     * Item templates by id: kind (0 equipment, 1 hp potion, 2 mp potion, 3 gem, 4 material, 5
     * recall scroll), icon, type (equipment slot 0 weapon, 1 armour, 4 accessory; for a gem the
     * slot it forges; -1 none), required level, top forge level, stat gained per forge level,
     * price, then the seven stats.
     */
    private static short[][] templates;
    private static String[] names;
    private static String[] descriptions;
    /**
     * Skill rows by skill id: 0 icon, 1 skill level, 2 next skill id (-1 at the top), 3 mp cost,
     * 4 damage in percent of attack, 5 id of the skill's first level, 6 points to the next level.
     * GameData.skillTable is this table.
     */
    public static short[][] skillTable;
    private static String[] skillNames;
    private static String[] skillDescriptions;
    /** Template ids of the data lists by list id: 8 and 9 shops, 10 a new hero's skills, 12 exchange. */
    private static short[][] lists = new short[13][];

    static {
        DataInputStream in = new DataInputStream(Item.class.getResourceAsStream("/bin/items.bin"));
        try {
            int count = in.readShort();
            int columns = in.readShort();
            templates = new short[count][columns];
            names = new String[count];
            descriptions = new String[count];
            for (int i = 0; i < count; i++) {
                for (int k = 0; k < columns; k++) {
                    templates[i][k] = in.readShort();
                }
                names[i] = in.readUTF();
                descriptions[i] = in.readUTF();
            }
            count = in.readShort();
            columns = in.readShort();
            skillTable = new short[count][columns];
            skillNames = new String[count];
            skillDescriptions = new String[count];
            for (int i = 0; i < count; i++) {
                for (int k = 0; k < columns; k++) {
                    skillTable[i][k] = in.readShort();
                }
                skillNames[i] = in.readUTF();
                skillDescriptions[i] = in.readUTF();
            }
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                int listId = in.readShort();
                lists[listId] = new short[in.readShort()];
                for (int k = 0; k < lists[listId].length; k++) {
                    lists[listId][k] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * [0] store (0 inventory, 1 equipment, 2 skills), [1] template id, [2] count, [3] key in the
     * player's store (-1 when not the player's), [4] forge level of equipment (from 1) or points
     * spent on a skill, [5] top forge level.
     */
    public short[] data = new short[6];

    /**
     * Builds one unit of a template: type 0 (equipment) and 1 (item) read the item table, whose
     * kind picks the store; type 2 is a skill id.
     */
    public static Item create(short type, short id) {
        Item item = new Item();
        item.data[1] = id;
        item.data[2] = 1;
        item.data[3] = -1;
        if (type == 2) {
            item.data[0] = 2;
        } else if (templates[id][KIND] == 0) {
            item.data[0] = 1;
            item.data[4] = 1;
            item.data[5] = templates[id][TOP_LEVEL];
        }
        return item;
    }

    /** The items of a data list of items.bin, one unit each. */
    public static Item[] createList(int listId) {
        short[] ids = lists[listId];
        Item[] items = new Item[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = create(listId == 10 ? (short) 2 : (short) 1, ids[i]);
        }
        return items;
    }

    private boolean isSkill() {
        return data[0] == 2;
    }

    public String getName() {
        return isSkill() ? skillNames[data[1]] : names[data[1]];
    }

    public String getDescription() {
        return isSkill() ? skillDescriptions[data[1]] : descriptions[data[1]];
    }

    /** The template kind as text: "5" is the recall scroll; a skill is "6". */
    public String getKind() {
        return String.valueOf(isSkill() ? 6 : templates[data[1]][KIND]);
    }

    /** Frame of the item icon animation set. */
    public short getIcon() {
        return isSkill() ? skillTable[data[1]][0] : templates[data[1]][ICON];
    }

    /** Equipment slot: 0 weapon, 1 armour, 4 accessory (player stat 20 + type keeps its key). */
    public short getType() {
        return isSkill() ? -1 : templates[data[1]][TYPE];
    }

    public short getTemplateId() {
        return data[1];
    }

    public short getCount() {
        return data[2];
    }

    /** Forge level of equipment, from 1. */
    public short getLevel() {
        return data[4];
    }

    /** Player level needed to wear the item. */
    public short getRequiredLevel() {
        return isSkill() ? 0 : templates[data[1]][LEVEL];
    }

    /** The stats the item adds (equipment, with its forge levels) or restores (potions). */
    public short[] getStats() {
        short[] stats = new short[STAT_COUNT];
        if (isSkill()) {
            return stats;
        }
        System.arraycopy(templates[data[1]], STATS, stats, 0, STAT_COUNT);
        for (int level = 2; level <= data[4]; level++) {
            short[] gain = getStatsForLevel((short) level);
            for (int i = 0; i < STAT_COUNT; i++) {
                stats[i] += gain[i];
            }
        }
        return stats;
    }

    /**
     * What forge level `level` adds over the level below: the growth on attack (weapon), defence
     * (armour) or critical % (accessory); nothing for level 1 and below.
     */
    public short[] getStatsForLevel(short level) {
        short[] gain = new short[STAT_COUNT];
        if (data[0] == 1 && level >= 2) {
            int type = getType();
            gain[type == 0 ? 4 : type == 1 ? 5 : 6] = templates[data[1]][GROWTH];
        }
        return gain;
    }

    /** The shop price, or half of it when selling. */
    public int getPrice(boolean selling) {
        int price = isSkill() ? 0 : templates[data[1]][PRICE];
        return selling ? price / 2 : price;
    }

    /** Gems the next forge takes. */
    public int getForgeCost() {
        return getGemCost(getLevel() + 1);
    }

    /** Template id of the gem that forges this item's slot, -1 for none. */
    public short getGemId() {
        for (short id = 0; id < templates.length; id++) {
            if (templates[id][KIND] == 3 && templates[id][TYPE] == getType()) {
                return id;
            }
        }
        return -1;
    }

    /** Gems that forging up to `level` takes: one for level 2, two for level 3, and so on. */
    public int getGemCost(int level) {
        return level > 1 ? level - 1 : 0;
    }

    /** Chance in percent that forging up to `level` succeeds. */
    public int getSuccessRate(int level) {
        return level >= 0 && level < successRates.length ? successRates[level] : 0;
    }

    /** The skill this one becomes at its cap, -1 at the top or for items. */
    public short getNextSkillId() {
        return isSkill() ? skillTable[data[1]][2] : -1;
    }

    /** Whether every gem slot holds a gem: the forge level is at the top. */
    public boolean isSlotsFull() {
        return data[4] >= data[5];
    }

    public void levelUp() {
        if (data[4] < data[5]) {
            data[4]++;
        }
    }

    public void levelDown() {
        if (data[4] > 1) {
            data[4]--;
        }
    }

    /**
     * A failed forge whose level was not kept: one forge level is lost, and the wearer's stats
     * follow when the player wears the item.
     */
    public void reset() {
        TileActor player = GameCanvas.playerActor;
        if (player != null && data[0] == 1 && data[3] >= 0 && player.stats[20 + getType()] == data[3]) {
            player.unequip(this);
            levelDown();
            player.equip(this);
        } else {
            levelDown();
        }
    }
}
