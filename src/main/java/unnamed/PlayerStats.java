package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of every map actor: position, flags, stats and sprite of one actor slot.
 */
public class PlayerStats {
    /**
     * Shared scratch buffer for actor bounds {x0, y0, x1, y1}, filled by GameCanvas.readActorData.
     */
    public static short[] boundsBuffer = new short[4];
    public static int frameTick;
    public static int stateTimer;

    /** Map actor id, or a negative value for actors built from a pending kind. */
    public short actorId;
    /** Slot of the owning actor, -1 for none. */
    public short owner;
    public int tint;
    /** Draw order; a negative depth hides the actor. */
    public short depth;
    public int stateFlags;
    /** Position in fixed point with 8 fractional bits. */
    public int posX;
    public int posY;
    public short speed;
    public short dir;
    /** Index in the running event's participant list, -1 when not taking part. */
    public int eventSlot;
    public byte eventPhase;
    public boolean active;
    public boolean activeFlag;
    public Portrait anim;
    public short[] stats;

    public PlayerStats() {
    }

    /**
     * Returns the persisted field offsets: [0] record fields, [1] stats indexes, or null.
     */
    public static byte[][] getFieldMap() {
        return null;
    }

    /** Writes one field of an actor record in GameData.actorData. */
    public static void setActorField(int actorId, short field, int value) {
    }

    /** Binds this object to a slot and map actor; returns false if the spawn fails. */
    public boolean spawn(short slot, int actorId, boolean configOnly) {
        return false;
    }

    public boolean isRemovable() {
        return false;
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public void tick() {
    }

    public void syncPos() {
    }

    public void updateCombat() {
    }

    public void updateTimed() {
    }

    public void preUpdate() {
    }

    public void postUpdate() {
    }

    public void updateFrame() {
    }

    public void draw(Graphics g) {
    }

    public void centerCamera() {
    }

    public boolean testFlag(int mask) {
        return false;
    }

    public int getFlag(int flag) {
        return 0;
    }

    public void setFlag(int mask) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void setAction(int action) {
    }

    public void triggerAction(int action) {
    }

    public void applySpeed(int value) {
    }

    public void applyDir(int value) {
    }
}
