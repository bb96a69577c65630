/*
 * Runs the whole game on one full-screen canvas. A thread started in the constructor repaints at
 * most every 50 ms, and paint dispatches on the integer currentState to an update and a draw
 * method, drawing only if the update left the state unchanged. setState runs the exit hook of the
 * old state and the entry hook of the new one, and screens load and drop their images and windows
 * there. Map play keeps up to 80 actor objects in a doubly linked active list and a free list,
 * spawning and despawning them as they enter and leave the view, and runs scripted events on top.
 * Map changes go through the loading state, where a second thread runs numbered load steps while
 * paint advances a progress bar; actor state carried between maps is kept in serialCache under
 * packed integer keys.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static, so screens, actors and loaders share state without passing references.
 * The one object is both the canvas that receives paint, key and pointer events and the Runnable
 * of the frame thread; the constructor stores it in instance.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The hero. initActors creates it once, reuses it on every map and puts it in actors slot 0;
     * resetGame saves from it.
     */
    public static TileActor playerActor;
    /**
     * Chooses the update and draw pair in paintState and the touch mapping in handlePointer.
     * Change it only through setState, so that the exit hook of the old state and the entry hook
     * of the new one run.
     */
    public static int currentState;
    /**
     * State active before the last setState call. Help, about, settings, quit confirm and the shop
     * return to it, and setState uses it to pick the exit hook.
     */
    public static int prevState;
    /**
     * Graphics of the paint call in progress, stored at its start. initDialog reads its font, so
     * it holds a value only after the first paint.
     */
    public static Graphics g;
    public static DirectGraphics dg;
    public static boolean storyMode;
    public static boolean debugMode = false;
    /**
     * Set to 0 by each setState; the logo sequence counts its frames here.
     */
    public static int stateFrame;
    public static Profile playerData = Profile.create();
    public static GameData gameData = GameData.create();
    public static MapScene mapScene;
    /**
     * Wrapped lines shared by the loading tip, the help and about pages and the intro scroll. Each
     * of these sets it on entry and clears it on exit, and startIntro wraps only when it is null.
     */
    public static String[] textLines;
    public static GameCanvas instance;
    /**
     * Frame counter reused by the title cloud drift, the intro scroll and fades, and the countdown
     * that showCredits runs in drawGameFrame.
     */
    public static int titleFrameCounter = 0;
    /**
     * While set, drawGameFrame shows titleFrameCounter as a time and lowers it by 50 each frame
     * unless quickVersion is set; once it drops below 0 the death screen, state 23, opens.
     */
    public static boolean showCredits = false;
    public static boolean quickVersion = false;
    private static Image logoImage;
    public static Image logo1;
    public static Image logo2;
    public static Image logo3;
    public static Image bgImage = null;
    public static Image bgImage2 = null;
    public static Image cloudImage = null;
    /**
     * Set to 1 when the title cursor moves and back to 0 when drawMainMenuTitle draws, so
     * updateTitle takes no more input until the new entry has been drawn once.
     */
    private static int transitionLock = 0;
    private static boolean hasSave = false;
    /**
     * Title entries in the order handleTitleSelect numbers them. nextValidIndex skips null
     * entries, so entry 2 is reachable only after initTitle fills it from the platform label, and
     * entry 7 not while it is null.
     */
    public static String[] mainMenuItems = {"开始游戏", "继续游戏", null, "游戏设置", "游戏帮助", "游戏关于", "退出游戏", null};
    /**
     * Shop rows. Entry 0 is empty, and so skipped by the cursor and drawn one row higher, until
     * initShop names it when SmsPurchase.selectedNames exists.
     */
    public static final String[] shopItems = {"", "继续游戏", "一号商店", "二号商店"};
    /**
     * One cursor shared by the title, shop, settings and purchase menus. Each screen sets it on
     * entry, and the settings screen puts it back on 3 when it returns to the title.
     */
    public static int menuCursor;
    /**
     * Open while the title shows the no-save prompt after Continue; updateTitle then ignores
     * everything but SOFT_RIGHT.
     */
    private static boolean backPromptOpen;
    private static String noSaveText = "没 有 存 档。";
    private static boolean unusedFlag = false;
    private static String quitConfirmText = "你确定访问&游戏频道&并退出游戏吗？";
    /**
     * While set, the title screen runs and draws the story intro instead of the menu.
     */
    public static boolean introOpen = false;
    /**
     * Height in pixels of the intro text plus 100, set by startIntro; tickIntro and drawIntroFade
     * time the intro from it.
     */
    private static int introLength = 0;
    /**
     * Passed to SmsPurchase.handleMenuInput in state 27. Set to true when the quit confirm opens
     * the purchase list, false when the title menu or the quit confirm's back key does.
     */
    public static boolean paused = false;
    /**
     * Number of the next loader step, from 0 up to 100; runLoadStepInner raises it by one each
     * call, and updateLoading waits for 100.
     */
    private static int loadProgress;
    /**
     * Percentage shown on the loading bar. It rises one per frame up to 100, independently of
     * loadProgress.
     */
    private static int loadTick;
    public static int panSpeed = 1280;
    /**
     * Camera pan step per frame, in the same 8-bit fixed point as camXFixed and camYFixed, 256
     * units per pixel.
     */
    public static int camDx;
    public static int camDy;
    /**
     * Pan target in 8-bit fixed point screen-centre coordinates, set by the caller before entering
     * state 17.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Current screen centre of the pan in 8-bit fixed point, seeded from Stage by
     * updateCameraTarget.
     */
    public static int camXFixed;
    public static int camYFixed;
    /**
     * Frames left in the pan; at 0, stepCameraToTarget hands control to state 16.
     */
    public static int camSteps;
    /**
     * How finishLoading places the player: 0 starts a new game, 1 restores the saved player and
     * position, 2 arrives through a map exit stored by enterMapWith.
     */
    public static byte startMode;
    /**
     * True only while the map just loaded is map 3, where finishLoading starts the player on
     * action 17.
     */
    public static boolean cutsceneActive = false;
    /**
     * Hints for the loading screen. initLoading rolls over them with extra weight on entries 1, 4
     * and 7, and some texts appear in more than one slot.
     */
    private static final String[] tipTexts = {"在跳跃过程中再执行跳跃操作可二段跳。", "武器,防具，饰品可以通过打造来提高物品等级，记住只有穿在身上的装备，才可以打造。", "暴击可以产生很高的攻击。", "宝石打造有一定得成功率，成功的话每升一级会有非常可观的属性加成。", "快捷键使用的物品是物品栏只加生命或法力的物品。", "提高你的技能等级才能获得更高的技能杀伤力。", "武器,防具，饰品可以通过打造来提高物品等级，记住只有穿在身上的装备，才可以打造。", "提高你的技能等级才能获得更高的技能杀伤力。", "在怪物身上爆出的素材可以在城内的塞维尔处兑换金币。", "暴击可以产生很高的攻击。"};
    private static int tipIndex = -1;
    private static Image loadingImage;
    public static int spareCounter = 0;
    /**
     * Left soft label of the help screen. While it is non-null, key bits 20480 there buy the help
     * offer.
     */
    public static String dialogText = null;
    /**
     * Number of ten-line pages of textLines, computed by drawHelpPage; the update methods page
     * against the value from the previous draw.
     */
    private static int pageCount;
    public static int pageIndex = 0;
    /**
     * Frame of the shop and purchase menus as x, y, width, height. initShop builds it once, and
     * touch handling for states 7 and 28 derives its hit boxes from it.
     */
    private static short[] menuRect = null;
    public static Image needSoundImg;
    public static Image yesImg;
    public static Image noImg;
    private static Image tishiImage = null;
    private static Image roleImage = null;
    /**
     * Makes a type 3 dialog box offer the revive purchase instead of the platform link; checkDeath
     * sets it and hideDialogBox clears it.
     */
    public static boolean buyPrompt;
    /**
     * Scene text layout: 0, 2 and 3 use a box at the bottom, 1 a box in the middle, and 2 also
     * advances by itself.
     */
    public static short sceneMode;
    /**
     * Passed to Flags.actorFor to find the actor that sign type 1 drives while the scene text is
     * shown.
     */
    public static short speakerId;
    /**
     * 0 shows the portrait as loaded; 1 places it on the right, mirrors it and adds the bobbing
     * arrow.
     */
    public static short speakerSide;
    public static short portraitId;
    /**
     * Index into Flags.dialogTexts and Flags.dialogSigns for the scene text.
     */
    public static short dialogTextId;
    public static PlayerStats sceneStats;
    private static String sceneText;
    private static int sceneSignCount;
    /**
     * Signs of sceneText as position, type, value triples, read the same way drawTextSigns reads
     * its signs.
     */
    private static short[] sceneSigns;
    /**
     * Colour the text drawers start with; scene paging sets it to savedColor, so a colour run
     * carries over to the next page.
     */
    private static int textColor;
    /**
     * Colour in use at the last character drawn, kept by the text drawers.
     */
    private static int savedColor;
    /**
     * Start and end of the part of the text drawn now. The drawers pull textEnd back to the first
     * character that no longer fits, or set it to the full length after the last character, and
     * paging moves textStart to textEnd.
     */
    private static int textStart;
    private static int textEnd;
    private static int prevTextStart;
    private static int[][] mapLayers;
    /**
     * Scene or title text box as 0, x, y, width, height; the drawers read entries 1 to 4.
     */
    private static int[] textLayout;
    /**
     * Choice list box, laid out like textLayout.
     */
    private static int[] buttonLayout;
    private static int autoAdvanceTimer;
    public static int spareValue;
    private static int[] spriteIndex;
    /**
     * Highlighted choice, from 0 up to the last option; FIRE writes it to GameData.dialogChoices.
     */
    private static int selectedLine;
    private static String[] lineTexts;
    private static short[][] lineSigns;
    private static String titleText;
    /**
     * Which choice initDialog loads from the GameData tables; set by the caller before state 18.
     */
    public static byte choiceId;
    private static short[] titleSigns;
    /**
     * Rows the choice box shows, and the number of choices; firstLine is the first row shown.
     * initDialog sets both counts to the number of options.
     */
    private static byte visibleLines;
    private static byte totalLines;
    private static byte firstLine;
    /**
     * Speaker portrait of the scene text. setPortrait creates it only while it is null, and
     * releaseSceneText frees it.
     */
    public static Portrait portrait;
    /**
     * Either flag replaces all drawing in paint with a notice, and handlePointer sends any touch
     * as key 53; any key then stops the frame loop.
     */
    public static boolean trialEnded = false;
    public static boolean fullGameRequired = false;
    public static Camera camera = new Camera();
    /**
     * Actor slots of the two heroes that the hero choice shows side by side.
     */
    public static int[] heroIndices = new int[2];
    /**
     * Whether the purchase info screen (27) draws its list.
     */
    public static boolean menuVisible = true;
    /**
     * Size passed to SmsPurchase.paintPayScreen.
     */
    private static short dialogWidth = 210;
    private static short dialogHeight = 250;
    /**
     * While set, key press and release events are dropped before they reach KeyInput.
     */
    public static boolean disableEvents;
    /**
     * Also cleared when any key is released.
     */
    public static int lastKeyCode;
    public static int lastPointerX;
    public static int lastPointerY;
    /**
     * Start time of the current frame, written by run.
     */
    private static long lastFrameTime;
    /**
     * Frame loop flag. Once it is false, run leaves its loop and quitApp ends the app, and paint
     * draws nothing.
     */
    public static boolean running = true;
    /**
     * Animation set ids chosen for the map in loader step 25 and read in step 59.
     */
    private static int[] animSetIds;
    private static int[] mapAnimData;
    /**
     * Map left by the last loadMap call, -1 until the first load; loader step 1 loads its
     * animation list.
     */
    public static int prevMapId = -1;
    public static int mapId = 0;
    /**
     * Links for the two lists of actor slots: actorNext and actorPrev chain the active list from
     * actorHead and the free list from actorFree, with -1 as the end of each.
     */
    public static int[] actorNext;
    public static int[] actorPrev;
    public static int actorHead;
    public static int actorFree;
    /**
     * Links of the depth-sorted draw list that drawActorsSorted rebuilds each frame.
     */
    public static int[] drawNext;
    /**
     * Next slot to visit, read before the current actor runs, so the walk goes on when that
     * actor's own links change during its tick or draw.
     */
    public static int drawCursor;
    /**
     * For each actor id of the map, the slot it is active in, or -1.
     */
    public static short[] actorSlot;
    /**
     * For each actor id, the 512-unit cells its bounds cover, from actorMaskOf; compared against
     * the view's cells in updateActorFrame.
     */
    public static long[] actorMask;
    /**
     * Actor objects by slot; 80 slots, with the hero in slot 0 after initActors.
     */
    public static PlayerStats[] actors = new PlayerStats[80];
    /**
     * Kind used by prepareActorSlot when spawnActor gets a negative id; prepareActorSlot resets it
     * to -1 once it has read it.
     */
    public static int pendingActorKind;
    public static int lastKeyValue;
    public static int spareInt;
    public static int layerCount;
    public static int clearColor;
    /**
     * When set, drawHud also draws the whole-map view.
     */
    public static boolean showOverlay;
    public static boolean mapReady;
    public static int frameAccum;
    public static int cameraTime;
    public static int mapFrames;
    public static String[] mapNames;
    /**
     * Passed to mapScene.setView and cleared right after, so a true value reaches setView once;
     * enterMap sets it.
     */
    public static boolean refreshView;
    /**
     * Running event, -1 when none. eventStep is -1 until updateEvent calls startEvent and then
     * counts steps; eventActor and eventActorObj are the id and object of the actor that owns the
     * event.
     */
    public static int eventIndex;
    public static int eventStep;
    public static int eventTimer;
    public static int eventActor;
    public static PlayerStats eventActorObj;
    /**
     * Where enterMapWith asks finishLoading to put the player on the next map, and whether the
     * script resumes there in state 16 or play resumes in state 4.
     */
    private static int returnTileX;
    private static int returnTileY;
    private static int returnEntry;
    private static boolean resumeScript;
    /**
     * Carried actor state: keys are decimal strings of packKey values, values are the short arrays
     * written by savePersistentActors and read by restoreSerial.
     */
    public static Hashtable serialCache;
    /**
     * HUD images loaded by loadCommonImages: 0 the hp bar, 1 the mp bar, 2 the exp bar, 3 the
     * frame drawn over them.
     */
    public static Image[] iconImages;
    private static Image smallNumImage;
    private static Image goldNumImage;
    private static Image goldImage;
    private static Image arrowImage;
    public static final int[] menuBounds;
    /**
     * Set by hideNotify outside state 24. While it is set, paint shows only the pause screen and
     * the loader thread takes no steps.
     */
    public static boolean pauseRequested;
    public static Image pauseImage;
    /**
     * 1-based chapter number picked before state 14; enterChapter reads QuestGroup.chapters at
     * chapterNo minus 1.
     */
    public static int chapterNo;
    public static QuestGroup currentChapter;
    public static QuestGroup chapterRef;
    /**
     * First of the three quest rows shown. chapterSub is the selected row within them, 0 to 2, so
     * the selected quest is questIds[chapterIndex + chapterSub].
     */
    public static int chapterIndex;
    public static int chapterCount;
    public static int chapterSub;
    /**
     * Quest screen popups. updateChapter handles only the first one set, in the order
     * acceptTextOpen, finishTextOpen, rewardMsgOpen, questAcceptedMsg, questDoneMsg, questPrompt.
     */
    public static boolean questPrompt;
    public static int promptChoice;
    public static boolean questAcceptedMsg;
    public static boolean questDoneMsg;
    public static boolean acceptTextOpen;
    public static boolean finishTextOpen;
    public static boolean rewardMsgOpen;
    /**
     * Quest screen boxes as 0, x, y, width, height: questRect for the popup text, rewardRect for
     * the detail box, listRect for the quest list.
     */
    public static int[] questRect;
    public static int[] rewardRect;
    public static int[] listRect;
    /**
     * Vertical offset of the quest detail text; drawChapterDetail lowers it each frame.
     */
    public static int detailScrollY;
    public static String questPromptText;
    private static Font smallFont;
    /**
     * Modal message box. While dialogShown is set, paint runs updateDialogBox and drawDialogBox
     * instead of the current state.
     */
    private static boolean dialogShown;
    private static String dialogMsg;
    /**
     * 1 closes by itself after a time, 2 has only a back label, 3 asks for confirm or back; -1
     * when no box is shown.
     */
    private static byte dialogType;
    /**
     * Frames a type 1 box has been shown.
     */
    private static byte dialogTimer;
    /**
     * Box as x, y, width, height, set by showDialogBox.
     */
    private static short[] dialogBox;
    private static boolean spareFlag;
    public static String[] dialogLines;
    /**
     * While set, the title shows the delete-save prompt and updateDeleteConfirm reads the keys.
     */
    private static boolean confirmDelete;
    private static String deleteText;
    private static Image introImg1;
    private static Image introImg2;
    public static Image introSsImg;
    private static String introText;
    /**
     * 1 while the black overlay over the intro picture fades out, 2 while it fades in; introAlpha
     * is its alpha, 0 to 255.
     */
    private static byte introFade;
    private static short introAlpha;

    static {
        actorNext = new int[80];
        actorPrev = new int[80];
        drawNext = new int[80];
        // MapScene's static setup runs once, when this class loads.
        MapScene.initStatic();
        pendingActorKind = -1;
        layerCount = 2;
        clearColor = 16777215;
        showOverlay = false;
        mapNames = new String[]{"\u5723 \u6bbf \u5916 \u56f4", "\u5723 \u6bbf \u8d70 \u5eca", "\u89c2 \u661f \u9053",
                "\u5929 \u4f7f \u4e4b \u57ce", "\u4ea1 \u9b42 \u5ce1 \u8c37", "\u5ce1 \u8c37 \u6df1 \u5904",
                "\u5931 \u843d \u795e \u6bbf", "\u795e \u6bbf \u4e4b \u5dc5", "\u9b54 \u57ce \u5165 \u53e3",
                "\u6b7b \u5bc2 \u9b54 \u57ce", "\u9b54 \u57ce \u5185 \u90e8", "\u9b54 \u57ce \u4e2d \u5fc3",
                "\u5c01 \u846c \u4e66 \u5e93", "\u4e66 \u5e93 \u4e0b \u5c42", "\u85cf \u4e66 \u9601",
                "\u6ce5 \u6cde \u6cbc \u6cfd", "\u6cbc \u6cfd \u6df1 \u5904", "\u6e38 \u9b42 \u5c71 \u811a",
                "\u6e38 \u9b42 \u5c71 \u8170", "\u6e38 \u9b42 \u5c71 \u9876", "\u5fb7 \u53e4 \u62c9 \u57ce"};
        refreshView = true;
        serialCache = new Hashtable();
        smallNumImage = null;
        goldNumImage = null;
        goldImage = null;
        arrowImage = null;
        menuBounds = new int[]{29, 213, 176, 76};
        pauseRequested = false;
        pauseImage = null;
        questRect = new int[]{0, 45, 125, 150, 70};
        rewardRect = new int[]{0, 4, 236, 232, 80};
        // Quest list box, 12 characters wide and centred. With a charWidth of 12 it is 144 px wide
        // at x 48; with a lineHeight of 16 the height is max(56, 64) = 64, at y 160 - 32 = 128.
        listRect = new int[]{0, (240 - 12 * UiMetrics.charWidth) / 2, 160 - Math.max(UiMetrics.lineHeight * 3 + 8, 64) / 2,
                240 - (240 - 12 * UiMetrics.charWidth), Math.max(UiMetrics.lineHeight * 3 + 8, 64)};
        questPromptText = "接受此任务吗？";
        dialogShown = false;
        dialogMsg = null;
        dialogType = -1;
        dialogTimer = 0;
        dialogBox = new short[4];
        spareFlag = false;
        dialogLines = null;
        deleteText = "新游戏将删除存档!";
        introImg1 = null;
        introImg2 = null;
        introSsImg = null;
        introText = "\u6545\u4e8b\u80cc\u666f|\u65e0\u4f11\u6b62\u7684\u5f81\u6218\uff0c\u6d78\u6ee1\u8840\u6db2\u7684\u60b2\u4f24\uff0c\u4eba\u4e16\u95f4\u65e0\u6570\u9ed1\u6697\u7684\u60c5\u7eea\u8f6c\u5316\u6210\u8d8a\u6765\u8d8a\u5e9e\u5927\u7684\u9ed1\u6697\u529b\u91cf\u3002\u8d24\u8005\u9884\u8a00\uff1a\u5438\u8840\u9b3c\u4f2f\u7235\u5fb7\u53e4\u62c9\u5c06\u4f1a\u4f34\u968f\u7740\u6076\u9b54\u57ce\u518d\u6b21\u51fa\u73b0\uff0c\u5c06\u65e0\u5c3d\u7684\u6740\u622e\u4e0e\u9ed1\u6697\u964d\u4e34\u4eba\u95f4\u3002\u4e3a\u4e86\u963b\u6b62\u5fb7\u53e4\u62c9\u590d\u6d3b\uff0c\u8eab\u4e3a\u795e\u5668\u7684\u7ee7\u627f\u8005\u6211\u4eec\u7684\u4e3b\u89d2\u5949\u6559\u7687\u4e4b\u547d\u524d\u5f80\u6781\u5bd2\u6df1\u6e0a\u5bfb\u627e\u201c\u591a\u7c73\u7eb3\u65af\u201d\u5c01\u5370\u3002\u7136\u800c\uff0c\u5f53\u5979\u518d\u6b21\u7ad9\u5728\u5723\u6bbf\u5927\u6559\u5802\u65f6\uff0c\u4e00\u5207\uff0c\u65e9\u5df2\u5f00\u59cb\u2026\u2026";
        introFade = 0;
        introAlpha = 255;
    }

    /**
     * Game data, the first state, flags, loader and platform are set up before the frame thread
     * starts, so the first paint finds all of them. setState(0) runs while currentState is still
     * 0, so the logo release hook runs first on fields that are still empty, and then the logo
     * images load.
     */
    public GameCanvas() {
        gameData.init();
        setState(0);
        Flags.init();
        gameData.reset();
        gameData.unload();
        new Loader();
        Bootstrap.init();
        instance = this;
        Platform.init();
        new SmsPurchase();
        new Thread(this).start();
    }

    /**
     * Switches screens: records the old state, resets stateFrame, runs the exit hook of the old
     * state and then the entry hook of the new one, and marks the map scene dirty. States without
     * a hook only change currentState. Calling it with the current state runs both hooks, so that
     * screen is torn down and rebuilt.
     */
    public static void setState(int state) {
        prevState = currentState;
        stateFrame = 0;
        switch (prevState) {
            case 0:
                releaseLogoImages();
                break;
            case 2:
                // Leaving the title for the purchase screen keeps the title images and frame
                // counter.
                if (state != 24) {
                    resetTitle();
                }
                break;
            case 3:
                releaseLoading();
                break;
            case 4:
                leaveHud();
                break;
            case 7:
                exitShop();
                break;
            case 8:
                releaseQuitConfirm();
                break;
            case 10:
                clearText();
                break;
            case 14:
                leaveChapter();
                break;
            case 15:
                releaseSceneText();
                break;
            case 16:
                resetInputFlags();
                break;
            case 17:
                idleState();
                break;
            case 18:
                exitDialog();
                break;
            case 20:
                cleanTown();
                break;
            case 24:
            case 27:
                closeSms();
                break;
            case 28:
                leaveMysteryShop();
                break;
            default:
                break;
        }
        // currentState changes only after the exit hook, so that hook still sees the old state,
        // and prevState is already set when the entry hook runs.
        currentState = state;
        switch (state) {
            case 0:
                loadLogoImages();
                break;
            case 2:
                initTitle();
                break;
            case 3:
                initLoading();
                break;
            case 4:
                initHud();
                break;
            case 7:
                initShop();
                break;
            case 8:
                initQuitConfirm();
                break;
            case 9:
                loadHints();
                break;
            case 10:
                loadAboutText();
                break;
            case 14:
                enterChapter();
                break;
            case 15:
                initSceneText();
                break;
            case 16:
                resetIdle();
                break;
            case 17:
                updateCameraTarget();
                break;
            case 18:
                initDialog();
                break;
            case 20:
                initTown();
                break;
            case 21:
                initSettings();
                break;
            case 24:
            case 27:
                openSms();
                break;
            case 28:
                enterMysteryShop();
                break;
            default:
                break;
        }
        MapScene.dirty = true;
    }

    /**
     * Restarts music track 0 when the purchase menu of state 28 closes; entering that menu stops
     * the music.
     */
    private static void leaveMysteryShop() {
        SoundPlayer.play(0, -1);
    }

    private static void enterMysteryShop() {
        SoundPlayer.stop();
    }

    /**
     * Loads the three logo frames; updateLogo drops each one once the next is showing.
     */
    private static void loadLogoImages() {
        logo1 = TextRenderer.loadImage("logo_1");
        logo2 = TextRenderer.loadImage("logo_2");
        logo3 = TextRenderer.loadImage("logo_3");
    }

    private static void releaseLogoImages() {
        logoImage = null;
        logo1 = null;
        logo2 = null;
        logo3 = null;
    }

    /**
     * Shows each logo for about 26 frames: frames 1 to 25 show logo_1, 26 to 52 logo_2, 53 to 79
     * logo_3, and then the sound choice screen, state 22, opens. A frame that failed to load
     * (null) lets the next one show early.
     */
    private static void updateLogo() {
        stateFrame++;
        if (stateFrame < 26 && logo1 != null) {
            logoImage = logo1;
        } else if (stateFrame < 53 && logo2 != null) {
            logoImage = logo2;
            logo1 = null;
        } else if (stateFrame < 80 && logo3 != null) {
            logoImage = logo3;
            logo2 = null;
        } else {
            logo3 = null;
            setState(22);
        }
    }

    /**
     * Centres the current logo on white; anchor 3 is HCENTER | VCENTER.
     */
    private static void drawLogo(Graphics graphics) {
        fillScreen(graphics, 0x00FFFFFF);
        if (logoImage != null) {
            graphics.drawImage(logoImage, 120, 160, 3);
        }
    }

    /**
     * Reads whether a save exists, fills title entry 2 the first time and loads the cover and
     * cloud images. textLines is cleared, so startIntro will wrap the intro text.
     */
    private static void initTitle() {
        hasSave = Config.hasSave();
        if (mainMenuItems[2] == null) {
            mainMenuItems[2] = SmsPurchase.platform.menuLabel();
        }
        titleFrameCounter = 0;
        quickVersion = false;
        showCredits = false;
        textLines = null;
        cloudImage = TextRenderer.loadImage("yun");
        logoImage = TextRenderer.loadImage("fengmian");
    }

    private static void resetTitle() {
        titleFrameCounter = 0;
        logoImage = null;
        bgImage = null;
        bgImage2 = null;
    }

    /**
     * Handles at most one thing per frame, in priority order: the intro, the no-save prompt, the
     * delete prompt, a cursor move, then selection. A frame that moves the cursor does not also
     * select, and transitionLock then blocks input until the menu is redrawn.
     */
    private static void updateTitle() {
        if (transitionLock == 1) {
            return;
        }
        if (introOpen) {
            titleFrameCounter++;
            tickIntro();
        } else if (backPromptOpen) {
            if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
                KeyInput.clearKeys();
                backPromptOpen = false;
            }
        } else if (confirmDelete) {
            updateDeleteConfirm();
        } else if (menuCursor != nextValidIndex(mainMenuItems, menuCursor)) {
            // nextValidIndex returns the cursor unchanged when no direction key is down, so a
            // different result means the cursor moved.
            menuCursor = nextValidIndex(mainMenuItems, menuCursor);
            transitionLock = 1;
        } else {
            titleFrameCounter++;
            handleTitleSelect(menuCursor);
        }
    }

    private static void drawTitle(Graphics graphics) {
        if (!running) {
            return;
        }
        fillScreen(graphics, 0);
        if (introOpen && introLength != 0) {
            fillScreen(graphics, 0);
            drawIntro(graphics);
            return;
        }
        int cloudOffset = 50;
        graphics.drawImage(logoImage, 120, 160, 3);
        // The cloud and a mirrored copy (transform 2, TRANS_MIRROR) sit 50 px either side of
        // centre and drift 0 to 5 px outward with titleFrameCounter % 6; anchors 36 and 40 are
        // LEFT | BOTTOM and RIGHT | BOTTOM.
        graphics.drawImage(cloudImage, 120 + cloudOffset + titleFrameCounter % 6, 296, 36);
        graphics.drawRegion(cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), 2, 120 - cloudOffset - titleFrameCounter % 6, 296, 40);
        drawMainMenuTitle(graphics);
        Menu.drawTitleArrows(graphics);
        // An open prompt is drawn over the menu.
        if (backPromptOpen) {
            TextRenderer.drawPrompt(graphics, noSaveText, null, "返回", 13686171, 0);
        } else if (confirmDelete) {
            TextRenderer.drawPrompt(graphics, deleteText, "确定", "取消", 13686171, 0);
        }
    }

    // Moves the cursor to the next or previous non-empty entry, wrapping around.
    public static int nextValidIndex(String[] items, int cursor) {
        // At least one entry must be non-null and non-empty, or the skip loops never end. Down or
        // right is tested first, so it wins if both are held. For example, with entry 2 null, moving
        // forward from 1 lands on 3.
        if (KeyInput.isPressed(KeyInput.DOWN | KeyInput.RIGHT)) {
            cursor++;
            cursor %= items.length;
            while (items[cursor] == null || items[cursor].equals("")) {
                cursor++;
                cursor %= items.length;
            }
            return cursor;
        }
        if (KeyInput.isPressed(KeyInput.UP | KeyInput.LEFT)) {
            cursor--;
            cursor = (cursor + items.length) % items.length;
            while (items[cursor] == null || items[cursor].equals("")) {
                cursor--;
                cursor = (cursor + items.length) % items.length;
            }
            return cursor;
        }
        return cursor;
    }

    /**
     * Acts only while key bits 20480 are down. Start and Continue do nothing until
     * Platform.isReady, and both first offer purchase 0 while that item is valid and not bought.
     */
    public static void handleTitleSelect(int cursor) {
        if (KeyInput.isPressed(20480)) {
            switch (cursor) {
                case 0: {
                    if (Platform.isReady()) {
                        if (SmsPurchase.valid[0] && !SmsPurchase.bought[0]) {
                            SmsPurchase.buyItem((byte) 0, true);
                        } else if (hasSave) {
                            confirmDelete = true;
                        } else {
                            startIntro();
                        }
                    }
                    // Cleared whenever Start is chosen, ready or not.
                    Flags.trialOpen = false;
                    return;
                }
                case 1: {
                    if (!Platform.isReady()) {
                        break;
                    }
                    if (SmsPurchase.valid[0] && !SmsPurchase.bought[0]) {
                        SmsPurchase.buyItem((byte) 0, true);
                        break;
                    }
                    // Continue needs the first save record flag. When that read succeeds, the
                    // other two records are read too and the map in mapId loads in mode 1;
                    // otherwise the no-save prompt opens.
                    if (Config.readFlag("CL_GAME_TL", 1)) {
                        Config.readFlag("CL_GAME_RL", 1);
                        Config.readFlag("CL_GAME_JS", 1);
                        startMode = 1;
                        loadMap(mapId);
                        break;
                    }
                    backPromptOpen = true;
                    return;
                }
                case 2: {
                    // Buys whichever item the platform gives for entry 2.
                    SmsPurchase.buyItem(SmsPurchase.platform.menuItem(), false);
                    break;
                }
                case 3: {
                    setState(21);
                    break;
                }
                case 4: {
                    setState(9);
                    break;
                }
                case 5: {
                    setState(10);
                    break;
                }
                case 6: {
                    setState(8);
                    break;
                }
                // Entry 7 opens the purchase list with paused false.
                case 7: {
                    paused = false;
                    setState(27);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private static void initQuitConfirm() {
    }

    private static void releaseQuitConfirm() {
    }

    /**
     * Back (bits 8192) returns to the screen that opened the prompt. Confirm (bits 20480) opens
     * the purchase list when Platform.playable is set, or else offers SmsPurchase.exitOffer when
     * there is one, or else stops the game.
     */
    private static void updateQuitConfirm() {
        if (KeyInput.isPressed(8192)) {
            KeyInput.clearKeys();
            paused = false;
            setState(prevState);
        } else if (KeyInput.isPressed(20480)) {
            KeyInput.clearKeys();
            if (Platform.playable) {
                paused = true;
                setState(27);
            } else if (SmsPurchase.exitOffer == null) {
                // Clearing running ends run's loop, which then calls quitApp.
                running = false;
            } else {
                paused = true;
                SmsPurchase.buyItem(SmsPurchase.exitOffer, false);
            }
        }
    }

    private static void drawQuitConfirm(Graphics graphics) {
        if (!running) {
            return;
        }
        fillScreen(graphics, 0);
        drawDialogButtons(graphics, "确认退出？", "确定", "返回", 16764672, 0);
    }

    /**
     * Draws an optional centre line and two soft labels. The text has its bottom at y 160 (anchor
     * 33, HCENTER | BOTTOM); the labels are anchored by their bottom-left and bottom-right
     * corners, 5 px in from the sides and 5 px above the bottom.
     */
    public static void drawDialogButtons(Graphics graphics, String text, String left, String right, int textColor, int backgroundColor) {
        if (text != null) {
            TextRenderer.drawText(graphics, text, 120, 160, 33, textColor, backgroundColor);
        }
        if (left != null) {
            TextRenderer.drawText(graphics, left, 5, 315, 36, textColor, backgroundColor);
        }
        if (right != null) {
            TextRenderer.drawText(graphics, right, 235, 315, 40, textColor, backgroundColor);
        }
    }

    /**
     * Labels only, one line height above the bottom, anchored LEFT | TOP (20) and RIGHT | TOP
     * (24). The clip is reset first because earlier drawing may have narrowed it.
     */
    public static void drawDialogButtons(Graphics graphics, String left, String right, int textColor, int backgroundColor) {
        graphics.setClip(0, 0, 240, 320);
        if (left != null) {
            TextRenderer.drawText(graphics, left, 0, 320 - UiMetrics.lineHeight, 20, textColor, backgroundColor);
        }
        if (right != null) {
            TextRenderer.drawText(graphics, right, 240, 320 - UiMetrics.lineHeight, 24, textColor, backgroundColor);
        }
    }

    /**
     * Runs the loader on its own thread, so the paint thread keeps drawing the loading screen. It
     * calls runLoadStep until loadProgress reaches 100 and takes no step while pauseRequested is
     * set; only steps 1, 15, 25, 59 and 80 do work, the others just count.
     */
    private static void startLoadThread() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    while (GameCanvas.getLoadStep() < 100) {
                        if (!GameCanvas.pauseRequested) {
                            GameCanvas.runLoadStep();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Entry hook of state 17: starts a straight pan from the current screen centre toward targetX,
     * targetY.
     */
    private static void updateCameraTarget() {
        camXFixed = Stage.stageX + 120 << 8;
        camYFixed = Stage.stageY + 160 << 8;
        int angle = TextRenderer.getAngle(targetX - camXFixed, targetY - camYFixed);
        // panSpeed is the speed in the same fixed point, so 1280 moves 5 pixels a frame.
        camDx = TextRenderer.getCos(panSpeed, angle);
        camDy = TextRenderer.getSin(panSpeed, angle);
        if (panSpeed <= 0) {
            panSpeed = 1280;
        }
        // The step count is the pixel distance over whole pixels per frame, rounded down: a target
        // 100 px away at panSpeed 1280, which is 5 px, takes 20 frames.
        camSteps = TextRenderer.getDist(Math.abs(camXFixed - targetX) >> 8, Math.abs(camYFixed - targetY) >> 8) / (panSpeed >> 8);
    }

    private static void idleState() {
    }

    /**
     * One pan frame: moves the centre by one step, scrolls the stage and updates the map view.
     * When no steps are left, it hands control to state 16 instead.
     */
    private void stepCameraToTarget() {
        if (camSteps == 0) {
            setState(16);
            return;
        }
        camSteps--;
        camXFixed += camDx;
        camYFixed += camDy;
        Stage.scrollTo(camXFixed >> 8, camYFixed >> 8);
        updateMapView();
    }

    private void drawMapFrame(Graphics graphics) {
        drawGameFrame(graphics);
    }

    /**
     * Brings up the actor system for a freshly loaded map: new actor objects, all slots in the
     * free list, and every actor id unplaced with its cell mask. Then the hero is spawned, and the
     * camera, menus, counters and view are reset.
     */
    public static void enterMap() {
        initActors();
        initActorLinks();
        for (int i = 0; i < GameData.actorCount; i++) {
            actorSlot[i] = -1;
            readActorBounds(i, PlayerStats.boundsBuffer);
            actorMask[i] = actorMaskOf(PlayerStats.boundsBuffer);
        }
        PlayerStats.frameTick = 0;
        Stage.stageLocked = false;
        Menu.reset();
        // After initActorLinks the free list starts at slot 0, so actor id 0 is spawned into the
        // slot where initActors put playerActor.
        spawnActor(0, true);
        playerActor.activate();
        Flags.scriptRunning = false;
        playerActor.centerCamera();
        Stage.setLocked(false);
        Flags.timerCount = 0;
        Flags.battleCount = 0;
        refreshView = true;
        Menu.offsetX = 0;
        Menu.offsetY = 0;
        KeyInput.clearKeys();
        MapScene.clear();
        mapScene.setView(Stage.stageX, Stage.stageY, refreshView);
        System.gc();
        TownScene.player = playerActor;
        playerActor.onEnterMap();
        // Spawns the actors already in view, so the first frame shows them.
        updateActorFrame();
    }

    /**
     * Called on the paint thread once both the loader and the bar reach 100. It places the player
     * as startMode says and picks the next state.
     */
    public static void finishLoading() {
        Ticker.tick();
        resetMapState();
        switch (startMode) {
            case 0: {
                // A new game enters state 4 before enterMap; the other modes call setState only
                // after placing the player.
                setState(4);
                enterMap();
                playerActor.initNewGame();
                break;
            }
            case 1: {
                enterMap();
                playerActor.loadFrom(Config.savedPlayer);
                playerActor.posX = Config.savedPlayer.posX;
                playerActor.posY = Config.savedPlayer.posY;
                playerActor.centerCamera();
                Stage.setLocked(false);
                // Carried actor fields are restored only after enterMap, because restoreSerial
                // applies them only to actors that are active in actorSlot.
                restoreSerial(mapId);
                setState(4);
                break;
            }
            case 2: {
                enterMap();
                playerActor.placeAt(returnTileX, returnTileY);
                // Mode 2 places the player on the stored tile, then beside the exit that matches
                // the stored entry number.
                playerActor.placeBesideExit(playerActor.findExit(returnEntry));
                playerActor.setAction(0, -1, true);
                updateActorFrame();
                restoreSerial(mapId);
                playerActor.centerCamera();
                Stage.setLocked(false);
                // A script that started the map change continues in state 16; otherwise play
                // resumes in state 4.
                if (resumeScript) {
                    setState(16);
                    break;
                }
                setState(4);
                break;
            }
            default: {
                break;
            }
        }
        // Script variables of type 2 are reset on every map load; clearSession resets every
        // non-zero type for a new game.
        for (int j = 0; j < Flags.vars.length; j++) {
            if (Flags.varTypes[j] == 2) {
                Flags.vars[j] = 0;
            }
        }
        KeyInput.clearKeys();
        Stage.setLocked(false);
        // Map 3 starts with the hero on action 17 and cutsceneActive set.
        if (mapId == 3) {
            playerActor.setAction(17, -1, true);
            cutsceneActive = true;
        } else {
            cutsceneActive = false;
        }
        mapScene.refresh();
    }

    /**
     * Entry hook of state 3: stops music, picks and wraps a tip, loads images and zeroes both
     * counters before starting the loader, so neither counter still holds the 100 of an earlier
     * load when updateLoading checks them.
     */
    private static void initLoading() {
        if (SoundPlayer.enabled) {
            SoundPlayer.stop();
        }
        // The extra six values weight tips 1, 4 and 7 more often.
        int roll = TextRenderer.randomInt(0, tipTexts.length - 1 + 6);
        // Rolls 10 to 15 lie past the list and map in pairs to tips 1, 4 and 7; for example 12
        // gives case 2 and tip 4.
        if (roll > tipTexts.length - 1) {
            switch (roll - tipTexts.length) {
                case 0:
                case 1: {
                    tipIndex = 1;
                    break;
                }
                case 2:
                case 3: {
                    tipIndex = 4;
                    break;
                }
                case 4:
                case 5: {
                    tipIndex = 7;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            tipIndex = roll;
        }
        textLines = null;
        // Wrapped to 180 px for the tip area.
        textLines = TextRenderer.wrap(tipTexts[tipIndex], UiMetrics.font, 180);
        loadCommonImages();
        loadProgress = 0;
        loadTick = 0;
        if (loadingImage == null) {
            loadingImage = TextRenderer.loadImage("loading_1");
        }
        startLoadThread();
    }

    /**
     * Exit hook of state 3: restarts music if sound is on, and frees the tip lines and the loading
     * image.
     */
    private static void releaseLoading() {
        if (SoundPlayer.enabled) {
            SoundPlayer.play(0, -1);
        }
        textLines = null;
        loadingImage = null;
        Menu.release();
    }

    /**
     * The bar advances one point per frame, so the loading screen lasts at least 100 frames even
     * when loading is quicker; the map is entered only when both the bar and the loader reach 100.
     */
    private static void updateLoading() {
        Ticker.tick();
        loadTick++;
        loadTick = Math.min(100, loadTick);
        if (loadTick >= 100 && loadProgress >= 100) {
            loadTick = 0;
            finishLoading();
        }
    }

    private static void drawLoading(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(loadingImage, 120, 320, 33);
        TextRenderer.drawImageText(graphics, smallNumImage, new StringBuffer()
                .append(loadTick).append("").toString(), 123, 290, 33, 16);
        // The bar image is 183 px wide and a rectangle covers the part past barWidth: loadTick 40
        // gives barWidth 73 and hides the last 110 px.
        int barWidth = loadTick * 183 / 100;
        graphics.fillRect((240 - loadingImage.getWidth()) / 2 + 6 + barWidth, 305, 183 - barWidth, 10);
        graphics.setColor(10180602);
        graphics.drawString("游戏提示", 120, 60, 33);
        TextRenderer.drawLines(textLines, 120, 60 + UiMetrics.lineHeight + 10, 4252415, -1, 33);
    }

    private static void drawLoadingPage(Graphics g) {
        drawLoading(g);
    }

    /**
     * Entry hook of state 9: first page, with the help text wrapped to 220 px.
     */
    public static void loadHints() {
        pageIndex = 0;
        textLines = null;
        textLines = TextRenderer.wrap(Platform.helpTexts[0], UiMetrics.font, 220);
    }

    /**
     * Back returns to the previous screen. Confirm buys the help offer only while dialogText is
     * set. Key bits 8 and 4 move one page forward or back within the page count of the last draw.
     */
    public static void updateHelp() {
        if (KeyInput.isPressed(8192)) {
            KeyInput.clearKeys();
            setState(prevState);
        } else if (KeyInput.isPressed(20480) && dialogText != null) {
            SmsPurchase.buyItem(SmsPurchase.helpOffer, false);
        } else if (KeyInput.isPressed(8)) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
        } else if (KeyInput.isPressed(4) && pageIndex > 0) {
            pageIndex--;
        }
    }

    public static void drawHelp(Graphics graphics) {
        if (!running) {
            return;
        }
        int color = 16764672;
        int backgroundColor = 0;
        fillScreen(graphics, backgroundColor);
        drawHelpPage(graphics);
        drawDialogButtons(graphics, dialogText, UiMetrics.softKeys[1], color, backgroundColor);
    }

    /**
     * Shows textLines ten at a time. The page count rounds up: 23 lines make 3 pages, the last
     * with 3 lines. An index outside the range is wrapped back into it, and the << and >> marks
     * appear only when there is a page before or after.
     */
    private static void drawHelpPage(Graphics g) {
        pageCount = (textLines.length - 1) / 10 + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int start = pageIndex * 10;
        int col = 16764672;
        // Rows are lineHeight + 3 px apart, starting at y 60.
        for (int i = 0; i < 10 && start + i < textLines.length; i++) {
            TextRenderer.drawText(g, textLines[start + i], 120, 60 + (UiMetrics.lineHeight + 3) * i, 33, col, -1);
        }
        if (pageIndex != 0) {
            TextRenderer.drawText(g, "<<", 105, 295, 17, col, -1);
        }
        if (pageIndex != pageCount - 1) {
            TextRenderer.drawText(g, ">>", 135, 295, 17, col, -1);
        }
    }

    /**
     * Entry hook of state 10, like loadHints but with the about text.
     */
    public static void loadAboutText() {
        pageIndex = 0;
        textLines = null;
        textLines = TextRenderer.wrap(Platform.aboutTexts[0], UiMetrics.font, 220);
    }

    public static void clearText() {
        textLines = null;
    }

    /**
     * SOFT_RIGHT leaves, and LEFT and RIGHT page through the about text. The page keys are still
     * read in the frame that leaves.
     */
    public static void updateTextPage() {
        if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
            KeyInput.clearKeys();
            setState(prevState);
        }
        if (KeyInput.isPressed(KeyInput.RIGHT)) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
        } else if (KeyInput.isPressed(KeyInput.LEFT) && pageIndex > 0) {
            pageIndex--;
        }
    }

    /**
     * Same page layout as help, with an empty left label.
     */
    public static void drawTextPage(Graphics graphics) {
        int color = 16764672;
        int backgroundColor = 0;
        fillScreen(graphics, backgroundColor);
        drawHelpPage(graphics);
        drawDialogButtons(graphics, "", UiMetrics.softKeys[1], color, backgroundColor);
    }

    /**
     * Entry hook of state 7: silences music and puts the cursor on the resume entry.
     */
    public static void initShop() {
        SoundPlayer.stop();
        menuCursor = 1;
        if (SmsPurchase.selectedNames != null) {
            shopItems[0] = "神秘商店";
        }
        // The frame is built once, from the line height at that time. With a lineHeight of 16 its
        // height is 4 * 16 + 60 = 124, so it spans y 98 to 222, 150 px wide from x 45.
        if (menuRect == null) {
            short x = 45;
            short y = 160;
            int width = 150;
            short height = (short) (shopItems.length * UiMetrics.lineHeight + 60);
            short rowY = (short) (y - height / 2);
            menuRect = new short[]{x, rowY, (short) width, height};
        }
    }

    public static void exitShop() {
        SoundPlayer.play(0, -1);
    }

    /**
     * Moves the cursor, then acts on confirm. Entry 0 opens the purchase menu only while
     * Flags.trialOpen is set, otherwise it shows a type 2 box; entry 1 resumes; entries 2 and 3
     * open the two town shops in state 20.
     */
    public static void updateShop() {
        menuCursor = nextValidIndex(shopItems, menuCursor);
        if (KeyInput.isPressed(20480)) {
            // Clearing keys here also stops the back check below from firing in the same frame.
            KeyInput.clearKeys();
            switch (menuCursor) {
                case 0: {
                    if (!Flags.trialOpen) {
                        showDialogBox((byte) 2, "试玩关卡尚未开启！", (short) 240);
                    } else {
                        setState(28);
                    }
                    break;
                }
                case 1: {
                    // Resume returns to play or to the script; from any other state it goes to
                    // play.
                    if (prevState != 4 && prevState != 16) {
                        setState(4);
                    } else {
                        setState(prevState);
                    }
                    break;
                }
                case 2: {
                    TownScene.setShopMode((byte) 0);
                    TownScene.gotoScene(11);
                    setState(20);
                    TownScene.townMenuCursor = 0;
                    KeyInput.clearKeys();
                    break;
                }
                case 3: {
                    TownScene.setShopMode((byte) 1);
                    TownScene.gotoScene(11);
                    setState(20);
                    TownScene.townMenuCursor = 0;
                    KeyInput.clearKeys();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Back always returns to play, state 4.
        if (KeyInput.isPressed(8192)) {
            KeyInput.clearKeys();
            setState(4);
        }
    }

    /**
     * Draws the shop over the current map view.
     */
    public static void drawShop(Graphics graphics) {
        mapScene.draw(graphics, Stage.stageX, Stage.stageY);
        TextWrapper.drawFrame(graphics, menuRect, -802610135, 11265340);
        int listOffset = 0;
        int yOffset = 0;
        for (int i = 0; i < shopItems.length; i++) {
            int color;
            if (menuCursor == i) {
                color = 65292;
            } else {
                color = 16764672;
            }
            // An empty entry pulls every later row up one line, so with entry 0 empty, entry 1 is
            // drawn in the top row.
            if (shopItems[i].equals("")) {
                yOffset -= UiMetrics.lineHeight;
            }
            TextRenderer.drawText(graphics, shopItems[i], 120, listOffset + yOffset + menuRect[1] + 10 + i * UiMetrics.lineHeight, 17, color, 0);
        }
        TextRenderer.drawText(graphics, "确定", menuRect[0] + 2, menuRect[1] + menuRect[3] - 2, 36, 16764672, 0);
        TextRenderer.drawText(graphics, "返回", menuRect[0] + menuRect[2] - 2, menuRect[1] + menuRect[3] - 2, 40, 16764672, 0);
    }

    /**
     * Only SOFT_RIGHT leaves the death screen, back to the title.
     */
    private static void updateDeath() {
        if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
            KeyInput.clearKeys();
            setState(2);
        }
    }

    private static void drawDeathScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        int textColor = 16764672;
        int bgColor = 9262607;
        TextRenderer.drawText(graphics, "你已经死亡。", 120, 160, 33, textColor, bgColor);
        TextRenderer.drawText(graphics, "返回主菜单", 240, 320, 40, textColor, bgColor);
    }

    /**
     * The cursor starts on the current sound setting: 0 for on, 1 for off.
     */
    private static void initSettings() {
        if (SoundPlayer.enabled) {
            menuCursor = 0;
        } else {
            menuCursor = 1;
        }
    }

    /**
     * Option 0 turns sound on and starts track 0, and any other option turns it off; back leaves
     * the setting unchanged.
     */
    private static void updateSettingsMenu() {
        menuCursor = nextValidIndex(SettingsText.options, menuCursor);
        if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE)) {
            if (menuCursor == 0) {
                SoundPlayer.enabled = true;
                SoundPlayer.play(0, -1);
            } else {
                SoundPlayer.enabled = false;
                SoundPlayer.stop();
            }
            KeyInput.clearKeys();
            // Settings share the title's cursor: it goes back to entry 3, which opened them.
            menuCursor = 3;
            setState(prevState);
        } else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
            KeyInput.clearKeys();
            menuCursor = 3;
            setState(prevState);
        }
    }

    /**
     * All options in the text colour, then the selected one again in white over it.
     */
    private static void drawSettingsMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        int top = 106;
        int textColor = 16764672;
        int bgColor = -1;
        for (int i = 0; i < SettingsText.options.length; i++) {
            TextRenderer.drawText(graphics, SettingsText.options[i], 120, top + (UiMetrics.lineHeight + 5) * i, 17, textColor, bgColor);
        }
        int selectColor = 16777215;
        TextRenderer.drawText(graphics, SettingsText.options[menuCursor], 120, top + (UiMetrics.lineHeight + 5) * menuCursor, 17, selectColor, bgColor);
        drawDialogButtons(graphics, "确定", "取消", textColor, bgColor);
    }

    /**
     * First screen after the logos: either soft key sets sound on or off, drops the three prompt
     * images and opens the title.
     */
    private static void updateSoundChoice() {
        if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE)) {
            needSoundImg = null;
            yesImg = null;
            noImg = null;
            SoundPlayer.enabled = true;
            SoundPlayer.play(0, -1);
            setState(2);
        } else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
            needSoundImg = null;
            yesImg = null;
            noImg = null;
            SoundPlayer.enabled = false;
            setState(2);
        }
    }

    /**
     * The images load on the first draw, since state 22 has no entry hook.
     */
    private static void drawSoundChoice(Graphics graphics) {
        fillScreen(graphics, 0);
        if (needSoundImg == null) {
            needSoundImg = TextRenderer.loadImage("needSound");
            yesImg = TextRenderer.loadImage("yes");
            noImg = TextRenderer.loadImage("no");
        }
        graphics.drawImage(needSoundImg, 120, 130, 3);
        graphics.drawImage(yesImg, 0, 320, 36);
        graphics.drawImage(noImg, 240, 320, 40);
    }

    /**
     * Entry hook of play: clears TileActor.blocked and loads the animation, hint bar and common
     * HUD images. The hint bar image stays loaded after leaving.
     */
    private static void initHud() {
        TileActor.blocked = false;
        Animation.loadImages(GameData.animationImages);
        if (tishiImage == null) {
            tishiImage = TextRenderer.loadImage("tishi");
        }
        loadCommonImages();
    }

    private static void leaveHud() {
        releaseCommonImages();
    }

    /**
     * Per-frame update of play: advances the map, then either lets the player skip an event or
     * handles death.
     */
    private static void checkDeath() {
        // Taken before updateMapView, which can end the event, so a skip is checked against the
        // event that was running at the start of the frame.
        boolean inEvent = eventIndex >= 0;
        updateMapView();
        if (!playerActor.dying && playerActor.stats[0] > 0) {
            checkSkip(inEvent);
            return;
        }
        // With the trial open and purchase 8 valid, death offers a revive purchase in a type 3
        // box, which paint runs instead of play until it is answered. Otherwise map data is freed
        // and the death screen opens.
        if (Flags.trialOpen && SmsPurchase.valid[8]) {
            buyPrompt = true;
            showDialogBox((byte) 3, "你已经死亡是否购买原地复活？", (short) 240);
        } else {
            releaseMapData(true);
            setState(23);
            KeyInput.clearKeys();
        }
    }

    private static void updateHudState() {
        checkDeath();
    }

    private static void drawHudPage(Graphics graphics) {
        drawGameFrame(graphics);
    }

    /**
     * Turns milliseconds into hours, minutes and seconds, leaving out zero hours or minutes but
     * always giving seconds. For example, 3,725,000 ms is 3725 s: 1 hour with 125 s left, then 2
     * minutes and 5 seconds.
     */
    private static String formatTime(long millis) {
        String result = "";
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            result = result + hours + "小时";
            totalSeconds %= 3600;
        }
        long minutes = totalSeconds / 60;
        if (minutes > 0) {
            result = result + minutes + "分";
            totalSeconds %= 60;
        }
        return result + totalSeconds + "秒";
    }

    /**
     * Common frame of the map states: clears the screen, updates Menu, then draws the map and
     * actors, the fade, effects and windows, each over the last.
     */
    public static final void drawGameFrame(Graphics g) {
        fillScreen(g, 0);
        Menu.update();
        drawMapLayer(g);
        Menu.drawFade(g);
        Effects.draw(g);
        Menu.drawWindows(g);
        if (showCredits) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString(formatTime(titleFrameCounter), 235, 10, 24);
            if (!quickVersion) {
                // A frame is 50 ms, so subtracting 50 makes the counter a real-time countdown.
                titleFrameCounter -= 50;
            }
            if (titleFrameCounter < 0) {
                showCredits = false;
                setState(23);
            }
        }
    }

    /**
     * State 19 update: actors, then the event, then the view; updateEvent returns to prevState
     * when the event ends.
     */
    private void updateWorldFrame() {
        updateActorFrame();
        updateEvent();
        mapScene.setView(Stage.stageX, Stage.stageY, refreshView);
        refreshView = false;
    }

    private void drawWorldFrame(Graphics graphics) {
        drawGameFrame(graphics);
    }

    private static void initDialog() {
        // choiceId picks the choice out of GameData's tables, and the answer is written back to
        // dialogChoices at the same index.
        titleText = GameData.choiceTitles[choiceId];
        titleSigns = GameData.choiceTitleSigns[choiceId];
        lineTexts = GameData.choiceOptions[choiceId];
        lineSigns = GameData.choiceOptionSigns[choiceId];
        textStart = 0;
        textEnd = titleText.length();
        setDialogLines((byte) lineTexts.length, (byte) lineTexts.length);
        int margin = 4;
        int width = 232;
        int height = 80;
        int x = 4;
        // The title box sits 4 px above the bottom: y = 320 - 80 - 4 = 236.
        int y = 320 - height - margin;
        Menu.dialogWindow = Menu.openWindow(x, y, width, height, 6, Menu.windowStyle, 3);
        textLayout = new int[]{0, x, y, width, height};
        int menuWidth = 200;
        // The choice box fits four rows of the current font plus 8 px, at least 64 px, centred on
        // y 160; with a 16 px font it is 72 px tall at y 124.
        int menuHeight = Math.max(g.getFont().getHeight() * 4 + 8, 64);
        int menuX = 20;
        int menuY = 160 - menuHeight / 2;
        Menu.choiceWindow = Menu.openWindow(menuX, menuY, menuWidth, menuHeight, 6, Menu.windowStyle, 3);
        buttonLayout = new int[]{0, menuX, menuY, menuWidth, menuHeight};
        KeyInput.clearKeys();
    }

    /**
     * Closes both windows that initDialog opened.
     */
    private static void exitDialog() {
        KeyInput.clearKeys();
        Menu.closeWindow(Menu.dialogWindow);
        Menu.closeWindow(Menu.choiceWindow);
    }

    /**
     * Starts the choice list at its top with the first option selected.
     */
    private static void setDialogLines(byte visible, byte total) {
        visibleLines = visible;
        totalLines = total;
        selectedLine = 0;
        firstLine = 0;
    }

    private static void updateDialog() {
        updateActorsQueue();
        if (!Menu.windowReady) {
            return;
        }
        if (KeyInput.isPressed(KeyInput.UP)) {
            selectedLine--;
            // Scrolls up when the selection rises above the lowest scroll position; from the top
            // it wraps to the last option with the list scrolled to its end.
            if (selectedLine < totalLines - visibleLines && firstLine >= totalLines - visibleLines) {
                firstLine--;
            }
            if (selectedLine == -1) {
                selectedLine = lineTexts.length - 1;
                firstLine = (byte) (totalLines - visibleLines);
            }
            KeyInput.clearKeys();
        } else if (KeyInput.isPressed(KeyInput.DOWN)) {
            selectedLine++;
            // Scrolls down while rows remain below the box; moving past the last option returns to
            // the top.
            if (selectedLine >= visibleLines && selectedLine <= totalLines && firstLine + visibleLines < totalLines) {
                firstLine++;
            }
            if (selectedLine == lineTexts.length) {
                selectedLine = 0;
                firstLine = 0;
            }
            KeyInput.clearKeys();
        }
        // Right pages through the title. Past the end it restarts at 0; otherwise the next
        // page starts where the last draw stopped.
        if (KeyInput.isPressed(KeyInput.RIGHT)) {
            if (textEnd == titleText.length()) {
                textStart = 0;
                textEnd = titleText.length();
            } else {
                prevTextStart = textStart;
                textStart = textEnd;
                textEnd = titleText.length();
            }
            KeyInput.clearKeys();
        }
        if (KeyInput.isPressed(KeyInput.FIRE) && selectedLine != -1) {
            GameData.dialogChoices[choiceId] = selectedLine;
            setState(16);
            KeyInput.clearKeys();
        }
    }

    /**
     * The title and the choices are drawn only once the windows have finished opening.
     */
    private static void drawDialog(Graphics graphics) {
        drawGameFrame(graphics);
        if (Menu.windowReady) {
            drawTextSigns(graphics, titleText, titleSigns, 4, textLayout, 65535);
            drawDialogLines(graphics, buttonLayout, 16777215, 0);
        }
    }

    /**
     * Draws the visible choices one line height apart from 3 px below the box top, with the
     * selected one in cyan (65535).
     */
    private static void drawDialogLines(Graphics graphics, int[] layout, int rgb, int rgb2) {
        int x = layout[1];
        int y = layout[2] + 3;
        int w = layout[3];
        short lineHeight = UiMetrics.lineHeight;

        for (int i = firstLine; i < visibleLines + firstLine; i++) {
            if (selectedLine == i) {
                TextRenderer.drawTextBox(graphics, lineTexts[i], x, y + lineHeight * (i - firstLine), w, UiMetrics.lineHeight, 65535, rgb2);
            } else {
                TextRenderer.drawTextBox(graphics, lineTexts[i], x, y + lineHeight * (i - firstLine), w, UiMetrics.lineHeight, rgb, rgb2);
            }
        }
    }

    // Draws text with inline signs: each sign is a (position, type, value) triple.
    private static void drawTextSigns(Graphics graphics, String text, short[] signs, int rows, int[] layout, int outlineColor) {
        int x = layout[1];
        int y = layout[2] + 3;
        int row = 0;

        graphics.setColor(textColor);
        graphics.setFont(UiMetrics.font);

        // For each character, the first sign whose position equals the index applies: type 0
        // forces a new row, 2 switches colour and font to the style in its value, 3 returns to
        // style 0, and 1 does nothing here.
        for (int i = textStart; i < textEnd; i++) {
            int isNewline = 0;
            int offset = 0;
            int signIndex = 0;
            while (signIndex < signs.length / 3) {
                if (i != signs[offset + 0]) {
                    offset += 3;
                    signIndex++;
                    continue;
                }
                switch (signs[offset + 1]) {
                    case 0:
                        isNewline = 1;
                        break;
                    case 1:
                        break;
                    case 2: {
                        short tempSign = signs[offset + 2];
                        graphics.setColor(getColor(tempSign));
                        graphics.setFont(getFont(tempSign));
                        break;
                    }
                    case 3:
                        graphics.setColor(getColor(0));
                        graphics.setFont(getFont(0));
                        break;
                    default:
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(signs[signIndex + 1]).toString());
                        break;
                }
                break;
            }
            char ch2 = text.charAt(i);
            if (isNewline != 0 || x + graphics.getFont().charWidth(ch2) > layout[1] + layout[3]) {
                row++;
                x = layout[1];
                y += UiMetrics.lineHeight;
                // Once the rows are used up, textEnd is pulled back to this character; the loop
                // then ends, because i + 1 is past textEnd, and the next page starts here.
                if (row >= rows) {
                    textEnd = i;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            // A negative outlineColor turns the outline off. Otherwise four copies offset by one
            // pixel are drawn first, so the glyph sits on top of them.
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawChar(ch2, x + 1, y, 0x14);
                graphics.drawChar(ch2, x - 1, y, 0x14);
                graphics.drawChar(ch2, x, y + 1, 0x14);
                graphics.drawChar(ch2, x, y - 1, 0x14);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(ch2, x, y, 0x14);
            x += graphics.getFont().charWidth(ch2);
            // Drawing the last character sets textEnd to the full length, which the pager reads as
            // all text shown.
            if (i == text.length() - 1) {
                textEnd = text.length();
            }
        }
    }

    /**
     * Creates the portrait from animation set GameData.portraitIndex at x 32, or at x 208 with
     * speakerSide 1, and y 247. It does nothing for id -1, when no portrait set is given, or while
     * a portrait still exists.
     */
    public static void setPortrait(int portraitId) {
        if (portraitId == -1 || GameData.portraitIndex < 0) {
            return;
        }
        short animIndex = GameData.portraitIndex;
        int x = 32;
        int y = 247;
        if (speakerSide == 1) {
            x = 208;
        }
        if (portrait == null) {
            portrait = new Portrait(GameData.animationSets[animIndex], x, y, portraitId);
        }
    }

    /**
     * Entry hook of state 15: loads the text, its signs, the speaking actor and the portrait,
     * shows the whole text from the start in white, and opens the box for sceneMode.
     */
    private static void initSceneText() {
        sceneStats = Flags.actorFor(speakerId);
        sceneText = Flags.dialogTexts[dialogTextId];
        sceneSigns = Flags.dialogSigns[dialogTextId];
        sceneSignCount = sceneSigns.length / 3;
        setPortrait(portraitId);
        textStart = 0;
        textEnd = sceneText.length();
        textColor = 0xFFFFFF;
        switch (sceneMode) {
            case 0:
            case 2:
            case 3: {
                int boxY = 4;
                int boxWidth = 232;
                int boxHeight = 64;
                int boxX = 4;
                // Bottom box: y = 320 - 64 - 4 - 4 = 248, so it ends 8 px above the bottom.
                int y = 320 - boxHeight - boxY - boxY;
                Menu.dialogWindow = Menu.openWindow(boxX, y, boxWidth, boxHeight, 6, Menu.windowStyle, 3);
                textLayout = new int[]{0, boxX, y, boxWidth, boxHeight};
                break;
            }
            case 1: {
                int boxX = 8;
                int boxWidth = 224;
                int boxHeight = 80;
                // Middle box: 80 px tall and centred, at y 120.
                int y = 160 - boxHeight / 2;
                Menu.dialogWindow = Menu.openWindow(boxX, y, boxWidth, boxHeight, 6, Menu.windowStyle, 3);
                textLayout = new int[]{0, boxX, y, boxWidth, boxHeight};
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Exit hook of state 15: drops the text data and frees the portrait.
     */
    private static void releaseSceneText() {
        if (sceneStats != null) {
            sceneStats = null;
        }
        sceneText = null;
        sceneSignCount = 0;
        sceneSigns = null;
        mapLayers = null;
        textLayout = null;
        spriteIndex = null;
        if (portrait != null) {
            portrait.release();
            portrait = null;
        }
    }

    /**
     * Ticks every active actor, without the spawning, event or camera work of updateActorFrame;
     * the text and choice screens use it so actors keep moving behind the box.
     */
    public static void updateActorsQueue() {
        for (int index = actorHead; index >= 0; index = drawCursor) {
            drawCursor = actorNext[index];
            actors[index].tick();
        }
    }

    private static void updateSceneText() {
        updateActorsQueue();
        if (!Menu.windowReady) {
            return;
        }
        switch (sceneMode) {
            case 2: {
                // Auto-advance: simulate the confirm key after a short wait.
                if (KeyInput.isPressed(KeyInput.FIRE)) {
                    autoAdvanceTimer = 0;
                    break;
                }
                autoAdvanceTimer++;
                // Waits 19 frames; a FIRE pressed by hand resets the wait.
                if (autoAdvanceTimer > 18) {
                    autoAdvanceTimer = 0;
                    KeyInput.keyBits |= KeyInput.FIRE;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (KeyInput.isPressed(KeyInput.FIRE)) {
            // If the last draw reached the end, FIRE closes the box and returns to the script.
            // Otherwise the next page starts at the first character that did not fit, in the
            // colour the last page ended with.
            if (textEnd == sceneText.length()) {
                Menu.hideWindow(Menu.dialogWindow);
                setState(16);
            } else {
                textStart = textEnd;
                textEnd = sceneText.length();
                textColor = savedColor;
            }
            KeyInput.clearKeys();
        }
    }

    /**
     * Draws the frame, then the portrait and text once the window has opened. Modes 0 and 3 draw
     * the portrait and unoutlined text, mode 1 draws white-outlined text without a portrait.
     */
    private static void drawSceneOverlay(Graphics graphics) {
        drawGameFrame(graphics);
        switch (sceneMode) {
            case 0:
            case 3: {
                if (speakerSide == 0) {
                    if (Menu.windowReady) {
                        if (portrait != null) {
                            drawPortrait(graphics, portrait);
                        }
                        drawSceneText(graphics, 2, -1, textLayout, -1);
                    }
                    break;
                }
                if (Menu.windowReady) {
                    if (portrait != null) {
                        // With speakerSide set, the portrait is mirrored and an arrow bobs by 1 to 3
                        // px each frame.
                        portrait.setTransform(-1);
                        drawPortrait(graphics, portrait);
                    }
                    drawSceneText(graphics, 2, -1, textLayout, -1);
                    graphics.drawImage(arrowImage, 236, 312 - TextRenderer.randomInt(1, 3), 40);
                }
                break;
            }
            case 1: {
                if (Menu.windowReady) {
                    drawSceneText(graphics, 2, -1, textLayout, 16777215);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Scene version of drawTextSigns, with a 4 px inset. A highlight bar is drawn only for a row
     * above 0, and the callers pass -1.
     */
    public static void drawSceneText(Graphics graphics, int rows, int highlightRow, int[] layout, int outlineColor) {
        int x = layout[1] + 4;
        int y = layout[2] + 4;
        int rowCount = 0;
        if (highlightRow > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y + highlightRow * UiMetrics.lineHeight, layout[3], UiMetrics.lineHeight);
        }
        graphics.setColor(textColor);
        graphics.setFont(UiMetrics.font);
        for (int i = textStart; i < textEnd; i++) {
            int isNewline = 0;
            int offset = 0;
            int signIndex = 0;
            while (signIndex < sceneSigns.length / 3) {
                if (i != sceneSigns[offset + 0]) {
                    offset += 3;
                    signIndex++;
                    continue;
                }
                switch (sceneSigns[offset + 1]) {
                    case 0: {
                        isNewline = 1;
                        break;
                    }
                    // Type 1 switches to colour style 3 and starts action value - 1 on the
                    // speaking actor, if there is one.
                    case 1: {
                        graphics.setColor(getColor(3));
                        if (sceneStats != null) {
                            sceneStats.triggerAction(sceneSigns[offset + 2] - 1);
                        }
                        break;
                    }
                    case 2: {
                        short tempSign = sceneSigns[offset + 2];
                        graphics.setColor(getColor(tempSign));
                        graphics.setFont(getFont(tempSign));
                        break;
                    }
                    case 3: {
                        graphics.setColor(getColor(0));
                        graphics.setFont(getFont(0));
                        break;
                    }
                    default: {
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(sceneSigns[signIndex + 1]).toString());
                        break;
                    }
                }
                break;
            }
            char ch = sceneText.charAt(i);
            if (isNewline != 0 || x + graphics.getFont().charWidth(ch) > layout[1] + layout[3]) {
                rowCount++;
                x = layout[1] + 4;
                y += UiMetrics.lineHeight;
                if (rowCount >= rows) {
                    textEnd = i;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawChar(ch, x + 1, y, 0x14);
                graphics.drawChar(ch, x - 1, y, 0x14);
                graphics.drawChar(ch, x, y + 1, 0x14);
                graphics.drawChar(ch, x, y - 1, 0x14);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(ch, x, y, 0x14);
            x += graphics.getFont().charWidth(ch);
            if (i == sceneText.length() - 1) {
                textEnd = sceneText.length();
            }
        }
        // The colour in use at the end is kept, so the next page can start with it.
        savedColor = graphics.getColor();
    }

    /**
     * Font from column 1 of the style row: 0 normal, 1 large, 2 bold, any other value normal.
     */
    public static Font getFont(int id) {
        switch (GameData.textStyles[id][1]) {
            case 0:
                return UiMetrics.font;
            case 1:
                return UiMetrics.largeFont;
            case 2:
                return UiMetrics.boldFont;
            default:
                return UiMetrics.font;
        }
    }

    /**
     * Colour from column 0 of the style row: 0 gives white, other values index UiMetrics.colors.
     */
    public static int getColor(int id) {
        short color = GameData.textStyles[id][0];
        switch (color) {
            case 0:
                return 16777215;
            default:
                return UiMetrics.colors[color];
        }
    }

    /**
     * Size 20 for id 0, otherwise UiMetrics.fontSizes at id.
     */
    public static int textSize(int id) {
        switch (id) {
            case 0:
                return 20;
            default:
                return UiMetrics.fontSizes[id];
        }
    }

    /**
     * Advances and draws the portrait; true once it reports ENDED, false for none.
     */
    public static boolean tickPortrait(Graphics graphics, Portrait target) {
        if (target == null) {
            return false;
        }
        target.update();
        target.draw(graphics, null);
        if (target.hasState(Portrait.ENDED)) {
            return true;
        }
        return false;
    }

    /**
     * Makes sure the animation images are loaded, then draws before advancing, the reverse order
     * of tickPortrait.
     */
    public static void drawPortrait(Graphics graphics, Portrait portrait) {
        Animation.loadImages(GameData.animationImages);
        if (portrait == null) {
            return;
        }
        portrait.draw(graphics);
        portrait.update();
    }

    private static void resetIdle() {
    }

    /**
     * Exit hook of state 16: marks no script as running and drops held keys.
     */
    private static void resetInputFlags() {
        Flags.scriptRunning = false;
        KeyInput.clearKeys();
    }

    /**
     * State 16 runs the script interpreter once per frame.
     */
    private static void updateFlagsState() {
        Flags.update();
    }

    private static void drawFlagsState(Graphics graphics) {
        drawGameFrame(graphics);
    }

    /**
     * Frame entry point, reached from run through repaint and serviceRepaints. Unless a trial flag
     * is set, it shows the pause screen, or else the message box, or else the current state.
     */
    public void paint(Graphics graphics) {
        if (!running) {
            return;
        }
        g = graphics;
        dg = DirectUtils.getDirectGraphics(graphics);
        if (!fullGameRequired && !trialEnded) {
            if (pauseRequested) {
                fillScreen(g, 0);
                // The pause image loads on the first paused frame and is drawn from the next one.
                if (pauseImage == null) {
                    pauseImage = TextRenderer.loadImage("pause");
                } else {
                    g.drawImage(pauseImage, 120, 160, 0x03);
                    g.setColor(39679);
                    g.drawString("返回", 240, 320, 0x28);
                }
                if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
                    KeyInput.clearKeys();
                    if (4 == currentState) {
                        playerActor.setAction(0, -1, true);
                    }
                    // Music comes back only if sound is on and the state did not stop it itself:
                    // loading, town, shop and purchase menu.
                    if (SoundPlayer.enabled && currentState != 3 && currentState != 20 && currentState != 7 && currentState != 28) {
                        SoundPlayer.play(0, -1);
                    }
                    pauseRequested = false;
                }
                return;
            }
            Menu.frameTick = Menu.nextTick();
            graphics.setFont(UiMetrics.font);
            // While a box is open, the state's own update does not run. When updateDialogBox
            // closes the box this frame, nothing is drawn.
            if (dialogShown) {
                if (updateDialogBox()) {
                    return;
                }
                drawDialogBox(g);
            } else {
                paintState(g);
            }
            return;
        }
        // With a trial flag set, only a notice is drawn; any key stops the loop and asks the
        // platform to open a page.
        fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        g.drawString("请支持正版！谢谢", 120, 160, 33);
        if (KeyInput.anyKeyPressed()) {
            running = false;
            try {
                CMIDlet.instance.platformRequest("http://portal.example");
            } catch (ConnectionNotFoundException cnfe) {
            }
        }
    }

    /**
     * Runs the current state's update, then its draw only if the update did not switch state, so a
     * new state never draws before its own update has run. A state with no case draws nothing.
     */
    public void paintState(Graphics graphics) {
        switch (currentState) {
            case 0:
                updateLogo();
                if (currentState == 0) {
                    drawLogo(graphics);
                }
                break;
            case 2:
                updateTitle();
                if (currentState == 2) {
                    drawTitle(graphics);
                }
                break;
            case 3:
                updateLoading();
                if (currentState == 3) {
                    drawLoadingPage(graphics);
                }
                break;
            case 4:
                updateHudState();
                if (currentState == 4) {
                    drawHudPage(graphics);
                }
                break;
            case 7:
                updateShop();
                if (currentState == 7) {
                    drawShop(graphics);
                }
                break;
            case 8:
                updateQuitConfirm();
                if (currentState == 8) {
                    drawQuitConfirm(graphics);
                }
                break;
            case 9:
                updateHelp();
                if (currentState == 9) {
                    drawHelp(graphics);
                }
                break;
            case 10:
                updateTextPage();
                if (currentState == 10) {
                    drawTextPage(graphics);
                }
                break;
            case 14:
                updateChapter();
                if (14 == currentState) {
                    drawChapter(graphics);
                }
                break;
            case 15:
                updateSceneText();
                if (currentState == 15) {
                    drawSceneOverlay(graphics);
                }
                break;
            case 16:
                updateFlagsState();
                if (currentState == 16) {
                    drawFlagsState(graphics);
                }
                break;
            case 17:
                stepCameraToTarget();
                if (currentState == 17) {
                    drawMapFrame(graphics);
                }
                break;
            case 18:
                updateDialog();
                if (currentState == 18) {
                    drawDialog(graphics);
                }
                break;
            case 19:
                updateWorldFrame();
                if (currentState == 19) {
                    drawWorldFrame(graphics);
                }
                break;
            case 20:
                updateTown();
                if (currentState == 20) {
                    drawTown(graphics);
                }
                break;
            case 21:
                updateSettingsMenu();
                if (currentState == 21) {
                    drawSettingsMenu(graphics);
                }
                break;
            case 22:
                updateSoundChoice();
                if (currentState == 22) {
                    drawSoundChoice(graphics);
                }
                break;
            case 23:
                updateDeath();
                if (currentState == 23) {
                    drawDeathScreen(graphics);
                }
                break;
            case 24:
                updateSmsPurchase();
                if (currentState == 24) {
                    drawSmsPurchase(graphics);
                }
                break;
            case 26:
                updateSmsResult();
                if (currentState == 26) {
                    drawSmsResult(graphics);
                }
                break;
            case 27:
                updateSmsInfo();
                if (currentState == 27) {
                    drawSmsInfo(graphics);
                }
                break;
            case 28:
                updateSmsMenu();
                if (currentState == 28) {
                    drawSmsMenu(graphics);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Purchase menu of state 28: the names in SmsPurchase.selectedNames, inside the shop frame
     * over the map view.
     */
    private void drawSmsMenu(Graphics graphics) {
        mapScene.draw(graphics, Stage.stageX, Stage.stageY);
        TextWrapper.drawFrame(graphics, menuRect, -802610135, 11265340);
        SmsPurchase.paintRoundBox(graphics, menuRect[0], menuRect[1], menuRect[2], menuRect[3]);
        int baseY = 10;
        int rowColor = 16764672;
        for (int i = 0; i < SmsPurchase.selectedNames.length; i++) {
            int color;
            if (menuCursor == i) {
                color = 65292;
            } else {
                color = 16764672;
            }
            TextRenderer.drawText(graphics, SmsPurchase.selectedNames[i], 120, menuRect[1] + baseY + i * UiMetrics.lineHeight, 17, color, 0);
        }
        TextRenderer.drawText(graphics, "确定", menuRect[0] + 2, menuRect[1] + menuRect[3] - 2, 36, rowColor, 0);
        TextRenderer.drawText(graphics, "返回", menuRect[0] + menuRect[2] - 2, menuRect[1] + menuRect[3] - 2, 40, rowColor, 0);
    }

    private void updateSmsMenu() {
        // State 28 is entered only from shop entry 0, which is non-empty only when
        // SmsPurchase.selectedNames is set.
        menuCursor = nextValidIndex(SmsPurchase.selectedNames, menuCursor);
        if (KeyInput.isPressed(20480)) {
            KeyInput.clearKeys();
            // Buys the slot behind the selected name; the second argument is true only for slots 6
            // and 7.
            SmsPurchase.buyItem(SmsPurchase.selectedSlots[menuCursor], SmsPurchase.selectedSlots[menuCursor] == 6 || SmsPurchase.selectedSlots[menuCursor] == 7);
        }
        if (KeyInput.isPressed(8192)) {
            KeyInput.clearKeys();
            // Back returns to the shop.
            setState(7);
        }
    }

    private static void openSms() {
        // The key that opened the purchase screen must not also answer it.
        lastKeyCode = 0;
        // Music stops and the purchase images load; states 24 and 27 share this hook.
        SoundPlayer.stop();
        SmsPurchase.loadImages();
    }

    /**
     * Exit hook of states 24 and 27: music restarts and the purchase images are freed.
     */
    private static void closeSms() {
        SoundPlayer.play(0, -1);
        SmsPurchase.releaseImages();
    }

    private void updateSmsPurchase() {
        // Each raw key press acts once, however many frames it is held.
        SmsPurchase.onKey(lastKeyCode);
        lastKeyCode = 0;
    }

    private void drawSmsPurchase(Graphics graphics) {
        SmsPurchase.paintPayScreen(graphics, dialogWidth, dialogHeight);
    }

    /**
     * Either key mask goes to the sound choice, state 22.
     */
    private void updateSmsResult() {
        if (KeyInput.isPressed(20480)) {
            setState(22);
        } else if (KeyInput.isPressed(8192)) {
            setState(22);
        }
    }

    private void drawSmsResult(Graphics graphics) {
    }

    public void keyPressed(int keyCode) {
        if (disableEvents) {
            return;
        }
        // The raw code is kept in lastKeyCode for the purchase screen, which reads keys itself
        // and consumes each one.
        // The rest of the game uses the mapped bit.
        int keyBit = KeyInput.mapKeyCode(keyCode);
        lastKeyCode = keyCode;
        lastKeyValue = keyCode;
        pressKey(keyBit);
    }

    /**
     * Sets the key's bit and sends the whole mask to KeyInput. It is static, so touch handling and
     * other code can press keys too.
     */
    public static void pressKey(int keyBit) {
        KeyInput.keyBits |= keyBit;
        if (Debug.traceKeys) {
            System.out.print("press -----> ");
        }
        KeyInput.sendKeys(KeyInput.keyBits);
    }

    /**
     * Also clears lastKeyCode, so a released key is not read by the purchase screen.
     */
    public void keyReleased(int keyCode) {
        if (disableEvents) {
            return;
        }
        lastKeyCode = 0;
        releaseKey(KeyInput.mapKeyCode(keyCode));
    }

    /**
     * Clears only this key's bit; other held keys stay set.
     */
    public static void releaseKey(int keyBit) {
        KeyInput.keyBits &= ~keyBit;
        if (Debug.traceKeys) {
            System.out.print("release <----- ");
        }
        KeyInput.sendKeys(KeyInput.keyBits);
    }

    /**
     * Stores the touch point and turns it into key presses.
     */
    public void pointerPressed(int x, int y) {
        lastPointerX = x;
        lastPointerY = y;
        handlePointer(x, y);
    }

    /**
     * Clears every key bit, so a key pressed by a touch stays held until the finger lifts.
     */
    public void pointerReleased(int x, int y) {
        lastPointerX = x;
        lastPointerY = y;
        KeyInput.clearKeys();
    }

    // Translates touch positions into the matching key presses for the current state.
    public void handlePointer(int x, int y) {
        // Hit boxes are arrays of left, top, right, bottom; for example {200, 280, 240, 320} is
        // the 40 px square at the bottom-right. Codes 48 to 57, 35 and 42 are the MIDP keypad
        // codes for 0 to 9, # and *; codes 6 and 7 are sent for touches on the left and right
        // label corners.
        if (!fullGameRequired && !trialEnded) {
            if (pauseRequested) {
                if (TextRenderer.hitTest(x, y, new short[]{200, 280, 240, 320})) {
                    keyPressed(7);
                } else if (TextRenderer.hitTest(x, y, new short[]{0, 280, 40, 320})) {
                    keyPressed(6);
                }
                return;
            }
            // An open box takes every touch: its left button area sends 6, its right one 7.
            if (dialogShown) {
                if (TextRenderer.hitTest(x, y, new short[]{0, 193, 65, 233})) {
                    keyPressed(6);
                } else if (TextRenderer.hitTest(x, y, new short[]{175, 193, 240, 233})) {
                    keyPressed(7);
                }
                return;
            }
            switch (currentState) {
                case 2:
                    if (backPromptOpen) {
                        if (TextRenderer.hitTest(x, y, new short[]{175, 193, 240, 233})) {
                            keyPressed(7);
                        } else if (TextRenderer.hitTest(x, y, new short[]{0, 193, 50, 233})) {
                            keyPressed(6);
                        }
                        return;
                    }
                    if (confirmDelete) {
                        if (TextRenderer.hitTest(x, y, new short[]{0, 193, 65, 233})) {
                            keyPressed(6);
                            break;
                        }
                        if (TextRenderer.hitTest(x, y, new short[]{175, 193, 240, 233})) {
                            keyPressed(7);
                        }
                        break;
                    }
                    // During the intro, the bottom-right corner sends the # code.
                    if (introOpen && TextRenderer.hitTest(x, y, new short[]{200, 280, 240, 320})) {
                        keyPressed(35);
                    }
                    // The bottom band is split in three: the middle sends keypad 5, the left 4,
                    // the right 6.
                    if (TextRenderer.hitTest(x, y, new short[]{81, 270, 159, 330})) {
                        keyPressed(53);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{0, 270, 80, 330})) {
                        keyPressed(52);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{160, 270, 240, 330})) {
                        keyPressed(54);
                    }
                    break;
                case 4: {
                    // Play: the hint bar at the bottom, centred by the width of the tishi image,
                    // is tested first, then the touch's place around the hero's screen position
                    // picks a keypad code; the first match wins.
                    short barX = (short) ((240 - tishiImage.getWidth()) / 2);
                    int iconSize = 25;
                    short uiWidth = (short) iconImages[3].getWidth();
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (barX - iconSize), 280, (short) (barX + 50), 320})) {
                        keyPressed(6);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (barX + tishiImage.getWidth() - 50), 280, (short) (barX + tishiImage.getWidth() + iconSize), 320})) {
                        keyPressed(7);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (barX + 70), 280, (short) (barX + 70 + iconSize), 320})) {
                        keyPressed(42);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (barX + 70 + iconSize), 280, (short) (barX + 70 + iconSize * 2), 320})) {
                        keyPressed(55);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (uiWidth - 70), 0, uiWidth, 40})) {
                        keyPressed(48);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (barX + 70 + iconSize * 2), 280, (short) (barX + 70 + iconSize * 3), 320})) {
                        keyPressed(57);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (barX + 70 + iconSize * 3), 280, (short) (barX + 70 + iconSize * 4), 320})) {
                        keyPressed(35);
                        break;
                    }
                    // Around the hero at screen (px, py): a box 50 px wide from 70 px above to 10
                    // px below sends 5, left of it 4, right of it 6, straight above 2, below 8,
                    // and the upper corners 1 and 3. With the hero at (120, 200), the centre box
                    // spans x 95 to 145 and y 130 to 210.
                    if (x > (playerActor.posX >> 8) - Stage.stageX - 25 && x < (playerActor.posX >> 8) - Stage.stageX + 25
                            && y > (playerActor.posY >> 8) - Stage.stageY - 70 && y < (playerActor.posY >> 8) - Stage.stageY + 10) {
                        keyPressed(53);
                        break;
                    }
                    if (x < (playerActor.posX >> 8) - Stage.stageX - 25 && y > (playerActor.posY >> 8) - Stage.stageY - 70
                            && y < (playerActor.posY >> 8) - Stage.stageY + 10) {
                        keyPressed(52);
                        break;
                    }
                    if (x > (playerActor.posX >> 8) - Stage.stageX + 25 && y > (playerActor.posY >> 8) - Stage.stageY - 60
                            && y < (playerActor.posY >> 8) - Stage.stageY + 10) {
                        keyPressed(54);
                        break;
                    }
                    if (x > (playerActor.posX >> 8) - Stage.stageX - 25 && x < (playerActor.posX >> 8) - Stage.stageX + 25
                            && y < (playerActor.posY >> 8) - Stage.stageY - 70) {
                        keyPressed(50);
                        break;
                    }
                    if (x > (playerActor.posX >> 8) - Stage.stageX - 25 && x < (playerActor.posX >> 8) - Stage.stageX + 25 && y > (playerActor.posY >> 8) - Stage.stageY) {
                        keyPressed(56);
                        break;
                    }
                    if (x < (playerActor.posX >> 8) - Stage.stageX - 25 && y < (playerActor.posY >> 8) - Stage.stageY + 10) {
                        keyPressed(49);
                        break;
                    }
                    if (x > (playerActor.posX >> 8) - Stage.stageX + 25 && y < (playerActor.posY >> 8) - Stage.stageY - 70) {
                        keyPressed(51);
                    }
                    break;
                }
                case 5:
                case 6:
                case 15:
                case 17:
                    // Any touch anywhere sends keypad 5.
                    if (TextRenderer.hitTest(x, y, new short[]{0, 0, 240, 320})) {
                        keyPressed(53);
                    }
                    break;
                case 7:
                    // Shop: the bottom-right 40 px corner of the frame sends 7, the bottom-left
                    // one 6.
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (menuRect[0] + menuRect[2] - 40), (short) (menuRect[1] + menuRect[3] - 40), (short) (menuRect[0] + menuRect[2]), (short) (menuRect[1] + menuRect[3])})) {
                        keyPressed(7);
                        return;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{menuRect[0], (short) (menuRect[1] + menuRect[3] - 40), (short) (menuRect[0] + 40), (short) (menuRect[1] + menuRect[3])})) {
                        keyPressed(6);
                        return;
                    }
                    for (int i = 0; i < shopItems.length; i++) {
                        // Row bands are lineHeight + 1 px tall and start at the frame top plus a
                        // quarter of its height, less half a band and 10 px. With the frame at y
                        // 98, height 124 and lineHeight 16, row 0 spans y 111 to 128 and row 1 y
                        // 128 to 145. A first tap on a row selects it, and a tap on the selected
                        // row confirms with 5.
                        if (y > menuRect[3] / 4 + menuRect[1] + i * (UiMetrics.lineHeight + 1) - (UiMetrics.lineHeight + 1) / 2 - 10 && y < menuRect[3] / 4 + menuRect[1] + (i + 1) * (UiMetrics.lineHeight + 1) - (UiMetrics.lineHeight + 1) / 2 - 10) {
                            if (menuCursor != i) {
                                menuCursor = i;
                            } else {
                                keyPressed(53);
                            }
                        }
                    }
                    break;
                case 8:
                case 22:
                case 23:
                    // The bottom corners, 50 px square, send 6 and 7.
                    if (TextRenderer.hitTest(x, y, new short[]{0, 270, 50, 320})) {
                        keyPressed(6);
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{190, 270, 240, 320})) {
                        keyPressed(7);
                    }
                    break;
                case 9:
                case 10:
                    // Help and about: the corners send 7 and 6, and two boxes around the page
                    // marks at the bottom centre send keypad 4 and 6.
                    if (TextRenderer.hitTest(x, y, new short[]{200, 290, 240, 320})) {
                        keyPressed(7);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{0, 280, 40, 320})) {
                        keyPressed(6);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{90, 270, 120, 320})) {
                        keyPressed(52);
                        break;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{120, 270, 150, 320})) {
                        keyPressed(54);
                    }
                    break;
                case 16:
                    if (TextRenderer.hitTest(x, y, new short[]{0, 0, 240, 320})) {
                        keyPressed(53);
                    }
                    break;
                case 18:
                    // Choice dialog: two fixed rows. A tap selects a row, and a second tap on the
                    // selected row confirms with 5.
                    if (TextRenderer.hitTest(x, y, new short[]{150, 130, 248, 160})) {
                        if (selectedLine == 0) {
                            keyPressed(53);
                        } else {
                            selectedLine = 0;
                        }
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{150, 161, 248, 200})) {
                        if (selectedLine == 1) {
                            keyPressed(53);
                            break;
                        }
                        selectedLine = 1;
                    }
                    break;
                case 20:
                    TownScene.handleTouch(x, y);
                    break;
                case 24:
                    SmsPurchase.handlePointer(x, y);
                    break;
                case 27:
                    SmsPurchase.handleTouchKeys(x, y);
                    break;
                case 28:
                    if (TextRenderer.hitTest(x, y, new short[]{(short) (menuRect[0] + menuRect[2] - 40), (short) (menuRect[1] + menuRect[3] - 40), (short) (menuRect[0] + menuRect[2]), (short) (menuRect[1] + menuRect[3])})) {
                        keyPressed(7);
                        return;
                    }
                    if (TextRenderer.hitTest(x, y, new short[]{menuRect[0], (short) (menuRect[1] + menuRect[3] - 40), (short) (menuRect[0] + 40), (short) (menuRect[1] + menuRect[3])})) {
                        keyPressed(6);
                        return;
                    }
                    for (int i = 0; i < SmsPurchase.selectedNames.length; i++) {
                        if (y > menuRect[3] / 4 + menuRect[1] + i * (UiMetrics.lineHeight + 1) - (UiMetrics.lineHeight + 1) / 2 - 10 && y < menuRect[3] / 4 + menuRect[1] + (i + 1) * (UiMetrics.lineHeight + 1) - (UiMetrics.lineHeight + 1) / 2 - 10) {
                            if (menuCursor != i) {
                                menuCursor = i;
                            } else {
                                keyPressed(53);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // With a trial flag set, any touch sends keypad 5, which paint takes as any key.
        keyPressed(53);
    }

    /**
     * Frame loop of the thread the constructor starts: polls input, repaints and waits for the
     * paint to finish, then yields until 50 ms have passed since the frame began. A frame longer
     * than 50 ms starts the next one at once.
     */
    public void run() {
        long frameDeadline = 0;
        while (running) {
            frameDeadline = System.currentTimeMillis() + 50;
            lastFrameTime = System.currentTimeMillis();
            KeyInput.poll();
            repaint();
            serviceRepaints();
            while (frameDeadline > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            quitApp();
        }
    }

    /**
     * Asks the MIDlet to destroy itself unconditionally.
     */
    public static void quitApp() {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Draws text centred on x, with its bottom on the lower screen edge.
     */
    public static void drawSoftKey(Graphics graphics, String text, int x, int textColor, int backgroundColor) {
        TextRenderer.drawText(graphics, text, x, 320, 33, textColor, backgroundColor);
    }

    /**
     * Leaves the game for the title, as the town settings' return to the main menu does; with
     * save, it first saves the game for Continue (Config.save).
     */
    public static void resetGame(boolean save) {
        // Saving first snapshots the carried actors of this map, as leaving it for another does.
        if (save && playerActor != null) {
            if (GameData.actorData != null && actorSlot != null) {
                saveActorStates();
                savePersistentActors(mapId);
            }
            playerActor.saveTo(playerData);
            Config.save(playerData);
        }
        releaseMapData(true);
        setState(2);
    }

    /**
     * Also resets the clip to the whole 240 x 320 screen, which many draw methods narrow, so
     * drawing after it starts unclipped.
     */
    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    // Performs one loading step; specific steps load the map, animations and scripts.
    private static int runLoadStepInner() {
        long freeMemory = 0L;
        // Step 1 frees the previous map's data and, unless there was none, loads and binds the
        // animation list of prevMapId.
        if (loadProgress == 1) {
            if (loadProgress == 1) {
                releaseMapData(true);
                if (prevMapId != -1) {
                    mapAnimData = Animation.load(prevMapId);
                    Animation.bindAll(mapAnimData, GameData.animationSets, GameData.animationImages);
                }
                System.gc();
            }
        } else if (loadProgress == 15) {
            // Step 15 reads the map from /bin/map.bin, builds the scene on it and loads the map's
            // scripts; the printout is the memory this used, roughly in kilobytes.
            freeMemory = Runtime.getRuntime().freeMemory();
            MapLoader loader = MapLoader.getInstance();
            loader.load(mapId, "/bin/map.bin");
            mapScene = new MapScene(loader);
            System.out.println(new StringBuffer().append("Map Mem  :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
            Flags.loadScripts(mapId);
        } else if (loadProgress == 25) {
            // Maps 0 and 1 get sprite type -1; later maps pick 11 or 0 by script variable 23,
            // which loadCommonImages also uses to choose the role picture.
            int spriteType = mapId < 2 ? -1 : Flags.vars[23] == 0 ? 11 : 0;
            animSetIds = Animation.load(mapId, spriteType);
        } else if (loadProgress == 59) {
            freeMemory = Runtime.getRuntime().freeMemory();
            // This uses animSetIds from step 25, so the two steps must stay in this order.
            Animation.loadFromFile("/bin/animation.bin", animSetIds, GameData.animationSets, GameData.animationImages);
            Animation.loadImages(GameData.animationImages);
            loadProgress = 59;
            System.out.println(new StringBuffer().append("Animation Mem  :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else if (loadProgress == 80) {
            freeMemory = Runtime.getRuntime().freeMemory();
            // Step 80 loads the map's scenes and prepares the scene buffer.
            gameData.loadScenes(mapId);
            MapScene.prepareBuffer(mapId);
            System.out.println(new StringBuffer().append("Scenes+Script Mem  :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else if (loadProgress == 100) {
        }
        // Every call counts one step, whether it did work or not, so 100 calls bring loadProgress
        // to 100.
        loadProgress++;
        return loadProgress;
    }

    /**
     * True if any bit of flag is set in GameData.featureFlags.
     */
    public static boolean hasFlag(byte flag) {
        return (GameData.featureFlags & flag) != 0;
    }

    /**
     * Drops everything tied to the current map: effects, actor records and slots, map data, event
     * tables and scripts, and TownScene.itemSprite, and with deep also the animations. actorSlot
     * stays null until enterMap rebuilds it.
     */
    public static void releaseMapData(boolean deep) {
        Effects.clear();
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlot = null;
        actorMask = null;
        if (mapScene != null) {
            MapScene.data.release(deep);
        }
        releaseAllRes(deep);
        GameData.eventLengths = null;
        GameData.eventActorCounts = null;
        GameData.eventActors = null;
        GameData.eventScripts = null;
        // Event state goes back to none.
        eventIndex = -1;
        eventStep = -1;
        eventActor = -1;
        Flags.scriptData = null;
        Flags.eventData = null;
        Flags.dialogTexts = null;
        if (TownScene.itemSprite != null) {
            TownScene.itemSprite.release();
            TownScene.itemSprite = null;
        }
        System.gc();
    }

    /**
     * Releases and clears each animation set and image and drops the map loader cache; a shallow
     * call does nothing.
     */
    public static void releaseAllRes(boolean deep) {
        if (!deep) {
            return;
        }
        for (int i = 0; i < GameData.animationSetCount; i++) {
            if (GameData.animationSets[i] != null) {
                GameData.animationSets[i].release();
                GameData.animationSets[i] = null;
            }
        }
        for (int i = 0; i < GameData.animationImages.length; i++) {
            if (GameData.animationImages[i] != null) {
                GameData.animationImages[i].release();
                GameData.animationImages[i] = null;
            }
        }
        MapLoader.cache = null;
    }

    /**
     * Reads the KIND field of the actor's record in the flat GameData.actorData array, where
     * actorOffsets gives the start of each record; -1 for a negative id.
     */
    public static short getActorKind(int actorIdx) {
        if (actorIdx < 0) {
            return -1;
        } else {
            return GameData.actorData[PlayerStats.KIND + GameData.actorOffsets[actorIdx]];
        }
    }

    /**
     * Maps the actor's kind through GameData.actorKinds and keeps it for the next spawn with a
     * negative id.
     */
    public static void setPendingKind(int actorIdx) {
        pendingActorKind = GameData.actorKinds[getActorKind(actorIdx)];
    }

    /**
     * Takes the head of the free list, lets prepareActorSlot pick the object class for the actor's
     * kind, and asks that object to spawn. Only on success does the slot move from the free list
     * to the head of the active list and, for a non-negative id, into actorSlot. A negative id
     * spawns an actor tied to no map record, of kind pendingActorKind.
     */
    public static PlayerStats spawnActor(int actorId, boolean configOnly) {
        Debug.check(actorFree >= 0, "No available actor shells!");
        Debug.check(actorId < 0 || actorSlot[actorId] < 0, new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short slot = (short) actorFree;
        prepareActorSlot(actorId, slot, configOnly);
        if (slot < 0) {
            return null;
        }
        if (actors[slot].spawn(slot, actorId, configOnly)) {
            if (actorId >= 0) {
                actorSlot[actorId] = slot;
            }
            // Unlinks the slot from the front of the free list, then pushes it onto the front of
            // the active list, fixing the back links of both neighbours.
            actorFree = actorNext[slot];
            if (actorFree >= 0) {
                actorPrev[actorFree] = -1;
            }
            actorNext[slot] = actorHead;
            if (actorHead >= 0) {
                actorPrev[actorHead] = slot;
            }
            actorHead = slot;
            Debug.onActorAdded();
            return actors[slot];
        } else {
            return null;
        }
    }

    /**
     * Replaces the object in the slot with one matching the actor's kind. Kinds 2, 3, 5, 6, 13,
     * 15, 16 and 100 get a ShellActor, 30 a tinted ShellActor, and 4, 12, 21 and 22 a tinted
     * NpcActor; any other kind keeps the object already there.
     */
    public static final void prepareActorSlot(int actorId, int slot, boolean configOnly) {
        int actorKindIndex = 0;
        // Without configOnly, a negative id keeps the existing object and leaves pendingActorKind
        // set.
        if (!(actorId >= 0 || configOnly)) {
            return;
        }
        if (actorId >= 0) {
            // A record with bit 0x02 set keeps its existing object unless configOnly is set.
            if ((GameData.actorData[PlayerStats.FLAGS + GameData.actorOffsets[actorId]] & 0x02) != 0 && !configOnly) {
                return;
            }
            actorKindIndex = GameData.actorKinds[GameData.actorData[PlayerStats.KIND + GameData.actorOffsets[actorId]]];
        } else {
            actorKindIndex = pendingActorKind;
        }
        if (actorKindIndex < 0) {
            return;
        }
        switch (actorKindIndex) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 13:
            case 15:
            case 16:
                actors[slot] = new ShellActor();
                break;
            case 4:
                actors[slot] = new NpcActor();
                actors[slot].tint = 16729344;
                break;
            case 12:
                actors[slot] = new NpcActor();
                actors[slot].tint = 0xFF00FF;
                break;
            case 21:
            case 22:
                actors[slot] = new NpcActor();
                actors[slot].tint = 16725815;
                break;
            case 30:
                actors[slot] = new ShellActor();
                actors[slot].tint = 16776960;
                break;
            case 100:
                actors[slot] = new ShellActor();
                break;
            default:
                break;
        }
        actors[slot].owner = -1;
        if (pendingActorKind >= 0) {
            pendingActorKind = -1;
        }
    }

    /**
     * Moves an active slot back to the front of the free list if its actor allows removal, and the
     * actor id loses its slot; otherwise the actor stays active and null is returned.
     */
    public static PlayerStats despawnActor(int slot) {
        int actorId = actors[slot].actorId;
        Debug.check(actorId < 0 || actorSlot[actorId] >= 0, new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        if (actors[slot].isRemovable()) {
            if (actorId >= 0) {
                actorSlot[actorId] = -1;
            }
            // Unlinking fixes the predecessor, or the list head when the slot was first, and the
            // back link of the successor.
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                actorHead = actorNext[slot];
            }
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            actorPrev[slot] = -1;
            actorNext[slot] = actorFree;
            if (actorFree >= 0) {
                actorPrev[actorFree] = (short) slot;
            }
            actorFree = (short) slot;
            Debug.activeActors--;
            if (Debug.enabled) {
                Debug.log(new StringBuffer().append(" -- _active_actors_count ").append(Debug.activeActors).toString());
            }
            return actors[slot];
        } else {
            return null;
        }
    }

    /**
     * Returns the active object for an actor id, spawning and activating it on demand with
     * configOnly, so event actors exist even when out of view.
     */
    public static PlayerStats getActor(int actorId) {
        if (actorSlot[actorId] < 0) {
            spawnActor(actorId, true).activate();
        }
        return actors[actorSlot[actorId]];
    }

    /**
     * Map, menu background, actors in depth order, and the HUD only in play.
     */
    public static void drawMapLayer(Graphics g) {
        mapScene.draw(g, Stage.stageX, Stage.stageY);
        Menu.drawBackground(g);
        drawActorsSorted(g);
        if (currentState == 4) {
            drawHud(g);
        }
    }

    /**
     * Resets the map counters at the start of a map.
     */
    public static void resetMapState() {
        mapReady = true;
        frameAccum = 0;
        cameraTime = 0;
        mapFrames = 0;
    }

    // Builds a list of visible actors ordered by depth, then draws it.
    public static void drawActorsSorted(Graphics graphics) {
        int head = -1;
        for (int idx = actorHead; idx >= 0; idx = actorNext[idx]) {
            int depth = actors[idx].depth;
            // A negative depth hides an actor. The others must pass testFlag(0x80000008), except
            // slot 0, which is always drawn.
            if (depth < 0) {
                continue;
            }
            if (!actors[idx].testFlag(0x80000008)) {
                if (idx != 0) {
                    continue;
                }
            }
            int cursor = head;
            int prev = -1;
            // Inserts before the first entry of equal or greater depth, so higher depths draw
            // later, on top, and among equal depths the actor visited later draws first. For
            // example, depths 5, 3, 5 visited in that order draw as 3, the second 5, the first 5.
            while (cursor >= 0 && actors[cursor].depth < depth) {
                prev = cursor;
                cursor = drawNext[cursor];
            }
            if (prev < 0) {
                head = idx;
            } else {
                drawNext[prev] = idx;
            }
            drawNext[idx] = cursor;
        }
        // drawCursor is left at -1 once drawing ends.
        for (drawCursor = head; drawCursor >= 0; drawCursor = drawNext[drawCursor]) {
            actors[drawCursor].draw(graphics);
            mapScene.notePlayerPosition(actors[drawCursor]);
        }
    }

    /**
     * One map update: actors, then either the running event or the stage lock, then the view.
     */
    public static void updateMapView() {
        updateActorFrame();
        if (eventIndex >= 0) {
            updateEvent();
        } else if (currentState == 17) {
            Stage.setLocked(false);
        } else {
            // Outside events and camera pans, the stage is locked while no battle is running.
            Stage.setLocked(Flags.battleCount <= 0);
        }
        mapScene.setView(Stage.stageX, Stage.stageY, refreshView);
        refreshView = false;
    }

    /**
     * Fills all 80 slots with fresh PlayerStats and puts the reused hero in slot 0, with its
     * animation cleared.
     */
    private static void initActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new PlayerStats();
            if (actors[i].anim != null) {
                actors[i].anim.release();
                actors[i].anim = null;
            }
        }
        if (playerActor == null) {
            playerActor = new TileActor();
        }
        playerActor.anim = null;
        actors[0] = playerActor;
    }

    /**
     * Chains slots 0 to 79 into the free list in order and empties the active list.
     */
    private static void initActorLinks() {
        if (Debug.enabled) {
            Debug.activeActors = 0;
        }
        for (int i = 0; i < 80; i++) {
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actors[i].owner = -1;
        }
        actorPrev[0] = -1;
        actorNext[79] = -1;
        actorHead = -1;
        actorFree = 0;
    }

    /**
     * Two passes each frame: first every map actor is spawned or despawned by whether it should be
     * active, then each active actor gets the update the current mode needs.
     */
    private static void updateActorFrame() {
        long visibleMask = actorMaskOf(Stage.viewBounds);
        // An actor should be active if its record has bit 4 set, or if it shares a 512-unit cell
        // with the view and its bounds meet the view.
        for (int actorId = GameData.actorCount - 1; actorId >= 0; actorId--) {
            short flags = GameData.actorData[PlayerStats.FLAGS + GameData.actorOffsets[actorId]];
            boolean forceActive = (flags & 4) == 4;
            boolean maskMatch = (actorMask[actorId] & visibleMask) != 0L;
            boolean inView = TextRenderer.intersects(Stage.viewBounds, readActorBounds(actorId, PlayerStats.boundsBuffer));
            boolean desiredActive = forceActive || (maskMatch && inView);
            short slot = actorSlot[actorId];
            if (desiredActive) {
                PlayerStats actor;
                if (slot < 0 && (actor = spawnActor(actorId, false)) != null) {
                    actor.activate();
                }
            } else if (!desiredActive) {
                PlayerStats actor;
                if (slot >= 0 && (actor = despawnActor(slot)) != null) {
                    actor.deactivate();
                }
                // A record with both 0x40 and 0x02 set loses 0x02 when it leaves, so
                // prepareActorSlot gives it a fresh object on its next spawn.
                if ((flags & 0x42) == 66) {
                    PlayerStats.setActorField(actorId, (short) PlayerStats.FLAGS, flags & ~2);
                }
            }
        }
        boolean isEventActive = eventStep >= 0 && eventIndex >= 0;
        for (int idx = actorHead; idx >= 0; idx = drawCursor) {
            drawCursor = actorNext[idx];
            PlayerStats actor = actors[idx];
            // Event participants only act and sync their position, battle actors tick and fight,
            // and timed actors run their timed update.
            if (isEventActive && actor.eventSlot >= 0) {
                actor.tick();
                actor.syncPos();
            } else if (Flags.battleCount > 0 && actor.active && currentState != 19) {
                actor.tick();
                actor.updateCombat();
                // When the battle has stopped and the current script is waiting, control goes to
                // state 16. The remaining actors wait until the next frame.
                if (!Flags.battleRunning() && Flags.current != null && Flags.current.waiting) {
                    setState(16);
                    return;
                }
            } else if (Flags.timerCount > 0 && actor.activeFlag && currentState != 19) {
                actor.updateTimed();
                if (!Flags.timerRunning() && Flags.current != null && Flags.current.waiting) {
                    setState(16);
                    return;
                }
            } else {
                // Frozen NpcActors skip their tick. The hero's hurt timer counts down each frame,
                // and updateHurt runs while the timer was still positive.
                if (!NpcActor.frozen || !(actor instanceof NpcActor)) {
                    if (actor == playerActor && playerActor.hurtTimer-- > 0) {
                        playerActor.updateHurt();
                    }
                    actor.tick();
                }
                // During a camera pan, only actors other than the hero get their post-update.
                if (currentState == 17) {
                    if (actor != playerActor) {
                        actor.postUpdate();
                    }
                } else {
                    // With a timer or battle running, reaching the hero here ends the pass and
                    // leaves later actors for the next frame; in state 16 the pass ends after the
                    // first actor that gets here.
                    if ((Flags.timerCount > 0 || Flags.battleCount > 0) && actor == playerActor) {
                        return;
                    }
                    actor.preUpdate();
                    actor.postUpdate();
                    if (currentState == 16) {
                        return;
                    }
                    // The camera follows Stage.stageFollow when it is set, else the hero when the
                    // hero is updated.
                    if (Stage.stageFollow != null) {
                        Stage.stageFollow.centerCamera();
                    } else if (playerActor == actor) {
                        playerActor.centerCamera();
                    }
                }
            }
        }
    }

    // Returns a bitmask of the 512-unit map cells covered by the given bounds.
    public static long actorMaskOf(short[] bounds) {
        // Bit row * rowMul + col stands for one 512-unit cell, counted row by row. For example,
        // with data.pixelWidth 1500, maxCellX is 2 and rowMul is 3, so bounds from x 600 to 1100 on row
        // 0 set bits 1 and 2 and give 6. Each cell gets its own bit only on maps of at most 64
        // cells, since Java masks a long shift count to six bits.
        long visibleMask = 0L;
        int maxCellX = MapScene.data.pixelWidth - 1 >> 9;
        int maxCellY = MapScene.data.pixelHeight - 1 >> 9;
        // Bounds are clamped to the map: the ends to the last cell, the starts to 0.
        int endX = bounds[2] >> 9;
        if (endX > maxCellX) {
            endX = maxCellX;
        }
        int endY = bounds[3] >> 9;
        if (endY > maxCellY) {
            endY = maxCellY;
        }
        int startY = bounds[1] >> 9;
        if (startY < 0) {
            startY = 0;
        }
        int startX = bounds[0] >> 9;
        if (startX < 0) {
            startX = 0;
        }
        int rowMul = maxCellX + 1;
        long cellMask = 1L << (startY * rowMul);
        for (int row = startY; row <= endY; row++) {
            for (int col = startX; col <= endX; col++) {
                visibleMask |= cellMask << col;
            }
            cellMask <<= rowMul;
        }
        return visibleMask;
    }

    /**
     * Copies the four bound values at field 10 of the actor's record into dest and returns it.
     * Callers pass the shared PlayerStats.boundsBuffer, so the result must be used before the next
     * call.
     */
    public static short[] readActorBounds(int actorId, short[] dest) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, dest, 0, 4);
        return dest;
    }

    /**
     * Returns the first event whose actor list holds the id, or -1.
     */
    public static int findEventIndex(int actorId) {
        for (int mapIndex = 0; mapIndex < GameData.eventCount; mapIndex++) {
            for (int j = 0; j < GameData.eventActorCounts[mapIndex]; j++) {
                if (GameData.eventActors[mapIndex][j] == actorId) {
                    return mapIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Clears the event slot of every active actor, then fetches each actor the event lists,
     * spawning it if needed, and numbers it by its place in the list with phase 0. eventIndex and
     * eventActorObj must be set beforehand.
     */
    public static void startEvent() {
        for (int index = actorHead; index >= 0; index = actorNext[index]) {
            actors[index].eventSlot = -1;
        }
        eventStep = 0;
        eventTimer = 0;
        for (int i = 0; i < GameData.eventActorCounts[eventIndex]; i++) {
            PlayerStats actor = getActor(GameData.eventActors[eventIndex][i]);
            actor.eventSlot = i;
            actor.eventPhase = 0;
            actor.syncPos();
        }
        if (eventActorObj.getFieldOrStat(16399) != 0 && eventActorObj.getFieldOrStat(16399) == 1) {
        }
    }

    /**
     * Ends the event and disables the owning actor's object if it is active. If the hero took
     * part, it clears the hero's event state, sets action 0, keeps only bits 0x300000FF of its
     * state flags and sets 0x40400000.
     */
    public static void endEvent() {
        eventIndex = -1;
        eventStep = -1;
        eventTimer = -1;
        short slot = actorSlot[eventActor];
        if (slot >= 0) {
            actors[slot].setEnabled(false);
        }
        eventActor = -1;
        eventActorObj = null;
        if (playerActor.eventSlot >= 0) {
            playerActor.clearEventState();
            playerActor.setAction(0, -1, true);
            playerActor.stateFlags &= 0x300000FF;
            playerActor.setFlag(0x40400000);
        }
    }

    /**
     * Fast-forwards: runs map updates in a loop within one frame until the event ends.
     */
    public static void skipEvent() {
        while (eventIndex >= 0 && eventStep >= 0) {
            updateMapView();
        }
    }

    /**
     * SOFT_LEFT skips only events whose owner has field 16399 at 0, and only when an event was
     * running at the start of the frame.
     */
    public static void checkSkip(boolean inEvent) {
        if (eventActorObj != null && eventActorObj.getFieldOrStat(16399) == 0 && inEvent && KeyInput.isPressed(KeyInput.SOFT_LEFT)) {
            skipEvent();
        }
    }

    /**
     * Called each frame while eventIndex is set; the first call only starts the event.
     */
    public static void updateEvent() {
        if (eventStep < 0) {
            startEvent();
            return;
        }
        // Smooth mode moves one step every third frame, with the timer counting frames; otherwise
        // it moves a step each frame, with the timer counting in threes. A 30-step event lasts 90
        // frames smooth and 30 otherwise, and eventTimer ends near 90 both ways.
        if (Menu.smoothEvents) {
            eventTimer++;
            if (eventTimer % 3 == 0) {
                eventStep++;
            }
        } else {
            eventTimer += 3;
            eventStep++;
        }
        // After the last step the event ends, and from state 19 the previous screen returns.
        if (eventStep >= GameData.eventLengths[eventIndex]) {
            endEvent();
            if (currentState == 19) {
                setState(prevState);
            }
        } else if (eventActorObj.getFieldOrStat(16399) != 2 && eventActorObj.getFieldOrStat(16399) != 1) {
            // With owner field 16399 other than 1 or 2, the view focuses on the owner, and the
            // stage stays locked while the owner's phase is 0.
            Stage.focusX = eventActorObj.posX >> 8;
            Stage.focusY = eventActorObj.posY >> 8;
            if (eventActorObj.eventPhase == 0) {
                Stage.setLocked(true);
            } else {
                Stage.setLocked(false);
            }
        } else {
            // For 2 the stage is locked; for 1 it is locked and the camera also centres on the
            // hero.
            Stage.setLocked(true);
            if (eventActorObj.getFieldOrStat(16399) == 1) {
                playerActor.centerCamera();
            }
        }
    }

    /**
     * Map change through an exit: stores where the player arrives and whether the script resumes,
     * writes the state of this map's actors into their records and serialCache, then loads destMap
     * in mode 2.
     */
    public static void enterMapWith(int destMap, int tileX, int tileY, int entry, boolean resume) {
        returnTileX = tileX;
        returnTileY = tileY;
        returnEntry = entry;
        resumeScript = resume;
        saveActorStates();
        savePersistentActors(mapId);
        startMode = 2;
        loadMap(destMap);
    }

    /**
     * Remembers the map being left for loader step 1 and opens the loading screen, which loads
     * destMap.
     */
    public static void loadMap(int destMap) {
        prevMapId = mapId;
        mapId = destMap;
        setState(3);
    }

    /**
     * Copies the live flags, position (fixed point shifted down to pixels), speed and direction of
     * each active actor that passes testFlag(0x80000014) back into its map record.
     */
    private static final void saveActorStates() {
        for (int i = actorHead; i >= 0; i = actorNext[i]) {
            PlayerStats actor = actors[i];
            if (actor == null || !actor.testFlag(0x80000014)) {
                continue;
            }
            PlayerStats.setActorField(actor.actorId, (short) PlayerStats.FLAGS, actor.stateFlags);
            PlayerStats.setActorField(actor.actorId, (short) PlayerStats.X, actor.posX >> 8);
            PlayerStats.setActorField(actor.actorId, (short) PlayerStats.Y, actor.posY >> 8);
            PlayerStats.setActorField(actor.actorId, (short) PlayerStats.SPEED, actor.speed);
            PlayerStats.setActorField(actor.actorId, (short) PlayerStats.DIR, actor.dir);
        }
    }

    /**
     * Serialises every actor whose record has bits 4 and 0x10 into serialCache under type 0 and
     * fromMapId: the record fields listed in fieldMap[0], then the stats listed in fieldMap[1]
     * when the actor is active. A later store for the same map and id replaces the earlier one.
     */
    public static final void savePersistentActors(int fromMapId) {
        for (int actorId = GameData.actorCount - 1; actorId >= 0; actorId--) {
            short flags = GameData.actorData[PlayerStats.FLAGS + GameData.actorOffsets[actorId]];
            boolean keep = (flags & 4) == 4 && (flags & 0x10) == 16;
            if (!keep) {
                continue;
            }
            byte[][] fieldMap = PlayerStats.getFieldMap();
            PlayerStats actor = actorSlot[actorId] >= 0 ? actors[actorSlot[actorId]] : null;
            if (fieldMap == null) {
                continue;
            }
            int recordFieldCount = fieldMap[0] == null ? 0 : fieldMap[0].length;
            int statFieldCount = fieldMap[1] == null ? 0 : fieldMap[1].length;
            short[] payload = new short[recordFieldCount + statFieldCount];
            int payloadIndex = 0;
            if (fieldMap[0] != null) {
                for (int k = 0; k < recordFieldCount; k++) {
                    // Field numbers are bytes read unsigned (& 0xFF) and used as offsets into the
                    // actor's record.
                    payload[payloadIndex++] = GameData.actorData[(fieldMap[0][k] & 0xFF) + GameData.actorOffsets[actorId]];
                }
            }
            if (fieldMap[1] != null && actor != null) {
                for (int k = 0; k < statFieldCount; k++) {
                    payload[payloadIndex++] = actor.stats[fieldMap[1][k]];
                }
            }
            storeSerial(0, fromMapId, actorId, payload);
        }
    }

    // Type in bits 30-31, map in bits 24-29, id in the low 24 bits.
    public static final int packKey(int type, int mapId, int actorId) {
        return ((type & 0x03) << 30) | ((mapId & 0x3F) << 24) | (actorId & 0xFFFFFF);
    }

    /**
     * The key is the packed int as decimal text, and put replaces any value stored under the same
     * key.
     */
    public static final void storeSerial(int type, int mapId, int actorId, short[] fields) {
        serialCache.put(String.valueOf(packKey(type, mapId, actorId)), fields);
    }

    /**
     * Applies cached type 0 entries whose map bits equal targetMap to this map's active actors,
     * reading values in the order savePersistentActors wrote them, so fieldMap must be the same at
     * save and at restore.
     */
    private static final void restoreSerial(int targetMap) {
        Enumeration keys = serialCache.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Keys of type 2 or 3 are negative ints; the masks below are applied after shifting,
            // so they still decode.
            int packed = Integer.parseInt(key);
            if (targetMap != ((packed >> 24) & 0x3F)) {
                continue;
            }
            int type = (packed >> 30) & 0x03;
            int actorId = packed & 0xFFFFFF;
            short[] stateFields = (short[]) serialCache.get(key);
            switch (type) {
                case 0: {
                    // An actor that is not active is logged and skipped, and its entry stays in
                    // the cache.
                    if (actorSlot[actorId] < 0) {
                        System.out.println(new StringBuffer().append("永久性对象没有全局激活，actorId = ").append(actorId).toString());
                        continue;
                    }
                    PlayerStats actorByKey = actors[actorSlot[actorId]];
                    if (actorByKey != null && actorByKey.testFlag(0x80000014)) {
                        byte[][] fieldMap = PlayerStats.getFieldMap();
                        if (fieldMap != null) {
                            int readIndex = 0;
                            if (fieldMap[0] != null) {
                                for (int k = 0; k < fieldMap[0].length; k++) {
                                    short value = stateFields[readIndex++];
                                    PlayerStats.setActorField(actorByKey.actorId, fieldMap[0][k], value);
                                    // Record fields that mirror object fields are copied to the
                                    // object too: positions back to 8-bit fixed point, and speed
                                    // and direction through their setters.
                                    if (fieldMap[0][k] == PlayerStats.FLAGS) {
                                        actorByKey.stateFlags = value;
                                    } else if (fieldMap[0][k] == PlayerStats.X) {
                                        actorByKey.posX = value << 8;
                                    } else if (fieldMap[0][k] == PlayerStats.Y) {
                                        actorByKey.posY = value << 8;
                                    } else if (fieldMap[0][k] == PlayerStats.SPEED) {
                                        actorByKey.speed = value;
                                        actorByKey.applySpeed(actorByKey.speed);
                                    } else if (fieldMap[0][k] == PlayerStats.DIR) {
                                        actorByKey.dir = value;
                                        actorByKey.applyDir(actorByKey.dir);
                                    }
                                }
                            }
                            // If the restored flags pass testFlag(0x80000080), the actor is
                            // disabled and its stats are not restored.
                            if (actorByKey.testFlag(0x80000080)) {
                                actorByKey.setEnabled(false);
                                continue;
                            }
                            if (fieldMap[1] != null) {
                                for (int k = 0; k < fieldMap[1].length; k++) {
                                    actorByKey.stats[fieldMap[1][k]] = stateFields[readIndex++];
                                }
                            }
                            System.out.println(new StringBuffer().append("更改对象，actorID = ").append(actorByKey.actorId).toString());
                        }
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Loads each HUD image only if it is missing, so repeated calls cost little. The role picture
     * is loaded only for maps 2 and later, chosen by script variable 23.
     */
    public static void loadCommonImages() {
        if (iconImages == null) {
            iconImages = new Image[4];
        }
        if (arrowImage == null) {
            arrowImage = TextRenderer.loadImage("xiaojiantou");
        }
        if (smallNumImage == null) {
            smallNumImage = TextRenderer.loadImage("smallnum");
        }
        if (goldImage == null) {
            goldImage = TextRenderer.loadImage("gold");
        }
        if (goldNumImage == null) {
            goldNumImage = TextRenderer.loadImage("goldnum");
        }
        if (iconImages[0] == null) {
            iconImages[0] = TextRenderer.loadImage("hp");
        }
        if (iconImages[1] == null) {
            iconImages[1] = TextRenderer.loadImage("mp");
        }
        if (iconImages[2] == null) {
            iconImages[2] = TextRenderer.loadImage("exp");
        }
        if (iconImages[3] == null) {
            iconImages[3] = TextRenderer.loadImage("ui");
        }
        if (roleImage == null && mapId >= 2) {
            roleImage = TextRenderer.loadImage(Flags.vars[23] != 0 ? "roleman" : "rolewomen");
        }
    }

    /**
     * Drops the four HUD bar images and the role picture; the arrow, number and gold images stay
     * loaded.
     */
    public static void releaseCommonImages() {
        if (iconImages == null) {
            return;
        }
        for (int i = 0; i < iconImages.length; i++) {
            if (iconImages[i] != null) {
                iconImages[i] = null;
            }
        }
        roleImage = null;
    }

    /**
     * Play HUD for maps 2 and later: focus marker and overlays, the hint bar, then the bars,
     * frame, numbers, map name and gold.
     */
    public static void drawHud(Graphics g) {
        if (mapId < 2) {
            return;
        }
        mapScene.drawFocusMarker(Stage.focusX, Stage.focusY, g);
        mapScene.drawOverlay(g);
        if (showOverlay) {
            mapScene.drawWholeMap(g);
        }
        g.drawImage(tishiImage, 120, 320, 33);
        int barHeight = 7;
        if (iconImages[3] != null) {
            int hpX = 51;
            int mpX = 51;
            int expX = 51;
            int hpY = 3;
            int mpY = 17;
            int expY = 28;
            int hpWidth = 111;
            int mpWidth = 89;
            int expWidth = 89;
            int nameY = 62;
            // Each bar image is clipped to the filled share of its width: 50 of 200 hp shows 111 *
            // 50 / 200 = 27 px. The exp bar uses stats 35 over stats 11.
            g.setClip(hpX, hpY, hpWidth * playerActor.stats[0] / playerActor.stats[1], barHeight + 1);
            g.drawImage(iconImages[0], hpX, hpY, 0);
            g.setClip(mpX, mpY, mpWidth * playerActor.stats[2] / playerActor.stats[3], barHeight);
            g.drawImage(iconImages[1], mpX, mpY, 0);
            g.setClip(expX, expY, expWidth * playerActor.stats[35] / playerActor.stats[11], barHeight);
            g.drawImage(iconImages[2], expX, expY, 0);
            g.setClip(0, 0, 240, 320);
            // The role picture and frame are drawn after the bars, over them.
            g.drawImage(roleImage, 0, 0, 20);
            g.drawImage(iconImages[3], 0, 0, 20);
            TextRenderer.drawImageText(g, smallNumImage, new StringBuffer().append(playerActor.stats[0]).append("/").append(playerActor.stats[1]).toString(), hpX + (hpWidth >> 1), hpY, 17, 16);
            TextRenderer.drawImageText(g, smallNumImage, new StringBuffer().append(playerActor.stats[2]).append("/").append(playerActor.stats[3]).toString(), mpX + (mpWidth >> 1), mpY, 17, 16);
            TextRenderer.drawImageText(g, smallNumImage, playerActor.expLabel, mpX + (mpWidth >> 1), expY - 1, 17, 16);
            // The map name is right-aligned (anchor 24) to the right edge of the frame image.
            TextRenderer.drawText(g, mapNames[mapId].trim(), iconImages[3].getWidth(), nameY, 24, 16423514, 4473157);
            g.drawImage(goldImage, 5, nameY + 3, 20);
            TextRenderer.drawImageText(g, goldNumImage, new StringBuffer().append(playerActor.gold).append("").toString(), 27, nameY + 6, 20, 10);
        }
    }

    /**
     * New-game reset: clears script variables of every non-zero type, sets every quest back to
     * state 0 with no progress, and empties the carried actor cache.
     */
    public static void clearSession() {
        for (int i = 0; i < Flags.vars.length; i++) {
            if (Flags.varTypes[i] != 0) {
                Flags.vars[i] = 0;
            }
        }
        for (int i = 0; i < QuestEntry.entries.length; i++) {
            if (QuestEntry.entries[i] != null) {
                QuestEntry.entries[i].state = 0;
                QuestEntry.entries[i].progress = 0;
            }
        }
        serialCache.clear();
    }

    /**
     * Exit hook of state 20: clears the equipment sprite and asks for garbage collection.
     */
    private static void cleanTown() {
        TownScene.clearEquipSprite();
        System.gc();
    }

    private static void updateTown() {
        TownScene.processCurrentScene();
    }

    /**
     * Draws the town menus over the map view.
     */
    private static void drawTown(Graphics graphics) {
        fillScreen(graphics, 0);
        mapScene.draw(graphics, Stage.stageX, Stage.stageY);
        TownScene.paintScene(graphics);
    }

    private static void initTown() {
        TownScene.stopSound();
    }

    public void showNotify() {
    }

    /**
     * When the canvas is hidden, music stops and, except on the purchase screen, the game pauses
     * until SOFT_RIGHT is pressed on the pause screen.
     */
    public void hideNotify() {
        if (currentState != 24) {
            pauseRequested = true;
        }
        SoundPlayer.stop();
    }

    /**
     * Entry hook of state 14: selects the chapter's quest list, puts the selection on the first
     * row and opens the detail and list windows.
     */
    private static void enterChapter() {
        KeyInput.clearKeys();
        currentChapter = QuestGroup.chapters[chapterNo - 1];
        chapterRef = currentChapter;
        chapterIndex = 0;
        chapterSub = 0;
        chapterCount = currentChapter.count;
        Menu.dialogWindow = Menu.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, Menu.windowStyle, 3);
        // detailScrollY is the scroll offset of the detail text and starts at the box
        // height.
        detailScrollY = rewardRect[4];
        Menu.choiceWindow = Menu.openWindow(listRect[1], listRect[2], listRect[3], listRect[4], 6, Menu.windowStyle, 3);
    }

    /**
     * Exit hook of state 14: closes both windows.
     */
    private static void leaveChapter() {
        KeyInput.clearKeys();
        Menu.closeWindow(Menu.dialogWindow);
        Menu.closeWindow(Menu.choiceWindow);
    }

    private static void updateChapter() {
        // Popups close on FIRE. Closing the accept text or the reward message reopens the detail
        // and list windows; the finish text leads to the reward message, and the reward is given
        // when that message closes.
        if (acceptTextOpen) {
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                acceptTextOpen = false;
                Menu.closeWindow(Menu.popupWindow);
                Menu.dialogWindow = Menu.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, Menu.windowStyle, 3);
                Menu.choiceWindow = Menu.openWindow(listRect[1], listRect[2], listRect[3], listRect[4], 6, Menu.windowStyle, 3);
            }
        } else if (finishTextOpen) {
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                finishTextOpen = false;
                rewardMsgOpen = true;
            }
        } else if (rewardMsgOpen) {
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                rewardMsgOpen = false;
                Menu.closeWindow(Menu.popupWindow);
                Menu.dialogWindow = Menu.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, Menu.windowStyle, 3);
                Menu.choiceWindow = Menu.openWindow(listRect[1], listRect[2], listRect[3], listRect[4], 6, Menu.windowStyle, 3);
                Flags.giveReward(currentChapter.questIds[chapterIndex + chapterSub]);
            }
        } else if (questAcceptedMsg) {
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                questAcceptedMsg = false;
            }
        } else if (questDoneMsg) {
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                questDoneMsg = false;
            }
        } else if (questPrompt) {
            // Yes or no: UP picks yes (0) and DOWN no (1). Yes accepts the quest (state 1) and
            // replaces the windows with the accept-text popup.
            if (KeyInput.isPressed(KeyInput.UP)) {
                promptChoice = 0;
            }
            if (KeyInput.isPressed(KeyInput.DOWN)) {
                promptChoice = 1;
            }
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                switch (promptChoice) {
                    case 0:
                        QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].state = 1;
                        questPrompt = false;
                        promptChoice = 0;
                        acceptTextOpen = true;
                        Menu.closeWindow(Menu.dialogWindow);
                        Menu.closeWindow(Menu.choiceWindow);
                        Menu.popupWindow = Menu.openWindow(questRect[1], questRect[2], questRect[3], questRect[4], 6, Menu.windowStyle, 3);
                        break;
                    case 1:
                        questPrompt = false;
                        promptChoice = 0;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The selection moves within the three visible rows and scrolls the window at either
            // end. With 5 quests, index 0 and row 2, DOWN scrolls to index 1 and keeps row 2,
            // selecting quest 3 counted from 0; it stops at the last quest.
            if (KeyInput.isPressed(KeyInput.UP)) {
                questDoneMsg = false;
                questAcceptedMsg = false;
                if (chapterSub == 0) {
                    if (chapterIndex != 0) {
                        chapterIndex--;
                    }
                } else {
                    chapterSub--;
                }
            } else if (KeyInput.isPressed(KeyInput.DOWN)) {
                questDoneMsg = false;
                questAcceptedMsg = false;
                if (chapterIndex + chapterSub + 1 < currentChapter.count) {
                    if (chapterSub < 2) {
                        chapterSub++;
                    } else {
                        chapterIndex++;
                    }
                }
            }
            // FIRE acts by quest state: 0 asks to accept, 99 hands the quest in (state 100) and
            // shows the finish text, 100 says it is done, and any other state says it is already
            // accepted.
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                if (QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].state == 0) {
                    questPrompt = true;
                } else if (QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].state == 99) {
                    QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].state = 100;
                    finishTextOpen = true;
                    Menu.closeWindow(Menu.dialogWindow);
                    Menu.closeWindow(Menu.choiceWindow);
                    Menu.popupWindow = Menu.openWindow(questRect[1], questRect[2], questRect[3], questRect[4], 6, Menu.windowStyle, 3);
                } else if (QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].state == 100) {
                    questDoneMsg = true;
                } else {
                    questAcceptedMsg = true;
                }
            }
            // SOFT_RIGHT returns to the script, state 16.
            if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
                setState(16);
            }
        }
    }

    /**
     * Once the windows have opened, draws the open popup text, or else the list and the detail.
     */
    private static void drawChapter(Graphics graphics) {
        drawGameFrame(graphics);
        if (Menu.windowReady) {
            if (acceptTextOpen) {
                graphics.setColor(16711680);
                drawWrappedText(graphics, QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].acceptText, questRect, 16776960, 16776960, false);
            } else if (finishTextOpen) {
                graphics.setColor(16711680);
                drawWrappedText(graphics, QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]].finishText, questRect, 16776960, 16776960, false);
            } else if (rewardMsgOpen) {
                graphics.setColor(16711680);
                drawWrappedText(graphics, new StringBuffer().append("获得奖励：").append(questRewardText(currentChapter.questIds[chapterIndex + chapterSub])).toString(), questRect, 16776960, 16776960, false);
            } else {
                drawChapterList(graphics, listRect, 16777215, 65535);
                drawChapterDetail(graphics, rewardRect, 16777215, 65535);
            }
        }
    }

    /**
     * Builds the reward line from up to two stat rewards, an item and an equipment piece, joined
     * by commas; -32768 in a slot means no reward there.
     */
    public static String questRewardText(int questId) {
        QuestEntry q = QuestEntry.entries[questId];
        String reward = "";
        if (q.rewardType1 != -32768) {
            switch (q.rewardType1) {
                case 1:
                    reward = new StringBuffer().append(reward).append("最大生命+").append(q.rewardValue1).toString();
                    break;
                case 3:
                    reward = new StringBuffer().append(reward).append("最大魔法+").append(q.rewardValue1).toString();
                    break;
                case 4:
                    reward = new StringBuffer().append(reward).append("攻击力+").append(q.rewardValue1).toString();
                    break;
                case 5:
                    reward = new StringBuffer().append(reward).append("防御力+").append(q.rewardValue1).toString();
                    break;
                case 14:
                    reward = new StringBuffer().append(reward).append("金钱+").append(q.rewardValue1).toString();
                    break;
                case 19:
                    reward = new StringBuffer().append(reward).append("等级+").append(q.rewardValue1).toString();
                    break;
                case 35:
                    reward = new StringBuffer().append(reward).append("经验值+").append(q.rewardValue1).toString();
                    break;
                default:
                    break;
            }
        }
        if (q.rewardType2 != -32768) {
            if (reward != "") {
                reward = new StringBuffer().append(reward).append(",").toString();
            }
            switch (q.rewardType2) {
                case 1:
                    reward = new StringBuffer().append(reward).append("最大生命+").append(q.rewardValue2).toString();
                    break;
                case 3:
                    reward = new StringBuffer().append(reward).append("最大魔法+").append(q.rewardValue2).toString();
                    break;
                case 4:
                    reward = new StringBuffer().append(reward).append("攻击力+").append(q.rewardValue2).toString();
                    break;
                case 5:
                    reward = new StringBuffer().append(reward).append("防御力+").append(q.rewardValue2).toString();
                    break;
                case 14:
                    reward = new StringBuffer().append(reward).append("金钱+").append(q.rewardValue2).toString();
                    break;
                case 19:
                    reward = new StringBuffer().append(reward).append("等级+").append(q.rewardValue2).toString();
                    break;
                case 35:
                    reward = new StringBuffer().append(reward).append("经验值+").append(q.rewardValue2).toString();
                    break;
                default:
                    break;
            }
        }
        if (q.rewardItem != -32768) {
            if (reward != "") {
                reward = new StringBuffer().append(reward).append(",").toString();
            }
            Item item = Item.create((short) 1, q.rewardItem);
            reward = new StringBuffer().append(reward).append(item.getName()).append("x").append(q.rewardItemCount).toString();
        }
        if (q.rewardEquip != -32768) {
            if (reward != "") {
                reward = new StringBuffer().append(reward).append(",").toString();
            }
            Item equip = Item.create((short) 0, q.rewardEquip);
            reward = new StringBuffer().append(reward).append(equip.getName()).append("x").append(q.rewardEquipCount).toString();
        }
        return reward;
    }

    /**
     * Up to three quests from chapterIndex, 20 px apart and numbered from 1, labelled main for
     * kind 0 and side otherwise; the selected row uses highlightColor and finished quests (state
     * 100) are grey.
     */
    public static void drawChapterList(Graphics graphics, int[] bounds, int highlightColor, int textColor) {
        for (int i = 0; i < 3; i++) {
            if (chapterIndex + i >= currentChapter.count) {
                return;
            }
            QuestEntry q = QuestEntry.entries[currentChapter.questIds[chapterIndex + i]];
            String line;
            if (q.kind == 0) {
                line = new StringBuffer().append(chapterIndex + i + 1).append(".").append("主线:").append(q.title).toString();
            } else {
                line = new StringBuffer().append(chapterIndex + i + 1).append(".").append("支线:").append(q.title).toString();
            }
            if (chapterSub == i) {
                graphics.setColor(highlightColor);
                graphics.drawString(line, bounds[1], bounds[2] + i * 20, 0);
            } else if (q.state == 100) {
                graphics.setColor(125, 125, 125);
                graphics.drawString(line, bounds[1], bounds[2] + i * 20, 0);
            } else {
                graphics.setColor(textColor);
                graphics.drawString(line, bounds[1], bounds[2] + i * 20, 0);
            }
        }
    }

    /**
     * Shows the open message or prompt, or else the selected quest's description, status and
     * rewards scrolling upward.
     */
    public static void drawChapterDetail(Graphics g, int[] detailRect, int highlightColor, int textColor) {
        if (questAcceptedMsg) {
            g.setColor(textColor);
            g.drawString("你已经接受了这个任务！", detailRect[1], detailRect[2], 0);
        } else if (questDoneMsg) {
            g.setColor(textColor);
            g.drawString("你已经完成了这个任务！", detailRect[1], detailRect[2], 0);
        } else if (questPrompt) {
            g.setColor(textColor);
            g.drawString(questPromptText, detailRect[1], detailRect[2], 0);
            switch (promptChoice) {
                case 0:
                    g.setColor(highlightColor);
                    g.drawString("是", detailRect[1], detailRect[2] + 20, 0);
                    g.setColor(textColor);
                    g.drawString("否", detailRect[1], detailRect[2] + 40, 0);
                    break;
                case 1:
                    g.setColor(textColor);
                    g.drawString("是", detailRect[1], detailRect[2] + 20, 0);
                    g.setColor(highlightColor);
                    g.drawString("否", detailRect[1], detailRect[2] + 40, 0);
                    break;
                default:
                    break;
            }
        } else {
            QuestEntry q = QuestEntry.entries[currentChapter.questIds[chapterIndex + chapterSub]];
            String statusLabel = "";
            // Status by quest state: 0 not accepted, 1 not finished, 99 finished but not handed
            // in, 100 finished.
            switch (q.state) {
                case 0:
                    statusLabel = "未接受";
                    break;
                case 1:
                    statusLabel = "未完成";
                    break;
                case 99:
                    statusLabel = "已完成,未提交";
                    break;
                case 100:
                    statusLabel = "已完成";
                    break;
                default:
                    break;
            }
            String header = new StringBuffer().append(q.description).append("|").append("任务状态：").append(statusLabel).toString();
            String body = new StringBuffer().append(header).append("|任务奖励：|")
                    .append(questRewardText(currentChapter.questIds[chapterIndex + chapterSub]))
                    .toString();
            g.setColor(textColor);
            // detailScrollY drops by 2 each frame and is used as the vertical offset, so the text
            // scrolls up 2 px per frame.
            int textBottom = drawWrappedLines(g, body, detailScrollY -= 2, detailRect, 20);
            // Once the text has scrolled fully past the box top, it restarts at the box height,
            // below the top.
            if (-detailScrollY > textBottom - detailRect[2]) {
                detailScrollY = detailRect[4];
            }
        }
    }

    // Draws text split at '|' or at the box width, shifted vertically by offset; returns the last line's bottom.
    public static int drawWrappedLines(Graphics g, String src, int offset, int[] box, int anchor) {
        // A line ends at a '|', which is dropped; when the width passes the box, where the
        // character that overflowed starts the next line; or at the end of the text. Each line is
        // clipped to the box and drawn centred for anchor 17 or from the left for anchor 20.
        int separator = 124;
        String line = null;
        int lineWidth = 0;
        int x = box[1];
        int y = box[2];
        int w = box[3];
        int bottom = 0;
        int lineGap = 2;
        int lineStart = 0;
        for (int i = 0; i < src.length(); i++) {
            lineWidth += g.getFont().charWidth(src.charAt(i));
            if (src.charAt(i) == separator) {
                line = src.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > w) {
                i--;
                line = src.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == src.length() - 1) {
                line = src.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                g.setClip(box[1], box[2], box[3], box[4]);
                switch (anchor) {
                    case 17:
                        x = box[1] + box[3] / 2;
                        g.drawString(line, x, y + offset, anchor);
                        break;
                    case 20:
                        g.drawString(line, x, y + offset, anchor);
                        break;
                    default:
                        break;
                }
                // Lines are font height plus 2 px apart; the returned bottom does not include
                // offset.
                y += g.getFont().getHeight() + lineGap;
                bottom = y;
                line = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        return bottom;
    }

    // Draws text in the small font, wrapping at the box width and at '#' markers.
    public static void drawWrappedText(Graphics g, String text, int[] box, int color, int outlineColor, boolean outlined) {
        // Font.getFont(0, 0, 8) is the small, plain system font, fetched again on each call.
        smallFont = Font.getFont(0, 0, 8);
        int padX = 2;
        int textYStart = 2;
        int lineStart = 0;
        int lineEnd = 0;
        int lineHeight = smallFont.getHeight();
        int currentX = box[1];
        int areaWidth = box[3];
        int startY = box[2];
        int textXStart = currentX + padX;
        g.setClip(box[1], box[2], box[3], box[4]);
        g.setFont(smallFont);
        g.setColor(color);
        boolean textEnded = false;
        boolean atHashMark = false;
        int lineIdx = 0;
        while (!textEnded) {
            // Grows the line one character at a time while it is narrower than the box less 2 px
            // each side. Stopping at a '#' ends the line before it, and the '#' itself is skipped;
            // otherwise the character that made the line too wide goes to the next one.
            while (smallFont.stringWidth(text.substring(lineStart, lineEnd)) < areaWidth - 2 * padX) {
                lineEnd++;
                if (lineEnd > text.length()) {
                    textEnded = true;
                    break;
                }
                if (lineEnd < text.length() && text.charAt(lineEnd) == '#') {
                    atHashMark = true;
                    break;
                }
            }
            if (!atHashMark) {
                lineEnd--;
            }
            if (outlined) {
                drawOutlinedText(g, text.substring(lineStart, lineEnd), textXStart, startY + lineIdx * lineHeight + textYStart, color, outlineColor, 0);
            } else {
                g.drawString(text.substring(lineStart, lineEnd), textXStart, startY + lineIdx * lineHeight + textYStart, 0x10 | 4);
            }
            if (atHashMark) {
                lineEnd++;
            }
            // Lines are one font height apart, starting 2 px below the box top; the loop ends once
            // a line reaches the end of the text.
            lineStart = lineEnd;
            lineIdx++;
            atHashMark = false;
        }
    }

    /**
     * Draws four copies 1 px left, right, up and down in the first colour, then the text on top in
     * the second.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The title shows only the selected entry, at y 300; entry 2 is red.
     */
    private static void drawMainMenuTitle(Graphics g) {
        if (menuCursor == 2) {
            g.setColor(16711680);
        } else {
            g.setColor(16764672);
        }
        g.drawString(mainMenuItems[menuCursor], 120, 300, 33);
        transitionLock = 0;
    }

    /**
     * Purchase list of state 27, with input handled by SmsPurchase.
     */
    private static void updateSmsInfo() {
        SmsPurchase.handleMenuInput(paused);
    }

    private static void drawSmsInfo(Graphics graphics) {
        SmsPurchase.paintBuyList(graphics);
    }

    /**
     * Opens the modal box: width less 4, centred on x 120, text wrapped 20 px narrower, and y and
     * height fixed at 106. With width 240 the box is 236 px wide at x 2, and the text wraps at 216
     * px.
     */
    public static void showDialogBox(byte type, String text, short width) {
        dialogShown = true;
        dialogMsg = text;
        dialogType = type;
        dialogTimer = 0;
        dialogLines = null;
        dialogBox[2] = (short) (width - 4);
        dialogBox[0] = (short) (120 - dialogBox[2] / 2);
        dialogLines = TextRenderer.wrap(text, UiMetrics.font, dialogBox[2] - 20);
        dialogBox[3] = 106;
        dialogBox[1] = 106;
    }

    /**
     * Closes the box and clears the revive prompt.
     */
    public static void hideDialogBox() {
        dialogLines = null;
        dialogShown = false;
        buyPrompt = false;
        dialogMsg = null;
        dialogTimer = 0;
        dialogType = -1;
    }

    /**
     * Type 1 has a yellow frame and no labels, type 2 a frame and a back label, type 3 confirm and
     * back labels. The wrapped lines are joined again for drawPrompt, and a frame is drawn last
     * for every type.
     */
    private static final void drawDialogBox(Graphics g) {
        if (dialogMsg == null || dialogType == -1) {
            return;
        }
        int textColor = 0;
        String left = null;
        String right = null;
        switch (dialogType) {
            case 1:
                TextWrapper.drawFrame(g, dialogBox, -1, 16776960);
                textColor = 16764672;
                break;
            case 2:
                if (dialogTimer <= 5) {
                    TextWrapper.drawFrame(g, dialogBox, -1, 11265340);
                }
                right = "返回";
                textColor = 16764672;
                break;
            case 3:
                textColor = 16764672;
                left = "确定";
                right = "返回";
                break;
            default:
                break;
        }
        String text = "";
        for (int i = 0; i < dialogLines.length; i++) {
            text = new StringBuffer().append(text).append(dialogLines[i]).toString();
        }
        TextRenderer.drawPrompt(g, text, left, right, textColor, 0);
        TextWrapper.drawFrame(g, dialogBox, -1, 11265340);
    }

    /**
     * Returns true when the box closed in a way that skips this frame's drawing.
     */
    private static final boolean updateDialogBox() {
        switch (dialogType) {
            case 1:
                // Type 1 closes by itself after 30 frames; with no break, it also takes the type 2
                // back key.
                if (++dialogTimer > 30) {
                    hideDialogBox();
                    return true;
                }
            case 2:
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKeys();
                    hideDialogBox();
                }
                break;
            case 3:
                // Revive prompt: confirm buys item 4; back ends the run, frees the map and opens
                // the title.
                if (buyPrompt) {
                    if (KeyInput.isPressed(20480)) {
                        KeyInput.clearKeys();
                        SmsPurchase.buyItem((byte) 4, false);
                        hideDialogBox();
                        return true;
                    }
                    if (KeyInput.isPressed(8192)) {
                        KeyInput.clearKeys();
                        hideDialogBox();
                        releaseMapData(true);
                        setState(2);
                        KeyInput.clearKeys();
                        return true;
                    }
                    return false;
                }
                // Other type 3 boxes: confirm opens the platform link, back just closes.
                if (KeyInput.isPressed(20480)) {
                    KeyInput.clearKeys();
                    SmsPurchase.openPlatformLink();
                    hideDialogBox();
                    return true;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKeys();
                    hideDialogBox();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Confirm deletes the three save stores and starts the intro; a store that cannot be deleted,
     * such as one that does not exist, is ignored. SOFT_RIGHT cancels.
     */
    private static void updateDeleteConfirm() {
        if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE)) {
            try {
                RecordStore.deleteRecordStore("CL_GAME_TL");
                RecordStore.deleteRecordStore("CL_GAME_RL");
                RecordStore.deleteRecordStore("CL_GAME_JS");
            } catch (RecordStoreException rse) {
            }
            confirmDelete = false;
            startIntro();
        } else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT)) {
            confirmDelete = false;
        }
    }

    /**
     * Opens the story intro on the title screen: clears the title images, wraps the intro text and
     * loads its pictures.
     */
    private static void startIntro() {
        introOpen = true;
        titleFrameCounter = 0;
        resetTitle();
        // introLength is the text height in pixels plus 100; for example, 10 lines of 16 px give
        // 260. initTitle leaves textLines null, so the text is wrapped fresh.
        if (textLines == null) {
            titleFrameCounter = 0;
            textLines = TextRenderer.wrap(introText, UiMetrics.font, 200);
            introLength = textLines.length * UiMetrics.lineHeight + 100;
        }
        introImg1 = TextRenderer.loadImage("s_1");
        introImg2 = TextRenderer.loadImage("s_2");
        introSsImg = TextRenderer.loadImage("s_s");
    }

    /**
     * Frees the intro, resets the session for a new game and loads map 0 in mode 0.
     */
    private static void endIntro() {
        textLines = null;
        introImg1 = null;
        introImg2 = null;
        introOpen = false;
        introSsImg = null;
        clearSession();
        startMode = 0;
        loadMap(0);
    }

    private static void tickIntro() {
        titleFrameCounter++;
        // updateTitle and this method both add 1, so the text scrolls 2 px a frame. A length of
        // 260 ends once the counter passes 240, after 120 frames. The # key ends it early.
        if (titleFrameCounter > introLength - 20 || KeyInput.isPressed(KeyInput.POUND)) {
            endIntro();
        }
    }

    /**
     * The text starts 15 px above the bottom and moves up with the counter, clipped to a band from
     * y 205 that ends above the skip hint.
     */
    private static void drawIntro(Graphics g) {
        drawIntroFade(g);
        g.setClip(0, 205, 240, 115 - UiMetrics.lineHeight);
        if (textLines != null) {
            TextRenderer.drawLines(textLines,
                    120,
                    320 - titleFrameCounter - 15,
                    15838549,
                    -1,
                    33);
        }
        g.drawImage(introSsImg, 120, 200, 17);
        g.setColor(0xFFFFFF);
        g.setClip(0, 295, 240, 320);
        g.drawString("按#键跳过", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void drawIntroFade(Graphics g) {
        // The mask & 0xFFFFFFF0 rounds down to a multiple of 16. With introLength 260 the periods
        // are 128 and 64: at counter 0 and 128 the overlay starts fully black and clears by 5
        // alpha per frame, and at 64 it starts clear and darkens. The counter starts at 0 and
        // stays even, so it reaches these multiples.
        if (titleFrameCounter % (introLength >> 1 & 0xFFFFFFF0) == 0) {
            introAlpha = 255;
            introFade = 1;
        } else if (titleFrameCounter % ((introLength >> 1) - 51 & 0xFFFFFFF0) == 0) {
            introAlpha = 0;
            introFade = 2;
        }
        // Picture 1 shows until half the length less 8, picture 2 after half, and neither in
        // between; with 260, picture 1 shows below 122 and picture 2 above 130.
        if (titleFrameCounter < (introLength >> 1) - 8) {
            g.drawImage(introImg1, 120, 20, 17);
        } else if (titleFrameCounter > introLength >> 1) {
            g.drawImage(introImg2, 120, 20, 17);
        }
        switch (introFade) {
            case 1:
                if (introAlpha >= 0) {
                    // introAlpha << 24 packs the alpha into the top byte of a black color.
                    TextRenderer.fillAlphaRect(g,
                            0,
                            20,
                            240,
                            190,
                            introAlpha << 24 | 0);
                    introAlpha = introAlpha - 5 < 0 ? (short) 0 : (short) (introAlpha - 5);
                } else {
                    introFade = -1;
                }
                break;
            case 2:
                if (introAlpha <= 255) {
                    TextRenderer.fillAlphaRect(g,
                            0,
                            20,
                            240,
                            190,
                            introAlpha << 24 | 0);
                    introAlpha = introAlpha + 5 > 255 ? (short) 255 : (short) (introAlpha + 5);
                } else {
                    introFade = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Progress read by the loader thread's loop.
     */
    public static int getLoadStep() {
        return loadProgress;
    }

    /**
     * Runs one loader step for the loader thread.
     */
    public static int runLoadStep() {
        return runLoadStepInner();
    }
}
