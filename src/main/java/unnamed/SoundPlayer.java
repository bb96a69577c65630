package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music from /sound/N.mid while sound is on. A phone without audio plays
 * nothing and the game goes on.
 */
public class SoundPlayer {
    public static boolean enabled = false;
    private static Player player;

    /**
     * Starts track id, looping loopCount times (-1 for ever), in place of what was playing.
     */
    public static void play(int id, int loopCount) {
        if (!enabled) {
            return;
        }
        stop();
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(new StringBuffer().append("/sound/").append(id).append(".mid").toString());
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable t) {
            System.out.println(new StringBuffer().append("no sound: ").append(t).toString());
            player = null;
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
        player = null;
    }
}
