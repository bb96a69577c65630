package unnamed;

/**
 * One loaded animation set, an element of GameData.animationSets: frames cut from one image
 * sheet and actions that step through them.
 */
public class AnimationSet {
    /**
     * Index of the sheet in GameData.animationImages.
     */
    public short sheet;
    /**
     * Frames as {x, y, width, height} regions of the sheet.
     */
    public short[][] frames;
    public boolean[] actionLoops;
    /**
     * Actions as runs of {frame, ticks} pairs.
     */
    public short[][] actionSteps;
    public AnimationImage image;

    public void release() {
        image = null;
        frames = null;
        actionSteps = null;
    }
}
