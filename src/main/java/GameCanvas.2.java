import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so every instance of this canvas shares one set of game state, timers and
 * key arrays.
 */
public final class GameCanvas extends Canvas implements Runnable, GameHandler {
    static int tick;
    static int offset;
    static int col;
    static final int[] oddSteps;
    static final int[] evenSteps;
    static int selectIndex;
    static int selectPage;
    static int baseValue;
    static int page;
    static int lv;
    static int time2;
    static int[][] menuOffsets;
    static Player player;
    static Font font;
    static int fontIndex;
    static Sprite[] buttons;
    static Sprite[] itemSprites;
    static Sprite[] efaButtonsA;
    static Sprite[] bulletSprites;
    static boolean[] slotFlags;
    static int[] slotValues;
    static boolean flagA;
    static int indexA;
    static int[][] tableA;
    static final int[] rateTable;
    static final int[][] tableB;
    static int[] orderTable;
    static final int[][] levelTable;
    static int[][] itemTable;
    static int[][] courseTable;
    static final int[] T_Target;
    static final int[] priceSteps;
    static final int[] rewardSteps;
    static final int[][] icon;
    static final int[][] equip;
    static final int[] lanePattern;
    static int[][] itemSlots;
    static final int[][] itemLevels;
    static final int[] itemKinds;
    static final int[][] speedTable;
    static int selectedItem;
    static int itemTimer;
    static int itemCount;
    static int posX;
    static int posY;
    static int posOffset;
    static int scrollX;
    static int scrollY;
    static boolean itemActive;
    static Sprite[] effectSprites;
    static byte[] saveFlags;
    static final int[] bufferSizes;
    static final int[] tileSizes;
    static int bufferSize;
    static int quarterBuffer;
    static int[] tmpClorsShow;
    static int paletteTimer;
    static int paletteIndex;
    static int paletteStep;
    static Font smallFont;
    static long repaintCount;
    static Graphics graphics;
    static long frameStartTime;
    static byte[] keyState;
    static byte[] keyHeld;
    static boolean flagC;
    static long timeC;
    static boolean flagD;
    static long[] longArrayA;
    static int animTick;
    static int frameTime;
    private static long lastFrameTime;
    static long elapsedTime;
    private static boolean flagE;
    static int canvasHeight;
    static int canvasWidth;
    static int savedScreen;
    static int savedOption;
    static int gameState;
    static int nextState;
    static int nextParam;
    static boolean flagW;
    static boolean flagV;
    static boolean fastForward;
    static boolean flagI;
    static String message;
    static int messageIndex;
    static int messagePage;
    static int[] recordData;
    static int[] rankSlots;
    static int[] rankPair;
    static Sprite[] rivalSprites;
    static int[] rivalX;
    static int[] rivalY;
    static int[][] rivalPositions;
    static int rivalCount;
    static int rivalIndex;
    static short[] charMap;
    static boolean flagT;
    static final int[] scoreSteps;
    static int scoreValue;
    static int scoreTarget;
    static final int[][] trackLayouts;
    static final int[][] trackMarks;
    static final int[] lapWidths;
    static final int[] lapLengths;
    static final int[] minTimes;
    static final int[] maxTimes;
    static final int[] timeLimits;
    static final int[] barX;
    static final int[] barY;
    static final int[] barLeft;
    static final int[] barMid;
    static final int[] barRight;
    static final int[] barWidth;
    static int[] raceData;
    static final int[] bodyFrames;
    static final int[] headFrames;
    static final int[] carFrames;
    static int cursorX;
    static int cursorY;
    static int resumeCounter;
    static int cursorStep;
    static final String[] characterNames;
    static final String[] itemNames;
    static int[] selection;
    static int selectX;
    static int selectY;
    static int selectedIndex;
    static int selectCount;
    static String[] labels;
    static int[] charWidths;
    static int[] charOffsets;
    static int[][] neighbors;
    static byte[] unlockFlags;
    static boolean loaded;
    static boolean firstRun;
    static int previousState;
    static int pauseOption;
    static int pauseTimer;
    static long pauseTime;
    static boolean showHud;
    static int pendingState;
    static int scrollPos;
    static int scrollTarget;
    static int scrollSpeed;
    static int listTop;
    static int listCount;
    static int listIndex;
    static int animStep;
    static int animDelay;
    static int fadeLevel;
    static int fadeStep;
    static int flashTimer;
    static byte vibrateLevel;
    static int vibrateTimer;
    static boolean musicOn;
    static boolean effectsPlaying;
    static int bonusScore;
    static int bonusCoins;
    static int bonusTime;
    static int bonusRank;
    static long raceTime;
    static long[] lapTimes;
    static long[] bestLapTimes;
    static long bestTime;
    static boolean newRecord;
    static int tipIndex;
    static final String[][] itemTips;
    static int[] rankOrder;
    static boolean rankShown;
    static int[] itemDurations;
    static int[] itemOffsets;
    static int[] itemTimers;
    static int[] itemIcons;
    static int activeItem;
    static byte difficulty;
    static byte lives;
    static short maxLives;
    static boolean tutorialOn;
    static byte[] itemStock;
    static int highlightIndex;
    static int shakeX;
    static int shakeY;
    static boolean shaking;
    static final int[] itemCosts;
    static final int[] achievements;
    static long lastSaveTime;
    static Random random;

    static {
        int[] startFlags = {0, 0, 1};
        offset = 0;
        col = 0;
        oddSteps = new int[]{1, 3, 5, 7, 9};
        evenSteps = new int[]{2, 4, 6, 8, 10, 11, 12};
        selectIndex = 0;
        selectPage = 0;
        baseValue = 0;
        page = baseValue;
        lv = baseValue;
        time2 = 0;
        menuOffsets = new int[][]{new int[0], {0, 0}, new int[0], {3, 3}, {3, 3}, {3, 3}};
        // Face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN, and size 8 is SIZE_SMALL.
        font = Font.getFont(64, 0, 8);
        // This value also sets the length of the button, item, effect-button, bullet and rival
        // arrays, so changing it resizes all of them.
        fontIndex = 5;
        buttons = new Sprite[fontIndex];
        itemSprites = new Sprite[fontIndex];
        efaButtonsA = new Sprite[fontIndex];
        bulletSprites = new Sprite[fontIndex];
        slotFlags = new boolean[]{false, false, false};
        slotValues = new int[]{0, 0, 0};
        flagA = false;
        indexA = -1;
        tableA = new int[][]{{0, 140, 0, 3, 0, 100}, {0, 160, 50, 3, 0, 300}, {5, 180, 80, 3, 550, 400},
                {8, 200, 110, 4, 600, 600}, {10, 220, 145, 4, 750, 800}, {12, 240, 160, 4, 900, 1000},
                {12, 240, 160, 4, 900, 1000}};
        rateTable = new int[]{400, 400, 400, 450, 500, 100, 100, 100, 100, 100, 100, 100, 100};
        tableB = new int[][]{{350, 0, 300, 0, 300}, {500, 0, 350, 0, 350}, {600, 0, 450, 0, 450}, {650, 0, 450, 0, 450},
                {700, 0, 500, 0, 500}, {900, 0, 550, 0, 550}};
        orderTable = new int[]{0, 0, 0, 0, 0, 0, 0};
        levelTable = new int[][]{{1, 1, 2, 1, 2}, {2, 1, 2, 1, 2}, {3, 1, 2, 1, 2}, {2, 2, 2, 2, 2}, {3, 3, 2, 4, 6},
                {2, 2, 4, 6, 6}, {3, 2, 4, 8, 8}};
        itemTable = new int[][]{{1, 1, 2, 1, 2}, {2, 1, 2, 1, 2}, {3, 1, 2, 1, 2}, {2, 2, 2, 2, 2}, {3, 3, 2, 4, 6},
                {2, 2, 4, 6, 6}, {3, 2, 4, 8, 8}};
        courseTable = new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        T_Target = new int[]{100, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
        priceSteps = new int[]{10, 15, 20, 25, 30, 35, 40, 40, 40, 40, 40};
        rewardSteps = new int[]{10, 15, 20, 25, 30, 35, 40, 40, 40, 40, 40};
        icon = new int[][]{{5, 3, 0, 1, 7, 10, 6, 3, 4, 10, 8, 1}, {0, 7, 3, 10, 6, 10, 8, 10, 5, 7, 1, 7},
                {0, 7, 1, 10, 5, 10, 6, 3, 4, 3, 8, 7}, {1, 9, 6, 9, 10, 0, 8, 4, 5, 9, 7, 9},
                {6, 3, 8, 10, 4, 0, 5, 10, 7, 3}};
        equip = new int[][]{{5, 3, 0, 1, 7, 10, 6, 3, 4, 10, 8, 3}, {0, 4, 3, 10, 6, 10, 8, 10, 5, 7, 1, 7},
                {0, 7, 1, 10, 5, 10, 6, 3, 4, 3, 8, 7}, {1, 9, 6, 9, 10, 0, 8, 4, 5, 9, 7, 9}};
        int[] seTimes = {20, 15, 25, 20, 30, 30, 40, 45, 50, 55, 55, 60};
        int[] laneOrder = {0, 1, 1, 0, 2, 1, 2, 0, 1};
        lanePattern = new int[]{1, 0, 0, 1, 2, 0, 2, 1, 0};
        itemSlots = new int[][]{{1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 2, 3, 4, 5},
                {1, 2, 3, 4, 5}, {1, 5, 0, -1, -1}, {0, 6, 2, -1, -1}, {1, 3, 2, -1, -1}};
        itemLevels = new int[][]{{1, 3, 2, 0, 1}, {3, 2, 0, 1, 3}, {2, 3, 1, 0, 2}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2},
                {3, 3, 3, 3, 3}, {1, 4, 1, -1, -1}, {1, 4, 1, -1, -1}, {1, 4, 1, -1, -1}};
        itemKinds = new int[]{2, 0, 2, 2, 2, 2, 1, 1, 1};
        speedTable = new int[][]{{30, 35, 40, 30, 35, 40}, {30, 35, 40, 30, 35, 40}, {30, 35, 40, 30, 35, 40},
                {30, 35, 40, 30, 35, 40}, {30, 35, 40, 30, 35, 40}};
        int[] itemOdds = {10, 5, 50, 15, 15, 10, 40};
        int[] itemBonus = {25, 0, 0, 30, 0, 60, 0, 90, 0, 70, 30};
        selectedItem = -1;
        itemTimer = 0;
        itemCount = 0;
        posX = 0;
        posY = 0;
        posOffset = 0;
        scrollX = 0;
        scrollY = 0;
        itemActive = false;
        effectSprites = new Sprite[32];
        saveFlags = new byte[4];
        bufferSizes = new int[]{1024, 2560, 3072, 3584, 4096};
        int[] speedSteps = {0, -5, -10, -15, -20, 0, 10, 20, 30, 40, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80};
        int[] levelCounts = {3, 2, 5, 3, 6, 4, 3, 4, 5, 5, 6, 6, 3, 4, 5, 6, 6, 6, 3, 4, 5, 6, 6, 6};
        tileSizes = new int[]{24, 24, 36, 36, 48};
        bufferSize = bufferSizes[0];
        // This is one quarter of the first buffer size: 1024 / 4 = 256.
        quarterBuffer = bufferSize / 4;
        tmpClorsShow = new int[61];
        paletteTimer = 0;
        paletteIndex = 0;
        paletteStep = 0;
        int[] itemWeights = {8000, 4000, 2000};
        int[] itemRanks = {5000, 10000, 25000};
        // Face 0 is FACE_SYSTEM, with a plain style and a small size.
        smallFont = Font.getFont(0, 0, 8);
        int[] margins = {8, 6, 2, 6};
        repaintCount = 0L;
        graphics = null;
        flagC = false;
        flagD = false;
        longArrayA = new long[61];
        animTick = 0;
        frameTime = 0;
        // Set at class load, so the first frame's time is measured from when the class loaded.
        lastFrameTime = System.currentTimeMillis();
        elapsedTime = 0L;
        flagE = false;
        savedScreen = 0;
        savedOption = -1;
        message = null;
        messageIndex = -1;
        messagePage = 1;
        recordData = new int[28];
        rankSlots = new int[]{-2, -2, -2, -2, -2, -2, -2};
        rankPair = new int[]{-2, -2};
        rivalSprites = new Sprite[fontIndex];
        rivalX = new int[fontIndex];
        rivalY = new int[fontIndex];
        rivalPositions = new int[5][2];
        rivalCount = 0;
        rivalIndex = 0;
        charMap = new short[64];
        flagT = false;
        scoreSteps = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        scoreValue = 0;
        scoreTarget = 0;
        trackLayouts = new int[][]{{0, 40, 100, 168}, {0, 46, 100, 168}, {0, 50, 82, 200}, {0, 55, 95, 210}, {0, 60, 100, 230},
                {0, 65, 115, 240}};
        trackMarks = new int[][]{{0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60},
                {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}};
        lapWidths = new int[]{30, 30, 40, 40, 50, 50};
        lapLengths = new int[]{80, 190, 128, 128, 160, 180};
        minTimes = new int[]{300, 500, 500, 500, 500, 500};
        maxTimes = new int[]{550, 850, 750, 750, 750, 750};
        timeLimits = new int[]{2000, 2000, 2000, 2000, 2000, 2000};
        int[] extendedLimits = {2200, 2200, 2200, 2200, 2200, 2200};
        barX = new int[]{86, 86, 86, 86, 86, 86};
        int[] barTop = {80, 80, 80, 80, 80, 80};
        barY = new int[]{75, 75, 75, 75, 75, 75};
        barLeft = new int[]{102, 102, 102, 102, 102, 102};
        barMid = new int[]{178, 178, 178, 178, 178, 178};
        int[] barBottom = {200, 200, 200, 200, 200, 200};
        barRight = new int[]{226, 226, 226, 226, 226, 226};
        barWidth = new int[]{350, 350, 350, 350, 350, 350};
        raceData = new int[21];
        bodyFrames = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 4, 1, 1, 0, 1, 0, 0, 0};
        headFrames = new int[]{0, 1, 2, 3, 4, 5, 5, 0, 1, 2, 4, 5, 1, 3, 1, 0, 0, 0};
        carFrames = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 2, 3, 0, 0, 0};
        cursorX = 0;
        cursorY = 0;
        resumeCounter = 0;
        cursorStep = 0;
        characterNames = new String[]{"\u6d77\u7ef5\u5b9d\u5b9d", "\u6d3e\u5927\u661f", "\u87f9\u8001\u677f", "\u73ca\u8fea",
                "\u7ae0\u9c7c\u54e5", "\u75de\u8001\u677f", "\u8b66\u5bdf", "\u6cb3\u9a6c", "\u5154\u5b50",
                "\u5723\u8bde\u8001\u4eba", "\u9e8b\u9e7f", "\u6076\u72d7", "\u6076\u72d7\u738b", "\u72d7",
                "\u5154\u738b", ""};
        itemNames = new String[]{"\u566a\u97f3", "", "", "\u6c34\u67aa", "", "\u8ffd\u6740", "", "\u5fc5\u6740\u6280", "",
                "\u96ea\u7403", "\u6c34\u6bcd"};
        selection = new int[]{0, 0};
        selectX = 0;
        selectY = 0;
        selectedIndex = -1;
        selectCount = 0;
        labels = new String[]{"", ""};
        int[][] colorRamps = {{65364, 192849, 55623, 49728, 43576, 38193, 34861, 31785},
                {54015, 51186, 48614, 45013, 42440, 39611, 36525, 34981},
                {16770048, 15849216, 15060224, 14205184, 13284608, 12626944, 12100864, 11508736},
                {16711830, 15728781, 14811269, 13566074, 12714098, 11993196, 11272293, 10551391},
                {16734720, 15815936, 15094016, 14241024, 13650176, 12994048, 12337664, 11615744},
                {12583167, 11993331, 11469033, 11010271, 10485973, 10027211, 9437375, 9044151}};
        charWidths = new int[]{52, 56, 75, 52, 74, 56, 44, 55, 54, 53, 65, 57};
        charOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        neighbors = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        unlockFlags = new byte[24];
        loaded = false;
        firstRun = true;
        previousState = 0;
        pauseOption = 0;
        pauseTimer = 0;
        pauseTime = 0L;
        showHud = true;
        pendingState = -1;
        scrollPos = 0;
        scrollTarget = 0;
        scrollSpeed = 0;
        listTop = 0;
        listCount = 0;
        listIndex = 0;
        animStep = 0;
        animDelay = 0;
        fadeLevel = 0;
        fadeStep = 0;
        flashTimer = 0;
        vibrateLevel = 0;
        vibrateTimer = 0;
        musicOn = true;
        effectsPlaying = false;
        bonusScore = 0;
        bonusCoins = 0;
        bonusTime = 0;
        bonusRank = 0;
        raceTime = 0L;
        lapTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
        bestLapTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
        bestTime = 0L;
        newRecord = true;
        tipIndex = 0;
        itemTips = new String[][]{{"  \u566a\u97f3  ", "\u6254\u5230\u8f66\u540e\uff0c\u78b0\u5230\u566a",
                "\u97f3\u7684\u4eba\u4f1a\u65b9\u5411\u5931\u63a7"},
                {"  \u9632\u62a4  ", "\u80fd\u5e2e\u4f60\u62b5\u6321\u4e00\u4e9b\u653b", "\u51fb"},
                {"  \u6c34\u67aa  ", "\u4f7f\u7528\u6c34\u67aa\u653b\u51fb\u4e00\u4e2a",
                "\u6700\u8fd1\u7684\u5bf9\u624b"},
                {"  \u6c34\u6bcd  ", "\u53ec\u5524\u6c34\u6bcd\u653b\u51fb\u4e00\u4e2a",
                "\u6700\u8fd1\u7684\u5bf9\u624b"},
                {"  \u52a0\u901f  ", "\u4f7f\u7528\u52a0\u901f\uff0c\u77ac\u95f4\u5c06",
                "\u901f\u5ea6\u63d0\u5347\u81f3\u6781\u9650"},
                {"  \u96ea\u7403  ", "\u4f7f\u7528\u96ea\u7403\u653b\u51fb\u6240\u6709", "\u5bf9\u624b\u8f66\u8f86"}};
        rankOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        rankShown = false;
        itemDurations = new int[]{90, 180, 240, 135, 720, 360};
        itemOffsets = new int[]{-20, -20, -20, -20, -20, -20};
        // One timer per entry in itemDurations, which gives six. Both arrays must keep the same
        // length.
        itemTimers = new int[itemDurations.length];
        itemIcons = new int[]{5, 6, 7, 9, 5, 8};
        activeItem = 0;
        difficulty = 1;
        lives = 3;
        maxLives = 3;
        int[] unlockCosts = {0, 10000, 30000, 30000, 50000, 50000};
        int[] stagePrices = {0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000,
                4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000};
        int[] themeColors = {10923183, 16711680, 14147953, 630737, 511322};
        int[] themeX = {25, 440, 175, 86, 317};
        int[] themeY = {90, 110, 85, 93, 115};
        tutorialOn = true;
        itemStock = new byte[6];
        byte[] charLevels = {4, 3, 5, 6, 6, 6, 4, 3, 5, 5, 6, 6, 2, 2, 3, 4, 5, 6, 2, 3, 5, 3, 6, 4};
        highlightIndex = -1;
        shakeX = 0;
        shakeY = 0;
        shaking = false;
        itemCosts = new int[]{2, 1, 1, 4, 3, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        achievements = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        lastSaveTime = 0L;
        random = new Random();
    }

    GameCanvas() {
        setFullScreenMode(true);
        // There are 15 slots, one per button index returned by getButtonIndex. keyState and
        // keyHeld must stay the same length.
        keyState = new byte[15];
        keyHeld = new byte[15];
        setState(1);
        nextState = -1;
        nextParam = -1;
        flagW = true;
    }

    public final void hideNotify() {
        // Skipping state 52 keeps previousState pointing at the real screen. Otherwise a second
        // hide while paused would overwrite it with the pause state itself.
        if (gameState != 52) {
            previousState = gameState;
        }
        pauseGame();
        stopMusic();
    }

    public final void showNotify() {
        // Only states 0, 1, 35 to 39, 48, 49 and 53 come back as they were. Every other state is
        // sent to the pause state 52 when the canvas is shown again.
        if (gameState > 1 && gameState < 35 || gameState >= 40 && gameState != 48 && gameState != 49 && gameState != 53) {
            setState(52);
        }
        // States 49 and 38 rebuild their dialog from savedScreen and savedOption, so both must
        // still hold the dialog's values when the canvas is shown.
        if (gameState == 49 || gameState == 38) {
            showDialog(savedScreen, savedOption);
        }
        resumeGame();
    }

    static void pauseGame() {
        updateTimer();

        // While flagC is set, run() stops repainting and drawFrame returns at once, so no game
        // time passes.
        flagC = true;
        clearKeyStates();
        stopMusic();
    }

    static void resumeGame() {
        updateTimer();

        flagW = true;
        // flagV stays true for exactly one drawn frame, because drawFrame clears it after the
        // screen code runs.
        flagV = true;

        clearKeyStates();
        // The clock is reset before flagC is cleared. Otherwise the first frame after a resume
        // would count the whole hidden period into frameTime and elapsedTime.
        lastFrameTime = System.currentTimeMillis();
        flagC = false;

        resumeCounter = 6;
    }

    static void stopGame() {
        // Any negative state ends the loop in run(), which then destroys the MIDlet.
        gameState = -1;
    }

    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        // drawFrame ignores paints until this flag is set, so system paints before the loop starts
        // draw nothing.
        flagD = true;

        while (gameState >= 0) {
            frameStartTime = System.currentTimeMillis();

            // The busy-wait below still runs while paused, so the loop keeps its 66 ms cadence
            // without drawing.
            if (!flagC) {
                repaint();
                // This blocks until paint finishes, so the frame's drawing time counts toward the
                // 66 ms budget. A frame slower than 66 ms skips the wait entirely.
                serviceRepaints();
                repaintCount++;
            }

            // busy-wait to hold roughly 15 frames per second
            while (System.currentTimeMillis() - frameStartTime < 66) {
            }
        }

        // This is reached only after gameState drops below zero.
        KART5.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        // The size is read on every paint so screen code always sees the current canvas
        // dimensions.
        canvasHeight = getHeight();
        canvasWidth = getWidth();

        drawFrame(g);
    }

    /**
     * The order is fixed: timing first, then screen logic, then the overlay, then the key state
     * advance, then the one-frame flags. Screen code therefore reads this frame's keys and last
     * frame's flagI.
     */
    private static void drawFrame(Graphics g) {
        if (!flagD) {
            return;
        }

        if (flagC) {
            return;
        }

        timeC = System.currentTimeMillis();

        // Milliseconds since the previous drawn frame. For example, lastFrameTime 1000 and timeC
        // 1066 give frameTime 66, and elapsedTime grows by 66.
        frameTime = (int) (timeC - lastFrameTime);
        lastFrameTime = timeC;
        elapsedTime += frameTime;
        animTick++;

        // Screen code draws through this field. It refers to the current paint's Graphics and is
        // meaningful only during this call.
        graphics = g;

        runScreenFrame();

        System.currentTimeMillis();

        // Key 12 turns the overlay off. Nothing here turns it on.
        if (keyState[12] == 1) {
            flagE = false;
        }

        // debug overlay with frame rate and free memory
        if (flagE) {
            graphics.setClip(0, 0, 360, 360);
            graphics.setColor(0, 0, 0);
            // The overlay bar spans 360 pixels and is one line of the current font high.
            graphics.fillRect(0, 0, 360, graphics.getFont().getHeight());
            graphics.setColor(255, 255, 255);
            int fps;
            // A zero frame time would divide by zero. Using 2 shows 500 fps instead. A normal 66
            // ms frame shows 1000 / 66 = 15.
            if ((fps = frameTime) == 0) {
                fps = 2;
            }
            // The collection runs before freeMemory so the figure reflects memory after garbage is
            // reclaimed.
            System.gc();
            graphics.drawString("fps:" + 1000 / fps + " mem:" + (Runtime.getRuntime().freeMemory() / 1024L), 1, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Key states advance only after the screen code has read them for this frame.
        updateKeyStates();

        flagV = false;
        // flagI works as a one-frame latch. Whatever sets it during a frame becomes fastForward
        // for the next frame, and it is then cleared.
        fastForward = flagI;

        flagI = false;
    }

    /**
     * A press counts only when the button's counter is zero or negative. A negative counter is
     * reset to 0 first, so a new press always leaves it at 1.
     */
    protected final void keyPressed(int i) {
        byte button = getButtonIndex(i);
        if (keyHeld[button] > 0) {
            return;
        }
        if (keyHeld[button] < 0) {
            keyHeld[button] = 0;
        }
        // The counter is a byte. Capping at 126 keeps the increment from wrapping past 127.
        if (keyHeld[button] < 126) {
            keyHeld[button]++;
        }
    }

    /**
     * Repeat events are ignored, so holding a key registers as a single press.
     */
    protected final void keyRepeated(int i) {}

}
