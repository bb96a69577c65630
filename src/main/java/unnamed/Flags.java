package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Game variables and the map's scripts: the dialog texts with their signs, the scripts that
 * talking and touching run, the events' tracks, battles and timers, and the quests' progress.
 * A script runs in GameCanvas state 16 and hands over to a screen (text, choice, pan, event, hero
 * choice, quest board, shop, town, purchase, map change) that comes back to state 16 when done.
 */
public class Flags {
    private static final int VAR_COUNT = 64;
    // Script commands and their operands.
    public static final short END = 0;
    public static final short SAY = 1;          // mode, side, speaker actor, portrait, text
    public static final short CHOICE = 2;       // choice row
    public static final short IF_CHOICE = 3;    // row, answer, commands to skip otherwise
    public static final short PAN = 4;          // map x, map y, speed
    public static final short EVENT = 5;        // event, actor that runs it, 1 to wait for its end
    public static final short SET_VAR = 6;      // variable, value
    public static final short IF_VAR = 7;       // variable, value, skip otherwise
    public static final short BATTLE = 8;       // monsters to beat
    public static final short TIMER = 9;        // frames to wait
    public static final short MAP = 10;         // map, entry
    public static final short HERO = 11;        // actor of hero 0, actor of hero 1
    public static final short QUESTS = 12;      // chapter
    public static final short SHOP = 13;
    public static final short TOWN = 14;        // scene, shop mode
    public static final short BUY = 15;         // purchase item
    public static final short SET_QUEST = 16;   // quest, state
    public static final short IF_QUEST = 17;    // quest, state, skip otherwise
    public static final short JUMP = 18;        // skip
    public static final short ENABLE = 19;      // actor, 1 on / 0 off
    public static final short IF_UNLOCKED = 20; // skip otherwise
    public static final short OPEN_TRIAL = 21;
    public static final short HERO_SPRITE = 22;
    private static final int[] OPERANDS = {0, 5, 1, 3, 3, 3, 2, 3, 1, 1, 2, 2, 1, 0, 2, 1, 2, 3, 1, 2, 1, 0, 0};
    /**
     * Script variables; vars[23] is the chosen hero.
     */
    public static short[] vars;
    /**
     * Lifetime of each variable: 0 kept, 2 cleared on every map load, others cleared by a new game.
     */
    public static byte[] varTypes;
    public static boolean trialOpen;
    public static boolean stageUnlocked;
    public static boolean scriptRunning;
    public static int timerCount;
    public static int battleCount;
    public static ScriptState current;
    public static short[][] scriptData;
    /**
     * Per event, per participant: start x, start y, end x, end y, action.
     */
    public static short[][] eventData;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    private static int timerTick;

    public static void init() {
        vars = new short[VAR_COUNT];
        varTypes = new byte[VAR_COUNT];
        for (int i = 0; i < VAR_COUNT; i++) {
            varTypes[i] = 1;
        }
        current = null;
    }

    /**
     * Reads /bin/scriptN.bin: the dialog texts with their signs, the scripts and the event tracks.
     */
    public static void loadScripts(int mapId) {
        current = null;
        DataInputStream in = new DataInputStream(Flags.class.getResourceAsStream(
                new StringBuffer().append("/bin/script").append(mapId).append(".bin").toString()));
        try {
            dialogTexts = new String[in.readShort()];
            dialogSigns = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = in.readUTF();
                dialogSigns[i] = GameData.readShorts(in);
            }
            scriptData = new short[in.readShort()][];
            for (int i = 0; i < scriptData.length; i++) {
                scriptData[i] = GameData.readShorts(in);
            }
            eventData = new short[in.readShort()][];
            for (int i = 0; i < eventData.length; i++) {
                eventData[i] = GameData.readShorts(in);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether a new script may start: none is waiting for a battle or a timer. A script left
     * behind by a screen that went straight back to play counts as over.
     */
    public static boolean canStart() {
        return current == null || !current.waiting;
    }

    /**
     * Starts script id (1 and up; 0 is none) for its owner.
     */
    public static void start(int id, PlayerStats owner) {
        if (id <= 0 || scriptData == null || id > scriptData.length) {
            return;
        }
        current = new ScriptState(scriptData[id - 1], owner);
        KeyInput.clearKeys();
        GameCanvas.setState(16);
    }

    /**
     * Runs the current script until it hands over to another screen or ends.
     */
    public static void update() {
        scriptRunning = true;
        while (GameCanvas.currentState == 16) {
            if (current == null || current.pc >= current.code.length) {
                current = null;
                GameCanvas.setState(4);
                return;
            }
            current.waiting = false;
            short[] code = current.code;
            int op = code[current.pc];
            int pc = current.pc + 1;
            current.pc += 1 + OPERANDS[op];
            run(op, code, pc);
        }
    }

    // Runs one command whose operands start at code[at].
    private static void run(int op, short[] code, int at) {
        switch (op) {
            case END:
                current.pc = current.code.length;
                break;
            case SAY:
                GameCanvas.sceneMode = code[at];
                GameCanvas.speakerSide = code[at + 1];
                GameCanvas.speakerId = code[at + 2];
                GameCanvas.portraitId = code[at + 3];
                GameCanvas.dialogTextId = code[at + 4];
                GameCanvas.setState(15);
                break;
            case CHOICE:
                GameCanvas.choiceId = (byte) code[at];
                GameCanvas.setState(18);
                break;
            case IF_CHOICE:
                skipUnless(GameData.dialogChoices[code[at]] == code[at + 1], code[at + 2]);
                break;
            case PAN:
                GameCanvas.targetX = code[at] << 8;
                GameCanvas.targetY = code[at + 1] << 8;
                GameCanvas.panSpeed = code[at + 2];
                GameCanvas.setState(17);
                break;
            case EVENT:
                GameCanvas.eventIndex = code[at];
                GameCanvas.eventStep = -1;
                GameCanvas.eventActor = code[at + 1];
                GameCanvas.eventActorObj = GameCanvas.getActor(code[at + 1]);
                // Waited for, the event plays in state 19; otherwise it plays on in play, where
                // the left soft key may skip it.
                if (code[at + 2] != 0) {
                    GameCanvas.setState(19);
                }
                break;
            case SET_VAR:
                vars[code[at]] = code[at + 1];
                break;
            case IF_VAR:
                skipUnless(vars[code[at]] == code[at + 1], code[at + 2]);
                break;
            case BATTLE:
                battleCount = code[at];
                waitInPlay();
                break;
            case TIMER:
                timerCount = code[at];
                timerTick = Menu.frameTick;
                waitInPlay();
                break;
            case MAP:
                current = null;
                GameCanvas.enterMapWith(code[at], 0, 0, code[at + 1], false);
                break;
            case HERO:
                GameCanvas.heroIndices[0] = GameCanvas.actorSlot[GameCanvas.getActor(code[at]).actorId];
                GameCanvas.heroIndices[1] = GameCanvas.actorSlot[GameCanvas.getActor(code[at + 1]).actorId];
                TownScene.gotoScene(10);
                GameCanvas.setState(20);
                break;
            case HERO_SPRITE:
                GameCanvas.playerActor.heroType = (byte) (vars[23] != 0 ? 1 : 0);
                GameCanvas.playerActor.refreshSprite();
                break;
            case QUESTS:
                GameCanvas.chapterNo = code[at];
                GameCanvas.setState(14);
                break;
            case SHOP:
                GameCanvas.setState(7);
                break;
            case TOWN:
                TownScene.setShopMode((byte) code[at + 1]);
                TownScene.gotoScene(code[at]);
                GameCanvas.setState(20);
                break;
            case BUY:
                SmsPurchase.buyItem((byte) code[at], true);
                break;
            case SET_QUEST:
                QuestEntry.entries[code[at]].state = (byte) code[at + 1];
                break;
            case IF_QUEST:
                skipUnless(QuestEntry.entries[code[at]].state == code[at + 1], code[at + 2]);
                break;
            case JUMP:
                skipUnless(false, code[at]);
                break;
            case ENABLE:
                GameCanvas.getActor(code[at]).setEnabled(code[at + 1] != 0);
                break;
            case IF_UNLOCKED:
                skipUnless(stageUnlocked, code[at]);
                break;
            case OPEN_TRIAL:
                trialOpen = true;
                break;
            default:
                break;
        }
    }

    // Skips the next count commands unless the condition holds.
    private static void skipUnless(boolean condition, int count) {
        for (int i = 0; !condition && i < count; i++) {
            current.pc += 1 + OPERANDS[current.code[current.pc]];
        }
    }

    // The script waits while play goes on, until the battle or the timer is over.
    private static void waitInPlay() {
        current.waiting = true;
        GameCanvas.setState(4);
    }

    public static boolean battleRunning() {
        return battleCount > 0;
    }

    /**
     * Counts the timer down once a frame.
     */
    public static boolean timerRunning() {
        if (timerTick != Menu.frameTick) {
            timerTick = Menu.frameTick;
            timerCount--;
        }
        return timerCount > 0;
    }

    /**
     * The actor a speaker id names, when it is on the map; -1 is no one.
     */
    public static PlayerStats actorFor(short speakerId) {
        if (speakerId < 0 || GameCanvas.actorSlot[speakerId] < 0) {
            return null;
        }
        return GameCanvas.actors[GameCanvas.actorSlot[speakerId]];
    }

    /**
     * A beaten monster counts for the battle under way and for the accepted quests that ask for
     * beaten monsters.
     */
    public static void onMonsterBeaten() {
        if (battleCount > 0) {
            battleCount--;
        }
        for (int i = 0; i < QuestEntry.entries.length; i++) {
            QuestEntry q = QuestEntry.entries[i];
            if (q.state == 1 && q.goalCount > 0 && ++q.progress >= q.goalCount) {
                q.state = 99;
            }
        }
    }

    /**
     * The ids of the accepted quests that are not handed in yet.
     */
    public static int[] activeQuests() {
        int count = 0;
        for (int i = 0; i < QuestEntry.entries.length; i++) {
            if (QuestEntry.entries[i].state == 1 || QuestEntry.entries[i].state == 99) {
                count++;
            }
        }
        int[] ids = new int[count];
        for (int i = 0, k = 0; i < QuestEntry.entries.length; i++) {
            if (QuestEntry.entries[i].state == 1 || QuestEntry.entries[i].state == 99) {
                ids[k++] = i;
            }
        }
        return ids;
    }

    /**
     * Gives a handed-in quest's rewards: stats (gold, level and exp their own way), items and
     * equipment.
     */
    public static void giveReward(int questId) {
        QuestEntry q = QuestEntry.entries[questId];
        reward(q.rewardType1, q.rewardValue1);
        reward(q.rewardType2, q.rewardValue2);
        TileActor player = GameCanvas.playerActor;
        for (int i = 0; q.rewardItem != -32768 && i < q.rewardItemCount; i++) {
            player.addItem(Item.create((short) 1, q.rewardItem));
        }
        for (int i = 0; q.rewardEquip != -32768 && i < q.rewardEquipCount; i++) {
            player.addEquipment(Item.create((short) 0, q.rewardEquip));
        }
    }

    private static void reward(int type, int value) {
        TileActor player = GameCanvas.playerActor;
        switch (type) {
            case -32768:
                break;
            case 14:
                player.addGold(value);
                break;
            case 19:
                player.setLevel(player.stats[19] + value);
                break;
            case 35:
                player.gainExp(value);
                break;
            default:
                player.stats[type] += value;
                break;
        }
    }
}
