package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading a map behind the activation check, as the intro's end loads map 0: the town draws its
 * tiles, actors and HUD, and the view follows the player inside the map's edges.
 */
public class MapTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toTitle();
        SmsPurchase.bought[0] = true;
        Phone.enterMap(3);
        Phone.frames(10);
    }

    @Test
    public void theTownShowsItsActorsAndTheHud() throws Exception {
        assertEquals(3, GameCanvas.mapId);
        assertTrue(GameCanvas.playerActor.onGround);
        // the hp bar runs the length of hp over max hp: full, then half
        assertEquals(Phone.pixel(60, 5), Phone.pixel(150, 5));
        GameCanvas.playerActor.stats[0] = (short) (GameCanvas.playerActor.stats[1] / 2);
        Phone.frames(2);
        assertTrue(Phone.pixel(60, 5) != Phone.pixel(150, 5));
        GameCanvas.playerActor.stats[0] = GameCanvas.playerActor.stats[1];
        assertEquals("the player's sprite", 0xC04080, Phone.pixel((GameCanvas.playerActor.posX >> 8) - Stage.stageX, (GameCanvas.playerActor.posY >> 8) - Stage.stageY - 20));
        // the townsfolk at x 200 stand in the view, drawn from their records
        assertTrue(GameCanvas.actorSlot[2] >= 0);
        assertEquals(0x40A060, Phone.pixel(200 - Stage.stageX, 528 - Stage.stageY - 20));
    }

    @Test
    public void theViewFollowsThePlayerAndStopsAtTheMapEdges() throws Exception {
        assertEquals("clamped to the left edge", 0, Stage.stageX);
        assertEquals("clamped to the bottom edge", MapScene.data.pixelHeight - 320, Stage.stageY);
        GameCanvas.playerActor.posX = 1000 << 8;
        Phone.frames(3);
        assertEquals(1000 - 120, Stage.stageX);
        assertTrue("actors far from the view are despawned", GameCanvas.actorSlot[2] < 0);
    }
}
