/*
 * Drives the start sequence and its sound and language prompt through MenuScreen's public calls,
 * checking AppState and the saved settings record after each path. Every test first runs start(),
 * which loads menu 2 in sixteen steps and draws it, then sends button bits with press(), drawing
 * after each one. Records persist across start() calls within a test, so a later start() must read
 * back what an earlier prompt or saveSettings wrote. The last two tests check text lookup,
 * argument filling and word wrap.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * The start and the start prompt (menu 2), run through MenuScreen as AppState joins it, and the
 * settings record, texts and word wrap they rest on.
 */
public class StartTest {
    /**
     * A 128x160 off-screen image's Graphics, so drawMenu can run without a display.
     */
    private Graphics screen;

    @Before
    public void setUp() {
        Phone.start();
        AppState.setSoundEnabled(true, false);
        screen = Image.createImage(128, 160).getGraphics();
        // Start each test in state 1; the tests expect the prompt to move it to 2 once a choice is
        // confirmed.
        AppState.setAppState(1);
    }

    /** As AppState's start: the saved settings, then menu 2 step by step, drawn once. */
    private void start() {
        MenuScreen.initResources();
        // Each step is a separate loadMenu call; a nonzero loadError after all sixteen fails the
        // test before anything is drawn.
        for (int step = 1; step <= 16; step++) {
            MenuScreen.loadMenu(2, step, 2);
        }
        assertEquals(0, AppState.loadError);
        MenuScreen.drawMenu(screen);
    }

    /**
     * Input and a redraw each time, as a frame would.
     */
    private void press(int buttons) {
        MenuScreen.processInput(buttons);
        MenuScreen.drawMenu(screen);
    }

    @Test
    public void startSelectsTheSavedSoundChoice() {
        start();
        press(0x40);
        assertTrue("no record: sound on stays selected", AppState.isSoundEnabled());
        assertEquals(2, AppState.getAppState());

        // Write a settings record holding sound off, then turn sound back on, so the next start()
        // can only be off by reading that record.
        AppState.setSoundEnabled(false, false);
        MenuScreen.saveSettings();
        AppState.setSoundEnabled(true, false);
        AppState.setAppState(1);
        start();
        assertFalse(AppState.isSoundEnabled());
        press(0x40);
        assertFalse("the saved 'sound off' is selected", AppState.isSoundEnabled());
        assertEquals(2, AppState.getAppState());
    }

    @Test
    public void promptStoresTheChoiceAndTheRestartRemembersIt() {
        start();
        // This sequence ends with sound off and state 2, and leaves a 116-byte record whose byte 1
        // is 0.
        press(0x8);
        press(0x4);
        press(0x4);
        press(0x10);
        assertFalse(AppState.isSoundEnabled());
        assertEquals(2, AppState.getAppState());
        byte[] record = ResourceLoader.loadRecord(0);
        assertEquals(116, record.length);
        assertEquals(0, record[1]);

        AppState.setSoundEnabled(true, false);
        start();
        assertFalse("restarted with the choice saved", AppState.isSoundEnabled());
    }

    @Test
    public void languageScreenIsReachedAndSetsTheLanguageOnLeaving() {
        start();
        press(0x8);
        press(0x8);
        press(0x8);
        press(0x40);
        press(0x40);
        // After these five presses the prompt is still showing; one more press leaves it and
        // stores language 0 in byte 0.
        assertEquals("the prompt, not the main menu", 1, AppState.getAppState());
        press(0x40);
        assertEquals(2, AppState.getAppState());
        assertEquals("language 0 saved", 0, ResourceLoader.loadRecord(0)[0]);

        AppState.setAppState(1);
        start();
        press(0x40);
        assertEquals(0, ResourceLoader.loadRecord(0)[0]);
    }

    @Test
    public void missingOrShortRecordLeavesTheDefaults() {
        start();
        assertTrue("defaults 5000..1000", MenuScreen.insertHighScore(1500));
        assertFalse(MenuScreen.insertHighScore(999));

        // 116 bytes: byte 0 set to -1, then ten 11-byte score rows from offset 6, each a length
        // byte of 3 at +0, the letter 'Z' at +2, +4 and +6, and the int 9000 at +7; row 9 ends at
        // byte 115. Byte 1 stays 0, which start() reads as sound off.
        byte[] record = new byte[116];
        record[0] = -1;
        for (int row = 0; row < 10; row++) {
            int at = 6 + row * 11;
            record[at] = 3;
            for (int c = 0; c < 3; c++) {
                record[at + 2 + 2 * c] = 'Z';
            }
            IOUtil.writeInt(record, at + 7, 9000);
        }
        ResourceLoader.saveRecord(0, record);
        start();
        assertFalse("the saved scores are read", MenuScreen.insertHighScore(8999));
        assertFalse("the saved sound off is read", AppState.isSoundEnabled());

        AppState.setSoundEnabled(true, false);
        // Only the first 20 bytes: the sound byte survives but most score rows are lost, so 4500
        // is still accepted.
        byte[] cut = new byte[20];
        System.arraycopy(record, 0, cut, 0, cut.length);
        ResourceLoader.saveRecord(0, cut);
        start();
        assertFalse("read before the cut", AppState.isSoundEnabled());
        assertTrue("scores past the cut keep the defaults", MenuScreen.insertHighScore(4500));
    }

    @Test
    public void textsAreLookedUpAndTheirArgumentsFilled() {
        start();
        TextBuffer text = new TextBuffer();
        ResourceLoader.loadText(14, text);
        assertEquals("Select", text.toString());
        ResourceLoader.loadText(9999, text);
        assertEquals(0, text.length());

        TextBuffer pattern = new TextBuffer();
        pattern.appendString("%1 of %0, 100%%, %2.");
        TextBuffer a = new TextBuffer();
        a.appendNumber(7);
        TextBuffer b = new TextBuffer();
        b.appendString("two");
        // %1 becomes "two", %0 becomes "7", %% a single percent sign, and %2, whose argument is
        // null, nothing.
        assertEquals("two of 7, 100%, .", pattern.format(new TextBuffer[] {a, b, null}).toString());
    }

    @Test
    public void wrapBreaksAtBlanksAndNewlinesWithinTheWidth() {
        start();
        Sprite font = Sprite.loadWithData("/font_large.png", IOUtil.readResource("/font_large.bin"), 7, 1,
                94);
        font.getFrame(0);
        TextBuffer text = new TextBuffer();
        text.appendString("aaaa aaaa aaaa\nb");
        int word = 4 * font.charWidth('a');
        // The width fits "aaaa aaaa" but not a third word. The result starts with the line count,
        // then each line's start offset, then the text length (16). Here that is 3, 0, 10, 15, 16,
        // more than the two shorts passed in.
        short[] lines = ResourceLoader.wrapText(text, text.length(), new short[2], word * 2 + font.charWidth(' '));
        assertEquals(3, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals("two words fit, the third wraps", 10, lines[2]);
        assertEquals("the newline starts a line", 15, lines[3]);
        assertEquals(16, lines[4]);
        assertEquals(ResourceLoader.getLineHeight(), font.getFrameHeight(0) + 1);

        text.setLength(0);
        text.appendString("aaaaaaaaaaaa");
        // The width fits four 'a's, so twelve in one word give three lines.
        lines = ResourceLoader.wrapText(text, text.length(), lines, word);
        assertEquals("a word wider than the line is cut", 3, lines[0]);
    }
}
