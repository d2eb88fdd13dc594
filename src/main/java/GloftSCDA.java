/*
 * Starts the game only once: the first startApp publishes the MIDlet as instance, builds the
 * GameCanvas, makes it the current screen and runs its loop on a thread of its own. Later startApp
 * calls after a pause return at once, so no second canvas or thread is made.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameCanvas reads app properties in its static initialiser, so instance is set
 * before GameCanvas is first touched.
 */
public final class GloftSCDA extends MIDlet {
    public static GloftSCDA instance;
    private GameCanvas canvas;

    // startApp runs again after every pauseApp, so the game is only created once.
    protected void startApp() {
        if (canvas != null) {
            return;
        }
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    // GameCanvas.run calls this when its loop ends.
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
