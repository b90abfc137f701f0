package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image and its frames. A frame is a rectangle of the image; a sprite without data has one
 * frame, the whole image. Sprite data (the .spr files, and the data files a menu names) is an
 * 8-byte header (frame count at bytes 0..1, record size at bytes 4..5, little-endian), then one
 * record per frame: x, y, width and height as bytes, then (size - 4) / 3 parts of 3 bytes. A
 * font's frames are its glyphs: the first part holds the character, 16 bits little-endian. A .spr
 * file is that data followed by the PNG image. A palette draws the image in another colour.
 */
final class Sprite {
    /** The font last asked for a frame: ResourceLoader measures text with it. */
    static Sprite font;
    private Image image;
    private Image[] palettes;
    private final byte[] data;
    private final int recordSize;
    private final int frameCount;
    private char[] glyphChars;

    private Sprite(Image image, byte[] data, int recordSize, int frameCount) {
        this.image = image;
        this.data = data;
        this.recordSize = recordSize;
        this.frameCount = frameCount;
        // A record size of 7 or more means each frame has a part, and the sprite is then taken as
        // a font: the glyph's character is the 16 bits at offset 4 of its record.
        if (data != null && recordSize >= 7) {
            glyphChars = new char[frameCount];
            for (int i = 0; i < frameCount; i++) {
                glyphChars[i] = (char) IOUtil.readShort(data, 8 + i * recordSize + 4, true);
            }
        }
    }

    public static Sprite load(String name) {
        byte[] bytes = IOUtil.readResource(name);
        if (name.endsWith(".png")) {
            // A bare PNG has no frame data, so it is one frame, the whole image.
            return new Sprite(Image.createImage(bytes, 0, bytes.length), null, 0, 1);
        }
        int count = IOUtil.readShort(bytes, 0, true);
        int size = IOUtil.readShort(bytes, 4, true);
        // The PNG follows the header and the records; 10 frames of 7 bytes put it at byte 78.
        int imageStart = 8 + count * size;
        return new Sprite(Image.createImage(bytes, imageStart, bytes.length - imageStart), bytes, size, count);
    }

    public static Sprite loadWithPalette(String name, int palette) {
        Sprite sprite = load(name);
        // The recoloured image replaces the base, and the cache is dropped, so palette 0 now draws
        // this colour and other palettes are derived from it.
        sprite.image = sprite.paletted(palette);
        sprite.palettes = null;
        return sprite;
    }

    public static Sprite loadWithData(String name, byte[] data, int recordSize, int parts, int frameCount) {
        byte[] bytes = IOUtil.readResource(name);
        return new Sprite(Image.createImage(bytes, 0, bytes.length), data, recordSize, frameCount);
    }

    /**
     * A blank mutable image for the screen title, 120x16.
     */
    public static Sprite createImage() {
        return new Sprite(Image.createImage(120, 16), null, 0, 1);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public Graphics getGraphics() {
        return image.getGraphics();
    }

    private int field(int frame, int index) {
        return data[8 + frame * recordSize + index] & 0xFF;
    }

    private int frameX(int frame) {
        return data == null ? 0 : field(frame, 0);
    }

    private int frameY(int frame) {
        return data == null ? 0 : field(frame, 1);
    }

    public int getFrameWidth(int frame) {
        return data == null ? image.getWidth() : field(frame, 2);
    }

    public int getFrameHeight(int frame) {
        return data == null ? image.getHeight() : field(frame, 3);
    }

    /**
     * Returns the frame as an image of its own, and makes this sprite the font that text is
     * measured with.
     */
    public Object getFrame(int frame) {
        // Every call moves Sprite.font to this sprite, which changes what wrapText and
        // getLineHeight measure.
        font = this;
        return Image.createImage(image, frameX(frame), frameY(frame), getFrameWidth(frame), getFrameHeight(frame), 0);
    }

    private Image paletted(int palette) {
        if (palette == 0) {
            return image;
        }
        // The cache grows to hold index palette. Each recoloured image is made once and kept until
        // release.
        if (palettes == null || palettes.length <= palette) {
            Image[] grown = new Image[palette + 1];
            if (palettes != null) {
                System.arraycopy(palettes, 0, grown, 0, palettes.length);
            }
            palettes = grown;
        }
        if (palettes[palette] == null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // Only pixels with some alpha are recoloured, and the alpha byte is kept. Palette
                // 2 XORs with 0xB4783C.
                if ((rgb[i] >>> 24) != 0) {
                    rgb[i] ^= (palette * 0x5A3C1E) & 0xFFFFFF;
                }
            }
            // Passing true keeps the alpha channel, so transparent pixels stay transparent.
            palettes[palette] = Image.createRGBImage(rgb, w, h, true);
        }
        return palettes[palette];
    }

    private static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // The anchor is resolved here with the untransformed width and height, and drawRegion then
        // always uses TOP | LEFT (20).
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        // A frame of zero width or height draws nothing.
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, 20);
        }
    }

    public void paintFrame(Graphics g, int x, int y, int frame, int palette, int anchor) {
        drawImage(g, paletted(palette), frameX(frame), frameY(frame), getFrameWidth(frame), getFrameHeight(frame), 0,
                x, y, anchor);
    }

    public void drawTransformed(Graphics g, int x, int y, int frame, int transform, int anchor) {
        drawImage(g, image, frameX(frame), frameY(frame), getFrameWidth(frame), getFrameHeight(frame), transform,
                x, y, anchor);
    }

    public void drawRegion(Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor) {
        drawImage(g, image, sx, sy, w, h, 0, x, y, anchor);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        drawImage(g, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    /**
     * The glyph frame of a character, or -1 where the font has none (a blank).
     */
    private int glyph(char c) {
        // A sprite without glyph data finds no character, so every character is a blank.
        for (int i = 0; glyphChars != null && i < glyphChars.length; i++) {
            if (glyphChars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The advance of a character: its glyph and a one-pixel gap, or a blank as wide as glyph 0.
     */
    int charWidth(char c) {
        int frame = glyph(c);
        // An unknown character advances by glyph 0's width.
        return getFrameWidth(frame < 0 ? 0 : frame) + 1;
    }

    private int rangeWidth(TextBuffer text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    private void paintRange(TextBuffer text, int start, int end, Graphics g, int x, int y, int color, int anchor) {
        // Trailing blanks and newlines are trimmed before measuring, so they do not shift centred
        // or right-aligned text.
        while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
            end--;
        }
        int width = rangeWidth(text, start, end);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        int height = getFrameHeight(0);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        for (int i = start; i < end; i++) {
            int frame = glyph(text.charAt(i));
            if (frame >= 0) {
                // color selects the palette. Blanks only advance.
                paintFrame(g, x, y, frame, color, 20);
            }
            x += charWidth(text.charAt(i));
        }
    }

    public void paintText(TextBuffer text, int length, Graphics g, int x, int y, int color, int anchor) {
        paintRange(text, 0, length, g, x, y, color, anchor);
    }

    /**
     * Paints lines first..first+count-1 of a line table made by ResourceLoader.wrapText, one line
     * height apart.
     */
    public void paintTextLines(TextBuffer text, short[] lines, int first, int count, Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < count; i++) {
            // first counts from 1 because lines[0] is the count, and a line ends where the next
            // one starts. The mask drops TOP, BOTTOM and BASELINE, and the lines always draw in
            // palette 0.
            paintRange(text, lines[first + i], lines[first + i + 1], g, x, y + i * (getFrameHeight(0) + 1), 0,
                    anchor & 0xF);
        }
    }

    public void release() {
        image = null;
        palettes = null;
    }
}
