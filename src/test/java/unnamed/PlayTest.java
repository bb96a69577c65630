/*
 * Play tests sharing one started phone with purchase 0 marked bought and town map 3 loaded. Each
 * test first waits for state 4 and puts the player at (300, 528). Keys go through Phone.press, one
 * frame each, or straight to the canvas to hold them. A test can end outside state 4 or with the
 * player moved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.CMIDlet;

/**
 * Play in the town behind the activation check: walking, jumping and the double jump by keys and
 * taps, fighting monsters for exp, levels and loot, and dying.
 */
public class PlayTest {
    /**
     * Taken once after map 3 loads; the last test's reload of map 3 follows, so this reference
     * must stay the live player.
     */
    private static TileActor player;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
        SmsPurchase.bought[0] = true;
        Phone.enterMap(3);
        player = GameCanvas.playerActor;
    }

    @Before
    public void standInTheTown() throws Exception {
        // A test can leave the game in another state; the ten frames let the player settle on the
        // ground.
        Phone.waitFor(4);
        player.setPosition(300, 528);
        Phone.frames(10);
    }

    /**
     * Calling the canvas directly keeps the key down for the given frames, unlike Phone.press,
     * which releases after one.
     */
    private static void hold(int keyCode, int frames) throws InterruptedException {
        CMIDlet.canvas.keyPressed(keyCode);
        Phone.frames(frames);
        CMIDlet.canvas.keyReleased(keyCode);
        Phone.frames(2);
    }

    @Test
    public void keysAndTapsWalkAndJumpTwiceInTheAir() throws Exception {
        // Code -4 maps to bit 8; twenty frames from x 300 must pass x 340.
        hold(-4, 20);
        assertTrue("walked right", player.posX >> 8 > 340);
        int x = player.posX >> 8;
        // a tap left of the player walks left while the finger is down
        CMIDlet.canvas.pointerPressed(x - Stage.stageX - 60, (player.posY >> 8) - Stage.stageY - 20);
        Phone.frames(10);
        CMIDlet.canvas.pointerReleased(0, 0);
        assertTrue("walked left on the tap", player.posX >> 8 < x - 10);
        int ground = player.posY >> 8;
        // Phone.press waits three frames, so the player is already above the ground.
        Phone.press(-1);
        assertTrue(player.posY >> 8 < ground);
        // Tracks the greatest height over the ground until landing, capped at 40 frames.
        int firstJump = 0;
        for (int i = 0; i < 40 && !player.onGround; i++) {
            Phone.frames(1);
            firstJump = Math.max(firstJump, ground - (player.posY >> 8));
        }
        Phone.press(-1);
        Phone.frames(4);
        // The second press comes mid-air, four frames after the first jump; it must climb over 20
        // pixels higher.
        Phone.press(-1);
        int doubleJump = 0;
        for (int i = 0; i < 60 && !player.onGround; i++) {
            Phone.frames(1);
            doubleJump = Math.max(doubleJump, ground - (player.posY >> 8));
        }
        assertTrue("the second jump in the air goes higher: " + firstJump + " < " + doubleJump, doubleJump > firstJump + 20);
        assertEquals(ground, player.posY >> 8);
    }

    @Test
    public void beatingMonstersGivesExpLevelsAndLoot() throws Exception {
        // Sets stats[35] one below stats[11]; the test expects the kill to raise stats[19] by
        // exactly one.
        player.stats[35] = (short) (player.stats[11] - 1);
        int level = player.stats[19];
        int gold = player.gold;
        player.setPosition(720, 528);
        player.setDirection(0);
        Phone.frames(2);
        // Refilling hp after each press keeps the player alive; slot 5 turns negative once the
        // monster is gone.
        for (int i = 0; i < 60 && GameCanvas.actorSlot[5] >= 0; i++) {
            Phone.press(-5);
            player.stats[0] = player.stats[1];
        }
        assertTrue("the monster was beaten", GameCanvas.actorSlot[5] < 0);
        assertEquals(level + 1, player.stats[19]);
        assertEquals(player.stats[1], player.stats[0]);
        // walk over the gold it dropped
        hold(-4, 25);
        hold(-3, 25);
        assertTrue("picked up the gold", player.gold > gold);
    }

    @Test
    public void aMonsterOnThePlayerIsBeatenByPressingFire() throws Exception {
        player.setPosition(900, 528);
        Phone.frames(2);
        // Read before the loop, since slot 6 empties when the monster is beaten.
        PlayerStats monster = GameCanvas.actors[GameCanvas.actorSlot[6]];
        // the monster keeps touching the player, who stays where it stands
        for (int i = 0; i < 40 && GameCanvas.actorSlot[6] >= 0; i++) {
            player.setPosition(monster.posX >> 8, 528);
            Phone.press(-5);
        }
        assertTrue("the monster was beaten, the player has " + player.stats[0] + " hp", GameCanvas.actorSlot[6] < 0);
    }

    @Test
    public void dyingOffersTheReviveWhichStaysUnpaidThenTheDeathScreen() throws Exception {
        // in the opened trial stage, death first offers the revive purchase
        Flags.trialOpen = true;
        player.stats[0] = 1;
        player.hurt(5, 1);
        Phone.frames(3);
        // With the trial stage open, fire after the death leads to the purchase screen, state 24,
        // with item 4 selected.
        Phone.press(-5);
        Phone.waitFor(24);
        assertEquals(4, SmsPurchase.selected);
        Phone.press(-7);
        Phone.waitFor(4);
        assertTrue(player.dying);
        Phone.press(-7);
        Phone.waitFor(2);
        // With the trial closed, death goes straight to state 23.
        Flags.trialOpen = false;
        Phone.enterMap(3);
        player.stats[0] = 1;
        player.hurt(5, 1);
        Phone.waitFor(23);
        Phone.press(-7);
        Phone.waitFor(2);
        // back into the town for the other tests
        Phone.enterMap(3);
    }
}
