package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saved player data: the state a game continues from.
 */
public class Profile {
    /** Number of player stats a save holds. */
    public static final int STAT_COUNT = 40;

    /** Saved position in fixed point with 8 fractional bits. */
    public int posX;
    public int posY;
    /** Facing: 0 right, 1 left. */
    public short dir;
    /** 0 or 1, the chosen hero. */
    public byte heroType;
    public int gold;
    /** The player's stats, STAT_COUNT of them. */
    public short[] stats;
    /** Inventory stacks and pieces of equipment; Item.data[0] tells which. */
    public Item[] items;
    /** The skills known, in the player's order. */
    public Item[] skills;

    public static Profile create() {
        return new Profile();
    }

    /**
     * Writes the player part of CL_GAME_TL: position, direction, hero, gold, stats, then the
     * items and the skills, each as a count and the six shorts of Item.data.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeShort(dir);
        out.writeByte(heroType);
        out.writeInt(gold);
        for (int i = 0; i < STAT_COUNT; i++) {
            out.writeShort(stats[i]);
        }
        writeItems(out, items);
        writeItems(out, skills);
    }

    /**
     * Reads what write wrote; an item of an unknown template or store throws, so a damaged save
     * is refused as a whole.
     */
    public static Profile read(DataInputStream in) throws IOException {
        Profile profile = new Profile();
        profile.posX = in.readInt();
        profile.posY = in.readInt();
        profile.dir = in.readShort();
        profile.heroType = in.readByte();
        profile.gold = in.readInt();
        profile.stats = new short[STAT_COUNT];
        for (int i = 0; i < STAT_COUNT; i++) {
            profile.stats[i] = in.readShort();
        }
        profile.items = readItems(in);
        profile.skills = readItems(in);
        return profile;
    }

    private static void writeItems(DataOutputStream out, Item[] list) throws IOException {
        out.writeShort(list.length);
        for (int i = 0; i < list.length; i++) {
            for (int k = 0; k < list[i].data.length; k++) {
                out.writeShort(list[i].data[k]);
            }
        }
    }

    private static Item[] readItems(DataInputStream in) throws IOException {
        int count = in.readShort();
        if (count < 0) {
            throw new IOException("item count " + count);
        }
        Item[] list = new Item[count];
        for (int i = 0; i < count; i++) {
            short[] data = new short[6];
            for (int k = 0; k < data.length; k++) {
                data[k] = in.readShort();
            }
            if (data[0] < 0 || data[0] > 2) {
                throw new IOException("item store " + data[0]);
            }
            // Store 0 is an inventory item (create type 1), 1 equipment (type 0), 2 a skill.
            list[i] = Item.create(data[0] == 0 ? (short) 1 : data[0] == 1 ? (short) 0 : (short) 2, data[1]);
            // The name lookup throws for a skill id the tables do not have.
            list[i].getName();
            System.arraycopy(data, 0, list[i].data, 0, data.length);
        }
        return list;
    }
}
