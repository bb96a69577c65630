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
     * The keys the current frame sees: GameCanvas ORs a pressed key in and clears a released one.
     */
    public static int keyBits;
    // Keys pressed since the last poll, so that a press released before the next frame still
    // counts for one frame; pulseBits are the keys the last poll put back that way.
    private static int pressedBits;
    private static int pulseBits;
    // The key state as the last press or release left it; a clear does not drop a key still down.
    private static int heldBits;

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
     * Takes the key state after a press or release; the keys newly down are remembered until the
     * next poll.
     */
    public static void sendKeys(int bits) {
        pressedBits |= bits;
        heldBits = bits;
    }

    /**
     * Runs once a frame before the update: a key pressed and released since the last frame is put
     * back for this frame.
     */
    public static void poll() {
        keyBits &= ~pulseBits;
        pulseBits = pressedBits & ~keyBits;
        keyBits |= pulseBits;
        pressedBits = 0;
    }

    public static boolean isPressed(int mask) {
        return (keyBits & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (heldBits & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return keyBits != 0;
    }

    public static void clearKeys() {
        keyBits = 0;
        pressedBits = 0;
        pulseBits = 0;
    }
}
