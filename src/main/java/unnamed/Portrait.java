package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite of one animation set at a screen position: plays an action, or shows one still frame,
 * with its bottom centre on the position, mirrored when the transform is negative.
 */
public class Portrait {
    /**
     * State bit set once a non-looping action has played to its end.
     */
    public static final int ENDED = 4;
    private AnimationSet set;
    private int x;
    private int y;
    private int action;
    private int step;
    private int ticks;
    private int frame = -1;
    private int transform;
    private int state;

    /**
     * Starts action id of the set at (x, y).
     */
    public Portrait(AnimationSet set, int x, int y, int id) {
        this.set = set;
        this.x = x;
        this.y = y;
        setAction(id);
    }

    public void setAction(int id) {
        action = id;
        step = 0;
        ticks = 0;
        frame = -1;
        state = 0;
    }

    public int getAction() {
        return action;
    }

    /**
     * Shows one still frame instead of an action.
     */
    public void setFrame(int frameId) {
        frame = frameId;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public boolean hasState(int bits) {
        return (state & bits) != 0;
    }

    /**
     * Moves the action on by one frame tick.
     */
    public void update() {
        if (set == null || frame >= 0 || action < 0 || action >= set.actionSteps.length) {
            return;
        }
        short[] steps = set.actionSteps[action];
        if (++ticks < steps[step * 2 + 1]) {
            return;
        }
        ticks = 0;
        if (step * 2 + 2 < steps.length) {
            step++;
        } else if (set.actionLoops[action]) {
            step = 0;
        } else {
            state |= ENDED;
        }
    }

    public void draw(Graphics g) {
        draw(g, null);
    }

    /**
     * Draws shifted by offset {dx, dy}; null draws in place.
     */
    public void draw(Graphics g, short[] offset) {
        if (set == null || set.image == null || set.image.image == null) {
            return;
        }
        int f = frame;
        if (f < 0 && action >= 0 && action < set.actionSteps.length) {
            f = set.actionSteps[action][step * 2];
        }
        if (f < 0 || f >= set.frames.length) {
            return;
        }
        short[] r = set.frames[f];
        int dx = offset == null ? 0 : offset[0];
        int dy = offset == null ? 0 : offset[1];
        g.drawRegion(set.image.image, r[0], r[1], r[2], r[3], transform < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x + dx, y + dy, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void release() {
        set = null;
    }
}
