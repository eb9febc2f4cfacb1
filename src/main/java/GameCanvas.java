import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    private static final String saveSlot = "torino.dat";
    private static byte resourceData[];
    private Random random;
    private static final int delays[] = {400, 600, 800};
    public static final int offsets[][] = {{10, 6, 8}, {6, 6, 9}, {5, 8, 4}, {5, 6, 7}, {7, 10, 4}, {2, 3, 10}, {8, 6, 6}, {9, 2, 3}, {4, 3, 4}, {3, 5, 4}, {8, 7, 7}};
    public final Torino midlet;
    private byte[][] sounds;
    private Sound sound;
    private TextLabel loadingLabel, topLabel, bottomLabel;
    private LayoutPanel hud;
    public GameState state;
    private LayoutPanel screen;
    public Font smallFont, largeFont;
    public static int screenHeight, screenWidth;
    private int screenId;
    private byte blinkPhase;
    private int savedSoundIndex;
    private boolean paused, hudDirty, ready;
    public int phase, rowOffset, progress;
    public int mode,
            cursorX, cursorY, soundState, soundIndex;
    public boolean loaded, repaintNeeded;
    boolean busy;

    public GameCanvas(Torino torino, Display display) {
        screenId = -1;
        blinkPhase = 0;
        ready = false;
        random = new Random();
        phase = 0;
        paused = false;
        repaintNeeded = true;
        busy = false;
        progress = 100;
        hudDirty = true;
        cursorX = -1;
        cursorY = -1;
        sounds = new byte[18][];
        soundState = 0;
        soundIndex = -1;
        sound = null;
        savedSoundIndex = -1;
        loaded = false;
        mode = -1;
        midlet = torino;
        screenHeight = getHeight();
        screenWidth = getWidth();
        try {
            state = new GameState();
            smallFont = Font.getFont(64, 0, 8);
            largeFont = Font.getFont(64, 0, 16);
            state.gameMode = 0;
            state.event = -1;
            state.runUnderWay = false;
            resetTable();
            // Slots start named "1UP" to "4UP".
            for (int i = 0; i < 4; i++) state.slotNames[i] = (new StringBuffer()).append(Integer.toString(i + 1)).append("UP").toString();

            state.soundOff = false;
            state.skipInstructions = false;
            state.difficultyLevel = 1;
            loadResourceTable();
            initHud();
            setScreen(1);
        } catch (IOException ioexception) {
            // A failure here leaves the canvas without a HUD or screen.
            return;
        }
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    public final void pause() {
        // The guard keeps a second pause from overwriting the saved sound with -1, because the
        // first pause has already stopped it.
        if (!paused) {
            paused = true;
            if (screen != null && screenId == 2) ((GameScreen) screen).pause();
            pauseSound();
        }
    }

    public final void resume() {
        paused = false;
        repaintNeeded = true;
        hudDirty = true;
        resumeSound();
    }

    public final int randomInt(int i) {
        // A bound of zero or below gives 0.
        return i > 0 ? Math.abs(random.nextInt()) % i : 0;
    }

    public final int getPlayHeight() {
        return hud != null ? getHeight() - hud.height : getHeight();
    }

    public static final int getTimeMillis() {
        // The value wraps once it passes the int range, so intervals should be found by
        // subtraction rather than by comparing values.
        return (int) System.currentTimeMillis();
    }

    public final void resetTable() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j <= 3; j++) {
                state.tableNames[j][i] = "---";
                state.tableValues[j][i] = 0;
                state.tableNewEntries[j][i] = false;
            }
        }
    }

    public final void startGame() throws IOException {
        if (!loadGame()) saveGame(true);
        // A missing save is first written as a fresh store; then phase 10 is taken when a run
        // or a championship is under way, otherwise phase 0.
        if (state.runUnderWay || state.inChampionship)
            setPhase(10);
        else
            setPhase(0);
    }

    public final void setScreen(int id) throws IOException {
        if (screen != null) {
            // The old screen is closed before its replacement is built. An unknown id leaves no
            // screen, while screenId still takes the new value.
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

    public final void setPhase(int i) throws IOException {
        // HighScoreScreen must be current before the cast, so any other screen is replaced first.
        if (screenId != 0) setScreen(0);
        ((HighScoreScreen) screen).setScreen(i);
    }

    public final void resetRound() {
        state.slotCount = 4;
        // When a championship is under way (inChampionship) the per-slot times, totals and turns are kept.
        if (!state.inChampionship) {
            state.event = 0;
            state.currentPlayer = 0;
            for (int i = 0; i < state.slotCount; i++) {
                for (int j = 0; j < 3; j++) state.slotTimes[i][j] = 0;

                state.slotTotals[i] = 0;
                state.slotTurns[i] = 0;
            }
        }
    }

    public final void pickTargets() throws IOException {
        for (int i = state.playerCount; i < state.slotCount; i++) {
            // Each slot from playerCount gets an offsets row not used by any lower slot. There are 11
            // rows, so this only ends while slotCount is at most 11; resetRound sets it to 4.
            do {
                boolean flag = false;
                state.slotNations[i] = randomInt(11);
                for (int j = 0; j < i; j++)
                    if (state.slotNations[i] == state.slotNations[j]) flag = true;

                if (!flag) {
                    state.slotNames[i] = getString(67 + state.slotNations[i]);
                    break;
                }
            } while (true);
        }

        state.currentPlayer = 0;
        state.inChampionship = true;
        setPhase(5);
    }

    public final boolean advanceTurn() throws IOException {
        // Returns true once every slot below playerCount has had its turn and the turn index has
        // wrapped to 0.
        state.slotTurns[state.currentPlayer]++;
        if (state.currentPlayer < state.playerCount - 1) {
            state.currentPlayer++;
            return false;
        } else {
            state.currentPlayer = 0;
            return true;
        }
    }

    public final void finishRound() throws IOException {
        boolean flag = false;
        if (state.gameMode != 3) {
            fillRoundTimes();
            state.event++;
            flag = updateTotals();
            if (state.event == 3) recordRanking(state.event);
        } else
            flag = recordRanking(state.event);
        for (int i = 0; i < state.slotCount; i++) state.slotTurns[i] = 0;

        state.currentPlayer = 0;
        if (flag)
            setPhase(11);
        else
            setPhase(4);
    }

    public final void setCell(int i, int j, int k) {
        state.slotTimes[i][j] = k;
    }

    private final void fillRoundTimes() {
        // Only slots from playerCount upward that still have no time for this round get one, so times
        // already set through setCell are kept.
        for (int i = state.playerCount; i < state.slotCount; i++)
            if (state.slotTimes[i][state.event] == 0) {
                // The raw score is a base from delays[state.difficultyLevel] plus 40 per offsets step plus
                // 0..200 of noise. Example: score 1 and offsets row 0 in round 0 give 600 + 400 +
                // 0..200, so 1000..1200 before it becomes a time.
                int j = delays[state.difficultyLevel] + offsets[state.slotNations[i]][state.event] * 40 + randomInt(201);
                int k = mapTimeScore(0, state.event, j);
                state.slotTimes[i][state.event] = k;
            }

    }

    private final boolean updateTotals() {
        for (int i = 0; i < state.slotCount; i++) {
            state.slotTotals[i] = 0;
            for (int j = 0; j < state.event; j++) {
                int k = 0;
                int l;
                // Each stored round time is turned back into a score, and these scores are summed
                // for the total table.
                if (state.slotTimes[i][j] != 0 && (l = mapTimeScore(1, j, state.slotTimes[i][j])) > 0) k = l;
                state.slotTotals[i] += k;
            }

        }

        // event has already been advanced by finishRound, so event - 1 is the round that just
        // ended.
        return recordRanking(state.event - 1);
    }

    private final boolean recordRanking(int i) {
        boolean flag = false;
        // Only slots below playerCount are entered into the tables; the other slots only compete in the
        // rounds.
        for (int j = 0; j < state.playerCount; j++) {
            int k = 0;
            // Table 3 holds totals, where higher ranks first; the other tables hold times, where
            // lower ranks first. A 0 marks an empty row, so a value of 0 is never recorded and an
            // empty row always takes the entry.
            if (i == 3)
                k = state.slotTotals[j];
            else
                k = state.slotTimes[j][i];
            if (k == 0) continue;
            int l;
            for (l = 0; l < 10; l++) {
                if (i == 3) {
                    if (state.tableValues[i][l] < k || state.tableValues[i][l] == 0) break;
                    continue;
                }
                if (state.tableValues[i][l] > k || state.tableValues[i][l] == 0) break;
            }

            // Entries that rank below all ten rows are dropped; an insertion pushes the tenth row
            // out.
            if (l >= 10) continue;
            for (int i1 = 9; i1 > l; i1--) {
                state.tableValues[i][i1] = state.tableValues[i][i1 - 1];
                state.tableNewEntries[i][i1] = state.tableNewEntries[i][i1 - 1];
                state.tableNames[i][i1] = state.tableNames[i][i1 - 1];
            }

            state.tableValues[i][l] = k;
            state.tableNewEntries[i][l] = true;
            state.tableNames[i][l] = new String(state.slotNames[j]);
            flag = true;
        }

        return flag;
    }

    // Mode 0 turns a score (0..1400) into a time, any other mode turns a time back into a score.
    private static final int mapTimeScore(int i, int j, int k) {
        int ai[][] = {
                {34000, 34500, 35000, 35500, 36000, 37000, 38000, 39000, 40000, 42000, 44000, 46000, 48000, 50000, 63000},
                {65000, 69000, 73000, 77000, 81000, 85000, 90000, 95000, 100000, 105000, 110000, 120000, 140000, 160000, 180000},
                {70000, 72000, 75000, 78000, 81000, 84000, 88000, 92000, 97000, 101000, 105000, 110000, 115000, 125000, 150000}
        };
        if (i == 0) {
            if (k <= 0)
                k = 0;
            else if (k >= 1400) k = 1400;
            int l = 14 - k / 100;
            int i1;
            // Column l holds the time of score k rounded down to the hundred, and column l-1 the
            // next hundred up. A score of 1400 maps straight to the fastest column, which keeps
            // l-1 from reaching index -1 when l is 0.
            if (k >= 1400)
                i1 = ai[j][0];
            else
                i1 = ((k % 100) * ai[j][l - 1] + (100 - (k % 100)) * ai[j][l]) / 100;
            return i1;
        }
        // Times at or below the fastest column clamp to 1400 and times at or above the slowest
        // clamp to 1, so the reverse mode never yields 0 for a positive time.
        if (k <= ai[j][0])
            return 1400;
        if (k >= ai[j][14]) return 1;
        for (int j1 = 0; j1 < 14; j1++)
            if (k > ai[j][j1] && k <= ai[j][j1 + 1]) {
                int k1 = ai[j][j1 + 1] - ai[j][j1];
                int l1 = (ai[j][j1 + 1] - k) * 100 / k1;
                return l1 + (13 - j1) * 100;
            }

        return 0;
    }

    public static final String formatTime(int i, int j) {
        // Table 3 holds totals, which are shown as plain numbers.
        if (i == 3) return Integer.toString(j);
        if (j == 0) return "---";
        int k = j / 60000;
        // j is in milliseconds: minutes, tens of seconds, seconds, tenths, hundredths. Example:
        // 65430 gives "1:05.43" in table 0 and "1:05.4" in the others.
        int l = (j / 10000) % 6;
        int i1 = (j / 1000) % 10;
        int j1 = (j / 100) % 10;
        int k1 = (j / 10) % 10;
        String s1;
        if (i == 0)
            s1 = (new StringBuffer()).append(k).append(":").append(l).append(i1).append(".").append(j1).append(k1).toString();
        else
            s1 = (new StringBuffer()).append(k).append(":").append(l).append(i1).append(".").append(j1).toString();
        return s1;
    }

    public final int getWidth() {
        // The canvas always reports a fixed 96 x 80 area, whatever the device screen.
        return 96;
    }

    public final int getHeight() {
        return 80;
    }

    public final void showLoading(Runnable runnable) {
        // The loader thread must bring setProgress to 100; until then paint shows only this
        // screen.
        progress = 0;
        loadingLabel = new TextLabel(smallFont, 0, 0, 0, 0xffffff, 0, 0);
        loadingLabel.setTextAndFit(getString(97));
        loadingLabel.setPosition((getWidth() - loadingLabel.width >> 1), (getPlayHeight() >> 1) - loadingLabel.height - 1);
        Thread thread = new Thread(runnable);
        thread.start();
        repaintNeeded = true;
    }

    public final void setProgress(int i) {
        progress = i;
        repaintNeeded = true;
        if (progress >= 100) loadingLabel = null;
    }

    public final void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getPlayHeight());
        // One read of the field, as the loader thread may null it at any moment.
        TextLabel label = loadingLabel;
        if (label != null) label.paint(graphics);
        int i = getWidth() - 52 >> 1;
        int j = (getPlayHeight() >> 1) + 1;
        graphics.setColor(9738670);
        graphics.drawRect(i, j, 51, 7);
        i++;
        j++;
        // progress 0..100 fills 0..50 pixels inside the 52-pixel frame. Example: 60 fills 30
        // pixels and leaves 20 in grey.
        int k = progress >> 1;
        if (k > 0) {
            graphics.setColor(15637760);
            graphics.fillRect(i, j, k, 6);
        }
        i += k;
        k = 50 - k;
        if (k > 0) {
            graphics.setColor(5658198);
            graphics.fillRect(i, j, k, 6);
        }
    }

    public final void startThread() {
        phase = 1;
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            // While paused, the loop only sleeps, and the screen gets no calls.
            if (paused) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException interruptedexception) {
                }
                continue;
            }
            try {
                // The current screen gets onOpen on every pass, not only once. Keys reach the screen
                // from the event thread, so each waits for the other to finish with it.
                if (!paused && isShown() && screen != null) synchronized (this) {
                    screen.onOpen();
                }
                // A phase of 2 or more ends the loop and quits the midlet.
                if (phase < 2) {
                    if (!paused && isShown() && repaintNeeded) {
                        repaint();
                        serviceRepaints();
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException interruptedexception1) {
                    }
                    continue;
                }
                midlet.quit();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                midlet.quit();
            } catch (OutOfMemoryError outofmemoryerror) {
                outofmemoryerror.printStackTrace();
                midlet.quit();
            }
        }
    }

    public final void initHud() {
        hud = new LayoutPanel(this);
        hud.borderFlags = 1;
        hud.fillColor = 0xffffff;
        topLabel = new TextLabel(smallFont, 0, 0, 0, 0, 0, 0);
        topLabel.setAnchor(9);
        topLabel.setTextAndFit((String) null);
        hud.addFirst(topLabel);
        bottomLabel = new TextLabel(smallFont, 0, 0, 0, 0, 0, 0);
        bottomLabel.setAnchor(11);
        bottomLabel.setTextAndFit((String) null);
        hud.addFirst(bottomLabel);
        // The HUD is one label high and sits at the bottom, so getPlayHeight is the screen height
        // less that.
        hud.setSize(getWidth(), topLabel.height);
        hud.setPosition(0, getHeight() - hud.height);
    }

    public final void setCursor(int i, int j) {
        cursorX = i;
        cursorY = j;
        hudDirty = true;
        topLabel.setTextKey(i);
        bottomLabel.setTextKey(j);
    }

    protected final void keyPressed(int i) {
        if (paused) return;
        int j;
        if ((j = keyToAction(i)) != 0)
            try {
                synchronized (this) {
                    pressKey(j);
                }
            } catch (Exception exception) {
                midlet.quit();
            }
    }

    protected final void keyReleased(int i) {
        if (paused) return;
        int j;
        if ((j = keyToAction(i)) != 0)
            try {
                releaseKey(j);
            } catch (Exception exception) {
                midlet.quit();
            }
    }

    // A key code mapping overrides the game action mapping.
    private final int keyToAction(int i) {
        int j = 0;
        switch (getGameAction(i)) {
            case 2:
                j = 0x1000;
                break;

            case 1:
                j = 0x4000;
                break;

            case 5:
                j = 0x2000;
                break;

            case 6:
                j = 0x8000;
                break;

            case 8:
                j = 0x10000;
                break;
        }
        // Keys 2, 4, 5, 6 and 8 carry both a digit bit and a direction or fire bit, so a screen
        // sees them both ways.
        switch (i) {
            case 48: // '0'
                j = 1;
                break;

            case 49: // '1'
                j = 2;
                break;

            case 50: // '2'
                j = 0x4004;
                break;

            case 51: // '3'
                j = 8;
                break;

            case 52: // '4'
                j = 0x1010;
                break;

            case 53: // '5'
                j = 0x10020;
                break;

            case 54: // '6'
                j = 0x2040;
                break;

            case 55: // '7'
                j = 0x80;
                break;

            case 56: // '8'
                j = 0x8100;
                break;

            case 57: // '9'
                j = 0x200;
                break;

            case 42: // '*'
                j = 0x400;
                break;

            case 35: // '#'
                j = 0x800;
                break;

            case -6:
                j = 0x200000;
                break;

            case -7:
                j = 0x400000;
                break;
        }
        return j;
    }

    private final void pressKey(int i) throws IOException {
        // The low 12 bits carry the digit, star and hash bits; the higher bits carry directions,
        // fire and the soft keys.
        if (screen != null) screen.onSelect(i & 0xfff, i & 0xfffff000);
    }

    private final void releaseKey(int i) throws IOException {
        if (screen != null) screen.onDrag(i & 0xfff, i & 0xfffff000);
    }

    // Blinking soft key marks in the bottom corners.
    private final void drawIndicators(Graphics graphics) {
        // Once mode is 0, the marks stay enabled from then on.
        if (mode == 0) ready = true;
        if (!ready) return;
        blinkPhase++;
        if (blinkPhase > 7) blinkPhase = 0;
        graphics.setClip(0, 0, 95, 63);
        // blinkPhase cycles 0..7. The left mark shows in phases 2..7 and the right mark is hidden
        // in phases 4 and 5.
        if (cursorX == 94 && (blinkPhase & 6) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 57, 6, 6);
            graphics.setColor(0, 255, 0);
            graphics.drawLine(6, 57, 3, 62);
            graphics.drawLine(1, 60, 3, 62);
        }
        if ((cursorY == 93 || cursorY == 14) && (blinkPhase & 6) != 4) {
            // Outside mode 6 the right mark is a cross; in mode 6 it is an arrow.
            if (mode != 6) {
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

    public final void paint(Graphics graphics) {
        // The screen and HUD are drawn only when a repaint was requested, but the soft key marks
        // are drawn on every paint call.
        if (repaintNeeded) {
            graphics.setClip(0, 0, getWidth(), getHeight() - hud.height);
            repaintNeeded = false;
            if (progress < 100) {
                drawLoadingScreen(graphics);
            } else {
                if (screen != null) screen.paint(graphics);
                graphics.setClip(0, getHeight() - hud.height, getWidth(), hud.height);
                // The HUD is redrawn only after setCursor or resume marks it dirty.
                if (hud != null && hudDirty) {
                    hud.paint(graphics);
                    hudDirty = false;
                }
            }
        }
        drawIndicators(graphics);
    }

    public final boolean loadGame() throws IOException {
        boolean flag = false;
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        RecordStore recordstore = null;
        try {
            // A missing store returns false; loaded is set either way.
            recordstore = RecordStore.openRecordStore(saveSlot, false);
            if (recordstore != null) {
                byte abyte0[] = new byte[recordstore.getRecordSize(1)];
                recordstore.getRecord(1, abyte0, 0);
                bytearrayinputstream = new ByteArrayInputStream(abyte0);
                datainputstream = new DataInputStream(bytearrayinputstream);
                state.readState(datainputstream);
                flag = true;
            }
        } catch (RecordStoreException recordstoreexception) {
        } finally {
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception1) {
            }
        }
        loaded = true;
        return flag;
    }

    public final boolean saveGame(boolean flag) throws IOException {
        boolean flag1 = false;
        RecordStore recordstore = null;
        DataOutputStream dataoutputstream = null;
        ByteArrayOutputStream byteoutputstream = null;
        try {
            // A fresh save deletes the store and adds the data as record 1 of a new store.
            // Otherwise record 1 of the existing store is overwritten, and a missing store makes
            // this return false.
            if (flag) try {
                RecordStore.deleteRecordStore(saveSlot);
            } catch (RecordStoreException recordstoreexception) {
            }
            recordstore = RecordStore.openRecordStore(saveSlot, flag);
            if (recordstore != null) {
                byteoutputstream = new ByteArrayOutputStream();
                dataoutputstream = new DataOutputStream(byteoutputstream);
                state.writeState(dataoutputstream);
                byte abyte0[] = byteoutputstream.toByteArray();
                if (flag)
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                else
                    recordstore.setRecord(1, abyte0, 0, abyte0.length);
                flag1 = true;
            }
        } catch (RecordStoreException recordstoreexception1) {
        } finally {
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception2) {
            }
        }
        return flag1;
    }

    public static final byte[] readResource(int i, int j) throws IOException {
        String s = null;
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        s = getString(i);
        // The lookup goes through String's class, so a name without a leading slash would resolve
        // under the java/lang package.
        inputstream = s.getClass().getResourceAsStream(s);
        int k = (datainputstream = new DataInputStream(inputstream)).readInt();
        // An index past the last entry is rejected before any offsets are read.
        if (j >= k) throw new IOException();
        int l = datainputstream.readInt();
        // Layout: entry count, total length, then one absolute start offset per entry. The total
        // length becomes the end of the last entry, and skipBytes subtracts the 8 + 4*count header
        // bytes already read.
        int ai[] = new int[k + 1];
        for (int i1 = 0; i1 < k; i1++)
            ai[i1] = datainputstream.readInt();

        ai[k] = l;
        datainputstream.skipBytes(ai[j] - (8 + k * 4));
        byte abyte0[] = new byte[ai[j + 1] - ai[j]];
        datainputstream.readFully(abyte0);
        datainputstream.close();
        return abyte0;
    }

    public static final Image loadImage(int i, int j) throws IOException {
        byte abyte0[] = null;
        Image image = null;
        abyte0 = readResource(i, j);
        image = Image.createImage(abyte0, 0, abyte0.length);
        return image;
    }

    public static final Image loadMaskedImage(int i, int j, int k, int l) throws IOException {
        byte abyte0[] = null;
        byte abyte1[] = null;
        Image image = null;
        abyte0 = readResource(i, j);
        abyte1 = readResource(k, l);
        image = combineImage(abyte0, abyte1);
        return image;
    }

    public static final Image combineImage(byte abyte0[], byte abyte1[]) throws IOException {
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        Image image = null;
        bytearrayinputstream = new ByteArrayInputStream(abyte0);
        datainputstream = new DataInputStream(bytearrayinputstream);
        image = stripPaletteChunks(datainputstream, abyte1);
        return image;
    }

    // Copies the PNG header, inserts the given palette data and keeps every following chunk except PLTE.
    public static final Image stripPaletteChunks(DataInputStream datainputstream, byte abyte0[]) throws IOException {
        byte abyte1[] = null;
        byte abyte2[] = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        Image image = null;
        bytearrayoutputstream = new ByteArrayOutputStream();
        // 33 bytes are the 8-byte PNG signature plus the whole IHDR chunk (4 length, 4 type, 13
        // data, 4 CRC).
        abyte1 = new byte[33];
        datainputstream.read(abyte1);
        bytearrayoutputstream.write(abyte1);
        bytearrayoutputstream.write(abyte0);
        try {
            do {
                int i = 0;
                byte abyte3[] = null;
                i = datainputstream.readInt();
                // A chunk after its length field is type (4) + data (i) + CRC (4) = i + 8 bytes.
                abyte2 = new byte[(i + 8 + 4) - 4];
                datainputstream.read(abyte2);
                ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream(abyte2.length + 4);
                DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
                dataoutputstream1.writeInt(i);
                bytearrayoutputstream1.write(abyte2);
                abyte3 = bytearrayoutputstream1.toByteArray();
                // Bytes 4..7 of the rebuilt chunk are its type; a chunk whose type is PLTE is left
                // out, since the given palette data has already been written.
                if (abyte3[4] != 80 || abyte3[5] != 76 || abyte3[6] != 84 || abyte3[7] != 69)
                    bytearrayoutputstream.write(abyte3);
            } while (true);
        } catch (IOException ioexception) {
        }
        abyte2 = bytearrayoutputstream.toByteArray();
        image = Image.createImage(abyte2, 0, abyte2.length);
        return image;
    }

    public final void soundStateChanged(Sound sound1, int i) {
        // Only events from the current clip count; event 1 clears the playing flag, so a clip that
        // has ended is not played again on resume.
        if (sound1 == sound && i == 1) soundState = 0;
    }

    public final void ensureSoundLoaded(int i) throws IOException {
        System.out.println(i);
        // Only sounds 0..5 are ever loaded, although the array has 18 entries.
        if (i > 5) return;
        if (i >= 0 && i < 18 && sounds[i] == null)
            sounds[i] = readResource(101, i);
    }

    public final void playSound(int i, int j) {
        if (i > 5) return;
        // No sound plays while state.soundOff is set; any failure in the sound calls is ignored.
        if (state.soundOff || i == -1) return;
        try {
            if (sounds[i] == null) return;
            // The Sound object is kept while the same index plays again and is only rebuilt when
            // the index changes.
            if (soundIndex != i) {
                if (sound != null) {
                    sound.stop();
                    sound.release();
                    sound = null;
                    soundIndex = -1;
                }
                sound = new Sound(sounds[i], 1);
                sound.init(sounds[i], 1);
                sound.setSoundListener(this);
                soundIndex = i;
            }
            sound.play(j + 1);
            soundState = 1;
        } catch (Exception exception) {
        }
    }

    public final void pauseSound() {
        if (soundState == 1)
            savedSoundIndex = soundIndex;
        else
            savedSoundIndex = -1;
        stopSound();
    }

    public final void resumeSound() {
        stopSound();
        try {
            // Blocks the caller for half a second before a stopped sound is played again.
            Thread.sleep(500L);
            switch (savedSoundIndex) {
                case -1:
                    return;

                // Sound 1 resumes through playSound(1, -1), which is play(0); other sounds resume
                // through play(2).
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

    public final void releaseSounds() {
        stopSound();
        for (int i = 0; i < 18; i++)
            sounds[i] = null;
    }

    public final void loadResourceTable() throws IOException {
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        try {
            inputstream = getClass().getResourceAsStream("/Z");
            // The leading int counts itself, so 4 is taken off. Any failure leaves resourceData as
            // it was.
            resourceData = new byte[(datainputstream = new DataInputStream(inputstream)).readInt() - 4];
            datainputstream.readFully(resourceData);
            datainputstream.close();
        } catch (Exception exception) {
        }
    }

    // Long strings get a " -" break inserted into words running past 13 characters.
    public static final String getString(int i) {
        // The table starts with big-endian 16-bit offsets into resourceData itself; entry i runs
        // up to the start of entry i+1.
        int j = resourceData[i * 2] << 8 & 0xff00 | resourceData[i * 2 + 1] & 0xff;
        int k = resourceData[i * 2 + 2] << 8 & 0xff00 | resourceData[i * 2 + 3] & 0xff;
        if (k - j < 50) return new String(resourceData, j, k - j);
        // Twice the length is enough because at most two bytes are added for every fourteen
        // copied.
        int l = 2 * (k - j);
        byte abyte0[] = new byte[l];
        int i1 = 0;
        int j1 = 0;
        for (int k1 = j; k1 < k; k1++) {
            if (resourceData[k1] == 32)
                j1 = 0;
            else
                j1++;
            // The count restarts at each space. Example: in a 20-letter word, " -" goes in before
            // the 14th letter; a comma or full stop in that place only restarts the count.
            if (j1 > 13) {
                if (resourceData[k1] != 44 && resourceData[k1] != 46) {
                    abyte0[i1] = 32;
                    i1++;
                    abyte0[i1] = 45;
                    i1++;
                }
                j1 = 0;
            }
            abyte0[i1] = resourceData[k1];
            i1++;
        }

        return new String(abyte0, 0, i1);
    }
}
