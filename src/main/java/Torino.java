/*
 * MIDlet entry point. On first start it creates the Display and GameCanvas, starts the canvas
 * thread and shows it; every start then resumes the canvas. Pausing pauses and saves the game.
 * Destroying switches to screen -1, saves if a game is loaded and notifies the platform. Errors
 * are printed or ignored, so the lifecycle methods never throw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Torino extends MIDlet {
    private Display display;
    private GameCanvas canvas;

    public final void startApp() {
        try {
            // display is null only before the first start, so the canvas is built once; later
            // starts after pauseApp only resume.
            if (this.display == null) {
                this.display = Display.getDisplay(this);
                this.canvas = new GameCanvas(this, this.display);
                this.canvas.startThread();
                this.display.setCurrent(this.canvas);
            }
            if (this.canvas != null) {
                this.canvas.resume();
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void pauseApp() {
        if (this.canvas != null) {
            this.canvas.pause();
            try {
                this.canvas.saveGame(false);
                return;
            } catch (IOException ignored) {
                return;
            }
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            try {
                // Screen -1 is set before saving; saving happens only when the canvas reports a
                // loaded game.
                this.canvas.setScreen(-1);
                if (this.canvas.loaded) {
                    this.canvas.saveGame(false);
                }
            } catch (IOException ignored) {
            }
        }
        this.notifyDestroyed();
    }

    public final void quit() {
        // Runs the same shutdown as the platform's destroy call, ending in notifyDestroyed.
        this.destroyApp(false);
    }
}
