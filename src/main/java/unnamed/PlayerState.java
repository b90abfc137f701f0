/*
 * Holds every actor of the current level in static arrays that read fills and the getters expose
 * by hero number, monster slot or projectile row. The level bytes are walked once in a fixed
 * order: a hero count and 6-byte hero records, a monster count and 13-byte records placed in the
 * slots they name, one boss byte, a dragon block only on dragon levels, then a projectile count
 * and 14-byte records placed in the rows they name. read returns the offset after the last of
 * these. Because the arrays are shared, a level read replaces the previous one's values.
 */
package unnamed;

/**
 * The actors of the level loaded: heroes, monsters (by slot), the dragon's parts and the
 * projectiles, as the level file gives them (tools/levels.py describes the file). Positions are
 * in 1/64 tiles. Only hero 0 moves (GameState.update); the rest hold their values.
 */
final class PlayerState {
    /**
     * Per hero, 4 classic then 4 quest: 0 class, 1 health (up to 32), 3 armour, 7 magic, 9 shot
     * power (up to 2, 3 and 2 for the classic heroes, 10 for the quest heroes), 11 speed (up to
     * 30; a step of speed / 2 + 2 sixty-fourths of a tile a tick).
     */
    public static int[][] characterStats = {
        {0, 20, 0, 1, 0, 0, 0, 2, 0, 2, 0, 30},
        {1, 28, 0, 2, 0, 0, 0, 1, 0, 1, 0, 20},
        {2, 32, 0, 1, 0, 0, 0, 1, 0, 2, 0, 16},
        {3, 16, 0, 0, 0, 0, 0, 3, 0, 1, 0, 22},
        {0, 22, 0, 4, 0, 0, 0, 5, 0, 8, 0, 30},
        {1, 30, 0, 9, 0, 0, 0, 4, 0, 6, 0, 22},
        {2, 32, 0, 7, 0, 0, 0, 2, 0, 10, 0, 18},
        {3, 18, 0, 3, 0, 0, 0, 10, 0, 7, 0, 24},
    };
    /**
     * Sizes the per-hero arrays, so a level's hero count must not exceed 4.
     */
    static final int MAX_PLAYERS = 4;
    /**
     * Slot numbers read from the level index monsters, so they must stay below 16.
     */
    static final int MONSTER_SLOTS = 16;
    static int playerCount;
    /**
     * Each entry is a row of characterStats, 0..3 classic and 4..7 quest.
     */
    static final int[] playerCharacter = new int[MAX_PLAYERS];
    static final int[] playerX = new int[MAX_PLAYERS];
    static final int[] playerY = new int[MAX_PLAYERS];
    static final int[] playerDirection = new int[MAX_PLAYERS];
    static final int[] playerAnim = new int[MAX_PLAYERS];
    static final int[] playerFrame = new int[MAX_PLAYERS];
    static final int[] playerHealth = new int[MAX_PLAYERS];
    /**
     * Not set by read; getPlayerItems reports it for hero 0 only.
     */
    static int playerItems;
    static int monsterCount;
    /**
     * Only the first monsterCount entries are valid; each is a slot number in file order.
     */
    static final int[] monsterSlots = new int[MONSTER_SLOTS];
    /** Per slot: type (-1 empty), x, y, animation, frame, direction, palette, health, maximum, flags. */
    static final int[][] monsters = new int[MONSTER_SLOTS][10];
    static int bossIndex;
    /** Part frame, attack animation and frame, alternative animation, fire animation, frame, direction, x, y. */
    static final int[] dragon = new int[9];
    /**
     * Seven segments stored as x, y pairs.
     */
    static final int[] dragonSegments = new int[14];
    /** 12 hero slots, then 20 monster slots: active, on top, type, frame, direction, x, y, start x, start y, target. */
    static final int[][] projectiles = new int[32][10];

    /**
     * Reads the actors from the level file at pos; the demo keeps hero 0's place (the camera's)
     * and nothing else. Returns the position after them.
     */
    static int read(byte[] d, int pos, boolean questMode, int hero, boolean dragonLevel, boolean demo) {
        playerCount = d[pos++];
        for (int i = 0; i < playerCount; i++) {
            // Heroes take classes in turn from the chosen one, so hero 2 with three heroes in
            // quest mode gives characters 6, 7 and 4.
            playerCharacter[i] = (questMode ? 4 : 0) + (hero + i) % 4;
            playerX[i] = IOUtil.readShort(d, pos, false);
            playerY[i] = IOUtil.readShort(d, pos + 2, false);
            playerDirection[i] = d[pos + 4];
            int health = d[pos + 5];
            // Must follow the character assignment above, since the maximum comes from that
            // character's stats; a 0 byte means full health, 28 for character 1.
            playerHealth[i] = health == 0 ? getPlayerMaxHealth(i) : health;
            playerAnim[i] = 0;
            playerFrame[i] = 0;
            pos += 6;
        }
        // Every slot is emptied first, so slots the level leaves out read as type -1.
        for (int s = 0; s < MONSTER_SLOTS; s++) {
            monsters[s][0] = -1;
        }
        monsterCount = d[pos++];
        for (int i = 0; i < monsterCount; i++) {
            // Record layout: slot, type, x and y as shorts, then seven bytes for fields 3..9 at
            // offsets 6..12.
            int[] m = monsters[monsterSlots[i] = d[pos]];
            // Read signed, so a type byte of 255 becomes -1 and marks the slot empty.
            m[0] = d[pos + 1];
            m[1] = IOUtil.readShort(d, pos + 2, false);
            m[2] = IOUtil.readShort(d, pos + 4, false);
            for (int k = 3; k < 10; k++) {
                // Masked, so these fields run 0..255 unlike the type.
                m[k] = d[pos + 3 + k] & 0xFF;
            }
            pos += 13;
        }
        // Read on every level, dragon or not.
        bossIndex = d[pos++];
        // Off dragon levels the dragon arrays keep whatever the last dragon level left.
        if (dragonLevel) {
            for (int k = 0; k < 7; k++) {
                dragon[k] = d[pos++];
            }
            // Seven signed bytes, then 16 shorts: k 7 and 8 are the fire x and y, k 9..22 the 14
            // segment values, 39 bytes in all.
            for (int k = 7; k < 9 + 14; k++, pos += 2) {
                int v = IOUtil.readShort(d, pos, false);
                if (k < 9) {
                    dragon[k] = v;
                } else {
                    dragonSegments[k - 9] = v;
                }
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i][0] = 0;
        }
        // Each record's first byte names its row: 0..11 for hero shots, 12..31 for monster shots.
        for (int n = d[pos++]; n > 0; n--, pos += 14) {
            int[] p = projectiles[d[pos]];
            p[0] = 1;
            p[2] = d[pos + 1] & 0xFF;
            // For example, row 5 with two heroes takes hero 1's class.
            if (p[2] == 255) {
                // a hero's shot: the weapon of the hero's class
                p[2] = getPlayerClass(d[pos] % playerCount);
            }
            // On-top flag, frame and direction are signed bytes; the four shorts that follow fill
            // x, y, start x and start y.
            p[1] = d[pos + 2];
            p[3] = d[pos + 3];
            p[4] = d[pos + 4];
            for (int k = 0; k < 4; k++) {
                p[5 + k] = IOUtil.readShort(d, pos + 5 + 2 * k, false);
            }
            p[9] = d[pos + 13];
        }
        // Runs only after the whole record is parsed, so the returned offset is right; monster
        // slots keep their data, and only the count is zeroed.
        if (demo) {
            playerCount = 0;
            monsterCount = 0;
            for (int i = 0; i < projectiles.length; i++) {
                projectiles[i][0] = 0;
            }
        }
        return pos;
    }

    public static int getCharacterIndex(int player) {
        return playerCharacter[player];
    }

    public static int getPlayerCount() {
        return playerCount;
    }

    public static int getPlayerClass(int player) {
        // Column 0 of the stats row is the class.
        return characterStats[playerCharacter[player]][0];
    }

    public static int getPlayerX(int player) {
        return playerX[player];
    }

    public static int getPlayerY(int player) {
        return playerY[player];
    }

    public static int getPlayerDirection(int player) {
        return playerDirection[player];
    }

    public static int getPlayerAnim(int player) {
        return playerAnim[player];
    }

    public static int getPlayerFrame(int player) {
        return playerFrame[player];
    }

    public static int getPlayerHealth(int player) {
        return playerHealth[player];
    }

    public static int getPlayerMaxHealth(int player) {
        // Column 1 of the stats row is the full health that read also uses for a 0 health byte.
        return characterStats[playerCharacter[player]][1];
    }

    public static int getPlayerItems(int player) {
        return player == 0 ? playerItems : 0;
    }

    public static int getMonsterCount() {
        return monsterCount;
    }

    public static int getMonsterSlot(int n) {
        // n must be below getMonsterCount.
        return monsterSlots[n];
    }

    public static int getBossIndex() {
        return bossIndex;
    }

    public static int getMonsterType(int slot) {
        return monsters[slot][0];
    }

    public static int getMonsterX(int slot) {
        return monsters[slot][1];
    }

    public static int getMonsterY(int slot) {
        return monsters[slot][2];
    }

    public static int getMonsterAnim(int slot) {
        return monsters[slot][3];
    }

    public static int getMonsterFrame(int slot) {
        return monsters[slot][4];
    }

    public static int getMonsterDirection(int slot) {
        return monsters[slot][5];
    }

    public static int getMonsterPalette(int slot) {
        return monsters[slot][6];
    }

    public static int getMonsterHealth(int slot) {
        return monsters[slot][7];
    }

    public static int getMonsterMaxHealth(int slot) {
        return monsters[slot][8];
    }

    public static boolean isMonsterActive(int slot) {
        // Needs a filled slot and bit 0 of the flags.
        return monsters[slot][0] != -1 && (monsters[slot][9] & 1) != 0;
    }

    public static boolean isMonsterVisible(int slot) {
        // Tests bit 1 only and does not check whether the slot is empty.
        return (monsters[slot][9] & 2) != 0;
    }

    public static int getDragonPartFrame() {
        return dragon[0];
    }

    public static int getDragonAttackAnim() {
        return dragon[1];
    }

    public static int getDragonAttackFrame() {
        return dragon[2];
    }

    public static int getDragonAltAnim() {
        return dragon[3];
    }

    public static int getDragonFireAnim() {
        return dragon[4];
    }

    public static int getDragonFireFrame() {
        return dragon[5];
    }

    public static int getDragonFireDirection() {
        return dragon[6];
    }

    public static int getDragonFireX() {
        return dragon[7];
    }

    public static int getDragonFireY() {
        return dragon[8];
    }

    public static int getDragonSegmentX(int segment) {
        // Segment s sits at index 2s, its y at 2s + 1.
        return dragonSegments[2 * segment];
    }

    public static int getDragonSegmentY(int segment) {
        return dragonSegments[2 * segment + 1];
    }

    public static int[] getPlayerProjectile(int n) {
        return projectiles[n];
    }

    public static int[] getMonsterProjectile(int n) {
        // Monster shots follow the 12 hero rows, so n runs 0..19.
        return projectiles[12 + n];
    }

    public static boolean isProjectileActive(int[] p) {
        return p[0] != 0;
    }

    public static boolean isProjectileOnTop(int[] p) {
        return p[1] != 0;
    }

    public static int getProjectileType(int[] p) {
        return p[2];
    }

    public static int getProjectileFrame(int[] p) {
        return p[3];
    }

    public static int getProjectileDirection(int[] p) {
        return p[4];
    }

    public static int getProjectileX(int[] p) {
        return p[5];
    }

    public static int getProjectileY(int[] p) {
        return p[6];
    }

    public static int getProjectileStartX(int[] p) {
        return p[7];
    }

    public static int getProjectileStartY(int[] p) {
        return p[8];
    }

    public static int getProjectileTarget(int[] p) {
        return p[9];
    }
}
