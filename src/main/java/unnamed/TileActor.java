package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The player actor: stats, gold, inventory, equipment and skills on top of PlayerStats.
 */
public class TileActor extends PlayerStats {
    public static boolean blocked;

    public boolean dying;
    public int hurtTimer;
    /** 0 or 1, picks the hero sprite. */
    public byte heroType;
    public int gold;
    /** Text drawn on the HUD experience bar. */
    public String expLabel;
    /** Potions, scrolls, gems and materials, one stack each, keyed by 4096 | template id. */
    public Hashtable inventory = new Hashtable();
    /**
     * Every piece of equipment owned, keyed by its own key (Item.data[3]); stats 20, 21 and 24
     * keep the keys of the worn weapon, armour and accessory.
     */
    public Hashtable equipment = new Hashtable();
    /** The skills known, each at its current level; a new hero has those of items.bin list 10. */
    public Item[] skills = Item.createList(10);

    private static final int WALK = 3 << 8;
    private static final int JUMP = 7 << 8;
    private static final int HURT_FRAMES = 20;
    /** The first frames of HURT_FRAMES take the keys; the rest only protect. */
    private static final int STUN_FRAMES = 8;
    private static final int ATTACK_FRAMES = 6;
    /**
     * Frames left of the attack under way, and jumps made since leaving the ground.
     */
    public int attackTimer;
    public int jumps;
    private boolean skillAttack;

    public TileActor() {
        initNewGame();
    }

    /**
     * The player keeps its stats from map to map; only the record's position and flags are
     * taken.
     */
    public boolean spawn(short slot, int actorId, boolean configOnly) {
        short[] kept = stats;
        super.spawn(slot, actorId, configOnly);
        stats = kept;
        depth = 2;
        return true;
    }

    /**
     * Takes over a saved player: direction, hero, gold, stats, items and skills (copies, so the
     * profile stays as saved). The position is left to the caller.
     */
    public void loadFrom(Profile profile) {
        dir = profile.dir;
        heroType = profile.heroType;
        gold = profile.gold;
        stats = new short[Profile.STAT_COUNT];
        System.arraycopy(profile.stats, 0, stats, 0, Math.min(stats.length, profile.stats.length));
        inventory = new Hashtable();
        equipment = new Hashtable();
        for (int i = 0; i < profile.items.length; i++) {
            Item item = copyItem(profile.items[i]);
            (item.data[0] == 1 ? equipment : inventory).put(String.valueOf(item.data[3]), item);
        }
        skills = new Item[profile.skills.length];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = copyItem(profile.skills[i]);
        }
        resetActions();
        dying = false;
        refreshSprite();
        updateExpLabel();
    }

    /**
     * Puts the player into a profile for saving: position, direction, hero, gold, stats, the
     * inventory and equipment, and the skills.
     */
    public void saveTo(Profile profile) {
        profile.posX = posX;
        profile.posY = posY;
        profile.dir = dir;
        profile.heroType = heroType;
        profile.gold = gold;
        profile.stats = new short[Profile.STAT_COUNT];
        System.arraycopy(stats, 0, profile.stats, 0, Math.min(stats.length, Profile.STAT_COUNT));
        profile.items = new Item[inventory.size() + equipment.size()];
        int count = 0;
        for (java.util.Enumeration e = inventory.elements(); e.hasMoreElements();) {
            profile.items[count++] = copyItem((Item) e.nextElement());
        }
        for (java.util.Enumeration e = equipment.elements(); e.hasMoreElements();) {
            profile.items[count++] = copyItem((Item) e.nextElement());
        }
        profile.skills = new Item[skills.length];
        for (int i = 0; i < skills.length; i++) {
            profile.skills[i] = copyItem(skills[i]);
        }
    }

    // An item with the same template and per-copy data.
    private static Item copyItem(Item item) {
        Item copy = new Item();
        System.arraycopy(item.data, 0, copy.data, 0, copy.data.length);
        return copy;
    }

    /**
     * A new hero: level 1 with full hp and mp, nothing worn, no gold.
     */
    public void initNewGame() {
        stats = new short[40];
        stats[19] = 1;
        stats[0] = stats[1] = 120;
        stats[2] = stats[3] = 40;
        stats[4] = 12;
        stats[5] = 6;
        stats[6] = 5;
        stats[11] = 100;
        stats[20] = stats[21] = stats[24] = -1;
        gold = 0;
        inventory = new Hashtable();
        equipment = new Hashtable();
        skills = Item.createList(10);
        equip(addEquipment(Item.create((short) 0, (short) 17)));
        dying = false;
        updateExpLabel();
    }

    /**
     * Takes the sprite of the chosen hero for the map just entered, alive and standing.
     */
    public void onEnterMap() {
        dying = false;
        NpcActor.frozen = false;
        resetActions();
        heroType = (byte) (Flags.vars[23] != 0 ? 1 : 0);
        setSprite(heroType == 0 ? 11 : 0, 0);
        setFlag(SHOWN);
        onGround = false;
        updateExpLabel();
    }

    public void updateExpLabel() {
        expLabel = new StringBuffer().append(stats[35]).append("/").append(stats[11]).toString();
    }

    /**
     * Places the player at a tile of the map.
     */
    public void placeAt(int col, int row) {
        setPosition(col * MapScene.data.tileSize, row * MapScene.data.tileSize);
    }

    /**
     * The exit of the map whose entry number is entry, -1 for none.
     */
    public int findExit(int entry) {
        for (int id = 0; id < GameData.actorCount; id++) {
            if (GameData.actorData[GameData.actorOffsets[id]] == ShellActor.EXIT && GameData.actorData[GameData.actorOffsets[id] + PARAM_B] == entry) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Places the player beside an exit, on the map's inner side, facing away from it.
     */
    public void placeBesideExit(int exitId) {
        if (exitId < 0) {
            return;
        }
        int x = GameData.actorData[GameData.actorOffsets[exitId] + X];
        boolean left = x < MapScene.data.pixelWidth / 2;
        setPosition(left ? x + 48 : x - 48, GameData.actorData[GameData.actorOffsets[exitId] + Y]);
        dir = (short) (left ? 0 : 1);
    }

    /**
     * Starts an action unless it is already playing; force restarts it.
     */
    public void setAction(int action, int param, boolean force) {
        if (force || this.action != action) {
            setAction(action);
        }
    }

    /**
     * Leaves the event the player took part in.
     */
    public void clearEventState() {
        eventSlot = -1;
        eventPhase = 0;
        vx = 0;
        vy = 0;
    }

    /**
     * While hurt the player blinks and cannot be hurt again; stunned at first, it is knocked back
     * and slows down, then it stands and has its keys back.
     */
    public void updateHurt() {
        if (hurtTimer > HURT_FRAMES - STUN_FRAMES) {
            vx = vx * 3 / 4;
        } else if (hurtTimer == HURT_FRAMES - STUN_FRAMES && !dying) {
            setAction(0, -1, true);
        }
    }

    /**
     * Takes damage from a side (-1 from the left, 1 from the right); at 0 hp the hero dies.
     */
    public void hurt(int damage, int side) {
        if (hurtTimer > 0 || dying) {
            return;
        }
        stats[0] = (short) Math.max(0, stats[0] - damage);
        Effects.add(String.valueOf(damage), posX >> 8, (posY >> 8) - 44, 0xFF4040);
        if (stats[0] == 0) {
            dying = true;
            NpcActor.frozen = true;
            vx = 0;
            setAction(6, -1, true);
            return;
        }
        hurtTimer = HURT_FRAMES;
        vx = side * (3 << 8);
        vy = -(3 << 8);
        onGround = false;
        setAction(5, -1, true);
    }

    /**
     * Exp from a beaten monster; enough of it raises the level.
     */
    public void gainExp(int exp) {
        stats[35] += exp;
        while (stats[35] >= stats[11] && stats[19] < 99) {
            stats[35] -= stats[11];
            levelUp();
            Effects.add("LEVEL UP", posX >> 8, (posY >> 8) - 56, 0xFFFF00);
        }
        updateExpLabel();
    }

    /**
     * One level more: higher stats, full hp and mp, two skill points, and more exp to the next.
     */
    public void levelUp() {
        stats[19]++;
        stats[1] += 20;
        stats[3] += 8;
        stats[4] += 3;
        stats[5] += 2;
        stats[11] = (short) (stats[11] * 3 / 2);
        stats[36] += 2;
        stats[0] = stats[1];
        stats[2] = stats[3];
        updateExpLabel();
    }

    /**
     * Places the player's feet at a map position, standing still.
     */
    public void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
        vx = 0;
        vy = 0;
        onGround = false;
    }

    public void setDirection(int direction) {
        dir = (short) direction;
    }

    /**
     * Ends what the player was doing: attack, hurt, jumps.
     */
    public void resetActions() {
        attackTimer = 0;
        hurtTimer = 0;
        jumps = 0;
        vx = 0;
    }

    /**
     * Takes the chosen hero's sprite again.
     */
    public void refreshSprite() {
        setSprite(heroType == 0 ? 11 : 0, 0);
    }

    /**
     * Raises the level to the given one, up to 99.
     */
    public void setLevel(int level) {
        while (stats[19] < level && stats[19] < 99) {
            levelUp();
        }
    }

    /**
     * The bought revive: back on the spot with full hp and mp.
     */
    public void applyPurchaseBonus() {
        dying = false;
        NpcActor.frozen = false;
        stats[0] = stats[1];
        stats[2] = stats[3];
        hurtTimer = HURT_FRAMES;
        setAction(0, -1, true);
    }

    /**
     * The keys in play: left and right walk, up jumps (again in the air for a double jump), 1 and
     * 3 jump to a side, fire attacks, 9 attacks with the skill, * and 7 drink an hp or mp potion,
     * 0 shows the whole map, # opens the shop, the left soft key the town menu and the right soft
     * key the quest list.
     */
    public void preUpdate() {
        if (dying || blocked || hurtTimer > HURT_FRAMES - STUN_FRAMES || GameCanvas.eventIndex >= 0) {
            return;
        }
        if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.SOFT_RIGHT)) {
            TownScene.gotoScene(KeyInput.isPressed(KeyInput.SOFT_LEFT) ? 0 : 6);
            KeyInput.clearKeys();
            GameCanvas.setState(20);
            return;
        }
        if (KeyInput.isPressed(KeyInput.POUND)) {
            KeyInput.clearKeys();
            GameCanvas.setState(7);
            return;
        }
        if (KeyInput.isPressed(KeyInput.NUM0)) {
            GameCanvas.showOverlay = !GameCanvas.showOverlay;
        }
        if (KeyInput.isPressed(KeyInput.STAR | KeyInput.NUM7)) {
            Item potion = findPotion(KeyInput.isPressed(KeyInput.STAR) ? 1 : 2);
            if (potion != null) {
                useItem(potion);
            }
        }
        if (attackTimer > 0) {
            if (--attackTimer == ATTACK_FRAMES / 2) {
                strike();
            }
            vx = 0;
            return;
        }
        int walk = 0;
        if (KeyInput.isHeld(KeyInput.LEFT) || KeyInput.isPressed(KeyInput.NUM1)) {
            walk = -1;
        } else if (KeyInput.isHeld(KeyInput.RIGHT) || KeyInput.isPressed(KeyInput.NUM3)) {
            walk = 1;
        }
        if (walk != 0) {
            dir = (short) (walk < 0 ? 1 : 0);
        }
        vx = walk * WALK;
        if (KeyInput.isPressed(KeyInput.UP | KeyInput.NUM1 | KeyInput.NUM3) && jumps < 2 && (onGround || jumps > 0)) {
            jumps++;
            vy = -JUMP;
            onGround = false;
            setAction(jumps == 1 ? 2 : 7, -1, true);
        } else if (KeyInput.isPressed(KeyInput.DOWN) && onGround && MapScene.data.tileAt(posX >> 8, posY >> 8) == 2) {
            posY += 1 << 8;
            onGround = false;
        } else if (KeyInput.isPressed(KeyInput.FIRE) && Flags.canStart() && talk()) {
            return;
        } else if (KeyInput.isPressed(KeyInput.FIRE | KeyInput.NUM9)) {
            skillAttack = KeyInput.isPressed(KeyInput.NUM9);
            if (skillAttack && stats[2] < SKILL_MP) {
                return;
            }
            if (skillAttack) {
                stats[2] -= SKILL_MP;
            }
            attackTimer = ATTACK_FRAMES;
            setAction(4, -1, true);
        } else if (onGround) {
            setAction(walk != 0 ? 1 : 0, -1, false);
        }
    }

    private static final int SKILL_MP = 10;

    // Fire next to someone who talks starts their script instead of an attack.
    private boolean talk() {
        for (int i = GameCanvas.actorHead; i >= 0; i = GameCanvas.actorNext[i]) {
            PlayerStats actor = GameCanvas.actors[i];
            if (actor instanceof NpcActor && ((NpcActor) actor).canTalk(this)) {
                vx = 0;
                setAction(0, -1, true);
                Flags.start(actor.field(PARAM_A), actor);
                return true;
            }
        }
        return false;
    }

    /**
     * The attack lands on every monster in reach in front of the player.
     */
    private void strike() {
        int x = posX >> 8;
        int y = posY >> 8;
        int left = dir == 1 ? x - 40 : x;
        for (int i = GameCanvas.actorHead; i >= 0; i = GameCanvas.actorNext[i]) {
            PlayerStats target = GameCanvas.actors[i];
            if (target instanceof NpcActor && ((NpcActor) target).isHostile()) {
                int tx = target.posX >> 8;
                int ty = target.posY >> 8;
                if (tx + 12 >= left && tx - 12 <= left + 40 && ty > y - 40 && ty - 40 < y) {
                    int damage = stats[4] * TextRenderer.randomInt(90, 110) / 100 * (skillAttack ? 2 : 1);
                    boolean critical = TextRenderer.randomInt(1, 100) <= stats[6];
                    ((NpcActor) target).hit(critical ? damage * 2 : damage, dir == 1 ? -1 : 1, critical);
                }
            }
        }
    }

    // The first potion in the bag of the given kind (1 hp, 2 mp), or null.
    private Item findPotion(int kind) {
        for (java.util.Enumeration e = inventory.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (Integer.parseInt(item.getKind()) == kind && item.getCount() > 0) {
                return item;
            }
        }
        return null;
    }

    public void postUpdate() {
        super.postUpdate();
        if (onGround) {
            jumps = 0;
            if (action == 2 || action == 7) {
                setAction(0, -1, true);
            }
        }
    }

    /**
     * Blinks while it cannot be hurt.
     */
    public void draw(Graphics g) {
        if (hurtTimer <= 0 || (hurtTimer & 2) == 0) {
            super.draw(g);
        }
    }

    /** Adds gold, or takes it for a negative amount; gold never goes below 0. */
    public void addGold(int amount) {
        gold = Math.max(0, gold + amount);
    }

    /** Adds one unit of the item's template to its inventory stack. */
    public void addItem(Item item) {
        int key = 4096 | item.getTemplateId();
        Item stack = (Item) inventory.get(String.valueOf(key));
        if (stack == null) {
            stack = Item.create((short) 1, item.getTemplateId());
            stack.data[3] = (short) key;
            inventory.put(String.valueOf(key), stack);
        } else {
            stack.data[2]++;
        }
    }

    /** Adds a new piece of the item's template, at forge level 1 under a free key, and returns it. */
    public Item addEquipment(Item item) {
        Item piece = Item.create((short) 0, item.getTemplateId());
        short key = 0;
        while (equipment.containsKey(String.valueOf(key))) {
            key++;
        }
        piece.data[3] = key;
        equipment.put(String.valueOf(key), piece);
        return piece;
    }

    /** Removes count units of an inventory stack. */
    public void removeItem(Item item, int count) {
        consumeItem(4096 | item.getTemplateId(), count);
    }

    /** Removes a piece of equipment, taking it off first when it is worn. */
    public void removeEquipment(Item item, int count) {
        unequip(item);
        item.data[2] -= count;
        if (item.data[2] <= 0) {
            equipment.remove(String.valueOf(item.data[3]));
        }
    }

    /** Removes count units of the inventory item with the given key. */
    public void consumeItem(int key, int count) {
        Item stack = (Item) inventory.get(String.valueOf(key));
        if (stack != null) {
            stack.data[2] -= count;
            if (stack.data[2] <= 0) {
                inventory.remove(String.valueOf(key));
            }
        }
    }

    /**
     * Uses one unit of an inventory item: a potion restores its hp and mp up to the maximum, the
     * recall scroll (kind 5) takes the player to the town, map 3.
     */
    public void useItem(Item item) {
        if (item == null || item.getCount() <= 0) {
            return;
        }
        removeItem(item, 1);
        if (Integer.parseInt(item.getKind()) == 5) {
            GameCanvas.enterMapWith(3, 0, 0, 0, false);
            return;
        }
        short[] gain = item.getStats();
        stats[0] = (short) Math.min(stats[0] + gain[0], stats[1]);
        stats[2] = (short) Math.min(stats[2] + gain[2], stats[3]);
    }

    /**
     * Wears a piece of equipment in its slot instead of the one worn there, adding its stats;
     * returns false, wearing nothing, when the player's level is below the item's.
     */
    public boolean equip(Item item) {
        if (item.data[0] != 1 || stats[19] < item.getRequiredLevel()) {
            return false;
        }
        int slot = 20 + item.getType();
        Item worn = (Item) equipment.get(String.valueOf(stats[slot]));
        if (worn != null) {
            unequip(worn);
        }
        stats[slot] = item.data[3];
        short[] gain = item.getStats();
        for (int i = 0; i < gain.length; i++) {
            stats[i] += gain[i];
        }
        return true;
    }

    /** Takes off a worn piece of equipment, removing its stats; hp and mp stay within the maximum. */
    public void unequip(Item item) {
        int slot = 20 + item.getType();
        if (item.data[0] != 1 || item.data[3] < 0 || stats[slot] != item.data[3]) {
            return;
        }
        stats[slot] = -1;
        short[] gain = item.getStats();
        for (int i = 0; i < gain.length; i++) {
            stats[i] -= gain[i];
        }
        stats[0] = (short) Math.min(stats[0], stats[1]);
        stats[2] = (short) Math.min(stats[2], stats[3]);
    }

    /** Returns the worn items, weapon, armour and accessory, which the forge raises; null when none. */
    public Item[] getForgeableItems() {
        Item[] worn = new Item[3];
        int count = 0;
        for (int i = 0; i < 3; i++) {
            Item item = (Item) equipment.get(String.valueOf(stats[i == 2 ? 24 : 20 + i]));
            if (item != null) {
                worn[count++] = item;
            }
        }
        if (count == 0) {
            return null;
        }
        Item[] items = new Item[count];
        System.arraycopy(worn, 0, items, 0, count);
        return items;
    }

    /** How many gems of the kind that forges the item the player holds. */
    public int getGemCount(Item item) {
        Item gems = (Item) inventory.get(String.valueOf(4096 | item.getGemId()));
        return gems == null ? 0 : gems.getCount();
    }
}
