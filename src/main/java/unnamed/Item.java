package unnamed;

/**
 * One item record (consumable, equipment, gem, material or skill) backed by a short data row.
 */
public class Item {
    /** Raw record: [0] type, [1] template id, [2] count, [4] skill points / level, [5] slot count. */
    public short[] data;

    public Item() {
        data = new short[8];
    }

    /** Builds an item of the given type (0 equipment, 1 item, 2 skill) from its template id. */
    public static Item create(short type, short id) {
        Item item = new Item();
        item.data[0] = type;
        item.data[1] = id;
        return item;
    }

    public String getName() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getKind() {
        return "0";
    }

    public short getIcon() {
        return 0;
    }

    public short getType() {
        return 0;
    }

    public short getTemplateId() {
        return data[1];
    }

    public short getCount() {
        return data[2];
    }

    public short getLevel() {
        return 0;
    }

    public short[] getStats() {
        return new short[0];
    }

    public short[] getStatsForLevel(short level) {
        return new short[0];
    }

    public int getPrice(boolean selling) {
        return 0;
    }

    public int getForgeCost() {
        return 0;
    }

    public short getGemId() {
        return 0;
    }

    public int getGemCost(int level) {
        return 0;
    }

    public int getSuccessRate(int level) {
        return 0;
    }

    public short getNextSkillId() {
        return -1;
    }

    public boolean isSlotsFull() {
        return false;
    }

    public void levelUp() {
    }

    public void levelDown() {
    }

    public void reset() {
    }
}
