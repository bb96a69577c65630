package unnamed;

/**
 * One loaded animation set (frames and sequences), an element of GameData.animationSets.
 */
public class AnimationSet {
    public void release() {
    }
}
