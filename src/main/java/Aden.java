/*
 * Runs the MIDlet lifecycle: starting shows a maze canvas and starts its thread, while pausing,
 * destroying or quitting releases its resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Aden extends MIDlet {

    private WrapMazeCanvas canvas;

    protected void startApp() {
        // Each start, including resuming after a pause, builds a new canvas.
        canvas = new WrapMazeCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.releaseResources();
    }

    protected void destroyApp(final boolean unconditional) {
        canvas.releaseResources();
    }

    public void quit() {
        // Called explicitly because notifyDestroyed does not trigger destroyApp.
        destroyApp(true);
        notifyDestroyed();
    }
}
