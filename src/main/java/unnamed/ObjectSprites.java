package unnamed;

// TEMPORARY STUB: replaced by issue 4
final class ObjectSprites {
    public static ObjectSprites load(String name) { return new ObjectSprites(); }
    public static ObjectSprites loadWithFlags(String name, int flags) { return new ObjectSprites(); }
    public void draw(Graphics g, int x, int y, int anim, int frame, int direction, int palette) { }
    public void drawAnimated(Graphics g, int x, int y, int cell, int tick) { }
    public void drawPart(Graphics g, int x, int y, int part, int frame, int direction) { }
    public int getKeyFrame(int anim) { return 0; }
    public int getFrameCount(int anim) { return 1; }
    public void release() { }
}
