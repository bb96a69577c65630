/*
 * Per-map tables are held in static fields, which the instance methods fill and clear, so any
 * GameData instance acts on the same data. init allocates the fixed animation slots that
 * Animation.loadFromFile indexes by set id and sheet index. loadScenes reads /bin/sceneN.bin in
 * one fixed order and also sizes GameCanvas.actorSlot and actorMask to the map's actor count.
 * unload drops those per-map tables but keeps the animation arrays. readShorts, the count-prefixed
 * short reader, is shared with Flags.loadScripts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Per-map data tables: actor records, events, choices, text styles and animation sets.
 */
public class GameData {
    /**
     * Set ids and sheet indices from the animation file index these arrays directly, so each must
     * be below 64.
     */
    private static final int ANIMATION_SLOTS = 64;

    public static byte featureFlags;
    public static int actorCount;
    /**
     * Actor records starting at actorOffsets[id]: 0 kind, 2 flags, 3 direction, 7 speed,
     * 8 and 9 position, 10 to 13 bounds.
     */
    public static short[] actorData;
    public static short[] actorOffsets;
    /** Actor class index per record kind. */
    public static byte[] actorKinds;
    public static int animationSetCount;
    public static AnimationSet[] animationSets;
    public static AnimationImage[] animationImages;
    public static short portraitIndex;
    public static short itemSetIndex;
    /** {color index, font kind} per style id. */
    public static short[][] textStyles;
    /**
     * Holds the array Item.skillTable referred to when GameData was initialised; a later
     * reassignment of Item.skillTable is not seen here.
     */
    public static short[][] skillTable = Item.skillTable;
    public static String[] choiceTitles;
    public static short[][] choiceTitleSigns;
    public static String[][] choiceOptions;
    public static short[][][] choiceOptionSigns;
    /**
     * One answer per choice row; the IF_CHOICE command compares dialogChoices[row] with its
     * expected answer.
     */
    public static int[] dialogChoices;
    public static int eventCount;
    public static short[] eventLengths;
    public static byte[] eventActorCounts;
    public static short[][] eventActors;
    public static byte[][] eventScripts;

    public static GameData create() {
        return new GameData();
    }

    /** Allocates the animation tables. */
    public void init() {
        animationSetCount = ANIMATION_SLOTS;
        animationSets = new AnimationSet[ANIMATION_SLOTS];
        animationImages = new AnimationImage[ANIMATION_SLOTS];
        // Stays -1 until loadScenes reads the map's portrait set.
        portraitIndex = -1;
    }

    /** Clears the session data. */
    public void reset() {
        featureFlags = 0;
        dialogChoices = null;
    }

    /** Drops the per-map tables; the animation tables stay allocated. */
    public void unload() {
        // featureFlags, portraitIndex, itemSetIndex and textStyles are left as they are.
        actorCount = 0;
        actorData = null;
        actorOffsets = null;
        actorKinds = null;
        eventCount = 0;
        eventLengths = null;
        eventActorCounts = null;
        eventActors = null;
        eventScripts = null;
        choiceTitles = null;
        choiceTitleSigns = null;
        choiceOptions = null;
        choiceOptionSigns = null;
    }

    /**
     * Reads the map's scene file /bin/sceneN.bin: feature flags, the portrait and icon sets, the
     * actor kinds, the actor records, the events and the choices.
     */
    public void loadScenes(int mapId) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                new StringBuffer().append("/bin/scene").append(mapId).append(".bin").toString()));
        try {
            featureFlags = in.readByte();
            portraitIndex = in.readShort();
            itemSetIndex = in.readShort();
            actorKinds = new byte[in.readShort()];
            in.readFully(actorKinds);
            actorCount = in.readShort();
            short[][] records = new short[actorCount][];
            // Records vary in length, so all are read first to learn the total size, and then
            // packed into one array; for example, lengths 14, 10 and 12 give offsets 0, 14 and 24
            // and an actorData of 36 shorts.
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                records[i] = readShorts(in);
                size += records[i].length;
            }
            actorData = new short[size];
            actorOffsets = new short[actorCount];
            // These are new zero-filled arrays; Flags.actorFor treats only a negative slot as an
            // absent actor.
            GameCanvas.actorSlot = new short[actorCount];
            GameCanvas.actorMask = new long[actorCount];
            for (int i = 0, offset = 0; i < actorCount; offset += records[i].length, i++) {
                // Offsets are stored as shorts, so the packed data must stay within 32767 shorts.
                actorOffsets[i] = (short) offset;
                System.arraycopy(records[i], 0, actorData, offset, records[i].length);
            }
            eventCount = in.readShort();
            eventLengths = new short[eventCount];
            eventActorCounts = new byte[eventCount];
            eventActors = new short[eventCount][];
            for (int i = 0; i < eventCount; i++) {
                eventLengths[i] = in.readShort();
                eventActorCounts[i] = in.readByte();
                // The participant count is a signed byte, so an event can have at most 127
                // participants.
                eventActors[i] = new short[eventActorCounts[i]];
                for (int k = 0; k < eventActorCounts[i]; k++) {
                    eventActors[i][k] = in.readShort();
                }
            }
            int choices = in.readShort();
            choiceTitles = new String[choices];
            choiceTitleSigns = new short[choices][];
            choiceOptions = new String[choices][];
            choiceOptionSigns = new short[choices][][];
            // Answers start at 0 on each map load, which drops the previous map's answers.
            dialogChoices = new int[choices];
            for (int i = 0; i < choices; i++) {
                choiceTitles[i] = in.readUTF();
                choiceTitleSigns[i] = readShorts(in);
                choiceOptions[i] = new String[in.readByte()];
                choiceOptionSigns[i] = new short[choiceOptions[i].length][];
                for (int k = 0; k < choiceOptions[i].length; k++) {
                    choiceOptions[i][k] = in.readUTF();
                    choiceOptionSigns[i][k] = readShorts(in);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A short count, then that many shorts.
     */
    static short[] readShorts(DataInputStream in) throws IOException {
        // The count is a signed short, so a list holds at most 32767 values.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
