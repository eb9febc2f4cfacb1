/*
 * A full-screen panel that runs one of two ways, chosen by host.closing. When closing is set, it
 * shows three text labels and sets host.phase to 2 after two seconds or on any key. Otherwise it
 * steps through three images loaded through GameCanvas.loadImage, advancing after two seconds or
 * on a key press, and opens a menu screen after the last. Painting fills the background, centers
 * the current image, and then draws the child labels.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends LayoutPanel {
    /**
     * Starts at -1 so the constructor's advanceStage call moves it to 0 and loads the first image.
     */
    int stageStart = -1;
    int stage = -1;
    int background = 0;
    Image image;
    private int startTime = -1;

    SplashScreen(GameCanvas gameCanvas) throws IOException {
        super(gameCanvas);
        setSize(GameCanvas.screenWidth, host.getPlayHeight());
        if (host.closing) {
            this.startTime = GameCanvas.getTimeMillis();
            TextLabel firstLine = new TextLabel(host.smallFont, 0, 0, 0, 16777215, 0, 0);
            this.addFirst(firstLine);
            firstLine.setAnchor(6);
            firstLine.setTextAndFit("2004 Northwind");
            // Read after the first label has been anchored and fitted, so the second line is
            // placed from that label's final position and height.
            int y = firstLine.y + firstLine.height - 3;
            TextLabel secondLine = new TextLabel(host.smallFont, 0, 0, 0, 16777215, 0, 0);
            this.addFirst(secondLine);
            secondLine.setPosition(0, y);
            secondLine.setAnchor(2);
            secondLine.setTextAndFit("Studios Ltd.");
            TextLabel addressLine = new TextLabel(host.smallFont, 0, 0, 0, 16777215, 0, 0);
            this.addFirst(addressLine);
            addressLine.setAnchor(14);
            addressLine.setTextAndFit("northwind.example/wg");
            host.repaintNeeded = true;
        }
        host.setSoftKeys(94, 14);
        advanceStage();
    }

    public final void onClose() {
        this.image = null;
        clearChildren();
    }

    private final void advanceStage() throws IOException {
        // Stage 2 is the last image: the next advance opens the menu instead of incrementing, so
        // stage never passes 2.
        if (this.stage == 2) {
            host.setMenuScreen(17);
            return;
        }
        ++this.stage;
        int entry = 0;
        this.image = null;
        this.background = 0;
        switch (this.stage) {
            case 0:
                entry = 11;
                break;
            case 1:
                entry = 9;
                break;
            case 2:
                entry = 10;
                break;
        }
        // Only stages 0 to 2 reach the switch above, so entry is always one of its three values.
        this.image = GameCanvas.loadImage(98, entry);
        // Restarting the timer here gives each image its own two seconds from when it loads,
        // whether it was reached by a key or by timeout.
        this.stageStart = GameCanvas.getTimeMillis();
        host.repaintNeeded = true;
    }

    public final void onKeyPressed(int digits, int key) throws IOException {
        if (host.closing) {
            host.phase = 2;
            return;
        }
        switch (key) {
            // This one key code sets phase 2 at once; any other key moves on to the next image.
            case 4194304:
                host.phase = 2;
                break;
            default:
                this.advanceStage();
                break;
        }
    }

    public final void onTick() throws IOException {
        if (host.closing) {
            // startTime is set only in closing mode, which is the only branch that reads it.
            if (GameCanvas.getTimeMillis() - this.startTime > 2000) {
                host.phase = 2;
            }
            return;
        }
        if (GameCanvas.getTimeMillis() - this.stageStart > 2000) {
            this.advanceStage();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(this.background);
        g.fillRect(0, 0, this.width, this.height);
        if (this.image != null) {
            // A 120-wide image on a 176-wide panel starts at x = 28, its top-left corner.
            int imageX = this.width - this.image.getWidth() >> 1;
            int imageY = this.height - this.image.getHeight() >> 1;
            g.drawImage(this.image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }
        super.paint(g);
    }
}
