package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of every map actor: position, flags, stats and sprite of one actor slot.
 */
public class PlayerStats {
    /**
     * Shared scratch buffer for actor bounds {x0, y0, x1, y1}, filled by GameCanvas.readActorBounds.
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

    /**
     * Slot in GameCanvas.actors.
     */
    public short slot;
    /**
     * Speed in fixed point with 8 fractional bits, and whether the feet stand on a tile.
     */
    public int vx;
    public int vy;
    public boolean onGround;
    public int action;

    // Record fields, as GameCanvas.getActorKind describes them.
    public static final int KIND = 0;
    public static final int SET = 1;
    public static final int FLAGS = 2;
    public static final int DIR = 3;
    public static final int ACTION = 4;
    public static final int PARAM_A = 5;
    public static final int PARAM_B = 6;
    public static final int SPEED = 7;
    public static final int X = 8;
    public static final int Y = 9;
    public static final int EXTRA = 14;
    // State flags: the low byte is the record's flags (0x02 used up, 0x04 always active,
    // 0x08 shown, 0x10 carried to the next map, 0x40 renewed out of view, 0x80 disabled).
    public static final int SHOWN = 0x08;
    public static final int DISABLED = 0x80;
    public static final int GRAVITY = 0x60;
    public static final int MAX_FALL = 8 << 8;
    /**
     * Persisted record fields of carried actors: flags, direction, speed, position; no stats.
     */
    private static final byte[][] fieldMap = {{FLAGS, DIR, SPEED, X, Y}, null};

    public PlayerStats() {
        eventSlot = -1;
    }

    public static byte[][] getFieldMap() {
        return fieldMap;
    }

    /**
     * Writes one field of an actor record in GameData.actorData.
     */
    public static void setActorField(int actorId, short field, int value) {
        GameData.actorData[GameData.actorOffsets[actorId] + field] = (short) value;
    }

    /**
     * A field of this actor's record, 0 when the record is shorter or there is none.
     */
    public int field(int index) {
        if (actorId < 0 || GameData.actorData == null) {
            return 0;
        }
        int end = actorId + 1 < GameData.actorCount ? GameData.actorOffsets[actorId + 1] : GameData.actorData.length;
        int at = GameData.actorOffsets[actorId] + index;
        return at < end ? GameData.actorData[at] : 0;
    }

    /**
     * Binds this object to a slot and its map record: position, direction, flags, speed, sprite
     * and, from the record's extras, the stats.
     */
    public boolean spawn(short slot, int actorId, boolean configOnly) {
        this.slot = slot;
        this.actorId = (short) actorId;
        owner = -1;
        eventSlot = -1;
        vx = 0;
        vy = 0;
        if (actorId < 0) {
            return true;
        }
        // A used-up record (a beaten monster) stays away until its place has left the view.
        if ((field(FLAGS) & 0x02) != 0 && !configOnly) {
            return false;
        }
        stateFlags = field(FLAGS);
        dir = (short) field(DIR);
        speed = (short) field(SPEED);
        posX = field(X) << 8;
        posY = field(Y) << 8;
        depth = 1;
        setSprite(field(SET), field(ACTION));
        stats = new short[40];
        for (int i = 0; i < STAT_OF_EXTRA.length; i++) {
            stats[STAT_OF_EXTRA[i]] = (short) field(EXTRA + i);
        }
        stats[1] = stats[0];
        return true;
    }

    /**
     * Extras after the bounds: hp, attack, defence, exp and gold given when beaten.
     */
    private static final int[] STAT_OF_EXTRA = {0, 4, 5, 35, 14};

    public void setSprite(int set, int startAction) {
        anim = null;
        action = startAction;
        if (set >= 0 && GameData.animationSets[set] != null) {
            anim = new Portrait(GameData.animationSets[set], 0, 0, startAction);
        }
    }

    public boolean isRemovable() {
        return this != GameCanvas.playerActor;
    }

    public void activate() {
        active = true;
        activeFlag = true;
    }

    public void deactivate() {
        active = false;
        activeFlag = false;
    }

    /**
     * Runs the sprite's animation one tick.
     */
    public void tick() {
        if (anim != null) {
            anim.update();
        }
    }

    /**
     * Takes the position the running event's track gives this participant: from its start at the
     * first step to its end at the last, playing the track's action; at the end its phase turns 1.
     */
    public void syncPos() {
        int event = GameCanvas.eventIndex;
        if (event < 0 || eventSlot < 0 || Flags.eventData == null) {
            return;
        }
        short[] track = Flags.eventData[event];
        int at = eventSlot * 5;
        int length = Math.max(1, GameData.eventLengths[event] - 1);
        int step = Math.max(0, Math.min(GameCanvas.eventStep, length));
        int x = track[at] + (track[at + 2] - track[at]) * step / length;
        int y = track[at + 1] + (track[at + 3] - track[at + 1]) * step / length;
        if (x != posX >> 8) {
            dir = (short) (x < posX >> 8 ? 1 : 0);
        }
        posX = x << 8;
        posY = y << 8;
        vx = 0;
        vy = 0;
        if (step == 0 && anim != null) {
            setAction(track[at + 4]);
        }
        eventPhase = (byte) (step >= length ? 1 : 0);
    }

    public void updateCombat() {
        preUpdate();
        postUpdate();
    }

    public void updateTimed() {
        tick();
        preUpdate();
        postUpdate();
    }

    /**
     * Decides what to do this frame; each kind of actor its own way.
     */
    public void preUpdate() {
    }

    /**
     * Moves by the speed, falling under gravity and stopped by walls, ground and platforms.
     */
    public void postUpdate() {
        if (MapScene.data == null || testFlag(DISABLED)) {
            return;
        }
        if (!onGround && vy < MAX_FALL) {
            vy += GRAVITY;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        int nx = (posX + vx) >> 8;
        int side = vx > 0 ? nx + 8 : nx - 8;
        if (vx != 0 && (isSolid(MapScene.data.tileAt(side, y - 4)) || isSolid(MapScene.data.tileAt(side, y - 24)))) {
            vx = 0;
        }
        posX += vx;
        x = posX >> 8;
        int ny = (posY + vy) >> 8;
        onGround = false;
        if (vy >= 0) {
            int tileSize = MapScene.data.tileSize;
            for (int feet = y; feet <= ny; feet++) {
                int tile = MapScene.data.tileAt(x, feet);
                if (isSolid(tile) || tile == 2 && feet % tileSize == 0 && y <= feet) {
                    posY = feet << 8;
                    vy = 0;
                    onGround = true;
                    return;
                }
            }
        } else if (isSolid(MapScene.data.tileAt(x, ny - 32))) {
            vy = 0;
            return;
        }
        posY += vy;
    }

    private static boolean isSolid(int tile) {
        return tile == 1;
    }

    public void updateFrame() {
        tick();
    }

    public void draw(Graphics g) {
        if (anim == null) {
            return;
        }
        anim.setTransform(dir == 1 ? -1 : 0);
        anim.setPosition((posX >> 8) - Stage.stageX, (posY >> 8) - Stage.stageY);
        anim.draw(g);
    }

    /**
     * Makes this actor the point the view centres on, and moves the view there while locked.
     */
    public void centerCamera() {
        Stage.focusX = posX >> 8;
        Stage.focusY = posY >> 8;
        if (Stage.stageLocked) {
            Stage.scrollTo(Stage.focusX, Stage.focusY - 40);
        }
    }

    /**
     * With the top bit, whether all the other bits of mask are set; else whether any is.
     */
    public boolean testFlag(int mask) {
        if ((mask & 0x80000000) != 0) {
            mask &= 0x7FFFFFFF;
            return (stateFlags & mask) == mask;
        }
        return (stateFlags & mask) != 0;
    }

    /**
     * Ids from 0x4000 read field id - 0x4000 of the record (15: how an event this actor runs
     * moves the view); lower ids read a stat.
     */
    public int getFieldOrStat(int id) {
        if (id >= 0x4000) {
            return field(id - 0x4000);
        }
        return stats == null ? 0 : stats[id];
    }

    public void setFlag(int mask) {
        stateFlags |= mask;
    }

    /**
     * A disabled actor is neither drawn nor moved; its record keeps that when it leaves the view.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            stateFlags = stateFlags & ~DISABLED | SHOWN;
        } else {
            stateFlags = stateFlags & ~SHOWN | DISABLED;
        }
        if (actorId >= 0) {
            setActorField(actorId, (short) FLAGS, stateFlags);
        }
    }

    public void setAction(int action) {
        this.action = action;
        if (anim != null) {
            anim.setAction(action);
        }
    }

    /**
     * Starts an action from a dialog sign.
     */
    public void triggerAction(int action) {
        setAction(action);
    }

    public void applySpeed(int value) {
        speed = (short) value;
    }

    public void applyDir(int value) {
        dir = (short) value;
    }
}
