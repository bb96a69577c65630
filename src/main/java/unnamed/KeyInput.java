package unnamed;

/**
 * Turns the phone's raw key codes into the key bits the game reads, and holds the bits of the
 * current frame. Bits: 1 up, 2 down, 4 left, 8 right, 0x4000 fire, 0x1000 left soft key, 0x2000
 * right soft key, 0x800 '#', and one bit for each of the play keys '1' '3' '*' '7' '9' '0'.
 */
public class KeyInput {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int NUM1 = 0x10;
    public static final int NUM3 = 0x20;
    public static final int STAR = 0x40;
    public static final int NUM7 = 0x80;
    public static final int NUM9 = 0x100;
    public static final int NUM0 = 0x200;
    public static final int POUND = 0x800;
    public static final int SOFT_LEFT = 0x1000;
    public static final int SOFT_RIGHT = 0x2000;
    public static final int FIRE = 0x4000;

    /**
     * The keys down: GameCanvas ORs a pressed key in and clears a released one.
     */
    public static int keyBits;
    // Keys that went down since the last poll, and the key state KeyInput last knew of.
    private static int pressedBits;
    private static int lastBits;
    // Keys pressed for the current frame: each press counts in one frame only, even when the
    // key is released before that frame or held for many.
    private static int frameBits;

    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                return UP;
            case -2:
            case 56:
                return DOWN;
            case -3:
            case 52:
                return LEFT;
            case -4:
            case 54:
                return RIGHT;
            case -5:
            case 53:
                return FIRE;
            case -6:
            case 6:
                return SOFT_LEFT;
            case -7:
            case 7:
                return SOFT_RIGHT;
            case 35:
                return POUND;
            case 42:
                return STAR;
            case 48:
                return NUM0;
            case 49:
                return NUM1;
            case 51:
                return NUM3;
            case 55:
                return NUM7;
            case 57:
                return NUM9;
            default:
                return 0;
        }
    }

    /**
     * Takes the key state after a press or release.
     */
    public static void sendKeys(int bits) {
        pressedBits |= bits & ~lastBits;
        lastBits = bits;
    }

    /**
     * Runs once a frame before the update: the keys pressed since the last frame become this
     * frame's presses.
     */
    public static void poll() {
        frameBits = pressedBits;
        pressedBits = 0;
        lastBits = keyBits;
    }

    /**
     * Whether a key of the mask was pressed for this frame; a bit the game sets in keyBits itself
     * counts at once.
     */
    public static boolean isPressed(int mask) {
        return ((frameBits | keyBits & ~lastBits) & mask) != 0;
    }

    /**
     * Whether a key of the mask is down, pressed now or held from before.
     */
    public static boolean isHeld(int mask) {
        return (keyBits & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return isPressed(0xFFFF);
    }

    public static void clearKeys() {
        keyBits = 0;
        pressedBits = 0;
        lastBits = 0;
        frameBits = 0;
    }
}
