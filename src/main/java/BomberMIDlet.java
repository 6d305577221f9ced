import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the game canvas full screen and runs its loop on a thread of its own.
 */
public class BomberMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        BomberGame.releaseSoundIds();
    }

    /**
     * Called by the loop once GameCanvas.exitRequested is set.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
