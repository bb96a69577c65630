package unnamed;

/**
 * A character of the map: townsfolk who stand and talk, and monsters (a record with hp) that walk
 * about their place, chase and hurt the player, take hits, and when beaten give exp and drop
 * gold, materials or gems.
 */
public class NpcActor extends PlayerStats {
    /**
     * Set while the player lies dying: the characters stand still.
     */
    public static boolean frozen;
    private static final int SIGHT = 120;
    private static final int ROAM = 48;
    private static final int DYING_FRAMES = 16;
    private int homeX;
    private int hurtTimer;
    private int dyingTimer;

    public boolean spawn(short slot, int actorId, boolean configOnly) {
        if (!super.spawn(slot, actorId, configOnly)) {
            return false;
        }
        homeX = posX;
        hurtTimer = 0;
        dyingTimer = 0;
        return true;
    }

    /**
     * Whether the player, facing this character within reach, can talk to it.
     */
    public boolean canTalk(TileActor player) {
        int dx = (posX - player.posX) >> 8;
        return !isHostile() && field(PARAM_A) > 0 && Math.abs(dx) < 32 && Math.abs((posY - player.posY) >> 8) < 24
                && (dx < 0) == (player.dir == 1);
    }

    public boolean isHostile() {
        return stats != null && stats[1] > 0 && dyingTimer == 0;
    }

    /**
     * Monsters roam near their place, chase the player in sight and hurt it on touch.
     */
    public void preUpdate() {
        if (frozen) {
            vx = 0;
            return;
        }
        if (dyingTimer > 0) {
            if (--dyingTimer == 0) {
                beaten();
            }
            return;
        }
        if (!isHostile()) {
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
            vx = vx * 3 / 4;
            return;
        }
        TileActor player = GameCanvas.playerActor;
        int dx = (player.posX - posX) >> 8;
        int dy = (player.posY - posY) >> 8;
        int step = Math.max(1, speed) << 8;
        if (Math.abs(dx) < SIGHT && Math.abs(dy) < 48 && !player.dying) {
            vx = dx < 0 ? -step : step;
        } else if (Math.abs(posX - homeX) > ROAM << 8 || vx == 0) {
            vx = posX > homeX ? -step / 2 : step / 2;
        }
        dir = (short) (vx < 0 ? 1 : 0);
        setAction(1);
        if (Math.abs(dx) < 20 && Math.abs(dy) < 32) {
            player.hurt(Math.max(1, stats[4] - player.stats[5]), dx < 0 ? -1 : 1);
        }
    }

    public void setAction(int action) {
        if (this.action != action) {
            super.setAction(action);
        }
    }

    /**
     * Takes a hit from the player: damage shown over the head, a knock back, and at 0 hp the
     * monster falls.
     */
    public void hit(int damage, int side, boolean critical) {
        damage = Math.max(1, damage - stats[5]);
        stats[0] = (short) Math.max(0, stats[0] - damage);
        Effects.add(critical ? "\u66b4\u51fb" + damage : String.valueOf(damage), posX >> 8, (posY >> 8) - 44, critical ? 0xFFFF00 : 0xFFFFFF);
        vx = side * (3 << 8);
        hurtTimer = 8;
        super.setAction(5);
        if (stats[0] == 0) {
            dyingTimer = DYING_FRAMES;
            vx = 0;
            super.setAction(6);
        }
    }

    // Gives the player the exp, drops the loot, and leaves the map until its place is out of view.
    private void beaten() {
        GameCanvas.playerActor.gainExp(stats[35]);
        Flags.onMonsterBeaten();
        ShellActor.drop(posX, posY - (8 << 8), ShellActor.GOLD, stats[14]);
        int roll = TextRenderer.randomInt(1, 100);
        if (roll <= 50) {
            ShellActor.drop(posX + (10 << 8), posY - (8 << 8), ShellActor.MATERIAL, ShellActor.MATERIALS[roll % ShellActor.MATERIALS.length]);
        } else if (roll <= 75) {
            ShellActor.drop(posX - (10 << 8), posY - (8 << 8), ShellActor.GEM, ShellActor.GEMS[roll % ShellActor.GEMS.length]);
        }
        setActorField(actorId, (short) FLAGS, stateFlags | 0x02);
        if (GameCanvas.despawnActor(slot) != null) {
            deactivate();
        }
    }

    /**
     * Blinks while hurt.
     */
    public void draw(javax.microedition.lcdui.Graphics g) {
        if ((hurtTimer & 2) == 0) {
            super.draw(g);
        }
    }
}
