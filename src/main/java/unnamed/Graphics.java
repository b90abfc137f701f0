package unnamed;

/**
 * The game's drawing surface: the phone's Graphics of the screen buffer or of a mutable image.
 */
final class Graphics {
    final javax.microedition.lcdui.Graphics g;

    Graphics(javax.microedition.lcdui.Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Draws the hero marker, a 15-pixel ring with its top left corner at x, y, in the current
     * colour.
     */
    public void drawMarker(int x, int y) {
        g.drawArc(x, y, 14, 14, 0, 360);
    }
}
