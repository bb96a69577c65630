package unnamed;

/**
 * One image sheet used by animation sets, an element of GameData.animationImages.
 */
public class AnimationImage {
    public void release() {
    }
}
