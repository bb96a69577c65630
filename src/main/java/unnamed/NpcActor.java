package unnamed;

/**
 * A non-player character or monster actor.
 */
public class NpcActor extends PlayerStats {
    /** While set, NPC actors skip their normal tick. */
    public static boolean frozen;

    public NpcActor() {
    }
}
