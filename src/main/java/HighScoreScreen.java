import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel that builds one numbered screen at a time into mainPanel and routes keys by currentScreen.
 * The screen number also indexes commandIcons for the title text.
 */
public final class HighScoreScreen extends LayoutPanel
{
    private final static int[] commandIcons = new int[] {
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

    private GameState gameState;
    public int currentScreen = -1;
    private int focusIndex = 0;
    private int screenHeight;
    private int topMargin;
    private int contentY;
    private int visibleRows;
    private int scrollOffset;
    private int maxRows;
    private PagedText rankCount;
    private LayoutPanel mainPanel;

    private TextLabel titleLabel;
    private int menuCount;
    private TextLabel[] menuLabels;
    private TextLabel scoreLabel;
    private FrameAnimation scoreBar;
    private TextLabel hintLabel;
    private FrameAnimation leftArrow;
    private FrameAnimation rightArrow;
    private TextLabel pageLabel;
    private TextLabel[] valueLabels;
    private TextLabel[] nameLabels;
    private LayoutPanel rowsPanel;
    private String nameText;
    private TextLabel nameField;
    private int blinkTime;
    private int lastKeyTime;
    private int pendingKey;
    private int cursorX;
    private int cursorPos;
    private int keyRepeat;
    private boolean cursorVisible = false;
    private TextLabel cursorLabel;
    private LayoutPanel hintPanel;
    private final static int[] menuCommands = new int[] {
            19,
            21,
            12,
            13,
            11,
            14,
    };
    private final static int[] nameCommands = new int[] {
            91,
            92,
    };
    private final static int[] rankCommands = new int[] {
            19,
            20,
            21,
            10,
    };

    private final static int[] pickCommands = new int[] {
            19,
            21,
            10,
    };

    private final static int[] optionCommands = new int[] {
            19,
            20,
            21,
            22,
    };

    private final static int[] pageCommands = new int[] {
            6,
            5,
    };

    private FrameAnimation newRecordImage;
    private boolean editingOptions;
    private boolean keyHeld;
    private LayoutPanel optionsPanel;
    private TextLabel showLabel;
    private TextLabel soundLabel;
    private TextLabel soundValue;
    private TextLabel modeLabel;
    private TextLabel modeValue;
    private TextLabel hintLabelRow;
    private TextLabel hintValue;
    private TextLabel backLabel;
    private LayoutPanel optionsList;
    private TextLabel showValue;
    private int optionCount;
    boolean blinkDisabled = false;
    private int[] order = new int[4];
    private int[] rowValues;
    private String[] rowNames;

    /**
     * Row n holds the multi-tap cycle for the key that handleTextKey maps to index n. Row 10 is a
     * single space.
     */
    private final static char[][] keypadChars = {
            { '0' }, { '1', '.', '@', '?', '!', '-', ',', '&', ':', '\'' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
            { 'W', 'X', 'Y', 'Z', '9' }, { ' ' },
    };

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
        titleLabel.setTextAndFit((String)null);
        titleLabel.setSize(width - 4, titleLabel.height);
        addFirst(titleLabel);

        mainPanel = new LayoutPanel(host);
        mainPanel.layoutMode = 1;
        addFirst(mainPanel);

        host.repaintNeeded = true;
    }

    /**
     * Kinds 0 and 2 have their own colours, and kind 2 a different last argument. Any other kind
     * gets 0x717AA7, the colour that focus changes restore.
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
        hintPanel = null;
        nameLabels = null;
        scoreLabel = null;
        soundLabel = null;
        soundValue = null;
        pageLabel = null;
        scoreBar = null;
        optionsPanel = null;
        hintLabel = null;
        showValue = null;
        nameField = null;
        showLabel = null;
        backLabel = null;
        rowsPanel = null;
        modeLabel = null;
        modeValue = null;
        hintLabelRow = null;
        hintValue = null;
        optionsList = null;
        cursorLabel = null;
        rankCount = null;
    }

    public final void setScreen(int screen)
            throws IOException
    {
        host.menuScreen = screen;

        switch(screen) {
        case 11:
            if(gameState.gameMode == 0) {
                titleLabel.setTextRef(13);
            } else {
                titleLabel.setText("NEW RECORD");
            }
            break;

        case 12:
            if(gameState.event >= 3) {
                titleLabel.setTextRef(6);
            } else {
                titleLabel.setTextRef(23 + gameState.event);
            }
            break;

        default:
            // commandIcons has 20 entries, so any other screen number must be 0 to 19.
            titleLabel.setTextRef(commandIcons[screen]);
            break;
        }

        // Screens 0 and 17 show an image banner in place of the title.
        if(screen == 0 || screen == 17) {
            titleLabel.visible = false;
        } else {
            titleLabel.visible = true;
        }

        // The panel starts 3 px above the title's bottom edge, and "- -3" adds those 3 px back to
        // its height. With topMargin 0 and contentY 3 this gives y = title height and height =
        // screenHeight - title height, so the panel ends exactly at the bottom.
        mainPanel.setPosition(0, contentY + titleLabel.height - 3);
        mainPanel.setSize(width, (topMargin + screenHeight) - contentY - titleLabel.height - -3);
        // newRecordImage is a direct child of this panel, not of mainPanel, so
        // mainPanel.clearChildren below would leave it in place.
        if(newRecordImage != null) {
            removeChild(newRecordImage);
            newRecordImage = null;
        }
        // Drops the previous screen's widgets. showResult depends on hintLabel being null unless
        // it builds one itself.
        clearRefs();
        mainPanel.clearChildren();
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
            showRankSelect();
            break;

        case 3:
            showRankTable();
            break;

        case 4:
            showCharPicker();
            break;

        case 5:
            showScoreList();
            break;

        case 6:
            showNameEntry();
            break;

        case 7:
        case 8:
            showResult();
            break;

        case 9:
            showOptions();
            break;

        case 10:
            host.setSoftKeys(94, -1);
            addItems(nameCommands);
            break;

        case 11:
            if(gameState.gameMode == 0) {
                host.setSoftKeys(-1, 93);
            }
            showConfirm();
            break;

        case 12:
            if(gameState.gameMode == 1) {
                host.setSoftKeys(94, 93);
                addItems(optionCommands);
            } else {
                host.setSoftKeys(94, 19);
                if(gameState.event >= 3) {
                    addItems(pickCommands);
                } else {
                    addItems(rankCommands);
                }
            }
            break;

        case 17:
            showNameBox();
            break;

        case 19:
            addItems(pageCommands);
            host.setSoftKeys(94, 93);
            break;

        default:
            break;
        }
        host.repaintNeeded = true;
    }

    private final void showMainMenu()
            throws IOException
    {
        host.setSoftKeys(94, 14);
        host.ensureSoundLoaded(0);
        // Starts sound 0 only when it is not already sound 0 in state 1, so returning to this
        // screen does not restart it.
        if(host.soundIndex != 0 || host.soundState != 1) {
            host.playSound(0, -1);
        }
        Image image = GameCanvas.loadImage(98, 8);
        newRecordImage = new FrameAnimation(image);
        newRecordImage.setPosition(0, (topMargin + 1) - 15);
        newRecordImage.setAnchor(2);
        addFirst(newRecordImage);
        // Same "- -3" layout as in setScreen, but measured from the banner image instead of the
        // title.
        mainPanel.setPosition(0, contentY + newRecordImage.height - 19);
        mainPanel.setSize(width, (topMargin + screenHeight) - contentY - newRecordImage.height - -3);
        addItems(menuCommands);
        gameState.gameMode = 0;
        gameState.runUnderWay = false;
        gameState.inChampionship = false;

    }

    private final void addItems(int items[])
    {
        mainPanel.layoutMode = 1;
        mainPanel.setSpacing(-3);
        for(int i = 0; i < items.length; i++) {
            addLabel(GameCanvas.getString(items[i]));
        }

    }

    private final void showOptions()
    {
        mainPanel.layoutMode = 0;
        editingOptions = false;
        keyHeld = false;
        optionsPanel = new LayoutPanel(host);
        optionsPanel.layoutMode = 1;
        optionsPanel.setSize(width - 4, 0);
        mainPanel.addFirst(optionsPanel);
        optionsPanel.setAnchor(2);
        optionsPanel.setSpacing(-3);
        new LayoutPanel(host);
        Object rowLayout = null;
        LayoutPanel row = new LayoutPanel(host);
        row.setSize(width - 4, 0);
        row.setAnchor(2);
        optionsPanel.addLast(row);
        soundLabel = createLabel(1);
        soundLabel.setAnchor(9);
        row.addLast(soundLabel);
        soundLabel.setTextKey(52);
        soundValue = createLabel(1);
        soundValue.setAnchor(11);
        row.addLast(soundValue);
        soundValue.setTextKey(53 + gameState.difficultyLevel);
        row.fitToChildren();
        LayoutPanel modeRow = new LayoutPanel(host);
        modeRow.setSize(width - 4, 0);
        modeRow.setAnchor(2);
        optionsPanel.addLast(modeRow);
        modeLabel = createLabel(1);
        modeLabel.setAnchor(9);
        modeRow.addLast(modeLabel);
        modeLabel.setTextKey(30);
        modeValue = createLabel(1);
        modeValue.setAnchor(11);
        modeRow.addLast(modeValue);
        if(gameState.soundOff) {
            modeValue.setTextKey(33);
        } else {
            modeValue.setTextKey(32);
        }
        modeRow.fitToChildren();
        LayoutPanel hintRow = new LayoutPanel(host);
        hintRow.setSize(width - 4, 0);
        hintRow.setAnchor(2);
        optionsPanel.addLast(hintRow);
        hintLabelRow = createLabel(1);
        hintLabelRow.setAnchor(9);
        hintRow.addLast(hintLabelRow);
        hintLabelRow.setTextKey(34);
        hintValue = createLabel(1);
        hintValue.setAnchor(11);
        hintRow.addLast(hintValue);
        if(gameState.skipInstructions) {
            hintValue.setTextKey(33);
        } else {
            hintValue.setTextKey(32);
        }
        hintRow.fitToChildren();
        backLabel = createLabel(1);
        backLabel.setAnchor(1);
        optionsPanel.addLast(backLabel);
        backLabel.setSize(width - 4, backLabel.height);
        backLabel.setTextRef(31);
        optionCount = 4;
        optionsPanel.fitToChildren();
        optionsList = new LayoutPanel(host);
        optionsList.layoutMode = 1;
        mainPanel.addFirst(optionsList);
        optionsList.setAnchor(10);
        optionsList.setSpacing(-3);
        optionsList.visible = false;
        TextLabel listRow = createLabel(1);
        listRow.setAnchor(2);
        optionsList.addLast(listRow);
        listRow.setTextKey(35);
        LayoutPanel valueRow = new LayoutPanel(host);
        valueRow.setSize(72, 0);
        valueRow.setAnchor(2);
        optionsList.addLast(valueRow);
        showLabel = createLabel(1);
        showLabel.setAnchor(9);
        valueRow.addLast(showLabel);
        showLabel.setTextKey(50);
        showValue = createLabel(2);
        showValue.setAnchor(11);
        valueRow.addLast(showValue);
        showValue.setTextKey(51);
        valueRow.fitToChildren();
        optionsList.fitToChildren();
        // setScreen leaves focusIndex at 0. Setting -1 first keeps focusOption's same-index check
        // from skipping the initial highlight.
        focusIndex = -1;
        focusOption(0);
        host.setSoftKeys(94, 93);
        host.repaintNeeded = true;
    }

    private final void focusOption(int index)
    {
        // Restores the old option's normal style before highlighting the new one. -1 (nothing
        // focused) skips the restore.
        if(index == focusIndex)
            return;
        switch(focusIndex) {
        case 0:
            soundLabel.color = soundValue.color = 0x717AA7;
            soundLabel.style = soundValue.style = 0;
            break;

        case 1:
            modeLabel.color = modeValue.color = 0x717AA7;
            modeLabel.style = modeValue.style = 0;
            break;

        case 2:
            hintLabelRow.color = hintValue.color = 0x717AA7;
            hintLabelRow.style = hintValue.style = 0;
            break;

        case 3:
            backLabel.color = 0x717AA7;
            backLabel.style = 0;
            break;

        default:
            break;
        }
        switch(index) {
        case 0:
            soundLabel.color = soundValue.color = 0x9DACFD;
            soundLabel.style = soundValue.style = 10;
            break;

        case 1:
            modeLabel.color = modeValue.color = 0x9DACFD;
            modeLabel.style = modeValue.style = 10;
            break;

        case 2:
            hintLabelRow.color = hintValue.color = 0x9DACFD;
            hintLabelRow.style = hintValue.style = 10;
            break;

        case 3:
            backLabel.color = 0x9DACFD;
            backLabel.style = 10;
            break;

        default:
            break;
        }
        focusIndex = index;
    }

    private final void showCharPicker()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        host.setSoftKeys(94, 96);
        host.ensureSoundLoaded(1);
        if(host.soundIndex != 1 || host.soundState != 1) {
            host.playSound(1, -1);
        }
        LayoutPanel valueList = new LayoutPanel(host);
        valueList.layoutMode = 1;
        valueList.setAnchor(6);
        valueList.setSpacing(-4);
        mainPanel.addFirst(valueList);
        TextLabel valueSlot = createLabel(2);
        valueSlot.setAnchor(2);
        valueList.addLast(valueSlot);
        if(gameState.gameMode == 2) {
            // In mode 2 the label uses event - 1, one less than in other modes.
            valueSlot.setTextKey(23 + gameState.event - 1);
        } else {
            valueSlot.setTextKey(23 + gameState.event);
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
                // A pair stays put when the earlier value is non-zero and either not larger or the
                // later one is zero. Any other pair swaps. Example: values {0, 5, 3} end as order
                // {2, 1, 0}, which shows 3, then 5, then the empty 0.
                if((values[order[i]] <= values[order[j]] || values[order[j]] == 0) && values[order[i]] != 0) {
                    continue;
                }
                // The XOR swap is valid only because j always starts above i, so order[i] and
                // order[j] are distinct slots. XOR-swapping a slot with itself would zero it.
                order[i] ^= order[j];
                order[j] ^= order[i];
                order[i] ^= order[j];
            }

        }

        for(int i = 0; i < count; i++) {
            LayoutPanel row = new LayoutPanel(host);
            row.setSize(96, 0);
            row.setAnchor(2);
            valueList.addLast(row);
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
            timeCol.setTextAndFit(GameCanvas.formatTime(col, values[order[i]]));
            row.fitToChildren();

        }

        hintLabel = createLabel(2);
        hintLabel.setAnchor(14);
        hintLabel.setTextAndFit(GameCanvas.getString(2));

    }

    private final void showRankSelect()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        LayoutPanel content = new LayoutPanel(host);
        content.layoutMode = 1;
        content.setAnchor(6);
        content.setSpacing(3);
        mainPanel.addFirst(content);
        LayoutPanel scoreBoxRow = new LayoutPanel(host);
        scoreBoxRow.layoutMode = 2;
        scoreBoxRow.setAnchor(2);
        scoreBoxRow.setSpacing(8);
        content.addLast(scoreBoxRow);
        Image image = GameCanvas.loadImage(98, 7);
        FrameAnimation arrowLeft = new FrameAnimation(image, 5, 7);
        arrowLeft.setAnchor(8);
        scoreBoxRow.addLast(arrowLeft);
        LayoutPanel box = new LayoutPanel(host);
        box.setAnchor(4);
        box.borderColor = 0x717AA7;
        box.borderFlags = 2;
        FrameAnimation arrowRight = new FrameAnimation(image, 5, 7);
        arrowRight.setFrameIndex(1);
        arrowRight.setAnchor(8);
        Image barImage = GameCanvas.loadImage(99, 0);
        scoreBar = new FrameAnimation(barImage, barImage.getWidth(), 18);
        scoreBar.setAnchor(10);
        scoreBar.setFrameIndex(gameState.slotNations[gameState.currentPlayer]);
        box.addFirst(scoreBar);
        box.fitToChildren();
        scoreBoxRow.addLast(box);
        scoreBoxRow.addLast(arrowRight);
        scoreBoxRow.fitToChildren();
        scoreLabel = createLabel(2);
        scoreLabel.setAnchor(2);
        content.addLast(scoreLabel);
        scoreLabel.setTextKey(56 + gameState.slotNations[gameState.currentPlayer]);
        content.fitToChildren();
        TextLabel header = createLabel(1);
        header.setAnchor(14);
        mainPanel.addFirst(header);
        header.setTextAndFit((new StringBuffer()).append(GameCanvas.getString(38)).append(" ").append(Integer.toString(gameState.currentPlayer + 1)).toString());
        host.setSoftKeys(94, 93);
    }

    private final void showRankTable()
    {
        mainPanel.layoutMode = 1;
        mainPanel.setSpacing(-3);
        for(int i = 0; i < 3; i++) {
            addLabel(GameCanvas.getString(23 + i));
        }

        gameState.runUnderWay = false;
        host.setSoftKeys(94, 93);
    }

    private final void showResult()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        if(gameState.runAfterInstructions) {
            hintLabel = createLabel(2);
            hintLabel.setAnchor(14);
            mainPanel.addFirst(hintLabel);
            hintLabel.setTextAndFit(GameCanvas.getString(2));
            // Narrows the hint to 2 px less than the panel when its text is wider.
            if(hintLabel.width > mainPanel.width - 2) {
                hintLabel.setSize(mainPanel.width - 2, hintLabel.height);
            }
        }
        rankCount = new PagedText(host);
        mainPanel.addLast(rankCount);
        // The text area stops at the hint label when there is one; otherwise it fills the panel.
        if(hintLabel != null) {
            rankCount.setSize(mainPanel.width, hintLabel.y - rankCount.y);
        } else {
            rankCount.setSize(mainPanel.width, mainPanel.height - rankCount.y);
        }

        String message;
        if(currentScreen == 8) {
            message = GameCanvas.getString(81);
        } else if(gameState.gameMode == 0) {
            message = GameCanvas.getString(29);
        } else {
            message = GameCanvas.getString(26 + gameState.event);
        }

        rankCount.setText(message, 2, 0, 0x717AA7);
        if(gameState.runAfterInstructions) {
            host.setSoftKeys(94, 93);
        } else {
            host.setSoftKeys(-1, 93);
        }
    }

    private final void showNameEntry()
    {
        mainPanel.layoutMode = 0;
        nameText = new String(gameState.slotNames[gameState.currentPlayer]);
        nameField = createLabel(1);
        nameField.setAnchor(10);
        nameField.setTextAndFit(nameText);
        mainPanel.addFirst(nameField);
        cursorLabel = createLabel(1);
        cursorLabel.setAnchor(14);
        cursorLabel.style |= 8;
        cursorLabel.setSize(width - 4, cursorLabel.height);
        mainPanel.addFirst(cursorLabel);
        blinkTime = -1;
        lastKeyTime = -1;
        pendingKey = -1;
        cursorX = 0;
        cursorPos = 0;
        keyRepeat = 0;
        host.setSoftKeys(94, 93);
        cursorLabel.setText((new StringBuffer()).append(GameCanvas.getString(38)).append(" ").append(Integer.toString(gameState.currentPlayer + 1)).toString());
    }

    private final void showNameBox()
            throws IOException
    {
        mainPanel.layoutMode = 0;
        Image image = GameCanvas.loadImage(98, 8);
        Layer banner = new FrameAnimation(image);
        // Shift binds looser than minus, so this is (screenHeight - banner.height) / 2, converted
        // into mainPanel coordinates by subtracting mainPanel.y. Example: screenHeight 180, banner
        // 40 and mainPanel.y 20 give y 50.
        banner.setPosition(0, (topMargin + (screenHeight - banner.height >> 1)) - mainPanel.y);
        banner.setAnchor(2);
        mainPanel.addFirst(banner);
        hintLabel = createLabel(2);
        hintLabel.setAnchor(14);
        hintLabel.style |= 8;
        mainPanel.addFirst(hintLabel);
        hintLabel.setSize(width - 4, hintLabel.height);
        hintLabel.setTextRef(2);
        // When the hint is wider than the screen, blinking is turned off and the hint stays
        // visible.
        if(hintLabel.textWidth > width - 2) {
            blinkDisabled = true;
        }
        host.setSoftKeys(94, 14);
    }

    private final void showScoreList()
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
                    // Same distinct-index XOR swap as in showCharPicker. Equal counts are never
                    // swapped with each other, and the list ends highest count first.
                    order[i] ^= order[j];
                    order[j] ^= order[i];
                    order[i] ^= order[j];
                }
            }

        }

        Image barImage = GameCanvas.loadImage(99, 1);
        for(int i = 0; i < count; i++) {
            LayoutPanel row = new LayoutPanel(host);
            row.setSize(96, 0);
            row.setAnchor(2);
            listPanel.addLast(row);
            LayoutPanel scoreRow = new LayoutPanel(host);
            scoreRow.layoutMode = 2;
            scoreRow.setAnchor(9);
            scoreRow.setSpacing(2);
            row.addLast(scoreRow);
            FrameAnimation bar = new FrameAnimation(barImage, barImage.getWidth(), 9);
            bar.setAnchor(8);
            scoreRow.addLast(bar);
            bar.setFrameIndex(gameState.slotNations[order[i]]);
            TextLabel nameCol;
            if(order[i] < gameState.playerCount) {
                nameCol = createLabel(2);
            } else {
                nameCol = createLabel(1);
            }
            nameCol.setAnchor(8);
            scoreRow.addLast(nameCol);
            nameCol.setTextAndFit(gameState.slotNames[order[i]]);
            TextLabel countCol;
            if(order[i] < gameState.playerCount) {
                countCol = createLabel(2);
            } else {
                countCol = createLabel(1);
            }
            countCol.setAnchor(11);
            row.addLast(countCol);
            countCol.setTextAndFit(Integer.toString(gameState.slotTotals[order[i]]));
            row.fitToChildren();

        }

        listPanel.fitToChildren();
        if(gameState.event < 3) {
            hintPanel = new LayoutPanel(host);
            hintPanel.layoutMode = 1;
            mainPanel.addFirst(hintPanel);
            hintPanel.setAnchor(14);
            hintPanel.setSpacing(-3);
            TextLabel titleLabel = createLabel(0);
            titleLabel.setAnchor(2);
            titleLabel.setTextKey(36);
            TextLabel valueLabel = createLabel(2);
            valueLabel.setAnchor(2);
            hintPanel.addLast(valueLabel);
            valueLabel.setTextKey(23 + gameState.event);
            hintPanel.fitToChildren();
        }

    }

    private final void showConfirm()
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
        pageLabel.setTextKey(6);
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
        leftArrow = new FrameAnimation(arrowImage, 7, 5);
        leftArrow.setAnchor(6);
        arrowHolder.addLast(leftArrow);
        rightArrow = new FrameAnimation(arrowImage, 7, 5);
        rightArrow.setFrameIndex(1);
        rightArrow.setAnchor(14);
        arrowHolder.addLast(rightArrow);
        leftArrow.visible = false;
        rightArrow.visible = false;
        content.addLast(listPanel);
        maxRows = 10;
        // Space for rows is the panel height minus the page header, plus the 3 px gained from the
        // negative spacing. Outside mode 0, one more text line is reserved for the hint added at
        // the bottom.
        int left = (mainPanel.height - pageLayout.height) - -3;
        if(gameState.gameMode != 0) {
            left -= host.smallFont.getHeight() + 2;
        }
        int rowHeight = host.smallFont.getHeight() + 2;
        // Rows are never counted as less than 14 px, whatever the font height.
        if(rowHeight < 14) {
            rowHeight = 14;
        }
        // Adjacent rows overlap by 3 px (spacing -3), so each row costs rowHeight - 3. Example:
        // left 125 and rowHeight 14 give (125 - 3) / 11 = 11 rows, which is capped to maxRows 10.
        visibleRows = (left - 3) / (rowHeight - 3);
        if(visibleRows > maxRows) {
            visibleRows = maxRows;
        }
        valueLabels = new TextLabel[visibleRows];
        nameLabels = new TextLabel[visibleRows];
        for(int i = 0; i < visibleRows; i++) {
            LayoutPanel rowPanel = new LayoutPanel(host);
            rowPanel.setSize((90 - leftArrow.width) - listPanel.spacing, 0);
            rowPanel.setAnchor(2);
            rowsPanel.addLast(rowPanel);
            nameLabels[i] = createLabel(1);
            nameLabels[i].setAnchor(9);
            rowPanel.addLast(nameLabels[i]);
            nameLabels[i].setTextAndFit((String)null);
            valueLabels[i] = createLabel(1);
            valueLabels[i].setAnchor(11);
            rowPanel.addLast(valueLabels[i]);
            rowPanel.fitToChildren();
        }

        rowsPanel.fitToChildren();
        arrowHolder.setSize(leftArrow.width, rowsPanel.height);
        listPanel.fitToChildren();
        content.fitToChildren();
        if(gameState.gameMode == 0) {
            showPage(3);
        } else {
            showPage(gameState.event - 1);
            TextLabel hintLabel = createLabel(2);
            hintLabel.setAnchor(14);
            mainPanel.addFirst(hintLabel);
            hintLabel.setTextAndFit(GameCanvas.getString(2));
        }
    }

    private final void showPage(int page)
    {
        int pageText;
        // Page 3 is labelled with text 6; pages 0 to 2 use texts 23 to 25.
        if(page == 3) {
            pageText = 6;
        } else {
            pageText = 23 + page;
        }
        pageLabel.setTextKey(pageText);
        pageLabel.parent.fitToChildren();
        rowValues = gameState.tableValues[page];
        rowNames = gameState.tableNames[page];
        leftArrow.visible = false;
        rightArrow.visible = false;
        if(scrollOffset > 0) {
            leftArrow.visible = true;
        }
        // scrollOffset + visibleRows never exceeds maxRows (10). This keeps i + scrollOffset
        // within columns 0 to 9 of tableNewEntries, tableValues and tableNames.
        if(scrollOffset + visibleRows < maxRows) {
            rightArrow.visible = true;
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

        // On this screen focusIndex doubles as the current page number. handleKeyRowPage reads it
        // to scroll and to cycle pages.
        focusIndex = page;
        host.repaintNeeded = true;
    }

    public final void onOpen()
            throws IOException
    {
        switch(currentScreen) {
        case 6:
            // updateCursor times the blink and the letter commit, so it needs to be called
            // repeatedly.
            updateCursor();
            break;

        case 17:
            blinkCursor();
            break;

        default:
            break;
        }
        host.repaintNeeded = true;
    }

    private final void blinkCursor()
    {
        if(!blinkDisabled) {
            // The hint is visible during odd 500 ms periods of the clock, so it blinks once a
            // second.
            boolean blink = (GameCanvas.getTimeMillis() / 500 & 1) != 0;
            if(blink != hintLabel.visible) {
                hintLabel.visible = blink;
            }
        }
    }

    private final void updateCursor()
            throws IOException
    {
        int now = GameCanvas.getTimeMillis();
        // -1 marks an unset timer, so the first call starts the 500 ms blink period from now.
        if(blinkTime == -1) {
            blinkTime = now;
        }
        if(now - blinkTime > 500) {
            cursorVisible = !cursorVisible;
            blinkTime = now;
        }
        // After more than a second without a key, the pending letter is committed by moving the
        // cursor past it. The cursor is still capped at position 7 and at the text length.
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
     * Dispatches by currentScreen. Screens without their own handler use up/down menu navigation.
     */
    public final void onSelect(int source, int keys)
            throws IOException
    {
        host.menuScreen = currentScreen;
        switch(currentScreen) {
        case 0:
            handleKeyAction(source, keys);
            break;

        case 1:
            handleKeyRank(source, keys);
            break;

        case 2:
            handleKeyRankList(source, keys);
            break;

        case 3:
            handleKeyRankPick(source, keys);
            break;

        case 4:
            handleKeyRankSelect(source, keys);
            break;

        case 5:
            handleKeyIntro(source, keys);
            break;

        case 6:
            handleTextKey(source, keys);
            break;

        case 7:
        case 8:
            handleKeyScoreBox(source, keys);
            break;

        case 9:
            handleKeyOptions(source, keys);
            break;

        case 10:
            handleKeyNameConfirm(source, keys);
            break;

        case 11:
            handleKeyRowPage(source, keys);
            break;

        case 12:
            handleKeyCharSelect(source, keys);
            break;

        case 17:
            handleKeyFlash(source, keys);
            break;

        case 19:
            handleKeyMode(source, keys);
            break;

        default:
            handleKeyDefault(source, keys);
            break;
        }
    }

    private final void handleKeyFlash(int source, int keys)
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

    private final void handleKeyAction(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            handleKeyDefault(source, keys);
            break;

        case 4194304:
            host.closing = true;
            host.setScreen(1);
            break;

        case 2097152:
        case 65536:
            // Focus order follows menuCommands: screens 19, 9, 7, 11 and 8, then host screen 1.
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

    private final void handleKeyOptions(int source, int keys)
            throws IOException
    {
        if(editingOptions) {
            switch(keys) {
            case 4096:
                // keyHeld records which of the two list entries is highlighted: true for
                // showLabel, false for showValue.
                if(!keyHeld) {
                    keyHeld = true;
                    showLabel.color = 0x9DACFD;
                    showLabel.style = 2;
                    showValue.color = 0x717AA7;
                    showValue.style = 0;
                    host.repaintNeeded = true;
                }
                break;

            case 8192:
                if(keyHeld) {
                    keyHeld = false;
                    showLabel.color = 0x717AA7;
                    showLabel.style = 0;
                    showValue.color = 0x9DACFD;
                    showValue.style = 2;
                    host.repaintNeeded = true;
                }
                break;

            case 65536:
            case 2097152:
                // Confirming on the showLabel entry resets the table and saves. It then falls
                // through to close the list, as the 4194304 key does. Confirming on the showValue
                // entry only closes the list.
                if(keyHeld) {
                    host.resetTable();
                    host.saveGame(false);
                }
                // fall through

            case 4194304:
                editingOptions = false;
                optionsPanel.visible = true;
                optionsList.visible = false;
                host.repaintNeeded = true;
                break;
            }
            return;
        }
        switch(keys) {
        default:
            break;

        case 16384:
            // Up and down wrap through the optionCount (4) rows. With nothing focused, either key
            // selects row 0.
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
                // Cycles 0, 1, 2, matching text keys 53 to 55.
                gameState.difficultyLevel = (gameState.difficultyLevel + 1) % 3;
                soundValue.setTextKey(53 + gameState.difficultyLevel);
                break;

            case 1:
                gameState.soundOff = !gameState.soundOff;
                if(gameState.soundOff) {
                    host.stopSound();
                    modeValue.setTextKey(33);
                } else {
                    modeValue.setTextKey(32);
                }
                break;

            case 2:
                gameState.skipInstructions = !gameState.skipInstructions;
                if(gameState.skipInstructions) {
                    hintValue.setTextKey(33);
                } else {
                    hintValue.setTextKey(32);
                }
                break;

            case 3:
                optionsPanel.visible = false;
                optionsList.visible = true;
                editingOptions = true;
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

    private final void handleKeyRank(int source, int keys)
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
            gameState.playerCount = focusIndex + 1;
            setScreen(6);
            break;
        }
    }

    private final void handleKeyRankList(int source, int keys)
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
                host.pickOpponents();
            }
            break;

        case 4096:
            // slotNations runs 0 to 10 and wraps both ways: below 0 it becomes 10, and above 10 it
            // becomes 0. The value is both the text key offset from 56 and the frame index of
            // scoreBar.
            setDigit(gameState.slotNations[gameState.currentPlayer] <= 0 ? 10 : gameState.slotNations[gameState.currentPlayer] - 1);
            host.repaintNeeded = true;
            break;

        case 8192:
            setDigit(gameState.slotNations[gameState.currentPlayer] < 10 ? gameState.slotNations[gameState.currentPlayer] + 1 : 0);
            host.repaintNeeded = true;
            break;
        }
    }

    private final void setDigit(int value)
    {
        // Skips relabelling when the value is unchanged.
        if(value == gameState.slotNations[gameState.currentPlayer])
            return;
        gameState.slotNations[gameState.currentPlayer] = value;
        scoreLabel.setTextKey(56 + value);
        scoreBar.setFrameIndex(value);
    }

    private final void handleTextKey(int keyBit, int action)
            throws IOException
    {
        // Every key, navigation included, restarts the one-second idle timer that updateCursor
        // uses to commit a pending letter.
        lastKeyTime = GameCanvas.getTimeMillis();
        int unusedA = 0;
        int unusedB = 0;
        // map the numeric key bit to its row in keypadChars
        int index;
        // Maps the key bit to its row in keypadChars. -1 means the key is not a letter key and is
        // handled as an action below.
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
                if(nameText.length() > 0) {
                    if(cursorPos > 0) {
                        // With the cursor after a character, the character before it is deleted.
                        // At position 0 the first character is deleted instead.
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
                // An empty name is replaced by the player number and "UP", so the first player
                // becomes "1UP".
                if(nameText == null || nameText.length() == 0) {
                    nameText = (new StringBuffer()).append(Integer.toString(gameState.currentPlayer + 1)).append("UP").toString();
                }
                gameState.slotNames[gameState.currentPlayer] = new String(nameText);
                setScreen(2);
                break;
            }
            return;
        }
        // Multi-tap entry. The name holds at most 8 characters: cursorPos must be below 8 here,
        // and it only moves past a pending letter while it is below 7.
        if(cursorPos < 8) {
            // A different key while a letter is pending commits that letter. The cursor moves to
            // the next position and the new key's cycle starts at its first character. At position
            // 7 there is no next slot, so the new key overwrites the last character instead.
            if(cursorPos != 7 && pendingKey != -1 && pendingKey != keyBit) {
                cursorPos++;
                keyRepeat = 0;
            } else {
                // Pressing the same key again steps through its row. A first press after a commit
                // (pendingKey -1) starts at the row's first character. Example: the 4 key pressed
                // three times writes A, then B, then C in the same slot.
                keyRepeat++;
                if(keyBit != pendingKey) {
                    keyRepeat = 0;
                }
            }
            // The modulo wraps the cycle, so a fifth press on a four-character row returns to its
            // first character.
            char letter = keypadChars[index][keyRepeat % keypadChars[index].length];
            // At the end of the text the letter is appended; otherwise it replaces the character
            // under the cursor.
            if(nameText.length() == cursorPos) {
                nameText = nameText + (new Character(letter)).toString();
            } else {
                char chars[];
                (chars = nameText.toCharArray())[cursorPos] = letter;
                nameText = new String(chars);
            }
            pendingKey = keyBit;
            nameField.setTextAndFit(nameText);
            cursorX = host.smallFont.substringWidth(nameText, 0, cursorPos);
            host.repaintNeeded = true;
        }
    }

    private final void handleKeyIntro(int source, int keys)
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

    private final void handleKeyRankSelect(int source, int keys)
            throws IOException
    {
        if(keys == 4194304) {
            host.returnScreen = currentScreen;
            host.setMenuScreen(12);
        } else {
            boolean flag = false;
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

    private final void handleKeyScoreBox(int source, int keys)
            throws IOException
    {
        switch(keys) {
        default:
            // In hard mode any other key ends hard mode and hands over to host screen 2. Otherwise
            // other keys are ignored.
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
            rankCount.prevPage();
            host.repaintNeeded = true;
            break;

        case 32768:
            rankCount.nextPage();
            host.repaintNeeded = true;
            break;
        }
    }

    private final void handleKeyMode(int source, int keys)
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
            // The two items from pageCommands: 0 starts mode 2 through screen 1, and 1 selects
            // mode 1 and the rank table.
            switch(focusIndex) {
            default:
                break;

            case 0:
                gameState.gameMode = 2;
                gameState.inChampionship = false;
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

    private final void handleKeyRankPick(int source, int keys)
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
            // The three rank labels map focus 0 to 2 straight to event.
            gameState.event = focusIndex;
            setScreen(12);
            break;
        }
    }

    private final void handleKeyCharSelect(int source, int keys)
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

    private final void handleKeyNameConfirm(int source, int keys)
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

    private final void handleKeyRowPage(int source, int keys)
            throws IOException
    {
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
                // Pages cycle 0 to 3 in both directions, and each change starts at the top.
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

    private final void handleKeyDefault(int source, int keys)
    {
        if(keys == 16384) {
            // Adding menuCount before subtracting keeps the value non-negative. Going up from item
            // 0 of 6 gives 5, which wraps to the last item. menuCount is the modulus, so it must
            // be at least 1.
            moveFocus((menuCount + focusIndex - 1) % menuCount);
            host.repaintNeeded = true;
        } else if(keys == 32768) {
            moveFocus((focusIndex + 1) % menuCount);
            host.repaintNeeded = true;
        }
    }

    private final void addLabel(String text)
    {
        if(menuLabels == null) {
            // Room for six items, the length of the longest list (menuCommands).
            menuLabels = new TextLabel[6];
        }
        TextLabel label;
        // The first item starts highlighted and focused; moveFocus restyles from there.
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

    private final void moveFocus(int target)
    {
        int index;
        // Clamps the target to 0 to menuCount - 1 before restyling, so menuLabels is only indexed
        // within the built items.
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

    public final void paint(Graphics graphics)
    {
        // Clears the whole area first, since the children need not cover it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        super.paint(graphics);
        // Drawn after the children so the text cursor is on top. cursorX is the pixel width of the
        // text before cursorPos.
        if(currentScreen == 6 && cursorVisible) {
            graphics.setColor(nameField.color);
            graphics.drawLine(nameField.getAbsoluteX() + cursorX, nameField.getAbsoluteY(), nameField.getAbsoluteX() + cursorX, nameField.getAbsoluteY() + nameField.height);
        }
    }


}
