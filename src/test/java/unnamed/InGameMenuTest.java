/*
 * Drives the whole app through AppState.tick with key bit masks and checks the app state and
 * MenuScreen's private currentState, which is read by reflection. Each test walks a real path from
 * the start prompt into play and out again, through the in-game menu, a results page or game over.
 * setUp resets the record stores and the static sound, mode and progress settings before it makes
 * a new AppState, because those values outlive each test. The helpers build on one another: run
 * holds keys only on its first tick, press gives each key a tick of its own, and play reaches app
 * state 6 on a classic level.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (menu 3) joined to play by AppState, level results, game over and the name
 * entry of a new high score, run tick by tick through AppState.
 */
public class InGameMenuTest {
    /**
     * The one AppState the helpers tick; its app state is read and set through static methods.
     */
    private AppState app;

    @Before
    public void setUp() {
        // After the first call, Phone.start empties the in-memory record stores, so saved games
        // and scores from an earlier test are gone.
        Phone.start();
        AppState.errorCode = 0;
        AppState.loadError = 0;
        AppState.setSoundEnabled(true, false);
        AppState.setMuted(false);
        GameState.setHardMode(false);
        GameState.resetProgress();
        app = new AppState(null);
        // App state 0 followed by 20 idle ticks reaches the start prompt that play's first key
        // answers.
        AppState.setAppState(0);
        run(0, 20);
    }

    /** Runs ticks, pressing keys on the first. */
    private void run(int keys, int ticks) {
        // Keys go to the first tick only and the rest get 0, so a key counts as one press, not a
        // held key; even ticks of 0 runs one tick.
        app.tick(keys);
        for (int i = 1; i < ticks; i++) {
            app.tick(0);
        }
    }

    private void press(int... keys) {
        for (int k : keys) {
            // One tick per key, so 0x8, 0x8 moves the selection twice instead of holding it.
            run(k, 1);
        }
    }

    private static int menuState() {
        try {
            // A renamed or missing field fails every caller through the AssertionError below.
            Field f = MenuScreen.class.getDeclaredField("currentState");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the start prompt to a classic level in play. */
    private void play() {
        // The first key leaves the start prompt, and 20 ticks let the main menu load before state
        // 0 is checked.
        press(0x40);
        run(0, 20);
        assertEquals(0, menuState());
        // Two confirms on main menu state 0 start a classic game: app state 5 loads the level, and
        // after 40 ticks play is at 6.
        press(0x40, 0x40);
        assertEquals(5, AppState.getAppState());
        run(0, 40);
        assertEquals(6, AppState.getAppState());
    }

    @Test
    public void pauseShowsTheOptionsAndBackSavesAndResumes() {
        play();
        // 0x400 during play opens the in-game menu at app state 7 on its state 0, where 0x2 on the
        // first item turns sound off.
        press(0x400);
        assertEquals(7, AppState.getAppState());
        assertEquals(0, menuState());
        press(0x2);
        assertFalse(AppState.isSoundEnabled());
        // Three downs reach the saved-level option, and 0x2 there sets savedLevel to 1.
        press(0x8, 0x8, 0x8, 0x2);
        assertEquals(1, MenuScreen.savedLevel);
        press(0x400);
        assertEquals("resumed", 6, AppState.getAppState());
        // Resuming writes the settings: record 0 then holds 0 at byte 1, after sound was turned
        // off, and the savedLevel of 1 at byte 4.
        assertEquals("saved", 0, ResourceLoader.loadRecord(0)[1]);
        assertEquals(1, ResourceLoader.loadRecord(0)[4]);

        press(0x40);
        assertEquals("the place over the level", 3, menuState());
        press(0x400);
        assertEquals(6, AppState.getAppState());
    }

    @Test
    public void restartRetryAndQuit() {
        play();
        // Six downs and a confirm pick the seventh item, whose confirm page is state 5; confirming
        // there restarts the level through app state 5.
        press(0x400, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x40);
        assertEquals(5, menuState());
        press(0x40);
        assertEquals("restart the level", 5, AppState.getAppState());
        run(0, 40);
        // Lives are read after the restart so that the retry below can be shown to cost exactly
        // one.
        int lives = GameState.getLives();
        press(0x400, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x40, 0x8, 0x40);
        assertEquals("retry", 5, AppState.getAppState());
        assertEquals(lives - 1, GameState.getLives());
        run(0, 40);
        // Seven downs reach the next item, whose page is state 4, and confirming it quits to app
        // state 3.
        press(0x400, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x40);
        assertEquals(4, menuState());
        press(0x40);
        assertEquals("quit to the main menu", 3, AppState.getAppState());
        run(0, 20);
        assertEquals(0, menuState());
    }

    @Test
    public void timedLevelEndShowsTheLevelReachedAndNextLevelGoesOnFromTheMainMenu() {
        press(0x40);
        run(0, 20);
        // From the main menu this key path starts the practice game, a timed classic level.
        press(0x8, 0x8, 0x8, 0x8, 0x40, 0x40, 0x8, 0x40);
        assertEquals("practice", 5, AppState.getAppState());
        run(0, 40);
        assertTrue(GameState.isTimed());
        // At most 2000 idle ticks wait for the clock; the bound keeps a stopped clock from hanging
        // the test, and the assertion after it catches that case.
        for (int i = 0; i < 2000 && AppState.getAppState() == 6; i++) {
            run(0, 1);
        }
        assertEquals("the clock ran out", 7, AppState.getAppState());
        assertEquals(1, menuState());
        // After this timed game, confirming results page 1 leads to the main menu rather than to
        // another level.
        press(0x40);
        assertEquals("next level: the main menu", 3, AppState.getAppState());
        run(0, 20);
        assertEquals(0, menuState());
    }

    /** Continues a saved quest game at a level and lets its clock run out. */
    private int questResultPage(int level, int[] keys) {
        // Writes save slot 1 directly so that the main menu offers to continue it; only byte 1,
        // the level read back below, changes between calls.
        ResourceLoader.saveRecord(1, new byte[] {1, (byte) level, 0, 3, 1, 4, 0, 0, 0, 0, 0, 0});
        AppState.setAppState(3);
        run(0, 20);
        press(0x40);
        run(0, 40);
        assertEquals(6, AppState.getAppState());
        assertEquals(level, GameState.getLevel());
        // Each key gets one tick to move the hero before the clock is left to run out.
        for (int i = 0; i < keys.length; i++) {
            run(keys[i], 1);
        }
        for (int i = 0; i < 2000 && AppState.getAppState() == 6; i++) {
            run(0, 1);
        }
        assertEquals(7, AppState.getAppState());
        return menuState();
    }

    @Test
    public void questLevelEndGoesOnToThePageItsResultsPick() {
        // Levels 3, 2, 1 and 0 each end on a different results page: 6, 7, 9 and 8.
        assertEquals("the last quest level", 6, questResultPage(3, new int[0]));
        assertEquals("two rivals: the podium", 7, questResultPage(2, new int[0]));
        assertEquals("target 0: qualified", 9, questResultPage(1, new int[0]));
        assertEquals("no score, four rivals", 8, questResultPage(0, new int[0]));
        int[] toThePickup = new int[12];
        // Twelve ticks of 0x2 on level 2 reach a pickup, so the level scores, page 10 (a new
        // record) shows, and its confirm opens page 11.
        java.util.Arrays.fill(toThePickup, 0x2);
        assertEquals("the first score is a new record", 10, questResultPage(2, toThePickup));
        press(0x40);
        assertEquals(11, menuState());
    }

    @Test
    public void gameOverWithARankingScoreOpensTheNameEntry() {
        play();
        int[] path = {0x8, 0x2, 0x8, 0x1};
        // Walks the legs in path, 4 ticks on even legs and 40 on odd ones, and stops once the
        // score passes 1000, enough to rank.
        for (int leg = 0; leg < 4 && GameState.getScore() <= 1000; leg++) {
            for (int i = 0; i < (leg % 2 == 0 ? 4 : 40); i++) {
                run(path[leg], 1);
            }
        }
        assertTrue("pickups taken", GameState.getScore() > 1000);
        // After the pickups this key path reaches the end-game item; confirming the second entry
        // on its page ends the game at app state 12.
        press(0x400, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x40, 0x8, 0x40);
        assertEquals("end game: game over", 12, AppState.getAppState());
        run(0, 20);
        assertEquals("the name entry", 29, menuState());
        // C at 0; at 1 the 'A' read back, down to a blank, down to Z; at 2 cleared; back blanks
        // the letter, back again moves left reading Z back, and down makes it Y.
        press(0x4, 0x4, 0x2, 0x8, 0x8, 0x2, 0x800, 0x400, 0x400, 0x8, 0x40);
        assertEquals(14, menuState());
        press(0x40, 0x40);
        assertEquals(0, menuState());
        byte[] record = ResourceLoader.loadRecord(0);
        // Row 3 of the table starts at byte 6 + 3 * 11 = 39, because rows follow a 6-byte header
        // and are 11 bytes each; the three name characters are shorts at +1, +3 and +5, and the
        // score is an int at +7.
        int at = 6 + 3 * 11;
        assertEquals("the new row, saved in its place", GameState.getScore(), IOUtil.readInt(record, at + 7));
        assertTrue(GameState.getScore() > 2000 && GameState.getScore() < 3000);
        assertEquals("CY ", "" + (char) IOUtil.readShort(record, at + 1, false) + (char) IOUtil.readShort(record, at + 3, false)
                + (char) IOUtil.readShort(record, at + 5, false));
    }

    @Test
    public void aKeyInTheDemoAfterAQuestGameReturnsToTheMainMenu() {
        press(0x40);
        run(0, 20);
        // Confirm, down, confirm, confirm starts a quest level; ending that game goes back to main
        // menu state 0.
        press(0x40, 0x8, 0x40, 0x40);
        assertEquals("a quest level", 5, AppState.getAppState());
        run(0, 40);
        assertTrue(GameState.isQuestMode());
        press(0x400, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x40, 0x8, 0x40);
        run(0, 20);
        assertEquals(0, menuState());
        // Four downs and a confirm, then three downs and a confirm, start the demo at app state 8;
        // a key during the demo returns to app state 3.
        press(0x8, 0x8, 0x8, 0x8, 0x40, 0x8, 0x8, 0x8, 0x40);
        assertEquals("the demo", 8, AppState.getAppState());
        run(0, 40);
        press(0x40);
        run(0, 20);
        assertEquals(3, AppState.getAppState());
        assertEquals(0, menuState());
    }

    @Test
    public void gameOverWithoutARankingScoreGoesToTheMainMenu() {
        play();
        // Ending at once leaves a score that does not rank, so game over leads to the main menu
        // and not to name entry.
        press(0x400, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x40, 0x8, 0x40);
        assertEquals(12, AppState.getAppState());
        run(0, 20);
        assertEquals(0, menuState());
    }
}
