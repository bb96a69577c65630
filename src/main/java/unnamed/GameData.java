package unnamed;

/**
 * Per-map data tables: actor records, events, choices, text styles and animation sets.
 */
public class GameData {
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
    public static short[][] skillTable;
    public static String[] choiceTitles;
    public static short[][] choiceTitleSigns;
    public static String[][] choiceOptions;
    public static short[][][] choiceOptionSigns;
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
        portraitIndex = -1;
    }

    /** Clears the session data. */
    public void reset() {
        featureFlags = 0;
        dialogChoices = null;
    }

    /** Drops the per-map tables; the animation tables stay allocated. */
    public void unload() {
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

    public void loadScenes(int mapId) {
    }
}
