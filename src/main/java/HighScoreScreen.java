/*
 * Rebuilds the game's menu, result, table and text screens one numbered screen at a time, and
 * routes ticks and key presses by that number. setScreen picks the title, drops the previous
 * screen's widgets from mainPanel and calls a show method that adds new labels, rows and images
 * and sets the soft keys. onKeyPressed passes each key to a per-screen handler, which changes
 * gameState and then calls setScreen again or hands control to the host. Fields such as
 * focusIndex, scrollOffset and the widget references are filled by a show method and read by its
 * handler, so a handler relies on setScreen having built its screen first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel that builds one numbered screen at a time into mainPanel and routes keys by currentScreen.
 * The screen number also indexes titleTexts for the title text.
 */
public final class HighScoreScreen extends LayoutPanel
{
    /**
     * Read by setScreen's default branch, indexed by screen number. Screens 11 and 12 choose their
     * title in their own cases, so the zeros at those two positions are not read there.
     */
    private final static int[] titleTexts = new int[] {
            4,
            37,
            9,
            17,
            18,
            0,
            16,
            20,
            11,
            21,
            90,
            0,
            0,
            0,
            13,
            0,
            0,
            0,
            0,
            3,
    };

    /**
     * The shared state object taken from host.state. Every screen reads it and most key handlers
     * write to it.
     */
    private GameState gameState;
    /**
     * Stays -1 until the first setScreen call. setScreen reads it as the screen being left before
     * it stores the new number.
     */
    public int currentScreen = -1;
    /**
     * On menu lists this is the highlighted item. On the options screen it is the highlighted row,
     * with -1 for none. On screen 11 it is the page being shown.
     */
    private int focusIndex = 0;
    /**
     * A copy of the panel height taken in the constructor. setScreen and showTitle use it for
     * layout.
     */
    private int screenHeight;
    private int topMargin;
    /**
     * The y of the title label, and the base from which mainPanel's position is worked out.
     */
    private int contentY;
    /**
     * The number of table rows that showTables builds. It is never more than maxRows.
     */
    private int visibleRows;
    /**
     * The index of the first table entry in the top visible row. The scroll keys on screen 11 move
     * it.
     */
    private int scrollOffset;
    /**
     * The number of entries in one table page. showTables sets it to 10.
     */
    private int maxRows;
    /**
     * The scrolling text used by screens 7 and 8. handleKeyText turns its pages.
     */
    private PagedText pagedText;
    /**
     * Holds every widget of the current screen. setScreen clears it on each screen change;
     * titleLabel and menuBanner sit outside it.
     */
    private LayoutPanel mainPanel;

    /**
     * A direct child of this panel, so it survives mainPanel.clearChildren. setScreen only changes
     * its text and visibility.
     */
    private TextLabel titleLabel;
    /**
     * The number of labels that addLabel has stored in menuLabels. handleKeyDefault wraps focus
     * within 0 to menuCount - 1.
     */
    private int menuCount;
    private TextLabel[] menuLabels;
    private TextLabel nationLabel;
    private FrameAnimation nationFlag;
    /**
     * The bottom hint that several screens create. On screen 17, blinkHint turns its visibility on
     * and off.
     */
    private TextLabel hintLabel;
    /**
     * The up and down arrows beside the table. showPage shows each one only when there are more
     * entries in that direction.
     */
    private FrameAnimation upArrow;
    private FrameAnimation downArrow;
    private TextLabel pageLabel;
    /**
     * One value label and one name label per visible table row. Each array has visibleRows
     * entries, and showPage refills them.
     */
    private TextLabel[] valueLabels;
    private TextLabel[] nameLabels;
    private LayoutPanel rowsPanel;
    /**
     * The name being edited on screen 6. It is copied into slotNames only when the entry is
     * confirmed.
     */
    private String nameText;
    private TextLabel nameField;
    /**
     * The time of the last cursor blink toggle. It is -1 until the first tick after showNameEntry.
     */
    private int blinkTime;
    /**
     * The time of the last name-entry key. Once more than 1000 ms pass, updateCursor commits the
     * pending letter.
     */
    private int lastKeyTime;
    /**
     * The keypad bit whose letter is still being cycled. It is -1 when no letter is pending.
     */
    private int pendingKey;
    /**
     * The cursor's pixel offset from nameField's left edge. It is always recomputed from the font
     * width of nameText up to cursorPos.
     */
    private int cursorX;
    /**
     * The character index the next typed letter goes to.
     */
    private int cursorPos;
    /**
     * How many repeat presses of pendingKey there have been. It selects the letter within a
     * keypadChars row, modulo the row length.
     */
    private int keyRepeat;
    private boolean cursorVisible = false;
    private TextLabel playerLabel;
    private LayoutPanel nextEventPanel;
    /**
     * Text ids for the main menu. Their order gives the focus indexes that handleKeyMainMenu acts
     * on.
     */
    private final static int[] mainMenuItems = new int[] {
            19,
            21,
            12,
            13,
            11,
            14,
    };
    /**
     * The two items of screen 10. handleKeySavedGame treats focus 0 as continue and any other
     * focus as abandoning the game.
     */
    private final static int[] savedGameItems = new int[] {
            91,
            92,
    };
    /**
     * Screen 12 items outside mode 1 while event is below 3. They match focus 0 to 3 in
     * handleKeyGameMenu.
     */
    private final static int[] championshipMenuItems = new int[] {
            19,
            20,
            21,
            10,
    };

    /**
     * Screen 12 items outside mode 1 once event reaches 3. They match focus 0 to 2 in the event >=
     * 3 branch of handleKeyGameMenu.
     */
    private final static int[] championshipEndItems = new int[] {
            19,
            21,
            10,
    };

    /**
     * Screen 12 items in mode 1, added whatever the event.
     */
    private final static int[] practiceMenuItems = new int[] {
            19,
            20,
            21,
            22,
    };

    /**
     * The two items of screen 19. handleKeyGameKind maps focus 0 to mode 2 and focus 1 to mode 1.
     */
    private final static int[] gameKindItems = new int[] {
            6,
            5,
    };

    /**
     * The main menu banner image. It is added to this panel rather than to mainPanel, which is why
     * setScreen removes it by hand.
     */
    private FrameAnimation menuBanner;
    /**
     * True while the reset question is shown. handleKeyOptions then sends every key to the yes/no
     * choice and returns.
     */
    private boolean confirmingReset;
    /**
     * Starts false in showOptions, matching noLabel being created with the highlight style.
     */
    private boolean yesFocused;
    /**
     * Holds the four option rows. It is hidden while resetPanel is shown, and shown again when the
     * question closes.
     */
    private LayoutPanel optionsPanel;
    private TextLabel yesLabel;
    private TextLabel difficultyLabel;
    private TextLabel difficultyValue;
    private TextLabel soundLabel;
    private TextLabel soundValue;
    private TextLabel instructionsLabel;
    private TextLabel instructionsValue;
    private TextLabel resetLabel;
    private LayoutPanel resetPanel;
    private TextLabel noLabel;
    /**
     * The number of option rows, used to wrap focus. From row 0 the up key goes to row 3, and from
     * row 3 the down key goes to row 0.
     */
    private int optionCount;
    /**
     * showTitle sets it when the hint text is wider than the screen. blinkHint then leaves the
     * hint's visibility as it is.
     */
    boolean blinkDisabled = false;
    /**
     * A permutation of slot indexes that showResults and showStandings sort in place. It has room
     * for four slots.
     */
    private int[] order = new int[4];
    /**
     * The current page's entry arrays, fetched again by showPage on every call.
     */
    private int[] rowValues;
    private String[] rowNames;

    /**
     * Row n holds the letters of keypad digit n, and row 10 holds a space. keyRepeat cycles
     * through a row: three quick presses on row 2 give 'A', then 'B', then 'C', a fourth gives
     * '2', and a fifth wraps back to 'A'.
     */
    private final static char[][] keypadChars = {
            { '0' }, { '1', '.', '@', '?', '!', '-', ',', '&', ':', '\'' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
            { 'W', 'X', 'Y', 'Z', '9' }, { ' ' },
    };

    /**
     * Builds only the two lasting children, titleLabel and mainPanel. Each is added with addFirst,
     * and no screen content exists until setScreen is called. contentY works out to 3 here because
     * topMargin is 0.
     */
    public HighScoreScreen(GameCanvas host)
            throws IOException
    {
        super(host);
        setSize(GameCanvas.screenWidth, host.getPlayHeight());
        gameState = host.state;
        screenHeight = height;
        topMargin = 0;
        contentY = topMargin + 3;

        titleLabel = createLabel(0);
        titleLabel.style |= 8;
        titleLabel.setPosition(0, contentY);
        titleLabel.setAnchor(2);
        titleLabel.setTextAndFit(null);
        // Keeps the height produced by the fit above and widens the title to width - 4 so the
        // anchor can centre the text.
        titleLabel.setSize(width - 4, titleLabel.height);
        addFirst(titleLabel);

        mainPanel = new LayoutPanel(host);
        // A layoutMode value of 1 is what the list screens use for stacked rows. show methods that
        // place children by anchor set it back to 0.
        mainPanel.layoutMode = 1;
        addFirst(mainPanel);

        host.repaintNeeded = true;
    }

    /**
     * Kinds 0 and 2 and every other value differ only in text colour and in the last constructor
     * argument. Kind 1 takes the default branch. Kind 2's colour 0x9DACFD is the same colour the
     * focus code uses for a highlighted item, and 0x717AA7 is its plain colour.
     */
    public final TextLabel createLabel(int kind)
    {
        switch(kind) {
        case 0:
            return new TextLabel(host.smallFont, 0, 0, 0, 0x31A000, 0x383E5A, 0);

        case 2:
            return new TextLabel(host.smallFont, 0, 0, 0, 0x9DACFD, 0x383E5A, 2);

        default:
            break;
        }

        return new TextLabel(host.smallFont, 0, 0, 0, 0x717AA7, 0x383E5A, 0);
    }

    /**
     * Releases sounds, then drops every widget reference and removes all children. After this
     * titleLabel and mainPanel are null, so setScreen and the key handlers must not run on this
     * object again.
     */
    public final void onClose()
    {
        host.releaseSounds();
        clearRefs();
        titleLabel = null;
        menuLabels = null;
        mainPanel = null;
        clearChildren();
    }

    /**
     * Drops references only. The widgets are removed by mainPanel.clearChildren in setScreen or by
     * clearChildren in onClose.
     */
    private final void clearRefs()
    {
        valueLabels = null;
        nextEventPanel = null;
        nameLabels = null;
        nationLabel = null;
        difficultyLabel = null;
        difficultyValue = null;
        pageLabel = null;
        nationFlag = null;
        optionsPanel = null;
        hintLabel = null;
        noLabel = null;
        nameField = null;
        yesLabel = null;
        resetLabel = null;
        rowsPanel = null;
        soundLabel = null;
        soundValue = null;
        instructionsLabel = null;
        instructionsValue = null;
        resetPanel = null;
        playerLabel = null;
        pagedText = null;
    }

    /**
     * Order matters. The title is set first so its height can size mainPanel. The old widgets are
     * then dropped while currentScreen still names the old screen, so leaving screen 11 can clear
     * its highlight flags. Only after that is the new number stored and the show method called.
     */
    public final void setScreen(int screen)
            throws IOException
    {
        host.menuScreen = screen;

        switch(screen) {
        case 11:
            // The record table's title is the fixed text id 13 in mode 0. In other modes it is the
            // literal "NEW RECORD".
            if(gameState.gameMode == 0) {
                titleLabel.setText(13);
            } else {
                titleLabel.setText("NEW RECORD");
            }
            break;

        case 12:
            // For event 0 to 2 the title is text 23 + event, for example text 24 for event 1.
            // These are the same ids that showEventSelect lists, and event 3 or more falls back to
            // text 6.
            if(gameState.event >= 3) {
                titleLabel.setText(6);
            } else {
                titleLabel.setText(23 + gameState.event);
            }
            break;

        default:
            // titleTexts has 20 entries, so any other screen number must be 0 to 19.
            titleLabel.setText(titleTexts[screen]);
            break;
        }

        // Screens 0 and 17 draw a banner image instead of a title.
        if(screen == 0 || screen == 17) {
            titleLabel.visible = false;
        } else {
            titleLabel.visible = true;
        }

        // The panel starts 3 px above the title's bottom edge, and "+ 3" adds those 3 px back to
        // its height. With topMargin 0 and contentY 3 this gives y = title height and height =
        // screenHeight - title height, so the panel ends exactly at the bottom.
        mainPanel.setPosition(0, contentY + titleLabel.height - 3);
        mainPanel.setSize(width, (topMargin + screenHeight) - contentY - titleLabel.height + 3);
        // menuBanner is a direct child of this panel, not of mainPanel, so
        // mainPanel.clearChildren below would leave it in place.
        if(menuBanner != null) {
            removeChild(menuBanner);
            menuBanner = null;
        }
        // Drops the previous screen's widgets. showText depends on hintLabel being null unless
        // it builds one itself.
        clearRefs();
        mainPanel.clearChildren();
        // Resets spacing because addItems and the other show methods set their own, and the old
        // value would otherwise carry over.
        mainPanel.setSpacing(0);
        menuLabels = null;
        menuCount = 0;
        focusIndex = 0;
        // currentScreen still holds the screen being left. Leaving screen 11 clears every
        // tableNewEntries entry (rows 0 to 3, columns 0 to 9), so rows that showPage highlights stay
        // highlighted for one visit only.
        if(currentScreen == 11) {
            for(int col = 0; col < 10; col++) {
                for(int row = 0; row <= 3; row++) {
                    gameState.tableNewEntries[row][col] = false;
                }
            }

        }

        // Set before the show method runs, because showText reads currentScreen to tell screen 8
        // from screen 7.
        currentScreen = screen;
        host.menuScreen = screen;
        switch(screen) {
        case 0:
            showMainMenu();
            break;

        case 1:
            gameState.playerCount = 1;
            // Screen 1 only resets playerCount to 1 and re-enters as screen 6, so currentScreen ends as
            // 6, not 1.
            setScreen(6);
            break;

        case 2:
            showNationSelect();
            break;

        case 3:
            showEventSelect();
            break;

        case 4:
            showResults();
            break;

        case 5:
            showStandings();
            break;

        case 6:
            showNameEntry();
            break;

        case 7:
        case 8:
            showText();
            break;

        case 9:
            showOptions();
            break;

        case 10:
            // Screen 10 needs no show method of its own. It only sets soft keys and lists the two
            // saved-game items.
            host.setSoftKeys(94, -1);
            addItems(savedGameItems);
            break;

        case 11:
            // Mode 0 reaches the tables from the main menu, so only the right soft key is set
            // here; showTables then sets the keys again for its mode.
            if(gameState.gameMode == 0) {
                host.setSoftKeys(-1, 93);
            }
            showTables();
            break;

        case 12:
            // Mode 1 always gets the four practice items. Other modes get three or four
            // championship items depending on whether event has reached 3, and those counts must
            // match the focus cases in handleKeyGameMenu.
            if(gameState.gameMode == 1) {
                host.setSoftKeys(94, 93);
                addItems(practiceMenuItems);
            } else {
                host.setSoftKeys(94, 19);
                if(gameState.event >= 3) {
                    addItems(championshipEndItems);
                } else {
                    addItems(championshipMenuItems);
                }
            }
            break;

        case 17:
            showTitle();
            break;

        case 19:
            addItems(gameKindItems);
            host.setSoftKeys(94, 93);
            break;

        default:
            break;
        }
        host.repaintNeeded = true;
    }

    /**
     * Entering the main menu also resets gameMode, runUnderWay and inChampionship, so any game in
     * progress is left. Sound 0 is started only when it is not already the current sound in state
     * 1, so coming back to the menu does not restart it.
     */
    private final void showMainMenu()
            throws IOException
    {
        host.setSoftKeys(94, 14);
        host.ensureSoundLoaded(0);
        if(host.soundIndex != 0 || host.soundState != 1) {
            host.playSound(0, -1);
        }
        Image image = GameCanvas.loadImage(98, 8);
        menuBanner = new FrameAnimation(image);
        // The banner's y is 1 - 15 = -14, so its top 14 px lie above the panel and only the lower
        // part shows.
        menuBanner.setPosition(0, (topMargin + 1) - 15);
        menuBanner.setAnchor(2);
        addFirst(menuBanner);
        // Same "+ 3" layout as in setScreen, but measured from the banner image instead of the
        // title.
        mainPanel.setPosition(0, contentY + menuBanner.height - 19);
        mainPanel.setSize(width, (topMargin + screenHeight) - contentY - menuBanner.height + 3);
        addItems(mainMenuItems);
        gameState.gameMode = 0;
        gameState.runUnderWay = false;
        gameState.inChampionship = false;

    }

    /**
     * Switches mainPanel to stacked rows that overlap by 3 px and adds one label per text id.
     * addLabel highlights the first label and sets focusIndex to 0.
     */
    private final void addItems(int items[])
    {
        mainPanel.layoutMode = 1;
        mainPanel.setSpacing(-3);
        for(int i = 0; i < items.length; i++) {
            addLabel(GameCanvas.getString(items[i]));
        }

    }

    /**
     * Builds three rows that each pair a left-anchored name with a right-anchored value, then a
     * full-width reset entry, all in optionsPanel. It also builds a hidden resetPanel with the
     * question and a yes/no pair. Each value label shows the current setting taken from gameState.
     */
    private final void showOptions()
    {
        mainPanel.layoutMode = 0;
        confirmingReset = false;
        yesFocused = false;
        optionsPanel = new LayoutPanel(host);
        optionsPanel.layoutMode = 1;
        optionsPanel.setSize(width - 4, 0);
        mainPanel.addFirst(optionsPanel);
        optionsPanel.setAnchor(2);
        optionsPanel.setSpacing(-3);
        LayoutPanel difficultyRow = new LayoutPanel(host);
        difficultyRow.setSize(width - 4, 0);
        difficultyRow.setAnchor(2);
        optionsPanel.addLast(difficultyRow);
        difficultyLabel = createLabel(1);
        difficultyLabel.setAnchor(9);
        difficultyRow.addLast(difficultyLabel);
        difficultyLabel.setTextAndFit(52);
        difficultyValue = createLabel(1);
        difficultyValue.setAnchor(11);
        difficultyRow.addLast(difficultyValue);
        // The difficulty text id is 53 plus the level, so levels 0, 1 and 2 show texts 53, 54 and
        // 55.
        difficultyValue.setTextAndFit(53 + gameState.difficultyLevel);
        difficultyRow.fitToChildren();
        LayoutPanel soundRow = new LayoutPanel(host);
        soundRow.setSize(width - 4, 0);
        soundRow.setAnchor(2);
        optionsPanel.addLast(soundRow);
        soundLabel = createLabel(1);
        soundLabel.setAnchor(9);
        soundRow.addLast(soundLabel);
        soundLabel.setTextAndFit(30);
        soundValue = createLabel(1);
        soundValue.setAnchor(11);
        soundRow.addLast(soundValue);
        if(gameState.soundOff) {
            soundValue.setTextAndFit(33);
        } else {
            soundValue.setTextAndFit(32);
        }
        soundRow.fitToChildren();
        LayoutPanel instructionsRow = new LayoutPanel(host);
        instructionsRow.setSize(width - 4, 0);
        instructionsRow.setAnchor(2);
        optionsPanel.addLast(instructionsRow);
        instructionsLabel = createLabel(1);
        instructionsLabel.setAnchor(9);
        instructionsRow.addLast(instructionsLabel);
        instructionsLabel.setTextAndFit(34);
        instructionsValue = createLabel(1);
        instructionsValue.setAnchor(11);
        instructionsRow.addLast(instructionsValue);
        if(gameState.skipInstructions) {
            instructionsValue.setTextAndFit(33);
        } else {
            instructionsValue.setTextAndFit(32);
        }
        instructionsRow.fitToChildren();
        resetLabel = createLabel(1);
        resetLabel.setAnchor(1);
        optionsPanel.addLast(resetLabel);
        resetLabel.setSize(width - 4, resetLabel.height);
        resetLabel.setText(31);
        optionCount = 4;
        optionsPanel.fitToChildren();
        resetPanel = new LayoutPanel(host);
        resetPanel.layoutMode = 1;
        mainPanel.addFirst(resetPanel);
        resetPanel.setAnchor(10);
        resetPanel.setSpacing(-3);
        resetPanel.visible = false;
        TextLabel question = createLabel(1);
        question.setAnchor(2);
        resetPanel.addLast(question);
        question.setTextAndFit(35);
        LayoutPanel answerRow = new LayoutPanel(host);
        // A fixed 72 px row. Its anchors push yesLabel to the left edge and noLabel to the right.
        answerRow.setSize(72, 0);
        answerRow.setAnchor(2);
        resetPanel.addLast(answerRow);
        yesLabel = createLabel(1);
        yesLabel.setAnchor(9);
        answerRow.addLast(yesLabel);
        yesLabel.setTextAndFit(50);
        noLabel = createLabel(2);
        noLabel.setAnchor(11);
        answerRow.addLast(noLabel);
        noLabel.setTextAndFit(51);
        answerRow.fitToChildren();
        resetPanel.fitToChildren();
        // Set to -1 so that focusOption(0) does not return early on its equality test and really
        // highlights row 0.
        focusIndex = -1;
        focusOption(0);
        host.setSoftKeys(94, 93);
        host.repaintNeeded = true;
    }

    /**
     * Returns at once if the row is already focused. Otherwise it gives the old row's labels the
     * plain colour and style 0, then gives the new row the highlight colour and style 10. A
     * focusIndex of -1 matches no case, so nothing is restored for it.
     */
    private final void focusOption(int index)
    {
        if(index == focusIndex)
            return;
        switch(focusIndex) {
        case 0:
            difficultyLabel.color = difficultyValue.color = 0x717AA7;
            difficultyLabel.style = difficultyValue.style = 0;
            break;

        case 1:
            soundLabel.color = soundValue.color = 0x717AA7;
            soundLabel.style = soundValue.style = 0;
            break;

        case 2:
            instructionsLabel.color = instructionsValue.color = 0x717AA7;
            instructionsLabel.style = instructionsValue.style = 0;
            break;

        case 3:
            resetLabel.color = 0x717AA7;
            resetLabel.style = 0;
            break;

        default:
            break;
        }
        switch(index) {
        case 0:
            difficultyLabel.color = difficultyValue.color = 0x9DACFD;
            difficultyLabel.style = difficultyValue.style = 10;
            break;

        case 1:
            soundLabel.color = soundValue.color = 0x9DACFD;
            soundLabel.style = soundValue.style = 10;
            break;

        case 2:
            instructionsLabel.color = instructionsValue.color = 0x9DACFD;
            instructionsLabel.style = instructionsValue.style = 10;
            break;

        case 3:
            resetLabel.color = 0x9DACFD;
            resetLabel.style = 10;
            break;

        default:
            break;
        }
        focusIndex = index;
    }

    /**
     * Lists each slot's time for the event just run, fastest first, with the human players' rows
     * in the highlight style. The times come from column event - 1 of slotTimes, and that same
     * column number is passed to formatTime.
     */
    private final void showResults()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        host.setSoftKeys(94, 96);
        host.ensureSoundLoaded(1);
        if(host.soundIndex != 1 || host.soundState != 1) {
            host.playSound(1, -1);
        }
        LayoutPanel resultList = new LayoutPanel(host);
        resultList.layoutMode = 1;
        resultList.setAnchor(6);
        resultList.setSpacing(-4);
        mainPanel.addFirst(resultList);
        TextLabel eventLabel = createLabel(2);
        eventLabel.setAnchor(2);
        resultList.addLast(eventLabel);
        if(gameState.gameMode == 2) {
            // In mode 2 the label uses event - 1, one less than in other modes.
            eventLabel.setTextAndFit(23 + gameState.event - 1);
        } else {
            eventLabel.setTextAndFit(23 + gameState.event);
        }

        // order and values hold four entries, so gameState.slotCount must not exceed 4.
        for(int i = 0; i < gameState.slotCount; i++) {
            order[i] = i;
        }

        int values[] = new int[4];
        int count = gameState.slotCount;
        // col is event - 1, so event must be at least 1 to index slotTimes.
        int col = gameState.event - 1;
        for(int i = 0; i < count; i++) {
            values[i] = gameState.slotTimes[i][col];
        }

        // sort ascending, empty (zero) values last
        for(int i = 0; i < count - 1; i++) {
            for(int j = i + 1; j < count; j++) {
                if((values[order[i]] <= values[order[j]] || values[order[j]] == 0) && values[order[i]] != 0) {
                    continue;
                }
                // A swap with three XORs and no temporary. It is correct only because i and j
                // always differ; the same index would zero the entry.
                order[i] ^= order[j];
                order[j] ^= order[i];
                order[i] ^= order[j];
            }

        }

        for(int i = 0; i < count; i++) {
            LayoutPanel row = new LayoutPanel(host);
            row.setSize(96, 0);
            row.setAnchor(2);
            resultList.addLast(row);
            TextLabel nameCol;
            // Players with an index below playerCount get the kind 2 style.
            if(order[i] < gameState.playerCount) {
                nameCol = createLabel(2);
            } else {
                nameCol = createLabel(1);
            }
            nameCol.setAnchor(9);
            row.addLast(nameCol);
            nameCol.setTextAndFit(gameState.slotNames[order[i]]);
            TextLabel timeCol;
            if(order[i] < gameState.playerCount) {
                timeCol = createLabel(2);
            } else {
                timeCol = createLabel(1);
            }
            timeCol.setAnchor(11);
            row.addLast(timeCol);
            // formatTime receives the event column as its first argument, the same kind of index
            // that showPage passes as a page number.
            timeCol.setTextAndFit(GameCanvas.formatTime(col, values[order[i]]));
            row.fitToChildren();

        }

        // Built as the last step of this screen's layout.
        hintLabel = createLabel(2);
        hintLabel.setAnchor(14);
        hintLabel.setTextAndFit(GameCanvas.getString(2));

    }

    /**
     * Lays out a left arrow, a bordered box holding the current player's flag, and a right arrow,
     * with the nation name below them and a player header at the bottom. The flag image has one 18
     * px tall frame per nation, and frame n matches text id 56 + n, so setNation can update both
     * from one value.
     */
    private final void showNationSelect()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        LayoutPanel content = new LayoutPanel(host);
        content.layoutMode = 1;
        content.setAnchor(6);
        content.setSpacing(3);
        mainPanel.addFirst(content);
        LayoutPanel nationRow = new LayoutPanel(host);
        nationRow.layoutMode = 2;
        nationRow.setAnchor(2);
        nationRow.setSpacing(8);
        content.addLast(nationRow);
        Image image = GameCanvas.loadImage(98, 7);
        FrameAnimation arrowLeft = new FrameAnimation(image, 5, 7);
        arrowLeft.setAnchor(8);
        nationRow.addLast(arrowLeft);
        LayoutPanel box = new LayoutPanel(host);
        box.setAnchor(4);
        box.borderColor = 0x717AA7;
        box.borderFlags = 2;
        FrameAnimation arrowRight = new FrameAnimation(image, 5, 7);
        // Frame 1 of the shared arrow image is the right arrow; frame 0 is the left one.
        arrowRight.setFrameIndex(1);
        arrowRight.setAnchor(8);
        Image flagImage = GameCanvas.loadImage(99, 0);
        nationFlag = new FrameAnimation(flagImage, flagImage.getWidth(), 18);
        nationFlag.setAnchor(10);
        nationFlag.setFrameIndex(gameState.slotNations[gameState.currentPlayer]);
        box.addFirst(nationFlag);
        box.fitToChildren();
        nationRow.addLast(box);
        nationRow.addLast(arrowRight);
        nationRow.fitToChildren();
        nationLabel = createLabel(2);
        nationLabel.setAnchor(2);
        content.addLast(nationLabel);
        nationLabel.setTextAndFit(56 + gameState.slotNations[gameState.currentPlayer]);
        content.fitToChildren();
        TextLabel header = createLabel(1);
        header.setAnchor(14);
        mainPanel.addFirst(header);
        // The header is text 38 followed by the 1-based player number, so currentPlayer 0 shows
        // "... 1".
        header.setTextAndFit((new StringBuffer()).append(GameCanvas.getString(38)).append(" ").append(Integer.toString(gameState.currentPlayer + 1)).toString());
        host.setSoftKeys(94, 93);
    }

    /**
     * Lists the three event names, texts 23 to 25, so focus index n means event n. It also clears
     * runUnderWay, since choosing an event starts a new run.
     */
    private final void showEventSelect()
    {
        mainPanel.layoutMode = 1;
        mainPanel.setSpacing(-3);
        for(int i = 0; i < 3; i++) {
            addLabel(GameCanvas.getString(23 + i));
        }

        gameState.runUnderWay = false;
        host.setSoftKeys(94, 93);
    }

    /**
     * Shows help text on screen 8, general text on screen 7 in mode 0, and text 26 + event on
     * screen 7 in other modes. The pagedText area stops at the hint's top edge when the hint
     * exists, and otherwise fills the rest of mainPanel.
     */
    private final void showText()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        // The hint and the left soft key appear only when the instructions come before a run. In
        // that case any key in handleKeyText continues to the game.
        if(gameState.runAfterInstructions) {
            hintLabel = createLabel(2);
            hintLabel.setAnchor(14);
            mainPanel.addFirst(hintLabel);
            hintLabel.setTextAndFit(GameCanvas.getString(2));
            // Limits the hint to the panel width minus 2 px when its text is wider.
            if(hintLabel.width > mainPanel.width - 2) {
                hintLabel.setSize(mainPanel.width - 2, hintLabel.height);
            }
        }
        pagedText = new PagedText(host);
        mainPanel.addLast(pagedText);
        if(hintLabel != null) {
            pagedText.setSize(mainPanel.width, hintLabel.y - pagedText.y);
        } else {
            pagedText.setSize(mainPanel.width, mainPanel.height - pagedText.y);
        }

        String message;
        if(currentScreen == 8) {
            message = GameCanvas.getString(81);
        } else if(gameState.gameMode == 0) {
            message = GameCanvas.getString(29);
        } else {
            message = GameCanvas.getString(26 + gameState.event);
        }

        pagedText.setText(message, 2, 0, 0x717AA7);
        if(gameState.runAfterInstructions) {
            host.setSoftKeys(94, 93);
        } else {
            host.setSoftKeys(-1, 93);
        }
    }

    /**
     * Starts editing from a copy of the current player's stored name, with the cursor at index 0
     * and nothing pending. blinkTime and lastKeyTime are -1 so that the first tick starts the
     * blink timer fresh.
     */
    private final void showNameEntry()
    {
        mainPanel.layoutMode = 0;
        nameText = new String(gameState.slotNames[gameState.currentPlayer]);
        nameField = createLabel(1);
        nameField.setAnchor(10);
        nameField.setTextAndFit(nameText);
        mainPanel.addFirst(nameField);
        playerLabel = createLabel(1);
        playerLabel.setAnchor(14);
        playerLabel.style |= 8;
        playerLabel.setSize(width - 4, playerLabel.height);
        mainPanel.addFirst(playerLabel);
        blinkTime = -1;
        lastKeyTime = -1;
        pendingKey = -1;
        cursorX = 0;
        cursorPos = 0;
        keyRepeat = 0;
        host.setSoftKeys(94, 93);
        playerLabel.setText((new StringBuffer()).append(GameCanvas.getString(38)).append(" ").append(Integer.toString(gameState.currentPlayer + 1)).toString());
    }

    /**
     * Centres the banner vertically within screenHeight, then converts that position into
     * mainPanel coordinates by subtracting mainPanel.y. Subtraction binds tighter than the shift,
     * so with screenHeight 200 and a 60 px banner the top lands 70 px down the screen.
     */
    private final void showTitle()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        Image image = GameCanvas.loadImage(98, 8);
        Layer banner = new FrameAnimation(image);
        banner.setPosition(0, (topMargin + (screenHeight - banner.height >> 1)) - mainPanel.y);
        banner.setAnchor(2);
        mainPanel.addFirst(banner);
        hintLabel = createLabel(2);
        hintLabel.setAnchor(14);
        hintLabel.style |= 8;
        mainPanel.addFirst(hintLabel);
        hintLabel.setSize(width - 4, hintLabel.height);
        hintLabel.setText(2);
        // textWidth is compared rather than width, because the label was just forced to width - 4
        // whatever its text.
        if(hintLabel.textWidth > width - 2) {
            blinkDisabled = true;
        }
        host.setSoftKeys(94, 14);
    }

    /**
     * Lists every slot with its flag, name and total, highest total first, with human players in
     * the highlight style. While event is below 3, a panel at the bottom names the next event,
     * text 23 + event.
     */
    private final void showStandings()
            throws IOException
    {
        host.setSoftKeys(94, 96);
        mainPanel.layoutMode = 0;
        host.ensureSoundLoaded(1);
        if(host.soundIndex != 1 || host.soundState != 1) {
            host.playSound(1, -1);
        }
        LayoutPanel listPanel = new LayoutPanel(host);
        listPanel.layoutMode = 1;
        mainPanel.addFirst(listPanel);
        listPanel.setAnchor(2);
        listPanel.setSpacing(-5);
        int count = gameState.slotCount;
        // order holds four entries, so gameState.slotCount must not exceed 4.
        for(int i = 0; i < count; i++) {
            order[i] = i;
        }

        // sort descending by count, swapping in place
        for(int i = 0; i < count - 1; i++) {
            for(int j = i + 1; j < count; j++) {
                if(gameState.slotTotals[order[i]] < gameState.slotTotals[order[j]]) {
                    // Same distinct-index XOR swap as in showResults. Equal counts are never
                    // swapped with each other, and the list ends highest count first.
                    order[i] ^= order[j];
                    order[j] ^= order[i];
                    order[i] ^= order[j];
                }
            }

        }

        Image flagImage = GameCanvas.loadImage(99, 1);
        for(int i = 0; i < count; i++) {
            LayoutPanel row = new LayoutPanel(host);
            row.setSize(96, 0);
            row.setAnchor(2);
            listPanel.addLast(row);
            LayoutPanel flagAndName = new LayoutPanel(host);
            flagAndName.layoutMode = 2;
            flagAndName.setAnchor(9);
            flagAndName.setSpacing(2);
            row.addLast(flagAndName);
            // The small flag image has 9 px frames, one per nation, indexed by the slotNations
            // value as on the nation screen.
            FrameAnimation flag = new FrameAnimation(flagImage, flagImage.getWidth(), 9);
            flag.setAnchor(8);
            flagAndName.addLast(flag);
            flag.setFrameIndex(gameState.slotNations[order[i]]);
            TextLabel nameCol;
            if(order[i] < gameState.playerCount) {
                nameCol = createLabel(2);
            } else {
                nameCol = createLabel(1);
            }
            nameCol.setAnchor(8);
            flagAndName.addLast(nameCol);
            nameCol.setTextAndFit(gameState.slotNames[order[i]]);
            TextLabel totalCol;
            if(order[i] < gameState.playerCount) {
                totalCol = createLabel(2);
            } else {
                totalCol = createLabel(1);
            }
            totalCol.setAnchor(11);
            row.addLast(totalCol);
            totalCol.setTextAndFit(Integer.toString(gameState.slotTotals[order[i]]));
            row.fitToChildren();

        }

        listPanel.fitToChildren();
        if(gameState.event < 3) {
            nextEventPanel = new LayoutPanel(host);
            nextEventPanel.layoutMode = 1;
            mainPanel.addFirst(nextEventPanel);
            nextEventPanel.setAnchor(14);
            nextEventPanel.setSpacing(-3);
            TextLabel headerLabel = createLabel(0);
            headerLabel.setAnchor(2);
            headerLabel.setTextAndFit(36);
            TextLabel eventLabel = createLabel(2);
            eventLabel.setAnchor(2);
            nextEventPanel.addLast(eventLabel);
            eventLabel.setTextAndFit(23 + gameState.event);
            nextEventPanel.fitToChildren();
        }

    }

    /**
     * Builds a page header, with arrows only in mode 0, above a column of name/value rows with
     * scroll arrows beside it, then fills it through showPage. Mode 0 browses all four pages,
     * starting from page 3. Other modes show only page event - 1 and add a bottom hint. In mode 2
     * a sound is also played for a new entry.
     */
    private final void showTables()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        visibleRows = 0;
        scrollOffset = 0;
        maxRows = 0;
        if(gameState.gameMode == 2) {
            host.setSoftKeys(94, 96);
            // In mode 2, sound 4 plays once if any entry in the row for the current event is
            // flagged. The break stops the loop at the first flagged entry.
            for(int i = 0; i < 10; i++) {
                if(!gameState.tableNewEntries[gameState.event - 1][i]) {
                    continue;
                }
                host.ensureSoundLoaded(4);
                host.playSound(4, 0);
                break;
            }

        }
        if(gameState.gameMode != 2) {
            host.setSoftKeys(-1, 93);
        } else {
            host.setSoftKeys(94, 93);
        }
        focusIndex = -1;
        LayoutPanel content = new LayoutPanel(host);
        content.layoutMode = 1;
        content.setAnchor(2);
        content.setSpacing(-3);
        mainPanel.addLast(content);
        LayoutPanel pageLayout = new LayoutPanel(host);
        pageLayout.layoutMode = 2;
        pageLayout.setAnchor(2);
        pageLayout.setSpacing(3);
        content.addLast(pageLayout);
        Image image = null;
        if(gameState.gameMode == 0) {
            image = GameCanvas.loadImage(98, 7);
            FrameAnimation arrowLeft = new FrameAnimation(image, 5, 7);
            arrowLeft.setAnchor(8);
            pageLayout.addLast(arrowLeft);
        }
        pageLabel = createLabel(2);
        pageLabel.setAnchor(8);
        pageLayout.addLast(pageLabel);
        pageLabel.setTextAndFit(6);
        if(gameState.gameMode == 0) {
            FrameAnimation arrowRight = new FrameAnimation(image, 5, 7);
            arrowRight.setFrameIndex(1);
            arrowRight.setAnchor(8);
            pageLayout.addLast(arrowRight);
        }
        pageLayout.fitToChildren();
        rowsPanel = new LayoutPanel(host);
        rowsPanel.layoutMode = 1;
        rowsPanel.setSpacing(-3);
        LayoutPanel listPanel = new LayoutPanel(host);
        listPanel.layoutMode = 2;
        listPanel.setAnchor(2);
        listPanel.spacing = 2;
        listPanel.addLast(rowsPanel);
        LayoutPanel arrowHolder = new LayoutPanel(host);
        listPanel.addLast(arrowHolder);
        Image arrowImage = GameCanvas.loadImage(98, 6);
        upArrow = new FrameAnimation(arrowImage, 7, 5);
        upArrow.setAnchor(6);
        arrowHolder.addLast(upArrow);
        downArrow = new FrameAnimation(arrowImage, 7, 5);
        downArrow.setFrameIndex(1);
        downArrow.setAnchor(14);
        arrowHolder.addLast(downArrow);
        upArrow.visible = false;
        downArrow.visible = false;
        content.addLast(listPanel);
        maxRows = 10;
        // The height left for rows. Outside mode 0 one font line plus 2 px is kept back for the
        // hint added at the end.
        int left = (mainPanel.height - pageLayout.height) + 3;
        if(gameState.gameMode != 0) {
            left -= host.smallFont.getHeight() + 2;
        }
        // Rows are at least 14 px tall. Since rows overlap by 3 px, each extra row costs rowHeight
        // - 3. For example, left 138 with rowHeight 14 gives (138 - 3) / 11 = 12 rows, capped to
        // 10.
        int rowHeight = host.smallFont.getHeight() + 2;
        if(rowHeight < 14) {
            rowHeight = 14;
        }
        visibleRows = (left - 3) / (rowHeight - 3);
        if(visibleRows > maxRows) {
            visibleRows = maxRows;
        }
        valueLabels = new TextLabel[visibleRows];
        nameLabels = new TextLabel[visibleRows];
        for(int i = 0; i < visibleRows; i++) {
            LayoutPanel rowPanel = new LayoutPanel(host);
            // Row width is 90 px minus the arrow column and the 2 px gap, so the rows and the
            // arrows fit together in 90 px.
            rowPanel.setSize((90 - upArrow.width) - listPanel.spacing, 0);
            rowPanel.setAnchor(2);
            rowsPanel.addLast(rowPanel);
            nameLabels[i] = createLabel(1);
            nameLabels[i].setAnchor(9);
            rowPanel.addLast(nameLabels[i]);
            nameLabels[i].setTextAndFit(null);
            valueLabels[i] = createLabel(1);
            valueLabels[i].setAnchor(11);
            rowPanel.addLast(valueLabels[i]);
            rowPanel.fitToChildren();
        }

        rowsPanel.fitToChildren();
        arrowHolder.setSize(upArrow.width, rowsPanel.height);
        listPanel.fitToChildren();
        content.fitToChildren();
        if(gameState.gameMode == 0) {
            showPage(3);
        } else {
            // Outside mode 0 the page is the current event's column, event - 1, so event must be
            // at least 1 here.
            showPage(gameState.event - 1);
            TextLabel hintLabel = createLabel(2);
            hintLabel.setAnchor(14);
            mainPanel.addFirst(hintLabel);
            hintLabel.setTextAndFit(GameCanvas.getString(2));
        }
    }

    /**
     * Page 3 is titled with text 6, and pages 0 to 2 use the event names 23 + page. Each visible
     * row i shows entry i + scrollOffset, in the highlight colour and style 2 when that entry is
     * flagged in tableNewEntries.
     */
    private final void showPage(int page)
    {
        int pageText;
        if(page == 3) {
            pageText = 6;
        } else {
            pageText = 23 + page;
        }
        pageLabel.setTextAndFit(pageText);
        // Refits the header row, because the new page title may be wider or narrower than the old
        // one.
        pageLabel.parent.fitToChildren();
        rowValues = gameState.tableValues[page];
        rowNames = gameState.tableNames[page];
        upArrow.visible = false;
        downArrow.visible = false;
        if(scrollOffset > 0) {
            upArrow.visible = true;
        }
        // scrollOffset + visibleRows never exceeds maxRows (10). This keeps i + scrollOffset
        // within columns 0 to 9 of tableNewEntries, tableValues and tableNames.
        if(scrollOffset + visibleRows < maxRows) {
            downArrow.visible = true;
        }
        for(int i = 0; i < visibleRows; i++) {
            if(gameState.tableNewEntries[page][i + scrollOffset]) {
                valueLabels[i].color = nameLabels[i].color = 0x9DACFD;
                valueLabels[i].style = nameLabels[i].style = 2;
            } else {
                valueLabels[i].color = nameLabels[i].color = 0x717AA7;
                valueLabels[i].style = nameLabels[i].style = 0;
            }
            nameLabels[i].setTextAndFit(rowNames[i + scrollOffset]);
            valueLabels[i].setTextAndFit(GameCanvas.formatTime(page, rowValues[i + scrollOffset]));
        }

        // On this screen focusIndex doubles as the current page number. handleKeyTables reads it
        // to scroll and to cycle pages.
        focusIndex = page;
        host.repaintNeeded = true;
    }

    /**
     * Only screens 6 and 17 animate. Every tick still requests a repaint, whatever the screen.
     */
    public final void onTick()
            throws IOException
    {
        switch(currentScreen) {
        case 6:
            updateCursor();
            break;

        case 17:
            blinkHint();
            break;

        default:
            break;
        }
        host.repaintNeeded = true;
    }

    private final void blinkHint()
    {
        if(!blinkDisabled) {
            // Takes bit 0 of the time in 500 ms steps. At 1200 ms the step is 2, so the hint is
            // hidden; at 1700 ms it is 3, so the hint is shown.
            boolean blink = (GameCanvas.getTimeMillis() / 500 & 1) != 0;
            if(blink != hintLabel.visible) {
                hintLabel.visible = blink;
            }
        }
    }

    /**
     * Flips the cursor more than 500 ms after the last flip. When a letter is pending and more
     * than 1000 ms have passed since the last key, the cursor moves past that letter, but not
     * beyond index 7 or the end of the text, and pendingKey is cleared. The next press of the same
     * key then starts a new letter.
     */
    private final void updateCursor()
            throws IOException
    {
        int now = GameCanvas.getTimeMillis();
        if(blinkTime == -1) {
            blinkTime = now;
        }
        if(now - blinkTime > 500) {
            cursorVisible = !cursorVisible;
            blinkTime = now;
        }
        if(now - lastKeyTime > 1000 && pendingKey != -1) {
            if(cursorPos < 7 && cursorPos < nameText.length()) {
                cursorPos++;
            }
            pendingKey = -1;
            cursorX = host.smallFont.substringWidth(nameText, 0, cursorPos);
            host.repaintNeeded = true;
        }
        host.repaintNeeded = true;
    }

    /**
     * On screen 6 the first argument is read as the keypad bit. Every other handler switches on
     * the second argument. Screen numbers with no case of their own get only the focus keys
     * through handleKeyDefault.
     */
    public final void onKeyPressed(int source, int keys)
            throws IOException
    {
        host.menuScreen = currentScreen;
        switch(currentScreen) {
        case 0:
            handleKeyMainMenu(source, keys);
            break;

        case 1:
            handleKeyPlayers(source, keys);
            break;

        case 2:
            handleKeyNationSelect(source, keys);
            break;

        case 3:
            handleKeyEventSelect(source, keys);
            break;

        case 4:
            handleKeyResults(source, keys);
            break;

        case 5:
            handleKeyStandings(source, keys);
            break;

        case 6:
            handleTextKey(source, keys);
            break;

        case 7:
        case 8:
            handleKeyText(source, keys);
            break;

        case 9:
            handleKeyOptions(source, keys);
            break;

        case 10:
            handleKeySavedGame(source, keys);
            break;

        case 11:
            handleKeyTables(source, keys);
            break;

        case 12:
            handleKeyGameMenu(source, keys);
            break;

        case 17:
            handleKeyTitle(source, keys);
            break;

        case 19:
            handleKeyGameKind(source, keys);
            break;

        default:
            handleKeyDefault(source, keys);
            break;
        }
    }

    /**
     * Any key other than 4194304 starts the game. That key instead sets host.phase to 2.
     */
    private final void handleKeyTitle(int source, int keys)
            throws IOException
    {
        switch(keys) {
        case 4194304:
            host.phase = 2;
            break;

        default:
            host.startGame();
            break;
        }
    }

    private final void handleKeyMainMenu(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            handleKeyDefault(source, keys);
            break;

        case 4194304:
            // Both this key and the last main menu item set host.closing and switch the host to
            // its screen 1.
            host.closing = true;
            host.setScreen(1);
            break;

        case 2097152:
        case 65536:
            // Focus order follows mainMenuItems: screens 19, 9, 7, 11 and 8, then host screen 1.
            switch(focusIndex) {
            default:
                break;

            case 0:
                setScreen(19);
                break;

            case 1:
                setScreen(9);
                break;

            case 2:
                setScreen(7);
                break;

            case 3:
                setScreen(11);
                break;

            case 4:
                setScreen(8);
                break;

            case 5:
                host.closing = true;
                host.setScreen(1);
                break;
            }
            break;
        }
    }

    /**
     * While the reset question is open, 4096 and 8192 choose yes or no and nothing else is
     * handled. Otherwise 16384 and 32768 move the focus around the four rows with wrap, the two
     * select keys change the focused setting, and 4194304 returns to the main menu in mode 0 or to
     * screen 12 otherwise.
     */
    private final void handleKeyOptions(int source, int keys)
            throws IOException
    {
        if(confirmingReset) {
            switch(keys) {
            case 4096:
                // yesFocused records which of the two list entries is highlighted: true for
                // yesLabel, false for noLabel.
                if(!yesFocused) {
                    yesFocused = true;
                    yesLabel.color = 0x9DACFD;
                    yesLabel.style = 2;
                    noLabel.color = 0x717AA7;
                    noLabel.style = 0;
                    host.repaintNeeded = true;
                }
                break;

            case 8192:
                if(yesFocused) {
                    yesFocused = false;
                    yesLabel.color = 0x717AA7;
                    yesLabel.style = 0;
                    noLabel.color = 0x9DACFD;
                    noLabel.style = 2;
                    host.repaintNeeded = true;
                }
                break;

            case 65536:
            case 2097152:
                // Confirming on the yesLabel entry resets the table and saves. It then falls
                // through to close the list, as the 4194304 key does. Confirming on the noLabel
                // entry only closes the list.
                if(yesFocused) {
                    host.resetTable();
                    host.saveGame(false);
                }
                // fall through

            case 4194304:
                confirmingReset = false;
                optionsPanel.visible = true;
                resetPanel.visible = false;
                host.repaintNeeded = true;
                break;
            }
            return;
        }
        switch(keys) {
        default:
            break;

        case 16384:
            if(focusIndex == -1) {
                focusOption(0);
            } else if(focusIndex == 0) {
                focusOption(optionCount - 1);
            } else {
                focusOption(focusIndex - 1);
            }
            host.repaintNeeded = true;
            break;

        case 32768:
            if(focusIndex == -1) {
                focusOption(0);
            } else if(focusIndex == optionCount - 1) {
                focusOption(0);
            } else {
                focusOption(focusIndex + 1);
            }
            host.repaintNeeded = true;
            break;

        case 65536:
        case 2097152:
            switch(focusIndex) {
            default:
                break;

            case 0:
                // Difficulty cycles 0, 1, 2 and back to 0. Level 2 plus one gives 3 % 3 = 0.
                gameState.difficultyLevel = (gameState.difficultyLevel + 1) % 3;
                difficultyValue.setTextAndFit(53 + gameState.difficultyLevel);
                break;

            case 1:
                gameState.soundOff = !gameState.soundOff;
                if(gameState.soundOff) {
                    // Sound is stopped as soon as it is switched off. Switching it on does not
                    // restart anything here.
                    host.stopSound();
                    soundValue.setTextAndFit(33);
                } else {
                    soundValue.setTextAndFit(32);
                }
                break;

            case 2:
                gameState.skipInstructions = !gameState.skipInstructions;
                if(gameState.skipInstructions) {
                    instructionsValue.setTextAndFit(33);
                } else {
                    instructionsValue.setTextAndFit(32);
                }
                break;

            case 3:
                // Only the panels' visibility changes. The option rows keep their focus for when
                // the question closes.
                optionsPanel.visible = false;
                resetPanel.visible = true;
                confirmingReset = true;
                break;
            }
            host.repaintNeeded = true;
            break;

        case 4194304:
            if(gameState.gameMode == 0) {
                setScreen(0);
            } else {
                setScreen(12);
            }
            break;
        }
    }

    private final void handleKeyPlayers(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            handleKeyDefault(source, keys);
            break;

        case 4194304:
            setScreen(19);
            break;

        case 2097152:
        case 65536:
            // Focus index n picks n + 1 players, so the second item gives two players.
            gameState.playerCount = focusIndex + 1;
            setScreen(6);
            break;
        }
    }

    private final void handleKeyNationSelect(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            break;

        case 4194304:
            setScreen(6);
            break;

        case 2097152:
        case 65536:
            // Advances through players 0 to playerCount - 1, each of whom gets name entry. After the
            // last player, pickOpponents is called.
            if(gameState.currentPlayer < gameState.playerCount - 1) {
                gameState.currentPlayer++;
                setScreen(6);
            } else {
                // Once the last player has chosen a nation, the host picks the opponents and the
                // flow leaves this screen.
                host.pickOpponents();
            }
            break;

        case 4096:
            // slotNations runs 0 to 10 and wraps both ways: below 0 it becomes 10, and above 10 it
            // becomes 0. The value is both the text key offset from 56 and the frame index of
            // nationFlag.
            setNation(gameState.slotNations[gameState.currentPlayer] <= 0 ? 10 : gameState.slotNations[gameState.currentPlayer] - 1);
            host.repaintNeeded = true;
            break;

        case 8192:
            setNation(gameState.slotNations[gameState.currentPlayer] < 10 ? gameState.slotNations[gameState.currentPlayer] + 1 : 0);
            host.repaintNeeded = true;
            break;
        }
    }

    /**
     * Returns without change when the value is unchanged. Otherwise it stores the nation for the
     * current player and updates the name text and the flag frame from the same number.
     */
    private final void setNation(int value)
    {
        if(value == gameState.slotNations[gameState.currentPlayer])
            return;
        gameState.slotNations[gameState.currentPlayer] = value;
        nationLabel.setTextAndFit(56 + value);
        nationFlag.setFrameIndex(value);
    }

    /**
     * Key bits 1, 2, 4 and so on up to 512 map to keypad rows 0 to 9, and bit 2048 maps to row 10,
     * the space. Any other bit gives -1, and the second argument is then handled as an editing
     * command: delete, cursor left or right, or confirm.
     */
    private final void handleTextKey(int keyBit, int action)
            throws IOException
    {
        lastKeyTime = GameCanvas.getTimeMillis();
        int index;
        switch(keyBit) {
        case 256:
            index = 8;
            break;

        case 64:
            index = 6;
            break;

        case 8:
            index = 3;
            break;

        case 16:
            index = 4;
            break;

        case 32:
            index = 5;
            break;

        case 2048:
            index = 10;
            break;

        case 512:
            index = 9;
            break;

        case 4:
            index = 2;
            break;

        case 128:
            index = 7;
            break;

        case 2:
            index = 1;
            break;

        case 1:
            index = 0;
            break;

        default:
            index = -1;
            break;
        }
        if(index == -1) {
            switch(action) {
            default:
                break;

            case 4194304:
                pendingKey = -1;
                // Deletes the character before the cursor, for example "ABC" with the cursor at 2
                // becomes "AC" with the cursor at 1. With the cursor at 0 the first character is
                // removed. On an empty name the key instead goes back to the previous player's
                // nation screen, or to screen 1 for the first player.
                if(nameText.length() > 0) {
                    if(cursorPos > 0) {
                        nameText = nameText.substring(0, cursorPos - 1) + nameText.substring(cursorPos, nameText.length());
                        cursorPos--;
                    } else {
                        nameText = nameText.substring(1, nameText.length());
                    }
                    nameField.setTextAndFit(nameText);
                    cursorX = host.smallFont.substringWidth(nameText, 0, cursorPos);
                    host.repaintNeeded = true;
                } else if(gameState.currentPlayer > 0) {
                    gameState.currentPlayer--;
                    setScreen(2);
                } else {
                    setScreen(1);
                }
                break;

            case 4096:
                pendingKey = -1;
                if(cursorPos > 0) {
                    cursorPos--;
                    cursorX = host.smallFont.substringWidth(nameText, 0, cursorPos);
                    host.repaintNeeded = true;
                }
                break;

            case 8192:
                pendingKey = -1;
                if(cursorPos < nameText.length()) {
                    cursorPos++;
                    cursorX = host.smallFont.substringWidth(nameText, 0, cursorPos);
                    host.repaintNeeded = true;
                }
                break;

            case 65536:
            case 2097152:
                cursorVisible = false;
                // An empty name is replaced by the 1-based player number followed by "UP", for
                // example "1UP" for player 0.
                if(nameText == null || nameText.length() == 0) {
                    nameText = (new StringBuffer()).append(Integer.toString(gameState.currentPlayer + 1)).append("UP").toString();
                }
                gameState.slotNames[gameState.currentPlayer] = new String(nameText);
                setScreen(2);
                break;
            }
            return;
        }
        // A different key while a letter is pending moves to the next position, except at index 7,
        // where the pending letter is replaced instead. A repeat of the same key steps keyRepeat,
        // and a fresh start resets it to 0. Example: on an empty name, pressing bit 4 twice gives
        // "A" and then "B", and pressing bit 8 next moves on and gives "BD".
        if(cursorPos < 8) {
            if(cursorPos != 7 && pendingKey != -1 && pendingKey != keyBit) {
                cursorPos++;
                keyRepeat = 0;
            } else {
                keyRepeat++;
                if(keyBit != pendingKey) {
                    keyRepeat = 0;
                }
            }
            char letter = keypadChars[index][keyRepeat % keypadChars[index].length];
            // At the end of the text the letter is appended. Inside the text it overwrites the
            // character at cursorPos, so the length stays the same.
            if(nameText.length() == cursorPos) {
                nameText = nameText + (new Character(letter)).toString();
            } else {
                char chars[] = nameText.toCharArray();
                chars[cursorPos] = letter;
                nameText = new String(chars);
            }
            pendingKey = keyBit;
            nameField.setTextAndFit(nameText);
            cursorX = host.smallFont.substringWidth(nameText, 0, cursorPos);
            host.repaintNeeded = true;
        }
    }

    /**
     * The back key opens screen 12 and records this screen so that screen 12 can return to it. Any
     * other key ends the championship and shows the tables after the last event, or starts the
     * next event, either at once when skipInstructions is set or after the instructions text.
     */
    private final void handleKeyStandings(int source, int keys)
            throws IOException
    {
        if(keys == 4194304) {
            // Stores this screen in returnScreen so screen 12 can return to it.
            host.returnScreen = currentScreen;
            setScreen(12);
        } else if(gameState.event >= 3) {
            gameState.gameMode = 0;
            gameState.runUnderWay = false;
            gameState.inChampionship = false;
            host.saveGame(false);
            setScreen(11);
        } else if(gameState.skipInstructions) {
            host.setScreen(2);
        } else {
            gameState.runAfterInstructions = true;
            setScreen(7);
        }
    }

    private final void handleKeyResults(int source, int keys)
            throws IOException
    {
        // Goes through host.setMenuScreen rather than setScreen. Which layer builds screen 12 from
        // there is up to the host.
        if(keys == 4194304) {
            host.returnScreen = currentScreen;
            host.setMenuScreen(12);
        } else {
            boolean flag = false;
            // Scans all ten entries of row 3 with no early exit. Only whether any entry is flagged
            // matters.
            for(int i = 0; i < 10; i++) {
                if(gameState.tableNewEntries[3][i]) {
                    flag = true;
                }
            }

            // event moves from 3 to 4 only when some entry in row 3 is flagged. Outside mode 0,
            // screen 11 then shows page event - 1 = 3.
            if(flag && gameState.event == 3) {
                gameState.event++;
                setScreen(11);
            } else {
                setScreen(5);
            }
        }
    }

    /**
     * 16384 and 32768 turn pages. The back key returns to the main menu in mode 0 or from screen
     * 8, to the standings in mode 2 when no run is under way, and to screen 12 otherwise.
     */
    private final void handleKeyText(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            // When runAfterInstructions is set, any other key clears it and hands over to host screen
            // 2. Otherwise other keys are ignored.
            if(gameState.runAfterInstructions) {
                gameState.runAfterInstructions = false;
                host.setScreen(2);
            }
            break;

        case 4194304:
            if(gameState.gameMode == 0 || currentScreen == 8) {
                setScreen(0);
            } else if(gameState.gameMode == 2 && !gameState.runUnderWay) {
                setScreen(5);
            } else {
                setScreen(12);
            }
            break;

        case 16384:
            pagedText.prevPage();
            host.repaintNeeded = true;
            break;

        case 32768:
            pagedText.nextPage();
            host.repaintNeeded = true;
            break;
        }
    }

    private final void handleKeyGameKind(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            handleKeyDefault(source, keys);
            break;

        case 4194304:
            setScreen(0);
            break;

        case 2097152:
        case 65536:
            // The two items from gameKindItems: 0 starts mode 2 through screen 1, and 1 selects
            // mode 1 and the choice of event.
            switch(focusIndex) {
            default:
                break;

            case 0:
                gameState.gameMode = 2;
                gameState.inChampionship = false;
                // Entering mode 2 resets the round on the host before the player count and names
                // are chosen.
                host.resetRound();
                setScreen(1);
                break;

            case 1:
                gameState.gameMode = 1;
                setScreen(3);
                break;
            }
            break;
        }
    }

    private final void handleKeyEventSelect(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            handleKeyDefault(source, keys);
            break;

        case 4194304:
            setScreen(19);
            break;

        case 2097152:
        case 65536:
            // The three event labels map focus 0 to 2 straight to event.
            gameState.event = focusIndex;
            setScreen(12);
            break;
        }
    }

    /**
     * The back key saves and returns to event select in mode 1 before a run. Otherwise it goes to
     * host.returnScreen, or to host screen 2 when that is negative. The select keys act on the
     * focused item from whichever item list setScreen added for the current event.
     */
    private final void handleKeyGameMenu(int source, int keys)
            throws IOException
    {
        switch(keys) {
        case 4194304:
            if(gameState.gameMode == 1 && !gameState.runUnderWay) {
                host.saveGame(false);
                setScreen(3);
            } else if(host.returnScreen < 0) {
                host.setScreen(2);
            } else {
                setScreen(host.returnScreen);
            }
            break;

        case 2097152:
        case 65536:
            if(gameState.event >= 3) {
                // With event >= 3 only focus 0 to 2 is handled; otherwise focus 0 to 3.
                switch(focusIndex) {
                default:
                    break;

                case 0:
                    if(gameState.gameMode == 1 || host.returnScreen < 0) {
                        host.setScreen(2);
                    } else {
                        setScreen(host.returnScreen);
                    }
                    break;

                case 1:
                    setScreen(9);
                    break;

                case 2:
                    if(gameState.gameMode == 1) {
                        setScreen(3);
                    } else {
                        setScreen(0);
                    }
                    break;
                }
            } else {
                switch(focusIndex) {
                default:
                    break;

                case 0:
                    if(gameState.gameMode == 1 || host.returnScreen < 0) {
                        // Starting play shows the instructions first, unless they are skipped or a
                        // run is already under way.
                        if(gameState.skipInstructions || gameState.runUnderWay) {
                            host.setScreen(2);
                        } else {
                            gameState.runAfterInstructions = true;
                            setScreen(7);
                        }
                    } else {
                        setScreen(host.returnScreen);
                    }
                    break;

                case 1:
                    // Cleared so that the text screen opens as plain reading, with no continue
                    // hint, and its back key returns to screen 12.
                    gameState.runAfterInstructions = false;
                    setScreen(7);
                    break;

                case 2:
                    setScreen(9);
                    break;

                case 3:
                    if(gameState.gameMode == 1) {
                        setScreen(3);
                    } else {
                        setScreen(0);
                    }
                    break;
                }
            }
            break;

        default:
            handleKeyDefault(source, keys);
            break;
        }
    }

    /**
     * Focus 0 continues: to host screen 2 if a run is under way, otherwise to the standings. Any
     * other focus abandons the game, resets mode and flags, and saves before showing the main
     * menu.
     */
    private final void handleKeySavedGame(int source, int keys)
            throws IOException
    {
        switch(keys) {
        case 65536:
        case 2097152:
            if(focusIndex == 0) {
                if(gameState.runUnderWay) {
                    host.setScreen(2);
                } else {
                    setScreen(5);
                }
            } else {
                gameState.gameMode = 0;
                gameState.runUnderWay = false;
                gameState.inChampionship = false;
                host.saveGame(false);
                setScreen(0);
            }
            break;

        default:
            handleKeyDefault(source, keys);
            break;
        }
    }

    private final void handleKeyTables(int source, int keys)
            throws IOException
    {
        // Set to 1 only when the scroll key actually changed scrollOffset, so showPage runs only
        // when there is something new to show.
        int moved = 0;
        if(gameState.gameMode != 0) {
            if(keys == 4194304) {
                host.returnScreen = currentScreen;
                host.setMenuScreen(12);
                return;
            }
            // Outside mode 0 the page is fixed. Only the scroll keys stay on this screen. The
            // 4194304 key goes to screen 12, and any other key leaves to screen 5 from page 3, or
            // to screen 4 otherwise.
            if(keys != 16384 && keys != 32768) {
                if(focusIndex == 3) {
                    setScreen(5);
                } else {
                    setScreen(4);
                }
                return;
            }
        }
        switch(keys) {
        default:
            break;

        case 4194304:
            if(gameState.gameMode == 0) {
                setScreen(0);
            }
            break;

        case 4096:
            if(gameState.gameMode == 0) {
                // Pages wrap 0 to 3 in both directions, and a page change always starts at the top
                // of the new page.
                int prev = focusIndex == 0 ? 3 : focusIndex - 1;
                scrollOffset = 0;
                showPage(prev);
                host.repaintNeeded = true;
            }
            break;

        case 8192:
            if(gameState.gameMode == 0) {
                int next = focusIndex != 3 ? focusIndex + 1 : 0;
                scrollOffset = 0;
                showPage(next);
                host.repaintNeeded = true;
            }
            break;

        case 16384:
            if(scrollOffset > 0) {
                scrollOffset--;
                moved = 1;
            }
            if(moved == 1) {
                showPage(focusIndex);
                host.repaintNeeded = true;
            }
            break;

        case 32768:
            // With visibleRows 7 and maxRows 10, scrollOffset can run from 0 to 3.
            if(scrollOffset + visibleRows < maxRows) {
                scrollOffset++;
                moved = 1;
            }
            if(moved == 1) {
                showPage(focusIndex);
                host.repaintNeeded = true;
            }
            break;
        }
    }

    /**
     * Only 16384 and 32768 are handled, moving focus up or down with wrap. Adding menuCount before
     * subtracting 1 keeps the operand non-negative; for example, focus 0 of 6 goes to 5.
     */
    private final void handleKeyDefault(int source, int keys)
    {
        if(keys == 16384) {
            moveFocus((menuCount + focusIndex - 1) % menuCount);
            host.repaintNeeded = true;
        } else if(keys == 32768) {
            moveFocus((focusIndex + 1) % menuCount);
            host.repaintNeeded = true;
        }
    }

    /**
     * The first label of a list is created in the highlight style and becomes the focus. Every
     * label is widened to width - 4 so that its centring anchor spans the screen. menuLabels has
     * six slots, so a screen may add at most six labels.
     */
    private final void addLabel(String text)
    {
        if(menuLabels == null) {
            // Room for six items, the length of the longest list (mainMenuItems).
            menuLabels = new TextLabel[6];
        }
        TextLabel label;
        if(menuCount == 0) {
            label = createLabel(2);
            label.style |= 8;
            focusIndex = 0;
        } else {
            label = createLabel(1);
        }
        label.setAnchor(2);
        mainPanel.addLast(label);
        label.setTextAndFit(text);
        label.setSize(width - 4, label.height);
        menuLabels[menuCount] = label;
        menuCount++;
    }

    /**
     * Clamps the target to 0 to menuCount - 1 and does nothing if it is already focused. Otherwise
     * it gives the old label the plain colour and style 0, and the new label the highlight colour
     * and style 10.
     */
    private final void moveFocus(int target)
    {
        int index;
        if(target <= 0) {
            index = 0;
        } else if(target >= menuCount - 1) {
            index = menuCount - 1;
        } else {
            index = target;
        }
        if(index == focusIndex) {
            return;
        } else {
            menuLabels[focusIndex].color = 0x717AA7;
            menuLabels[focusIndex].style = 0;
            menuLabels[index].color = 0x9DACFD;
            menuLabels[index].style = 10;
            focusIndex = index;
            return;
        }
    }

    /**
     * Clears to black before the children paint, so nothing from the previous screen remains. The
     * name-entry cursor is drawn last, as a vertical line the height of nameField at cursorX from
     * its left edge, in the field's colour.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        super.paint(graphics);
        if(currentScreen == 6 && cursorVisible) {
            graphics.setColor(nameField.color);
            graphics.drawLine(nameField.getAbsoluteX() + cursorX, nameField.getAbsoluteY(), nameField.getAbsoluteX() + cursorX, nameField.getAbsoluteY() + nameField.height);
        }
    }


}
