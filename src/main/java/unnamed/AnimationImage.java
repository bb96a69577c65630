package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image sheet used by animation sets, an element of GameData.animationImages. Its pixels are
 * loaded from /anim/name.png by Animation.loadImages and dropped by release.
 */
public class AnimationImage {
    public String name;
    public Image image;

    public AnimationImage(String name) {
        this.name = name;
    }

    public void release() {
        image = null;
    }
}
