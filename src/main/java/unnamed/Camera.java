package unnamed;

/**
 * Points the stage view at a map position.
 */
public class Camera {
    public Camera() {
    }

    public void lookAt(int x, int y, boolean immediate) {
    }
}
