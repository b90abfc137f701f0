package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

/**
 * The game's MIDlet: puts AppState's canvas on the display and runs its loop.
 */
public final class GameMIDlet extends SDKMIDlet {
    private AppState canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new AppState(Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // Ends the loop and closes any player.
            canvas.stop();
        }
    }
}
