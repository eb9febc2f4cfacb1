import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The run of one event (state.event) by the human player state.currentPlayer. Taps of LEFT and RIGHT in
 * turn push the athlete along the course; the run ends when the MotionController records the
 * finish. The motion lives in state.players, so a run under way survives the menu, a pause and a
 * restart from the save.
 */
public final class GameScreen extends LayoutPanel implements Runnable {
    // Per event: the course in cm and the top speed, in velocity units of MotionController (about
    // 993 per cm/ms), so the best runs take 33 s, 63 s and 68 s. A push gives the top speed back,
    // and the slowing stops the athlete in 0.7 s, 1 s and 0.8 s without one. Tapping 5 times a
    // second then gives about 41 s, 71 s and 81 s; 2 taps a second 56 s, 85 s and 104 s.
    private static final int distances[] = {50000, 1000000, 150000};
    private static final int topSpeeds[] = {1504, 15762, 2190};
    private static final int slowing[] = {2134, 15651, 2718};
    private final GameState state;
    private final MotionController motion;
    private FrameAnimation course, athlete;
    private TextLabel timeLabel;
    private int lastTime = -1;
    private int lastKey;
    private boolean finished;

    GameScreen(GameCanvas gameCanvas) {
        super(gameCanvas);
        setSize(GameCanvas.screenWidth, host.getPlayHeight());
        this.state = host.state;
        int event = this.state.event;
        this.motion = new MotionController(this.state.players[this.state.currentPlayer]);
        // runUnderWay marks a run under way; without one a new run starts at the line.
        if (!this.state.runUnderWay) {
            this.motion.setPosition(0, 0);
            this.motion.setVelocityValue(0, 0);
            this.motion.setTarget(0, distances[event], 1);
            this.motion.setBounds(0, 0, topSpeeds[event]);
            this.motion.setAcceleration(-slowing[event], 0);
            this.motion.resetArrival();
            this.motion.setTime(0);
            this.state.runUnderWay = true;
        }
        host.setSoftKeys(-1, 96);
        host.showLoading(this);
    }

    /**
     * Loads the event's pictures from pack 98 behind the loading bar: entry 2 * event is the
     * course, the next one the athlete's two strides.
     */
    public final void run() {
        try {
            this.course = new FrameAnimation(GameCanvas.loadImage(98, 2 * this.state.event));
            this.course.setAnchor(10);
            this.addLast(this.course);
            Image image = GameCanvas.loadImage(98, 2 * this.state.event + 1);
            this.athlete = new FrameAnimation(image, image.getWidth() / 2, image.getHeight());
            this.addFirst(this.athlete);
            this.timeLabel = new TextLabel(host.smallFont, 0, 0, 0, 16777215, 0, 0);
            this.timeLabel.setAnchor(6);
            this.addFirst(this.timeLabel);
            this.place(this.motion.getElapsed());
            host.setProgress(100);
        } catch (IOException exception) {
            exception.printStackTrace();
            host.midlet.quit();
        }
    }

    /**
     * Runs on every pass of the game loop: the clock moves on by the time since the last pass.
     */
    public final void onTick() throws IOException {
        if (host.progress < 100 || this.finished) {
            return;
        }
        int now = GameCanvas.getTimeMillis();
        if (this.lastTime != -1) {
            this.motion.advance(now - this.lastTime);
        }
        this.lastTime = now;
        int time = this.motion.getArrivalTime(0);
        if (time == -1) {
            this.place(this.motion.getElapsed());
            return;
        }
        this.place(time);
        this.state.runUnderWay = false;
        host.setTime(this.state.currentPlayer, this.state.event, time);
        if (this.state.gameMode == 2) {
            if (host.advanceTurn()) {
                host.finishRound();
            } else {
                host.setScreen(2);
            }
        } else {
            // In practice the time stays on the screen until a key.
            this.finished = true;
        }
    }

    private final void place(int time) {
        this.athlete.setPosition((this.width - this.athlete.width) * this.motion.getValue(0) / this.motion.getTarget(0),
                this.course.y + (this.course.height - this.athlete.height >> 1));
        this.timeLabel.setTextAndFit(GameCanvas.formatTime(this.state.event, time));
        host.repaintNeeded = true;
    }

    public final void onKeyPressed(int digits, int key) throws IOException {
        if (this.finished) {
            host.setMenuScreen(12);
        } else if (key == 4194304) {
            host.returnScreen = -1;
            host.setMenuScreen(12);
        } else if ((key == 4096 || key == 8192) && key != this.lastKey && host.progress >= 100) {
            // Only LEFT and RIGHT in turn push; the athlete's stride follows the key.
            this.lastKey = key;
            this.motion.addVelocity(0, topSpeeds[this.state.event]);
            this.athlete.setFrameIndex(key == 4096 ? 0 : 1);
        }
    }

    /** Time away from the game is not counted: the next pass restarts the clock from then. */
    public final void pause() {
        this.lastTime = -1;
    }

    public final void onClose() {
        clearChildren();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        super.paint(g);
    }
}
