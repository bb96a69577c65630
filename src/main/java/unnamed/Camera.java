package unnamed;

/**
 * Points the stage view at a map position.
 */
public class Camera {
    /**
     * Centres the view on (x, y) at once, or moves it halfway there.
     */
    public void lookAt(int x, int y, boolean immediate) {
        if (immediate) {
            Stage.scrollTo(x, y);
        } else {
            Stage.scrollTo((Stage.stageX + 120 + x) / 2, (Stage.stageY + 160 + y) / 2);
        }
    }
}
