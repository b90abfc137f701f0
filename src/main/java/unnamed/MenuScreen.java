/*
 * Runs menu screens driven by a binary menu file: loadMenu loads the file for the current variant
 * step by step, setState picks a state's script inside it, drawMenu interprets that script to draw
 * nested elements, and processInput runs the key actions of the selected item. Element records are
 * read from dataCopy, a working copy of the block between copyStart and copyEnd; copyScript
 * refreshes it from menuData before and after scripts patch it through readBlocks. All state is
 * static and shared, with readPos driving drawing and scriptPos driving input and state setup,
 * while variables, variableFlags and scriptCounters carry per-state values between them.
 * initResources must run before loadMenu, whose steps 1, 2, 4 and 16 must come in that order, and
 * releaseMenuData frees what those steps allocate. Settings, high scores and score names persist
 * in record 0 through loadSettings and saveSettings.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Graphics;

final class MenuScreen {
    /**
     * drawMenu paints only while this is above zero and lowers it by one per call; loadMenu step
     * 16 sets 10, while setState and any key press set 1.
     */
    public static int redrawFrames;          // frames still to be redrawn
    private static int variant;             // variant of the current menu
    private static StringBuffer fileName;            // menu or sprite file name
    private static StringBuffer spriteName;            // sprite data file name
    private static byte[] menuData; // contents of the menu file
    /**
     * Cursor used by drawMenu, runBlock, readBlocks and readString; scriptPos is the separate
     * cursor for processInput, setState and updateCounterBlock, so the two walks never disturb
     * each other.
     */
    private static int readPos;             // current reading position
    private static int scriptPos;           // current script position
    /**
     * Start of a table of little-endian 16-bit script addresses that runBlock's call blocks index
     * by target number; setState reads it from header bytes 4 and 5.
     */
    private static int tableOffset;         // data table offset
    /**
     * Read from header bytes 6 and 7 in setState; copyScript copies menuData from here up to
     * copyEnd into dataCopy.
     */
    private static int copyStart;           // data copy block start
    /**
     * Each font is a 6-byte record from here: byte 0 is its sprite index, byte 1 an unsigned
     * height and byte 4 a signed adjustment that getFontHeight adds.
     */
    private static int copyEnd;             // data copy block end, font table start
    /**
     * Set to -1 when the current state has no script, in which case drawMenu only fills the
     * background and updateCounterBlock does nothing.
     */
    private static int scriptStart;         // current state's script block start
    /**
     * Sized copyEnd - copyStart in loadMenu step 16. Its first bytes are a table of little-endian
     * element offsets, two bytes per element index, which drawMenu, readBlocks and runBlock use to
     * find element records.
     */
    private static byte[] dataCopy;     // working copy of the data copy block
    /**
     * Each id is stored as its low 8 bits and read back unsigned with & 0xFF, so only ids 0..255
     * survive.
     */
    private static byte[] statusBytes = new byte[2];   // soft key text ids
    /**
     * selectText loads each text into this buffer, so a text loaded here is replaced by the next
     * load.
     */
    private static TextBuffer textBuffer;
    private static TextBuffer labelText;
    private static char[] charBuffer;               // digit formatting buffer
    private static Graphics graphics;               // graphics for drawing all elements
    /**
     * Filled in loadMenu step 4 and indexed by sprite bytes in elements and font records; an entry
     * stays null when its image name is empty.
     */
    private static Sprite[] sprites;
    private static Sprite menuButtonSprite; // "menu button" sprite
    private static Sprite scrollLeftRightSprite;        // left-right scroll arrows
    private static Sprite scrollUpDownSprite;        // up-down scroll arrows
    /**
     * Both flags are recomputed by updateScrollFlags at the start of every drawMenu and read by
     * overlays 5 and 6 and by status-bar kind 10.
     */
    private static boolean scrollUpVisible;
    private static boolean scrollDownVisible;
    /**
     * Filled by ResourceLoader.wrapText in layoutText; entry 0 becomes scrollLimit and drawSlot
     * reads lines from index 1 on.
     */
    private static short[] widthTable;          // line table of the wrapped text
    private static int scrollOffset;            // first visible line
    private static int scrollLimit;           // number of wrapped lines
    private static int scrollStep;           // number of visible lines
    /**
     * Key of the last laid-out wrapped text, offset << 16 | textId + arg, so layoutText runs again
     * only when a different element or text is drawn; -1 forces a new layout and 0 marks the
     * status-bar text.
     */
    private static int lastDrawKey;
    /**
     * 256 slots. Besides the score table at 10..19, it is a store of script values:
     * updateCounterBlock saves and loads linked variables here, actions 7 to 9 write into it,
     * variant 3 state 0 keeps settings in 0..4 and variant 2 reads the language from slot 0.
     */
    private static int[] highScores;
    /**
     * Per-state script variables, all cleared to 0 by setState before its entry hooks run.
     */
    private static int[] variables;
    /**
     * Low 6 bits are a count so values run 0..count-1, bit 0x80 makes increments and decrements
     * wrap instead of stopping, and bit 0x40 links the variable to a highScores slot.
     */
    private static byte[] variableFlags;
    private static int selectedItem;
    /**
     * Read from byte 8 of the state's script in setState; zero means selection keys do not move
     * anything and every item call in runBlock claims the action record.
     */
    private static int itemCount;            // number of selectable items
    /**
     * True while runBlock runs a call block for the selected item; it makes alternate element
     * bytes replace the normal ones and lets the called script's patches be written.
     */
    private static boolean inSubroutine;
    /**
     * Set during drawing by runBlock and reset to -1 by setState, so processInput runs no item
     * actions until the new state has been drawn once.
     */
    private static int savedReadPos;             // action script position of the selected item
    /**
     * Written by actions 0 and 1 before they jump, and read back by actions 2 and 3 to return.
     */
    private static int savedState;              // state to return to
    private static int currentState;
    /**
     * Two groups of five, at 0 and at 5: the current index, the 16-bit value at that index, the
     * highest index or -1 when the list is absent, a 16-bit value from the state header, and the
     * menuData position of the list. runBlock subtracts group 0's value from x and group 5's value
     * from y, and uses [8] as the visible height.
     */
    private static int[] scriptCounters = new int[10];
    /**
     * Shared by every recursion level of runBlock: 0..3 hold the block's x, y, width and height,
     * and 4..7 receive a copy of them.
     */
    private static int[] scriptRegisters = new int[8];
    /**
     * Created once in initResources; drawTitle renders into it through titleCanvas.
     */
    private static Sprite titleSprite;        // screen title temporary image
    private static Graphics titleCanvas;        // graphics of the title image
    /**
     * Stays 0 until drawTitle has rendered the title; drawLoadingScreen draws the title image only
     * when it is above 0.
     */
    private static int titleHeight;
    /**
     * Font slot whose sprite gives frames 4 and 5 in getFontFrames.
     */
    private static int slotIndex = 1;
    /**
     * -1 until loadSettings reads record 0; variant 2 takes it from highScores[0] when leaving
     * state 1, and saveSettings stores it.
     */
    private static int language = -1;
    public static int savedLevel;
    private static TextBuffer[][] scoreNames;      // high score names
    /**
     * Row 0..4 where insertHighScore placed the latest score, or -1 when the score did not
     * qualify.
     */
    private static int selectedRow;
    /**
     * Argument list passed to TextBuffer.format by selectText; entries point into tempTexts,
     * loadedTexts or scoreNames and are not cleared between calls.
     */
    private static TextBuffer[] drawTexts;
    private static TextBuffer[] tempTexts;
    private static TextBuffer[] loadedTexts;
    private static int drawCount;
    /**
     * Loaded in loadMenu step 13 for variant 1; overlay 15 draws the frame selected by
     * variables[0] from qcharSprite in quest mode and from charSprite otherwise.
     */
    private static Sprite charSprite;
    private static Sprite qcharSprite;

    /**
     * Finds the first of rows 10..14 whose score is strictly lower than the new one, moves the
     * rows below down by one and drops row 14, then stores the score there and sets the first
     * three characters of that row's name to 'A'. For example, with 5000, 4000, 3000, 2000 and
     * 1000, a score of 3500 goes to row 2 and 1000 is dropped; a score equal to an entry ranks
     * below it. Returns whether the score was placed.
     */
    public static boolean insertHighScore(int score) {
        selectedRow = -1;
        for (int row = 0; row < 5; row++) {
            if (highScores[10 + row] < score) {
                selectedRow = row;
                break;
            }
        }
        if (selectedRow != -1) {
            // Runs from the bottom so each row is copied down before the row above overwrites it.
            for (int row = 4; row > selectedRow; row--) {
                highScores[10 + row] = highScores[(10 + row) - 1];
                scoreNames[0][row].setLength(0);
                scoreNames[0][row].appendText(scoreNames[0][row - 1]);
            }
            for (int i = 0; i < 3; i++) {
                scoreNames[0][selectedRow].setCharAt(i, 'A');
            }
            highScores[10 + selectedRow] = score;
        }
        if (selectedRow != -1) {
            return true;
        }
        return false;
    }

    /**
     * Runs once before any menu loads: allocates the name buffers and title image, installs
     * default scores and row-0 names, lets loadSettings override them from record 0, opens the
     * text header for the saved language, then allocates text buffers and the scroll and button
     * sprites. Row 1 names stay empty and scores 15..19 stay 0 unless the record supplies them.
     */
    public static void initResources() {
        fileName = new StringBuffer(0x20);
        spriteName = new StringBuffer(0x20);
        titleCanvas = (titleSprite = Sprite.createImage()).getGraphics();
        highScores = new int[0x100];
        for (int i = 0; i < 0x100; i++) {
            highScores[i] = 0;
        }
        // Row 0 holds the names for highScores[10..14] and row 1 those for highScores[15..19];
        // loadSettings and saveSettings use the same layout.
        scoreNames = new TextBuffer[2][5];
        for (int row = 0; row < 2; row++) {
            for (int entry = 0; entry < 5; entry++) {
                scoreNames[row][entry] = new TextBuffer(3);
            }
        }
        scoreNames[0][0].appendString("CJV");
        scoreNames[0][1].appendString("S B");
        scoreNames[0][2].appendString("TIN");
        scoreNames[0][3].appendString("A N");
        scoreNames[0][4].appendString("N D");
        highScores[10] = 5000;
        highScores[11] = 4000;
        highScores[12] = 3000;
        highScores[13] = 2000;
        highScores[14] = 1000;
        // Settings are read first so the saved language picks the text set; -1 is passed when the
        // record is missing or unreadable.
        loadHeaderAsset(loadSettings() ? language : -1);
        labelText = new TextBuffer(0x100);
        drawTexts = new TextBuffer[10];
        tempTexts = new TextBuffer[10];
        // Only slots 0..7 receive buffers; selectText also clears only those eight.
        for (int i = 0; i < 8; i++) {
            tempTexts[i] = new TextBuffer(0x80);
        }
        loadedTexts = new TextBuffer[10];
        for (int i = 0; i < 8; i++) {
            loadedTexts[i] = new TextBuffer();
        }
        MenuScreen.scrollLeftRightSprite = Sprite.load("/scroll_lr.png");
        MenuScreen.scrollUpDownSprite = Sprite.load("/scroll_ud.png");
        MenuScreen.menuButtonSprite = Sprite.load("/menu_button.spr");
    }

    /**
     * Drops every reference made by initResources; the null checks in the loops let it run when
     * those arrays were never created. Menu data is freed separately by releaseMenuData.
     */
    public static void releaseResources() {
        MenuScreen.menuButtonSprite = null;
        MenuScreen.scrollLeftRightSprite = null;
        MenuScreen.scrollUpDownSprite = null;
        for (int i = 0; (MenuScreen.tempTexts != null) && (i < 8); i++) {
            MenuScreen.tempTexts[i] = null;
        }
        MenuScreen.tempTexts = null;
        for (int i = 0; (MenuScreen.loadedTexts != null) && (i < 8); i++) {
            MenuScreen.loadedTexts[i] = null;
        }
        MenuScreen.loadedTexts = null;
        MenuScreen.drawTexts = null;
        for (int row = 0; (MenuScreen.scoreNames != null) && (row < 2); row++) {
            for (int entry = 0; (MenuScreen.scoreNames[row] != null) && (entry < 5); entry++) {
                MenuScreen.scoreNames[row][entry] = null;
            }
            MenuScreen.scoreNames[row] = null;
        }
        MenuScreen.scoreNames = null;
        MenuScreen.labelText = null;
        MenuScreen.highScores = null;
        MenuScreen.titleSprite = null;
        MenuScreen.spriteName = null;
        MenuScreen.fileName = null;
    }

    /**
     * Loads sound chunk 5 for variant 1 and chunk 7 for variant 3; other variants load none.
     */
    private static void playModeSound() {
        if (variant == 1) {
            ResourceLoader.loadChunk(5);
        } else if (variant == 3) {
            ResourceLoader.loadChunk(7);
        }
    }

    /**
     * Performs one numbered loading step per call. Step 1 resets per-menu buffers and builds the
     * file name, 2 reads the file, 3 loads the variant's sound chunk, 4 loads the sprites, 5 to 15
     * only load the character sprites at step 13 of variant 1, and 16 allocates dataCopy and
     * enters the start state. Any exception or error sets AppState.loadError to 1 and leaves that
     * step unfinished.
     */
    public static void loadMenu(int menuVariant, int command, int arg) {
        try {
            switch (command) {
                case 1: {
                    variant = menuVariant;
                    charBuffer = new char[0x80];
                    variables = new int[0x100];
                    variableFlags = new byte[0x100];
                    widthTable = new short[0x80];
                    textBuffer = new TextBuffer();
                    fileName.setLength(0);
                    fileName.insert(0, "/menu00.bin");
                    // Writes the variant's two decimal digits over positions 5 and 6, so variant
                    // 12 gives "/menu12.bin"; values above 99 put characters past '9' in the first
                    // position.
                    fileName.setCharAt(5, (char) (0x30 + (variant / 10)));
                    fileName.setCharAt(6, (char) (0x30 + (variant % 10)));
                }
                break;
                case 2: {
                    menuData = IOUtil.readResource(fileName.toString());
                }
                break;
                case 3: {
                    playModeSound();
                }
                break;
                case 4: {
                    // The sprite list starts at the little-endian address in header bytes 12 and
                    // 13: a count byte, then per sprite an image name, a data name and a third
                    // string that is read and overwritten.
                    readPos = (menuData[12] & 0xFF) | ((menuData[13] & 0xFF) << 8);
                    final int spriteCount;
                    MenuScreen.sprites = new Sprite[spriteCount = MenuScreen.readDataByte()];
                    for (int i = 0; i < spriteCount; i++) {
                        MenuScreen.readString(MenuScreen.fileName);
                        MenuScreen.readString(MenuScreen.spriteName);
                        // An empty image name leaves this slot null; an empty data name loads a
                        // plain sprite from the image alone.
                        if (MenuScreen.fileName.length() > 0) {
                            if (MenuScreen.spriteName.length() > 0) {
                                final byte[] spriteData;
                                // The record size is the little-endian word at bytes 4 and 5 of
                                // the data file, and the rest after an 8-byte header is whole
                                // records. For example, 128 bytes with a record size of 12 give
                                // (128 - 8) / 12 = 10 frames and pass (12 - 4) / 3 = 2 as the
                                // fourth argument. A record size of 0 throws and is reported
                                // through loadError.
                                int recordSize = ((spriteData = IOUtil.readResource(MenuScreen.spriteName.toString()))[4] & 0xFF)
                                        | ((spriteData[5] & 0xFF) << 8);
                                int frameCount = ((spriteData.length - 8) / recordSize);
                                MenuScreen.sprites[i] = Sprite.loadWithData(MenuScreen.fileName.toString(),
                                        spriteData, recordSize, ((recordSize - 4) / 3), frameCount);
                            } else {
                                MenuScreen.sprites[i] = Sprite.load(MenuScreen.fileName.toString());
                            }
                        }
                        MenuScreen.readString(MenuScreen.fileName);
                    }
                    // Only variant 1 notifies AppState once its sprites are loaded.
                    if (variant == 1) {
                        AppState.onMenuLoaded();
                    }
                }
                break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                {
                    switch (variant) {
                        case 1: {
                            if (command == 13) {
                                MenuScreen.charSprite = Sprite.load("/menu_characters.spr");
                                MenuScreen.qcharSprite = Sprite.load("/menu_qcharacters.spr");
                            }
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
                break;
                case 16: {
                    // Sized from the same header words that setState then stores in copyStart and
                    // copyEnd, so copyScript copies exactly this length.
                    MenuScreen.dataCopy = new byte[((menuData[8] & 0xFF) | ((menuData[9] & 0xFF) << 8))
                            - ((menuData[6] & 0xFF) | ((menuData[7] & 0xFF) << 8))];
                    // arg selects the start state, except that variant 2 always starts at 2; a
                    // value of 0 or below falls back to header byte 16.
                    int startState = arg;
                    switch (variant) {
                        case 2: {
                            startState = 2;
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                    if (startState <= 0) {
                        startState = (menuData[16] & 0xFF);
                    }
                    MenuScreen.setState(startState);
                    // Overrides the single frame set by setState so the first screen is painted
                    // ten times.
                    MenuScreen.redrawFrames = 0xA;
                }
                break;
                default: {
                }
                break;
            }
        } catch (Exception e) {
            AppState.loadError = 1;
        } catch (OutOfMemoryError e) {
            AppState.loadError = 1;
        } catch (Error e) {
            AppState.loadError = 1;
        }
    }

    /**
     * Before the data is dropped, variants 1 to 3 render the title image, since drawTitle needs
     * the font table, sprites and texts of this menu. It then releases every loaded sprite and
     * clears the per-menu buffers that step 1 allocated.
     */
    public static void releaseMenuData() {
        if (menuData != null) {
            switch (variant) {
                case 1: {
                    MenuScreen.drawTitle();
                }
                break;
                case 2: {
                    MenuScreen.drawTitle();
                }
                break;
                case 3: {
                    MenuScreen.drawTitle();
                }
                break;
                default: {
                }
                break;
            }
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
        sprites = null;
        menuData = null;
        textBuffer = null;
        dataCopy = null;
        charBuffer = null;
        widthTable = null;
        variables = null;
        variableFlags = null;
        if (MenuScreen.charSprite != null) {
            MenuScreen.charSprite.release();
            MenuScreen.charSprite = null;
        }
    }

    /**
     * buttons is a bit mask. Bits 0..3 move selection and scroll, 0x400 goes back, 0x800 clears a
     * letter in name entry, and bits 0..6 can trigger scripted actions. pressed keeps the original
     * mask for the redraw decision, while held loses the bits that actions consume.
     */
    public static void processInput(int buttons) {
        MenuScreen.drawCount++;
        // Bit 0x10 also counts as bit 0x40, so an action keyed on bit 6 fires for either key.
        if ((buttons & 0x10) != 0) {
            buttons |= 0x40;
        }
        int pressed = buttons;
        int held = buttons;
        // back key
        if ((buttons & 0x400) != 0) {
            int backState = -1;
            switch (variant) {
                case 1:
                    switch (currentState) {
                        case -48:
                        case -47:
                        case -46:
                            backState = -45;
                            break;
                        case -45:
                        case 7:
                        case 16:
                        case 24:
                            backState = 3;
                            break;
                        case -44:
                        case -42:
                            backState = -41;
                            break;
                        case -43:
                            backState = -42;
                            break;
                        case -41:
                        case 8:
                        case 9:
                        case 20:
                        case 21:
                            backState = 2;
                            break;
                        case -37:
                        case -36:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            backState = 0;
                            break;
                        case 0:
                        case 1:
                            backState = 6;
                            break;
                        case 10:
                        case 11:
                        case 14:
                            backState = 8;
                            break;
                        case 12:
                            backState = 11;
                            break;
                        case 13:
                            backState = 12;
                            break;
                        case 17:
                        case 18:
                        case 19:
                            backState = 16;
                            break;
                        case 22:
                        case 23:
                            backState = 20;
                            break;
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                            backState = 24;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (currentState) {
                        case -30:
                        case 5:
                            backState = 0;
                            break;
                        case 0:
                            MenuScreen.handleMenuAction(3, 0);
                            break;
                        case 3:
                            MenuScreen.handleMenuAction(3, 1);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (backState != -1) {
                MenuScreen.setState(backState);
            }
        }
        // actions of the selected item
        label:
        {
            // The action record holds a 4-byte header whose top byte is a command and whose low 24
            // bits hold four signed 6-bit selection steps, then a count of the entry bytes that
            // follow. Each entry is an opcode and an operand, two more bytes when opcode bit 7 is
            // set, and one extra byte for actions 7 to 9.
            if (MenuScreen.savedReadPos > 0) {
                MenuScreen.scriptPos = MenuScreen.savedReadPos;
                int jumpAction = 0;
                int actionId = 0;
                int nextState = -1;
                int handled = 0;
                int header;
                int command = (header = MenuScreen.readInt()) >>> 24;
                // remaining counts bytes, not entries. For example, the entry 0x85, 3, 2, 9 is
                // action 5 on key bit 0 with condition variable 2; it uses 4 bytes, and when
                // variables[2] is 0 the operand becomes 9.
                for (int remaining = MenuScreen.readByte(); remaining > 0; remaining -= 2) {
                    int opcode = MenuScreen.readByte();
                    int operand = MenuScreen.readByte();
                    int extra = 0;
                    if ((opcode & 0x80) != 0) {
                        int condition = MenuScreen.readByte();
                        extra = MenuScreen.readByte();
                        remaining -= 2;
                        if (MenuScreen.variables[condition] == 0) {
                            operand = extra;
                        }
                    }
                    // The low nibble is the action and bits 4..6 are the key bit index, so opcode
                    // 0x21 is action 1 on mask 4.
                    int action = opcode & 0xF;
                    int key = (opcode >> 4) & 0x7;
                    if ((action == 7) || (action == 9) || (action == 8)) {
                        extra = MenuScreen.readByte();
                        remaining--;
                    }
                    // held is not changed inside this loop, so several entries on the same key all
                    // fire in order; their bits are removed from held only after the command
                    // handling below.
                    if ((held & (1 << key)) != 0) {
                        switch (action) {
                            // Action 0 first saves the linked variables and then falls into action
                            // 1, which remembers the current state and jumps to the operand state.
                            // Actions 2 and 3 likewise return to savedState, with 2 saving first.
                            case 0:
                                MenuScreen.updateCounterBlock(true);
                            case 1:
                                MenuScreen.savedState = currentState;
                                nextState = operand;
                                break;
                            case 2:
                                MenuScreen.updateCounterBlock(true);
                            case 3:
                                nextState = MenuScreen.savedState;
                                break;
                            // Increments within the variable's count, flags & 0x3F. For a count of
                            // 3, the value 2 either stays at 2 or, with wrap bit 0x80, becomes 3 -
                            // 3 = 0.
                            case 4:
                                MenuScreen.variables[operand]++;
                                if (MenuScreen.variables[operand] >= (MenuScreen.variableFlags[operand] & 0x3F)) {
                                    if ((MenuScreen.variableFlags[operand] & 0x80) == 0) {
                                        MenuScreen.variables[operand] = (MenuScreen.variableFlags[operand] & 0x3F) - 1;
                                        break;
                                    }
                                    MenuScreen.variables[operand] -= MenuScreen.variableFlags[operand] & 0x3F;
                                }
                                break;
                            // Decrements with the same count: below 0 it stops at 0, or with the
                            // wrap bit goes to count - 1, so 0 becomes 2 for a count of 3.
                            case 5:
                                MenuScreen.variables[operand]--;
                                if (MenuScreen.variables[operand] < 0) {
                                    if ((MenuScreen.variableFlags[operand] & 0x80) == 0) {
                                        MenuScreen.variables[operand] = 0;
                                        break;
                                    }
                                    MenuScreen.variables[operand] = (MenuScreen.variableFlags[operand] & 0x3F) - 1;
                                }
                                break;
                            // Saves the linked variables and requests menu action operand, which
                            // runs after any state change below.
                            case 6:
                                jumpAction = 1;
                                actionId = operand;
                                MenuScreen.updateCounterBlock(true);
                                break;
                            // Actions 7 to 9 store the operand into highScores at the extra byte's
                            // index.
                            case 7:
                            case 8:
                            case 9:
                                MenuScreen.highScores[extra] = operand;
                                break;
                            default:
                                break;
                        }
                        handled |= 1 << key;
                    }
                }
                // 0xFF marks a record with no command.
                if (command != 0xFF) {
                    int confirm = 0;
                    switch (variant) {
                        case 1:
                            switch (command) {
                                // Bits 0xC force the wrapped text to be laid out again on the next
                                // draw. Bits 1 and 2, when variable 0 is nonzero or has a count,
                                // reset the scroll and consume every key, so nothing below moves.
                                case 10:
                                case 11:
                                    if ((held & 0xC) != 0) {
                                        MenuScreen.lastDrawKey = -1;
                                    }
                                    if ((held & 3) != 0
                                            && (variables[0] > 0 || (variableFlags[0] & 0x3F) > 0)) {
                                        MenuScreen.scrollOffset = 0;
                                        held = 0;
                                    }
                                    break;
                                case 40:
                                    // high score name entry
                                    if ((held & 0x40) == 0 && ((held & 0x10) == 0 || variables[0] != 2)) {
                                        if ((held & 0xC) != 0) {
                                            char letter = ' ';
                                            if (variables[1] < 26) {
                                                letter = (char) (65 + variables[1]);
                                            }
                                            scoreNames[0][selectedRow].setCharAt(variables[0], letter);
                                            break;
                                        }
                                        if ((held & 0x13) != 0) {
                                            char current = scoreNames[0][selectedRow].charAt(variables[0]);
                                            int letterIndex = 26;
                                            if (current != ' ') {
                                                // Maps a letter back to its index, so 'C' gives 67 -
                                                // 65 = 2.
                                                letterIndex = current - 65;
                                            }
                                            variables[1] = letterIndex;
                                            break;
                                        }
                                        if ((held & 0x800) != 0) {
                                            scoreNames[0][selectedRow].setCharAt(variables[0], ' ');
                                            break;
                                        }
                                        if ((held & 0x400) != 0) {
                                            if (variables[1] != 26) {
                                                variables[1] = 26;
                                                scoreNames[0][selectedRow].setCharAt(variables[0], ' ');
                                            } else if (variables[0] > 0) {
                                                variables[0]--;
                                                char current = scoreNames[0][selectedRow].charAt(variables[0]);
                                                int letterIndex = 26;
                                                if (current != ' ') {
                                                    letterIndex = current - 65;
                                                }
                                                variables[1] = letterIndex;
                                            }
                                        }
                                        break;
                                    }
                                    MenuScreen.setState(14);
                                    break;
                                default:
                                    // Commands 1 to 5 apply an option from variables 0..4, which
                                    // entering state 4 or -36 fills, when bit 1 or 2 is pressed.
                                    // Command 6 switches the left soft key to text 13.
                                    switch (command) {
                                        case 1:
                                            if ((held & 3) != 0) {
                                                AppState.setSoundEnabled(variables[0] == 1, true);
                                            }
                                            break;
                                        case 2:
                                            if ((held & 3) != 0) {
                                                AppState.setMuted(variables[1] == 0);
                                            }
                                            break;
                                        case 3:
                                            if ((held & 3) != 0) {
                                                AppState.setVibrationEnabled(variables[2] == 1);
                                                if (AppState.isVibrationEnabled()) {
                                                    AppState.vibrate(100);
                                                }
                                            }
                                            break;
                                        case 4:
                                            if ((held & 3) != 0) {
                                                MenuScreen.savedLevel = variables[3];
                                            }
                                            break;
                                        case 5:
                                            if ((held & 3) != 0) {
                                                GameState.setHardMode(variables[4] == 1);
                                            }
                                            break;
                                        case 6:
                                            confirm = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The soft-key texts are rewritten on every input with a
                                    // command, and at least one redraw is forced so the change
                                    // shows.
                                    if (confirm != 0) {
                                        MenuScreen.setStatusBytes(13, 16);
                                    } else {
                                        MenuScreen.setStatusBytes(14, 16);
                                    }
                                    MenuScreen.redrawFrames = MathUtil.max(MenuScreen.redrawFrames, 1);
                                    break;
                            }
                            break;
                        case 3:
                            // Same as the variant 1 options, except that the right soft key uses
                            // text 14.
                            switch (command) {
                                case 1:
                                    if ((held & 3) != 0) {
                                        AppState.setSoundEnabled(variables[0] == 1, true);
                                    }
                                    break;
                                case 2:
                                    if ((held & 3) != 0) {
                                        AppState.setMuted(variables[1] == 0);
                                    }
                                    break;
                                case 3:
                                    if ((held & 3) != 0) {
                                        AppState.setVibrationEnabled(variables[2] == 1);
                                        if (AppState.isVibrationEnabled()) {
                                            AppState.vibrate(100);
                                        }
                                    }
                                    break;
                                case 4:
                                    if ((held & 3) != 0) {
                                        MenuScreen.savedLevel = variables[3];
                                    }
                                    break;
                                case 5:
                                    if ((held & 3) != 0) {
                                        GameState.setHardMode(variables[4] == 1);
                                    }
                                    break;
                                case 6:
                                    confirm = 1;
                                    break;
                                default:
                                    break;
                            }
                            if (confirm != 0) {
                                MenuScreen.setStatusBytes(13, 14);
                            } else {
                                MenuScreen.setStatusBytes(14, 14);
                            }
                            MenuScreen.redrawFrames = MathUtil.max(MenuScreen.redrawFrames, 1);
                            break;
                        default:
                            break;
                    }
                }
                // Removes the bits consumed by actions so selection, scrolling and counters ignore
                // them.
                held &= ~handled;
                if (nextState >= 0) {
                    MenuScreen.setState(nextState);
                }
                // The menu action runs after any state change and ends input handling for this
                // call, skipping selection, scrolling and counters.
                if (jumpAction != 0) {
                    MenuScreen.handleMenuAction(variant, actionId);
                    break label;
                }
                // Each step is a signed 6-bit field of the header. For example, (header << 14) >>
                // 26 takes bits 12..17 with their sign. The result is clamped to 0..itemCount-1.
                // Only single-key masks move the selection.
                if (itemCount != 0) {
                    // header holds the selection step of each direction key
                    if (held == 1) {
                        // Mask 1 reads bits 12..17, mask 2 bits 18..23, mask 4 bits 0..5 and mask
                        // 8 bits 6..11; a field of all ones gives -1. Only a mask of exactly one
                        // bit moves the selection.
                        MenuScreen.selectedItem += ((header << 14) >> 26);
                    }
                    if (held == 2) {
                        MenuScreen.selectedItem += ((header << 8) >> 26);
                    }
                    if (held == 4) {
                        MenuScreen.selectedItem += ((header << 26) >> 26);
                    }
                    if (held == 8) {
                        MenuScreen.selectedItem += ((header << 20) >> 26);
                    }
                    MenuScreen.selectedItem = MathUtil.clamp(MenuScreen.selectedItem, 0, itemCount - 1);
                    // When the vertical list has entries, the page follows the selection. itemY is
                    // the selected item's 16-bit y from the list; the page moves up while itemY is
                    // above its top [6] and down while itemY is beyond the top plus the visible
                    // height [8]. For example, with rows at 0, 20 and 40 and a height of 30,
                    // selecting item 2 moves the top from 0 to 20 and stops, since 40 is not above
                    // 50.
                    if (scriptCounters[7] > 0) {
                        int itemY = (MenuScreen.menuData[MenuScreen.scriptCounters[9] + (MenuScreen.selectedItem << 1)] & 0xFF)
                                | ((MenuScreen.menuData[MenuScreen.scriptCounters[9] + (MenuScreen.selectedItem << 1)
                                + 1] & 0xFF) << 8);
                        while ((itemY < scriptCounters[6]) && (MenuScreen.scriptCounters[5] > 0)) {
                            MenuScreen.scriptCounters[5]--;
                            MenuScreen.scriptCounters[6] = (MenuScreen.menuData[MenuScreen.scriptCounters[9]
                                    + (MenuScreen.scriptCounters[5] << 1)] & 0xFF)
                                    | ((MenuScreen.menuData[MenuScreen.scriptCounters[9]
                                    + (MenuScreen.scriptCounters[5] << 1) + 1] & 0xFF) << 8);
                        }
                        while ((itemY > (scriptCounters[6] + scriptCounters[8]))
                                && (MenuScreen.scriptCounters[5] < MenuScreen.scriptCounters[7])) {
                            MenuScreen.scriptCounters[5]++;
                            MenuScreen.scriptCounters[6] = (MenuScreen.menuData[MenuScreen.scriptCounters[9]
                                    + (MenuScreen.scriptCounters[5] << 1)] & 0xFF)
                                    | ((MenuScreen.menuData[MenuScreen.scriptCounters[9]
                                    + (MenuScreen.scriptCounters[5] << 1) + 1] & 0xFF) << 8);
                        }
                    }
                }
            }
            // Without a vertical list, bits 4 and 8 page the wrapped text by scrollStep lines.
            // With 10 lines and a step of 4 the offsets go 0, 4, 8; from 8 a further page is
            // refused because 12 is not below 10.
            if (scriptCounters[7] < 0) {
                if ((held & 4) != 0) {
                    if ((MenuScreen.scrollOffset -= MenuScreen.scrollStep) < 0) {
                        MenuScreen.scrollOffset = 0;
                    }
                }
                if ((held & 8) != 0) {
                    if ((MenuScreen.scrollOffset + MenuScreen.scrollStep) < MenuScreen.scrollLimit) {
                        MenuScreen.scrollOffset += MenuScreen.scrollStep;
                    }
                }
            }
            // Group 0 moves down on bit 1 and up on bit 2. Group 5 uses bits 4 and 8 only when
            // there are no selectable items, since otherwise the selection moves the page.
            MenuScreen.updateCounter(held, 1, 0);
            if (itemCount == 0) {
                MenuScreen.updateCounter(held, 4, 5);
            }
        }
        if (pressed != 0) {
            // Uses the original mask, so keys that actions consumed still force a redraw.
            MenuScreen.redrawFrames = 1;
        }
    }

    /**
     * Redraws only while redrawFrames is above zero. The screen is 128x160. In variant 3, states 2
     * and 3 keep the existing background instead of filling it.
     */
    public static void drawMenu(final Graphics g) {
        // The scroll flags are computed from the values the last draw and input left behind, even
        // on calls that then paint nothing.
        MenuScreen.updateScrollFlags();
        MenuScreen.graphics = g;
        if (MenuScreen.redrawFrames > 0) {
            MenuScreen.redrawFrames--;
            g.setClip(0, 0, 128, 160);
            if ((variant != 3) || ((currentState != 3) && (currentState != 2))) {
                g.setColor(0xF5E390);
                g.fillRect(0, 0, 128, 160);
            }
            if (MenuScreen.scriptStart >= 0) {
                MenuScreen.readPos = MenuScreen.scriptStart;
                // Script header
                int font = MenuScreen.readDataByte();
                int textColor = MenuScreen.readDataByte();
                // Bytes 2..5 hold the soft-key ids and byte 8 the item count, which setState
                // reads; they are skipped here.
                MenuScreen.readDataByte();
                MenuScreen.readDataByte();
                MenuScreen.readDataByte();
                MenuScreen.readDataByte();
                int statusElement = MenuScreen.readDataByte();
                MenuScreen.readDataByte();
                MenuScreen.readDataByte();
                // Byte 9 is the length of the variable definitions that updateCounterBlock reads
                // as 6-byte entries. They and the two bytes after them are skipped, then the two
                // scroll lists, each led by its byte length, exactly as setState parses them.
                int skip = MenuScreen.readDataByte();
                MenuScreen.readPos += skip + 2;
                skip = MenuScreen.readDataByte();
                MenuScreen.readPos += skip;
                skip = MenuScreen.readDataByte();
                MenuScreen.readPos += skip;
                // Script body
                MenuScreen.copyScript();
                // Runs the root block at readPos with no offset; its children and called scripts
                // recurse from there.
                MenuScreen.runBlock(0, 0, 0, 0);
                // Status bar
                if (statusElement != 0xFF) {
                    // The copy is taken again because runBlock leaves patched bytes behind.
                    // The element's offset is a little-endian word at index statusElement * 2, and
                    // the element is drawn against the bottom edge.
                    MenuScreen.copyScript();
                    int offset = (dataCopy[statusElement << 1] & 0xFF)
                            | ((dataCopy[(statusElement << 1) + 1] & 0xFF) << 8);
                    int height = MenuScreen.sumHeight(offset);
                    // stretch is true, so a rectangle element fills the full 128-pixel width
                    // instead of using its own size.
                    MenuScreen.drawElement(offset, true, 0, 160 - height, 128, height, 0, 0);
                }
                // The soft key text is centred in the 12-pixel bar at y 148. For example, a font
                // height of 8 gives textY = 150.
                int textY = 148 + (12 - MenuScreen.getFontHeight(font)) / 2;
                MenuScreen.graphics.setClip(0, 0, 128, 160);
                TextBuffer leftText;
                // A soft key is drawn only when its text is not empty. The left text is centred at
                // x 21 and the right at 107, the middles of the 42-pixel buttons, with anchor 17 =
                // TOP | HCENTER.
                if ((leftText = MenuScreen.selectText(MenuScreen.textBuffer, MenuScreen.statusBytes[0] & 0xFF, 0)).length() > 0) {
                    MenuScreen.drawMenuButton(0, 148, 42, 12);
                    MenuScreen.drawString(21, textY, font, leftText, leftText.length(), textColor, 17);
                }
                TextBuffer rightText;
                if ((rightText = MenuScreen.selectText(MenuScreen.textBuffer, MenuScreen.statusBytes[1] & 0xFF, 0)).length() > 0) {
                    MenuScreen.drawMenuButton(86, 148, 42, 12);
                    MenuScreen.drawString(107, textY, font, rightText, rightText.length(), textColor, 17);
                }
            }
        }
    }

    /**
     * Draws one text in font 1 and color 0 on g. It also leaves g as the graphics that later draws
     * use.
     */
    public static void drawItem(Graphics g, int posX, int posY, int textId, int arg, int anchor) {
        graphics = g;
        TextBuffer text = selectText(textBuffer, textId, arg);
        drawString(posX, posY, 1, text, text.length(), 0, anchor);
    }

    /**
     * Reads bytes at readPos up to a zero terminator, which is also consumed, turning each byte
     * into one char; a leading zero gives an empty string.
     */
    private static String readString(final StringBuffer string) {
        string.setLength(0);
        char c;
        int length = 0;
        while ((c = (char) readDataByte()) != 0) {
            string.insert(length, c);
            length++;
        }
        return string.toString();
    }

    private static int readByte() {
        // Reads one unsigned byte at scriptPos and advances it.
        return (MenuScreen.menuData[MenuScreen.scriptPos++] & 0xFF);
    }

    /**
     * Reads a little-endian 32-bit value at scriptPos, so the bytes 01 02 03 04 give 0x04030201.
     */
    private static int readInt() {
        final int value = (MenuScreen.menuData[MenuScreen.scriptPos] & 0xFF)
                | ((MenuScreen.menuData[MenuScreen.scriptPos + 1] & 0xFF) << 8)
                | ((MenuScreen.menuData[MenuScreen.scriptPos + 2] & 0xFF) << 16)
                | ((MenuScreen.menuData[MenuScreen.scriptPos + 3] & 0xFF) << 24);
        MenuScreen.scriptPos += 4;
        return value;
    }

    private static int readDataByte() {
        // Reads one unsigned byte at readPos and advances it.
        return (MenuScreen.menuData[MenuScreen.readPos++] & 0xFF);
    }

    // Loads a text and fills in its dynamic arguments
    private static TextBuffer selectText(TextBuffer source, final int index, final int arg) {
        ResourceLoader.loadText(index + arg, source);
        // The numeric cases append to these buffers, so they are emptied on every call to keep
        // values from piling up.
        for (int i = 0; i < 8; i++) {
            tempTexts[i].setLength(0);
        }
        boolean applyFormat = true;
        switch (variant) {
            case 1: {
                switch (index) {
                    case -22:
                    case -21:
                    case -13:
                    case 82: {
                        // Texts 34, 35, 36, 80 and 81 become arguments 0..4.
                        ResourceLoader.loadText(34, loadedTexts[0]);
                        ResourceLoader.loadText(35, loadedTexts[1]);
                        ResourceLoader.loadText(36, loadedTexts[2]);
                        ResourceLoader.loadText(80, loadedTexts[3]);
                        ResourceLoader.loadText(81, loadedTexts[4]);
                        drawTexts[0] = loadedTexts[0];
                        drawTexts[1] = loadedTexts[1];
                        drawTexts[2] = loadedTexts[2];
                        drawTexts[3] = loadedTexts[3];
                        drawTexts[4] = loadedTexts[4];
                    }
                    break;
                    case 41: {
                        // The value SDKMIDlet.a returns for "MIDlet-Version" becomes argument 0.
                        tempTexts[0].appendString(SDKMIDlet.a("MIDlet-Version"));
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 58: {
                        TextBuffer[] names = scoreNames[0];
                        // The five row-0 names become arguments 0..4; the array holds references
                        // to the same buffers.
                        for (int i = 0; i < names.length; i++) {
                            drawTexts[i] = names[i];
                        }
                    }
                    break;
                    case 63: {
                        tempTexts[0].appendNumber(MenuScreen.highScores[arg + 10]);
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 69: {
                        // When no row was placed, argument 0 stays empty.
                        if (selectedRow != -1) {
                            tempTexts[0].appendNumber(MenuScreen.highScores[10 + selectedRow]);
                        }
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 70: {
                        tempTexts[0].setLength(1);
                        // Shows one letter of the name being entered: arg is the position. A
                        // selectedRow of -1 reads row 0 instead.
                        tempTexts[0].setCharAt(0, MenuScreen.scoreNames[0][MathUtil.max(selectedRow, 0)].charAt(arg)); // score name
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    default: {
                    }
                    break;
                }
            }
            break;
            case 3: {
                switch (index) {
                    case -21: {
                    }
                    break;
                    case -20:
                    case -8:
                    case 199: {
                        tempTexts[0].appendNumber(GameState.getScore());
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case -18:
                    case 212: {
                        // Only arg 2, 5 or 8 loads the five text arguments; any other arg is
                        // returned unformatted.
                        switch (arg) {
                            case 2:
                            case 5:
                            case 8: {
                                ResourceLoader.loadText(34, loadedTexts[0]);
                                ResourceLoader.loadText(35, loadedTexts[1]);
                                ResourceLoader.loadText(36, loadedTexts[2]);
                                ResourceLoader.loadText(80, loadedTexts[3]);
                                ResourceLoader.loadText(81, loadedTexts[4]);
                                drawTexts[0] = loadedTexts[0];
                                drawTexts[1] = loadedTexts[1];
                                drawTexts[2] = loadedTexts[2];
                                drawTexts[3] = loadedTexts[3];
                                drawTexts[4] = loadedTexts[4];
                            }
                            break;
                            default: {
                                applyFormat = false;
                            }
                            break;
                        }
                    }
                    break;
                    case -10:
                    case 200: {
                        tempTexts[0].appendNumber(GameState.getBestScore());
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 144: {
                        tempTexts[0].appendNumber(GameState.getLevel() + 1);
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 145: {
                        tempTexts[0].appendNumber(GameState.getLevelScore());
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 154: {
                        // args 0, 1 and 11..16 show the coin count, while 4..10 show the name text
                        // 146 plus the character index.
                        switch (arg) {
                            case 0:
                            case 1:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16: {
                                tempTexts[0].appendNumber(GameState.getCoins());
                                drawTexts[0] = tempTexts[0];
                            }
                            break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10: {
                                ResourceLoader.loadText(146 + PlayerState.getCharacterIndex(0), loadedTexts[0]);
                                drawTexts[0] = loadedTexts[0];
                            }
                            break;
                            default: {
                                applyFormat = false;
                            }
                            break;
                        }
                    }
                    break;
                    case 198: {
                        tempTexts[0].appendNumber(GameState.getLives());
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 202: {
                        // Squeezes the rank: getRank values 0, 1, 2, 3 and 4 give 1, 1, 2, 2 and
                        // 3.
                        int rank = GameState.getRank() + 1;
                        if (rank >= 4) {
                            rank--;
                        }
                        if (rank >= 2) {
                            rank--;
                        }
                        tempTexts[0].appendNumber(rank);
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 205: {
                        tempTexts[0].appendNumber(GameState.getStage() + 1);
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    case 206: {
                        tempTexts[0].appendNumber(GameState.getLevel() + 1);
                        drawTexts[0] = tempTexts[0];
                    }
                    break;
                    default: {
                        applyFormat = false;
                    }
                    break;
                }
            }
            break;
            default: {
            }
            break;
        }
        if (applyFormat) {
            source = source.format(drawTexts);
        }
        return source;
    }

    /**
     * font is a slot in the font table; its record's byte 0 picks the sprite that paints the text.
     */
    private static void drawString(int destX, int destY, int font, TextBuffer string, int length, int color, int anchor) {
        getSpriteByIndex(font).paintText(string, length, MenuScreen.graphics, destX, destY, color, anchor);
    }

    // Wraps a text into the line table and sets up its scrolling
    private static void layoutText(int font, TextBuffer text, int length, int width, int height) {
        sprites[menuData[copyEnd + font * 6] & 0xFF].getFrame(0);
        // Entry 0 of the returned table becomes scrollLimit, and the table is kept for drawSlot.
        scrollLimit = (widthTable = ResourceLoader.wrapText(text, length, widthTable, width))[0];
        // Visible lines are the whole lines that fit, so a height of 40 with a line height of 10
        // gives 4.
        scrollStep = height / ResourceLoader.getLineHeight();
        updateScrollFlags();
    }

    /**
     * Adds the font record's unsigned byte 1 and signed byte 4, so 10 and -2 give 8.
     */
    public static int getFontHeight(int font) {
        return (menuData[copyEnd + font * 6 + 1] & 0xFF) + menuData[copyEnd + font * 6 + 4];
    }

    /**
     * Draws at most scrollStep lines from firstLine, fewer near the end: with 10 lines and a step
     * of 4, firstLine 8 draws 2. The table index is firstLine + 1 because entry 0 holds the count.
     */
    private static void drawSlot(int firstLine, int posX, int posY, int font, TextBuffer text, int anchor) {
        int lines = MathUtil.min(MenuScreen.scrollStep, MenuScreen.scrollLimit - firstLine);
        getSpriteByIndex(font).paintTextLines(text, MenuScreen.widthTable, firstLine + 1, lines, MenuScreen.graphics,
                posX, posY, anchor);
    }

    // Draws a grid of elements whose middle row and column are repeated to fill the area
    private static void drawGrid(int offset, int posX, int posY, int width, int height, int columns, int rows, int overlay) {
        int[] widths = {0, 0, 0};
        int[] heights = {0, 0, 0};
        // Skips the grid's own type and visibility bytes; its cells follow in row order.
        offset += 2;
        int first = offset;
        // The first pass measures column widths from row 0 and row heights from column 0, walking
        // the cells with elementSize.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (row == 0) {
                    widths[column] = MenuScreen.sumWidth(offset);
                }
                if (column == 0) {
                    heights[row] = MenuScreen.sumHeight(offset);
                }
                offset += MenuScreen.elementSize(offset);
            }
        }
        int element = first;
        int y = posY;
        for (int row = 0; row < rows; row++) {
            int repeatY = 1;
            if (row == 1) {
                // The middle row and column repeat (space - edges) / middle + 1 times and may
                // overrun; the edge then snaps back to the far side. For example, a width of 100
                // with edges of 8 and a middle of 10 draws 9 copies from x 8, then the right
                // column starts at 92. The middle cell must have a nonzero size.
                repeatY = (height - (heights[0] + heights[2])) / heights[1] + 1;
            }
            int rowStart = element;
            for (; repeatY > 0; repeatY--) {
                int x = posX;
                // Each repetition restarts at the row's first cell so the same row is drawn again.
                element = rowStart;
                for (int column = 0; column < columns; column++) {
                    int repeatX = 1;
                    if (column == 1) {
                        repeatX = (width - (widths[0] + widths[2])) / widths[1] + 1;
                    }
                    for (; repeatX > 0; repeatX--) {
                        MenuScreen.drawElement(element, false, x, y, widths[column], heights[row], 0, overlay);
                        x += widths[column];
                    }
                    if (column == 1) {
                        x = posX + width - widths[2];
                    }
                    element += MenuScreen.elementSize(element);
                }
                y += heights[row];
            }
            if (row == 1) {
                y = posY + height - heights[2];
            }
        }
    }

    /**
     * Returns an element's natural width. Types 4 and 10 add their first three children, which for
     * type 4 is its top row; type 11 takes its first child; type 6 is a frame width times byte 3;
     * unknown types give 0. Visibility is not checked.
     */
    private static int sumWidth(int offset) {
        int width = 0;
        switch (dataCopy[offset] & 0xFF) {
            case 1:
                width = sprites[dataCopy[offset + 2] & 0xFF].getFrameWidth(dataCopy[offset + 3] & 0xFF);
                break;
            case 3:
                width = sprites[dataCopy[offset + 2] & 0xFF].getFrameWidth(0);
                break;
            case 4:
            case 10:
                offset += 2;
                for (int column = 0; column < 3; column++) {
                    width += sumWidth(offset);
                    offset += elementSize(offset);
                }
                break;
            case 5:
                width = dataCopy[offset + 2] & 0xFF;
                break;
            case 6:
                width = sprites[dataCopy[offset + 2] & 0xFF].getFrameWidth(0) * (dataCopy[offset + 3] & 0xFF);
                break;
            case 7:
            case 8:
            case 12:
                width = dataCopy[offset + 2] & 0xFF;
                break;
            case 11:
                offset += 2;
                width = sumWidth(offset);
                break;
            case 16:
                width = dataCopy[offset + 3] & 0xFF;
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Returns an element's natural height. Type 4 adds the first cell of each of its three rows
     * and skips the other two cells; type 10 takes its first child; type 11 adds its three
     * children; unknown types give 0.
     */
    private static int sumHeight(int offset) {
        int height = 0;
        switch (dataCopy[offset] & 0xFF) {
            case 1:
                height = sprites[dataCopy[offset + 2] & 0xFF].getFrameHeight(dataCopy[offset + 3] & 0xFF);
                break;
            case 3:
                height = sprites[dataCopy[offset + 2] & 0xFF].getFrameHeight(0);
                break;
            case 4:
                offset += 2;
                for (int row = 0; row < 3; row++) {
                    height += sumHeight(offset);
                    for (int column = 0; column < 3; column++) {
                        offset += elementSize(offset);
                    }
                }
                break;
            case 5:
                height = dataCopy[offset + 3] & 0xFF;
                break;
            case 6:
                height = sprites[dataCopy[offset + 2] & 0xFF].getFrameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = dataCopy[offset + 3] & 0xFF;
                break;
            case 10:
                offset += 2;
                height = sumHeight(offset);
                break;
            case 11:
                offset += 2;
                for (int row = 0; row < 3; row++) {
                    height += sumHeight(offset);
                    offset += elementSize(offset);
                }
                break;
            case 16:
                height = dataCopy[offset + 5] & 0xFF;
                break;
            default:
                break;
        }
        return height;
    }

    /**
     * Draws one element from dataCopy. Byte 0 is its type and byte 1 says whether it is
     * visible. align 1 anchors it right, 2 centres it, and anything else anchors it left. An
     * overlay, if set, is drawn after it even when the element is hidden.
     */
    private static void drawElement(int offset, boolean stretch, int posX, int posY, int width, int height, int align, int overlay) {
        // The clip starts as the cell's area; rectangles and value bars replace it.
        graphics.setClip(posX, posY, width, height);
        int anchor;
        // Alignment moves posX to the anchor point: with posX 10 and a width of 40, align 2 gives
        // 30 with HCENTER.
        if (align == 1) {
            posX += width;
            anchor = Graphics.RIGHT;
        } else if (align == 2) {
            posX += width / 2;
            anchor = Graphics.HCENTER;
        } else {
            anchor = Graphics.LEFT;
        }
        switch (dataCopy[offset] & 0xFF) {
            case 1: // sprite frame
                // Byte 2 is the sprite, byte 3 the frame and byte 4 is passed through to
                // paintFrame.
                if (dataCopy[offset + 1] != 0) {
                    sprites[dataCopy[offset + 2] & 0xFF].paintFrame(graphics, posX, posY,
                            dataCopy[offset + 3] & 0xFF, dataCopy[offset + 4] & 0xFF, anchor);
                }
                break;
            case 3:
                if (dataCopy[offset + 1] != 0) {
                    sprites[dataCopy[offset + 2] & 0xFF].paintFrame(graphics, posX, posY, 0,
                            dataCopy[offset + 3] & 0xFF, anchor);
                }
                break;
            case 4:
                if (dataCopy[offset + 1] != 0) {
                    drawGrid(offset, posX, posY, width, height, 3, 3, overlay);
                }
                break;
            case 5: // rectangle
                if (dataCopy[offset + 1] != 0) {
                    // A rectangle uses its own size from bytes 2 and 3 unless stretched, and is
                    // clipped to the whole screen. When byte 13 is negative, a shadow in color
                    // bytes 10..12 is filled one pixel down and right first; then come the fill in
                    // bytes 4..6 and the outline in bytes 7..9, drawn one pixel smaller so it
                    // stays inside.
                    if (!stretch) {
                        width = dataCopy[offset + 2] & 0xFF;
                        height = dataCopy[offset + 3] & 0xFF;
                    }
                    graphics.setClip(0, 0, 128, 160);
                    if (dataCopy[offset + 13] < 0) {
                        graphics.setColor(packColor(dataCopy[offset + 10], dataCopy[offset + 11], dataCopy[offset + 12]));
                        graphics.fillRect(posX + 1, posY + 1, width, height);
                    }
                    graphics.setColor(packColor(dataCopy[offset + 4], dataCopy[offset + 5], dataCopy[offset + 6]));
                    graphics.fillRect(posX, posY, width, height);
                    graphics.setColor(packColor(dataCopy[offset + 7], dataCopy[offset + 8], dataCopy[offset + 9]));
                    graphics.drawRect(posX, posY, width - 1, height - 1);
                }
                break;
            case 6: // repeated frame clipped to a value
                if (dataCopy[offset + 1] != 0) {
                    int value;
                    // The big-endian value at bytes 5..8 is compared with the signed maximum in
                    // byte 4; below it, the clip width is scaled, so 3 of 4 at width 40 gives 30.
                    // Then byte 3 frames of sprite byte 2 are drawn side by side.
                    if ((value = (dataCopy[offset + 5] & 0xFF) << 24 | (dataCopy[offset + 6] & 0xFF) << 16
                            | (dataCopy[offset + 7] & 0xFF) << 8 | dataCopy[offset + 8] & 0xFF) < dataCopy[offset + 4]) {
                        width = value * width / dataCopy[offset + 4];
                    }
                    graphics.setClip(posX, posY, width, height);
                    for (int count = dataCopy[offset + 3] & 0xFF; count > 0; count--) {
                        sprites[dataCopy[offset + 2] & 0xFF].paintFrame(graphics, posX, posY, 0,
                                dataCopy[offset + 9] & 0xFF, anchor);
                        posX += sprites[dataCopy[offset + 2] & 0xFF].getFrameWidth(0);
                    }
                }
                break;
            case 7: // text
                if (dataCopy[offset + 1] != 0) {
                    // The text id is big-endian in bytes 4 and 5, with the arg in byte 6, the font
                    // in byte 7 and the color in byte 8.
                    TextBuffer text = selectText(textBuffer,
                            (dataCopy[offset + 4] & 0xFF) << 8 | dataCopy[offset + 5] & 0xFF,
                            dataCopy[offset + 6] & 0xFF);
                    drawString(posX, posY, dataCopy[offset + 7] & 0xFF, text, text.length(),
                            dataCopy[offset + 8] & 0xFF, Graphics.TOP | anchor);
                }
                break;
            case 8: // wrapped text
                if (dataCopy[offset + 1] != 0) {
                    int textId = (dataCopy[offset + 4] & 0xFF) << 8 | dataCopy[offset + 5] & 0xFF;
                    int arg = dataCopy[offset + 6] & 0xFF;
                    TextBuffer text = selectText(textBuffer, textId, arg);
                    // For example, offset 0x30 with text 100 and arg 2 gives the key 0x300066; the
                    // same element and text reuse the earlier line table and keep the scroll
                    // position.
                    if (lastDrawKey != (offset << 16 | textId + arg)) {
                        lastDrawKey = offset << 16 | textId + arg;
                        layoutText(dataCopy[offset + 7] & 0xFF, text, text.length(), width, height);
                    }
                    drawSlot(scrollOffset, posX, posY, dataCopy[offset + 7] & 0xFF, text, anchor);
                }
                break;
            case 10:
                if (dataCopy[offset + 1] != 0) {
                    drawGrid(offset, posX, posY, width, height, 3, 1, overlay);
                }
                break;
            case 11:
                if (dataCopy[offset + 1] != 0) {
                    drawGrid(offset, posX, posY, width, height, 1, 3, overlay);
                }
                break;
            case 12: // number
                if (dataCopy[offset + 1] != 0) {
                    int value = (dataCopy[offset + 6] & 0xFF) << 24 | (dataCopy[offset + 7] & 0xFF) << 16
                            | (dataCopy[offset + 8] & 0xFF) << 8 | dataCopy[offset + 9] & 0xFF;
                    // Bytes 6..9 hold a big-endian value, byte 2 the digit count and byte 3 a
                    // nonzero value that keeps leading zeros; bytes 4 and 5 are the font and
                    // color. A digit is written once a nonzero digit has appeared, when leading
                    // zeros are kept, or when it is the last one. With 4 digits, 42 gives "42" or
                    // "0042", and 12345 gives "2345" because higher digits are dropped.
                    byte digits = dataCopy[offset + 2];
                    byte leadingZeros = dataCopy[offset + 3];
                    int number = value;
                    int length = 0;
                    if (number < 0) {
                        charBuffer[0] = '-';
                        number = -number;
                        length = 1;
                    }
                    int divisor = 1;
                    for (int i = digits - 1; i > 0; i--) {
                        divisor *= 10;
                    }
                    for (int i = digits; i > 0; i--) {
                        int digit = number / divisor % 10;
                        if (i == 1 || leadingZeros != 0 || digit != 0) {
                            charBuffer[length] = (char) (digit + 48);
                            leadingZeros = 1;
                            length++;
                        }
                        divisor /= 10;
                    }
                    drawString(posX, posY, dataCopy[offset + 4] & 0xFF, new TextBuffer(charBuffer, length), length,
                            dataCopy[offset + 5] & 0xFF, Graphics.TOP | anchor);
                }
                break;
            case 16: // status bar
                if (dataCopy[offset + 1] != 0) {
                    // Width and height come from bytes 2 and 3, kind from byte 4, and the
                    // big-endian text id and arg from bytes 5..8 and 9..12. Kind 1 draws a button
                    // frame and kind 10 a scrolling text box.
                    width = dataCopy[offset + 2] & 0xFF;
                    height = dataCopy[offset + 3] & 0xFF;
                    int kind = dataCopy[offset + 4] & 0xFF;
                    int textId = (dataCopy[offset + 5] & 0xFF) << 24 | (dataCopy[offset + 6] & 0xFF) << 16
                            | (dataCopy[offset + 7] & 0xFF) << 8 | dataCopy[offset + 8] & 0xFF;
                    int arg = (dataCopy[offset + 9] & 0xFF) << 24 | (dataCopy[offset + 10] & 0xFF) << 16
                            | (dataCopy[offset + 11] & 0xFF) << 8 | dataCopy[offset + 12] & 0xFF;
                    switch (kind) {
                        case 1:
                            drawMenuButton(posX, posY, width, height);
                            break;
                        case 10: {
                            TextBuffer text = selectText(textBuffer, textId, arg);
                            // lastDrawKey 0 marks the status text as laid out, in font 0 to the
                            // element's size.
                            if (lastDrawKey != 0) {
                                lastDrawKey = 0;
                                layoutText(0, text, text.length(), width, height);
                            }
                            // arrowSize is half the arrow sheet's height plus 2, and the box is
                            // the visible text height, capped at the element's height, plus room
                            // for two arrows. For a 12-pixel sheet, 3 visible of 5 lines at 10
                            // pixels and a height of 50: 8, then min(50, 30) + 16 = 46. The box is
                            // centred vertically and widened by arrowSize on each side.
                            int arrowSize = (scrollUpDownSprite.getHeight() >> 1) + 2;
                            int boxHeight = MathUtil.min(height, MathUtil.min(scrollStep, scrollLimit) * ResourceLoader.getLineHeight())
                                    + (arrowSize << 1);
                            drawFrame(graphics, menuButtonSprite, posX - arrowSize, posY + (height >> 1) - (boxHeight >> 1),
                                    width + (arrowSize << 1), boxHeight);
                            if (scrollUpVisible) {
                                drawUpScroll(posX + (width >> 1) - (arrowSize >> 1), posY + (height >> 1) - (boxHeight >> 1),
                                        arrowSize, arrowSize);
                            }
                            if (scrollDownVisible) {
                                drawDownScroll(posX + (width >> 1) - (arrowSize >> 1),
                                        posY + (height >> 1) + (boxHeight >> 1) - arrowSize, arrowSize, arrowSize);
                            }
                            // The text starts below the top arrow and is centred with anchor 17 =
                            // TOP | HCENTER.
                            drawSlot(scrollOffset, posX + (width >> 1), posY + (height >> 1) - (boxHeight >> 1) + arrowSize, 0,
                                    text, 17);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // The overlay, drawMode >> 2 from runBlock, is drawn over the cell. Overlays 1 and 2 draw
        // the left or right half of the left-right arrows centred with anchor 3 = HCENTER |
        // VCENTER, 3 and 4 always draw the up or down arrow, and 5 and 6 draw them only when
        // scrolling that way is possible.
        if (overlay != 0) {
            switch (overlay) {
                case 1:
                    scrollLeftRightSprite.drawRegion(graphics, 0, 0, scrollLeftRightSprite.getWidth() / 2,
                            scrollLeftRightSprite.getHeight(), posX + width / 2, posY + height / 2, 3);
                    break;
                case 2:
                    scrollLeftRightSprite.drawRegion(graphics, scrollLeftRightSprite.getWidth() / 2, 0,
                            scrollLeftRightSprite.getWidth() / 2, scrollLeftRightSprite.getHeight(), posX + width / 2,
                            posY + height / 2, 3);
                    break;
                case 3:
                    drawUpScroll(posX, posY, width, height);
                    break;
                case 4:
                    drawDownScroll(posX, posY, width, height);
                    break;
                case 5:
                    if (scrollUpVisible) {
                        drawUpScroll(posX, posY, width, height);
                    }
                    break;
                case 6:
                    if (scrollDownVisible) {
                        drawDownScroll(posX, posY, width, height);
                    }
                    break;
                default:
                    break;
            }
            switch (variant) {
                case 1:
                    switch (overlay) {
                        case 10:
                            // Overlays 10..14 show stats 9, 3, 7, 1 and 11 of the character in
                            // variables[0] as bars; in quest mode the maximum is 10 except for 32
                            // and 30 on overlays 13 and 14.
                            if (GameState.isQuestMode()) {
                                // In the quest mode the stats are read 4 rows further down, and each
                                // has its own maximum.
                                drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0] + 4][9], 10);
                                return;
                            }
                            drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0]][9], 2);
                            return;
                        case 11:
                            if (GameState.isQuestMode()) {
                                drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0] + 4][3], 10);
                                return;
                            }
                            drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0]][3], 2);
                            return;
                        case 12:
                            if (GameState.isQuestMode()) {
                                drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0] + 4][7], 10);
                                return;
                            }
                            drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0]][7], 3);
                            return;
                        case 13:
                            if (GameState.isQuestMode()) {
                                drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0] + 4][1], 32);
                                return;
                            }
                            drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0]][1], 32);
                            return;
                        case 14:
                            if (GameState.isQuestMode()) {
                                drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0] + 4][11], 30);
                                return;
                            }
                            drawProgressBar(posX, posY, width, height, PlayerState.characterStats[variables[0]][11], 30);
                            return;
                        case 15: {
                            graphics.setClip(0, 0, 128, 160);
                            int character = variables[0];
                            if (GameState.isQuestMode()) {
                                qcharSprite.paintFrame(graphics, posX + width / 2, posY + height / 2, character, 0, 20);
                            } else {
                                charSprite.paintFrame(graphics, posX + width / 2, posY + height / 2, character, 0, 20);
                            }
                            // Keeps redrawFrames at one or more, so the screen is painted again on
                            // the next frame while this overlay is shown.
                            redrawFrames = MathUtil.max(redrawFrames, 1);
                            return;
                        }
                        case 16:
                            return;
                        case 17:
                            return;
                        case 45:
                        case 46:
                        case 47:
                            // Overlays 45..47 draw an up arrow and 48..50 a down arrow only on the
                            // element whose number, counted from 45 or 48, equals variables[0].
                            if (overlay - 45 == variables[0]) {
                                drawUpScroll(posX, posY, width, height);
                                return;
                            }
                            break;
                        case 48:
                        case 49:
                        case 50:
                            if (overlay - 48 == variables[0]) {
                                drawDownScroll(posX, posY, width, height);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the nine-cell button frame from the menu button sprite over the given box.
     */
    private static void drawMenuButton(int posX, int posY, int width, int height) {
        MenuScreen.drawFrame(graphics, menuButtonSprite, posX, posY, width, height);
    }

    // Draws a frame from the nine frames of a sprite
    private static void drawFrame(final Graphics g, final Sprite sprite, int left, int top, int width, int height) {
        g.setClip(left, top, width, height);
        // Every tile steps by frame 0's size. Frames 0, 1 and 2 are the left column from top to
        // bottom, 3, 4 and 5 the middle and 6, 7 and 8 the right. For a width of 42 and cells of
        // 6, the top edge tiles sit at x 6, 12, 18, 24 and 30; the corners are drawn last over any
        // overlap.
        int cellWidth = sprite.getFrameWidth(0);
        int cellHeight = sprite.getFrameHeight(0);
        // Center
        for (int x = left + cellWidth; x < left + width - cellWidth; x += cellWidth) {
            for (int y = top + cellHeight; y < top + height - cellHeight; y += cellHeight) {
                // Anchor 20 is TOP | LEFT.
                sprite.paintFrame(g, x, y, 4, 0, 20);
            }
        }
        // Horizontal
        for (int x = left + cellWidth; x < left + width - cellWidth; x += cellWidth) {
            sprite.paintFrame(g, x, top, 3, 0, 20);
            sprite.paintFrame(g, x, top + height - cellHeight, 5, 0, 20);
        }
        // Vertical
        for (int y = top + cellHeight; y < top + height - cellHeight; y += cellHeight) {
            sprite.paintFrame(g, left, y, 1, 0, 20);
            sprite.paintFrame(g, left + width - cellWidth, y, 7, 0, 20);
        }
        // Corners
        sprite.paintFrame(g, left, top, 0, 0, 20);
        sprite.paintFrame(g, left + width - cellWidth, top, 6, 0, 20);
        sprite.paintFrame(g, left, top + height - cellHeight, 2, 0, 20);
        sprite.paintFrame(g, left + width - cellWidth, top + height - cellHeight, 8, 0, 20);
    }

    private static void drawUpScroll(int posX, int posY, int width, int height) {
        // Draws the top half of the up-down arrow sheet centred in the box, with anchor 3 =
        // HCENTER | VCENTER.
        MenuScreen.scrollUpDownSprite.drawRegion(MenuScreen.graphics, 0, 0, MenuScreen.scrollUpDownSprite.getWidth(),
                MenuScreen.scrollUpDownSprite.getHeight() / 2, posX + (width / 2), posY + (height / 2),
                3);
    }

    private static void drawDownScroll(int posX, int posY, int width, int height) {
        // Draws the bottom half of the same sheet, centred the same way.
        MenuScreen.scrollUpDownSprite.drawRegion(MenuScreen.graphics, 0, MenuScreen.scrollUpDownSprite.getHeight() / 2,
                MenuScreen.scrollUpDownSprite.getWidth(), MenuScreen.scrollUpDownSprite.getHeight() / 2,
                posX + (width / 2), posY + (height / 2), 3);
    }

    private static void drawProgressBar(int posX, int posY, int width, int height, int value, int max) {
        // Draws the outline and the fill in white; the fill starts 2 pixels inside the outline.
        MenuScreen.graphics.setColor(0xFFFFFF);
        MenuScreen.graphics.drawRect(posX, posY, width - 1, height - 1);
        // The fill is value/max of the inner width. For example, 2 of 3 at width 40 gives 24 pixels.
        // max must not be 0.
        MenuScreen.graphics.fillRect(posX + 2, posY + 2, value * (width - 4) / max, height - 4);
    }

    private static int packColor(final int r, final int g, final int b) {
        // Masks each part to 8 bits because the colors come from signed bytes, so (-1, 0, 0) gives
        // 0xFF0000.
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Returns the byte length of an element record so siblings can be walked: type 1 is 5, 3 is 4,
     * 5 is 15, 6 and 12 are 10, 7 is 9, 8 is 13 and 16 is 21. Type 4 is 2 plus its nine children
     * and types 10 and 11 are 2 plus three; any other type counts 0.
     */
    private static int elementSize(int offset) {
        int size = 0;
        switch (dataCopy[offset] & 0xFF) {
            default: {
            }
            break;
            case 1: {
                size = 0x5;
            }
            break;
            case 0x3: {
                size = 0x4;
            }
            break;
            case 0x4: {
                offset += 2;
                size += 2;
                for (int i = 0; i < 9; i++) {
                    final int childSize = MenuScreen.elementSize(offset);
                    size += childSize;
                    offset += childSize;
                }
            }
            break;
            case 0x5: {
                size = 0xF;
            }
            break;
            case 0x6:
            case 0xC: {
                size = 0xA;
            }
            break;
            case 0x7: {
                size = 0x9;
            }
            break;
            case 0x8: {
                size = 0xD;
            }
            break;
            case 0xA:
            case 0xB: {
                offset += 2;
                size += 2;
                for (int i = 0; i < 3; i++) {
                    final int childSize = MenuScreen.elementSize(offset);
                    size += childSize;
                    offset += childSize;
                }
            }
            break;
            case 0x10: {
                size = 0x15;
            }
            break;
        }
        return size;
    }

    private static void copyScript() {
        // Restores dataCopy from menuData, undoing every patch that readBlocks has written.
        System.arraycopy(MenuScreen.menuData, MenuScreen.copyStart, MenuScreen.dataCopy, 0x0,
                MenuScreen.copyEnd - MenuScreen.copyStart);
    }

    // Patches bytes of the data copy block
    private static void readBlocks(final boolean write) {
        // Each patch holds an element index, a byte offset and flags; it starts at the element's
        // start plus the offset plus 1, so offset 0 is the visibility byte and writing 0 there
        // hides the element. flags & 7 is the byte count. Bit 0x80 takes the bytes from a
        // variable, most significant first, so 0x1234 in two bytes writes 0x12 then 0x34. Bit 0x20
        // ORs instead of overwriting. With write false, the bytes are consumed without writing.
        int count = MenuScreen.readDataByte();
        for (int i = 0; i < count; i++) {
            final int element = MenuScreen.readDataByte();
            int writePos = MenuScreen.readDataByte() + 1
                    + ((dataCopy[element << 1] & 0xFF)
                    | ((dataCopy[(element << 1) + 1] & 0xFF) << 8));
            final int flags = MenuScreen.readDataByte();
            int variable = 0x0;
            if ((flags & 0x80) != 0) {
                variable = MenuScreen.readDataByte();
            }
            int index = 0;
            while (index < (flags & 7)) {
                int value;
                if ((flags & 0x80) != 0) {
                    value = (MenuScreen.variables[variable] >> (((flags & 7) - 1 - index) << 3)) & 0xFF;
                } else {
                    value = MenuScreen.readDataByte();
                }
                if (write) {
                    if ((flags & 0x20) != 0) {
                        dataCopy[writePos] |= value;
                    } else {
                        dataCopy[writePos] = (byte) value;
                    }
                }
                index++;
                writePos++;
            }
        }
    }

    /**
     * Runs one block at readPos: a type byte, then four little-endian words for x, y, width and
     * height. Bit 1 of the caller's flags applies the scroll groups and hides blocks outside the
     * visible height with flags 2; children and called scripts inherit the flags. Types 0 and 1
     * are containers, 2 a leaf with an alignment and overlay byte, and 3 calls another script.
     * Returns the updated item index, so items are numbered in draw order.
     */
    private static int runBlock(int itemIndex, int flags, int offsetX, int offsetY) {
        final int[] registers = MenuScreen.scriptRegisters;
        int block = MenuScreen.readDataByte();
        // read all registers
        for (int i = 0; i < 4; i++) {
            int value = ((menuData[readPos] & 0xFF) | ((menuData[readPos + 1] & 0xFF) << 8));
            readPos += 2;
            registers[i] = value;
        }
        if ((flags & 1) != 0) {
            flags = 0;
            registers[0] -= MenuScreen.scriptCounters[1];
            registers[1] -= MenuScreen.scriptCounters[6];
            if ((scriptCounters[7] > 0) && ((registers[1] < 0) || (registers[1] >= MenuScreen.scriptCounters[8]))) {
                flags = 2;
            }
        }
        registers[0] += offsetX;
        registers[1] += offsetY;
        // The origin is kept in locals because the shared registers are overwritten by the
        // recursive calls below.
        int posX = registers[0];
        int posY = registers[1];
        int element;
        int childCount;
        int drawMode;
        // Container bits: 0x80 adds an element byte, 0x40 an alternate element used inside the
        // selected item's script, 0x20 a skipped byte that makes children scroll, and 0x10
        // subtracts the horizontal scroll from the children's origin. The element is drawn
        // stretched, left-aligned and without an overlay.
        if ((block & 3) < 2) {
            int alt = 0xFF;
            element = 0xFF;
            childCount = MenuScreen.readDataByte();
            if ((block & 0x80) != 0) {
                element = MenuScreen.readDataByte();
            }
            if ((block & 0x40) != 0) {
                alt = MenuScreen.readDataByte();
            }
            if (inSubroutine && (alt != 0xFF)) {
                element = alt;
            }
            if ((block & 0x20) != 0) {
                MenuScreen.readDataByte();
                flags = 1;
            }
            if ((block & 0x10) != 0) {
                posX -= MenuScreen.scriptCounters[1];
            }
            System.arraycopy(registers, 0x0, registers, 0x4, 0x4);
            drawMode = 0x0;
        } else {
            if ((block & 3) == 3) {
                // Call blocks apply their own patches, and with bit 0x80 they are selectable
                // items. The selected item, or every item when there are none, so that the last
                // one drawn wins, records its action record as savedReadPos, and the record is
                // then skipped. The target script's address comes from the table at tableOffset;
                // its patches are written only for the selected item, and afterwards dataCopy and
                // readPos are restored.
                int target = MenuScreen.readDataByte();
                copyScript();
                readBlocks(true);
                if ((block & 0x80) != 0) {
                    if ((itemCount == 0) || (selectedItem == itemIndex)) {
                        inSubroutine = true;
                        savedReadPos = readPos;
                    }
                    readPos += 4;
                    final int skip = MenuScreen.readDataByte();
                    MenuScreen.readPos += skip;
                    itemIndex++;
                }
                int returnPos = MenuScreen.readPos;
                MenuScreen.readPos =
                        ((MenuScreen.menuData[MenuScreen.tableOffset + (target << 1)] & 0xFF)
                                | ((MenuScreen.menuData[MenuScreen.tableOffset + (target << 1) + 1] & 0xFF) << 8));
                MenuScreen.readDataByte();
                MenuScreen.readBlocks(MenuScreen.inSubroutine);
                MenuScreen.runBlock(itemIndex, flags, posX, posY);
                MenuScreen.inSubroutine = false;
                MenuScreen.copyScript();
                MenuScreen.readPos = returnPos;
                return itemIndex;
            }
            element = MenuScreen.readDataByte();
            // In drawMode the low 2 bits are the alignment and the rest the overlay; the value 2
            // turns stretching off.
            drawMode = MenuScreen.readDataByte();
            childCount = 0x0;
        }
        // 0xFF means no element, and flags bit 2 hides a block scrolled out of view.
        if ((element != 0xFF) && ((flags & 0x2) == 0x0)) {
            MenuScreen.drawElement(
                    (dataCopy[element << 1] & 0xFF)
                            | ((dataCopy[(element << 1) + 1] & 0xFF) << 8),
                    (drawMode != 2), registers[0], registers[1], registers[2], registers[3],
                    (drawMode & 0x3), (drawMode >> 2));
        }
        // Each child is the next block at readPos and is placed relative to this block's origin.
        for (int child = 0; child < childCount; child++) {
            itemIndex = MenuScreen.runBlock(itemIndex, flags, posX, posY);
        }
        return itemIndex;
    }

    // Reads the variable flags and stores variables to or loads them from the saved values
    private static void updateCounterBlock(final boolean write) {
        // Entries start at byte 9 of the state's script: a length byte, divided by 6, gives the
        // number of entries, each a variable, its flags and a little-endian 32-bit slot. Flags are
        // stored on every call, which restores the limits after setState clears them. With bit
        // 0x40 the variable is saved to or loaded from highScores[slot]; for example, the entry 3,
        // 0x43, 4 gives variable 3 a count of 3 and links it to slot 4. scriptPos is restored so
        // actions can call this in the middle of a record.
        if (MenuScreen.scriptStart >= 0x0) {
            final int savedPos = MenuScreen.scriptPos;
            MenuScreen.scriptPos = MenuScreen.scriptStart;
            MenuScreen.scriptPos += 9;
            int count = MenuScreen.readByte() / 6;
            for (int i = 0; i < count; i++) {
                int variable = MenuScreen.readByte();
                int flags = MenuScreen.readByte();
                MenuScreen.variableFlags[variable] = (byte) flags;
                int slot = MenuScreen.readInt();
                if ((flags & 0x40) != 0) {
                    if (write) {
                        MenuScreen.highScores[slot] = MenuScreen.variables[variable];
                    } else {
                        MenuScreen.variables[variable] = MenuScreen.highScores[slot];
                    }
                }
            }
            MenuScreen.scriptPos = savedPos;
        }
    }

    private static void setStatusBytes(int leftTextId, int rightTextId) {
        MenuScreen.statusBytes[0] = (byte) leftTextId;
        MenuScreen.statusBytes[1] = (byte) rightTextId;
    }

    /**
     * First redirects toggle states, then runs exit hooks for the old state, resets scrolling and
     * selection, and reads the header and the new state's script and scroll lists. It then clears
     * all variables, runs entry hooks, and finally loads the linked variables. Entry hooks may
     * call setState again to move on at once.
     */
    public static void setState(int newState) {
        if (variant == 1) {
            // In variant 1, state 11 acts as a toggle: from 12 it leads to 8, otherwise to 12; -42
            // does the same between -43 and -41.
            if (newState == 11) {
                if (currentState == 12) {
                    newState = 8;
                } else {
                    newState = 12;
                }
            } else if (newState == -42) {
                if (currentState == -43) {
                    newState = -41;
                } else {
                    newState = -43;
                }
            }
        }
        // leaving the current state
        switch (variant) {
            default: {
            }
            break;
            case 1: {
                switch (MenuScreen.currentState) {
                    default: {
                    }
                    break;
                    // Leaving state 4 saves the settings and, with sound on, restarts the menu
                    // music, 6 when available and 15 otherwise.
                    case 4: {
                        MenuScreen.saveSettings();
                        if (AppState.isSoundEnabled()) {
                            if (!AppState.isMusicAvailable(6)) {
                                AppState.playMusic(15);
                            } else {
                                AppState.playMusic(6);
                            }
                        }
                    }
                    break;
                    case 15: {
                        MenuScreen.saveSettings();
                    }
                    break;
                }
            }
            break;
            case 2: {
                switch (MenuScreen.currentState) {
                    default: {
                    }
                    break;
                    case 1: {
                        // Variant 2 takes the language from highScores[0] when leaving state 1.
                        MenuScreen.language = MenuScreen.highScores[0];
                        playModeSound();
                    }
                    break;
                }
            }
            break;
        }
        // In variant 1, state 0 becomes state 1 whenever a saved game exists.
        if ((variant == 1) && (newState == 0) && AppState.hasSavedGame()) {
            newState = 1;
        }
        MenuScreen.scrollLimit = 0;
        MenuScreen.scrollOffset = 0;
        MenuScreen.scrollStep = 0;
        MenuScreen.selectedItem = 0;
        MenuScreen.inSubroutine = false;
        MenuScreen.savedReadPos = -1;
        MenuScreen.lastDrawKey = -1;
        MenuScreen.currentState = newState;
        MenuScreen.redrawFrames = 0x1;
        // Header words, all little-endian: bytes 2 and 3 give the state table, 4 and 5 the call
        // table, and 6..9 the bounds of the copy block.
        MenuScreen.tableOffset = (menuData[4] & 0xFF) | ((menuData[5] & 0xFF) << 8);
        MenuScreen.copyStart = (menuData[6] & 0xFF) | ((menuData[7] & 0xFF) << 8);
        MenuScreen.copyEnd = (menuData[8] & 0xFF) | ((menuData[9] & 0xFF) << 8);
        MenuScreen.scriptPos = (menuData[2] & 0xFF) | ((menuData[3] & 0xFF) << 8);
        // The state table is a count byte followed by 16-bit script addresses. States outside
        // 0..count-1, which includes every negative state, have no script, so only the background
        // is drawn and no item actions run.
        if (currentState >= 0 && currentState < (menuData[scriptPos] & 0xFF)) {
            MenuScreen.scriptPos++;
            scriptStart = (menuData[scriptPos + (currentState << 1)] & 0xFF)
                    | ((menuData[scriptPos + (currentState << 1) + 1] & 0xFF) << 8);
            // Byte 8 is the item count and byte 9 the length of the variable definitions, which
            // are skipped together with the two bytes after them.
            MenuScreen.scriptPos = scriptStart + 8;
            itemCount = MenuScreen.readByte();     // number of selectable items
            int skip = MenuScreen.readByte();
            MenuScreen.scriptPos += skip;
            MenuScreen.scriptPos += 2;
            // The soft-key ids are big-endian words at bytes 2..5 of the script.
            setStatusBytes(((menuData[scriptStart + 2] & 0xFF) << 8) | (menuData[scriptStart + 3] & 0xFF),
                    ((menuData[scriptStart + 4] & 0xFF) << 8) | (menuData[scriptStart + 5] & 0xFF));
            int list = 0;
            int base = 0;
            // Each of the two scroll lists is a size byte and, when nonzero, a highest-index byte,
            // a 16-bit value and then 16-bit entries. For example, size 7 holds the index byte,
            // two value bytes and two entries, and its highest index is 1.
            while (list < 2) {
                scriptCounters[base] = 0;
                scriptCounters[base + 1] = 0;
                scriptCounters[base + 2] = -1;
                int listSize;
                if ((listSize = MenuScreen.readByte()) > 0) {
                    scriptCounters[base + 2] = MenuScreen.readByte();
                    int value = (menuData[scriptPos] & 0xFF)
                            | ((menuData[scriptPos + 1] & 0xFF) << 8);
                    MenuScreen.scriptPos += 2;
                    scriptCounters[base + 3] = value;
                    scriptCounters[base + 4] = MenuScreen.scriptPos;
                    MenuScreen.scriptPos += (listSize - 3);
                }
                list++;
                base += 5;
            }
        } else {
            scriptStart = -1;
        }
        for (int i = 0; i < 0x100; i++) {
            variables[i] = 0;
            variableFlags[i] = 0;
        }
        // entering the new state
        switch (variant) {
            default: {
            }
            break;
            case 1: {
                // Variant 1 restarts the menu music on every state entry, 6 when available and 15
                // otherwise.
                if (!AppState.isMusicAvailable(0x6)) {
                    AppState.playMusic(0xF);
                } else {
                    AppState.playMusic(0x6);
                }
                switch (MenuScreen.currentState) {
                    default: {
                    }
                    break;
                    case -45: {
                        GameState.resetHeroSelection();
                    }
                    break;
                    case -41: {
                        GameState.resetHeroSelection();
                    }
                    break;
                    case -36:
                    case 4: {
                        // The option states fill variables 0..4 with the current settings, which
                        // commands 1 to 5 in processInput write back.
                        MenuScreen.variables[0] = AppState.isSoundEnabled() ? 0x1 : 0x0;
                        MenuScreen.variables[1] = AppState.isMuted() ? 0x0 : 0x1;
                        MenuScreen.variables[2] = AppState.isVibrationEnabled() ? 0x1 : 0x0;
                        MenuScreen.variables[3] = MenuScreen.savedLevel;
                        MenuScreen.variables[4] = GameState.isHardMode() ? 0x1 : 0x0;
                    }
                    break;
                    case 8: {
                        GameState.prepareLevelSelection();
                        // When selection is already done, state 8 moves straight on to 9, and
                        // state 20 likewise to 21.
                        if (GameState.isLevelSelectionDone()) {
                            setState(9);
                        }
                    }
                    break;
                    case 16: {
                        GameState.prepareLevelSelection();
                    }
                    break;
                    case 20: {
                        GameState.prepareHeroSelection();
                        if (GameState.isHeroSelectionDone()) {
                            setState(21);
                        }
                    }
                    break;
                    case 24: {
                        GameState.prepareHeroSelection();
                    }
                    break;
                }
            }
            break;
            case 2: {
                switch (MenuScreen.currentState) {
                    default: {
                    }
                    break;
                    case -7:
                    case 2: {
                        // Set after the reset above, so these states open with the sound item
                        // selected when sound is on.
                        MenuScreen.selectedItem = AppState.isSoundEnabled() ? 0x1 : 0x0;
                    }
                    break;
                }
            }
            break;
            case 3: {
                switch (MenuScreen.currentState) {
                    default: {
                    }
                    break;
                    case 0: {
                        // Variant 3 state 0 copies the settings into both variables and highScores
                        // 0..4.
                        MenuScreen.highScores[0] = MenuScreen.variables[0] = AppState.isSoundEnabled() ? 0x1 : 0x0;
                        MenuScreen.highScores[1] = MenuScreen.variables[1] = AppState.isMuted() ? 0x0 : 0x1;
                        MenuScreen.highScores[2] = MenuScreen.variables[2] = AppState.isVibrationEnabled() ? 0x1 : 0x0;
                        MenuScreen.highScores[3] = MenuScreen.variables[3] = MenuScreen.savedLevel;
                        MenuScreen.highScores[4] = MenuScreen.variables[4] = GameState.isHardMode() ? 0x1 : 0x0;
                    }
                    break;
                    case 1: {
                        // In quest mode state 1 redirects by priority: complete to 6, new record
                        // to 10, target reached to 9, top three to 7, otherwise 8. Outside quest
                        // mode variables[0] gets the level modulo 10, so level 13 gives 3, or 10
                        // on the last level.
                        if (GameState.isQuestMode()) {
                            if (GameState.isQuestComplete()) {
                                setState(6);
                            } else if (GameState.isNewRecord()) {
                                setState(10);
                            } else if (GameState.isTargetReached()) {
                                setState(9);
                            } else if (GameState.isTopThree()) {
                                setState(7);
                            } else {
                                setState(8);
                            }
                        } else {
                            if (GameState.isLastLevel()) {
                                MenuScreen.variables[0] = 10;
                            } else {
                                MenuScreen.variables[0] = GameState.getLevel() % 10;
                            }
                        }
                    }
                    break;
                    case 3: {
                        MenuScreen.variables[0] = GameState.getPlace();
                        MenuScreen.variables[1] = GameState.getRankedCount();
                    }
                    break;
                    case 11: {
                        if (GameState.isNewRecord()) {
                            MenuScreen.variables[0] = 0x1;
                        }
                    }
                    break;
                }
            }
            break;
        }
        // Runs after the entry hooks, so linked variables take their saved values over the values
        // the hooks set.
        MenuScreen.updateCounterBlock(false);
    }

    /**
     * Moves the group at index: the mask bit lowers its index and the next bit up raises it,
     * clamped to 0..max, then the 16-bit list entry at the new index is read into index + 1. Mask
     * 1 uses bits 1 and 2, and mask 4 uses bits 4 and 8. A list whose highest index is 0 never
     * moves.
     */
    private static void updateCounter(final int keys, final int mask, final int index) {
        if (MenuScreen.scriptCounters[index + 2] > 0) {
            if ((keys & mask) != 0) {
                MenuScreen.scriptCounters[index]--;
                if (MenuScreen.scriptCounters[index] < 0) {
                    MenuScreen.scriptCounters[index] = 0;
                }
            }
            if ((keys & (mask + mask)) != 0) {
                MenuScreen.scriptCounters[index]++;
                if (MenuScreen.scriptCounters[index] > MenuScreen.scriptCounters[index + 2]) {
                    MenuScreen.scriptCounters[index] = MenuScreen.scriptCounters[index + 2];
                }
            }
            MenuScreen.scriptCounters[index + 1] = (MenuScreen.menuData[MenuScreen.scriptCounters[index + 4]
                    + (MenuScreen.scriptCounters[index] << 1)] & 0xFF)
                    | ((MenuScreen.menuData[MenuScreen.scriptCounters[index + 4]
                    + (MenuScreen.scriptCounters[index] << 1) + 1] & 0xFF) << 8);
        }
    }

    private static void updateScrollFlags() {
        MenuScreen.scrollDownVisible = false;
        MenuScreen.scrollUpVisible = false;
        // Wrapped text decides first. Otherwise, with a vertical list, a top value of 0 shows only
        // the down arrow, the last index only the up arrow, and any other position both.
        if (MenuScreen.scrollLimit > 0) {
            MenuScreen.scrollUpVisible = MenuScreen.scrollOffset > 0;
            MenuScreen.scrollDownVisible = (MenuScreen.scrollOffset + MenuScreen.scrollStep) < MenuScreen.scrollLimit;
        } else if (MenuScreen.scriptCounters[7] >= 0) {
            if (MenuScreen.scriptCounters[6] == 0) {
                MenuScreen.scrollDownVisible = true;
            } else if (MenuScreen.scriptCounters[5] >= MenuScreen.scriptCounters[7]) {
                MenuScreen.scrollUpVisible = true;
            } else {
                MenuScreen.scrollDownVisible = true;
                MenuScreen.scrollUpVisible = true;
            }
        }
    }

    /**
     * Record 0 layout: language, sound, mute, vibration, level, hard mode, then 10 entries each
     * of a length, that many 16-bit chars and a 4-byte score. Returns false when the record is
     * missing or cannot be read. A failure part way leaves the values read so far.
     */
    private static boolean loadSettings() {
        boolean loaded = false;
        int pos = 0x0;
        byte[] buffer = null;
        try {
            if ((buffer = ResourceLoader.loadRecord(0x0)) == null) {
                return false;
            }
            // Each setting is one byte and the flags use bit 0 only; language and level are read
            // as signed bytes.
            MenuScreen.language = buffer[pos++];
            AppState.setSoundEnabled((buffer[pos++] & 0x1) != 0, false);
            AppState.setMuted((buffer[pos++] & 0x1) != 0);
            AppState.setVibrationEnabled((buffer[pos++] & 0x1) != 0);
            MenuScreen.savedLevel = buffer[pos++];
            GameState.setHardMode((buffer[pos++] & 0x1) != 0);
            int scoreBase;
            for (int row = 0; row < 0x2; row++) {
                scoreBase = (row == 0x1) ? 15 : 0xA;
                for (int entry = 0x0; entry < 0x5; entry++) {
                    MenuScreen.scoreNames[row][entry].setLength(0);
                    // Each name is a signed length byte and that many 2-byte characters, followed
                    // by a 4-byte score.
                    for (int length = buffer[pos++], i = 0; i < length; i++) {
                        final char c = (char) IOUtil.readShort(buffer, pos, false);
                        MenuScreen.scoreNames[row][entry].appendString("" + c);
                        pos += 2;
                    }
                    // high score
                    MenuScreen.highScores[scoreBase + entry] = IOUtil.readInt(buffer, pos);
                    pos += 4;
                }
            }
            loaded = true;
        } catch (final Exception e) {
        }
        return loaded;
    }

    public static void saveSettings() {
        int pos = 0;
        // 116 bytes fit six setting bytes plus ten entries of a length byte, three 2-byte
        // characters and a 4-byte score: 6 + 10 × 11 = 116. A longer name would not fit.
        final byte[] buffer = new byte[116];
        buffer[pos++] = (byte) MenuScreen.language;
        buffer[pos++] = (byte) (AppState.isSoundEnabled() ? 0x1 : 0x0);
        buffer[pos++] = (byte) (AppState.isMuted() ? 0x1 : 0x0);
        buffer[pos++] = (byte) (AppState.isVibrationEnabled() ? 0x1 : 0x0);
        buffer[pos++] = (byte) MenuScreen.savedLevel;
        buffer[pos++] = (byte) (GameState.isHardMode() ? 0x1 : 0x0);
        int scoreBase;
        for (int row = 0x0; row < 0x2; row++) {
            scoreBase = (row == 0x1) ? 15 : 0xA;
            for (int entry = 0x0; entry < 0x5; entry++) {
                buffer[pos++] = (byte) MenuScreen.scoreNames[row][entry].length();
                for (int i = 0; i < MenuScreen.scoreNames[row][entry].length(); i++) {
                    short c = (short) MenuScreen.scoreNames[row][entry].charAt(i);
                    // Each character is written high byte first.
                    buffer[pos] = (byte) (c >> 8);
                    buffer[pos + 1] = (byte) c;
                    pos += 2;
                }
                // high score
                IOUtil.writeInt(buffer, pos, MenuScreen.highScores[scoreBase + entry]);
                pos += 4;
            }
        }
        ResourceLoader.saveRecord(0x0, buffer);
    }

    // Renders the title into the title image once
    private static void drawTitle() {
        TextBuffer title;
        if (MenuScreen.titleHeight == 0) {
            // Draws into the title image by switching the shared graphics to its canvas, where it
            // stays until drawMenu or drawItem sets another. It renders button background plus
            // text 12 centred in font 0, and stores font 0's height in titleHeight, which stops it
            // from rendering again.
            MenuScreen.graphics = MenuScreen.titleCanvas;
            MenuScreen.graphics.setClip(0, 0, MenuScreen.titleSprite.getWidth(), MenuScreen.titleSprite.getHeight());
            MenuScreen.drawMenuButton(0, 0, MenuScreen.titleSprite.getWidth(), MenuScreen.titleSprite.getHeight());
            title = MenuScreen.selectText(MenuScreen.textBuffer, 12, 0);
            MenuScreen.drawString(MenuScreen.titleSprite.getWidth() / 2,
                    (MenuScreen.titleSprite.getHeight() - MenuScreen.getFontHeight(0)) / 2, 0,
                    title, title.length(), 0, Graphics.TOP | Graphics.HCENTER);
            MenuScreen.titleHeight = (MenuScreen.menuData[MenuScreen.copyEnd + 1] & 0xFF)
                    + MenuScreen.menuData[MenuScreen.copyEnd + 4];
        }
    }

    /**
     * Fills the background, centres the title image when one has been rendered, and draws a
     * progress bar under it. A title height of 16 gives top = (160 - 24) / 2 = 68 and the outline
     * at y 84. The fill is at most 64 pixels: 50 of 100 gives (50 << 6) / 100 = 32. max must be
     * above 0 when value is.
     */
    public static void drawLoadingScreen(final Graphics g, final int value, final int max) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xF5E390);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0x5A2010);
        int top = ((160 - (MenuScreen.titleHeight + 8)) / 2);
        if (MenuScreen.titleHeight > 0) {
            MenuScreen.titleSprite.draw(g,
                    ((128 - MenuScreen.titleSprite.getWidth()) / 2), top, Graphics.TOP | Graphics.LEFT);
        }
        g.drawRect(0x1E, top + 4 + 12, 0x43, 0x5);
        if (value > 0) {
            int clamped = (value > max) ? max : value;
            g.fillRect(0x20, top + 6 + 12, ((clamped << 6) / max), 0x2);
        }
    }

    /**
     * menuId is the menu variant. Variant 1 options 0 to 6 set up play through GameState and
     * switch to app state 5, 7 calls SDKMIDlet.c and 8 switches to state 8. Variant 2 option 0
     * sets sound from highScores[1], saves and switches to state 2. Variant 3 options lead to the
     * app states shown; options 0, 1 and 3 end by invalidating LevelRenderer and switching to
     * state 6.
     */
    private static void handleMenuAction(final int menuId, final int selectedOption) {
        switch (menuId) {
            case 1: {
                switch (selectedOption) {
                    case 0x0: {
                        GameState.newGame();
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x1:
                    case 0x2: {
                        GameState.startGame(MenuScreen.highScores[0], selectedOption == 0x1);
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x3: {
                        GameState.continueGame();
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x4: {
                        GameState.restartLevel();
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x5: {
                        GameState.startPractice();
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x6: {
                        GameState.selectCharacter(MenuScreen.variables[0]);
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x7: {
                        SDKMIDlet.c();
                        return;
                    }
                    case 0x8: {
                        AppState.setAppState(0x8);
                    }
                    break;
                    default: {
                    }
                    break;
                }
                return;
            }
            // apply changes and reload
            case 2: {
                switch (selectedOption) {
                    case 0x0: {
                        // Sound is turned on when highScores[1] is 0.
                        AppState.setSoundEnabled(MenuScreen.highScores[1] == 0, true);
                        saveSettings();
                        AppState.setAppState(2);
                    }
                    break;
                    default: {
                    }
                    break;
                }
                return;
            }
            case 3: {
                switch (selectedOption) {
                    case 0x0: {
                        MenuScreen.saveSettings();
                        if (!AppState.isMuted()) {
                            AppState.stopSound();
                            // Music 15 plays in the quest mode or when music 6 is missing. Otherwise
                            // music 6 plays.
                            if (AppState.isMusicAvailable(0xF) && (GameState.isQuestMode() || !AppState.isMusicAvailable(0x6))) {
                                AppState.playMusic(0xF);
                                break;
                            }
                            AppState.playMusic(0x6);
                        }
                    }
                    break;
                    case 0x1:
                    case 0x3: {
                    }
                    break;
                    case 0x2: {
                        AppState.setAppState(0x3);
                        return;
                    }
                    case 0x4: {
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x5: {
                        // Resets progress, then falls into option 10, which switches to app state
                        // 12.
                        GameState.resetProgress();
                    }
                    case 10: {
                        AppState.setAppState(12);
                        return;
                    }
                    case 0x6: {
                        GameState.retryLevel();
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x7: {
                        AppState.setAppState(0x3);
                        return;
                    }
                    case 0x8: {
                        if (GameState.isHeroSelectionDone()) {
                            GameState.continueGame();
                        } else {
                            GameState.restartLevel();
                        }
                        AppState.setAppState(0x5);
                        return;
                    }
                    case 0x9: {
                        GameState.nextLevel();
                        AppState.setAppState(0x3);
                        return;
                    }
                    default: {
                        return;
                    }
                }
                LevelRenderer.invalidate();
                AppState.setAppState(6);
                return;
            }
            default: {
            }
            break;
        }
    }

    /**
     * Opens the "/hdr" resource, selects the text language mapped from the saved value and loads
     * chunk 4; any exception is ignored, and false is returned in every case.
     */
    private static boolean loadHeaderAsset(final int language) {
        try {
            ResourceLoader.openHeader(ResourceFile.open("/hdr", null));
            ResourceLoader.selectLanguage(ResourceLoader.languageFor(language));
            ResourceLoader.loadChunk(4);
        } catch (final Exception e) {
        }
        return false;
    }

    private static Sprite getSpriteByIndex(int font) {
        // Returns the sprite named by byte 0 of the font's 6-byte record.
        return MenuScreen.sprites[MenuScreen.menuData[MenuScreen.copyEnd + font * 6] & 0xFF];
    }

    public static Object[] getFontFrames() {
        Object[] info;
        // Recomputes copyEnd from the header so this works once sprites are loaded, before
        // setState has run.
        copyEnd = ((MenuScreen.menuData[8] & 0xFF) | ((MenuScreen.menuData[9] & 0xFF) << 8));
        info = new Object[5];
        // Entries 0, 3 and 4 are frame 0 of font 0's sprite, and entries 1 and 2 are frames 4 and
        // 5 of the sprite of font slotIndex.
        info[0] = MenuScreen.sprites[MenuScreen.menuData[copyEnd] & 0xFF].getFrame(0);
        info[1] = MenuScreen.sprites[MenuScreen.menuData[copyEnd + (slotIndex * 0x6)] & 0xFF].getFrame(4);
        info[2] = MenuScreen.sprites[MenuScreen.menuData[copyEnd + (slotIndex * 0x6)] & 0xFF].getFrame(5);
        info[3] = MenuScreen.sprites[MenuScreen.menuData[copyEnd] & 0xFF].getFrame(0);
        info[4] = MenuScreen.sprites[MenuScreen.menuData[copyEnd] & 0xFF].getFrame(0);
        return info;
    }

    public static void drawLabel(int x, int y, String text) {
        // Draws the string in font 1 and color 0, with TOP | LEFT, on whichever graphics was set
        // last by drawMenu, drawItem or drawTitle.
        MenuScreen.labelText.setLength(0x0);
        MenuScreen.labelText.appendString(text);
        getSpriteByIndex(1).paintText(labelText,
                labelText.length(),
                graphics, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }
}
