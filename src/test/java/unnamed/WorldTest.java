/*
 * enter places the player at a given x, with y 272 on map 0 and 528 on other maps. walk holds a
 * direction key across frames, while next waits on Menu.windowReady before answering a text.
 * Static state set by one test stays for the next, so the hero choice remains after
 * talkChoiceAndHeroChoice. The chapter test restores the chapter it swaps in a finally block.
 * Positions are fixed point with 8 fraction bits, so posX >> 8 gives pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.CMIDlet;

/**
 * The world's scripts behind the activation check: talking with portraits and a choice, the hero
 * choice, a camera pan and a skippable event, changing maps with a carried actor, the quest
 * board with a battle, and the trial gate's refused purchase.
 */
public class WorldTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
        SmsPurchase.bought[0] = true;
    }

    private static TileActor enter(int map, int x) throws Exception {
        Phone.enterMap(map);
        GameCanvas.playerActor.setPosition(x, GameCanvas.mapId == 0 ? 272 : 528);
        Phone.frames(3);
        return GameCanvas.playerActor;
    }

    // Walks right or left (keyCode -4 or -3) until the state changes or the frames run out.
    private static void walk(int keyCode, int frames) throws Exception {
        int state = GameCanvas.currentState;
        // The key is held from keyPressed to keyReleased so walking continues across frames. The
        // loop stops early on a state change such as an event or map change.
        CMIDlet.canvas.keyPressed(keyCode);
        for (int i = 0; i < frames && GameCanvas.currentState == state; i++) {
            Phone.frames(1);
        }
        CMIDlet.canvas.keyReleased(keyCode);
        Phone.frames(2);
    }

    // Presses fire on a text once its window is open.
    private static void next() throws Exception {
        next(-5);
    }

    private static void next(int keyCode) throws Exception {
        // Waits up to 40 frames for the text window, then sends the key whether or not it opened.
        for (int i = 0; i < 40 && !Menu.windowReady; i++) {
            Phone.frames(1);
        }
        Phone.press(keyCode);
    }

    @Test
    public void talkChoiceAndHeroChoice() throws Exception {
        TileActor player = enter(0, 370);
        player.setDirection(0);
        Phone.press(-5);
        Phone.waitFor(15);
        assertNotNull("the priest's portrait", GameCanvas.portrait);
        next();
        Phone.waitFor(18);
        // Down picks the second answer; the reply must be dialog text 2, and vars[11] stays 0.
        next(-2);
        Phone.press(-5);
        Phone.waitFor(15);
        assertEquals("no: the priest asks to come back", Flags.dialogTexts[2], Flags.dialogTexts[GameCanvas.dialogTextId]);
        next();
        Phone.waitFor(4);
        assertEquals(0, Flags.vars[11]);
        // The second talk goes through to the hero choice.
        Phone.press(-5);
        Phone.waitFor(15);
        next();
        Phone.waitFor(18);
        next();
        Phone.waitFor(15);
        next();
        Phone.waitFor(20);
        // Right moves to the second hero, and the left soft key confirms it.
        Phone.press(-4, -6);
        // the heroes' figures walk off in an event, and are gone
        Phone.waitFor(19);
        Phone.waitFor(4);
        assertEquals(0x80, GameData.actorData[GameData.actorOffsets[1] + 2] & 0x88);
        assertEquals(0x80, GameData.actorData[GameData.actorOffsets[2] + 2] & 0x88);
        assertEquals("the second hero was chosen", 1, Flags.vars[23]);
        assertEquals(1, Flags.vars[11]);
        // The pixel 20 above the player's position, moved to screen space by subtracting the stage
        // origin, carries the chosen hero's colour.
        assertEquals("the player wears the chosen hero's sprite", 0x3050C0,
                Phone.pixel((player.posX >> 8) - Stage.stageX, (player.posY >> 8) - Stage.stageY - 20));
    }

    @Test
    public void panThenAnEventTheLeftSoftKeySkips() throws Exception {
        enter(0, 530);
        // Walking right from x 530 sets off the pan, then the event, whose first text is answered.
        walk(-4, 30);
        Phone.waitFor(17);
        Phone.waitFor(15);
        next();
        Phone.waitFor(4);
        assertTrue("the event plays on in play", GameCanvas.eventIndex >= 0);
        // The left soft key skips the event: the index becomes -1, the actors jump to their track
        // ends and the trigger is disabled.
        Phone.press(-6);
        assertEquals(-1, GameCanvas.eventIndex);
        assertEquals("the guard stands at the end of its track", 520, GameCanvas.actors[GameCanvas.actorSlot[4]].posX >> 8);
        assertEquals("the priest too", 460, GameCanvas.actors[GameCanvas.actorSlot[3]].posX >> 8);
        assertTrue("the trigger is spent", GameCanvas.actors[GameCanvas.actorSlot[6]].testFlag(PlayerStats.DISABLED));
        assertEquals(4, GameCanvas.currentState);
    }

    @Test
    public void exitsChangeMapsAndTheGuardKeepsItsPlace() throws Exception {
        enter(0, 860);
        // The guard in actor slot 4 is moved to x 500 before leaving, so finding it at 500 again
        // shows it was carried rather than reset.
        GameCanvas.actors[GameCanvas.actorSlot[4]].posX = 500 << 8;
        walk(-4, 60);
        Phone.waitFor(3);
        Phone.waitFor(4);
        assertEquals(3, GameCanvas.mapId);
        // Leaving map 0 eastward lands at 56 in the town; walking back west lands at 888 on map 0.
        assertEquals("placed beside the town's west exit", 56, GameCanvas.playerActor.posX >> 8);
        walk(-3, 60);
        Phone.waitFor(3);
        Phone.waitFor(4);
        assertEquals(0, GameCanvas.mapId);
        assertEquals("placed beside the east exit", 888, GameCanvas.playerActor.posX >> 8);
        assertEquals("carried between maps", 500, GameCanvas.actors[GameCanvas.actorSlot[4]].posX >> 8);
    }

    // Talks to the town's quest giver until the quest board opens.
    private static TileActor openTheQuestBoard() throws Exception {
        TileActor player = enter(3, 420);
        player.setDirection(0);
        Phone.press(-5);
        Phone.waitFor(15);
        next();
        Phone.waitFor(14);
        return player;
    }

    @Test
    public void theQuestBoardGivesABattleQuestAndItsReward() throws Exception {
        TileActor player = openTheQuestBoard();
        // Up and fire accept the first quest, setting its state to 1.
        next();
        Phone.press(-1, -5);
        assertEquals("accepted", 1, QuestEntry.entries[0].state);
        next();
        Phone.press(-7);
        Phone.waitFor(4);
        // From x 810, walking right starts the quest's fight, with two battles counted.
        player.setPosition(810, 528);
        walk(-4, 30);
        Phone.waitFor(15);
        next();
        Phone.waitFor(4);
        assertEquals(2, Flags.battleCount);
        // Each round refills HP from stats[1], picks the first occupied monster slot from 5 to 9,
        // stands 24 pixels left of it facing it and attacks. This repeats until battleCount is 0,
        // for at most 400 presses.
        for (int i = 0; i < 400 && Flags.battleCount > 0; i++) {
            player.stats[0] = player.stats[1];
            PlayerStats monster = null;
            for (int k = 5; k < 10 && monster == null; k++) {
                if (GameCanvas.actorSlot[k] >= 0) {
                    monster = GameCanvas.actors[GameCanvas.actorSlot[k]];
                }
            }
            player.setPosition((monster.posX >> 8) - 24, 528);
            player.setDirection(0);
            Phone.press(-5);
        }
        Phone.waitFor(15);
        next();
        Phone.waitFor(4);
        // State 99 waits for the hand-in; talking to the giver sets 100 and pays 200 gold.
        assertEquals("finished, to hand in", 99, QuestEntry.entries[0].state);
        int gold = player.gold;
        player.setPosition(420, 528);
        player.setDirection(0);
        Phone.frames(3);
        Phone.press(-5);
        Phone.waitFor(15);
        next();
        Phone.waitFor(14);
        next();
        next();
        next();
        assertEquals(100, QuestEntry.entries[0].state);
        assertEquals("the quest's 200 gold", gold + 200, player.gold);
    }

    @Test
    public void aChapterOfTwoQuestsShowsItsListAndText() throws Exception {
        QuestGroup chapter = QuestGroup.chapters[0];
        // A chapter holding only the first two quests makes the board show a list; finally puts
        // the original back for later tests.
        QuestGroup two = new QuestGroup();
        two.count = 2;
        two.questIds = new short[]{chapter.questIds[0], chapter.questIds[1]};
        QuestGroup.chapters[0] = two;
        try {
            openTheQuestBoard();
            Phone.frames(40);
            // the list is drawn before the quest's text, in cyan below it
            boolean detail = false;
            // Scans x 4 to 235 and y 240 to 315 for a cyan pixel, the colour of the quest text.
            for (int y = 240; y < 316 && !detail; y++) {
                for (int x = 4; x < 236 && !detail; x++) {
                    detail = Phone.pixel(x, y) == 0x00FFFF;
                }
            }
            assertTrue("the first quest's text is shown", detail);
            Phone.press(-7);
            Phone.waitFor(4);
        } finally {
            QuestGroup.chapters[0] = chapter;
        }
    }

    @Test
    public void theTrialGateAsksForItsPurchaseAndPushesBack() throws Exception {
        // The refused offer 1 leaves the stage locked and pushes the player back to x 1528, where
        // he lands within 20 frames.
        TileActor player = enter(3, 1530);
        walk(-4, 30);
        Phone.waitFor(15);
        next();
        Phone.waitFor(24);
        assertEquals(1, SmsPurchase.selected);
        Phone.press(-7);
        Phone.waitFor(4);
        assertFalse(Flags.stageUnlocked);
        assertEquals(1528, player.posX >> 8);
        Phone.frames(20);
        assertTrue(player.onGround);
    }
}
