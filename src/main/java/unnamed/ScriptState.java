package unnamed;

/**
 * A script being run by Flags (Flags.current): its commands, where it is, the actor it belongs
 * to, and whether it has stopped to wait for a battle or a timer.
 */
public class ScriptState {
    public short[] code;
    public int pc;
    public PlayerStats owner;
    public boolean waiting;

    public ScriptState(short[] code, PlayerStats owner) {
        this.code = code;
        this.owner = owner;
    }
}
