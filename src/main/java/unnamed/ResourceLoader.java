package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The game's data: the chunk table /hdr, texts, sounds, saved records and byte tables.
 * /hdr: a language count, a 2-letter code per language, a chunk count, then for each language
 * and chunk a big-endian offset and length into /hdr. A chunk is a 16-bit big-endian entry count
 * and entries of a 16-bit length and that many bytes. Chunk 4 holds the language's texts (UTF-8,
 * one entry per text id); the other chunks hold sounds (MIDI files, one entry per music id).
 */
final class ResourceLoader {
    private static final String STORE = "game";
    private static ResourceFile header;
    private static int languageCount;
    private static String[] languageCodes;
    private static int chunkCount;
    private static int language;
    private static String[] texts;
    static byte[][] sounds;
    static int[] floorColours;
    static int[][] questFloorColours = new int[0][];

    public static void openHeader(ResourceFile file) {
        header = file;
        languageCount = file.readByte(0);
        languageCodes = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            languageCodes[i] = new String(file.read(1 + 2 * i, 2));
        }
        // With 3 languages the codes take bytes 1..6 and the chunk count is byte 7.
        chunkCount = file.readByte(1 + 2 * languageCount);
    }

    /**
     * The saved language where it is one of the table's, else the phone's locale where the
     * table has it, else the first language.
     */
    public static int languageFor(int saved) {
        if (saved >= 0 && saved < languageCount) {
            return saved;
        }
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < languageCount; i++) {
            // The locale is lowercased and matched by prefix, so "en-US" matches the code "en".
            if (locale.toLowerCase().startsWith(languageCodes[i])) {
                return i;
            }
        }
        return 0;
    }

    public static void selectLanguage(int index) {
        language = index;
    }

    public static void loadChunk(int chunk) {
        // The 8-byte entries start after the chunk count, ordered by language, then by chunk. With
        // 3 languages and 5 chunks, language 1 chunk 4 is at 2 + 6 + 8 * 9 = 80.
        int entry = 2 + 2 * languageCount + 8 * (language * chunkCount + chunk);
        int offset = header.readInt(entry);
        byte[] data = header.read(offset, header.readInt(entry + 4));
        int count = IOUtil.readShort(data, 0, false);
        byte[][] entries = new byte[count][];
        for (int i = 0, pos = 2; i < count; i++) {
            int length = IOUtil.readShort(data, pos, false);
            entries[i] = new byte[length];
            System.arraycopy(data, pos + 2, entries[i], 0, length);
            // Each entry takes its 2 length bytes plus its data.
            pos += 2 + length;
        }
        if (chunk == 4) {
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                try {
                    texts[i] = new String(entries[i], "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    // Falls back to the platform's default encoding where UTF-8 is not supported.
                    texts[i] = new String(entries[i]);
                }
            }
        } else {
            // Any chunk other than 4 replaces the sounds loaded before.
            sounds = entries;
        }
    }

    /**
     * Puts text id into the buffer; an id the language lacks gives an empty text.
     */
    public static void loadText(int id, TextBuffer buffer) {
        buffer.setLength(0);
        if (texts != null && id >= 0 && id < texts.length) {
            buffer.appendString(texts[id]);
        }
    }

    /**
     * Breaks the text into lines no wider than width in the font last asked for a frame, at
     * blanks where it can and at each newline. lines[0] is the line count, lines[1..count] the
     * line starts and lines[count + 1] the end. Returns the table, grown where it was too short.
     */
    public static short[] wrapText(TextBuffer text, int length, short[] lines, int width) {
        int count = 0;
        int pos = 0;
        while (pos < length) {
            count++;
            // The table needs room for this line's start and the end slot after it, and it doubles
            // when short.
            if (lines.length < count + 2) {
                short[] grown = new short[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[count] = (short) pos;
            int end = pos;
            int lineWidth = 0;
            int blank = -1;
            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    blank = end;
                }
                lineWidth += Sprite.font.charWidth(text.charAt(end));
                // The end > pos test keeps at least one character on every line, even one wider
                // than width, so the loop always moves on.
                if (lineWidth > width && end > pos) {
                    break;
                }
                end++;
            }
            // A newline is consumed. A break at a blank drops the blank, but a blank at the line's
            // start does not count. Otherwise the word is cut where the width ran out.
            if (end < length && text.charAt(end) == '\n') {
                pos = end + 1;
            } else if (end < length && blank > pos) {
                pos = blank + 1;
            } else {
                pos = end;
            }
        }
        lines[0] = (short) count;
        lines[count + 1] = (short) length;
        return lines;
    }

    public static int getLineHeight() {
        // The one-pixel gap matches the spacing paintTextLines uses.
        return Sprite.font.getFrameHeight(0) + 1;
    }

    /**
     * Reads saved record id (0 is the first), or null where there is none.
     */
    public static byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Store record ids start at 1, so saved id 0 is record 1. Record id + 1 exists
                // only once the next id is past it.
                if (store.getNextRecordID() > id + 1) {
                    return store.getRecord(id + 1);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Empty records are added up to id + 1 because setRecord works only on an id the
                // store already has.
                while (store.getNextRecordID() <= id + 1) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(id + 1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static byte[] readBytes(String name) {
        return IOUtil.readResource(name);
    }

    /**
     * Reads a table of rows of the given length.
     */
    public static byte[][] readByteRows(String name, int rowLength) {
        byte[] bytes = readBytes(name);
        // Trailing bytes too few for a row are left out; 10 bytes in rows of 4 give 2 rows.
        byte[][] rows = new byte[bytes.length / rowLength][rowLength];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(bytes, i * rowLength, rows[i], 0, rowLength);
        }
        return rows;
    }

    private static int[] readColours(String name) {
        byte[] bytes = readBytes(name);
        int[] colours = new int[bytes.length / 3];
        for (int i = 0; i < colours.length; i++) {
            // Three bytes give 0xRRGGBB with no alpha.
            colours[i] = ((bytes[3 * i] & 0xFF) << 16) | ((bytes[3 * i + 1] & 0xFF) << 8) | (bytes[3 * i + 2] & 0xFF);
        }
        return colours;
    }

    /**
     * Reads the classic floor colours, 3 bytes (RGB) a colour.
     */
    public static void loadFloorColours(String name) {
        floorColours = readColours(name);
        // Reloading the classic colours drops every quest theme added before.
        questFloorColours = new int[0][];
    }

    /**
     * Adds a quest theme's floor colours after those loaded since loadFloorColours.
     */
    public static void loadQuestFloorColours(String name) {
        int[][] grown = new int[questFloorColours.length + 1][];
        System.arraycopy(questFloorColours, 0, grown, 0, questFloorColours.length);
        grown[questFloorColours.length] = readColours(name);
        questFloorColours = grown;
    }
}
