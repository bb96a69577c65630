package unnamed;

/**
 * A thing on the map rather than a character: the heroes' figures of the hero choice, exits,
 * triggers, and the loot beaten monsters drop, which the player picks up by touching it.
 */
public class ShellActor extends PlayerStats {
    public static final int GOLD = 0;
    public static final int MATERIAL = 1;
    public static final int GEM = 2;
    /**
     * Ids in the item table of the materials and the gems monsters drop.
     */
    public static final short[] MATERIALS = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public static final short[] GEMS = {4, 5, 6};
    // Record kinds of exits and triggers, which run their script when the player walks in.
    public static final int EXIT = 6;
    private static final int TRIGGER = 7;
    // Actor class of loot (GameCanvas.prepareActorSlot), its animation set, and how long it lies.
    private static final int LOOT_KIND = 2;
    private static final int LOOT_SET = 5;
    private static final int LOOT_FRAMES = 600;
    private int lootType = -1;
    private int lootValue;
    private int lootTimer;
    private boolean playerInside;

    /**
     * Drops loot at a map position (fixed point): gold worth value, or the material or gem with
     * item id value.
     */
    public static void drop(int x, int y, int type, int value) {
        if (type == GOLD && value <= 0 || GameCanvas.actorFree < 0) {
            return;
        }
        GameCanvas.pendingActorKind = LOOT_KIND;
        ShellActor loot = (ShellActor) GameCanvas.spawnActor(-1, true);
        loot.lootType = type;
        loot.lootValue = value;
        loot.lootTimer = LOOT_FRAMES;
        loot.posX = x;
        loot.posY = y;
        loot.vy = -(3 << 8);
        loot.stateFlags = SHOWN;
        loot.setSprite(LOOT_SET, 0);
        if (loot.anim != null) {
            loot.anim.setFrame(type);
        }
        loot.activate();
    }

    /**
     * Loot goes to the player who touches it, and is gone after a while.
     */
    public void preUpdate() {
        if (lootType < 0) {
            touchTrigger();
            return;
        }
        TileActor player = GameCanvas.playerActor;
        boolean touched = Math.abs((player.posX - posX) >> 8) < 16 && Math.abs((player.posY - posY) >> 8) < 32;
        if (touched) {
            if (lootType == GOLD) {
                player.addGold(lootValue);
                Effects.add(new StringBuffer().append("+").append(lootValue).toString(), posX >> 8, (posY >> 8) - 12, 0xFFCC00);
            } else {
                Item item = Item.create((short) 1, (short) lootValue);
                player.addItem(item);
                Effects.add(item.getName(), posX >> 8, (posY >> 8) - 12, 0x80FF80);
            }
        }
        if (touched || --lootTimer <= 0) {
            lootType = -1;
            if (GameCanvas.despawnActor(slot) != null) {
                deactivate();
            }
        }
    }

    // An exit or trigger runs its script when the player walks into its bounds in play.
    private void touchTrigger() {
        int kind = field(KIND);
        if (actorId < 0 || kind != EXIT && kind != TRIGGER || testFlag(DISABLED) || GameCanvas.currentState != 4) {
            return;
        }
        int x = GameCanvas.playerActor.posX >> 8;
        int y = GameCanvas.playerActor.posY >> 8;
        boolean inside = x >= field(10) && x <= field(12) && y >= field(11) && y <= field(13);
        if (inside && !playerInside && Flags.canStart()) {
            Flags.start(field(PARAM_A), this);
        }
        playerInside = inside;
    }
}
