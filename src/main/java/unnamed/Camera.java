package unnamed;

/**
 * Points the stage view at a map position.
 */
public class Camera {
    /**
     * Moves the view's top-left corner to (x, y) at once, or halfway there.
     */
    public void lookAt(int x, int y, boolean immediate) {
        if (immediate) {
            Stage.scrollTo(x, y);
        } else {
            Stage.scrollTo((Stage.stageX + x) / 2, (Stage.stageY + y) / 2);
        }
    }
}
