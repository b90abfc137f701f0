package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sheet of animated objects: the frames of /NAME.spr and the animation table /NAME.obj. The
 * table is a byte of animation count, a byte of directions (1, 4 or 8) and a byte of palette
 * count, then per animation its key frame, frame count and the signed x and y offset of the part
 * it draws. The frames of animation a start at directions * (the counts of the animations before
 * a); each direction has count frames. Frames are drawn centred on the point given plus the
 * part's offset. The flags name the palettes the sheet is drawn in (bit n: palette n, -1: all);
 * any other palette asked for draws in the lowest flagged one.
 */
final class ObjectSprites {
    private Sprite sprite;
    private final byte[] table;
    private final int directions;
    private final int[] firstFrame;
    private final int flags;

    private ObjectSprites(String name, int flags) {
        table = ResourceLoader.readBytes("/" + name + ".obj");
        sprite = Sprite.load("/" + name + ".spr");
        directions = table[1];
        int count = table[0];
        firstFrame = new int[count];
        // firstFrame[0] stays 0. With 4 directions and frame counts 3 and 2, animation 1 starts at
        // frame 12 and animation 2 at frame 20.
        for (int a = 1; a < count; a++) {
            firstFrame[a] = firstFrame[a - 1] + directions * getFrameCount(a - 1);
        }
        int palettes = table[2];
        // Only the bits of palettes the sheet has are kept; with 3 palettes the mask is 7, so
        // flags -1 becomes 7.
        this.flags = flags & ((1 << palettes) - 1);
    }

    public static ObjectSprites load(String name) {
        return new ObjectSprites(name, 1);
    }

    public static ObjectSprites loadWithFlags(String name, int flags) {
        return new ObjectSprites(name, flags);
    }

    public int getKeyFrame(int anim) {
        return table[3 + anim * 4];
    }

    public int getFrameCount(int anim) {
        return table[4 + anim * 4];
    }

    private int frameOf(int anim, int frame, int direction) {
        int count = getFrameCount(anim);
        // Direction and frame wrap. With 4 directions, count 3 and start 12, direction 5 and frame
        // 4 give 12 + 3 + 1 = 16.
        return firstFrame[anim] + (direction % directions) * count + frame % count;
    }

    private int paletteFor(int palette) {
        if ((flags >> palette & 1) != 0) {
            return palette;
        }
        for (int p = 0; p < 8; p++) {
            if ((flags >> p & 1) != 0) {
                return p;
            }
        }
        // Reached only when no palette is flagged.
        return 0;
    }

    public void draw(Graphics g, int x, int y, int anim, int frame, int direction, int palette) {
        // The part's offsets are the signed bytes 5 and 6 of its row, and anchor 3 (HCENTER |
        // VCENTER) centres the frame.
        sprite.paintFrame(g, x + table[5 + anim * 4], y + table[6 + anim * 4], frameOf(anim, frame, direction),
                paletteFor(palette), 3);
    }

    /**
     * Draws animation cell facing the first direction, its frame running with tick.
     */
    public void drawAnimated(Graphics g, int x, int y, int cell, int tick) {
        draw(g, x, y, cell, tick, 0, 0);
    }

    /**
     * Draws one part of a body of several parts: animation part, at its offset from x, y.
     */
    public void drawPart(Graphics g, int x, int y, int part, int frame, int direction) {
        draw(g, x, y, part, frame, direction, 0);
    }

    public void release() {
        sprite.release();
        sprite = null;
    }
}
