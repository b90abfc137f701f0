package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * Levels loaded from their files as AppState loads them (the level file, the tables, stages 18
 * to 31, the in-game menu for the HUD's fonts), rendered into an image; the colours are those
 * of tools/levels.py's placeholders. Levels: 0 classic, 1 classic timed and wrapping, 2 quest
 * open level, 3 quest alt theme, 4 quest boss (wrapping vertically), 5 quest dragon, four heroes.
 */
public class LevelTest {
    /**
     * Placeholder colours as the level files draw them; pal() gives their palette variants.
     */
    private static final int WALLS0 = 0x707070;
    private static final int FLOOR0 = 0x606060;
    private static final int DWALL = 0x504030;
    private static final int PICKUP = 0xFFD700;
    private static final int ICON = 0xE0E020;
    private static final int RED = 0xFF0000;
    private Image image;
    private Graphics g;

    @Before
    public void setUp() {
        Phone.start();
        // Loads the resources that the HUD's fonts come from.
        MenuScreen.initResources();
        // A 128 by 160 image matches the screen that render draws into.
        image = Image.createImage(128, 160);
        g = image.getGraphics();
        AppState.errorCode = 0;
        GameState.setHardMode(false);
        GameState.resetProgress();
        GameState.selectCharacter(0);
    }

    /** Loads the current level in the app state given, step by step as AppState's state 5 does. */
    private void load(int appState) {
        // The order is as in state 5: sprites released before the level loads, tables before the
        // stage sprites, and each stage checked at once so a failure names its stage.
        AppState.setAppState(appState);
        LevelRenderer.releaseSprites();
        GameState.loadLevel();
        LevelRenderer.loadTables();
        for (int stage = 18; stage <= 31; stage++) {
            LevelRenderer.loadLevelSprites(stage);
            assertEquals("stage " + stage, 0, AppState.errorCode);
        }
        // The demo, state 9, draws no HUD, so it skips loading menu 3's fonts.
        for (int step = 1; appState != 9 && step <= 16; step++) {
            MenuScreen.loadMenu(3, step, 2);
        }
        assertEquals(0, AppState.loadError);
        // The first frame then draws the whole view instead of only what changed.
        LevelRenderer.invalidate();
        // Only a level start moves on to state 6; the demo stays in state 9.
        if (appState == 5) {
            AppState.setAppState(6);
        }
        frame(appState == 9);
    }

    private void frame(boolean demo) {
        LevelRenderer.update();
        LevelRenderer.updateView();
        LevelRenderer.render(g, demo);
    }

    /** Plays a tick of state 6 with the keys held. */
    private void play(int keys, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // One game tick, then one frame, as state 6 does.
            GameState.update(keys);
            frame(false);
        }
    }

    private void quest(int level) {
        // true starts quest mode; each nextLevel steps one quest level on from level 0.
        GameState.startGame(0, true);
        for (int i = 0; i < level; i++) {
            GameState.nextLevel();
        }
        load(5);
    }

    private int px(int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so pixels compare with plain RGB constants.
        return p[0] & 0xFFFFFF;
    }

    private static int pal(int rgb, int palette) {
        // A palette XORs the colour with palette * 0x5A3C1E, kept to 24 bits; palette 0 leaves it
        // as is. For example, pal(0x707070, 1) = 0x2A4C6E.
        return rgb ^ (palette * 0x5A3C1E & 0xFFFFFF);
    }

    @Test
    public void classicLevelShowsTilesObjectsActorsAndHud() {
        GameState.newGame();
        load(5);
        assertEquals(pal(WALLS0, 1), px(5, 55));
        assertEquals(FLOOR0, px(15, 75));
        // breakable walls: state 2 in the dark wall palette of wall set 0, palette 1; else the next
        assertEquals(pal(DWALL, 1), px(85, 85));
        assertEquals(pal(DWALL, 2), px(95, 85));
        assertEquals(PICKUP, px(45, 45));
        assertEquals(0x202020, px(49, 49));
        assertEquals(0xA06020, px(119, 57));
        assertEquals(0xB08030, px(25, 115));
        assertEquals(0x20E020, px(35, 35));
        // the shot under the ghost is hidden, the one over the grunt shows
        assertEquals(0xC0C0FF, px(35, 75));
        assertEquals(0xFFFFFF, px(55, 75));
        assertEquals(0x20C0C0, px(123, 155));
    }

    @Test
    public void hudDrawsItemsThatFitAsIconsElseOneIconAndCount() {
        GameState.newGame();
        load(5);
        // two items fit in 20 pixels: two icons
        assertEquals(ICON, px(77, 152));
        assertEquals(ICON, px(84, 152));
        // four keys do not: one icon, then the count
        assertEquals(ICON, px(99, 152));
        assertNotEquals(ICON, px(106, 152));
        assertNotEquals(ICON, px(114, 152));
    }

    @Test
    public void shotFrameFollowsProgressToTarget() {
        GameState.newGame();
        load(5);
        // the rock is 384 of 800 on its way: frame (800 - 384) * 8 / 800 = 4, 3 + 4 pixels wide
        int width = 0;
        // Counts the pixels of the rock's colour in row 132 between x 80 and 99.
        for (int x = 80; x < 100; x++) {
            width += px(x, 132) == 0x806040 ? 1 : 0;
        }
        assertEquals(7, width);
    }

    @Test
    public void questOpenLevelShowsRiversChasmBackgroundMarkerDoorsAndCover() {
        quest(0);
        // view top at 14: river row 9 at 76..85, the chasm row 10 at 86..95
        assertEquals(0x2040E0, px(25, 80));
        // The background may come in any of palettes 0 to 5, so any of the six passes.
        int background = px(125, 91);
        boolean isBackground = false;
        for (int p = 0; p < 6; p++) {
            isBackground |= background == pal(0x600060, p);
        }
        assertTrue(isBackground);
        assertEquals(0xA10D0D, px(45 - 7, 85 - 14));
        assertEquals(0xC08040, px(83, 50));
        assertEquals(0x40C080, px(103, 50));
        assertEquals(0, px(100, 120));
    }

    @Test
    public void altThemeUsesItsOwnSheetsAndTheMarker() {
        quest(1);
        assertTrue(GameState.isAltTheme());
        assertEquals(0x909060, px(5, 55));
        assertEquals(0x909060, px(95, 55));
        assertEquals(0x605040, px(15, 75));
        assertEquals(0xB09030, px(25, 45));
        assertEquals(0xA10D0D, px(25 - 7, 25));
    }

    @Test
    public void bossLevelFlashesThenShowsBossAndBar() {
        quest(2);
        // The first frame is the white flash; four ticks later the boss is drawn.
        assertEquals(0xFFFFFF, px(5, 5));
        play(0, 4);
        // the boss at y 55 shows at 55 + 160 - 134, below the seam
        assertEquals(pal(0x400000, 3), px(105, 81));
        // health 30 of 50 fills 34 of the 58 pixels from x 47
        assertEquals(RED, px(60, 139));
        // 47 + 34 = 81, so x 60 lies inside the bar and x 90 past it.
        assertEquals(0, px(90, 139));
    }

    @Test
    public void dragonLevelWithFourHeroes() {
        quest(3);
        assertEquals(4, PlayerState.getPlayerCount());
        // camera on the heroes' average (85, 155) lifted by a third of the 138-pixel view
        assertEquals(21 / 10, LevelRenderer.getMinTileX());
        assertEquals(40 / 10, LevelRenderer.getMinTileY());
        assertEquals(0x008000, px(104, 15));
        assertEquals(0x008000, px(75, 5));
        assertEquals(0x008000, px(99, 50));
        // the bars: hero 0 full, hero 1 at 20 of 30
        assertEquals(RED, px(30, 154));
        assertEquals(RED, px(100, 141));
        assertEquals(0, px(112, 141));
    }

    @Test
    public void wrappingMapShowsBothSidesOfTheSeam() {
        GameState.newGame();
        GameState.nextLevel();
        load(5);
        // On a map that wraps, the first tile shown is past the last one.
        assertTrue(LevelRenderer.getMinTileX() > LevelRenderer.getMaxTileX());
        assertTrue(LevelRenderer.getMinTileY() > LevelRenderer.getMaxTileY());
        // pickups in the four corners of the map meet around the hero at (64, 71)
        assertEquals(0x20E020, px(64, 71));
        assertEquals(PICKUP, px(54, 71));
        assertEquals(PICKUP, px(64, 61));
        assertEquals(PICKUP, px(54, 61));
        assertEquals(0x808000, px(44, 51));
        assertEquals(pal(0xFF8000, 2), px(74, 51));
        assertTrue(LevelRenderer.isVisible(15, 15) && LevelRenderer.isVisible(0, 0));
        // Column and row 8, in the middle of the map, fall in the gap between the two sides.
        assertFalse(LevelRenderer.isColumnVisible(8));
        assertFalse(LevelRenderer.isRowVisible(8));
    }

    @Test
    public void rowsWrapOnAMapThatWrapsOnlyVertically() {
        quest(2);
        // view rows 13..15 and 0..11
        assertTrue(LevelRenderer.isRowVisible(14));
        assertTrue(LevelRenderer.isRowVisible(0));
        assertFalse(LevelRenderer.isRowVisible(12));
        assertFalse(LevelRenderer.isColumnVisible(15));
    }

    @Test
    public void timedLevelCountsDownAndEnds() {
        GameState.newGame();
        GameState.nextLevel();
        load(5);
        assertTrue(GameState.isTimed());
        // The clock starts at 800 ticks: 799 leave 1, and the 800th ends the level.
        play(0, 799);
        assertFalse(GameState.isLevelOver());
        assertEquals(1, GameState.getTimeRemaining());
        play(0, 1);
        assertTrue(GameState.isLevelOver());
        assertEquals(0, GameState.getTimeRemaining());
    }

    @Test
    public void cameraFollowsHeroClampedAtTheEdges() {
        GameState.newGame();
        load(5);
        assertEquals(0, LevelRenderer.getMinTileX());
        assertEquals(0, LevelRenderer.getMinTileY());
        // 64 units to a tile, so 19 * 64 puts the hero on the last tile of the 20-tile map.
        PlayerState.playerX[0] = 19 * 64;
        PlayerState.playerY[0] = 19 * 64;
        frame(false);
        assertEquals(19, LevelRenderer.getMaxTileX());
        // Pinned to the right edge of the 200-pixel map: pixels 72..199, tiles 7..19.
        assertEquals(7, LevelRenderer.getMinTileX());
        assertEquals(19, LevelRenderer.getMaxTileY());
        PlayerState.playerX[0] = 10 * 64;
        frame(false);
        // centred on x 100: pixels 36..164
        assertEquals(3, LevelRenderer.getMinTileX());
        assertEquals(16, LevelRenderer.getMaxTileX());
    }

    @Test
    public void wallsStopTheHeroAndWalkingAnimatesAndTurns() {
        GameState.newGame();
        load(5);
        play(0x1, 20);
        // the border wall ends at x 64; the hero's box reaches 16 past its centre
        assertTrue(PlayerState.getPlayerX(0) >= 80 && PlayerState.getPlayerX(0) < 80 + 17);
        assertEquals(6, PlayerState.getPlayerDirection(0));
        assertEquals(1, PlayerState.getPlayerAnim(0));
        play(0x8, 1);
        assertEquals(4, PlayerState.getPlayerDirection(0));
        play(0, 1);
        assertEquals(0, PlayerState.getPlayerAnim(0));
    }

    @Test
    public void pickupSteppedOnLeavesTheMapAndScores() {
        GameState.newGame();
        load(5);
        // Object 94 at tile (4, 4) is the pickup that the hero steps onto; taking it clears the
        // tile and adds 10 to both scores.
        assertEquals(94, GameState.getObject(4, 4));
        play(0x2 | 0x8, 4);
        assertEquals(0, GameState.getObject(4, 4));
        assertEquals(10, GameState.getScore());
        assertEquals(10, GameState.getLevelScore());
        assertTrue(px(45, 45) != PICKUP);
    }

    @Test
    public void animationEndChecksReadTheSheets() {
        GameState.newGame();
        load(5);
        assertTrue(LevelRenderer.isPlayerAtMinFrame(0));
        assertFalse(LevelRenderer.isPlayerAtMaxFrame(0));
        // a fireball has 8 frames; no projectile (type -1) is done
        assertFalse(LevelRenderer.isProjectileAtMaxFrame(3, 7));
        assertTrue(LevelRenderer.isProjectileAtMaxFrame(3, 8));
        assertTrue(LevelRenderer.isProjectileAtMaxFrame(-1, 0));
        assertFalse(LevelRenderer.isProjectileAtMinFrame(-1, 0));
        assertTrue(LevelRenderer.isMonsterAtMaxFrame(15));
        quest(3);
        // the dragon's fire at frame 2, the key frame of its animation 5, of 4 frames
        assertTrue(LevelRenderer.isDragonFireAtMinFrame());
        assertFalse(LevelRenderer.isDragonFireAtMaxFrame());
    }

    @Test
    public void demoShowsTheLevelWithoutActorsObjectsOrHud() {
        GameState.newGame();
        // The demo has no players or monsters, so the floor shows where the pickups and actors
        // stand, and the HUD corner differs.
        load(9);
        assertEquals(0, PlayerState.getPlayerCount());
        assertEquals(0, PlayerState.getMonsterCount());
        assertEquals(FLOOR0, px(35, 35));
        assertEquals(FLOOR0, px(45, 45));
        assertEquals(0xB08030, px(25, 115));
        assertNotEquals(0x20C0C0, px(123, 155));
    }
}
