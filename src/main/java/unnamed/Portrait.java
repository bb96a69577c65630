package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned, animated sprite drawn from one animation set.
 */
public class Portrait {
    public Portrait(AnimationSet set, int x, int y, int frameId) {
    }

    public void draw(Graphics g) {
    }

    /** Draws shifted by offset {dx, dy}; null draws in place. */
    public void draw(Graphics g, short[] offset) {
    }

    public void update() {
    }

    public boolean hasState(int state) {
        return false;
    }

    public void setTransform(int transform) {
    }

    public void setX(int x) {
    }

    public void setY(int y) {
    }

    public void setPosition(int x, int y) {
    }

    public void setFrame(int frameId) {
    }

    public void release() {
    }
}
