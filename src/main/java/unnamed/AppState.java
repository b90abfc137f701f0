package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas and loop. Each tick (50 ms) turns the keys pressed since the last tick into
 * the button bits MenuScreen.processInput reads (0x1/0x2 left/right, 0x4/0x8 up/down, 0x10 fire,
 * 0x40 select on the left soft key, 0x400 back on the right soft key, 0x800 clear), runs the app
 * state, draws into a 128x160 buffer and shows it. App states: 0 start, 1 start prompt (menu 2),
 * 2 and 3 main menu (menu 1), 5 load the level, 6 play (the right soft key pauses, the left one
 * shows the hero's place), 7 the in-game menu (menu 3, loaded with the level), 8 start the demo,
 * 9 the demo (the level loaded and shown without actors or HUD), 12 game over (the name entry of
 * a new high score, else the main menu).
 */
final class AppState extends Canvas implements Runnable {
    /**
     * Either code left non-zero halts the game: every tick then only draws the error screen, which
     * says menu when loadError is set and level otherwise.
     */
    public static int errorCode;
    public static int loadError;
    private static int state;
    private static int loadStep;
    private static int menuVariant;
    private static int menuStart;
    /**
     * Level loading takes 31 ticks: step 0 reads the level, steps 1 to 14 load renderer stages 18
     * to 31, and steps 15 to 30 run the in-game menu's steps 1 to 16.
     */
    private static final int LEVEL_STEPS = 31;
    private static int levelStep;
    private static boolean soundEnabled = true;
    private static boolean muted;
    private static boolean vibrationEnabled = true;
    private static Player player;
    private static int playing = -1;
    /**
     * Kept even while sound is off or muted, so turning sound back on can resume it.
     */
    private static int lastMusic = -1;
    private static Display display;
    private final Image buffer = Image.createImage(128, 160);
    private final Graphics screen = buffer.getGraphics();
    /**
     * pressed gathers presses since the last tick and is cleared by the loop; held follows the
     * keys down now. Both change on the event thread, so they are only touched under this object's
     * lock.
     */
    private int pressed;
    private int held;
    /**
     * Written by stop() from another thread and read by the loop.
     */
    private volatile boolean running = true;

    AppState(Display display) {
        AppState.display = display;
        setFullScreenMode(true);
        state = 0;
        loadStep = 0;
    }

    void stop() {
        running = false;
        stopSound();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            int keys;
            synchronized (this) {
                keys = pressed;
                pressed = 0;
            }
            tick(keys);
            repaint();
            serviceRepaints();
            // The sleep fills the rest of the 50 ms; a tick that overran still sleeps 1 ms, so
            // other threads get to run.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 20);
    }

    private int buttonFor(int keyCode) {
        // The raw soft-key codes are checked before the game actions, so they win over any action
        // the phone maps to the same code.
        switch (keyCode) {
            case -5:
                return 0x10;
            case -6:
                return 0x40;
            case -7:
                return 0x400;
            case -8:
                return 0x800;
            default:
                break;
        }
        try {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    return 0x1;
                case RIGHT:
                    return 0x2;
                case UP:
                    return 0x4;
                case DOWN:
                    return 0x8;
                case FIRE:
                    return 0x10;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        // pressed keeps a tap that starts and ends within one tick, which held alone would lose.
        pressed |= buttonFor(keyCode);
        held |= buttonFor(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        // Only held is cleared; a press not yet read stays in pressed for the next tick.
        held &= ~buttonFor(keyCode);
    }

    /**
     * Runs one tick of the current app state and draws it.
     */
    void tick(int keys) {
        if (loadError != 0 || errorCode != 0) {
            drawError();
            return;
        }
        switch (state) {
            case 0:
                MenuScreen.initResources();
                openMenu(2, 2);
                state = 1;
                break;
            case 2:
            case 3:
                // setAppState clears menuVariant, so entering state 2 or 3 reloads the main menu
                // once.
                if (menuVariant != 1) {
                    openMenu(1, 0);
                }
                break;
            case 5:
            case 9:
                // One load step a tick, so the loading bar is drawn between steps.
                if (levelStep < LEVEL_STEPS) {
                    loadLevelStep();
                    return;
                }
                if (state == 9) {
                    if (keys != 0) {
                        setAppState(3);
                        return;
                    }
                    drawLevel(true);
                    return;
                }
                // The first play tick runs in the same tick that loading ends.
                state = 6;
                // falls through to play
            case 6:
                // Pause wins when both soft keys came in one tick.
                if ((keys & 0x400) != 0) {
                    openInGameMenu(0);
                } else if ((keys & 0x40) != 0) {
                    openInGameMenu(3);
                } else {
                    // held | keys so a tap shorter than a tick still moves the hero.
                    GameState.update(held | keys);
                    drawLevel(false);
                    if (GameState.isLevelOver()) {
                        openInGameMenu(1);
                    }
                }
                return;
            case 7:
                MenuScreen.processInput(keys);
                // The menu's input may have left state 7; its drawing is then skipped.
                if (state == 7) {
                    MenuScreen.drawMenu(screen);
                }
                return;
            case 8:
                state = 9;
                levelStep = 0;
                return;
            case 12:
                // A new high score opens the main menu at state 29, its name entry; otherwise at
                // state 0.
                openMenu(1, MenuScreen.insertHighScore(GameState.getScore()) ? 29 : 0);
                state = 3;
                break;
            default:
                break;
        }
        // Menu loading is 17 ticks: step 0 frees the old menu, steps 1 to 16 load it; input is
        // handled only after.
        if (loadStep <= 16) {
            loadMenuStep();
        } else {
            MenuScreen.processInput(keys);
            MenuScreen.drawMenu(screen);
        }
    }

    /**
     * Shows the in-game menu, loaded with the level, at a state: 0 pause, 1 level end, 3 the
     * hero's place over the level.
     */
    private void openInGameMenu(int menuState) {
        MenuScreen.setState(menuState);
        state = 7;
        MenuScreen.drawMenu(screen);
    }

    /**
     * Starts loading a menu at a state; the steps then run one a tick, the old menu freed first.
     */
    private static void openMenu(int variant, int startState) {
        menuVariant = variant;
        menuStart = startState;
        loadStep = 0;
    }

    private void loadMenuStep() {
        if (loadStep == 0) {
            MenuScreen.releaseMenuData();
        } else {
            MenuScreen.loadMenu(menuVariant, loadStep, menuStart);
        }
        loadStep++;
        // Drawn after the increment, so the bar is full at 17 of 17.
        MenuScreen.drawLoadingScreen(screen, loadStep, 17);
    }

    /**
     * One step of loading a level: first the level file and the tables, then the renderer's
     * stages 18 to 31, then (but in the demo) the in-game menu, whose fonts the HUD uses. The
     * loading bar shows the steps done.
     */
    private void loadLevelStep() {
        if (levelStep == 0) {
            MenuScreen.releaseMenuData();
            // The menu data was just freed, so no menu counts as loaded.
            menuVariant = 0;
            LevelRenderer.releaseSprites();
            GameState.loadLevel();
            LevelRenderer.loadTables();
        } else if (levelStep <= 14) {
            LevelRenderer.loadLevelSprites(17 + levelStep);
        } else if (state == 9) {
            // The demo skips the menu: the increment below makes this 31, the last step, so the
            // demo loads in 16 ticks.
            levelStep = LEVEL_STEPS - 1;
        } else {
            MenuScreen.loadMenu(3, levelStep - 14, 2);
            menuVariant = 3;
        }
        levelStep++;
        MenuScreen.drawLoadingScreen(screen, levelStep, LEVEL_STEPS);
        if (levelStep == LEVEL_STEPS) {
            // Invalidated once, after the last step, so the first frame draws in full.
            LevelRenderer.invalidate();
        }
    }

    private void drawLevel(boolean demo) {
        LevelRenderer.update();
        LevelRenderer.updateView();
        LevelRenderer.render(screen, demo);
    }

    private void drawError() {
        // The clip is reset so the fill covers the whole buffer whatever clip the last drawing
        // left.
        screen.setClip(0, 0, 128, 160);
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 160);
        screen.setColor(0xFFFFFF);
        screen.drawString("Error " + (loadError != 0 ? "menu" : "level"), 64, 80, 17);
    }

    public static int getAppState() {
        return state;
    }

    /**
     * Switches the app state; the new state starts on the next tick.
     */
    public static void setAppState(int newState) {
        state = newState;
        // Back to 0, so states 5 and 9 load the level anew.
        levelStep = 0;
        if (newState == 2 || newState == 3) {
            menuVariant = 0;
        }
    }

    /**
     * The main menu's sprites are in: the level that was left gives up its sprites and tables.
     */
    public static void onMenuLoaded() {
        LevelRenderer.releaseSprites();
        LevelRenderer.releaseTables();
    }

    public static boolean hasSavedGame() {
        return ResourceLoader.loadRecord(1) != null;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Sets sound on or off; with apply, the music stops or plays again at once.
     */
    public static void setSoundEnabled(boolean enabled, boolean apply) {
        soundEnabled = enabled;
        if (apply) {
            if (enabled) {
                playMusic(lastMusic);
            } else {
                stopSound();
            }
        }
    }

    public static boolean isMuted() {
        return muted;
    }

    public static void setMuted(boolean mute) {
        muted = mute;
        // Unmuting does not restart the music; the next playMusic, or setSoundEnabled with apply,
        // does.
        if (mute) {
            stopSound();
        }
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static void vibrate(int millis) {
        if (vibrationEnabled && display != null) {
            display.vibrate(millis);
        }
    }

    /**
     * True when the sounds loaded last (the menu's chunk) hold music id.
     */
    public static boolean isMusicAvailable(int id) {
        return ResourceLoader.sounds != null && id >= 0 && id < ResourceLoader.sounds.length
                && ResourceLoader.sounds[id].length > 0;
    }

    /**
     * Plays music id in a loop, when sound is on, music is not muted and the id is loaded; music
     * already playing goes on. A phone without sound leaves it silent.
     */
    public static void playMusic(int id) {
        // Stored first, so an id asked for while silent is what setSoundEnabled resumes.
        lastMusic = id;
        if (!soundEnabled || muted || !isMusicAvailable(id) || (playing == id && player != null)) {
            return;
        }
        // Only one player exists at a time.
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.sounds[id]), "audio/midi");
            player.setLoopCount(-1);
            player.start();
            playing = id;
        } catch (Exception e) {
            player = null;
        } catch (Error e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        playing = -1;
    }
}
