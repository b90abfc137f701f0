/*
 * Tests MenuScreen directly instead of through ticks. setUp resets the record stores and the
 * static settings, sets app state 2, loads menu 1 over its sixteen load steps and draws it once.
 * go jumps to a menu state, and press passes keys to processInput with a draw after each one, so
 * every assertion reads the state the menu would show next. Private fields such as currentState,
 * scriptStart and the scroll values are read by reflection through field, which turns any lookup
 * failure into an AssertionError.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * The main menu (menu 1) as AppState loads it after the start prompt, and the rules its screens
 * rest on: the back-key map, selection clamp, option commands, paging and the high-score table.
 */
public class MainMenuTest {
    /**
     * Every draw goes into this 128 by 160 offscreen image, and pixel reads it back for the hero
     * screen checks.
     */
    private Image image;
    private Graphics screen;

    @Before
    public void setUp() {
        Phone.start();
        AppState.setSoundEnabled(true, false);
        AppState.setMuted(false);
        AppState.setVibrationEnabled(true);
        GameState.setHardMode(false);
        // savedLevel is a public static that the options change and a save keeps, so it is reset
        // before every test.
        MenuScreen.savedLevel = 0;
        GameState.newGame();
        AppState.setAppState(2);
        image = Image.createImage(128, 160);
        screen = image.getGraphics();
        MenuScreen.initResources();
        openMainMenu();
    }

    private void openMainMenu() {
        // The old menu data is released first so the sixteen steps load menu 1 afresh; loadError
        // staying at 0 shows that every step succeeded.
        MenuScreen.releaseMenuData();
        for (int step = 1; step <= 16; step++) {
            MenuScreen.loadMenu(1, step, 0);
        }
        assertEquals(0, AppState.loadError);
        MenuScreen.drawMenu(screen);
    }

    private static int field(String name) {
        try {
            Field f = MenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int state() {
        return field("currentState");
    }

    private void go(int state) {
        // setState can settle on a state other than the one asked for: 0 becomes 1 with a saved
        // game, 11 becomes 12, and 8 becomes 9 when one level is open.
        MenuScreen.setState(state);
        MenuScreen.drawMenu(screen);
    }

    private void press(int... keys) {
        for (int k : keys) {
            // A draw follows each key, so every state passed through is drawn before the next key
            // arrives.
            MenuScreen.processInput(k);
            MenuScreen.drawMenu(screen);
        }
    }

    @Test
    public void mainMenuFollowsTheSavedGameAndTheBackMap() {
        assertEquals(0, state());
        // Back from state 0 is the quit prompt, state 6, and back from 6 returns to 0.
        press(0x400);
        assertEquals("back from the main menu asks to quit", 6, state());
        press(0x400);
        assertEquals(0, state());
        // Seven downs overshoot the menu; the selection clamps at the last item, exit, whose
        // confirm also gives state 6.
        press(0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8);
        press(0x40);
        assertEquals("the selection stops at the last item, exit", 6, state());

        // With a one-byte record in slot 1, entering state 0 turns into state 1, and back from 1
        // still leads to 6.
        ResourceLoader.saveRecord(1, new byte[] {1});
        go(0);
        assertEquals("a saved game gives state 1", 1, state());
        press(0x400);
        assertEquals(6, state());
    }

    @Test
    public void backMapOfTheSubScreens() {
        // Each row is start state, key and expected state: 2, 3 and 4 go back to 0; 7, 16 and 24
        // go to 3; 15 stays at 15.
        int[][] paths = {
            {2, 0x400, 0}, {3, 0x400, 0}, {4, 0x400, 0}, {7, 0x400, 3}, {16, 0x400, 3}, {24, 0x400, 3},
            {9, 0x400, 2}, {21, 0x400, 2}, {10, 0x400, 8}, {14, 0x400, 8}, {17, 0x400, 16},
            {22, 0x400, 20}, {25, 0x400, 24}, {28, 0x400, 24}, {13, 0x400, 12}, {15, 0x400, 15},
        };
        for (int[] p : paths) {
            go(p[0]);
            press(p[1]);
            // States 8 and 20 can turn into 9 and 21 when they are entered, so either value is
            // accepted.
            if (p[2] == 8 || p[2] == 20) {
                assertTrue("from " + p[0], state() == p[2] || state() == p[2] + 1);
            } else {
                assertEquals("from " + p[0], p[2], state());
            }
        }
        go(12);
        press(0x400);
        assertTrue("12 goes back through 11 to the levels", state() == 8 || state() == 9);
        MenuScreen.setState(11);
        assertEquals("11 from elsewhere is the records", 12, state());
        // A negative state has no script, shown by scriptStart being -1, and back from it goes to
        // 3.
        go(-45);
        assertEquals("a negative state has no script", -1, field("scriptStart"));
        press(0x400);
        assertEquals(3, state());
    }

    @Test
    public void optionsChangeTheSettingsAndAreSavedOnLeaving() {
        // Down and confirm open options at state 4, and each later down moves one option; three
        // presses of 0x2 take savedLevel from 0 to 3.
        press(0x8, 0x40);
        assertEquals(4, state());
        press(0x2);
        assertFalse(AppState.isSoundEnabled());
        press(0x8, 0x1);
        assertTrue("music off", AppState.isMuted());
        press(0x8, 0x2);
        assertFalse(AppState.isVibrationEnabled());
        press(0x8, 0x2, 0x2, 0x2);
        assertEquals(3, MenuScreen.savedLevel);
        press(0x8, 0x2);
        assertTrue(GameState.isHardMode());
        press(0x400);
        assertEquals(0, state());

        // The settings in memory are put back and initResources runs again, so the values checked
        // after it can only come from the record saved on leaving.
        AppState.setSoundEnabled(true, false);
        AppState.setMuted(false);
        AppState.setVibrationEnabled(true);
        GameState.setHardMode(false);
        MenuScreen.savedLevel = 0;
        MenuScreen.initResources();
        assertFalse(AppState.isSoundEnabled());
        assertTrue(AppState.isMuted());
        assertFalse(AppState.isVibrationEnabled());
        assertTrue(GameState.isHardMode());
        assertEquals(3, MenuScreen.savedLevel);
    }

    @Test
    public void helpPagesWithUpAndDownAndATopicChangeTurnsToItsFirstPage() {
        // State 5 is help; scrollStep is one page and scrollLimit the length of the topic.
        go(5);
        assertTrue("the first topic is longer than a page", field("scrollLimit") > field("scrollStep"));
        // Down scrolls one page, from offset 0 to scrollStep; more downs stop short of
        // scrollLimit, and four ups return to 0.
        press(0x8);
        assertEquals(field("scrollStep"), field("scrollOffset"));
        press(0x8, 0x8, 0x8);
        assertTrue("stops at the last page", field("scrollOffset") < field("scrollLimit"));
        press(0x4, 0x4, 0x4, 0x4);
        assertEquals(0, field("scrollOffset"));
        // 0x2 on the second item changes the topic, and the new topic opens at offset 0.
        press(0x8, 0x2);
        assertEquals("command 10", 0, field("scrollOffset"));
    }

    @Test
    public void highScoresRankStrictlyAndAreSavedOnLeaving() {
        // The table ends at 1000, so a tie with it does not rank; 3000 ranks and pushes the old
        // 1000 out, and 2999 ranks below both entries of 3000.
        assertFalse("a tie with the last row does not rank", MenuScreen.insertHighScore(1000));
        assertTrue(MenuScreen.insertHighScore(3000));
        assertFalse(MenuScreen.insertHighScore(1000));
        assertTrue("the tie went below the old 3000", MenuScreen.insertHighScore(2999));
        go(15);
        // Confirming page 15 returns to state 0 and saves the table to record 0, where row r's
        // score is an int at 6 + r * 11 + 7.
        press(0x40);
        assertEquals(0, state());
        byte[] record = ResourceLoader.loadRecord(0);
        int[] expected = {5000, 4000, 3000, 3000, 2999};
        for (int row = 0; row < 5; row++) {
            assertEquals(expected[row], IOUtil.readInt(record, 6 + row * 11 + 7));
        }
        assertEquals("the new row's name", 'A', (char) IOUtil.readShort(record, 6 + 3 * 11 + 1, false));
    }

    @Test
    public void startItemsStartTheGame() {
        // Each path is a start state followed by keys, and every one must end at app state 5; from
        // state 3, three downs and a confirm start the demo at app state 8 instead.
        int[][] paths = {{2, 0x40}, {16, 0x8, 0x40}, {9, 0x40}, {9, 0x8, 0x40}, {25, 0x40}};
        for (int[] p : paths) {
            AppState.setAppState(2);
            go(p[0]);
            for (int i = 1; i < p.length; i++) {
                press(p[i]);
            }
            assertEquals("from state " + p[0], 5, AppState.getAppState());
        }
        AppState.setAppState(2);
        go(3);
        press(0x8, 0x8, 0x8, 0x40);
        assertEquals("the demo", 8, AppState.getAppState());
    }

    /**
     * Saves a quest game at level 1 as nextLevel writes it (hero 2, 2 lives, score 5, two quest
     * levels open), then leaves the game in memory as a start does: classic, hero 0, none in play.
     */
    private static void questSavedThenStart() {
        // continueGame then nextLevel rewrite slot 1; its bytes are kept and written back after
        // the resets, so only the saved record carries the quest into the test.
        ResourceLoader.saveRecord(1, new byte[] {1, 0, 2, 2, 1, 1, 0, 0, 0, 5, 0, 0});
        GameState.continueGame();
        GameState.nextLevel();
        byte[] saved = ResourceLoader.loadRecord(1);
        GameState.selectCharacter(0);
        GameState.newGame();
        GameState.resetProgress();
        ResourceLoader.saveRecord(1, saved);
    }

    @Test
    public void restartLevelAfterAStartRestartsTheSavedLevel() {
        questSavedThenStart();
        go(0);
        // With this save, down and confirm restart the saved level: quest mode, level 1, score 5,
        // 2 lives, and character 6 for hero 2 once the level is loaded.
        press(0x8, 0x40);
        assertEquals(5, AppState.getAppState());
        assertTrue(GameState.isQuestMode());
        assertEquals(1, GameState.getLevel());
        assertEquals(5, GameState.getScore());
        assertEquals(2, GameState.getLives());
        GameState.loadLevel();
        assertEquals("quest hero 2", 6, PlayerState.playerCharacter[0]);
        // newGame puts GameState back in classic mode for the tests that follow.
        GameState.newGame();
    }

    @Test
    public void levelStripAfterAStartCountsTheSavedLevelsOpen() {
        questSavedThenStart();
        go(2);
        // With the save's quest levels open the level strip stays at state 8; after resetProgress,
        // entering 8 turns into 9, the case where one level is open.
        press(0x8, 0x40);
        assertEquals(8, state());
        GameState.resetProgress();
        go(8);
        assertEquals("one level open", 9, state());
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void heroScreenShowsTheHerosBarsAndPictureQuestRowsInQuestMode() {
        go(24);
        press(0x8, 0x40);
        assertEquals(26, state());
        // The health bar is characterStats[1][1] * 56 / 32 pixels long from x 62; a stat of 16,
        // for example, gives 28, so pixel 89 is white and pixel 90 is not.
        int health = PlayerState.characterStats[1][1] * 56 / 32;
        assertEquals("health bar of hero 1", 0xFFFFFF, pixel(62 + health - 1, 110));
        assertNotEquals(0xFFFFFF, pixel(62 + health, 110));
        assertEquals("the classic picture", 0x4060A0, pixel(12, 42));

        // In quest mode the screen reads the stats of hero 1 from characterStats row 5 and shows
        // the quest picture.
        GameState.startGame(0, true);
        go(24);
        press(0x8, 0x40);
        health = PlayerState.characterStats[5][1] * 56 / 32;
        assertEquals("the quest row", 0xFFFFFF, pixel(62 + health - 1, 110));
        assertNotEquals(0xFFFFFF, pixel(62 + health, 110));
        assertEquals("the quest picture", 0x40A060, pixel(12, 42));
        GameState.newGame();
    }

    @Test
    public void statusInfoGivesTheFontsFrames() {
        // getFontFrames gives three Images, matched here to frame 0 of the large font and frames 4
        // and 5 of the small font, loaded as 94-frame sheets.
        Object[] frames = MenuScreen.getFontFrames();
        Sprite large = Sprite.loadWithData("/font_large.png", IOUtil.readResource("/font_large.bin"), 7, 1, 94);
        Sprite small = Sprite.loadWithData("/font_small.png", IOUtil.readResource("/font_small.bin"), 7, 1, 94);
        assertEquals(large.getFrameWidth(0), ((Image) frames[0]).getWidth());
        assertEquals(small.getFrameWidth(4), ((Image) frames[1]).getWidth());
        assertEquals(small.getFrameWidth(5), ((Image) frames[2]).getWidth());
        assertEquals(small.getFrameHeight(5), ((Image) frames[2]).getHeight());
    }
}
