package unnamed;

/**
 * The game in progress and the level loaded. A game is classic (levels 0 and 1 of the level
 * files) or quest (files 2 to 5); practice plays file 1 and the demo file 0. The level file
 * (tools/levels.py describes it) gives the map, its flags and the actors; the play step moves
 * hero 0, takes pickups and runs the clock. Saved progress is record 1 (mode, level, hero, lives,
 * levels open in each mode, score, coins); the best score of each mode is record 2.
 */
final class GameState {
    private static final int CLASSIC_LEVELS = 2;
    private static final int QUEST_LEVELS = 4;
    /**
     * Indexed by (dy + 1) * 3 + dx + 1, giving eighths clockwise from up: up 0, right 2, down 4,
     * left 6, up-left 7. The middle -1 (no move) is never read, since update returns first.
     */
    private static final int[] DIRECTIONS = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    /**
     * Cells are 64 units wide (x >> 6), so the hero's box is 32 units, half a cell.
     */
    private static final int HALF_SIZE = 16;
    // the level loaded
    private static int flags;
    private static int theme;
    private static int wallSet;
    private static int wallPalette;
    private static int floorSet;
    private static int floorPalette;
    private static int width;
    private static int height;
    private static int timeLimit;
    private static int timeRemaining;
    private static int flashTicks;
    private static int flashColour;
    private static int blinkTicks;
    private static final int[] cover = new int[4];
    private static int stage;
    private static int targetScore;
    private static int[] rivals = new int[0];
    private static int itemCount;
    private static int keyCount;
    private static byte[] tiles;
    private static byte[] variants;
    private static byte[] objects;
    private static byte[] shadows;
    private static byte[] states;
    private static boolean levelOver;
    // the game in progress
    private static boolean quest;
    private static boolean hardMode;
    private static boolean practice;
    private static boolean inProgress;
    private static boolean heroChosen;
    private static int hero;
    private static int level;
    private static int score;
    private static int levelStartScore;
    private static int lives;
    private static int coins;
    /**
     * Levels open in the classic and the quest mode, at least 1 each.
     */
    private static final int[] opened = {1, 1};
    /**
     * Loaded from record 2 on first use.
     */
    private static int[] best;
    private static int levelChoices;
    private static boolean heroSelectionDone;

    // ---- game flow ----

    private static void start(boolean questMode, int firstLevel) {
        quest = questMode;
        level = firstLevel;
        score = 0;
        levelStartScore = 0;
        coins = 0;
        lives = hardMode ? 1 : 3;
        practice = false;
        inProgress = true;
        heroChosen = true;
    }

    /**
     * A classic game at the level set in the options, within the levels open.
     */
    public static void newGame() {
        startGame(MenuScreen.savedLevel, false);
    }

    /**
     * Starts a game at the level picked: a quest game or a classic one, at chosenLevel, the level
     * chosen on the level selection screen, within the levels open in that mode.
     */
    public static void startGame(int chosenLevel, boolean questMode) {
        readProgress();
        // The choice is clamped to the open levels: with 2 open, a pick of 5 starts level 1.
        start(questMode, MathUtil.clamp(chosenLevel, 0, opened[questMode ? 1 : 0] - 1));
    }

    public static void continueGame() {
        byte[] r = ResourceLoader.loadRecord(1);
        // A missing or short record, such as the empty one resetProgress saves, starts a new game.
        if (r == null || r.length < 12) {
            newGame();
            return;
        }
        start(r[0] != 0, r[1]);
        hero = r[2];
        lives = r[3];
        opened[0] = r[4];
        opened[1] = r[5];
        // Both set, so a restart begins at the saved score.
        score = levelStartScore = IOUtil.readInt(r, 6);
        // Coins are the unsigned 16 bits nextLevel writes high byte first.
        coins = IOUtil.readShort(r, 10, false);
    }

    /**
     * Restarts the level in play, or the saved game's level when none is (as after a start).
     */
    public static void restartLevel() {
        if (!inProgress) {
            continueGame();
        }
        // Points won in the failed attempt are dropped.
        score = levelStartScore;
        inProgress = true;
    }

    public static void retryLevel() {
        lives = MathUtil.max(lives - 1, 0);
        // The points already won become what the next restart goes back to.
        levelStartScore = score;
    }

    public static void nextLevel() {
        keepBest();
        // The last level leads back to level 0, which leaves opened as it is.
        if (isLastLevel()) {
            level = 0;
        } else {
            level++;
        }
        levelStartScore = score;
        if (!practice) {
            int mode = quest ? 1 : 0;
            // Finishing classic level 0 makes level 1 current and opens 2 levels.
            opened[mode] = MathUtil.max(opened[mode], level + 1);
            // 12 bytes: mode, level, hero, lives, levels open per mode, the score as a big-endian
            // int at 6, coins at 10 and 11; coins past 65535 keep only their low 16 bits.
            byte[] r = new byte[12];
            r[0] = (byte) mode;
            r[1] = (byte) level;
            r[2] = (byte) hero;
            r[3] = (byte) lives;
            r[4] = (byte) opened[0];
            r[5] = (byte) opened[1];
            IOUtil.writeInt(r, 6, score);
            r[10] = (byte) (coins >> 8);
            r[11] = (byte) coins;
            ResourceLoader.saveRecord(1, r);
        }
    }

    /**
     * Ends the game in progress: the saved progress and the levels opened go; the score stays for
     * the high-score table of the game over that follows.
     */
    public static void resetProgress() {
        keepBest();
        level = 0;
        opened[0] = 1;
        opened[1] = 1;
        inProgress = false;
        // An empty record is shorter than the 12 bytes every reader asks for, so it counts as no
        // progress.
        ResourceLoader.saveRecord(1, new byte[0]);
    }

    public static void startPractice() {
        start(false, 0);
        practice = true;
    }

    public static void selectCharacter(int chosen) {
        // Keeps the hero in 0 to 3.
        hero = chosen & 3;
        // start resets score, lives and coins; mode and level stay.
        start(quest, level);
    }

    public static void resetHeroSelection() {
        heroChosen = false;
    }

    private static void readProgress() {
        byte[] r = ResourceLoader.loadRecord(1);
        // Without a full record one level of each mode is open.
        opened[0] = r != null && r.length >= 12 ? r[4] : 1;
        opened[1] = r != null && r.length >= 12 ? r[5] : 1;
    }

    /**
     * Counts the levels open to pick in the mode with the most open, saved progress included.
     */
    public static void prepareLevelSelection() {
        readProgress();
        levelChoices = MathUtil.max(opened[0], opened[1]);
    }

    public static boolean isLevelSelectionDone() {
        // With one level open there is nothing to pick.
        return levelChoices <= 1;
    }

    public static void prepareHeroSelection() {
        // A game under way that already has a hero skips the pick; resetHeroSelection forces it.
        heroSelectionDone = heroChosen && inProgress;
    }

    public static boolean isHeroSelectionDone() {
        return heroSelectionDone;
    }

    public static void setHardMode(boolean hard) {
        hardMode = hard;
    }

    public static boolean isHardMode() {
        return hardMode;
    }

    private static int[] bestScores() {
        if (best == null) {
            byte[] r = ResourceLoader.loadRecord(2);
            best = new int[2];
            // Only a record of exactly 8 bytes is read: the classic best, then the quest best, as
            // big-endian ints; otherwise both stay 0.
            for (int i = 0; r != null && r.length == 8 && i < 2; i++) {
                best[i] = IOUtil.readInt(r, 4 * i);
            }
        }
        return best;
    }

    private static void keepBest() {
        // Compared with the best of the current mode only; practice scores are never kept.
        if (isNewRecord() && !practice) {
            bestScores()[quest ? 1 : 0] = score;
            byte[] r = new byte[8];
            IOUtil.writeInt(r, 0, best[0]);
            IOUtil.writeInt(r, 4, best[1]);
            ResourceLoader.saveRecord(2, r);
        }
    }

    public static int getScore() {
        return score;
    }

    public static int getBestScore() {
        return bestScores()[quest ? 1 : 0];
    }

    public static int getLevel() {
        return level;
    }

    public static int getLevelScore() {
        return score - levelStartScore;
    }

    public static int getCoins() {
        return coins;
    }

    public static int getLives() {
        return lives;
    }

    /**
     * The hero's rank among the level's rivals by level score, 0 the first.
     */
    public static int getRank() {
        int rank = 0;
        for (int i = 0; i < rivals.length; i++) {
            // Only rivals with more points rank above; a tie leaves the hero ahead.
            if (rivals[i] > getLevelScore()) {
                rank++;
            }
        }
        return rank;
    }

    public static int getPlace() {
        return getRank() + 1;
    }

    public static int getRankedCount() {
        return rivals.length + 1;
    }

    public static int getStage() {
        return stage;
    }

    /**
     * The quest mode, but in the demo, which shows a classic level.
     */
    public static boolean isQuestMode() {
        return quest && AppState.getAppState() != 9;
    }

    public static boolean isLastLevel() {
        // The last classic level is 1, the last quest level 3.
        return level == (quest ? QUEST_LEVELS : CLASSIC_LEVELS) - 1;
    }

    public static boolean isQuestComplete() {
        return quest && isLastLevel();
    }

    public static boolean isNewRecord() {
        return score > getBestScore();
    }

    public static boolean isTargetReached() {
        return getLevelScore() >= targetScore;
    }

    public static boolean isTopThree() {
        return getRank() < 3;
    }

    // ---- the level ----

    /**
     * Loads the current level's file: the demo's in app state 9. In the demo the actors, the
     * objects whose sheets the demo does not load and the shadows are left out.
     */
    public static void loadLevel() {
        boolean demo = AppState.getAppState() == 9;
        // File 0 for the demo, 1 for practice, level 0 or 1 in classic, and 2 + level (2 to 5) in
        // quest.
        int file = demo ? 0 : practice ? 1 : (quest ? CLASSIC_LEVELS : 0) + level;
        byte[] d = ResourceLoader.readBytes("/level" + file + ".bin");
        // Bytes 0 to 7: flags, theme, wall set and palette, floor set and palette, width, height;
        // the time limit follows as a big-endian 16-bit value at 8.
        flags = d[0] & 0xFF;
        theme = d[1];
        wallSet = d[2];
        wallPalette = d[3];
        floorSet = d[4];
        floorPalette = d[5];
        width = d[6] & 0xFF;
        height = d[7] & 0xFF;
        timeLimit = IOUtil.readShort(d, 8, false);
        // the hard mode gives a timed level three quarters of its time
        timeRemaining = timeLimit = hardMode ? timeLimit * 3 / 4 : timeLimit;
        flashTicks = d[10];
        // Bytes 11 to 13 make a 0xRRGGBB colour.
        flashColour = (d[11] & 0xFF) << 16 | (d[12] & 0xFF) << 8 | (d[13] & 0xFF);
        blinkTicks = d[14];
        for (int i = 0; i < 4; i++) {
            cover[i] = d[15 + i];
        }
        stage = d[19];
        targetScore = IOUtil.readShort(d, 20, false);
        rivals = new int[d[22]];
        // Rivals' scores follow at 23, 2 bytes each: with 3 rivals the item count is at 29.
        int pos = 23;
        for (int i = 0; i < rivals.length; i++, pos += 2) {
            rivals[i] = IOUtil.readShort(d, pos, false);
        }
        itemCount = d[pos++];
        keyCount = d[pos++];
        PlayerState.playerItems = d[pos++];
        // Five layers of width * height bytes follow in order; each pos += cells moves to the next
        // before it is read, and the actors start after the fifth.
        int cells = width * height;
        tiles = layer(d, pos);
        variants = layer(d, pos += cells);
        objects = layer(d, pos += cells);
        shadows = layer(d, pos += cells);
        states = layer(d, pos += cells);
        pos += cells;
        for (int i = 0; demo && i < cells; i++) {
            if (!isFixture(objects[i] & 0xFF)) {
                objects[i] = 0;
            }
            shadows[i] = 6;
        }
        PlayerState.read(d, pos, isQuestMode(), hero, isDragonLevel(), demo);
        levelOver = false;
        // Reloading the level drops the points of an earlier try.
        score = levelStartScore;
    }

    private static byte[] layer(byte[] d, int pos) {
        byte[] cells = new byte[width * height];
        System.arraycopy(d, pos, cells, 0, cells.length);
        return cells;
    }

    /**
     * The play step: the clock and the flash and blink counters run down, the arrows move hero
     * 0 (walls block; walking animates and turns the hero), and a pickup stepped on leaves the
     * map and adds to the score. A timed level ends when its clock reaches 0.
     */
    public static void update(int keys) {
        // Nothing runs once the level is over or when no actor was read.
        if (levelOver || PlayerState.playerCount == 0) {
            return;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (blinkTicks > 0) {
            blinkTicks--;
        }
        if (isTimed()) {
            // The HUD's time figure is the ticks left over 40, rounded up (81 shows 3, 80 shows
            // 2); the HUD is redrawn only when it changes.
            int shown = (timeRemaining + 39) / 40;
            if (--timeRemaining <= 0) {
                timeRemaining = 0;
                levelOver = true;
            }
            if ((timeRemaining + 39) / 40 != shown) {
                LevelRenderer.invalidateHud();
            }
        }
        // Opposite arrows cancel out.
        int dx = ((keys & 0x2) != 0 ? 1 : 0) - ((keys & 0x1) != 0 ? 1 : 0);
        int dy = ((keys & 0x8) != 0 ? 1 : 0) - ((keys & 0x4) != 0 ? 1 : 0);
        if (dx == 0 && dy == 0) {
            PlayerState.playerAnim[0] = 0;
            PlayerState.playerFrame[0] = 0;
            return;
        }
        // A stat of 6 gives a step of 5 units on each axis pressed.
        int step = PlayerState.characterStats[PlayerState.playerCharacter[0]][11] / 2 + 2;
        int x = PlayerState.playerX[0];
        int y = PlayerState.playerY[0];
        // x and y are tried apart, so a hero blocked on one axis still slides along the other.
        int nx = wrapX(x + dx * step);
        if (!isBlocked(nx, y)) {
            x = nx;
        }
        int ny = wrapY(y + dy * step);
        if (!isBlocked(x, ny)) {
            y = ny;
        }
        PlayerState.playerX[0] = x;
        PlayerState.playerY[0] = y;
        PlayerState.playerDirection[0] = DIRECTIONS[(dy + 1) * 3 + dx + 1];
        // Starting to walk restarts the frames; they then count up and go back to 0 after the
        // last.
        if (PlayerState.playerAnim[0] != 1) {
            PlayerState.playerAnim[0] = 1;
            PlayerState.playerFrame[0] = 0;
        } else {
            PlayerState.playerFrame[0]++;
            if (LevelRenderer.isPlayerAtMaxFrame(0)) {
                PlayerState.playerFrame[0] = 0;
            }
        }
        // x 200, y 70 on a map 10 wide is cell 13.
        int cell = (y >> 6) * width + (x >> 6);
        int object = objects[cell] & 0xFF;
        if (isPickup(object)) {
            objects[cell] = 0;
            // Object 95 gives 20 points.
            score += (object - 93) * 10;
            coins++;
            LevelRenderer.invalidateHud();
        }
    }

    private static int wrapX(int x) {
        int size = width << 6;
        // A wrapping map takes x modulo its width in units (640 for 10 cells: -5 becomes 635);
        // others clamp to 0..639. The modulo needs x no lower than -size.
        return wrapsHorizontally() ? (x + size) % size : MathUtil.clamp(x, 0, size - 1);
    }

    private static int wrapY(int y) {
        int size = height << 6;
        return wrapsVertically() ? (y + size) % size : MathUtil.clamp(y, 0, size - 1);
    }

    /**
     * True when a corner of the hero's box (HALF_SIZE around x, y) lies on a wall.
     */
    private static boolean isBlocked(int x, int y) {
        for (int c = 0; c < 4; c++) {
            // Bit 0 of c picks the left or right edge, bit 1 the top or bottom.
            int cx = wrapX(x + ((c & 1) == 0 ? -HALF_SIZE : HALF_SIZE));
            int cy = wrapY(y + ((c & 2) == 0 ? -HALF_SIZE : HALF_SIZE));
            if (isWall(getTile(cx >> 6, cy >> 6))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLevelOver() {
        return levelOver;
    }

    public static boolean isOpenLevel() {
        return (flags & 4) != 0;
    }

    public static boolean isBossLevel() {
        return (flags & 8) != 0;
    }

    public static boolean isDragonLevel() {
        return (flags & 16) != 0;
    }

    public static boolean wrapsHorizontally() {
        return (flags & 32) != 0;
    }

    public static boolean wrapsVertically() {
        return (flags & 64) != 0;
    }

    public static boolean isMarkerEnabled() {
        return (flags & 128) != 0;
    }

    public static boolean isAltTheme() {
        return (flags & 2) != 0;
    }

    public static int getTheme() {
        return theme;
    }

    public static boolean usesClassicMonsters() {
        return !isQuestMode();
    }

    public static boolean isMultiplayer() {
        return PlayerState.playerCount > 1;
    }

    public static boolean isTimed() {
        return timeLimit > 0;
    }

    public static int getTimeRemaining() {
        return timeRemaining;
    }

    public static boolean isScreenFlash() {
        return flashTicks > 0;
    }

    public static int getFlashColour() {
        return flashColour;
    }

    public static boolean isPlayerBlinking() {
        return blinkTicks > 0;
    }

    public static int getCoverX() {
        return cover[0];
    }

    public static int getCoverY() {
        return cover[1];
    }

    public static int getCoverWidth() {
        return cover[2];
    }

    public static int getCoverHeight() {
        return cover[3];
    }

    public static int getHudCounter() {
        return score;
    }

    public static int getItemCount() {
        return itemCount;
    }

    public static int getKeyCount() {
        return keyCount;
    }

    public static int getWallSet() {
        return wallSet;
    }

    public static int getWallPalette() {
        return wallPalette;
    }

    public static int getFloorSet() {
        return floorSet;
    }

    public static int getFloorPalette() {
        return floorPalette;
    }

    public static int getMapWidth() {
        return width;
    }

    public static int getMapHeight() {
        return height;
    }

    /**
     * The distance from a to b along x, the shorter way round on a map that wraps.
     */
    public static int wrapDeltaX(int a, int b) {
        return wrapDelta(b - a, width << 6, wrapsHorizontally());
    }

    public static int wrapDeltaY(int a, int b) {
        return wrapDelta(b - a, height << 6, wrapsVertically());
    }

    private static int wrapDelta(int d, int size, boolean wraps) {
        // On a 640-unit wrapping map, d 500 becomes -140.
        if (wraps && d > size / 2) {
            return d - size;
        }
        if (wraps && d < -size / 2) {
            return d + size;
        }
        return d;
    }

    // ---- cells ----

    public static int getTile(int x, int y) {
        // x and y must lie in the map; tiles and objects read unsigned, variants and shadows
        // signed.
        return tiles[y * width + x] & 0xFF;
    }

    public static int getTileVariant(int x, int y) {
        return variants[y * width + x];
    }

    public static int getObject(int x, int y) {
        return objects[y * width + x] & 0xFF;
    }

    public static int getShadow(int x, int y) {
        return shadows[y * width + x];
    }

    public static int getWallState(int x, int y) {
        // States bits: 0-1 direction or generator level, 2 active, 3 on, 4 door open, 5-6 wall
        // state.
        return states[y * width + x] >> 5 & 3;
    }

    public static int getFixtureDirection(int x, int y) {
        return states[y * width + x] & 3;
    }

    public static int getGeneratorLevel(int x, int y) {
        return states[y * width + x] & 3;
    }

    public static boolean isFixtureActive(int x, int y) {
        return (states[y * width + x] & 4) != 0;
    }

    public static boolean isFixtureOn(int x, int y) {
        return (states[y * width + x] & 8) != 0;
    }

    public static boolean isDoorOpen(int x, int y) {
        return (states[y * width + x] & 16) != 0;
    }

    // ---- tile and object ids ----

    /** Walls 0..35, upper walls 57..77, breakable walls 78..93. */
    public static boolean isWall(int tile) {
        // Tiles 36, 41 to 56 and above 93 are not walls.
        return tile <= 35 || (tile >= 57 && tile <= 93);
    }

    public static boolean isUpperWall(int tile) {
        return tile >= 57 && tile <= 77;
    }

    public static boolean isBreakableWall(int tile) {
        return tile >= 78 && tile <= 93;
    }

    /** Rivers 37..40, in the quest mode. */
    public static boolean isRiver(int tile) {
        return tile >= 37 && tile <= 40;
    }

    /** Generators 1..6. */
    public static boolean isGenerator(int object) {
        return object >= 1 && object <= 6;
    }

    /** Force fields 7..24, which only the quest mode has. */
    public static boolean isForceField(int object) {
        // Outside the quest mode these ids are never force fields.
        return object >= 7 && object <= 24 && isQuestMode();
    }

    /** Doors: 25..42 in the classic mode, 43..55 in the quest mode. */
    public static boolean isDoor(int object) {
        return isQuestMode() ? object >= 43 && object <= 55 : object >= 25 && object <= 42;
    }

    /** Fixtures 56..93. */
    public static boolean isFixture(int object) {
        return object >= 56 && object <= 93;
    }

    /** Pickups 94..132; each is worth 10 points per id past 93. */
    public static boolean isPickup(int object) {
        return object >= 94 && object <= 132;
    }
}
