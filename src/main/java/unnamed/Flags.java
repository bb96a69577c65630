package unnamed;

/**
 * Game variables and the map script runner: vars, dialog texts, battles and timers.
 */
public class Flags {
    private static final int VAR_COUNT = 64;

    /** Script variables; vars[23] is the chosen hero side. */
    public static short[] vars;
    /** Lifetime of each var: 0 kept, 2 cleared on every map load, nonzero cleared per session. */
    public static byte[] varTypes;
    public static boolean trialOpen;
    public static boolean stageUnlocked;
    public static boolean scriptRunning;
    public static int timerCount;
    public static int battleCount;
    public static ScriptState current;
    public static byte[][] scriptData;
    public static short[][] eventData;
    public static String[] dialogTexts;
    /** Sign triples {char index, kind, value} per dialog text. */
    public static short[][] dialogSigns;

    public static void init() {
        vars = new short[VAR_COUNT];
        varTypes = new byte[VAR_COUNT];
        current = null;
    }

    public static void loadScripts(int mapId) {
    }

    public static void update() {
    }

    public static boolean battleRunning() {
        return false;
    }

    public static boolean timerRunning() {
        return false;
    }

    /** Returns the actor a dialog speaker id refers to, or null. */
    public static PlayerStats actorFor(short speakerId) {
        return null;
    }

    /** Returns the ids of the accepted quests that are not handed in. */
    public static int[] activeQuests() {
        return new int[0];
    }

    public static void giveReward(int questId) {
    }
}
