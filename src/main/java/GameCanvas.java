/*
 * Runs the game on one fixed 96 by 80 canvas. A worker thread started by startThread ticks the
 * current screen and repaints it about every 10 ms, while key events become action bits that reach
 * the same screen under the canvas lock. Scores, times and ranking tables live in the shared
 * GameState: finishRound fills opponent times from nation strengths, turns times into points
 * through a piecewise-linear table, and inserts player results into ten-row tables before
 * switching menus. The state is kept in a one-record RMS store, and strings, images and sounds are
 * read from packed resources through offset tables. Playback keeps a single Nokia Sound at a time
 * and remembers the playing clip across pause and resume.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The width and height are fixed by the getWidth and getHeight overrides, so the static size
 * fields below always receive 96 and 80, whatever the device's display size.
 */
public final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    /**
     * Record store name used by loadGame and saveGame, which each open and close the store within
     * one call.
     */
    private static final String saveSlot = "torino.dat";
    /**
     * Static so that the static getString can reach it; it stays null until loadStringTable
     * succeeds, so getString must not run before that.
     */
    private static byte stringTable[];
    private Random random;
    /**
     * Base opponent score for each difficultyLevel; the level indexes it directly, so it has to
     * stay within 0..2.
     */
    private static final int difficultyScores[] = {400, 600, 800};
    /**
     * One row per nation (11 rows) and one column per event (3 columns); fillRoundTimes multiplies
     * an entry by 40, and a row index also selects the nation name through getString(67 + row).
     */
    public static final int nationStrengths[][] = {{10, 6, 8}, {6, 6, 9}, {5, 8, 4}, {5, 6, 7}, {7, 10, 4}, {2, 3, 10}, {8, 6, 6}, {9, 2, 3}, {4, 3, 4}, {3, 5, 4}, {8, 7, 7}};
    public final Torino midlet;
    /**
     * Lazily filled clip cache with 18 places; ensureSoundLoaded and playSound both ignore indexes
     * above 5, so only the first six are ever loaded or played.
     */
    private byte[][] sounds;
    /**
     * The single live Sound object; soundIndex records which clip it holds, or -1 when there is
     * none.
     */
    private Sound sound;
    private TextLabel loadingLabel, leftSoftKeyLabel, rightSoftKeyLabel;
    private LayoutPanel hud;
    public GameState state;
    private LayoutPanel screen;
    public Font smallFont, largeFont;
    public static int screenHeight, screenWidth;
    /**
     * -1 until the first setScreen call; 0, 1 and 2 select the high score screen, the splash
     * screen and the game screen.
     */
    private int screenId;
    /**
     * Counts 0..7, advanced once per paint, and drives the blinking of the corner marks.
     */
    private byte blinkPhase;
    /**
     * Clip that was playing when pause was called, or -1; resumeSound replays it.
     */
    private int savedSoundIndex;
    /**
     * paused stops the run loop and the key handlers; hudDirty asks paint to redraw the bottom
     * bar; ready latches once the corner marks are allowed.
     */
    private boolean paused, hudDirty, ready;
    /**
     * phase is 0 after construction and 1 after startThread, and 2 or more makes run quit the
     * midlet; progress below 100 makes paint show the loading bar instead of the screen.
     */
    public int phase, returnScreen, progress;
    public int menuScreen,
            leftSoftKey, rightSoftKey, soundState, soundIndex;
    public boolean loaded, repaintNeeded;
    boolean closing;

    /**
     * The fields are reset before the try block, and the state object exists before resetTable and
     * the slot names write into it. Strings are loaded before initHud, and the splash screen (id
     * 1) becomes the first screen.
     */
    public GameCanvas(Torino torino, Display display) {
        screenId = -1;
        blinkPhase = 0;
        ready = false;
        random = new Random();
        phase = 0;
        paused = false;
        repaintNeeded = true;
        closing = false;
        progress = 100;
        hudDirty = true;
        leftSoftKey = -1;
        rightSoftKey = -1;
        sounds = new byte[18][];
        soundState = 0;
        soundIndex = -1;
        sound = null;
        savedSoundIndex = -1;
        loaded = false;
        menuScreen = -1;
        midlet = torino;
        screenHeight = getHeight();
        screenWidth = getWidth();
        try {
            state = new GameState();
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            state.gameMode = 0;
            state.event = -1;
            state.runUnderWay = false;
            resetTable();
            // Default names "1UP" to "4UP" for the four slots; pickOpponents later overwrites
            // opponent slots with nation names.
            for (int i = 0; i < 4; i++) state.slotNames[i] = (new StringBuffer()).append(Integer.toString(i + 1)).append("UP").toString();

            state.soundOff = false;
            state.skipInstructions = false;
            state.difficultyLevel = 1;
            loadStringTable();
            initHud();
            setScreen(1);
        } catch (IOException exception) {
            return;
        }
    }

    /**
     * Called by the platform when the canvas leaves the display, so playback and the game screen
     * are paused as well.
     */
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * Repeated calls do nothing until resume clears the flag; only the game screen (id 2) is told
     * to pause, and pauseSound records the clip before stopping it.
     */
    public final void pause() {
        if (!paused) {
            paused = true;
            if (screen != null && screenId == 2) ((GameScreen) screen).pause();
            pauseSound();
        }
    }

    /**
     * Unconditional: it forces a full repaint including the HUD, then resumeSound, which sleeps
     * 500 ms on the calling thread before replaying.
     */
    public final void resume() {
        paused = false;
        repaintNeeded = true;
        hudDirty = true;
        resumeSound();
    }

    /**
     * Returns a value from 0 to bound - 1, for example 0..10 for randomInt(11), and 0 when bound
     * is zero or negative.
     */
    public final int randomInt(int bound) {
        return bound > 0 ? Math.abs(random.nextInt()) % bound : 0;
    }

    /**
     * Height left above the HUD bar; before initHud builds the bar it is the full 80 pixels.
     */
    public final int getPlayHeight() {
        return hud != null ? getHeight() - hud.height : getHeight();
    }

    /**
     * The cast keeps only the low 32 bits of the millisecond clock.
     */
    public static final int getTimeMillis() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Four tables of ten rows: 0..2 hold the best time of each event and 3 the best totals. A
     * value of 0 marks an empty row, which recordRanking fills first.
     */
    public final void resetTable() {
        for (int row = 0; row < 10; row++) {
            for (int table = 0; table <= 3; table++) {
                state.tableNames[table][row] = "---";
                state.tableValues[table][row] = 0;
                state.tableNewEntries[table][row] = false;
            }
        }
    }

    public final void startGame() throws IOException {
        if (!loadGame()) saveGame(true);
        // A missing save is first written as a fresh store; then screen 10 is shown when a run
        // or a championship is under way, otherwise screen 0.
        if (state.runUnderWay || state.inChampionship)
            setMenuScreen(10);
        else
            setMenuScreen(0);
    }

    /**
     * The old screen gets onClose before it is replaced. An id other than 0, 1 or 2 leaves screen
     * null while screenId is set, so ticks, keys and painting then do nothing.
     */
    public final void setScreen(int id) throws IOException {
        if (screen != null) {
            screen.onClose();
            screen = null;
        }
        screenId = id;
        switch (screenId) {
            case 0:
                screen = new HighScoreScreen(this);
                return;

            case 1:
                screen = new SplashScreen(this);
                return;

            case 2:
                screen = new GameScreen(this);
                return;
        }
    }

    /**
     * Switches to screen 0 only when it is not current, so an open HighScoreScreen is reused and
     * only given the new id.
     */
    public final void setMenuScreen(int id) throws IOException {
        if (screenId != 0) setScreen(0);
        ((HighScoreScreen) screen).setScreen(id);
    }

    public final void resetRound() {
        // Always four slots: players first, then opponents from playerCount upward.
        state.slotCount = 4;
        // When a championship is under way (inChampionship) the per-slot times, totals and turns are kept.
        if (!state.inChampionship) {
            state.event = 0;
            state.currentPlayer = 0;
            for (int slot = 0; slot < state.slotCount; slot++) {
                for (int event = 0; event < 3; event++) state.slotTimes[slot][event] = 0;

                state.slotTotals[slot] = 0;
                state.slotTurns[slot] = 0;
            }
        }
    }

    /**
     * Draws a random nation for each slot until it finds one no lower slot holds. Setting
     * inChampionship makes a later resetRound keep the accumulated times and totals.
     */
    public final void pickOpponents() throws IOException {
        for (int slot = state.playerCount; slot < state.slotCount; slot++) {
            // Each slot from playerCount gets a nation not taken by any lower slot. There are 11
            // nations, so this only ends while slotCount is at most 11; resetRound sets it to 4.
            do {
                boolean taken = false;
                state.slotNations[slot] = randomInt(11);
                for (int other = 0; other < slot; other++)
                    if (state.slotNations[slot] == state.slotNations[other]) taken = true;

                if (!taken) {
                    state.slotNames[slot] = getString(67 + state.slotNations[slot]);
                    break;
                }
            } while (true);
        }

        state.currentPlayer = 0;
        state.inChampionship = true;
        setMenuScreen(5);
    }

    public final boolean advanceTurn() throws IOException {
        // Returns true once every slot below playerCount has had its turn and the turn index has
        // wrapped to 0.
        state.slotTurns[state.currentPlayer]++;
        // Example with playerCount 2: from player 0 it moves to 1 and returns false; from player 1
        // it wraps to 0 and returns true. With playerCount 1 it always returns true.
        if (state.currentPlayer < state.playerCount - 1) {
            state.currentPlayer++;
            return false;
        } else {
            state.currentPlayer = 0;
            return true;
        }
    }

    /**
     * Outside mode 3 a round fills the opponent times, advances the event, rebuilds the totals and
     * ranks the finished event, and after the third event also ranks totals in table 3. Mode 3
     * only ranks the current event's table and does not advance the event. Screen 11 follows when
     * any player entered a table, otherwise screen 4.
     */
    public final void finishRound() throws IOException {
        boolean recorded = false;
        if (state.gameMode != 3) {
            fillRoundTimes();
            state.event++;
            recorded = updateTotals();
            // After the third event, event equals 3, which is also the index of the totals table.
            if (state.event == 3) recordRanking(state.event);
        } else
            recorded = recordRanking(state.event);
        for (int slot = 0; slot < state.slotCount; slot++) state.slotTurns[slot] = 0;

        state.currentPlayer = 0;
        if (recorded)
            setMenuScreen(11);
        else
            setMenuScreen(4);
    }

    /**
     * Times are in milliseconds; 0 means no time yet, which fillRoundTimes, updateTotals and
     * recordRanking all treat as absent.
     */
    public final void setTime(int slot, int event, int time) {
        state.slotTimes[slot][event] = time;
    }

    private final void fillRoundTimes() {
        // Only slots from playerCount upward that still have no time for this round get one, so
        // times already set through setTime are kept.
        for (int slot = state.playerCount; slot < state.slotCount; slot++)
            if (state.slotTimes[slot][state.event] == 0) {
                // The raw score is a base from difficultyScores[state.difficultyLevel] plus 40 per
                // nationStrengths step plus 0..200 of noise. Example: difficulty 1 and nation 0 in
                // round 0 give 600 + 400 + 0..200, so 1000..1200 before it becomes a time.
                int score = difficultyScores[state.difficultyLevel] + nationStrengths[state.slotNations[slot]][state.event] * 40 + randomInt(201);
                // Example in event 0: score 1150 gives column 3 and a 50% blend, (50 × 35000 + 50
                // × 35500) / 100 = 35250 ms.
                state.slotTimes[slot][state.event] = mapTimeScore(0, state.event, score);
            }

    }

    /**
     * Totals are rebuilt from zero over every finished event rather than added to, so calling it
     * again gives the same sums.
     */
    private final boolean updateTotals() {
        for (int slot = 0; slot < state.slotCount; slot++) {
            state.slotTotals[slot] = 0;
            for (int event = 0; event < state.event; event++) {
                int points = 0;
                int score;
                // Mode 1 turns each stored time back into points from 1 to 1400; a missing time
                // counts as nothing.
                if (state.slotTimes[slot][event] != 0 && (score = mapTimeScore(1, event, state.slotTimes[slot][event])) > 0) points = score;
                state.slotTotals[slot] += points;
            }

        }

        // event has already been advanced by finishRound, so event - 1 is the round that just
        // ended.
        return recordRanking(state.event - 1);
    }

    /**
     * Tables 0..2 rank lower times first and table 3 ranks higher totals first. An entry equal to
     * an existing one goes below it, because the search only stops on a strictly worse value or an
     * empty row.
     */
    private final boolean recordRanking(int table) {
        boolean recorded = false;
        // Only slots below playerCount are entered into the tables; the other slots only compete
        // in the rounds.
        for (int slot = 0; slot < state.playerCount; slot++) {
            int value = 0;
            if (table == 3)
                value = state.slotTotals[slot];
            else
                value = state.slotTimes[slot][table];
            // A player with no time or total for this table is not ranked.
            if (value == 0) continue;
            int row;
            for (row = 0; row < 10; row++) {
                if (table == 3) {
                    if (state.tableValues[table][row] < value || state.tableValues[table][row] == 0) break;
                    continue;
                }
                if (state.tableValues[table][row] > value || state.tableValues[table][row] == 0) break;
            }

            // Worse than all ten rows: nothing changes for this player.
            if (row >= 10) continue;
            // Shifts the rows below the insertion point down by one, so the old row 9 is dropped.
            for (int below = 9; below > row; below--) {
                state.tableValues[table][below] = state.tableValues[table][below - 1];
                state.tableNewEntries[table][below] = state.tableNewEntries[table][below - 1];
                state.tableNames[table][below] = state.tableNames[table][below - 1];
            }

            state.tableValues[table][row] = value;
            state.tableNewEntries[table][row] = true;
            // A separate String is stored, so renaming a slot later does not change the table.
            state.tableNames[table][row] = new String(state.slotNames[slot]);
            recorded = true;
        }

        return recorded;
    }

    // Mode 0 turns a score (0..1400) into a time, any other mode turns a time back into a score.
    private static final int mapTimeScore(int mode, int event, int value) {
        // One row per event; its 15 columns rise from the time for 1400 points to the time for 0
        // points, in steps of 100 points.
        int times[][] = {
                {34000, 34500, 35000, 35500, 36000, 37000, 38000, 39000, 40000, 42000, 44000, 46000, 48000, 50000, 63000},
                {65000, 69000, 73000, 77000, 81000, 85000, 90000, 95000, 100000, 105000, 110000, 120000, 140000, 160000, 180000},
                {70000, 72000, 75000, 78000, 81000, 84000, 88000, 92000, 97000, 101000, 105000, 110000, 115000, 125000, 150000}
        };
        if (mode == 0) {
            if (value <= 0)
                value = 0;
            else if (value >= 1400) value = 1400;
            // Example: value 1150 gives column 14 - 11 = 3, and 1150 % 100 = 50 weights column 2
            // and column 3 equally.
            int column = 14 - value / 100;
            int time;
            // That column holds the time of the score rounded down to the hundred, and the column
            // before it the next hundred up. A score of 1400 maps straight to the fastest column,
            // which keeps column - 1 from reaching index -1 when column is 0.
            if (value >= 1400)
                time = times[event][0];
            else
                time = ((value % 100) * times[event][column - 1] + (100 - (value % 100)) * times[event][column]) / 100;
            return time;
        }
        // Reverse lookup: a time at or under the fastest entry scores 1400, and one at or over the
        // slowest scores 1.
        if (value <= times[event][0])
            return 1400;
        if (value >= times[event][14]) return 1;
        // Example in event 0: 35250 lies in column 2 (35000 < 35250 ≤ 35500), span 500, fraction
        // (35500 - 35250) × 100 / 500 = 50, result 50 + 11 × 100 = 1150, the inverse of the mode 0
        // example.
        for (int column = 0; column < 14; column++)
            if (value > times[event][column] && value <= times[event][column + 1]) {
                int span = times[event][column + 1] - times[event][column];
                int fraction = (times[event][column + 1] - value) * 100 / span;
                return fraction + (13 - column) * 100;
            }

        return 0;
    }

    /**
     * Table 3 holds points and is printed as a plain number; in the time tables 0 is shown as
     * "---".
     */
    public static final String formatTime(int table, int time) {
        if (table == 3) return Integer.toString(time);
        if (time == 0) return "---";
        int minutes = time / 60000;
        // time is in milliseconds: minutes, tens of seconds, seconds, tenths, hundredths. Example:
        // 65430 gives "1:05.43" in table 0 and "1:05.4" in the others.
        int tensOfSeconds = (time / 10000) % 6;
        int seconds = (time / 1000) % 10;
        int tenths = (time / 100) % 10;
        int hundredths = (time / 10) % 10;
        String text;
        if (table == 0)
            text = (new StringBuffer()).append(minutes).append(":").append(tensOfSeconds).append(seconds).append(".").append(tenths).append(hundredths).toString();
        else
            text = (new StringBuffer()).append(minutes).append(":").append(tensOfSeconds).append(seconds).append(".").append(tenths).toString();
        return text;
    }

    /**
     * Fixed virtual width; the layout, the HUD and the hard-coded indicator coordinates all assume
     * it.
     */
    public final int getWidth() {
        return 96;
    }

    /**
     * Fixed virtual height, matching the 80 stored in screenHeight.
     */
    public final int getHeight() {
        return 80;
    }

    /**
     * Setting progress to 0 makes paint draw the loading bar. The label sits centred just above
     * the middle of the play area, and the runnable runs on its own thread.
     */
    public final void showLoading(Runnable runnable) {
        progress = 0;
        loadingLabel = new TextLabel(smallFont, 0, 0, 0, 0xffffff, 0, 0);
        loadingLabel.setTextAndFit(getString(97));
        loadingLabel.setPosition((getWidth() - loadingLabel.width >> 1), (getPlayHeight() >> 1) - loadingLabel.height - 1);
        new Thread(runnable).start();
        repaintNeeded = true;
    }

    /**
     * At 100 or more the label is dropped and paint goes back to the current screen.
     */
    public final void setProgress(int percent) {
        progress = percent;
        repaintNeeded = true;
        if (progress >= 100) loadingLabel = null;
    }

    public final void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getPlayHeight());
        // One read of the field, as the loader thread may null it at any moment.
        TextLabel label = loadingLabel;
        if (label != null) label.paint(graphics);
        // The outline is 52 pixels wide and its inside 50, so progress / 2 pixels get the first
        // colour and the rest the second; 60% gives 30 and 20 pixels.
        int barX = getWidth() - 52 >> 1;
        int barY = (getPlayHeight() >> 1) + 1;
        graphics.setColor(9738670);
        graphics.drawRect(barX, barY, 51, 7);
        barX++;
        barY++;
        int fill = progress >> 1;
        if (fill > 0) {
            graphics.setColor(15637760);
            graphics.fillRect(barX, barY, fill, 6);
        }
        barX += fill;
        fill = 50 - fill;
        if (fill > 0) {
            graphics.setColor(5658198);
            graphics.fillRect(barX, barY, fill, 6);
        }
    }

    /**
     * Starts the loop in run on a new thread; calling it twice would start a second loop sharing
     * the same fields.
     */
    public final void startThread() {
        phase = 1;
        new Thread(this).start();
    }

    /**
     * Loops until phase reaches 2, sleeping 10 ms per pass, and only idles while paused.
     */
    public final void run() {
        while (true) {
            if (paused) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
                continue;
            }
            try {
                // The current screen gets onTick on every pass, not only once. Keys reach the screen
                // from the event thread, so each waits for the other to finish with it.
                if (!paused && isShown() && screen != null) synchronized (this) {
                    screen.onTick();
                }
                // Repaints only when repaintNeeded is set, and serviceRepaints waits for paint to
                // finish before the next tick.
                if (phase < 2) {
                    if (!paused && isShown() && repaintNeeded) {
                        repaint();
                        serviceRepaints();
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
                // Reached only when phase is 2 or more.
                midlet.quit();
                return;
            } catch (Exception exception) {
                // The midlet is asked to quit, but the loop is not left here and keeps running
                // until it returns.
                exception.printStackTrace();
                midlet.quit();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                midlet.quit();
            }
        }
    }

    /**
     * A white bar at the bottom of the screen holding the two soft key labels; its height is that
     * of the left label after fitting empty text, so the bar stays flush with the bottom edge.
     */
    public final void initHud() {
        hud = new LayoutPanel(this);
        hud.borderFlags = 1;
        hud.fillColor = 0xffffff;
        leftSoftKeyLabel = new TextLabel(smallFont, 0, 0, 0, 0, 0, 0);
        leftSoftKeyLabel.setAnchor(9);
        leftSoftKeyLabel.setTextAndFit(null);
        hud.addFirst(leftSoftKeyLabel);
        rightSoftKeyLabel = new TextLabel(smallFont, 0, 0, 0, 0, 0, 0);
        rightSoftKeyLabel.setAnchor(11);
        rightSoftKeyLabel.setTextAndFit(null);
        hud.addFirst(rightSoftKeyLabel);
        hud.setSize(getWidth(), leftSoftKeyLabel.height);
        hud.setPosition(0, getHeight() - hud.height);
    }

    /**
     * The stored ids also decide in drawIndicators whether a corner mark blinks.
     */
    public final void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
        hudDirty = true;
        leftSoftKeyLabel.setTextAndFit(left);
        rightSoftKeyLabel.setTextAndFit(right);
    }

    /**
     * The action is delivered inside the canvas lock, the same one run holds during onTick, so a
     * key press never lands in the middle of a tick.
     */
    protected final void keyPressed(int keyCode) {
        if (paused) return;
        int action;
        if ((action = keyToAction(keyCode)) != 0)
            try {
                synchronized (this) {
                    pressKey(action);
                }
            } catch (Exception exception) {
                midlet.quit();
            }
    }

    protected final void keyReleased(int keyCode) {
        if (paused) return;
        int action;
        if ((action = keyToAction(keyCode)) != 0)
            try {
                releaseKey(action);
            } catch (Exception exception) {
                midlet.quit();
            }
    }

    // A key code mapping overrides the game action mapping.
    private final int keyToAction(int keyCode) {
        int action = 0;
        switch (getGameAction(keyCode)) {
            case LEFT:
                action = 0x1000;
                break;

            case UP:
                action = 0x4000;
                break;

            case RIGHT:
                action = 0x2000;
                break;

            case DOWN:
                action = 0x8000;
                break;

            case FIRE:
                action = 0x10000;
                break;
        }
        switch (keyCode) {
            case KEY_NUM0:
                action = 1;
                break;

            case KEY_NUM1:
                action = 2;
                break;

            case KEY_NUM2:
                action = 0x4004;
                break;

            case KEY_NUM3:
                action = 8;
                break;

            case KEY_NUM4:
                action = 0x1010;
                break;

            case KEY_NUM5:
                action = 0x10020;
                break;

            case KEY_NUM6:
                action = 0x2040;
                break;

            case KEY_NUM7:
                action = 0x80;
                break;

            case KEY_NUM8:
                action = 0x8100;
                break;

            case KEY_NUM9:
                action = 0x200;
                break;

            case KEY_STAR:
                action = 0x400;
                break;

            case KEY_POUND:
                action = 0x800;
                break;

            case -6:
                action = 0x200000;
                break;

            case -7:
                action = 0x400000;
                break;
        }
        return action;
    }

    private final void pressKey(int action) throws IOException {
        // Splits the action into its low 12 bits and the rest; KEY_NUM5 (0x10020) arrives as 0x20
        // together with 0x10000.
        if (screen != null) screen.onKeyPressed(action & 0xfff, action & 0xfffff000);
    }

    private final void releaseKey(int action) throws IOException {
        if (screen != null) screen.onKeyReleased(action & 0xfff, action & 0xfffff000);
    }

    // Blinking soft key marks in the bottom corners.
    private final void drawIndicators(Graphics graphics) {
        // Once menuScreen is 0, the marks stay enabled from then on.
        if (menuScreen == 0) ready = true;
        if (!ready) return;
        // Eight paint calls make one cycle. The left mark shows in phases 2..7, and the right one
        // in all but phases 4 and 5.
        blinkPhase++;
        if (blinkPhase > 7) blinkPhase = 0;
        // The clip is set here because paint may have left it on the HUD strip or not set it at
        // all.
        graphics.setClip(0, 0, 95, 63);
        // The left mark is a green tick on black in the bottom left corner.
        if (leftSoftKey == 94 && (blinkPhase & 6) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 57, 6, 6);
            graphics.setColor(0, 255, 0);
            graphics.drawLine(6, 57, 3, 62);
            graphics.drawLine(1, 60, 3, 62);
        }
        if ((rightSoftKey == 93 || rightSoftKey == 14) && (blinkPhase & 6) != 4) {
            // Outside screen 6 the right mark is a cross; on screen 6 it is an arrow.
            if (menuScreen != 6) {
                graphics.setColor(0);
                graphics.fillRect(89, 57, 6, 6);
                graphics.setColor(255, 0, 0);
                graphics.drawLine(89, 57, 94, 62);
                graphics.drawLine(95, 57, 89, 62);
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(89, 57, 6, 6);
            graphics.setColor(255, 160, 0);
            graphics.drawLine(89, 60, 94, 60);
            graphics.drawLine(91, 58, 89, 60);
            graphics.drawLine(91, 62, 89, 60);
        }
    }

    /**
     * The screen is redrawn only when repaintNeeded is set, first clipped to the play area, but
     * the blinking marks are drawn on every call.
     */
    public final void paint(Graphics graphics) {
        if (repaintNeeded) {
            graphics.setClip(0, 0, getWidth(), getHeight() - hud.height);
            repaintNeeded = false;
            if (progress < 100) {
                drawLoadingScreen(graphics);
            } else {
                if (screen != null) screen.paint(graphics);
                graphics.setClip(0, getHeight() - hud.height, getWidth(), hud.height);
                // The HUD is redrawn only after setSoftKeys or resume marks it dirty.
                if (hud != null && hudDirty) {
                    hud.paint(graphics);
                    hudDirty = false;
                }
            }
        }
        drawIndicators(graphics);
    }

    /**
     * Opening with create set to false throws when the store does not exist; that is caught, so
     * the result is false. Record 1 holds the whole state, and loaded becomes true either way.
     */
    public final boolean loadGame() throws IOException {
        boolean found = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveSlot, false);
            if (store != null) {
                byte data[] = new byte[store.getRecordSize(1)];
                store.getRecord(1, data, 0);
                // An IOException from readState passes to the caller, after the finally block
                // closes the store.
                state.readState(new DataInputStream(new ByteArrayInputStream(data)));
                found = true;
            }
        } catch (RecordStoreException ignored) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
        loaded = true;
        return found;
    }

    /**
     * With fresh set, the store is deleted and recreated, so addRecord gives record 1 in the new
     * store; otherwise record 1 is overwritten in place. Any RecordStoreException leaves the
     * result false.
     */
    public final boolean saveGame(boolean fresh) throws IOException {
        boolean saved = false;
        RecordStore store = null;
        try {
            if (fresh) try {
                RecordStore.deleteRecordStore(saveSlot);
            } catch (RecordStoreException ignored) {
            }
            store = RecordStore.openRecordStore(saveSlot, fresh);
            if (store != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                state.writeState(new DataOutputStream(bytes));
                byte data[] = bytes.toByteArray();
                if (fresh)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
                saved = true;
            }
        } catch (RecordStoreException ignored) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
        return saved;
    }

    /**
     * Pack layout: an int count, an int total length and count start offsets measured from the
     * start of the file. An entry runs to the next start, and the last one to the total length.
     * Example: count 3 makes the header 20 bytes, so an entry starting at 120 is reached by
     * skipping 100 bytes.
     */
    public static final byte[] readResource(int nameId, int entry) throws IOException {
        String name = getString(nameId);
        DataInputStream input = new DataInputStream(name.getClass().getResourceAsStream(name));
        int count = input.readInt();
        // An entry index beyond the count gives an IOException.
        if (entry >= count) throw new IOException();
        int length = input.readInt();
        int starts[] = new int[count + 1];
        for (int e = 0; e < count; e++)
            starts[e] = input.readInt();

        starts[count] = length;
        input.skipBytes(starts[entry] - (8 + count * 4));
        byte data[] = new byte[starts[entry + 1] - starts[entry]];
        input.readFully(data);
        input.close();
        return data;
    }

    public static final Image loadImage(int nameId, int entry) throws IOException {
        byte data[] = readResource(nameId, entry);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The image data and the palette data come from two pack entries, possibly in different files.
     */
    public static final Image loadMaskedImage(int nameId, int entry, int paletteNameId, int paletteEntry) throws IOException {
        return combineImage(readResource(nameId, entry), readResource(paletteNameId, paletteEntry));
    }

    public static final Image combineImage(byte png[], byte palette[]) throws IOException {
        return stripPaletteChunks(new DataInputStream(new ByteArrayInputStream(png)), palette);
    }

    // Copies the PNG header, inserts the given palette data and keeps every following chunk except PLTE.
    public static final Image stripPaletteChunks(DataInputStream input, byte palette[]) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The 8-byte PNG signature plus the IHDR chunk (4 length, 4 type, 13 data, 4 CRC) make 33
        // bytes, and the palette bytes are written verbatim straight after them.
        byte header[] = new byte[33];
        input.read(header);
        output.write(header);
        output.write(palette);
        try {
            do {
                int length = input.readInt();
                // A chunk after its length field is type (4) + data (length) + CRC (4) = length + 8
                // bytes.
                byte rest[] = new byte[length + 8];
                // At the end of the stream readInt throws an EOFException, which is an IOException
                // and is caught below, ending the loop.
                input.read(rest);
                ByteArrayOutputStream chunkBytes = new ByteArrayOutputStream(rest.length + 4);
                new DataOutputStream(chunkBytes).writeInt(length);
                chunkBytes.write(rest);
                byte chunk[] = chunkBytes.toByteArray();
                // Bytes 4..7 of a chunk are its type, so only chunks typed PLTE are left out.
                if (chunk[4] != 'P' || chunk[5] != 'L' || chunk[6] != 'T' || chunk[7] != 'E')
                    output.write(chunk);
            } while (true);
        } catch (IOException end) {
        }
        byte png[] = output.toByteArray();
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Only event 1 from the current Sound clears soundState; events from released Sound objects
     * fail the identity check.
     */
    public final void soundStateChanged(Sound source, int event) {
        if (source == sound && event == 1) soundState = 0;
    }

    /**
     * Reads the clip from the pack named by string 101, once per index until releaseSounds clears
     * the cache.
     */
    public final void ensureSoundLoaded(int index) throws IOException {
        System.out.println(index);
        if (index > 5) return;
        if (index >= 0 && index < 18 && sounds[index] == null)
            sounds[index] = readResource(101, index);
    }

    /**
     * A new Sound is built only when the clip changes; the same clip is replayed on the existing
     * object. The count passed to play is repeats + 1, so -1 gives 0 and 1 gives 2.
     */
    public final void playSound(int index, int repeats) {
        if (index > 5) return;
        // No sound plays while state.soundOff is set; any failure in the sound calls is ignored.
        if (state.soundOff || index == -1) return;
        try {
            if (sounds[index] == null) return;
            if (soundIndex != index) {
                if (sound != null) {
                    sound.stop();
                    sound.release();
                    sound = null;
                    soundIndex = -1;
                }
                sound = new Sound(sounds[index], 1);
                sound.init(sounds[index], 1);
                sound.setSoundListener(this);
                soundIndex = index;
            }
            sound.play(repeats + 1);
            soundState = 1;
        } catch (Exception exception) {
        }
    }

    /**
     * A clip is remembered only while soundState says it is playing.
     */
    public final void pauseSound() {
        if (soundState == 1)
            savedSoundIndex = soundIndex;
        else
            savedSoundIndex = -1;
        stopSound();
    }

    /**
     * After a 500 ms wait, clip 1 is replayed with repeats -1 and any other clip with 1.
     */
    public final void resumeSound() {
        stopSound();
        try {
            Thread.sleep(500L);
            switch (savedSoundIndex) {
                case -1:
                    return;

                case 1:
                    playSound(savedSoundIndex, -1);
                    return;

                default:
                    playSound(savedSoundIndex, 1);
                    return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Clears soundIndex and soundState too, so the next playSound builds a fresh Sound.
     */
    public final void stopSound() {
        try {
            if (sound != null) {
                sound.stop();
                sound.release();
                sound = null;
                soundIndex = -1;
                soundState = 0;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Drops every cached clip; ensureSoundLoaded reads them again when needed.
     */
    public final void releaseSounds() {
        stopSound();
        for (int index = 0; index < 18; index++)
            sounds[index] = null;
    }

    public final void loadStringTable() throws IOException {
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/Z"));
            // The leading int counts itself, so 4 is taken off. Any failure leaves stringTable as
            // it was.
            stringTable = new byte[input.readInt() - 4];
            input.readFully(stringTable);
            input.close();
        } catch (Exception exception) {
        }
    }

    // Long strings get a " -" break inserted into words running past 13 characters.
    public static final String getString(int id) {
        // The table starts with big-endian 16-bit offsets into stringTable itself; entry id runs
        // up to the start of entry id+1.
        int start = stringTable[id * 2] << 8 & 0xff00 | stringTable[id * 2 + 1] & 0xff;
        int end = stringTable[id * 2 + 2] << 8 & 0xff00 | stringTable[id * 2 + 3] & 0xff;
        // Strings under 50 bytes are returned as they are, converted with the platform's default
        // encoding.
        if (end - start < 50) return new String(stringTable, start, end - start);
        // Twice the source length is enough room, since at most two bytes are inserted per 14
        // source bytes.
        byte text[] = new byte[2 * (end - start)];
        int length = 0;
        int run = 0;
        for (int at = start; at < end; at++) {
            if (stringTable[at] == ' ')
                run = 0;
            else
                run++;
            // Example: a 20-letter word comes out as 13 letters, " -", then the last 7; the count
            // restarts after each break.
            if (run > 13) {
                // A comma or period at that point resets the count without inserting a break.
                if (stringTable[at] != ',' && stringTable[at] != '.') {
                    text[length] = ' ';
                    length++;
                    text[length] = '-';
                    length++;
                }
                run = 0;
            }
            text[length] = stringTable[at];
            length++;
        }

        return new String(text, 0, length);
    }
}
