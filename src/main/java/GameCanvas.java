import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so all state is shared by any instance of this canvas and lives as long
 * as the class stays loaded. Implementing Runnable lets an instance be handed to a Thread, whose
 * run() then executes on that thread instead of the caller's.
 */
public final class GameCanvas extends Canvas implements Runnable, GameHandler
{
	
    /**
     * Non-final statics start at zero, false or null. Arrays, images and sprites declared here
     * stay null until something assigns them, so reading them before that throws
     * NullPointerException.
     */
    static int textCount;
    static short[][] textTable;
    static int infoPage;
    static int rankGapScale;
    static int mode;
    /**
     * A static final field without an initializer must be assigned exactly once while the class
     * initializes. The final modifier fixes only the array reference, so the elements of this and
     * every other final table stay writable.
     */
    static final int[] kartAnimIds;
    static final int[] driverAnimIds;
    static int bonusCount;
    // 游戏模式：1=故事模式, 5=另一模式
    static int lives;
    static int selectedKart;
    static int playerKartId;
    static int playerDriverId;
    static int kartVariant;
    static int[][] maxUnlockedTrack;
    // 各模式已解锁的最大赛道
    static Frame helpSheet;
    static Sprite helpSprite;
    static Frame countdownSheet;
    static Frame resultSheet;
    static Frame dlSprite;
    static Frame htSprite;
    static Frame ctSprite;
    static Sprite countdownSprite;
    static Sprite resultBanner;
    static Sprite loadBarMarker;
    static Sprite loadBarSprite;
    static Sprite uiSprite;
    static Sprite panelSprite;
    static Sprite tutorialEffect;
    static Sprite tutorialOverlay;
    static Frame effects;
    static Sprite kartEffect;
    static Font defaultFont;
    static int opponentCount;
    //赛车数量
    static Sprite spareItemPopup;
    static Sprite itemBanner;
    static Sprite[] opponentItemPopups;
    static Sprite racerIconSprite;
    static Frame hdpSprite;
    static Sprite pickupPopup;
    static Sprite hudSprite;
    static Sprite hintSprite;
    static Sprite[] opponentOverlays;
    static Sprite itemIconSprite;
    static Sprite arrowSprite;
    static Sprite pickupPopup2;
    static Frame itemSheet;
    static Frame hudSheet;
    static Sprite boostFlame;
    static Sprite raceFxSprite2;
    static Sprite raceFxSprite;
    static Sprite beamSprite;
    static Sprite[] racerFxSprites;
    static Sprite[] bulletSprites;
    static Frame raceFxSheet;
    static Sprite menuSprite;
    static Sprite handSprite;
    static Frame menuSheet;
    static Sprite bootLogo;
    static Frame bootLogoSheet;
    static Frame[] racerSheets;
    static Sprite[] racerSprites;
    static boolean[] slotShown;
    static int[] itemBar;
    static boolean popupsHidden;
    static int pendingPopupId;
    static int[][] tableA;
    static final int[] lifeTable;
    static final int[][] stageLifeTable;
    static int[] upgradeLevels;
    static final int[][] baseStats;
    static int[][] currentStats;
    static int[][] racerPrices;
    static final int[] upgradePrices;
    static final int[] gearBonus;
    static final int[] gearBonus2;
    static final int[][] constTableD;
    static final int[][] colorTable;
    static final int[] constArrayD;
    static int[][] stageRacers;
    static final int[][] stageKarts;
    static final int[] constArrayE;
    static final int[][] constTableG;
    static int selectedItemSlot;
    static int itemSlotCount;
    static int gracVariantIndex;
    static int counterD;
    static int bonusCounter;
    static int counterF;
    static int counterG;
    static int counterH;
    static Image[] trackPreviews;
    static Image storyImage;
    static Image bannerImage;
    static Image[] effectImages;
    static Frame spareFrame;
    static Frame selectLoader;
    static Sprite selectSprite;
    static Frame vsFrame;
    static Sprite vsSprite;
    static Sprite optionMarker;
    static Sprite menuItemAH;
    static boolean forceAdvance;
    static Sprite[] trackObjects;
    static int cameraYawOffset;
    static int fadeStep;
    static Frame bnFrame;
    static Sprite bnLayoutSprite;
    static byte[] barSettings;
    static final int[] barStartLevels;
    static final int[] constArrayG;
    static int barStart;
    static int barStartQuarter;
    static int[] paletteRamp;
    static int counterK;
    static int counterL;
    static int counterM;
    static Font systemFont;
    static long repaintCount;
    static String errorMsg;
    static Graphics graphics;
    static long frameStartTime;
    static byte[] keyState;
    static byte[] keyHeld;
    static boolean gamePaused;
    static long paintTime;
    static boolean loopStarted;
    static long[] screenTimes;
    static int animTick;
    static int frameMillis;
    /**
     * Private, unlike the package-visible statics around it, so only this class reads or writes
     * it.
     */
    private static long lastFrameTime;
    static long elapsedTime;
    private static boolean debugOverlay;
    static Frame racFrame;
    static Frame gracFrame;
    static Frame playerCarGrac;
    static Frame slotRacSheet;
    static Frame slotGracSheet;
    static Sprite playerKart;
    static Sprite playerOverlay;
    static Sprite menuItemAM;
    static int canvasHeight;
    static int canvasWidth;
    static int lastMidi;
    static int lastMidiLoops;
    static int gameState;
    static int backTarget;
    static int resumeTarget;
    /**
     * A byte holds -128 to 127. Arithmetic on it is done in int, so storing a result back needs a
     * cast, and any value outside that range wraps silently.
     */
    static byte screenStep;
    static boolean stateEntered;
    static boolean entryFrame;
    // 状态切换后需要重新初始化
    static boolean fastForward;
    static boolean fastForwardNext;
    static int frameDelta;
    static String launchArg;
    static Image cachedImage;
    static Image hudImage;
    static int[] menuSelections;
    static boolean gamepadMode;
    static boolean[] selectionDirty;
    static int battleResult;
    static boolean raceFinished;
    static int[] scoreTable;
    static boolean animLoaded;
    static boolean metricSpeed;
    static int muteSetting;
    static int playerGold;
    static byte[] byteBufferD;
    static int prizeMoney;
    static int barSource;
    static int counterAC;
    static long finishWait;
    // 1=关闭声音
    static int eventFlags;
    static int barGoal;
    static int barValue;
    static int bannerTimer;
    static boolean flagN;
    static Image raceBannerImage;
    static boolean bannerPending;
    static int[] pixelBuffer;
    static byte[][] frameBounds;
    static Image[][] scaledFrameImages;
    static int bonusPoints;
    static int bonusTimer;
    static int respawnTimer;
    static int hitTicks;
    static int hudDelay;
    static int transitionTimer;
    static boolean fading;
    static int loadStep;
    static int waitFrames;
    static int camY;
    static int camX;
    static int cameraBackOffset;
    static int cameraYaw;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraSegmentPos;
    static int cameraLateral;
    static int camBlend;
    static int smoothLane;
    static int cameraBaseAngle;
    static int introPhase;
    static int counterBB;
    static int horizonY;
    static int[] header;
    static int[] roadTexturePixels;
    static Image[] roadTextures;
    static Image skyImage;
    static Image horizonImage;
    static int skyScrollX;
    static int horizonScrollX;
    static int bgY;
    static Image[][] roadSliceImages;
    static byte laneCount;
    static short[] roadLaneWidths;
    static int laneWidth;
    static int activeLanes;
    static int laneMask;
    static int[] segmentTurns;
    static int[] segmentPitches;
    static byte[] segmentInsets;
    static int counterBJ;
    static int rankOpponentCount;
    static boolean dataLoaded;
    static byte[] objectPartCounts;
    static short[][][] objectParts;
    static short[][] objectPairs;
    static int[] panelOffsets;
    static int[][] panelColors;
    static byte[] panelSides;
    static short[][] hitBoxes;
    static short[][] hurtBoxes;
    static short[] firstItemIds;
    static short[] firstItemLaterals;
    static short[] secondItemIds;
    static short[] secondItemLaterals;
    static short[] enemyLaterals;
    static short[] enemyIds;
    static int[] enemySlotIds;
    static int[] itemSlotIds;
    static byte[] segmentFlags;
    static short[] segmentObjects;
    static short[] segmentBlocks;
    static int[] sliceSegments;
    static int[] sliceX;
    static int[] sliceDepths;
    static int[] sliceHeights;
    static int[] sliceStepX;
    static int[] sliceStepDepth;
    static int[] sliceStepHeight;
    static int[] sliceScales;
    static int[] sliceClipTops;
    static int[] sliceClipLefts;
    static int[] sliceClipWidths;
    static short[] cellPosA;
    static short[] sliceSpriteCounts;
    static Sprite[][] sliceSprites;
    static short[] cellPosC;
    static Sprite[][] cellSpritesB;
    static int clipLimitY;
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceWidths;
    static int[] blockColors;
    static short[] blockWidths;
    static short[] blockHeights;
    static int[] camXTable;
    static int[] camYTable;
    static int[] rewardTable;
    static Sprite playerKartCopy;
    static Sprite gracCellSprite;
    static Sprite[] carSprites;
    static int[] valueArrayAF;
    static int[] valueArrayAG;
    static int playerRankIndex;
    static int raceLaps;
    static int counterBO;
    static boolean hideTrackObjects;
    static int counterBP;
    static int[][] boostRays;
    static int counterBQ;
    static boolean busy;
    static int firstLoadStep;
    static Image menuImage;
    static Image scratchImage;
    static Graphics scratchGraphics;

    static int[][] framePixels;

    static byte[] fontBytes;

    static short[] charMap;

    /**
     * A short tops out at 32767, so a count above that wraps negative once cast back.
     */
    static short lineCount;

    static byte[] eventTypes;
    static byte[] eventPortraits;

    static short[] eventLines;

    static byte[] lineLengths;

    static short[] textGlyphs;

    static short[] lineOffsets;

    static Frame fontLayer;
    static boolean storageBusy;
    static final int[] prizeSteps;
    static int hintTimer;
    static int roadCurveX;
    static final int[][] modeSpeedTable;
    static final int[][] kartGearLimits;
    static final int[] kartTopSpeeds;
    static final int[] kartAccels;
    static final int[] kartStat0;
    static final int[] kartStat1;
    static final int[] kartDurability;
    static final int[] kartStat4;
    static final int[] kartBoostTimes;
    static final int[] kartSteering;
    static final int[] stat7Table;
    static final int[] burstTable;
    static final int[] attackRangeTable;
    static int[] colorPalette;
    static final int[] hillImageIds;
    static final int[] skyImageIds;
    static final int[] roadImagePairs;
    static int shakeLength;
    static int shakeTimer;
    static int shakeAmpX;
    static int shakeAmpY;
    static int shakeSign;
    static int shakeStrength;
    static int viewOffsetX;
    static int viewOffsetY;
    static int hudRedrawMark;
    static int speedCycleTick;
    static final String[] racerNames;
    static final String[] weaponNames;
    static int[] messageAges;
    static int messageAttacker;
    static int messageRacer;
    static int messageWeapon;
    static int counterCH;
    static String[] messageTexts;
    static int[] mapStartPoints;
    static int[] sparkCoords;
    static int[][] sparkFrameLists;
    static byte[] menuChoices;
    static boolean gameInitialized;
    static boolean buyAnswerYes;
    static int stateBeforeHide;
    static int shownHints;
    static int hintTextRow;
    static long sceneTimeStamp;
    static boolean upgradeYes;
    static int shopPhase;
    // 各菜单的当前选项
    static int selectedRacer;
    static int unlockedRacer;
    static int unlockedTrack;
    static int titleExitTimer;
    static int titleScrollX;
    static int titleScrollY;
    static int titleRise;
    static int titleScrollSpeed;
    static int bgScrollY;
    static int listFirstRow;
    static int counterCW;
    static int[] dimStrip;
    static byte unlockMode;
    static int clearNoticeStep;
    static boolean tutorialMode;
    static boolean tutorialSkipped;
    static int tutorialStep;
    static int tutorialTarget;
    static int counterDA;
    static int battleStep;
    static long lapTime;
    static long[] lapDurations;
    static long[] lapStartTimes;
    static long clockBase;
    static boolean timerEnabled;
    static int waitRemaining;

    static final String[][] itemDescriptions;

    static int[] animCounters;
    static boolean lockedModeNotice;
    static int[] sparkleX;
    static int[] sparkleY;
    static int[] sparkleRise;
    static int[] sparkleSpeed;
    static int recordSaved;
    static byte ownedRacers;
    static byte rewardedStages;
    /**
     * A score above 32767 wraps to a negative value when cast into this short, which would then
     * compare as lower than any real record.
     */
    static short unlockedRacers;
    static boolean spriteSetsLoaded;
    static Frame cachedSet1;
    static Frame cachedSet2;
    static byte[] levelProgress;
    static int musicStage;
    static int otherModeStage;
    static int trackIndex;
    static int eventCursor;
    static Frame eventSprite;
    static boolean dialogShown;
    static final int[] stageMusic;
    static final int[] musicPriority;
    static byte[][] sfxData;
    /**
     * A Player holds native playback resources until it is closed. This single static reference
     * tracks only one player at a time, so assigning a new one drops the reference to the old one
     * without closing it.
     */
    static Player musicPlayer;
    static int playingMusic;

    /**
     * DataInputStream reads multi-byte values in big-endian order, so the resource data read
     * through it must be stored in that byte order.
     */
    static DataInputStream input;

    static int[] sectionLengths;

    /**
     * A long position can exceed the int range, unlike the int offsets in sectionLengths.
     */
    static long resourcePos;

    static int sectionCount;

    static String resourceName;

    /**
     * One shared generator, so every caller draws from the same sequence and the order of calls
     * changes the values each one gets.
     */
    static Random random;
    // sine table with 0x800 steps per turn, values in 1/256 units
    static short[] sineTable;
    static int sheetVariant;
    private static final int SCREEN_W = 360;
    private static final int SCREEN_H = 360;
    private static final int HALF_W = SCREEN_W / 2;
    private static final int FIXED_SHIFT = 12;
    static int stepValue;
    static int bonus;
    static int stepCount;
    static Image bufferImage;
    static boolean bufferReady;
    static Frame fontFrame;


    static {
        int[] startFlags = {0, 0, 1};
        infoPage = 0;
        mode = 0;
        kartAnimIds = new int[]{1, 3, 5, 7, 9};
        driverAnimIds = new int[]{2, 4, 6, 8, 10, 11, 12};
        bonusCount = 0;
        lives = 0;
        selectedKart = 0;
        playerKartId = selectedKart;
        playerDriverId = selectedKart;
        kartVariant = 0;
        maxUnlockedTrack = new int[][]{new int[0], {0, 0}, new int[0], {3, 3}, {3, 3}, {3, 3}};
        // Face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN, and size 8 is SIZE_SMALL.
        defaultFont = Font.getFont(64, 0, 8);
        // This value also sets the length of the button, item, effect-button, bullet and rival
        // arrays, so changing it resizes all of them.
        opponentCount = 5;
        opponentItemPopups = new Sprite[opponentCount];
        opponentOverlays = new Sprite[opponentCount];
        racerFxSprites = new Sprite[opponentCount];
        bulletSprites = new Sprite[opponentCount];
        slotShown = new boolean[]{false, false, false};
        itemBar = new int[]{0, 0, 0};
        popupsHidden = false;
        pendingPopupId = -1;
        tableA = new int[][]{{0, 140, 0, 3, 0, 100}, {0, 160, 50, 3, 0, 300}, {5, 180, 80, 3, 550, 400},
                {8, 200, 110, 4, 600, 600}, {10, 220, 145, 4, 750, 800}, {12, 240, 160, 4, 900, 1000},
                {12, 240, 160, 4, 900, 1000}};
        lifeTable = new int[]{400, 400, 400, 450, 500, 100, 100, 100, 100, 100, 100, 100, 100};
        stageLifeTable = new int[][]{{350, 0, 300, 0, 300}, {500, 0, 350, 0, 350}, {600, 0, 450, 0, 450}, {650, 0, 450, 0, 450},
                {700, 0, 500, 0, 500}, {900, 0, 550, 0, 550}};
        upgradeLevels = new int[]{0, 0, 0, 0, 0, 0, 0};
        baseStats = new int[][]{{1, 1, 2, 1, 2}, {2, 1, 2, 1, 2}, {3, 1, 2, 1, 2}, {2, 2, 2, 2, 2}, {3, 3, 2, 4, 6},
                {2, 2, 4, 6, 6}, {3, 2, 4, 8, 8}};
        currentStats = new int[][]{{1, 1, 2, 1, 2}, {2, 1, 2, 1, 2}, {3, 1, 2, 1, 2}, {2, 2, 2, 2, 2}, {3, 3, 2, 4, 6},
                {2, 2, 4, 6, 6}, {3, 2, 4, 8, 8}};
        racerPrices = new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        upgradePrices = new int[]{100, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
        gearBonus = new int[]{10, 15, 20, 25, 30, 35, 40, 40, 40, 40, 40};
        gearBonus2 = new int[]{10, 15, 20, 25, 30, 35, 40, 40, 40, 40, 40};
        constTableD = new int[][]{{5, 3, 0, 1, 7, 10, 6, 3, 4, 10, 8, 1}, {0, 7, 3, 10, 6, 10, 8, 10, 5, 7, 1, 7},
                {0, 7, 1, 10, 5, 10, 6, 3, 4, 3, 8, 7}, {1, 9, 6, 9, 10, 0, 8, 4, 5, 9, 7, 9},
                {6, 3, 8, 10, 4, 0, 5, 10, 7, 3}};
        colorTable = new int[][]{{5, 3, 0, 1, 7, 10, 6, 3, 4, 10, 8, 3}, {0, 4, 3, 10, 6, 10, 8, 10, 5, 7, 1, 7},
                {0, 7, 1, 10, 5, 10, 6, 3, 4, 3, 8, 7}, {1, 9, 6, 9, 10, 0, 8, 4, 5, 9, 7, 9}};
        int[] seTimes = {20, 15, 25, 20, 30, 30, 40, 45, 50, 55, 55, 60};
        int[] laneOrder = {0, 1, 1, 0, 2, 1, 2, 0, 1};
        constArrayD = new int[]{1, 0, 0, 1, 2, 0, 2, 1, 0};
        stageRacers = new int[][]{{1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 2, 3, 4, 5},
                {1, 2, 3, 4, 5}, {1, 5, 0, -1, -1}, {0, 6, 2, -1, -1}, {1, 3, 2, -1, -1}};
        stageKarts = new int[][]{{1, 3, 2, 0, 1}, {3, 2, 0, 1, 3}, {2, 3, 1, 0, 2}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2},
                {3, 3, 3, 3, 3}, {1, 4, 1, -1, -1}, {1, 4, 1, -1, -1}, {1, 4, 1, -1, -1}};
        constArrayE = new int[]{2, 0, 2, 2, 2, 2, 1, 1, 1};
        constTableG = new int[][]{{30, 35, 40, 30, 35, 40}, {30, 35, 40, 30, 35, 40}, {30, 35, 40, 30, 35, 40},
                {30, 35, 40, 30, 35, 40}, {30, 35, 40, 30, 35, 40}};
        int[] itemOdds = {10, 5, 50, 15, 15, 10, 40};
        int[] itemBonus = {25, 0, 0, 30, 0, 60, 0, 90, 0, 70, 30};
        selectedItemSlot = -1;
        itemSlotCount = 0;
        gracVariantIndex = 0;
        counterD = 0;
        bonusCounter = 0;
        counterF = 0;
        counterG = 0;
        counterH = 0;
        forceAdvance = false;
        trackObjects = new Sprite[32];
        barSettings = new byte[4];
        barStartLevels = new int[]{1024, 2560, 3072, 3584, 4096};
        int[] speedSteps = {0, -5, -10, -15, -20, 0, 10, 20, 30, 40, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80, 0, 20, 40, 60, 80};
        int[] levelCounts = {3, 2, 5, 3, 6, 4, 3, 4, 5, 5, 6, 6, 3, 4, 5, 6, 6, 6, 3, 4, 5, 6, 6, 6};
        constArrayG = new int[]{24, 24, 36, 36, 48};
        barStart = barStartLevels[0];
        // This is one quarter of the first buffer size: 1024 / 4 = 256.
        barStartQuarter = barStart / 4;
        paletteRamp = new int[61];
        counterK = 0;
        counterL = 0;
        counterM = 0;
        int[] itemWeights = {8000, 4000, 2000};
        int[] itemRanks = {5000, 10000, 25000};
        // Face 0 is FACE_SYSTEM, with a plain style and a small size.
        systemFont = Font.getFont(0, 0, 8);
        int[] margins = {8, 6, 2, 6};
        repaintCount = 0L;
        graphics = null;
        gamePaused = false;
        loopStarted = false;
        screenTimes = new long[61];
        animTick = 0;
        frameMillis = 0;
        // Set at class load, so the first frame's time is measured from when the class loaded.
        lastFrameTime = System.currentTimeMillis();
        elapsedTime = 0L;
        debugOverlay = false;
        lastMidi = 0;
        lastMidiLoops = -1;
        launchArg = null;
        battleResult = -1;
        loadStep = 1;
        header = new int[28];
        enemySlotIds = new int[]{-2, -2, -2, -2, -2, -2, -2};
        itemSlotIds = new int[]{-2, -2};
        carSprites = new Sprite[opponentCount];
        valueArrayAF = new int[opponentCount];
        valueArrayAG = new int[opponentCount];
        boostRays = new int[5][2];
        counterBQ = 0;
        firstLoadStep = 0;
        charMap = new short[64];
        storageBusy = false;
        prizeSteps = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        hintTimer = 0;
        roadCurveX = 0;
        modeSpeedTable = new int[][]{{0, 40, 100, 168}, {0, 46, 100, 168}, {0, 50, 82, 200}, {0, 55, 95, 210}, {0, 60, 100, 230},
                {0, 65, 115, 240}};
        kartGearLimits = new int[][]{{0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60},
                {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}, {0, 10, 20, 30, 40, 50, 60}};
        kartTopSpeeds = new int[]{30, 30, 40, 40, 50, 50};
        kartAccels = new int[]{80, 190, 128, 128, 160, 180};
        kartStat0 = new int[]{300, 500, 500, 500, 500, 500};
        kartStat1 = new int[]{550, 850, 750, 750, 750, 750};
        kartDurability = new int[]{2000, 2000, 2000, 2000, 2000, 2000};
        int[] extendedLimits = {2200, 2200, 2200, 2200, 2200, 2200};
        kartStat4 = new int[]{86, 86, 86, 86, 86, 86};
        int[] barTop = {80, 80, 80, 80, 80, 80};
        kartBoostTimes = new int[]{75, 75, 75, 75, 75, 75};
        kartSteering = new int[]{102, 102, 102, 102, 102, 102};
        stat7Table = new int[]{178, 178, 178, 178, 178, 178};
        int[] barBottom = {200, 200, 200, 200, 200, 200};
        burstTable = new int[]{226, 226, 226, 226, 226, 226};
        attackRangeTable = new int[]{350, 350, 350, 350, 350, 350};
        colorPalette = new int[21];
        hillImageIds = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 4, 1, 1, 0, 1, 0, 0, 0};
        skyImageIds = new int[]{0, 1, 2, 3, 4, 5, 5, 0, 1, 2, 4, 5, 1, 3, 1, 0, 0, 0};
        roadImagePairs = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 2, 3, 0, 0, 0};
        shakeLength = 0;
        shakeTimer = 0;
        shakeAmpX = 0;
        viewOffsetX = 0;
        racerNames = new String[]{"\u6d77\u7ef5\u5b9d\u5b9d", "\u6d3e\u5927\u661f", "\u87f9\u8001\u677f", "\u73ca\u8fea",
                "\u7ae0\u9c7c\u54e5", "\u75de\u8001\u677f", "\u8b66\u5bdf", "\u6cb3\u9a6c", "\u5154\u5b50",
                "\u5723\u8bde\u8001\u4eba", "\u9e8b\u9e7f", "\u6076\u72d7", "\u6076\u72d7\u738b", "\u72d7",
                "\u5154\u738b", ""};
        weaponNames = new String[]{"\u566a\u97f3", "", "", "\u6c34\u67aa", "", "\u8ffd\u6740", "", "\u5fc5\u6740\u6280", "",
                "\u96ea\u7403", "\u6c34\u6bcd"};
        messageAges = new int[]{0, 0};
        messageAttacker = 0;
        messageRacer = 0;
        messageWeapon = -1;
        counterCH = 0;
        messageTexts = new String[]{"", ""};
        int[][] colorRamps = {{65364, 192849, 55623, 49728, 43576, 38193, 34861, 31785},
                {54015, 51186, 48614, 45013, 42440, 39611, 36525, 34981},
                {16770048, 15849216, 15060224, 14205184, 13284608, 12626944, 12100864, 11508736},
                {16711830, 15728781, 14811269, 13566074, 12714098, 11993196, 11272293, 10551391},
                {16734720, 15815936, 15094016, 14241024, 13650176, 12994048, 12337664, 11615744},
                {12583167, 11993331, 11469033, 11010271, 10485973, 10027211, 9437375, 9044151}};
        mapStartPoints = new int[]{52, 56, 75, 52, 74, 56, 44, 55, 54, 53, 65, 57};
        sparkCoords = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        sparkFrameLists = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        menuChoices = new byte[24];
        gameInitialized = false;
        buyAnswerYes = true;
        stateBeforeHide = 0;
        shownHints = 0;
        hintTextRow = 0;
        sceneTimeStamp = 0L;
        upgradeYes = true;
        shopPhase = -1;
        selectedRacer = 0;
        unlockedRacer = 0;
        unlockedTrack = 0;
        titleExitTimer = 0;
        titleScrollX = 0;
        titleScrollY = 0;
        titleRise = 0;
        titleScrollSpeed = 0;
        bgScrollY = 0;
        listFirstRow = 0;
        counterCW = 0;
        unlockMode = 0;
        clearNoticeStep = 0;
        tutorialMode = true;
        tutorialSkipped = false;
        tutorialStep = 0;
        tutorialTarget = 0;
        counterDA = 0;
        battleStep = 0;
        lapTime = 0L;
        lapDurations = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
        lapStartTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
        clockBase = 0L;
        timerEnabled = true;
        waitRemaining = 0;
        itemDescriptions = new String[][]{{"  \u566a\u97f3  ", "\u6254\u5230\u8f66\u540e\uff0c\u78b0\u5230\u566a",
                "\u97f3\u7684\u4eba\u4f1a\u65b9\u5411\u5931\u63a7"},
                {"  \u9632\u62a4  ", "\u80fd\u5e2e\u4f60\u62b5\u6321\u4e00\u4e9b\u653b", "\u51fb"},
                {"  \u6c34\u67aa  ", "\u4f7f\u7528\u6c34\u67aa\u653b\u51fb\u4e00\u4e2a",
                "\u6700\u8fd1\u7684\u5bf9\u624b"},
                {"  \u6c34\u6bcd  ", "\u53ec\u5524\u6c34\u6bcd\u653b\u51fb\u4e00\u4e2a",
                "\u6700\u8fd1\u7684\u5bf9\u624b"},
                {"  \u52a0\u901f  ", "\u4f7f\u7528\u52a0\u901f\uff0c\u77ac\u95f4\u5c06",
                "\u901f\u5ea6\u63d0\u5347\u81f3\u6781\u9650"},
                {"  \u96ea\u7403  ", "\u4f7f\u7528\u96ea\u7403\u653b\u51fb\u6240\u6709", "\u5bf9\u624b\u8f66\u8f86"}};
        animCounters = new int[]{0, 1, 2, 3, 4, 5, 6};
        lockedModeNotice = false;
        sparkleX = new int[]{90, 180, 240, 135, 720, 360};
        sparkleY = new int[]{-20, -20, -20, -20, -20, -20};
        // One timer per entry in sparkleX, which gives six. Both arrays must keep the same
        // length.
        sparkleRise = new int[sparkleX.length];
        sparkleSpeed = new int[]{5, 6, 7, 9, 5, 8};
        recordSaved = 0;
        ownedRacers = 1;
        rewardedStages = 3;
        unlockedRacers = 3;
        int[] unlockCosts = {0, 10000, 30000, 30000, 50000, 50000};
        for (int i = 0; i < racerPrices.length; i++) {
            racerPrices[i][0] = unlockCosts[i]; // the racers' prices; one bought is zeroed
        }
        int[] stagePrices = {0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000,
                4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000, 0, 1000, 2000, 4000};
        int[] themeColors = {10923183, 16711680, 14147953, 630737, 511322};
        int[] themeX = {25, 440, 175, 86, 317};
        int[] themeY = {90, 110, 85, 93, 115};
        spriteSetsLoaded = true;
        levelProgress = new byte[6];
        byte[] charLevels = {4, 3, 5, 6, 6, 6, 4, 3, 5, 5, 6, 6, 2, 2, 3, 4, 5, 6, 2, 3, 5, 3, 6, 4};
        musicStage = -1;
        trackIndex = 0;
        eventCursor = 0;
        dialogShown = false;
        stageMusic = new int[]{2, 1, 1, 4, 3, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        musicPriority = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        resourcePos = 0L;
        random = new Random();
    }

    GameCanvas() {
        setFullScreenMode(true);
        // There are 15 slots, one per button index returned by getButtonIndex. keyState and
        // keyHeld must stay the same length.
        keyState = new byte[15];
        keyHeld = new byte[15];
        setState(1);
        backTarget = -1;
        resumeTarget = -1;
        stateEntered = true;
    }

    public final void hideNotify() {
        saveState();
        pauseGame();
        stopMusic();
    }

    public final void showNotify() {
        // Only states 0, 1, 35 to 39, 48, 49 and 53 come back as they were. Every other state is
        // sent to the pause state 52 when the canvas is shown again.
        if (gameState > 1 && gameState < 35 || gameState >= 40 && gameState != 48 && gameState != 49 && gameState != 53) {
            setState(52);
        }
        // States 49 and 38 restart their music from lastMidi and lastMidiLoops, so both must
        // still hold the tune's values when the canvas is shown.
        if (gameState == 49 || gameState == 38) {
            playMidi(lastMidi, lastMidiLoops);
        }
        resumeGame();
    }

    /** Remembers the screen to come back to (hideNotify and KART5.pauseApp). */
    static void saveState() {
        // Skipping state 52 keeps stateBeforeHide pointing at the real screen. Otherwise a second
        // hide while paused would overwrite it with the pause state itself.
        if (gameState != 52) {
            stateBeforeHide = gameState;
        }
    }

    static void pauseGame() {
        toggleRaceClock();

        // While gamePaused is set, run() stops repainting and drawFrame returns at once, so no game
        // time passes.
        gamePaused = true;
        clearKeyStates();
        stopMusic();
    }

    static void resumeGame() {
        toggleRaceClock();

        stateEntered = true;
        // entryFrame stays true for exactly one drawn frame, because drawFrame clears it after the
        // screen code runs.
        entryFrame = true;

        clearKeyStates();
        // The clock is reset before gamePaused is cleared. Otherwise the first frame after a resume
        // would count the whole hidden period into frameMillis and elapsedTime.
        lastFrameTime = System.currentTimeMillis();
        gamePaused = false;

        shakeAmpX = 6;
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
        loopStarted = true;

        while (gameState >= 0) {
            frameStartTime = System.currentTimeMillis();

            // The busy-wait below still runs while paused, so the loop keeps its 66 ms cadence
            // without drawing.
            if (!gamePaused) {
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
     * frame's fastForwardNext.
     */
    private static void drawFrame(Graphics g) {
        if (!loopStarted) {
            return;
        }

        if (gamePaused) {
            return;
        }

        paintTime = System.currentTimeMillis();

        // Milliseconds since the previous drawn frame. For example, lastFrameTime 1000 and paintTime
        // 1066 give frameMillis 66, and elapsedTime grows by 66.
        frameMillis = (int) (paintTime - lastFrameTime);
        lastFrameTime = paintTime;
        elapsedTime += frameMillis;
        animTick++;

        // Screen code draws through this field. It refers to the current paint's Graphics and is
        // meaningful only during this call.
        graphics = g;

        runScreenFrame();

        System.currentTimeMillis();

        // Key 12 turns the overlay off. Nothing here turns it on.
        if (keyState[12] == 1) {
            debugOverlay = false;
        }

        // debug overlay with frame rate and free memory
        if (debugOverlay) {
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0, 0, 0);
            // The overlay bar spans 360 pixels and is one line of the current font high.
            graphics.fillRect(0, 0, SCREEN_W, graphics.getFont().getHeight());
            graphics.setColor(255, 255, 255);
            int fps;
            // A zero frame time would divide by zero. Using 2 shows 500 fps instead. A normal 66
            // ms frame shows 1000 / 66 = 15.
            if ((fps = frameMillis) == 0) {
                fps = 2;
            }
            // The collection runs before freeMemory so the figure reflects memory after garbage is
            // reclaimed.
            System.gc();
            graphics.drawString("fps:" + 1000 / fps + " mem:" + (Runtime.getRuntime().freeMemory() / 1024L), 1, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Key states advance only after the screen code has read them for this frame.
        updateKeyStates();

        entryFrame = false;
        // fastForwardNext works as a one-frame latch. Whatever sets it during a frame becomes fastForward
        // for the next frame, and it is then cleared.
        fastForward = fastForwardNext;

        fastForwardNext = false;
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

	
	protected final void keyReleased(int key)
	{
		byte b;
		// Only a positive hold count is negated. The next updateKeyStates sees the negative value
		// and clears the slot, so the key stays visible for one more frame.
		if ((keyHeld[b = getButtonIndex(key)]) > 0)
		{
			keyHeld[b] *= -1;
		}
	}
	// Maps a raw key code to one of the 15 button slots (0 = none).
	private static byte getButtonIndex(int key) 
	{
		final int i;
		if ((i = Math.abs(key)) == 1) return 1;
		else if (i == 3) return 3;
		else if (i == 4) return 4;
		else if (i == 2) return 2;
		else if (i == 35) return 12;
		else if (i == 42) return 11;
		else if (i == 48) return 6;
		else if (i == 49) return 7;
		else if (i == 50) return 1;
		else if (i == 51) return 8;
		else if (i == 52) return 3;
		else if (i == 53) return 5;
		else if (i == 54) return 4;
		else if (i == 55) return 9;
		else if (i == 56) return 2;
		else if (i == 57) return 10;
		else if (i == 6) return 13;
		else if (i == 7) return 14;
		else if (i == 5) return 5;
		return 0;
    }
	// Positive values count how long a key is held; a negative value marks a release to clear next frame.
	private static void updateKeyStates()
	{
		for (int i = 0; i < 15; i++)
		{
			// The snapshot is taken before the count advances, so a fresh press is seen as exactly
			// 1 for one frame.
			keyState[i] = keyHeld[i];
			if (keyHeld[i] != 0)
			{
				if (keyHeld[i] < 0)
				{
					keyHeld[i] = 0;
				}
				else if (keyHeld[i] < 126)
				{
					keyHeld[i]++;
					// Slots 13 and 14 are negated right after their first step, so they never show
					// a long hold. They fire once per press.
					if (i >= 13)
					{
						keyHeld[i] *= -1;
					}
				}
			}
    	}
    }
	static void clearKeyStates() {
		for (int i = 0; i < 15; i++) {
			keyState[i] = 0;
			keyHeld[i] = 0;
		}
	}
	static final boolean isKeyPressed(final int key)
	{
		// This is true only on the single frame where the snapshot equals 1, so a held key does
		// not repeat.
		if (keyState[key] == 1)
		{
			return true;
		}
		return false;
	}
	private static void setState(final int state)
	{
		// Keys are cleared first so that a press from the old state cannot trigger the new one.
		clearKeyStates();
		gameState = state;
		System.out.println(new StringBuffer().append("state= ").append(state).toString());
		stateEntered = true;
		entryFrame = true;
		System.out.println(new StringBuffer().append("State:").append(gameState).toString());
		switch (state)
		{
		case 41:
			if (null != resultSheet)
			{
				resultSheet.release();
				resultSheet = null;
			}
			break;
		case -1:
			muteSetting = 1;
			stopMusic();
			KART5.instance.destroyApp(true);
			break;
		case 12:
		case 7:
			if (null != launchArg)
			{
				if (!launchArg.equals("/lgmm"))
				{
					return;
				}
				break;
			}
			return;
		case 4:
			return;
		case 3:
			resetMenuSelections(3);
			break;
		}
	}
	static void setStateWithReturn(final int state, final int nextScreen)
	{
		// setState runs before resumeTarget is assigned, so during that call resumeTarget still
		// holds the previous target.
		setState(state);
		resumeTarget = nextScreen;
		System.out.println(new StringBuffer().append("State:").append(gameState).toString());
	}
	private static void resumeState()
	{
		setState(resumeTarget);
	}
	private static void goBackState()
	{
		setState(backTarget);
	}
	private static void loadSplash()
	{
		// If the resource fails to load, menuImage stays null.
		menuImage = null;
		try
		{
			openResource("/ssp");
			byte[] bytes;
			menuImage = Image.createImage(bytes = readResource(4), 0, bytes.length);
			closeResource();
		}
		catch (Exception e)
		{
		}
	}
	private static void initGame()
	{
		firstLoadStep = 0;
		persistRecord(false);
		Sprite.pixelCache = null;
		transitionTimer = 0;
		fading = false;
		battleResult = -1;
		raceFinished = false;
		// This is the starting size. The drawing routines replace the buffer with a larger one
		// when a frame needs more.
		pixelBuffer = new int[10000];
		animLoaded = false;
		metricSpeed = true;
		byteBufferD = new byte[28];
		for (int i = 0; i < byteBufferD.length; i++)
		{
			byteBufferD[i] = 0;
		}
		try
		{
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			// Each table has 46 slots, one per animation entry that loadAnimEntry may fill.
			Sprite.rectData = new short[46][];
			Sprite.moduleOffsets = new short[46][];
			Sprite.moduleData = new short[46][];
			Sprite.pieceOffsets = new short[46][];
			Sprite.pieceFlags = new byte[46][];
			Sprite.pieceIndices = new byte[46][];
			Sprite.piecePositions = new byte[46][];
			// Reads animation entries until the stream reports no more.
			while (loadAnimEntry(stream))
			{
			}
			stream.close();
		}
		catch (IOException e)
		{
			IOException e1 = e;
			e.printStackTrace();
		}
		scoreTable = new int[22];
		initMenuSelections();
		busy = false;
		graphics.setFont(systemFont);
		errorMsg = new StringBuffer().append("").append(firstLoadStep).toString();
		bootLogoSheet = new Frame();
		bootLogoSheet.load("/LG");
		bootLogoSheet.prepare(0, 0);
		bootLogo = new Sprite(-1, 24, 0, bootLogoSheet, true);
		loadSplash();
	}
	static void startHitTimer(int i)
	{
		hitTicks = 2;
	}
	private static void tickHitTimer()
	{
		// The counter stops once it reaches -1.
		if (hitTicks < 0)
		{
			return;
		}
		hitTicks--;
	}
	// Renders one or two sprite frames and pre-scales them into frameCount growing images.
	private static void buildMergedFrame(int index, Sprite sprite, int spriteFrame, Sprite overlay, int overlayFrame, int frameCount)
	{
		int[] bounds = new int[4];
		sprite.getFrameBounds(bounds, spriteFrame, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		if (null != overlay)
		{
			overlay.getFrameBounds(bounds, overlayFrame, 0, 0, 0);
			int minLeft = Math.min(left, bounds[0]);
			int minTop = Math.min(top, bounds[1]);
			int maxWidth = Math.max(left + width - minLeft, bounds[0] + bounds[2] - minLeft);
			int maxHeight = Math.max(top + height - minTop, bounds[1] + bounds[3] - minTop);
			left = minLeft;
			top = minTop;
			width = maxWidth;
			height = maxHeight;
		}
		if (null == pixelBuffer || width * height > pixelBuffer.length)
		{
			System.gc();
			pixelBuffer = new int[width * height];
		}
		scratchImage = Image.createImage(width, height);
		scratchGraphics = scratchImage.getGraphics();
		// Magenta marks the transparent pixels. MicroEmulator draws in 24-bit colour, so magenta
		// stays exact, and it does not implement getDisplayColor.
		final int transparent = 16711935;
		scratchGraphics.setColor(16711935);
		scratchGraphics.setClip(0, 0, width, height);
		scratchGraphics.fillRect(0, 0, width, height);
		if (null != overlay)
		{
			// The overlay is drawn first so the main sprite ends up on top of it.
			overlay.draw(scratchGraphics, -left + 0, -top + 0, overlayFrame);
		}
		sprite.useCache = false;
		sprite.draw(scratchGraphics, -left, -top, spriteFrame);
		scratchImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		scratchGraphics = null;
		scratchImage = null;
		System.gc();
		int[] pixels = new int[width * height];
		byte[] offsets = new byte[frameCount << 1];
		Image[] images = new Image[frameCount];
		for (int f = 0; f < frameCount; f++)
		{
			// Image f gets scale (f+1)/frameCount in 12-bit fixed point. For example, frameCount 4
			// gives 1024, 2048, 3072 and 4096, the last being full size.
			int scale = (f + 1 << FIXED_SHIFT) / frameCount;
			int scaledW = Math.max(width * scale >> FIXED_SHIFT, 1);
			int scaledH = Math.max(height * scale >> FIXED_SHIFT, 1);
			offsets[f << 1] = (byte)(left * scale >> FIXED_SHIFT);
			offsets[(f << 1) + 1] = (byte)(top * scale >> FIXED_SHIFT);
			for (int y = 0; y < scaledH; y++)
			{
				for (int x = 0; x < scaledW; x++)
				{
					int srcX = Math.max((x - (scaledW >> 1) << FIXED_SHIFT) / scale + (width >> 1), 0);
					int srcY = Math.max((y - (scaledH >> 1) << FIXED_SHIFT) / scale + (height >> 1), 0);
					if (srcX >= width) srcX = width - 1;
					if (srcY >= height) srcY = height - 1;
					int pixel;
					// getRGB returns opaque pixels, so only the RGB part is compared. A match is
					// replaced by 0x00FF00FF, whose alpha of zero makes it transparent in
					// createRGBImage.
					if (((pixel = pixelBuffer[srcX + srcY * width]) & 0xFFFFFF) == transparent)
					{
						pixel = 16711935;
					}
					pixels[x + y * scaledW] = pixel;
				}
			}
			images[f] = Image.createRGBImage(pixels, scaledW, scaledH, true);
		}
		frameBounds[index] = offsets;
		scaledFrameImages[index] = images;
		System.gc();
	}
	private static void buildFrame(int index, Sprite sprite, int spriteFrame)
	{
		int[] bounds = new int[4];
		sprite.getFrameBounds(bounds, spriteFrame, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		sprite.useCache = false;
		framePixels[index] = new int[width * height];
		sprite.renderFrame(framePixels[index], -left, -top, width, height, spriteFrame);
		// Bounds are narrowed to bytes, so each value has to lie within -128..127 to read back
		// unchanged.
		frameBounds[index] = new byte[4];
		frameBounds[index][0] = (byte)left;
		frameBounds[index][1] = (byte)top;
		frameBounds[index][2] = (byte)width;
		frameBounds[index][3] = (byte)height;
		System.gc();
	}
	private static void buildStackedFrame(int index, Sprite first, Sprite second, int firstFrame, int secondFrame)
    {
        int[] boundsA = new int[4];
        int[] boundsB = new int[4];
        first.getFrameBounds(boundsA, firstFrame, 0, 0, 0);
        second.getFrameBounds(boundsB, secondFrame, 0, 0, 0);
        int minLeft = Math.min(boundsA[0], boundsB[0]);
        int minTop = Math.min(boundsA[1], boundsB[1]);
        int maxWidth = Math.max(boundsA[2], boundsB[2]);
        int totalHeight = boundsA[3] + boundsB[3];
        first.useCache = false;
        framePixels[index] = new int[maxWidth * totalHeight];
        first.renderFramePart(framePixels[index], -minLeft, -boundsA[1], maxWidth, boundsA[1] - boundsB[1], firstFrame);
        second.renderFrame(framePixels[index], -minLeft, -minTop, maxWidth, totalHeight, secondFrame);
        frameBounds[index] = new byte[4];
        frameBounds[index][0] = (byte)minLeft;
        frameBounds[index][1] = (byte)minTop;
        frameBounds[index][2] = (byte)maxWidth;
        frameBounds[index][3] = (byte)totalHeight;
        System.gc();
    }
	// Draws a cached frame scaled by a 12-bit fixed-point factor, optionally flipped and masked.
	static void drawScaledFrame(int index, int scale, int x, int y, int flags, int mask)
	{
		boolean useMask = mask != 0;
		int[] pixels = framePixels[index];
		// Scale is 12-bit fixed point, so 4096 is 1:1. It is capped at 8192, twice the size. For
		// example, width 40 at 6144 draws 60 pixels wide.
		if (scale > 8192)
		{
			scale = 8192;
		}
		byte srcWidth = frameBounds[index][2];
		byte srcHeight = frameBounds[index][3];
		byte srcLeft = frameBounds[index][0];
		byte srcTop = frameBounds[index][1];
		int dstWidth = srcWidth * scale >> FIXED_SHIFT;
		int dstHeight = srcHeight * scale >> FIXED_SHIFT;
		int dstLeft = srcLeft * scale >> FIXED_SHIFT;
		int dstTop = srcTop * scale >> FIXED_SHIFT;
		if (dstWidth < 0 || dstHeight < 0)
		{
			return;
		}
		// The buffer only grows. A smaller frame reuses the larger array, with dstWidth as the row
		// stride.
		if (pixelBuffer.length <= dstWidth * dstHeight)
		{
			pixelBuffer = null;
			System.gc();
			pixelBuffer = new int[dstWidth * dstHeight];
		}
		int startX;
		int stepX;
		// Flag bit 1 mirrors the frame horizontally and bit 2 mirrors it vertically, by filling
		// the buffer from the opposite end.
		if ((flags & 1) == 0)
		{
			startX = 0;
			stepX = 1;
		}
		else
		{
			startX = dstWidth - 1;
			stepX = -1;
		}
		int startY;
		int stepY;
		if ((flags & 2) == 0)
		{
			startY = 0;
			stepY = 1;
		}
		else
		{
			startY = dstHeight - 1;
			stepY = -1;
		}
		int rowY = startY;
		for (int row = 0; row < dstHeight; row++)
		{
			int colX = startX;
			for (int col = 0; col < dstWidth; col++)
			{
				// Nearest-neighbour sampling around the frame centre, clamped to the source edges.
				int srcX = (col - (dstWidth >> 1) << FIXED_SHIFT) / scale + (srcWidth >> 1);
				int srcY = (row - (dstHeight >> 1) << FIXED_SHIFT) / scale + (srcHeight >> 1);
				if (srcX < 0) srcX = 0;
				if (srcX >= srcWidth) srcX = srcWidth - 1;
				if (srcY < 0) srcY = 0;
				if (srcY >= srcHeight) srcY = srcHeight - 1;
				if (useMask)
				{
					// The mask is ANDed with the full ARGB value, so it can also clear alpha.
					pixelBuffer[colX + rowY * dstWidth] = pixels[srcX + srcY * srcWidth] & mask;
				}
				else
				{
					pixelBuffer[colX + rowY * dstWidth] = pixels[srcX + srcY * srcWidth];
				}
				colX += stepX;
			}
			rowY += stepY;
		}
		int drawX = x + dstLeft;
		int drawY = y + dstTop;
		graphics.setClip(drawX, drawY, dstWidth, dstHeight);
		// MicroEmulator's drawRGB ignores the clip and throws for pixels off the screen, so the
		// part outside the 360x360 screen is cut off here.
		int cropLeft = Math.max(0, -drawX);
		int cropTop = Math.max(0, -drawY);
		int cropWidth = Math.min(dstWidth, SCREEN_W - drawX) - cropLeft;
		int cropHeight = Math.min(dstHeight, SCREEN_H - drawY) - cropTop;
		if (cropWidth > 0 && cropHeight > 0)
		{
			graphics.drawRGB(pixelBuffer, cropLeft + cropTop * dstWidth, dstWidth, drawX + cropLeft, drawY + cropTop, cropWidth, cropHeight, true);
		}
	}
	static int drawFrameAt(int index, int frameScale, int x, int y)
	{
		Image[] images = scaledFrameImages[index];
		int length = images.length;
		// The scale picks one of the pre-built images. With 8 images, 4096 gives (32768-1)>>12 =
		// 7, the largest, and 2048 gives 3. The scale must be at least 1, since 0 yields index -1.
		if (frameScale > 4096)
		{
			frameScale = 4096;
		}
		int frame;
		int offsetIndex = (frame = length * frameScale - 1 >> FIXED_SHIFT) << 1;
		byte[] offsets = frameBounds[index];
		int drawX = x + offsets[offsetIndex];
		int drawY = y + offsets[offsetIndex + 1];
		Image image = images[frame];
		graphics.setClip(0, 60, 360, 300);
		graphics.drawImage(image, drawX, drawY, 0);
		return frame;
	}
	private static void fillClippedRect(int x, int y, int w, int h)
	{
		int clipX;
		int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth();
		int clipY;
		int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
		// The rectangle is drawn only if it touches the clip. Each edge is then trimmed to the
		// clip bounds.
		if (x >= clipRight || x + w < clipX || y >= clipBottom || y + h < clipY)
		{
			return;
		}
		if (x < clipX)
		{
			int shift = clipX - x;
			x += shift;
			w -= shift;
		}
		if (x + w >= clipRight)
		{
			w -= x + w - clipRight;
		}
		if (y < clipY)
		{
			int shift = clipY - y;
			y += shift;
			h -= shift;
		}
		if (y + h >= clipBottom)
		{
			h -= y + h - clipBottom;
		}
		graphics.fillRect(x, y, w, h);
	}
	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	private static void loadFontData()
	{
		fontLayer = new Frame();
		fontLayer.load("/cfp");
		fontLayer.prepare(0, 100);
		fontLayer.applyColor(-1376512, 0, 1);
		// Entry -1 marks one of the 64 character slots as unmapped.
		for (int i = 0; i < 64; i++)
		{
			charMap[i] = -1;
		}
		try
		{
			DataInputStream stream;
			Object o = null;
			(stream = new DataInputStream("".getClass().getResourceAsStream("/cf"))).readByte();
			fontBytes = new byte[stream.available()];
			stream.readFully(fontBytes);
			stream.close();
			DataInputStream stream1;
			lineCount = (stream1 = new DataInputStream("".getClass().getResourceAsStream("/cfi"))).readShort();
			lineLengths = new byte[lineCount];
			lineOffsets = new short[lineCount];
			stream1.readFully(lineLengths);
			short s = 0;
			// The offsets are running sums of the lengths. For example, lengths 3, 5, 2 give
			// offsets 0, 3, 8 and 10 pixel entries in total.
			for (int i = 0; i < lineCount; i++)
			{
				lineOffsets[i] = s;
				s = (short)(s + (lineLengths[i]));
			}
			textGlyphs = new short[s];
			for (int i = 0; i < s; i++)
			{
				textGlyphs[i] = stream1.readShort();
			}
			stream1.close();
		}
		catch (IOException e)
		{
		}
		int i = 0;
	}
	private static boolean rectsOverlap(int left, int top, int width, int height, int x, int y, int w, int h)
	{
		// Edges that only touch count as overlapping, so a glyph lying exactly on the clip border
		// is still drawn.
		if (y + h < top || y > top + height || x + w < left || x > left + width)
		{
			return false;
		}
		return true;
	}
	// Draws a text line, wrapping every 'wrap' characters; flag 1 centres each line, flag 2 lifts it by 6 pixels.
	private static void drawTextRun(Graphics graphics, int row, int startX, int startY, int wrap, int flags)
	{
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		int c1 = ctSprite.getModuleHeight(0);
		int length = GameCanvas.textTable[row].length;
		int x = 0;
		if ((flags & 2) != 0)
		{
			startY -= 6;
		}
		// A wrap of zero or less becomes 1024, which in practice means the text does not wrap.
		if (wrap <= 0)
		{
			wrap = 1024;
		}
		for (int k = 0; k < length; k++)
		{
			if (k % wrap == 0)
			{
				int lineWidth = 0;
				// Each character adds one extra pixel to the width used for centring.
				for (int j = k; j < Math.min(length, k + wrap); j++)
				{
					lineWidth += ctSprite.getModuleWidth(GameCanvas.textTable[row][j]);
					lineWidth++;
				}
				if ((flags & 1) != 0)
				{
					x = startX - (lineWidth >> 1);
				}
				else
				{
					x = startX;
				}
			}
			short code = GameCanvas.textTable[row][k];
			int w = ctSprite.getModuleWidth(code);
			if (rectsOverlap(clipX, clipY, clipWidth, clipHeight, x, startY, w, c1))
			{
				ctSprite.drawModule(graphics, code, x, startY, 0);
			}
			x += w;
			if (wrap != 0 && (k + 1) % wrap == 0)
			{
				// Each wrapped line moves down 12 pixels.
				startY += 12;
			}
		}
	}
	// Saves (true) or loads (false) the progress record in the "KART5" record store.
	private static boolean persistRecord(boolean save)
	{
		// The flag stays set for the whole save or load, and the finally block always clears it,
		// even on an early return.
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		storageBusy = true;
		byte[] data = new byte[42];
		try
		{
			enumeration = (store = RecordStore.openRecordStore("KART5", true)).enumerateRecords(null, null, false);
		}
		catch (Exception e)
		{
			Exception e1 = e;
			e.printStackTrace();
		}
		try
		{
			if (save)
			{
				System.out.println("存档");
				data[1] = ownedRacers;
				data[3] = rewardedStages;
				for (int i = 0; i < 2; i++)
				{
					data[4 + i] = (byte)(unlockedRacers >> i * 8 & 0xFF);
				}
				for (int i = 0; i < 4; i++)
				{
					data[6 + i] = (byte)(playerGold >> i * 8 & 0xFF);
				}
				for (int i = 0; i < 4; i++)
				{
					data[12 + i] = (byte)(selectedItemSlot >> i * 8 & 0xFF);
				}
				for (int i = 0; i < 4; i++)
				{
					data[16 + i] = (byte)(shakeLength >> i * 8 & 0xFF);
				}
				data[20] = (byte)selectedKart;
				// The slots sit at the end, clear of the track and upgrade bytes from 22 on.
				for (int i = 0; i < 6; i++)
				{
					data[36 + i] = levelProgress[i];
				}
				data[11] = (forceAdvance ? ((byte)1) : ((byte)0));
				data[10] = (byte)musicStage;
				data[22] = (byte)maxUnlockedTrack[1][0];
				data[23] = (byte)maxUnlockedTrack[1][1];
				data[24] = (byte)maxUnlockedTrack[5][0];
				data[25] = (byte)maxUnlockedTrack[5][1];
				for (int i = 0; i < upgradeLevels.length; i++)
				{
					data[25 + i + 1] = (byte)upgradeLevels[i];
				}
				data[33] = (byte)shakeTimer;
				data[35] = (byte)(tutorialMode ? 1 : 0);
				data[34] = (byte)tutorialStep;
				if (enumeration.hasNextElement())
				{
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else
				{
					store.addRecord(data, 0, data.length);
				}
			}
			else
			{
				System.out.println("读档");
				byte[] record;
				// On an empty store nextRecordId throws InvalidRecordIDException, a
				// RecordStoreException, so a first run returns false and leaves the current fields
				// unchanged.
				// The record is copied into the zeroed buffer, so a shorter record from before the slots
				// moved to bytes 36 to 41 loads them as 0.
				store.getRecord(enumeration.nextRecordId(), record = data, 0);
				ownedRacers = record[1];
				rewardedStages = record[3];
				// A stored zero level or stage is read as 1, so a zeroed record still starts at
				// level 1, stage 1.
				if (ownedRacers == 0)
				{
					ownedRacers = 1;
				}
				if (rewardedStages == 0)
				{
					rewardedStages = 1;
				}
				unlockedRacers = 0;
				// Bytes are combined from the highest index down, so index 5 becomes the high
				// byte, the reverse of the order in which they are written. They sit in bytes 4
				// and 5, clear of playerGold in bytes 6 to 9, whose low byte would otherwise
				// overwrite the unit bits of stages 7 and later.
				for (int i = 0; i < 2; i++)
				{
					unlockedRacers <<= 8;
					unlockedRacers += record[5 - i] & 0xFF;
				}
				playerGold = 0;
				for (int i = 0; i < 4; i++)
				{
					playerGold <<= 8;
					playerGold += record[9 - i] & 0xFF;
				}
				// The best score is clamped to 0..999999 and credits are capped at 9999, so
				// damaged bytes cannot produce out-of-range values.
				if (playerGold < 0)
				{
					playerGold = 0;
				}
				if (playerGold > 999999)
				{
					playerGold = 999999;
				}
				for (int i = 0; i < 4; i++)
				{
					selectedItemSlot <<= 8;
					selectedItemSlot += record[15 - i] & 0xFF;
				}
				if (selectedItemSlot > 9999)
				{
					selectedItemSlot = 9999;
				}
				for (int i = 0; i < 4; i++)
				{
					shakeLength <<= 8;
					shakeLength += record[19 - i] & 0xFF;
				}
				selectedKart = record[20];
				for (int i = 0; i < 6; i++)
				{
					levelProgress[i] = record[36 + i];
				}
				// Because tutorialMode still holds its value from before this load, musicStage is only
				// restored when that earlier flag was false.
				if (!tutorialMode)
				{
					musicStage = record[10];
				}
				forceAdvance = record[11] == 1;
				maxUnlockedTrack[1][0] = record[22];
				maxUnlockedTrack[1][1] = record[23];
				maxUnlockedTrack[5][0] = record[24];
				maxUnlockedTrack[5][1] = record[25];
				for (int i = 0; i < upgradeLevels.length; i++)
				{
					upgradeLevels[i] = record[25 + i + 1];
				}
				shakeTimer = record[33];
				boolean flag;
				tutorialMode = flag = record[35] == 1;
				tutorialStep = record[34];
			}
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		finally
		{
			if (enumeration != null)
			{
				enumeration.destroy();
			}
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
			}
			System.gc();
			storageBusy = false;
		}
		return true;
	}
	static void startSlowMotion()
	{
		transitionTimer = 12288;
		fading = true;
		startShake(2457, 1, 2, 4);
	}
	private static void drawHint()
	{
		int index = -1;
		// Picks the first car in state 0 whose item sprite has not finished. With no such car, the
		// hint is skipped and the timer resets to 0.
		for (int i1 = 0; i1 < opponentCount; i1++)
		{
			if (carSprites[i1].state == 0 && !opponentOverlays[i1].finished)
			{
				index = i1;
				break;
			}
		}
		if (hintTimer >= 0 && index != -1)
		{
			uiSprite.draw(graphics, 180, 180, 11, 6);
			if (roadCurveX == 2)
			{
				hudSprite.draw(graphics, 180, 180, 162);
			}
			else if (roadCurveX == 1)
			{
				hudSprite.draw(graphics, 180, 180, 163);
			}
			else if (battleResult == 1)
			{
				hudSprite.draw(graphics, 180, 180, 164);
			}
			else
			{
				hudSprite.draw(graphics, 180, 180, 161);
			}
			hintTimer--;
			return;
		}
		hintTimer = 0;
	}


    private static void initEntity(int index, Sprite entity) {
        try {
            entity.placeAt(0, 0, 0, 0);
            entity.topSpeed = kartTopSpeeds[index] << FIXED_SHIFT;
            entity.acceleration = shiftFixed(kartAccels[index], 8);

            for (int j = 0;j < 4;j++) {
                // Gear 0 uses the table value alone. Gears 1 to 3 add the bonus chosen by the
                // active unit's stat in column 3.
                int n = j == 0 ? kartGearLimits[index][0] : kartGearLimits[index][j] + gearBonus[currentStats[selectedRacer][3]];
                entity.gearLimits[j] = n << 11;
            }

            entity.speedSteps = new int[8];
            entity.speedSteps[0] = 0;
            for (int j = 0;j < 7;j++) {
                // Steps 50, 100, …, 350 are scaled by 10/36 in 12-bit fixed point. For example, 50
                // << 12 = 204800, times 10 divided by 36 gives 56888. The largest intermediate,
                // 14336000, fits in an int.
                entity.speedSteps[j + 1] = ((j + 1) * 50 << FIXED_SHIFT) * 10 / 36;
            }

            entity.stats = new short[12];
            entity.stats[0] = (short) (kartStat0[index] * 10 << 0);
            entity.stats[1] = (short) (kartStat1[index] * 10 << 0);
            entity.stats[2] = (short) (kartDurability[index] * 100);
            entity.durability = entity.stats[2];
            entity.stats[4] = (short) kartStat4[index];
            entity.stats[5] = (short) kartBoostTimes[index];
            entity.stats[6] = (short) kartSteering[index];
            entity.stats[7] = (short) stat7Table[index];
            entity.stats[8] = (short) burstTable[index];
            entity.stats[9] = (short) attackRangeTable[index];
            entity.stats[10] = 0;
            entity.stats[11] = 0;

            // barStartLevels is indexed by barSettings[3]. Any exception in this method is swallowed,
            // leaving every field after the failing line at its reset value.
            barStart = barStartLevels[barSettings[3]];
            // Integer division, so rate 30 gives 7.
            barStartQuarter = barStart / 4;

        } catch (Exception e) {
        }
    }

    private static void loadTrackData(int levelId) {
        try {
            openResource("/trp");
            seekResource(levelId);

            for (int i = 0;i < colorPalette.length;i++) {
                // Each entry takes three unsigned bytes as red, green and blue, with alpha forced
                // opaque. The array length set by the caller decides how many bytes are read.
                colorPalette[i] = 0xFF000000 | input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8 | input.readUnsignedByte();
            }

            for (int i = 0;i < header.length;i++) {
                header[i] = input.readShort();
            }

            laneCount = 3;
            laneMask = 3;
            // For example, header[8] = 30 gives 60 / 3 = 20.
            laneWidth = (header[8] * 2) / laneCount;
            activeLanes = 0;

            // Counts the set bits of laneMask below laneCount. Mask 3 gives 2.
            for (int i = 0;i < laneCount;i++) {
                if ((laneMask >> i & 1) == 1) {
                    activeLanes++;
                }
            }

            counterBJ = 0;
            counterBJ = ((counterBJ == 255) ? -1 : counterBJ);

            if (header[20] > 0) {
                hitBoxes = new short[header[20]][];
                hurtBoxes = new short[header[20]][];

                for (int i = 0;i < header[20];i++) {
                    hitBoxes[i] = new short[2];
                    hitBoxes[i][0] = 0;
                    hitBoxes[i][1] = 0;
                    hurtBoxes[i] = new short[3];
                    hurtBoxes[i][0] = 0;
                    hurtBoxes[i][1] = 0;
                    hurtBoxes[i][2] = 0;
                }
            }

            if (header[15] > 0) {
                objectPartCounts = new byte[header[15]];
                objectParts = new short[header[15]][][];
                objectPairs = new short[header[15]][];

                for (int i = 0;i < header[15];i++) {
                    byte count;
                    // count is a signed byte. objectPairs[i] is allocated only when count is positive
                    // and otherwise stays null.
                    if ((count = input.readByte()) > 0) {
                        objectPairs[i] = new short[count * 2];

                        for (int j = 0;j < objectPairs[i].length;j++) {
                            objectPairs[i][j] = input.readShort();
                        }
                    }

                    objectPartCounts[i] = input.readByte();
                    objectParts[i] = new short[objectPartCounts[i]][];

                    for (int j = 0;j < objectPartCounts[i];j++) {
                        byte keyType = input.readByte();

                        // Key type 0 reads three bytes, types 1 and 3 read four shorts, and type 2
                        // reads six. Any other type reads nothing and leaves the entry null, so
                        // the following reads start at that byte.
                        if (keyType == 0) {
                            objectParts[i][j] = new short[4];
                            objectParts[i][j][0] = (short) keyType;
                            objectParts[i][j][1] = (short) input.readByte();
                            objectParts[i][j][2] = (short) input.readByte();
                            objectParts[i][j][3] = (short) input.readByte();
                        } else if (keyType == 1) {
                            objectParts[i][j] = new short[5];
                            objectParts[i][j][0] = (short) keyType;
                            objectParts[i][j][1] = input.readShort();
                            objectParts[i][j][2] = input.readShort();
                            objectParts[i][j][3] = input.readShort();
                            objectParts[i][j][4] = input.readShort();
                        } else if (keyType == 2) {
                            objectParts[i][j] = new short[7];
                            objectParts[i][j][0] = (short) keyType;
                            objectParts[i][j][1] = input.readShort();
                            objectParts[i][j][2] = input.readShort();
                            objectParts[i][j][3] = input.readShort();
                            objectParts[i][j][4] = input.readShort();
                            objectParts[i][j][5] = input.readShort();
                            objectParts[i][j][6] = input.readShort();
                        } else if (keyType == 3) {
                            objectParts[i][j] = new short[5];
                            objectParts[i][j][0] = (short) keyType;
                            objectParts[i][j][1] = input.readShort();
                            objectParts[i][j][2] = input.readShort();
                            objectParts[i][j][3] = input.readShort();
                            objectParts[i][j][4] = input.readShort();
                        }
                    }
                }
            }

            if (header[16] > 0) {
                panelOffsets = new int[header[15]];
                panelSides = new byte[header[15]];
                panelColors = new int[header[15]][2];
            }

            enemyLaterals = new short[header[18]];
            rankOpponentCount = opponentCount;
            Sprite.rankTable = new int[rankOpponentCount + 1][];

            for (int i = 0;i < rankOpponentCount + 1;i++) {
                Sprite.rankTable[i] = new int[3];
            }

            for (int i = 0;i < rankOpponentCount + 1;i++) {
                // The first three rows use factor 30, the rest 20, scaled by rankGapScale / 128. For
                // example, rankGapScale 128 gives 30 and 20.
                Sprite.rankTable[i][1] = (((i < 3) ? 30 : 20) * rankGapScale) >> 7;
                Sprite.rankTable[i][0] = Sprite.rankTable[i][1];
                Sprite.rankTable[i][2] = i;
            }

            segmentTurns = new int[header[18]];
            segmentPitches = new int[header[18]];
            segmentInsets = new byte[header[18]];

            // The file stores each field as a full column (all X, then all Y, then all types), so
            // these loops must stay in this order.
            for (int i = 0;i < header[18];i++) {
                segmentTurns[i] = input.readShort();
            }
            for (int i = 0;i < header[18];i++) {
                segmentPitches[i] = input.readShort();
            }
            for (int i = 0;i < header[18];i++) {
                segmentInsets[i] = input.readByte();
            }

            enemyIds = new short[header[18]];
            segmentObjects = new short[header[18]];
            segmentBlocks = new short[header[18]];

            for (int i = 0;i < header[18];i++) {
                segmentObjects[i] = input.readShort();
            }

            segmentFlags = new byte[header[18]];

            for (int i = 0;i < header[18];i++) {
                segmentFlags[i] = input.readByte();
            }

            // The color block sits between segmentFlags and segmentBlocks in the stream, so it
            // must be read at this point even when empty.
            if (header[14] != 0) {
                blockColors = new int[header[14]];
                blockWidths = new short[header[14]];
                blockHeights = new short[header[14]];

                for (int i = 0;i < header[14];i++) {
                    blockColors[i] = 0xFF000000 | input.readByte() << 16 | input.readByte() & 0xFF00 | input.readByte() & 0xFF;
                    blockWidths[i] = input.readShort();
                    blockHeights[i] = input.readShort();
                }
            } else {
                blockColors = null;
                blockWidths = null;
                blockHeights = null;
            }

            for (int i = 0;i < header[18];i++) {
                segmentBlocks[i] = input.readShort();
            }

            for (int i = 0;i < header[18];i++) {
                enemyIds[i] = (short) input.readByte();
                enemyLaterals[i] = input.readShort();

                // -1 means no enemy. If the id is absent and no -2 slot remains, it is not
                // registered.
                if (enemyIds[i] != -1) {
                    // register the id in the first free slot (-2) unless already present
                    for (int j = 0;j < enemySlotIds.length;j++) {
                        if (enemySlotIds[j] == enemyIds[i]) {
                            break;
                        } else if (enemySlotIds[j] == -2) {
                            enemySlotIds[j] = enemyIds[i];
                            break;
                        }
                    }
                }
            }

            firstItemIds = new short[header[18]];
            firstItemLaterals = new short[header[18]];
            secondItemIds = new short[header[18]];
            secondItemLaterals = new short[header[18]];

            for (int i = 0;i < header[18];i++) {
                firstItemIds[i] = (short) input.readByte();
                // The vertical range is widened by 250 on each side. For example, stored values
                // 1000 and 1000 become 750 and 1250. Results beyond the short range wrap.
                firstItemLaterals[i] = (short) (input.readShort() - 250);
                secondItemIds[i] = (short) input.readByte();
                secondItemLaterals[i] = (short) (input.readShort() + 250);

                // -1 means no item. Ids go into the first free -2 slot of itemSlotIds unless
                // already present, and are dropped when the table is full.
                if (firstItemIds[i] != -1) {
                    for (int k = 0;k < itemSlotIds.length;k++) {
                        if (itemSlotIds[k] == firstItemIds[i]) {
                            break;
                        } else if (itemSlotIds[k] == -2) {
                            itemSlotIds[k] = firstItemIds[i];
                            break;
                        }
                    }
                }

                if (secondItemIds[i] != -1) {
                    for (int k = 0;k < itemSlotIds.length;k++) {
                        if (itemSlotIds[k] == secondItemIds[i]) {
                            break;
                        } else if (itemSlotIds[k] == -2) {
                            itemSlotIds[k] = secondItemIds[i];
                            break;
                        }
                    }
                }
            }

            scaledFrameImages = new Image[100 + header[20]][];
            framePixels = new int[100 + header[20]][];
            frameBounds = new byte[100 + header[20]][];
            // Reached only when every read above succeeded.
            dataLoaded = true;
            cameraYawOffset = 0;
            fadeStep = 0;
            camXTable = new int[4];
            camXTable[0] = 750;
            camXTable[1] = 750;
            camXTable[2] = 745;
            camXTable[3] = 740;
            camYTable = new int[4];
            camYTable[0] = 120;
            camYTable[1] = 120;
            camYTable[2] = 130;
            camYTable[3] = 130;
            rewardTable = new int[4];
            rewardTable[0] = 0;
            rewardTable[1] = 0;
            rewardTable[2] = 10;
            rewardTable[3] = 20;
            closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void buildBackdrops() {
        int height = 22;
        int maxAngle = 600;

        for (int i = 0; i < 2; i++) {
            // roadTexturePixels must hold 64 × 22 = 1408 ints. Each source image is dropped once
            // copied, to free memory before the new images are made.
            roadTextures[i].getRGB(roadTexturePixels, 0, 64, 0, 0, 64, 22);
            roadTextures[i] = null;
            System.gc();
            // height and maxAngle arrive as viewW and viewH, so images are built for widths 22,
            // 30, …, 598. That is 73 images, so each roadSliceImages row needs at least 73 slots
            // and pixelBuffer at least 598 ints.
            createShadeImages(roadTexturePixels, roadSliceImages[i], height, maxAngle, colorPalette[2], colorPalette[3], header[5], header[6], header[4]);
        }
    }

    // builds one single-row image for every 8 pixels of width between viewW and viewH
    private static void createShadeImages(int[] src, Image[] dest, int viewW, int viewH, int bottomColor, int topColor, int topY, int bottomY, int baseAngle) {
        int destIndex = 0;

        for (int viewY = viewW; viewY <= viewH; viewY += 8) {
            int t = 0;
            int edgeColor = 0;

            // t is an 8.8 fraction: 0 at the edge row, 256 at the outer limit. bottomY must differ
            // from viewH and topY must differ from viewW, or the division throws. Rows between
            // topY and bottomY keep t = 0, which returns the texture color unchanged.
            if (viewY >= bottomY) {
                edgeColor = bottomColor;
                t = (viewY - bottomY << 8) / (viewH - bottomY);
            } else if (viewY <= topY) {
                edgeColor = topColor;
                t = (viewY - topY << 8) / (viewW - topY);
            }

            // baseAngle must be nonzero. For example, viewY 22 gives 256000 / 22 = 11636; with
            // baseAngle 100, that becomes 11636 × 21 / 100 = 2443, and 2443 % 22 selects row 1.
            int viewSlopeAngle = 256000 / viewY;
            int scaledAngle = viewSlopeAngle * 21 / baseAngle;
            int srcRow = scaledAngle % 22;

            blendScanlines(src, pixelBuffer, viewY, srcRow, 1, edgeColor, t);
            dest[destIndex++] = Image.createRGBImage(pixelBuffer, viewY, 1, false);
        }
    }

    private static void blendScanlines(int[] data, int[] dest, int texWidth, int srcRowStart, int rowCount, int skyColor, int t) {
        // step is 128 texels in 8.8 fixed point divided by the width. Over halfWidth columns, u
        // therefore crosses about one whole 64-texel row. For example, width 22 gives step 1489
        // and 11 × 1489 = 16379, close to 64 << 8 = 16384.
        int step = 32768 / texWidth;

        for (int rowOffset = 0; rowOffset < rowCount; rowOffset++) {
            int actualRow = srcRowStart + rowOffset;
            actualRow %= 22;
            int u = actualRow * 64 << 8;
            int outPos = rowOffset * texWidth;
            int halfWidth = texWidth >> 1;

            // u is a 24.8 fixed-point position in the 64-pixel texture row; output is mirrored
            for (int col = 0; col < halfWidth; col++) {
                int sample = data[u >> 8];
                // Interpolation is skipped on the last texel of a row so it never mixes in the
                // first pixel of the next row.
                if (((u >> 8) + 1) % 64 != 0) {
                    int weight = u & 0xFF;
                    sample = blendColor(data[(u >> 8) + 1], sample, weight);
                }

                int baseColor = sample;
                int blended = blendColor(skyColor, baseColor, t);
                dest[outPos + col] = blended;

                // The right half mirrors the left. With an odd texWidth the middle column is never
                // written, but every width produced above is even.
                int mirrorIdx = outPos + (texWidth - col - 1);
                dest[mirrorIdx] = blended;
                u += step;
            }
        }
    }

    /**
     * blend runs from 0 to 256 and weights color1 by blend / 256. The result is always fully
     * opaque.
     */
    private static int blendColor(int color1, int color2, int blend) {
        int rb = 0xFF0000;
        int lb = 0xFF000000;

        if (blend <= 0) {
            return color2;
        }
        if (blend >= 256) {
            return color1;
        }

        for (int k = 0; k < 3; k++) {
            // The red product can exceed the int range and turn negative, but the arithmetic shift
            // followed by the channel mask still leaves the right 8 bits. For example, 0xFF0000
            // weighted 256 gives 0xFF000000, which shifts and masks back to 0xFF0000.
            lb |= (((color1 & rb) * blend + (color2 & rb) * (256 - blend)) >> 8) & rb;
            rb >>= 8;
        }
        return lb;
    }

    /**
     * Type 0 is a signed byte, 1 a short, 2 an int, 3 an unsigned byte, and any other value an
     * unsigned short. On error it returns 0, which callers cannot tell apart from a real 0.
     */
    private static int readTyped(DataInputStream reader, int type) {
        try {
            if (type == 0) {
                return reader.readByte();
            } else if (type == 1) {
                return reader.readShort();
            } else if (type == 2) {
                return reader.readInt();
            } else if (type == 3) {
                return reader.readUnsignedByte();
            } else {
                return reader.readUnsignedShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * read may fill fewer than count bytes. Unfilled bytes stay 0.
     */
    private static byte[] readBytes(DataInputStream reader, int count) {
        byte[] array = new byte[count];
        try {
            reader.read(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * On failure, the partly filled array is returned.
     */
    private static short[] readShorts(DataInputStream reader, int count) {
        short[] array = new short[count];
        try {
            for (int i = 0; i < count; i++) {
                array[i] = reader.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Returns false at end of stream, at the 255 end marker, or on a read error. Otherwise id,
     * from 0 to 254, indexes every Sprite table filled below.
     */
    private static boolean loadAnimEntry(DataInputStream reader) {
        try {
            if (reader.available() <= 0) {
                return false;
            }
            int id = readTyped(reader, 3);

            if (id == 255) {
                return false;
            }

            int curOff = 0;
            int numKeys = readTyped(reader, 4);
            Sprite.rectData[id] = readShorts(reader, numKeys << 2);
            numKeys = readTyped(reader, 3);
            // Entry 0 stays 0 and entry i is the cumulative end of module i in shorts. For
            // example, counts 2 and 3 give 0, 8, 20. Offsets above the short range wrap.
            Sprite.moduleOffsets[id] = new short[numKeys + 1];

            for (int i = 1; i <= numKeys; i++) {
                curOff += readTyped(reader, 3) * 4;
                Sprite.moduleOffsets[id][i] = (short) curOff;
            }

            Sprite.moduleData[id] = readShorts(reader, curOff);
            System.gc();
            numKeys = readTyped(reader, 3);
            Sprite.pieceOffsets[id] = new short[numKeys + 1];
            curOff = 0;

            for (int i = 1; i <= numKeys; i++) {
                curOff += readTyped(reader, 3);
                Sprite.pieceOffsets[id][i] = (short) curOff;
            }

            // Flags and indices take one byte per piece, positions take two.
            Sprite.pieceFlags[id] = readBytes(reader, curOff);
            Sprite.pieceIndices[id] = readBytes(reader, curOff);
            Sprite.piecePositions[id] = readBytes(reader, curOff << 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses integer division. For example, base 4 with upgrade 25 gives 4 + 2 = 6, so the stat is
     * capped at 6. Smaller sums leave currentStats untouched.
     */
    private static void capUpgradedStats() {
        for (int j = 0; j < baseStats.length; j++) {
            for (int m = 1; m < 4; m++) {
                if (baseStats[j][m] + upgradeLevels[j] / 10 >= 6) {
                    currentStats[j][m] = 6;
                }
            }
        }
    }

    private static void loadScreenImage(int outIndex) {
        bannerImage = null;

        try {
            openResource("/ssp");
            byte[] tempBuffer = readResource(outIndex);
            bannerImage = Image.createImage(tempBuffer, 0, tempBuffer.length);
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Performs one loading step per call, then advances loadStep. It returns true only once
     * loadStep reaches 32.
     */
    private static boolean loadMenuStep() {
        System.gc();

        switch (loadStep) {
        case 1:
            releaseRaceAssets();
            persistRecord(true);
            waitFrames = 0;
            tutorialStep = 0;
            for (int i = 0; i < racerPrices.length; i++) {
                // ownedRacers is a byte that gets sign-extended, so when its bit 7 is set, every row
                // from 7 upward is cleared, not only row 7.
                if ((ownedRacers & (1 << i)) != 0) {
                    racerPrices[i][0] = 0;
                }
            }
            menuChoices[7] = 0;
            menuChoices[17] = 0;
            break;
        case 2:
            // Decrementing here cancels the increment below, so this step repeats for 12 calls.
            // waitFrames is left at 12 afterwards.
            if (waitFrames < 12) {
                loadStep--;
                waitFrames++;
            }
            break;
        case 3:
            fillScreenBuffer(5);
            break;
        case 4:
            musicStage = 0;
            break;
        case 5:
            capUpgradedStats();
            releaseResources();
            break;
        case 6:
            loadScreenImage(2);
            effectImages = new Image[3];
            // Each image opens and closes the resource on its own, so one failure leaves only that
            // slot null.
            for (int i = 0; i < effectImages.length; i++) {
                try {
                    openResource("/mmEff");
                    byte[] tempBuffer = readResource(i);
                    effectImages[i] = Image.createImage(tempBuffer, 0, tempBuffer.length);
                    closeResource();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 7:
            waitFrames = 0;
            break;
        case 9:
            // Repeats for 12 calls, then resets waitFrames to 0 so step 10 waits the full 12 calls
            // as well.
            if (waitFrames < 12) {
                loadStep--;
                waitFrames++;
            } else {
                waitFrames = 0;
            }
            break;
        case 10:
            if (waitFrames < 12) {
                loadStep--;
                waitFrames++;
            } else {
                waitFrames = 0;
            }
            break;
        case 11:
            for (int i = 0; i < paletteRamp.length; i++) {
                // Blend weights start at 128 and reach pure red from entry 128 onward. Entry 0 is
                // 0xFFFF7F7F.
                paletteRamp[i] = blendColor(0xFF0000, 0xFFFFFF, 128 + i);
            }
            break;
        case 12:
            menuSheet = new Frame();
            menuSheet.load("/OP");
            menuSheet.prepare(0, 0);
            menuSprite = new Sprite(-1, 23, 0, menuSheet, true);
            handSprite = new Sprite(-1, 23, 14, menuSheet, true);
            new Sprite(-1, 23, 1, menuSheet, true);
            break;
        case 13:
            selectLoader = new Frame();
            selectLoader.load("/selp");
            selectLoader.prepare(0, 0);
            selectSprite = new Sprite(-1, -1, 15, 0, selectLoader, true);
            new Sprite(-1, -1, 15, 0, selectLoader, true);
            new Sprite(-1, -1, 15, 0, selectLoader, true);
            break;
        case 14:
            vsFrame = new Frame();
            vsFrame.load("/vs");
            vsFrame.prepare(0, 0);
            vsSprite = new Sprite(-1, -1, 38, 0, vsFrame, true);
            break;
        case 15:
            racerSheets = new Frame[4];
            racerSprites = new Sprite[4];
            for (int i = 0; i < racerSprites.length; i++) {
                racerSheets[i] = new Frame();
                racerSheets[i].load(new StringBuffer().append("/UC").append(i).toString());
                racerSheets[i].prepare(0, 0);
                racerSprites[i] = new Sprite(-1, -1, 32 + i, 0, racerSheets[i], true);
            }
            break;
        case 16:
            trackPreviews = new Image[12];
            try {
                openResource("/trsp");

                // Only slots 0 to 5 are filled here. A failure leaves the remaining slots null.
                for (int i = 0; i < 6; i++) {
                    byte[] tempBuffer = readResource(i);
                    trackPreviews[i] = Image.createImage(tempBuffer, 0, tempBuffer.length);
                }

                closeResource();
            } catch (Exception ignored) {
                System.out.println("123123");
            }
            break;
        case 18:
            loadSplash();
            break;
        case 19: {
            int start = 0;
            int max;
            int max1;
            // result is not used
            Math.max(max1 = Math.max(max = Math.max(0, 12), 7), 16);
            break;
        }
        case 22:
            loadSound(0);
            break;
        case 32:
            return true;
        default:
            break;
        }

        loadStep++;
        // errorMsg holds the next step number as text, for example "7".
        errorMsg = new StringBuffer().append("").append(loadStep).toString();
        return false;
    }

    private static void releaseResources() {
        if (null != itemSheet) {
            itemSheet.release();
            itemSheet.data = null;
            itemSheet = null;
        }

        if (null != raceFxSheet) {
            raceFxSheet.release();
            raceFxSheet.data = null;
            raceFxSheet = null;
        }

        if (null != spareFrame) {
            spareFrame.release();
            spareFrame.data = null;
            spareFrame = null;
        }

        if (null != selectLoader) {
            selectLoader.release();
            selectLoader.data = null;
            selectLoader = null;
        }

        if (null != itemIconSprite) {
            itemIconSprite = null;
        }

        if (null != pickupPopup2) {
            pickupPopup2 = null;
        }

        if (null != boostFlame) {
            boostFlame = null;
        }

        if (null != raceFxSprite2) {
            raceFxSprite2 = null;
        }

        if (null != raceFxSprite) {
            raceFxSprite = null;
        }

        // The sprite reference is kept. Only its frame data is dropped.
        if (null != optionMarker) {
            optionMarker.frame.data = null;
        }

        if (null != beamSprite) {
            beamSprite = null;
        }

        if (null != beamSprite) {
            beamSprite = null;
        }

        if (null != beamSprite) {
            beamSprite = null;
        }

        // Every array here must be non-null. Entries beyond trackObjects.length in the other arrays
        // are not cleared.
        for (int i = 0; i < trackObjects.length; i++) {
            if (null != trackObjects[i]) {
                trackObjects[i] = null;
            }

            if (i < carSprites.length && null != carSprites[i]) {
                carSprites[i] = null;
            }

            if (i < opponentOverlays.length && null != opponentOverlays[i]) {
                opponentOverlays[i] = null;
            }

            if (i < bulletSprites.length && null != bulletSprites[i]) {
                bulletSprites[i] = null;
            }

            if (i < racerFxSprites.length && null != racerFxSprites[i]) {
                racerFxSprites[i] = null;
            }

            if (i < opponentItemPopups.length && null != opponentItemPopups[i]) {
                opponentItemPopups[i] = null;
            }
        }
    }

    static void releaseMenuMusic() {
        cachedImage = null;
        launchArg = null;
        unloadSound(0);
    }

    private static void loadSelectStep() {
        switch (loadStep) {
        case 1:
            freeCachedSets();
            break;
        case 28:
            // Stored before the state change. loadStep still advances afterwards.
            menuChoices[2] = (byte) selectedKart;
            setState(44);
            break;
        default:
            break;
        }

        loadStep++;
    }

    private static void releaseTrackPreviews() {
        for (int i = 0; i < trackPreviews.length; i++) {
            if (trackPreviews[i] != null) {
                trackPreviews[i] = null;
            }
        }

        System.gc();
    }

    private static void releaseVsSprite() {
        // The sprite is released before its frame is unloaded.
        if (null != vsSprite) {
            vsSprite.release();
            vsSprite = null;
        }

        if (null != vsFrame) {
            vsFrame.release();
            vsFrame = null;
        }
    }


  // 分步加载，每次调用执行一步，全部完成时返回 true
  private static boolean loadRaceStep() {
      // One loading step runs per call, chosen by loadStep, which is then advanced. The caller
      // keeps calling until true comes back. Values with no case, such as 0, 20 and 22, only
      // advance the counter.
      int stage;
      if (mode == 1 || mode == 5) {
          // In modes 1 and 5 the stage comes from trackIndex, folded once by 6 (8 becomes 2).
          // tutorialMode overrides it with 6. Other modes use otherModeStage % 13, giving 0..12 for a
          // non-negative counter.
          stage = trackIndex;
          if (tutorialMode) {
              uiSprite.setAction(1);
              stage = 6;
          } else if (stage > 5) {
              stage -= 6;
          }
      } else {
          stage = otherModeStage % 13;
      }
      // Keeps the current step number as text, so a step that throws leaves its number in
      // errorMsg.
      errorMsg = new StringBuffer().append("").append(loadStep).toString();
      switch (loadStep) {
          case 1: {
              int i;
              // -2 marks an empty slot; step 4 skips these. itemSlotIds may be shorter than
              // enemySlotIds, hence the bound check.
              for (i = 0; i < enemySlotIds.length; ++i) {
                  if (i < itemSlotIds.length)
                      itemSlotIds[i] = -2;
                  enemySlotIds[i] = -2;
              }
              raceFinished = false;
              // itemBar is indexed with slotShown' length, so it must be at least as long.
              for (i = 0; i < slotShown.length; ++i) {
                  slotShown[i] = false;
                  itemBar[i] = 0;
              }
              Sprite.selectedIndex = -1;
              for (i = 1; i <= 5; ++i) {
                  Sprite.selectedSlots[i - 1] = -1;
              }
              tutorialStep = 0;
              prizeMoney = 0;
              counterF = 0;
              counterG = 0;
              counterH = 0;
              roadCurveX = 3;
              lapTime = 0L;
              clockBase = 0L;
              // lapDurations and lapStartTimes need at least 6 entries.
              for (i = 0; i <= 5; ++i) {
                  lapDurations[i] = 0L;
                  lapStartTimes[i] = 0L;
              }
              for (i = 0; i < messageAges.length; ++i)
                  messageAges[i] = 0;
              Sprite.effectActive = false;
              popupsHidden = false;
              releaseMenuMusic();
              bannerImage = null;
              if (effectImages != null) {
                  for (i = 0; i < effectImages.length; ++i)
                      effectImages[i] = null;
                  effectImages = null;
              }
              // Everything from the previous session is released before System.gc() so the new
              // load starts from freed memory.
              releaseResources();
              releaseTrackPreviews();
              releaseRaceAssets();
              if (null != menuSheet) {
                  menuSheet.release();
                  menuSheet.data = null;
                  menuSheet = null;
              }
              for (i = 0; i < racerSheets.length; ++i) {
                  if (racerSheets[i] != null) {
                      racerSheets[i].release();
                      racerSheets[i].data = null;
                      racerSheets[i] = null;
                      racerSprites[i] = null;
                  }
              }
              releaseVsSprite();
              System.gc();
              // Outside modes 1 and 5, the page and progress follow selectedKart and its saved entry
              // in levelProgress. Otherwise they follow selectedRacer, with progress and gracVariantIndex at
              // 0.
              if (mode != 1 && mode != 5) {
                  playerKartId = selectedKart;
                  kartVariant = levelProgress[selectedKart];
              } else {
                  playerKartId = selectedRacer;
                  kartVariant = 0;
                  gracVariantIndex = 0;
              }
              // Half of the unit's stat 2, rounded down (9 gives 4).
              itemSlotCount = currentStats[selectedRacer][2] >> 1;
              persistRecord(true);
              transitionTimer = 0;
              fading = false;
              break;
          }

          case 2:
              sliceSegments = new int[8];
              sliceX = new int[9];
              sliceDepths = new int[9];
              sliceHeights = new int[9];
              sliceStepX = new int[8];
              sliceStepDepth = new int[8];
              sliceStepHeight = new int[8];
              sliceScales = new int[9];
              sliceClipTops = new int[8];
              sliceClipLefts = new int[9];
              sliceClipWidths = new int[9];
              cellPosA = new short[8];
              sliceSpriteCounts = new short[8];
              sliceSprites = new Sprite[8][10];
              cellPosC = new short[8];
              cellSpritesB = new Sprite[8][10];
              sliceScreenX = new int[9];
              sliceScreenY = new int[9];
              sliceWidths = new int[9];
              // Both counts are decremented per load but never go below zero.
              if (bonusCount > 0)
                  bonusCount--;
              if (lives > 0)
                  lives--;
              camY = 120;
              camX = 1550;
              bgY = 0;
              battleResult = -1;
              break;

          case 3:
              loadTrackData(stage);
              break;

          case 4: {
              bnFrame = new Frame();
              bnFrame.load("/bn");
              bnFrame.prepare(0, 0);
              bnFrame.keepLoaded = true;
              bnLayoutSprite = new Sprite(-1, 18, -1, bnFrame, true);
              int i;
              // Item slot ids are shifted down by 8 to get the action (id 10 gives action 2).
              // enemySlotIds values are used as actions directly. Action 11 is always laid out, and
              // action 4 only in tutorialMode.
              for (i = 0; i < itemSlotIds.length; ++i)
                  if (itemSlotIds[i] != -2)
                      buildActionFrames(bnLayoutSprite, -8 + itemSlotIds[i]);
              for (i = 0; i < enemySlotIds.length; ++i)
                  if (enemySlotIds[i] != -2)
                      buildActionFrames(bnLayoutSprite, enemySlotIds[i]);
              buildActionFrames(bnLayoutSprite, 11);
              if (tutorialMode)
                  buildActionFrames(bnLayoutSprite, 4);
              // trackObjects must hold at least 32 entries.
              for (i = 0; i < 32; ++i) {
                  trackObjects[i] = new Sprite(5, -1, 18, 0, null, true);
              }
              // The bn frame is only needed while these frames are built and is released right
              // after.
              if (bnFrame != null) {
                  bnFrame.release();
                  bnFrame = null;
                  bnLayoutSprite = null;
              }
              fillScreenBuffer(6);
          }
          break;

          case 5:
              int idx;
              if (mode == 1 || mode == 5) {
                  // Car sprites go to slots 8 and up, so setupSlotSprite stores slot 8 + idx at
                  // carSprites[idx]. The table row is trackIndex in modes 1 and 5, otherwise the
                  // saved byte menuChoices[7].
                  for (idx = 0; idx < opponentCount; ++idx) {
                      int type = stageRacers[trackIndex][idx];
                      setupSlotSprite(8 + idx, stageKarts[trackIndex][idx],
                              type);
                  }
              } else {
                  for (idx = 0; idx < opponentCount; ++idx) {
                      int type = stageRacers[menuChoices[7]][idx];  //保存的
                      setupSlotSprite(8 + idx, stageKarts[menuChoices[7]][idx],
                              type);
                  }
              }
              break;

          case 6: {
              int imageIndex;
              // stage can exceed 6 only outside modes 1 and 5; those stages fall back to image 0.
              // tutorialMode always uses image 4.
              if (stage > 6)
                  imageIndex = 0;
              else if (tutorialMode)
                  imageIndex = 4;
              else
                  imageIndex = stage;
              // On a read or decode failure the error is printed and loading continues. skyImage
              // and horizonImage then keep whatever they held before.
              try {
                  openResource("/rbp");
                  byte bytes[] = readResource(skyImageIds[imageIndex]);
                  skyImage = Image.createImage(bytes, 0, bytes.length);
                  closeResource();
                  skyImage.getHeight();

                  openResource("/rsp");
                  bytes = readResource(hillImageIds[imageIndex]);
                  horizonImage = Image.createImage(bytes, 0, bytes.length);
                  horizonImage.getHeight();
                  closeResource();
              } catch (Exception e) {
                  e.printStackTrace();
              }
              // roadSliceImages and roadLaneWidths both use 73 entries per row; the counts must stay
              // equal.
              roadTexturePixels = new int[1408];
              roadTextures = new Image[2];
              roadSliceImages = new Image[2][73];
              waitFrames = 0;
              break;
          }
          case 7:
              // Unlike steps 6 and 10, a failure here is not caught and propagates to the caller.
              openResource("/rp");
              byte bytes[];
              for (idx = 0; idx < 2; ++idx) {
                  // Each stage owns two consecutive entries: roadImagePairs[stage] = 3 reads entries
                  // 6 and 7. stage also indexes stageMusic in step 30, so both tables need an
                  // entry for every reachable stage.
                  bytes = readResource(roadImagePairs[stage] * 2 + idx);
                  roadTextures[idx] = Image.createImage(bytes, 0, bytes.length);
                  System.gc();
              }
              closeResource();
              break;

          case 8:
              buildBackdrops();
              break;

          case 9: {
              // Width divided by laneCount. laneCount must be non-zero whenever a backdrop image
              // exists, or the division throws.
              roadLaneWidths = new short[73];
              for (idx = 0; idx < 73; ++idx) {
                  if (roadSliceImages[0][idx] != null)
                      roadLaneWidths[idx] = (short) (roadSliceImages[0][idx].getWidth() / laneCount);
              }
              // The scratch buffer is dropped here so gc can reclaim it before the larger loads
              // that follow.
              roadTexturePixels = null;
              System.gc();
              break;
          }

          case 10:
              try {
                  openResource("/trprv");
                  idx = trackIndex;

                  // trackIndex 0..7 map to themselves, and values above 7 shift down by 8 (9 gives
                  // 1).
                  if (trackIndex > 7)
                      idx = trackIndex - 7 - 1;

                  byte data[] = readResource(idx);
                  hudImage = Image.createImage(data, 0, data.length);
                  closeResource();
              } catch (Exception e) {
                  e.printStackTrace();
              }
              itemSheet = new Frame();
              itemSheet.load("/prop");
              itemSheet.prepare(0, 0);
              spareItemPopup = new Sprite(-1, -1, 20, 0, itemSheet, true);
              itemBanner = new Sprite(-1, -1, 20, 9, itemSheet, true);
              // opponentItemPopups, racerFxSprites, bulletSprites and opponentOverlays need at least
              // opponentCount entries.
              for (idx = 0; idx < opponentCount; ++idx) {
                  opponentItemPopups[idx] = new Sprite(-1, -1, 20, 0, itemSheet, true);
              }
              pickupPopup = new Sprite(-1, -1, 20, 0, itemSheet, true);
              itemIconSprite = new Sprite(-1, -1, 20, 0, itemSheet, true);
              pickupPopup2 = new Sprite(-1, -1, 20, 0, itemSheet, true);
              arrowSprite = new Sprite(-1, -1, 20, 20, itemSheet, true);
              raceFxSheet = new Frame();
              raceFxSheet.load("/efa");
              raceFxSheet.prepare(0, 0);
              boostFlame = new Sprite(-1, -1, 19, -1, raceFxSheet, true);
              beamSprite = new Sprite(-1, -1, 19, -1, raceFxSheet, true);
              raceFxSprite = new Sprite(-1, -1, 19, -1, raceFxSheet, true);
              raceFxSprite2 = new Sprite(-1, -1, 19, -1, raceFxSheet, true);
              for (idx = 0; idx < opponentCount; ++idx) {
                  racerFxSprites[idx] = new Sprite(-1, -1, 19, -1, raceFxSheet, true);
                  bulletSprites[idx] = new Sprite(-1, -1, 19, -1, raceFxSheet, true);
              }
              break;

          case 11:
              countdownSheet = new Frame();
              countdownSheet.load("/cd0");
              countdownSheet.prepare(0, 0);
              resultSheet = new Frame();
              resultSheet.load("/ui");
              resultSheet.prepare(0, 0);
              resultBanner = new Sprite(-1, 14, 0, resultSheet, true);
              countdownSprite = new Sprite(-1, 13, 0, countdownSheet, false);
              countdownSprite.setPosition(180, 180);
              break;

          case 12:
              effects = new Frame();
              effects.load("/xfc");
              effects.prepare(0, 0);
              kartEffect = new Sprite(-1, -1, 16, -1, effects, true);
              tutorialEffect = new Sprite(-1, -1, 16, -1, effects, true);
              idx = 0;
              break;

          case 13:
              playerCarGrac = new Frame();
              // This frame is only kept through step 15, where it is released.
              playerCarGrac.load(new StringBuffer().append("/grac").append(playerKartId).toString());
              playerCarGrac.setupVariant(kartVariant);
              gracFrame = new Frame();
              gracFrame.load(new StringBuffer().append("/grac").append(playerDriverId).toString());
              gracFrame.prepare(gracVariantIndex, 0);
              break;

          case 14:
              racFrame = new Frame();
              racFrame.load(new StringBuffer().append("/rac").append(playerKartId).toString());
              racFrame.offsets = new int[5];
              racFrame.offsets[0] = 0;
              racFrame.offsets[1] = 0;
              racFrame.offsets[2] = 0;
              racFrame.offsets[3] = 0;
              racFrame.offsets[4] = 0;
              racFrame.useOffsets = true;
              racFrame.prepare(kartVariant, 0);

              break;

          case 15:
              if (playerCarGrac != null) {
                  playerCarGrac.release();
                  playerCarGrac.data = null;
                  playerCarGrac = null;
              }
              // Needs racFrame from step 14 and gracFrame from step 13.
              playerKart = new Sprite(1, -1, kartAnimIds[playerKartId], 0, racFrame, true);
              playerOverlay = new Sprite(1, -1, driverAnimIds[playerDriverId], 1, gracFrame, true);
              initEntity(playerKartId, playerKart);
              // The player starts 4 segments before header[18] at position 1023, the top of the
              // 0..1023 range that step 26 wraps by 1024.
              playerKart.segment = header[18] - 4;
              playerKart.segmentPos = 1023;
              playerKart.lateral = 0;
              // The previous position is set equal to the current one, so the first update starts
              // with no difference between them.
              playerKart.prevSegment = playerKart.segment;
              playerKart.prevSegmentPos = playerKart.segmentPos;
              playerKart.prevLateral = playerKart.lateral;
              playerKart.state = 0;
              Sprite.phase = 1;
              playerKart.controlled = true;
              break;

          case 16:
              // Must follow step 15 for playerKart and step 5 for carSprites.
              playerKartCopy = new Sprite(2, -1, kartAnimIds[playerKartId], 0, racFrame, true);
              playerKartCopy.copyFrom(playerKart);
              // The copies run with stat 9 halved (200 becomes 100).
              playerKartCopy.stats[9] >>= 1;
              for (idx = 0; idx < opponentCount; ++idx) {
                  carSprites[idx].copyFrom(playerKart);
                  carSprites[idx].stats[9] >>= 1;
              }
              System.gc();
              waitFrames = 0;
              break;

          case 17:
              initCarLives();
              break;

          case 18:
              try {
                  openResource("/hd");
                  byte data[] = readResource(selectedRacer);
                  Image.createImage(data, 0, data.length);
                  closeResource();
              } catch (Exception e) {
                  System.out.println("123123");
              }
              break;

          case 19:
              hdpSprite = new Frame();
              hdpSprite.load("/hdp");
              hdpSprite.prepare(0, 0);
              racerIconSprite = new Sprite(-1, -1, 25, -1, hdpSprite, true);
              break;

          case 21:
              hudSheet = new Frame();
              hudSheet.load("/pin");
              hudSheet.prepare(0, 100);
              break;

          case 23: {
              // Needs hudSheet from step 21.
              hudSprite = new Sprite(-1, -1, 22, -1, hudSheet, true);
              Sprite sprite = new Sprite(-1, -1, 22, 2, hudSheet, true);
              hintSprite = new Sprite(-1, -1, 22, 1, hudSheet, true);
              for (idx = 0; idx < opponentCount; ++idx) {
                  opponentOverlays[idx] = new Sprite(-1, -1, 22, 6 + idx, hudSheet, true);
              }
              break;
          }

          case 24:
              tutorialOverlay = new Sprite(-1, -1, 22, 11, hudSheet, true);
              break;

          case 25:
              System.gc();
              break;

          case 26:
              cameraYaw = 0;
              cameraPitch = 0;
              // Places cameraSegment/cameraSegmentPos 740 units behind the player, borrowing a segment when
              // negative. Position 1023 gives 283 in the same segment. Position 100 gives -640 +
              // 1024 = 384 in the previous segment. Segment 0 wraps to header[18] - 1.
              cameraSegment = playerKart.segment;
              cameraSegmentPos = playerKart.segmentPos - 740;
              cameraLateral = playerKart.elevation;
              camBlend = 0;
              cameraBaseAngle = 0;
              introPhase = 0;
              if (cameraSegmentPos < 0) {
                  cameraSegmentPos += 1024;
                  cameraSegment--;
                  if (cameraSegment < 0)
                      cameraSegment += header[18];
              }
              skyScrollX = 0;
              horizonScrollX = 0;
              horizonY = 180;
              playerRankIndex = 0;
              // The bar start comes from barStart while bonuses remain, otherwise from barStartQuarter.
              barSource = bonusCount > 0 ? barStart : barStartQuarter;
              raceLaps = 3;
              counterBO = 0;
              hideTrackObjects = false;
              cameraLateral = playerKart.elevation;
              counterAC = 0;
              Sprite.resetAll();
              initParticles();
              finishWait = 0L;
              int startValue = busy ? 0 : 3;
              counterBP = startValue;
              for (idx = 0; idx < scoreTable.length; ++idx) {
                  scoreTable[idx] = 0;
              }
              flagN = false;
              bannerTimer = 0;
              bonusPoints = -1;
              bonusTimer = 0;
              respawnTimer = 0;
              break;

          case 27:
              skyScrollX = 0;
              horizonScrollX = 0;
              Sprite.clearAll();
              hudDelay = 0;
              transitionTimer = 0;
              eventFlags = 0;
              // Depends on barSource from step 26, so step 27 must run after it.
              barGoal = barSource;
              barValue = barGoal;
              cameraBackOffset = 0;
              break;

          case 28:
              loadFontData();
              break;

          case 29: {
              DataInputStream stream;
              try {

                  // The /ss layout is a short count, then count records of short, byte, byte,
                  // stored in eventLines, eventPortraits and eventTypes. Any read error is swallowed
                  // and leaves the arrays partly filled or as they were.
                  stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                  short count;
                  eventTypes = new byte[count = stream.readShort()];
                  eventPortraits = new byte[count];
                  eventLines = new short[count];
                  for (int i = 0; i < count; ++i) {
                      eventLines[i] = stream.readShort();
                      eventPortraits[i] = stream.readByte();
                      eventTypes[i] = stream.readByte();
                  }
                  stream.close();
              } catch (Exception e) {
              }
              break;
          }
          case 30:
              eventCursor = findEventIndex(trackIndex * 1);
              loadSound(stageMusic[stage]);
              // Sounds 5 and 6 are loaded in every stage.
              loadSound(5);
              loadSound(6);
              break;

          case 31:
              musicStage = stage;
              break;
          case 32:
              // Returns true without advancing, so every further call returns true while
              // loadStep stays at 32.
              return true;
      }

      loadStep++;
      return false;
  }


  // 按动作取出该动作的所有部件并逐个生成帧
  private static void buildActionFrames(Sprite sprite, int action) {
      // pieceOffsets[animId] lists where each action's parts begin, and action + 1 gives the end.
      // action + 1 must therefore be a valid index.
      sprite.setAction(action);
      int base = Sprite.pieceOffsets[sprite.animId][0];
      // Frames are numbered from 18 by the part's position in the whole list. With base 0, an
      // action starting at 5 with 3 parts fills frames 23, 24 and 25.
      int offset = Sprite.pieceOffsets[sprite.animId][sprite.action] - base;
      int start = Sprite.pieceOffsets[sprite.animId][sprite.action];
      int count = Sprite.pieceOffsets[sprite.animId][sprite.action + 1] - Sprite.pieceOffsets[sprite.animId][sprite.action];
      for (int i = 0; i < count; ++i) {
          // Keeps the low 8 bits, so a stored -1 is read as part 255.
          sprite.partId = Sprite.pieceIndices[sprite.animId][start + i] & 255;
          if (sprite == bnLayoutSprite)
              buildMergedFrame(18 + offset + i, sprite, sprite.partId, null, 0, 5);
          else
              buildFrame(18 + offset + i, sprite, sprite.partId);
      }

  }

  private static void setupSlotSprite(int slot, int carId, int type) {
      // A slot with carId or type -1 is left untouched.
      if (carId != -1 && type != -1) {
          int gracId;
          int kind = type;
          int layer = 0;
          sheetVariant = 0;
          // Maps type to a grac id and layer. Types outside 0..15 use the type itself as grac id,
          // with layer 0.
          switch (kind) {

              case 0:
                  gracId = 0;
                  layer = 0;
                  break;

              case 1:
                  gracId = 1;
                  layer = 0;
                  break;

              case 2:
                  gracId = 2;
                  layer = 1;
                  break;

              case 3:
                  gracId = 1;
                  layer = 1;
                  break;

              case 4:
                  gracId = 2;
                  layer = 0;
                  break;

              case 5:
                  gracId = 3;
                  layer = 0;
                  break;

              case 6:
                  gracId = 6;
                  layer = 1;
                  break;

              case 7:
                  gracId = 6;
                  layer = 0;
                  break;

              case 8:
                  gracId = 4;
                  layer = 1;
                  break;

              case 9:
                  gracId = 5;
                  layer = 0;
                  break;

              case 10:
                  gracId = 5;
                  layer = 1;
                  break;

              case 11:
                  gracId = 3;
                  layer = 1;
                  break;

              case 12:
                  gracId = 3;
                  layer = 0;
                  break;

              case 13:
                  gracId = 3;
                  layer = 1;
                  break;

              case 14:
                  gracId = 4;
                  layer = 0;
                  break;

              case 15:
                  gracId = 4;
                  layer = 1;
                  break;
              default:
                  gracId = kind;
                  break;
          }
          // Both frames are released at the end of this method, so the sprites must not need their
          // frame grid or data afterwards.
          slotRacSheet = new Frame();
          slotRacSheet.load(new StringBuffer().append("/rac").append(carId).toString());
          slotRacSheet.keepLoaded = true;
          slotRacSheet.prepare(sheetVariant, 0);
          slotGracSheet = new Frame();
          slotGracSheet.load(new StringBuffer().append("/grac").append(gracId).toString());
          slotGracSheet.keepLoaded = true;
          slotGracSheet.prepare(sheetVariant, 0);
          gracCellSprite = new Sprite(2, -1, driverAnimIds[gracId], 0, slotGracSheet, true);
          carSprites[slot - 8] = new Sprite(2, -1, kartAnimIds[carId], 0, slotRacSheet, true);
          carSprites[slot - 8].slotIndex = slot;
          carSprites[slot - 8].typeCode = type;
          carSprites[slot - 8].counter = 0;
          // The sprite at index 5 takes slotIndex slot - 2 (13 becomes 11) and gets no stacked
          // frame.
          if (slot - 8 == 5)
              carSprites[slot - 8].slotIndex = slot - 2;
          if (slot - 8 != 5)
              buildStackedFrame(slot, carSprites[slot - 8], gracCellSprite, 0, layer);
          if (carSprites[slot - 8] != null)
              carSprites[slot - 8].frame.grid = null;
          if (gracCellSprite != null)
                 gracCellSprite.frame.grid = null;
          if (slotRacSheet != null) {
              slotRacSheet.release();
              slotRacSheet.data = null;
              slotRacSheet = null;
          }
          if (slotGracSheet != null) {
              slotGracSheet.release();
              slotGracSheet.data = null;
              slotGracSheet = null;
          }
          // Any playerKartCopy from an earlier load is dropped; step 16 creates a new one.
          if (playerKartCopy != null) {
              playerKartCopy = null;
          }
          System.gc();
          return;
      }
  }


   private static void releaseRaceAssets() {
      // Music is stopped before the sounds are unloaded.
      stopMusic();

      for(int i = 1; i <= 4; ++i) {
         unloadSound(i);
      }

      unloadSound(5);
      unloadSound(6);
      raceBannerImage = null;
      if (null != racFrame) {
         racFrame.release();
         racFrame.data = null;
         racFrame = null;
      }

      if (null != gracFrame) {
         gracFrame.release();
         gracFrame.data = null;
         gracFrame = null;
      }

      if (null != playerCarGrac) {
         playerCarGrac.release();
         playerCarGrac.data = null;
         playerCarGrac = null;
      }

      if (null != menuItemAM) {
         menuItemAM.release();
         menuItemAM = null;
      }

      if (null != effects) {
         effects.release();
         effects.data = null;
         effects = null;
      }

      if (null != kartEffect) {
         kartEffect.release();
         kartEffect = null;
      }

      if (null != countdownSprite) {
         countdownSprite.release();
         countdownSprite = null;
      }

      if (null != countdownSheet) {
         countdownSheet.release();
         countdownSheet.data = null;
         countdownSheet = null;
      }

      if (null != tutorialEffect) {
         tutorialEffect.release();
         tutorialEffect = null;
      }

      if (null != cellSpritesB) {
         for(int i = 0; i < cellSpritesB.length; ++i) {
            for(int i1 = 0; i1 < cellSpritesB[i].length; ++i1) {
               cellSpritesB[i][i1] = null;
            }

            cellSpritesB[i] = null;
         }

         cellSpritesB = null;
      }

      // Only the first opponentCount car sprites lose their grid, and the sprites themselves are kept.
      // carSprites must be non-null when opponentCount > 0.
      for(int i = 0; i < opponentCount; ++i) {
         if (carSprites[i] != null) {
            carSprites[i].frame.grid = null;
         }
      }

      if (null != slotGracSheet) {
         slotGracSheet.release();
         slotGracSheet.data = null;
         slotGracSheet = null;
      }

      sliceSegments = null;
      sliceX = null;
      sliceDepths = null;
      sliceHeights = null;
      sliceStepX = null;
      sliceStepDepth = null;
      sliceStepHeight = null;
      sliceScales = null;
      sliceClipTops = null;
      sliceClipLefts = null;
      sliceClipWidths = null;
      cellPosA = null;
      sliceSpriteCounts = null;
      cellPosC = null;
      if (sliceSprites != null) {
         for(int i = 0; i < sliceSprites.length; ++i) {
            sliceSprites[i] = null;
         }

         sliceSprites = null;
      }

      sliceScreenX = null;
      sliceScreenY = null;
      sliceWidths = null;
      skyImage = null;
      horizonImage = null;
      segmentTurns = null;
      segmentPitches = null;
      segmentInsets = null;
      blockColors = null;
      blockWidths = null;
      blockHeights = null;
      roadLaneWidths = null;
      if (hitBoxes != null) {
         for(int i = 0; i < hitBoxes.length; ++i) {
            hitBoxes[i] = null;
         }

         hitBoxes = null;
      }

      if (hurtBoxes != null) {
         for(int i = 0; i < hurtBoxes.length; ++i) {
            hurtBoxes[i] = null;
         }

         hurtBoxes = null;
      }

      enemyLaterals = null;
      enemyIds = null;
      segmentFlags = null;
      if (roadSliceImages != null) {
         for(int i = 0; i < roadSliceImages.length; ++i) {
            if (roadSliceImages[i] != null) {
               for(int i1 = 0; i1 < roadSliceImages[i].length; ++i1) {
                  roadSliceImages[i][i1] = null;
               }
            }

            roadSliceImages[i] = null;
         }

         roadSliceImages = null;
      }

      objectPartCounts = null;
      objectPairs = null;
      if (objectParts != null) {
         for(int i = 0; i < objectParts.length; ++i) {
            if (objectParts[i] != null) {
               for(int i1 = 0; i1 < objectParts[i].length; ++i1) {
                  objectParts[i][i1] = null;
               }

               objectParts[i] = null;
            }
         }

         objectParts = null;
      }

      camXTable = null;
      camYTable = null;
      rewardTable = null;
      if (null != playerKart) {
         playerKart.release();
         playerKart = null;
      }

      if (playerKartCopy != null) {
         playerKartCopy.release();
         playerKartCopy = null;
      }

      if (Sprite.rankTable != null) {
         for(int i = 0; i < Sprite.rankTable.length; ++i) {
            Sprite.rankTable[i] = null;
         }

         Sprite.rankTable = null;
      }

      if (frameBounds != null) {
         for(int i = 0; i < frameBounds.length; ++i) {
            frameBounds[i] = null;
         }

         frameBounds = null;
      }

      if (scaledFrameImages != null) {
         for(int i = 0; i < scaledFrameImages.length; ++i) {
            scaledFrameImages[i] = null;
         }

         scaledFrameImages = null;
      }

      if (framePixels != null) {
         for(int i = 0; i < framePixels.length; ++i) {
            framePixels[i] = null;
         }

         framePixels = null;
      }

      panelOffsets = null;
      panelSides = null;
      panelColors = null;
      if (null != hudSheet) {
         hudSheet.release();
         hudSheet.data = null;
         hudSheet = null;
      }

      hudImage = null;

      // slotShown and itemBar are not null-checked, and itemBar is indexed by slotShown'
      // length. Both must exist here, and itemBar must be at least as long.
      for(int i = 0; i < slotShown.length; ++i) {
         slotShown[i] = false;
         itemBar[i] = 0;
      }

      Sprite.selectedIndex = -1;

      for(int i = 1; i <= 5; ++i) {
         Sprite.selectedSlots[i - 1] = -1;
      }

      if (null != raceFxSheet) {
         raceFxSheet.release();
         raceFxSheet.data = null;
         raceFxSheet = null;
      }

      if (null != itemSheet) {
         itemSheet.release();
         itemSheet.data = null;
         itemSheet = null;
      }

      if (null != fontLayer) {
         fontLayer.release();
         fontLayer = null;
      }

      // Collection is requested only after every reference above has been dropped.
      System.gc();
   }

   // Starts a screen shake unless a stronger one is still running.
   static void startShake(int length, int ampX, int ampY, int strength) {
      // The first argument becomes both the timer start and the decay divisor, so it must be
      // nonzero. A new shake of equal strength replaces the running one, and a weaker one is
      // dropped while the timer is above zero.
      if (shakeTimer <= 0 || shakeStrength <= strength) {
         shakeLength = length;
         shakeAmpX = ampX;
         shakeAmpY = ampY;
         shakeStrength = strength;
         shakeSign = 1;
         shakeTimer = length;
      }
   }

   // Advances the screen shake, alternating the offset direction each step.
   private static void tickShake(int step) {
      if (fading) {
         return;
      }
      if (busy) {
         return;
      }
      if (shakeTimer > 0) {
         // Shake amplitude is fixed point with 12 fraction bits and decays linearly as the timer
         // runs down. For example, timer 4, strength 8, duration 8 gives (32 << 12) / 8 = 16384,
         // so each offset is shakeAmpX * 4. shakeLength is the divisor, so it must be nonzero.
         int mul = (shakeTimer * shakeStrength << FIXED_SHIFT) / shakeLength;
         translateView((shakeAmpX * mul >> FIXED_SHIFT) * shakeSign, (shakeAmpY * mul >> FIXED_SHIFT) * shakeSign);
         // Flipping the sign each step makes the view jitter to both sides of the origin instead
         // of drifting one way.
         shakeSign = -shakeSign;
         shakeTimer -= step;
         if (shakeTimer <= 0) {
            // Once the timer runs out the view is moved back to the origin. Otherwise the last
            // offset would stay applied.
            translateView(0, 0);
         }
      }
   }

   private static void translateView(int offX, int offY) {
      // Graphics.translate is relative and adds to the current origin, so the previous offset is
      // subtracted to land on the requested absolute offset. For example, going from offset 3 to
      // offset -3 translates by -6.
      graphics.translate(offX - viewOffsetX, offY - viewOffsetY);
      viewOffsetX = offX;
      viewOffsetY = offY;
      playerKart.setClip(0, 0, 360, 360 - graphics.getTranslateY());
      kartEffect.setClip(0, 0, 360, 360 - graphics.getTranslateY());
   }

   private static void resetClip() {
      setClip(0, 0, SCREEN_W, SCREEN_H);
   }

   private static void setClip(int x, int y, int w, int h) {
      // Clip coordinates are taken in translated space, so the view offset is removed to keep the
      // clip fixed on screen while shaking.
      graphics.setClip(x - viewOffsetX, y - viewOffsetY, w, h);
   }

   private static void clipRect(int x, int y, int w, int h) {
      // This works like setClip but intersects with the current clip instead of replacing it.
      graphics.clipRect(x - viewOffsetX, y - viewOffsetY, w, h);
   }

   private static void drawRaceOverlay() {
      // The translation is reset first so the HUD is drawn unshaken. After this, the plain
      // graphics.setClip below matches setClip because the offset is zero.
      translateView(0, 0);
      setClip(0, 0, SCREEN_W, SCREEN_H);
      // A pending transition snaps the shown bar straight to its target, so there is no animation
      // on that frame.
      if (stateEntered) {
         hudRedrawMark = 6;
         barGoal = barSource;
         barValue = barGoal;
         stateEntered = false;
      }

      if (raceLaps == 1 || raceLaps == 2 || tutorialTarget == 1) {
         hudRedrawMark = 6;
      }

      drawHud();
      graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

      for(int i = 0; i < opponentCount; ++i) {
         if (carSprites[i].delay <= 0) {
            placeAndDraw(opponentOverlays[i], 180, 180, false);
         }

         if (opponentOverlays[i].finished && carSprites[i].highlighted) {
            carSprites[i].highlighted = false;
         }
      }

      if (!tutorialMode && playerKart.lap > 0 && playerKart.lap < 4 && battleResult == -1) {
         hudSprite.draw(graphics, 290, GameHandler.stageLabels[trackIndex > 5 ? trackIndex - 6 : trackIndex], 20 + playerKart.lap - 1);
      }

      if (gameState == 35 || gameState == 49) {
         hudSprite.draw(graphics, 45, 295, 8 - playerRankIndex);
      }

      drawClock();
      if (gameState == 35 || gameState == 49) {
         hudSprite.draw(graphics, 40, 325, 0, 0);
         drawNumber(hudSprite, 50, 328, 11, prizeMoney, 39);
      }

      if (!tutorialMode) {
         drawHint();
      }

      if (raceFinished && roadCurveX <= 0) {
         if (battleResult == 1) {
         }

         placeAndDraw(resultBanner, 180, 180, false);
      }

      if (battleResult == -1) {
         drawMessages();
      }

      int scaled = toDisplaySpeed(playerKart.speed);
      // modeSpeedTable[mode][3] is a divisor and must be nonzero. speedCycleTick wraps to 0 once
      // it exceeds timeSlot, so one cycle lasts timeSlot + 1 frames.
      int timeSlot = 16 * scaled / modeSpeedTable[mode][3];
      ++speedCycleTick;
      if (speedCycleTick > timeSlot) {
         speedCycleTick = 0;
      }

      if (gameState == 35 && !raceFinished) {
         hudSprite.draw(graphics, -4, 360, 63);
         if (tutorialMode) {
            uiSprite.draw(graphics, 344, 351, 10);
            if (isKeyPressed(14)) {
               tutorialSkipped = true;
               setStateWithReturn(8, 12);
               loadStep = 0;
               releaseMenuMusic();
               System.gc();
            }
         }
      }

      if (tutorialStep >= 1 && tutorialStep <= 3) {
         hintSprite.draw(graphics, 180, 180, 171 + tutorialStep);
      } else if (tutorialStep >= 4) {
         placeAndDraw(tutorialOverlay, 180, 180, false);
      }

      // hudRedrawMark only lasts one frame. It is set to 6 above and always cleared here.
      hudRedrawMark = 0;
   }

   private static void drawCard(int slot, int col, boolean selected) {
      int lo;
      int hi;
      int x;
      if (selected) {
         lo = -14;
         hi = 14;
         // A selected card always uses the shifted column position and a larger emblem offset of
         // ±14. For example, col 3 gives x = 138, while an unselected col 3 at or below 6 -
         // playerRankIndex gives x = 132.
         x = (col - 1) * 44 + 50;
         hudSprite.draw(graphics, 10 + x, 50, 109);
      } else {
         lo = -9;
         hi = 9;
         if (col > 6 - playerRankIndex) {
            x = (col - 1) * 44 + 50;
            hudSprite.draw(graphics, 10 + x, 50, 110);
         } else {
            x = col * 44;
            hudSprite.draw(graphics, 10 + x, 50, 110);
         }
      }

      racerIconSprite.draw(graphics, 80 + x, 20, slot);
      hudSprite.draw(graphics, 10 + x + lo, 50 + hi, 9 + col - 1);
   }

   private static void drawHud() {
      hudSprite.draw(graphics, 180, 180, 179);
      if (gameState == 35 || gameState == 49) {
         drawCard(13, 6 - playerRankIndex, true);

         for(int i = 0; i < stageRacers[trackIndex].length; ++i) {
            drawCard(13 + stageRacers[trackIndex][i], 6 - Sprite.rankTable[i][2], false);
         }
      }

      // Speed gauge frame: one step per 4 units up to 40, then two fixed top frames.
      int sel = playerKart.speed >> FIXED_SHIFT;
      int frameIdx;
      // Speed is fixed point, so >> 12 gives the whole part. For example, sel 27 gives frame 6,
      // image 120. Negative sel fails the first test and gets frame 11.
      if (sel <= 40 && sel >= 0) {
         frameIdx = sel >> 2;
      } else if (sel <= 65) {
         frameIdx = 11;
      } else {
         frameIdx = 12;
      }

      hudSprite.draw(graphics, 327, 340, 114 + frameIdx);
   }

   private static void drawClock() {
      // The time is drawn only when countdown is at most 1 or segment is 5 or more.
      if (playerKart.lap > 1 && playerKart.segment < 5) {
         if (repaintCount % 3L == 0L) {
            return;
         }
      } else {
         drawTimeDisplay((int)lapTime, hudSprite, 64, 112, 336 + 17, 304, 11, 9, 3);
      }
   }

   // Draws a time in milliseconds as min:sec:ms, right-aligned at baseX.
   private static void drawTimeDisplay(int value, Sprite digits, int color, int frame, int baseX, int baseY, int digitW, int gapA, int gapB) {
      // Value is in milliseconds. For example, 83456 gives min 1, sec 23, ms 456.
      int ms = value % 1000;
      int sec = value / 1000 % 60;
      int min = value / 1000 / 60;
      // Leading zeros are drawn as separate 0 digits, so ms always fills three places and sec and
      // min fill two. For example, 5007 pads ms with two zeros, sec 5 with one zero and min 0 with
      // one zero.
      if (ms < 100) {
         drawNumberAligned(digits, baseX - (digitW << 1), baseY, digitW, 0, color, 1);
         if (ms < 10) {
            drawNumberAligned(digits, baseX - digitW, baseY, digitW, 0, color, 1);
         }
      }

      drawNumberAligned(digits, baseX, baseY, digitW, ms, color, 1);
      digits.draw(graphics, baseX - (digitW << 1) - gapA, baseY, frame);
      if (sec < 10) {
         drawNumberAligned(digits, baseX - (digitW << 2) - 8, baseY, digitW, 0, color, 1);
      }

      drawNumberAligned(digits, baseX - 3 * digitW - 8, baseY, digitW, sec, color, 1);
      digits.draw(graphics, baseX - 5 * digitW - gapB, baseY, frame);
      if (min < 10) {
         drawNumberAligned(digits, baseX - 7 * digitW, baseY, digitW, 0, color, 1);
      }

      drawNumberAligned(digits, baseX - 6 * digitW, baseY, digitW, min, color, 1);
   }

   private static void drawMessages() {
      // Messages are drawn only inside rows 118 to 297.
      graphics.setClip(0, 118, 360, 180);

      for(int i = 0; i < messageAges.length; ++i) {
         // The flag counts frames shown. Values 1 to 59 are drawn and advanced, and anything else
         // clears the slot, so a message lasts 59 frames.
         if (messageAges[i] < 60 && messageAges[i] > 0) {
            // Text containing the marker character gets the first fill colour. All other text gets
            // the second.
            drawOutlinedText(messageTexts[i].indexOf("\u521b") != -1 ? 16711680 : 5177529, 16777215, messageTexts[i], 180, 200 + i * 25, 17);
            ++messageAges[i];
         } else {
            messageAges[i] = 0;
         }
      }
   }

   static void addMessage(int kind) {
      int slot = 0;

      // The first slot with flag 0 is used. When every slot is busy, the last slot is restarted
      // with the new message. If messageAges is empty, nothing happens.
      while(true) {
         while(slot >= messageAges.length) {
            return;
         }

         if (messageAges[slot] != 0) {
            if (slot == messageAges.length - 1) {
               messageAges[slot] = 1;
               formatMessage(kind, slot);
               return;
            }

            ++slot;
         } else {
            messageAges[slot] = 1;
            formatMessage(kind, slot);
            // A message whose text equals the previous slot's text is written but left inactive,
            // so it is never shown. Only the immediately preceding slot is compared. A message that
            // formatMessage cleared (kind 4 with no delay) stays inactive as well.
            if (messageAges[slot] == 0 || slot > 0 && messageTexts[slot].equals(messageTexts[slot - 1])) {
               messageAges[slot] = 0;
            }

            return;
         }
      }
   }

   private static void formatMessage(int kind, int slot) {
      switch(kind) {
         case 0:
            messageTexts[slot] = new StringBuffer().append(racerNames[stageRacers[trackIndex][messageRacer]]).append("\u5230\u8fbe\u7ec8\u70b9").toString();
            return;
         case 1:
            // messageRacer 15 selects the text for an attack on all targets.
            if (messageRacer == 15) {
               Object o = null;
               String s = weaponNames[messageWeapon];
               messageTexts[slot] = new StringBuffer().append("\u4f60\u7528").append(s)
                  .append("\u653b\u51fb\u4e86\u5168\u4f53")
                  .toString();
            } else {
               Object o = null;
               String s;
               (s = weaponNames[messageWeapon]).equals("\u5fc5\u6740\u6280");
               // stageRacers entries index racerNames directly but carSprites with one
               // subtracted. Case 4 below indexes carSprites by messageRacer instead.
               if (carSprites[stageRacers[trackIndex][messageRacer] - 1].guard <= 0) {
                  messageTexts[slot] = new StringBuffer().append(racerNames[stageRacers[trackIndex][messageRacer]]).append("\u88ab\u4f60\u7684").append(weaponNames[messageWeapon])
                     .append("\u51fb\u4e2d\u4e86")
                     .toString();
               } else {
                  messageTexts[slot] = new StringBuffer().append(racerNames[stageRacers[trackIndex][messageRacer]])
                     .append("\u9632\u5fa1\u4e86\u4f60\u7684\u653b\u51fb")
                     .toString();
               }
            }
            break;
         case 2:
            if (playerKart.guard <= 0) {
               messageTexts[slot] = new StringBuffer().append("\u4f60\u88ab").append(racerNames[stageRacers[trackIndex][messageRacer]]).append("\u7684")
                  .append(weaponNames[messageWeapon])
                  .append("\u51fb\u4e2d\u4e86")
                  .toString();
            } else {
               messageTexts[slot] = new StringBuffer().append("\u4f60\u9632\u5fa1\u4e86").append(racerNames[stageRacers[trackIndex][messageRacer]])
                  .append("\u7684\u653b\u51fb")
                  .toString();
            }
            break;
         case 3:
            messageTexts[slot] = new StringBuffer().append(racerNames[stageRacers[trackIndex][messageRacer]]).append("\u5230\u8fbe\u7ec8\u70b9").toString();
            break;
         case 4:
            // When the target's delay is not positive, the slot flag is cleared instead of writing
            // text.
            if (carSprites[messageRacer].delay <= 0) {
               messageAges[slot] = 0;
            } else {
               messageTexts[slot] = new StringBuffer().append(racerNames[stageRacers[trackIndex][messageRacer]]).append("\u88ab").append(racerNames[stageRacers[trackIndex][messageAttacker]])
                  .append("\u9020\u6210\u91cd\u521b!")
                  .toString();
            }
      }
   }

   private static void drawOutlinedText(int fill, int outline, String text, int x, int y, int anchor) {
      graphics.setFont(defaultFont);
      graphics.setColor(outline);
      // The outline is drawn at four one-pixel offsets before the fill, so the fill ends up on
      // top.
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(fill);
      graphics.drawString(text, x, y, anchor);
   }

   // Projects the next 8 track segments ahead of the camera onto the screen.
   private static void projectRoad() {
      int sinVal = 0;
      int doubleHalfW = header[8] << 1;
      int lastScreenX = 0;
      int lastDepth = 0;
      int lastOffZ = 0;
      // sineTable has 2048 steps per turn with 12 fraction bits. Indexing with & 2047 wraps
      // angles, and 512 - a, a quarter turn, reads the cosine.
      int segIdx = cameraSegment;
      int yawAcc = cameraYaw;
      int relY = segmentPitches[segIdx] - cameraPitch;
      int posXCur = -cameraLateral;
      int posZCur = -cameraSegmentPos;
      int camXNeg = -camX;
      // Vertical offset is trackOffset scaled by the cosine of the car's segment pitch. When the
      // camera is on a different segment, a quarter of that segment's cosine is added as well.
      int yOffset = playerKart.trackOffset * sineTable[512 - (segmentPitches[playerKart.segment] - cameraPitch) & 2047] >> FIXED_SHIFT;
      if (playerKart.segment != cameraSegment) {
         yOffset += sineTable[512 - (segmentPitches[cameraSegment] - cameraPitch) & 2047] << 10 >> FIXED_SHIFT;
      }

      int heightCur = camXNeg - (yOffset + camBlend);

      int seg;
      for(seg = 0; seg < 8; ++seg) {
         cellPosA[seg] = 0;
         cellPosC[seg] = 0;
         sliceSpriteCounts[seg] = 0;
         int yawSin = -sineTable[512 - yawAcc & 2047];
         sinVal = sineTable[relY & 2047] * sineTable[yawAcc & 2047] >> FIXED_SHIFT;
         short sval = sineTable[512 - relY & 2047];
         sliceSegments[seg] = segIdx;
         sliceX[seg] = posXCur;
         sliceDepths[seg] = posZCur;
         sliceHeights[seg] = heightCur;
         sliceStepX[seg] = yawSin;
         sliceStepDepth[seg] = sinVal;
         sliceStepHeight[seg] = sval;
         int prevX = posXCur - header[8];
         int prevDepth = posZCur;
         int prevZ = heightCur;
         // Each segment advances the point by a quarter of its direction vector.
         posXCur += yawSin >> 2;
         posZCur += sinVal >> 2;
         heightCur += sval >> 2;
         lastScreenX = posXCur - header[8];
         lastDepth = posZCur;
         lastOffZ = heightCur;
         // A width and scale of 0 mark a segment that lies behind the near plane and was not
         // projected.
         sliceWidths[seg] = 0;
         sliceScales[seg] = 0;
         if (lastDepth >= 500) {
            // Clip the segment start to the near plane at depth 500.
            if (prevDepth < 500) {
               // This is linear interpolation to depth 500. For example, depth 400 to 800 uses the
               // fraction 100 / 400, a quarter of the way. The divisor is positive because
               // lastDepth >= 500 > prevDepth.
               prevX = (lastScreenX - prevX) * (500 - prevDepth) / (lastDepth - prevDepth) + prevX;
               prevZ = (lastOffZ - prevZ) * (500 - prevDepth) / (lastDepth - prevDepth) + prevZ;
               prevDepth = 500;
            }

            // Perspective scale has 12 fraction bits. For example, camY 250 at depth 1000
            // gives 1024, a quarter size.
            int scaleA = (camY << FIXED_SHIFT) / prevDepth;
            int screenY = horizonY - (prevZ * scaleA >> FIXED_SHIFT);
            int screenX = HALF_W + (prevX * scaleA >> FIXED_SHIFT);
            int w;
            if ((w = doubleHalfW * scaleA >> FIXED_SHIFT) < 22) {
               // Widths below 22 are raised to 22 and shifted left by half the growth, so the
               // segment stays centred.
               screenX += w - 22 >> 1;
               w = 22;
            } else if (w > 600) {
               int over = w - 600;
               // Excess width above 600 is split between centring and a share proportional to
               // cameraLateral. header[8] must be nonzero here.
               screenX += (over >> 1) + over * cameraLateral / (header[8] << 1);
               w = 600;
            }

            sliceScreenX[seg] = screenX;
            sliceScreenY[seg] = screenY;
            sliceWidths[seg] = w;
            sliceScales[seg] = scaleA;
         }

         ++segIdx;
         // header[18] is the segment count, and the index wraps to 0 so the track loops.
         if (segIdx >= header[18]) {
            segIdx = 0;
         }

         yawAcc += segmentTurns[segIdx];
         relY = segmentPitches[segIdx] - cameraPitch;
      }

      // After the loop seg is 8, so every cell array needs at least 9 entries. Entry 8 is filled
      // only when the last point is past the near plane and sinVal > 0, and otherwise keeps width
      // and scale 0.
      sliceWidths[seg] = 0;
      sliceScales[seg] = 0;
      if (lastDepth >= 500 && sinVal > 0) {
         int scaleB = (camY << FIXED_SHIFT) / lastDepth;
         int screenYB = horizonY - (lastOffZ * scaleB >> FIXED_SHIFT);
         int screenXB = HALF_W + (lastScreenX * scaleB >> FIXED_SHIFT);
         int widthB = doubleHalfW * scaleB >> FIXED_SHIFT;
         sliceX[seg] = posXCur;
         sliceDepths[seg] = posZCur;
         sliceHeights[seg] = heightCur;
         if (widthB < 22) {
            screenXB += widthB - 22 >> 1;
            widthB = 22;
         }

         sliceScreenX[seg] = screenXB;
         sliceScreenY[seg] = screenYB;
         sliceWidths[seg] = widthB;
         sliceScales[seg] = scaleB;
      }
   }


    /**
     * Draws road slices 0..7 front to back from the ring of rows starting at cameraSegment. Slice s
     * uses entries s and s+1 of sliceScreenX/Y and sliceWidths (left x, screen y, width), so those
     * arrays need at least 9 entries. Two things only shrink as slices are drawn: clipLimitY, so each
     * slice fills rows above those already drawn, and the window fillRegionLeft/Width. Each slice's
     * window and top are saved into sliceClipTops/Lefts/Widths for drawRoadScene.
     */
    private static void drawRoadStrips() {

        int valA = 0;
        int valB = 0;
        int valC = 0;
        int prevBorderLeft = 0;
        int prevBorderRight = 0;
        int prevDrawnLeft = 0;
        int prevDrawnRight = 0;
        int hasPrevData = 0;
        int outerLeftEdge = 0;
        int outerRightEdge = 0;

        int ringIdx = cameraSegment;

        clipLimitY = SCREEN_H;

        int drawTop = SCREEN_H;
        int fillRegionLeft = 0;
        int fillRegionWidth = SCREEN_W;
        int fillRegionRight = SCREEN_W;

        graphics.setColor(0x00FF0000);
        resetClip();

        for (int s = 0; s < 8; s++) {
            boolean edgeHitLeft = false;
            boolean edgeHitRight = false;

            // A zero width at either end skips the slice but still advances ringIdx, so later
            // slices stay aligned with their rows.
            if (sliceWidths[s] == 0 || sliceWidths[s + 1] == 0) {
                if (++ringIdx >= header[18]) {
                    ringIdx = 0;
                }
                continue;
            }

            sliceClipTops[s] = drawTop;
            sliceClipLefts[s] = fillRegionLeft;
            sliceClipWidths[s] = fillRegionWidth;

            valA = sliceScreenX[s];
            valB = sliceScreenY[s];
            valC = sliceWidths[s];
            int w1 = sliceScreenX[s + 1];
            int w4 = sliceScreenY[s + 1];
            int w5 = sliceWidths[s + 1];

            // Bits 2-3 and 4-5 give left and right inset steps, each 0..3.
            int bL = (segmentInsets[ringIdx] >> 2) & 3;
            int bR = segmentInsets[ringIdx] >> 4 & 3;

            int sL1, sL2, wSpanL1, wSpanL2;
            // With no inset the full strip is kept. Insets summing to laneCount or more collapse
            // it to its centre line with zero width.
            if (bL <= 0 && bR <= 0) {

                sL1 = valA;
                sL2 = w1;
                wSpanL1 = valC;
                wSpanL2 = w5;
            } else if (bL + bR >= laneCount) {

                sL1 = valA + (valC >> 1);
                sL2 = w1 + (w5 >> 1);
                wSpanL1 = 0;
                wSpanL2 = 0;
            } else {
                // Otherwise each step removes width / laneCount. Width 120, laneCount 4, bL 1
                // and bR 1 give a 30-pixel unit, so the left edge moves by +30 and the width
                // becomes 60.
                int wUnit1 = valC / laneCount;
                int wUnit2 = w5 / laneCount;
                int scrollAdv_r1 = wUnit1 * bL;
                int scrollAdv_r2 = wUnit2 * bL;
                sL1 = valA + scrollAdv_r1;
                wSpanL1 = valC - (scrollAdv_r1 + wUnit1 * bR);
                sL2 = w1 + scrollAdv_r2;
                wSpanL2 = w5 - (scrollAdv_r2 + wUnit2 * bR);
            }

            // A change in insets breaks edge continuity, so the next edge fill starts again from
            // the screen border.
            if (bL != prevBorderLeft || bR != prevBorderRight) {
                hasPrevData = 0;
            }
            prevBorderLeft = bL;
            prevBorderRight = bR;

            byte b3 = segmentFlags[ringIdx];

            // A slice is drawn only when valB >= 0 and w4 <= SCREEN_H. ringIdx still advances
            // below either way.
            if (valB >= 0 && w4 <= SCREEN_H) {

                int fogAmount = 0;
                int depth = sliceDepths[s];
                if (depth > header[7]) {
                    // Fog runs from 0 at depth header[7] to 256 at depth 8192. With header[7] at
                    // 4096, depth 6144 gives 2048 * 256 / 4096 = 128.
                    fogAmount = (depth - header[7] << 8) / (8192 - header[7]);
                }

                // Top bits 10 (0x80) mark a row whose outer ground is filled from the screen side
                // in to the road edge.
                if ((b3 & 0xc0) == 128) {

                    // Only the first row of a run reads bits 0 and 1, which choose the outer sides
                    // to fill.
                    if (hasPrevData == 0) {
                        outerLeftEdge = (b3 & 1) != 0 ? 1 : 0;
                        outerRightEdge = (b3 & 2) != 0 ? 1 : 0;
                    }

                    int strEdgeColor = (ringIdx & 1) == 0 ? colorPalette[16] : colorPalette[17];
                    strEdgeColor = blendColor(colorPalette[4], strEdgeColor, fogAmount);
                    graphics.setColor(strEdgeColor);
                    int bColorYOffset = clipLimitY;

                    int left, right;

                    if (outerLeftEdge != 0) {

                        if (sL1 < sL2) {
                            left = sL1;
                            right = sL2;
                        } else {
                            left = sL2;
                            right = sL1;
                            // When the near edge lies further right, this slice's saved window
                            // starts at that edge and its right side stays put.
                            if (sL1 > fillRegionLeft) {
                                sliceClipWidths[s] = sliceClipWidths[s] + sliceClipLefts[s] - right;
                                sliceClipLefts[s] = right;
                            }
                        }

                        if (right > fillRegionRight) {
                            right = fillRegionRight;
                        }

                        if (right > fillRegionLeft) {
                            // With no previous row to join, the fill reaches the screen's left
                            // border.
                            if (hasPrevData == 0 || s == 0) {
                                left = 0;
                            }

                            if (left < fillRegionLeft) {
                                left = fillRegionLeft;
                            }

                            // Fills from y 0 down to clipLimitY, then moves the window's left side
                            // to right while keeping its right side fixed.
                            graphics.fillRect(left, 0, right - left, bColorYOffset);
                            fillRegionWidth = fillRegionLeft - right + fillRegionWidth;
                            fillRegionLeft = right;
                        }
                        edgeHitLeft = true;
                    }

                    if (outerRightEdge != 0) {
                        left = sL1 + wSpanL1;
                        right = sL2 + wSpanL2;
                        if (right > left) {
                            // XOR swap, so right holds the smaller x and left the larger.
                            right ^= left;
                            left ^= right;
                            right ^= left;
                            if (right < fillRegionRight) {
                                sliceClipWidths[s] = right - sliceClipLefts[s];
                            }
                        }

                        if (right < fillRegionLeft) {
                            right = fillRegionLeft;
                        }

                        if (right < fillRegionRight) {
                            if (hasPrevData == 0 || s == 0) {
                                // With no previous row to join, the fill reaches the screen's
                                // right border.
                                left = SCREEN_W;
                            }

                            if (left > fillRegionRight) {
                                left = fillRegionRight;
                            }

                            graphics.fillRect(right, 0, left - right, bColorYOffset);
                            // The window now ends at the inner edge of this fill.
                            fillRegionWidth = right - fillRegionLeft;
                        }
                        edgeHitRight = true;
                    }

                    hasPrevData = 1;
                }

                // Recompute the window's right side after either edge fill.
                fillRegionRight = fillRegionLeft + fillRegionWidth;

                // When the far row lies below the near row, nothing is filled. drawTop only drops
                // to valB + 1 and becomes this slice's clip height in sliceClipTops.
                if (valB < w4) {

                    if (valB < drawTop) {
                        drawTop = valB + 1;
                    }
                    sliceClipTops[s] = drawTop;
                } else if (valB >= w4) {

                    int scanY = valB;

                    // Rows at or below clipLimitY are already covered by nearer slices, so
                    // scanning starts just above them.
                    if (valB >= clipLimitY) {
                        scanY = clipLimitY - 1;
                    } else if (scanY >= SCREEN_H) {
                        scanY = -1;
                    }

                    if (w4 < 0) {
                        w4 = 0;
                    }

                    // There must be at least one row and a non-empty saved window.
                    if (scanY >= w4 && sliceClipWidths[s] > 0) {
                        int strColor = (ringIdx & 1) == 0 ? colorPalette[5] : colorPalette[6];
                        int stripColor = blendColor(colorPalette[3], strColor, fogAmount);
                        // Top bits 01 (0x40): the low 4 bits pick an object type whose side panels
                        // follow the road edges.
                        if ((b3 & 0xc0) == 64) {

                            int objType = b3 & 0xf;
                            int objColorIdx = (ringIdx & 1);
                            int actualColor = panelColors[objType][objColorIdx];
                            actualColor = blendColor(colorPalette[4], actualColor, fogAmount);
                            int dist = panelOffsets[objType];
                            int currLineLength = sliceScales[s + 1];
                            // At the start of a run, the outer x of each side is seeded from the
                            // near slice. Bit 0 of panelSides enables the left side and bit 1 the
                            // right.
                            if (hasPrevData == 0) {
                                outerLeftEdge = 0;
                                outerRightEdge = 0;
                                // The offset scales with the slice: dist 200 at scale 2048 gives
                                // 100 pixels.
                                int xAdv1 = (dist * sliceScales[s]) >> FIXED_SHIFT;
                                byte mirrorFlags = panelSides[objType];
                                if ((mirrorFlags & 1) != 0) {
                                    prevDrawnLeft = sL1 - xAdv1;
                                    outerLeftEdge = 1;
                                }
                                if ((mirrorFlags & 2) != 0) {
                                    prevDrawnRight = sL1 + wSpanL1 + xAdv1;
                                    outerRightEdge = 1;
                                }
                                hasPrevData = 1;
                            }
                            int xAdv2 = (dist * currLineLength) >> FIXED_SHIFT;
                            int stripeOffset = 0;
                            if (outerLeftEdge != 0) {
                                int olb = prevDrawnLeft;
                                prevDrawnLeft = sL2 - xAdv2;
                                // Slices are passed 4 pixels inside the road edge. The previous
                                // outer x is carried over so consecutive slices join.
                                fillLeftWedge(olb, prevDrawnLeft, sL1 + 4, sL2 + 4, valB, w4, fillRegionLeft, stripColor, actualColor);
                                edgeHitLeft = true;
                                stripeOffset = Math.max(sL1, sL2);
                            }
                            if (outerRightEdge != 0) {
                                int orb = prevDrawnRight;
                                prevDrawnRight = sL2 + wSpanL2 + xAdv2;
                                fillRightWedge(orb, prevDrawnRight, sL1 + wSpanL1 - 4, sL2 + wSpanL2 - 4, valB, w4, stripeOffset, fillRegionRight, stripColor, actualColor);
                                edgeHitRight = true;
                            }
                        }

                        // Plain ground fill runs from the window side to 4 pixels past the road
                        // edge.
                        if (!edgeHitLeft) {
                            int leftMax = Math.max(sL1, sL2) + 4;
                            int sL2v = Math.min(leftMax, fillRegionRight);
                            if (fillRegionLeft < sL2v) {
                                graphics.setColor(stripColor);
                                graphics.fillRect(fillRegionLeft, w4, sL2v - fillRegionLeft, valB - w4);
                            }
                        }
                        if (!edgeHitRight) {
                            int rightMin = Math.min(sL1 + wSpanL1, sL2 + wSpanL2) - 4;
                            int sL2v = Math.max(rightMin, fillRegionLeft);
                            if (fillRegionRight > sL2v) {
                                graphics.setColor(stripColor);
                                graphics.fillRect(sL2v, w4, fillRegionRight - sL2v, valB - w4);
                            }
                        }

                        // 16.16 fixed-point steps per scanline for the strip's left edge and width
                        int dxL = ((w1 - valA) << FIXED_SHIFT + 4) / (w4 - valB - 1);
                        // The divisor w4 - valB - 1 is at most -1 here, so it is never zero. For
                        // valA 100, w1 140, valB 200 and w4 180, dxL is (40 << 16) / -21, so the
                        // edge moves about 1.9 pixels right per row upward and reaches about 140
                        // after 21 rows.
                        int dxSpan = ((w5 - valC) << FIXED_SHIFT + 4) / (w4 - valB - 1);

                        // Start values are advanced to scanY, which may sit above valB after
                        // clamping.
                        int curXL = (valA << FIXED_SHIFT + 4) + (scanY - valB) * dxL;
                        int curXSpan = (valC << FIXED_SHIFT + 4) + (scanY - valB) * dxSpan;

                        // Collapsed strips draw no road image, and farther slices are then limited
                        // to rows above w4.
                        if ((bL + bR) < laneCount) {

                            // Ring parity alternates between the two image sets.
                            Image[] bg = roadSliceImages[ringIdx & 1];

                            while (scanY >= w4) {

                                int spanW = curXSpan >> 16;
                                // The image is chosen by span width in 8-pixel steps from 22, so
                                // span 62 picks bg[5]. The span must keep the index inside bg.
                                int slice_index = (spanW - 22) >> 3;

                                Image bgImg = bg[slice_index];
                                int width = bgImg.getWidth();
                                // Centres the image on the span. This reads as (width - spanW) >>
                                // 1 because - binds tighter than >>.
                                int bgLeft = (curXL >> 16) - (width - spanW >> 1);
                                // Each inset step trims roadLaneWidths[slice_index] pixels from that
                                // side of the image, matching the narrowed strip.
                                int srcX = roadLaneWidths[slice_index] * bL;
                                int regionLeft = bgLeft + srcX;
                                int regionW = width - (srcX +
                                        roadLaneWidths[slice_index] * bR);

                                // Clips the one-pixel row to this slice's saved window.
                                int diffL = regionLeft - sliceClipLefts[s];
                                if (diffL < 0) {
                                    regionW += diffL;
                                    srcX -= diffL;
                                    regionLeft = sliceClipLefts[s];
                                }

                                int diffR = sliceClipLefts[s] + sliceClipWidths[s] -
                                        (regionLeft + regionW);
                                if (diffR < 0) {
                                    regionW += diffR;
                                }

                                if (regionW > 0) {
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, and transform 0
                                    // applies none.
                                    graphics.drawRegion(bg[slice_index],
                                            srcX, 0, regionW, 1,
                                            0, regionLeft, scanY, 20);
                                }
                                curXL -= dxL;
                                scanY--;
                                curXSpan -= dxSpan;
                            }
                            // Farther slices may draw only above the rows just filled.
                            clipLimitY = scanY + 1;
                        } else {
                            clipLimitY = w4;
                        }
                    }
                }
            }

            if (++ringIdx >= header[18]) {
                ringIdx = 0;
            }

            // Bit 0x20 ends the current run, so the next row re-reads its edge flags.
            if ((b3 & 0x20) != 0) {
                hasPrevData = 0;
            }
        }

        // Slot 8 keeps the window that is left after the farthest slice.
        sliceClipLefts[8] = fillRegionLeft;
        sliceClipWidths[8] = fillRegionWidth;
    }

    /**
     * Advances the player and opponents by frameInterval, ranks them, runs contacts and
     * collisions, then eases the camera state toward the player.
     */
    private static void updateCamera(int frameInterval) {

        playerKart.updatePlayer(frameInterval);
        playerKart.move(frameInterval);

        for (int j = 0; j < opponentCount; j++) {
            carSprites[j].updateOpponent(frameInterval);
            carSprites[j].move(frameInterval);
        }

        // When trackIndex is above 7 the last two entries are -1 and carSprites[3] and [4] are
        // never read. Otherwise carSprites needs at least five entries.
        int[] playerRank = new int[6];
        playerRank[0] = playerKart.progress;
        playerRank[1] = carSprites[0].progress;
        playerRank[2] = carSprites[1].progress;
        playerRank[3] = carSprites[2].progress;
        playerRank[4] = ((trackIndex > 7) ? -1 : carSprites[3].progress);
        playerRank[5] = ((trackIndex > 7) ? -1 : carSprites[4].progress);

        if (!raceFinished) {

            // After the ascending sort the index is the rank, with 0 for the lowest progress.
            // Equal progress values share the first matching index. Ranks are refreshed only while
            // raceFinished is false.
            sortAscending(playerRank);

            for (int j = 0; j < opponentCount; j++) {
                for (int k = 0; k < playerRank.length; k++) {
                    if (playerRank[k] == carSprites[j].progress) {
                        Sprite.rankTable[j][2] = k;
                        break;
                    }
                }
            }
            for (int j = 0; j < playerRank.length; j++) {
                if (playerRank[j] == playerKart.progress) {
                    playerRankIndex = j;
                    break;
                }
            }
        }

        for (int j = 0; j < 32; j++) {
            trackObjects[j].update();
        }
        playerKart.checkContacts();

        // Contacts and collisions stop once the player has finished. Each opponent pair is tested
        // both ways.
        if (!playerKart.finished) {

            for (int j = 0; j < 32; j++) {
                if (trackObjects[j].active) {
                    trackObjects[j].resetContacts();
                    for (int k = 0; k < opponentCount; k++) {
                        if (carSprites[k].active) {
                            trackObjects[j].collide(carSprites[k]);
                        }
                    }
                }
            }

            for (int j = 0; j < opponentCount; j++) {
                if (carSprites[j].active) {
                    carSprites[j].checkContacts();
                    carSprites[j].resetContacts();
                    for (int k = 0; k < opponentCount; k++) {
                        if (k != j) {
                            carSprites[j].collide(carSprites[k]);
                        }
                    }
                }
            }
        }

        horizonY = 180 + (bgY >> 1);
        camBlend = 0;
        // clamp(frameInterval * 5, 0, 4096) is a 12-bit fraction of the gap closed per call.
        // frameInterval 100 closes about 12%, and 820 or more jumps straight to laneTarget.
        smoothLane += Math.min(Math.max(frameInterval * 5, 0), 4096) * (playerKart.laneTarget - smoothLane) >> FIXED_SHIFT;

        cameraSegment = playerKart.segment;
        // The camera sits 740 + cameraBackOffset units behind the player in 1024-unit segments. A
        // negative result borrows from the previous segment, wrapping at header[18].
        cameraSegmentPos = playerKart.segmentPos - (740 + cameraBackOffset);
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += header[18];
            }
            cameraYaw = (-(segmentTurns[playerKart.segment] * playerKart.segmentPos) >> 10) + cameraYawOffset;
            cameraLateral = playerKart.elevation;
            // sineTable indices wrap at 2048 entries. The mask applies after the subtraction
            // because - binds tighter than &.
            cameraLateral -= (sineTable[512 - cameraYaw & 2047] << 10) >> FIXED_SHIFT;
            cameraLateral -= (sineTable[512 - (cameraYaw + segmentTurns[playerKart.segment]) &
                    2047] * playerKart.segmentPos) >> FIXED_SHIFT;
        } else {
            cameraYaw = (segmentTurns[playerKart.segment] * (1024 - playerKart.segmentPos) >> 10) +
                    cameraYawOffset;
            cameraLateral = playerKart.elevation -
                    (sineTable[512 - cameraYaw & 2047] * playerKart.segmentPos >> FIXED_SHIFT);
        }
        if (!fading) {
            cameraLateral += camBlend;
        }

        // Same easing as smoothLane, at 3 per frame unit, toward segmentPitches of the camera's segment.
        int deltaCounterT = Math.min(Math.max(frameInterval * 3, 0), 4096) * (segmentPitches[cameraSegment] -
                cameraPitch) >> FIXED_SHIFT;
        cameraPitch += deltaCounterT;
        int angle = cameraBaseAngle +
                (segmentTurns[playerKart.segment] * playerKart.segmentPos >> 10);
        // The scrolled angle is masked to 0..2047 and scaled to 0..359 pixels, so 1024 maps to
        // 180. A larger header[23] or header[24] divides the angle more, and that layer moves
        // less.
        skyScrollX = (((angle << 7) / (header[23] + 40) -
                (cameraYawOffset << 7) / (header[23] + 10) &
                2047) * 360) >> 11;
        horizonScrollX = (((angle << 7) / (header[24] + 40) -
                (cameraYawOffset << 7) / (header[24] + 10) &
                2047) * 360) >> 11;

        tickShake(frameInterval);
    }

    /**
     * Draws scenery back to front (s = 7 down to 0). Each slice is clipped to the window and top
     * saved by drawRoadStrips, so nearer slices paint over farther ones.
     */
    private static void drawRoadScene() {
        int prevDrawnRight1 = 0;
        int prevDrawnLeft = 0;
        roadCurveX = (sliceX[3] - sliceX[0]) / 10;
        int prevFillTop = 0;
        boolean hasFrontData = false;
        for (int s = 7; s >= 0; s--) {
            resetClip();
            clipRect(sliceClipLefts[s] + viewOffsetX, 0,
                    sliceClipWidths[s], sliceClipTops[s]);
            int curRowIndex = sliceSegments[s];
            int curSliceRight = sliceX[s];

            int curSlicePitchX = sliceDepths[s];
            int curSliceYPos = sliceHeights[s];
            int curSliceScale = sliceScales[s];
            int fogAmount = 0;
            // Same fog ramp as in drawRoadStrips.
            if (curSlicePitchX > header[7]) {
                fogAmount = (curSlicePitchX - header[7] << 8) / (8192 - header[7]);
            }

            int cons_bSlice = segmentFlags[curRowIndex];
            // Top bits 11 (0xC0) mark band rows. Consecutive marked slices are joined by bands,
            // and slice 0 spans the whole width from y 0.
            if (cons_bSlice != 0 && (cons_bSlice & 0xC0) == 192) {

                int leftEdge2;
                int rightEdge2;
                int curFillTop;
                if (s == 0) {
                    leftEdge2 = 0;
                    rightEdge2 = 360;
                    curFillTop = 0;
                } else {
                    leftEdge2 = sliceScreenX[s];
                    rightEdge2 = leftEdge2 + sliceWidths[s];

                    // Projection used throughout: x = HALF_W + (worldX * scale >> 12) and y =
                    // horizonY - (worldY * scale >> 12). worldX 400 at scale 2048 lands at x 380.
                    curFillTop = horizonY - (((curSliceYPos + header[10]) * curSliceScale) >> FIXED_SHIFT);
                }

                // Joins this slice to the previously drawn, farther one. An upper fill runs
                // between their tops, and lower fills run between their left edges and between
                // their right edges.
                if (hasFrontData) {

                    int colorBotOdd, colorTopOdd;
                    if ((curRowIndex & 1) == 0) {
                        colorBotOdd = colorPalette[11];
                        colorTopOdd = colorPalette[13];
                    } else {
                        colorBotOdd = colorPalette[12];
                        colorTopOdd = colorPalette[14];
                    }

                    if (fogAmount > 0) {
                        colorBotOdd = blendColor(colorPalette[4], colorBotOdd,
                                fogAmount);
                        colorTopOdd = blendColor(colorPalette[4], colorTopOdd,
                                fogAmount);
                    }

                    int prevCurSliceYPos = sliceScreenY[s + 1];
                    graphics.setColor(colorTopOdd);
                    fillClippedRect(leftEdge2, curFillTop, rightEdge2 -
                            leftEdge2, prevFillTop - curFillTop);

                    graphics.setColor(colorBotOdd);
                    fillClippedRect(leftEdge2, prevFillTop, prevDrawnRight1 -
                            leftEdge2, prevCurSliceYPos - prevFillTop);
                    fillClippedRect(prevDrawnLeft, prevFillTop, rightEdge2 -
                            prevDrawnLeft, prevCurSliceYPos - prevFillTop);
                }

                prevDrawnRight1 = leftEdge2;
                prevDrawnLeft = rightEdge2;
                prevFillTop = curFillTop;
                hasFrontData = true;

                // Bit 0x10 adds side columns and a top band. A road width of 200 with header[12]
                // at 256 gives columns 50 wide. Their height is scaled by header[11] / header[10].
                // It also ends the run, so the next marked slice starts fresh.
                if ((cons_bSlice & 0x10) != 0) {
                    int widthLeft = ((rightEdge2 - leftEdge2) * header[12]) >> 10;
                    int curFillBottom = sliceScreenY[s];
                    int height = (curFillBottom - curFillTop) * header[11];
                    int prevCurSliceHeight = height / header[10];
                    int curFillTop1 = curFillTop - prevCurSliceHeight;
                    int wallColor = colorPalette[15];
                    if (fogAmount > 0) {
                        wallColor = blendColor(colorPalette[4], wallColor,
                                fogAmount);
                    }

                    graphics.setColor(wallColor);
                    fillClippedRect(leftEdge2 - widthLeft, curFillTop1,
                            widthLeft, curFillBottom - curFillTop1);
                    fillClippedRect(rightEdge2, curFillTop1, widthLeft,
                            curFillBottom - curFillTop1);
                    fillClippedRect(leftEdge2, curFillTop1, rightEdge2 -
                            leftEdge2, curFillTop - curFillTop1);
                    hasFrontData = false;
                }
            }

            // 0xFFFF marks no object. The high bit mirrors the object, and the low 15 bits index
            // objectPartCounts and objectParts.
            short cons_sSlice = segmentObjects[curRowIndex];
            int consideredLOD = cons_sSlice & '\uffff';
            // Only slices deeper than 500, and never slice 0, draw objects.
            if (consideredLOD != 65535 && curSlicePitchX > 500 && s != 0 && s < 15) {

                int mirrored = (cons_sSlice & 32768) != 0 ? 1 : 0;
                int curSliceObjectIndexW = cons_sSlice & 32767;
                int curColor = 0;
                // Parts run in order. Opcode 0 sets the colour for the shapes that follow, so a
                // shape before any colour part draws in 0.
                for (int partIdx = 0; partIdx < objectPartCounts[curSliceObjectIndexW]; partIdx++) {

                    short[] bounds = objectParts[curSliceObjectIndexW][partIdx];
                    if (bounds[0] == 0) {

                        // Red, green and blue come from bounds[1..3], so (1, 2, 3) gives 0x010203.
                        curColor = bounds[3] + (bounds[2] << 8) +
                                (bounds[1] << 16);
                        if (fogAmount != 0) {
                            curColor = blendColor(colorPalette[4], curColor,
                                    fogAmount);
                        }
                    } else if (bounds[0] == 1) {

                        int right, left;
                        // Mirroring negates the x offset and extends the rectangle leftwards.
                        if (mirrored != 0) {
                            right = -bounds[1] + curSliceRight;
                            left = right - bounds[3];
                        } else {
                            left = bounds[1] + curSliceRight;
                            right = left + bounds[3];
                        }
                        int top = bounds[2] + curSliceYPos;
                        int btmWdt = top + bounds[4];
                        int leftX = HALF_W + ((left * curSliceScale) >> FIXED_SHIFT);
                        int rightX = HALF_W + ((right *
                                curSliceScale) >> FIXED_SHIFT);
                        int btmHi = horizonY -
                                ((btmWdt * curSliceScale) >> FIXED_SHIFT);
                        int topWhi = horizonY -
                                ((top * curSliceScale) >> FIXED_SHIFT);
                        graphics.setColor(curColor);
                        fillClippedRect(leftX, btmHi, rightX - leftX, topWhi -
                                btmHi);
                    } else if (bounds[0] == 2) {
                        // Each vertex packs a slice offset in bits 14-15, sign-extended from the
                        // short, and a height in the low 13 bits. A vertex past slice 7 or with
                        // zero scale skips only this part.
                        int slice1 = s + (bounds[2] >> 14);
                        int slice2 = s + (bounds[4] >> 14);
                        int slice3 = s + (bounds[6] >> 14);
                        if (slice1 >= 8 || slice2 >= 8 || slice3 >= 8) {
                            continue;
                        }
                        int scale1 = sliceScales[slice1];
                        int scale2 = sliceScales[slice2];
                        int scale3 = sliceScales[slice3];
                        if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
                            continue;
                        }
                        int y1 = sliceHeights[slice1] + (bounds[2] & 8191);
                        int y2 = sliceHeights[slice2] +
                                (bounds[4] & 8191);
                        int y3 = sliceHeights[slice3] +
                                (bounds[6] & 8191);
                        int x1, x2, x3;
                        if (mirrored != 0) {
                            x1 = (-bounds[1]) + sliceX[slice1];
                            x2 = (-bounds[3]) + sliceX[slice2];
                            x3 = (-bounds[5]) + sliceX[slice3];
                        } else {
                            x1 = bounds[1] + sliceX[slice1];
                            x2 = bounds[3] + sliceX[slice2];
                            x3 = bounds[5] + sliceX[slice3];
                        }
                        x1 = HALF_W +
                                ((x1 * scale1) >> FIXED_SHIFT);
                        x2 = HALF_W +
                                ((x2 * scale2) >> FIXED_SHIFT);
                        x3 = HALF_W +
                                ((x3 * scale3) >> FIXED_SHIFT);
                        y1 = horizonY -
                                ((y1 * scale1) >> FIXED_SHIFT);
                        y2 = horizonY -
                                ((y2 * scale2) >> FIXED_SHIFT);
                        y3 = horizonY -
                                ((y3 * scale3) >> FIXED_SHIFT);
                        graphics.setColor(curColor);
                        fillTriangle(x1, y1, x2, y2, x3, y3);
                    } else if (bounds[0] == 3) {

                        // Lines use the same packing but accept slice 8.
                        int slice1 = s + (bounds[2] >> 14);
                        int slice2 = s + (bounds[4] >> 14);
                        if (slice1 > 8 || slice2 > 8) {
                            continue;
                        }
                        int scale1 = sliceScales[slice1];
                        int scale2 = sliceScales[slice2];
                        if (scale1 == 0 || scale2 == 0) {
                            continue;
                        }
                        int y1 = sliceHeights[slice1] + (bounds[2] & 8191);
                        int y2 = sliceHeights[slice2] + (bounds[4] & 8191);
                        int x1, x2;
                        if (mirrored != 0) {
                            x1 = -bounds[1] + sliceX[slice1];
                            x2 = -bounds[3] +
                                    sliceX[slice2];
                        } else {
                            x1 = bounds[1] + sliceX[slice1];
                            x2 = bounds[3] +
                                    sliceX[slice2];
                        }
                        x1 = HALF_W + ((x1 * scale1) >> (
                                FIXED_SHIFT));
                        x2 = HALF_W + ((x2 * scale2) >> (
                                FIXED_SHIFT));
                        y1 = horizonY -
                                ((y1 * scale1) >> FIXED_SHIFT);
                        y2 = horizonY -
                                ((y2 * scale2) >> FIXED_SHIFT);
                        graphics.setColor(curColor);
                        graphics.drawLine(x1, y1, x2, y2);
                    }
                }
            }

            cons_sSlice = segmentBlocks[curRowIndex];
            // The block needs slice s + 1, so slice 7 draws none; its sprites are still drawn.
            if (cons_sSlice != -1 && curSlicePitchX > 500 && s < 7) {
                int consideredLOD2 = cons_sSlice & '\uffff';

                int mirrored = (consideredLOD2 & 32768) != 0 ? 1 : 0;
                int curSliceObjectIndexN = consideredLOD2 & 32767;

                // The block sits header[8] + header[13] from the row's x, and mirroring reflects
                // its whole span. Offset 100 and width 40 give 100..140, or -140..-100 when
                // mirrored.
                int l_off = (header[8] + header[13]);
                int l_w = blockWidths[curSliceObjectIndexN];
                if (mirrored != 0) {
                    l_off = -l_off - l_w;
                }
                int r_off = l_off + l_w;
                int x0 = l_off + curSliceRight;
                int x1 = r_off + curSliceRight;
                int y0 = curSliceYPos + blockHeights[curSliceObjectIndexN];
                int y1 = curSliceYPos;
                int x0_screen = (HALF_W +
                        ((x0 * curSliceScale) >> FIXED_SHIFT));
                int x1_screen = (HALF_W +
                        ((x1 * curSliceScale) >> (
                                FIXED_SHIFT)));
                int y0_screen = horizonY -
                        ((y0 * curSliceScale) >> FIXED_SHIFT);
                int y1_screen = horizonY -
                        ((y1 * curSliceScale) >> FIXED_SHIFT);
                int nextScale = sliceScales[s + 1];
                int nextY = sliceHeights[s + 1];
                int y0_cross = horizonY -
                        ((nextY + blockHeights[curSliceObjectIndexN]) *
                                nextScale >> FIXED_SHIFT);
                int y1_cross = horizonY -
                        (nextY * nextScale >> FIXED_SHIFT);

                // The front face is blockColors[] blended with 0 by header[25].
                int curBlockColor = blendColor(blockColors[curSliceObjectIndexN], 0,
                        header[25]);
                if (fogAmount != 0) {
                    curBlockColor = blendColor(colorPalette[4],
                            curBlockColor, fogAmount);
                }

                graphics.setColor(curBlockColor);

                fillClippedRect(x0_screen, y0_screen, x1_screen - x0_screen,
                        y1_screen - y0_screen);

                int x1_cross = (HALF_W +
                        ((sliceX[s + 1] + r_off) *
                                nextScale >> FIXED_SHIFT));
                int x0_cross = (HALF_W +
                        ((sliceX[s + 1] + l_off) *
                                nextScale >> FIXED_SHIFT));

                // If the right edge at the next slice projects further right, the right face shows
                // and is blended with white by header[27]. Otherwise the left face shows and is
                // blended with 0 by header[26]. Each face is drawn as two triangles.
                if (x1_cross > x1_screen) {
                    curBlockColor = blendColor(blockColors[curSliceObjectIndexN],
                            16777215, header[27]);
                    if (fogAmount != 0) {
                        curBlockColor = blendColor(colorPalette[4],
                                curBlockColor, fogAmount);
                    }
                    graphics.setColor(curBlockColor);

                    fillTriangle(x1_screen, y0_screen, x1_cross, y0_cross,
                            x1_screen, y1_screen);

                    fillTriangle(x1_cross, y0_cross, x1_screen, y1_screen,
                            x1_cross, y1_cross);
                } else {
                    curBlockColor = blendColor(blockColors[curSliceObjectIndexN], 0,
                            header[26]);
                    if (fogAmount != 0) {
                        curBlockColor = blendColor(colorPalette[4],
                                curBlockColor, fogAmount);
                    }
                    graphics.setColor(curBlockColor);

                    fillTriangle(x0_cross, y0_cross, x0_screen, y0_screen,
                            x0_cross, y1_cross);
                    fillTriangle(x0_screen, y0_screen, x0_cross, y1_cross,
                            x0_screen, y1_screen);
                }
            }

            cons_sSlice = enemyIds[curRowIndex];
            if (cons_sSlice >= 0 && curSlicePitchX > 500) {
                Math.min(4096, (740 +
                        cameraBackOffset << FIXED_SHIFT) /
                        curSlicePitchX);
            }

            if (s <= 12) {

                // This slice's sprites are drawn last, inside the same clip, so they cover its
                // scenery.
                Sprite[] spr = sliceSprites[s];
                short curCellMovCount = sliceSpriteCounts[s];
                for (int scl = 0; scl < curCellMovCount; scl++) {
                    spr[scl].draw(graphics);
                }
            }
        }
        resetClip();
    }


	// Fills the area left of a slanted edge running from (x0, bottomY) to (x1, topY).
	private static void fillLeftWedge(int x0, int x1, int edgeA, int edgeB, int bottomY, int topY, int minX,
			int outerColor, int innerColor) {
		int tipY = bottomY;
		int cornerX;
		int cornerY;
		int farX;
		if (x1 > x0) {
			if (x0 < minX) {
				// When x0 is clipped to minX, the triangle's bottom tip moves up to where the edge
				// crosses minX. Example: topY 100, bottomY 200, x1 50, x0 -50, minX 0 gives tipY
				// 151.
				tipY = topY + (bottomY - topY) * (minX - x1) / (x0 - x1) + 1;
				x0 = minX;
			}
			cornerX = x0;
			cornerY = topY;
			farX = x1;
		} else {
			if (x1 < minX) {
				x1 = minX;
			}
			cornerX = x1;
			cornerY = bottomY;
			farX = x0;
		}
		int edge;
		// Nothing is drawn unless the farther edge reaches right of minX.
		if ((edge = Math.max(edgeA, edgeB)) > minX) {
			if (edge > farX) {
				graphics.setColor(outerColor);
				graphics.fillRect(cornerX, topY, edge - cornerX, bottomY - topY);
			}
			graphics.setColor(innerColor);
			if (farX > minX) {
				graphics.fillTriangle(x0, tipY, x1, topY, cornerX, cornerY);
			}
			if (cornerX > minX) {
				graphics.fillRect(minX, topY, cornerX - minX, bottomY - topY);
			}
		}
	}

	// Fills the area right of a slanted edge running from (x0, bottomY) to (x1, topY).
	private static void fillRightWedge(int x0, int x1, int edgeA, int edgeB, int bottomY, int topY, int minX,
			int maxX, int outerColor, int innerColor) {
		int tipY = bottomY;
		int cornerX;
		int nearX;
		int cornerY;
		if (x1 < x0) {
			if (x0 > maxX) {
				// Mirror of the left case. Example: topY 100, bottomY 200, x1 300, x0 400, maxX
				// 360 gives tipY 161.
				tipY = topY + (bottomY - topY) * (maxX - x1) / (x0 - x1) + 1;
				x0 = maxX;
			}
			cornerX = x0;
			nearX = x1;
			cornerY = topY;
		} else {
			if (x1 > maxX) {
				x1 = maxX;
			}
			cornerX = x1;
			nearX = x0;
			cornerY = bottomY;
		}
		int edge;
		if ((edge = Math.min(edgeA, edgeB)) < maxX) {
			if (edge < nearX) {
				graphics.setColor(outerColor);
				// The outer band is clamped so it never starts left of minX.
				if (edge < minX) {
					edge = minX;
				}
				graphics.fillRect(edge, topY, cornerX - edge, bottomY - topY);
			}
			graphics.setColor(innerColor);
			if (nearX < maxX) {
				graphics.fillTriangle(x0, tipY, x1, topY, cornerX, cornerY);
			}
			if (cornerX < maxX) {
				graphics.fillRect(cornerX, topY, maxX - cornerX, bottomY - topY);
			}
		}
	}

	private static void drawBackground() {
		int skyX = GameCanvas.skyScrollX;
		int hillsX = GameCanvas.horizonScrollX;
		fillColorRect(colorPalette[trackIndex], 0, 0, 360, clipLimitY);
		graphics.drawImage(skyImage, skyX, 0, Graphics.TOP | Graphics.LEFT);
		// A second copy one view width (360) to the left covers the strip left open when the
		// offset is positive.
		graphics.drawImage(skyImage, skyX - SCREEN_W, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(horizonImage, hillsX, clipLimitY, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(horizonImage, hillsX - SCREEN_W, clipLimitY, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Sprites are queued into segment lists by add before drawRoadScene is called.
	 */
	private static void drawScene() {
		projectRoad();
		resetClip();
		drawRoadStrips();
		drawBackground();
		if (!hideTrackObjects) {
			for (int n = 0; n < 32; n++) {
				queueSprite(trackObjects[n]);
			}
		}
		for (int n = 0; n < opponentCount; n++) {
			if (carSprites[n].action >= 0) {
				queueSprite(carSprites[n]);
			}
		}
		queueSprite(playerKart);
		drawRoadScene();
		if (playerKart.boosting || playerKart.level > 1) {
			resetClip();
			clipRect(1, 1, 358, 358);
			for (int ray = 0; ray < 5; ray++) {
				// Reads the cosine as sin[512 - a], since 512 is a quarter of the 0x800 steps; the
				// mask wraps negative indices. The << 4 turns 1/256 units into 1/4096, which the
				// >> 12 below undoes.
				int dirX = sineTable[512 - boostRays[ray][0] & 0x7ff] << 4;
				int dirY = sineTable[boostRays[ray][0] & 0x7ff] << 4;
				int length = (60 - bgY + boostRays[ray][1]) / 10;
				if (boostRays[ray][0] >= 624 && boostRays[ray][0] <= 1416) {
					graphics.setColor(colorPalette[7]);
				} else {
					graphics.setColor(colorPalette[8]);
				}
				graphics.drawLine(180 + (dirX * 20 >> FIXED_SHIFT), 190 + bgY + (dirY * 20 >> FIXED_SHIFT),
						180 + roadCurveX + (dirX * length >> FIXED_SHIFT), 190 + bgY + (dirY * length >> FIXED_SHIFT));
			}
			drawEffects();
			if (playerKart.level > 2) {
				// Cycles through the 8 spark frames, changing every second tick.
				int frame = animTick >> 1 & 7;
				int[] points = sparkFrameLists[frame];
				for (int p = 0; p < points.length; p++) {
					// sparkCoords is stored in triples: x, y, and the distance of the end point
					// above the bottom edge.
					int base = points[p] * 3;
					int startX = sparkCoords[base] + playerKart.offsetX - playerKart.rows * 15;
					int startY = sparkCoords[base + 1] + playerKart.offsetY;
					int endY = 360 - sparkCoords[base + 2];
					int endX;
					// A spark starting on the horizon row would divide by zero in the projection,
					// so it is drawn vertically.
					if (startY == 125) {
						endX = startX;
					} else {
						// project the spark toward the vanishing point at (180, 125)
						endX = 180 - ((180 - startX << FIXED_SHIFT) / (125 - startY) * (125 - endY) >> FIXED_SHIFT);
					}
					graphics.setColor(14600869);
					graphics.drawLine(startX, startY, endX, endY);
				}
			}
		}
		// Per-track nudge of the lap image: v0 moves it on y, v1 on x.
		int v0 = -13, v1 = 0;

		if (trackIndex == 2) {
			v1 += 4;
			v0++;
		} else if (trackIndex == 3) {
			v1--;
			v0 -= 2;
		} else if (trackIndex == 5) {
			v0 += 2;
		}

		if (!tutorialMode && gameState == 35 && playerKart.lap != 0 && battleResult == -1) {
			graphics.drawImage(hudImage, 270 + v1, 100 + v0, Graphics.TOP | Graphics.LEFT);
			for (int n = 0; n < opponentCount; n++) {
				if (carSprites[n].active) {
					// Cars use marker indices from 1 up; 0 is kept for playerKart.
					updateMapMarker(carSprites[n], n + 1);
				}
			}
			updateMapMarker(playerKart, 0);
		}

		drawPopups();
		if (gameState == 35 && !raceFinished && battleResult == -1) {
			drawItemBar();
		}
	}

	/** The boost flame from /efa behind the player's kart while it boosts. */
	private static void drawEffects() {
		if (playerKart.boosting) {
			boostFlame.draw(graphics, 180 + playerKart.offsetX, 300 + playerKart.offsetY, animTick >> 1 & 3);
		}
	}

	private static void drawPopups() {
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		graphics.setColor(268435455);

		if (!popupsHidden) {
			if (playerKart.pendingItem != -1 && !pickupPopup.finished) {
				placeAndDraw(pickupPopup, 180, 216, true);
			}
			if (pickupPopup.finished) {
				// The break reveals at most one slot per frame and moves the selection back to
				// slot 0.
				for (int n = 0; n < itemSlotCount; n++) {
					if (itemBar[n] != 0 && !slotShown[n]) {
						slotShown[n] = true;
						selectedItemSlot = 0;
						break;
					}
				}
			}
		}

		// The close popup is only shown once the exit popup has finished; pendingPopupId clears when
		// it is done.
		if (pendingPopupId != -1 && !popupsHidden && pickupPopup.finished) {
			placeAndDraw(pickupPopup2, 180, 216, true);
			if (pickupPopup2.finished) {
				pendingPopupId = -1;
			}
		}
	}

	private static void drawItemBar() {
		itemIconSprite.draw(graphics, 180, 180, 70);
		for (int n = 0; n < itemBar.length; n++) {
			if (n >= itemSlotCount)
				itemIconSprite.draw(graphics, 30, 61 + (itemBar.length - n) * 39, 72);
			else
				itemIconSprite.draw(graphics, 30, 61 + (itemBar.length - n) * 39, 71, 7);
		}

		for (int n = 0; n < itemSlotCount; n++) {
			graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
			if (!slotShown[n])
				continue;

			if (!tutorialMode)
				showItemHint(n);

			// This runs after showItemHint, so a slot holding 7 gets the hint for 8 on the next
			// frame.
			if (itemBar[n] == 7)
				itemBar[n] = 8;

			// For selectedRacer 2, 3 and 4, item 15 uses frame 39 instead of 20 + 15.
			if (selectedRacer != 2 && selectedRacer != 4 && selectedRacer != 3 || itemBar[n] != 15) {
				itemIconSprite.draw(graphics, 30, 185 - n * 39, 20 + itemBar[n]);
			} else {
				itemIconSprite.draw(graphics, 30, 185 - n * 39, 39);
			}
		}

		// selectedItemSlot must be -1 or a valid index into itemBar.
		if (selectedItemSlot != -1 && itemBar[selectedItemSlot] != 0) {
			placeAndDraw(arrowSprite, 30, 185 - selectedItemSlot * 39, false);
			if ((shownHints & 0x100000) == 0 && hintSprite.action != 1) {
				hintSprite.setAction(1);
			}
		}

		// Once the exit popup is done and slot 0 is still hidden, the pending item is dropped.
		if (pickupPopup.finished && !slotShown[0]) {
			playerKart.pendingItem = -1;
		}
	}

	private static void updateMapMarker(Sprite piece, int index) {
		// Track indices above 7 reuse the layouts of 0 onward (8 maps to 0). Only layouts 0 to 5
		// give a direction; any other returns 0, and no marker is drawn.
		switch (mapMarkerDirection(trackIndex > 7 ? trackIndex - 7 - 1 : trackIndex, piece)) {
		case 1:
			drawMapMarker(piece, index, -1, 0);
			return;
		case 2:
			drawMapMarker(piece, index, 1, 0);
			return;
		case 3:
			drawMapMarker(piece, index, 0, 1);
			return;
		case 4:
			drawMapMarker(piece, index, 0, -1);
			return;
		case 5:
			drawMapMarker(piece, index, -1, 1);
			return;
		case 6:
			drawMapMarker(piece, index, 1, -1);
			return;
		case 7:
			drawMapMarker(piece, index, 1, 1);
			return;
		case 8:
			drawMapMarker(piece, index, -1, -1);
			break;
		default:
			break;
		}
	}

	// Direction of the minimap marker for a piece, from its position along the given track.
	private static int mapMarkerDirection(int track, Sprite piece) {
		int direction = 0;
		switch (track) {
		case 0:
			if (piece.segment < 35 && piece.segment >= 0 || piece.segment < 193 && piece.segment >= 178) {
				return 1;
			}
			if (piece.segment < 117 && piece.segment >= 88 || piece.segment < 153 && piece.segment >= 138) {
				return 2;
			}
			if (piece.segment < 78 && piece.segment >= 35) {
				return 3;
			}
			if (piece.segment < 138 && piece.segment >= 130 || piece.segment < 167 && piece.segment >= 153) {
				return 4;
			}
			if (piece.segment < 130 && piece.segment >= 117) {
				return 6;
			}
			if (piece.segment < 88 && piece.segment >= 78) {
				return 7;
			}
			if (piece.segment < 200 && piece.segment >= 193 || piece.segment < 178 && piece.segment >= 167) {
				break;
			}
			return direction;
		case 1:
			if (piece.segment < 47 && piece.segment >= 0) {
				return 1;
			}
			if (piece.segment < 111 && piece.segment >= 89 || piece.segment < 129 && piece.segment >= 121) {
				return 2;
			}
			if (piece.segment < 51 && piece.segment >= 47 || piece.segment < 89 && piece.segment >= 82
					|| piece.segment < 148 && piece.segment >= 129) {
				return 3;
			}
			if (piece.segment < 121 && piece.segment >= 114 || piece.segment < 181 && piece.segment >= 170) {
				return 4;
			}
			if (piece.segment < 63 && piece.segment >= 51 || piece.segment < 82 && piece.segment >= 72) {
				return 5;
			}
			if (piece.segment < 114 && piece.segment >= 111 || piece.segment < 170 && piece.segment >= 148
					|| piece.segment < 192 && piece.segment >= 181) {
				return 6;
			}
			if (piece.segment < 72 && piece.segment >= 63) {
				return 7;
			}
			if (piece.segment < 200 && piece.segment >= 192) {
				break;
			}
			return direction;
		case 2:
			if (piece.segment < 29 && piece.segment >= 0 || piece.segment < 96 && piece.segment >= 79) {
				return 1;
			}
			if (piece.segment < 133 && piece.segment >= 117) {
				return 2;
			}
			if (piece.segment < 67 && piece.segment >= 29) {
				return 3;
			}
			if (piece.segment < 200 && piece.segment >= 157) {
				return 4;
			}
			if (piece.segment < 79 && piece.segment >= 67) {
				return 5;
			}
			if (piece.segment < 157 && piece.segment >= 133) {
				return 6;
			}
			if (piece.segment < 117 && piece.segment >= 96) {
				direction = 7;
			}
			return direction;
		case 3:
			if (piece.segment < 11 && piece.segment >= 0) {
				return 1;
			}
			if (piece.segment < 43 && piece.segment >= 31 || piece.segment < 101 && piece.segment >= 91
					|| piece.segment < 120 && piece.segment >= 111) {
				return 2;
			}
			if (piece.segment < 91 && piece.segment >= 49) {
				return 3;
			}
			if (piece.segment < 171 && piece.segment >= 120) {
				return 4;
			}
			if (piece.segment < 25 && piece.segment >= 11) {
				return 5;
			}
			if (piece.segment < 157 && piece.segment >= 133) {
				return 6;
			}
			if (piece.segment < 49 && piece.segment >= 43 || piece.segment < 31 && piece.segment >= 25
					|| piece.segment < 111 && piece.segment >= 101) {
				return 7;
			}
			if (piece.segment < 200 && piece.segment >= 171) {
				break;
			}
			return direction;
		case 4:
			if (piece.segment < 24 && piece.segment >= 0 || piece.segment < 194 && piece.segment >= 185) {
				return 1;
			}
			if (piece.segment < 58 && piece.segment >= 52 || piece.segment < 100 && piece.segment >= 92
					|| piece.segment < 145 && piece.segment >= 113) {
				return 2;
			}
			if (piece.segment < 52 && piece.segment >= 36) {
				return 3;
			}
			if (piece.segment < 113 && piece.segment >= 100 || piece.segment < 157 && piece.segment >= 145) {
				return 4;
			}
			if (piece.segment < 36 && piece.segment >= 24) {
				return 5;
			}
			if (piece.segment < 92 && piece.segment >= 58) {
				return 7;
			}
			if (piece.segment < 200 && piece.segment >= 194 || piece.segment < 185 && piece.segment >= 157) {
				direction = 8;
			}
			return direction;
		case 5:
			if (piece.segment < 37 && piece.segment >= 0 || piece.segment < 160 && piece.segment >= 154) {
				return 1;
			}
			if (piece.segment < 113 && piece.segment >= 87) {
				return 2;
			}
			if (piece.segment < 76 && piece.segment >= 46) {
				return 3;
			}
			if (piece.segment < 154 && piece.segment >= 128 || piece.segment < 172 && piece.segment >= 166) {
				return 4;
			}
			if (piece.segment < 46 && piece.segment >= 37) {
				return 5;
			}
			if (piece.segment < 187 && piece.segment >= 172) {
				return 6;
			}
			if (piece.segment < 87 && piece.segment >= 76 || piece.segment < 128 && piece.segment >= 113) {
				return 7;
			}
			if (piece.segment < 200 && piece.segment >= 187 || piece.segment < 166 && piece.segment >= 160) {
				direction = 8;
			}
			return direction;
		default:
			return direction;
		}
		direction = 8;
		return direction;
	}

	private static void drawMapMarker(Sprite piece, int index, int dx, int dy) {
		int track = trackIndex > 7 ? trackIndex - 7 - 1 : trackIndex;
		// At positions 0 to 2 the marker snaps back to the track's origin pair in mapStartPoints,
		// shifted left by the position.
		if (piece.segment == 0) {
			piece.markerX = mapStartPoints[track * 2];
			piece.markerY = mapStartPoints[track * 2 + 1];
		} else if (piece.segment == 1) {
			piece.markerX = mapStartPoints[track * 2] - 1;
			piece.markerY = mapStartPoints[track * 2 + 1];
		} else if (piece.segment == 2) {
			piece.markerX = mapStartPoints[track * 2] - 2;
			piece.markerY = mapStartPoints[track * 2 + 1];
		}
		// markerPos holds the last position at which the marker stepped, so it moves at most one
		// pixel per track position.
		if (dx > 0 && piece.markerPos < piece.segment) {
			piece.markerX++;
		} else if (dx < 0 && piece.markerPos < piece.segment) {
			piece.markerX--;
		}
		if (dy > 0 && piece.markerPos < piece.segment) {
			piece.markerY++;
		} else if (dy < 0 && piece.markerPos < piece.segment) {
			piece.markerY--;
		}
		// Reset on position 0 so stepping resumes after markerPos was left high by the previous
		// lap.
		if (piece.segment == 0) {
			piece.markerPos = -1;
		}
		if ((dx != 0 || dy != 0) && piece.markerPos < piece.segment) {
			piece.markerPos = piece.segment;
		}
		hudSprite.draw(graphics, piece.markerX + 256, piece.markerY + 51 - 15, 155 + index);
	}

	private static void showItemHint(int slot) {
		if (gameState != 35) {
			return;
		}
		switch (itemBar[slot]) {
		case 8:
			if ((shownHints & 1) != 0)
				return;

			// Each hint is shown once: its bit is set and stored before the message is queued.
			shownHints |= 1;
			persistRecord(true);

			hintTextRow = 243;

			break;
		case 9:
			if ((shownHints & 2) != 0)
				return;

			shownHints |= 2;
			persistRecord(true);

			hintTextRow = 263;

			break;
		case 11:
			if ((shownHints & 8) != 0)
				return;

			shownHints |= 8;
			persistRecord(true);

			hintTextRow = 268;

			break;
		case 12:
			if ((shownHints & 0x10) != 0)
				return;

			shownHints |= 0x10;
			persistRecord(true);

			hintTextRow = 248;

			break;
		case 13:
		case 15:
			// Items 13 and 15 have a hint only in modes 0, 1, 2 and 4, and item 17 only in mode 3.
			switch (selectedRacer) {
			case 0:
			case 1:
				if ((shownHints & 0x1000) != 0)
					return;

				shownHints |= 0x1000;
				persistRecord(true);

				hintTextRow = 238;

				break;
			case 2:
			case 4:
				if ((shownHints & 0x2000) != 0)
					return;

				shownHints |= 0x2000;
				persistRecord(true);

				hintTextRow = 233;

				break;
			default:
				break;
			}
			break;
		case 14:
			if ((shownHints & 0x40000) != 0)
				return;

			shownHints |= 0x40000;
			persistRecord(true);

			hintTextRow = 258;

			break;
		case 16:
			if ((shownHints & 0x80000) != 0)
				return;

			shownHints |= 0x80000;
			persistRecord(true);

			hintTextRow = 253;

			break;
		case 17:
			switch (selectedRacer) {
			case 3:
				if ((shownHints & 0x10000) != 0)
					return;

				shownHints |= 0x10000;
				persistRecord(true);

				hintTextRow = 273;

				break;
			default:
				break;
			}
			break;
		case 18:
			if ((shownHints & 4) != 0)
				return;

			shownHints |= 4;
			persistRecord(true);

			hintTextRow = 283;

			break;
		default:
			break;
		}
		// hintTextRow is not cleared on entry, so a value still set from an earlier call also
		// switches to state 49 here.
		if (hintTextRow != 0) {
			setState(49);
			toggleRaceClock();
		}
	}

	static void showTutorialHint(int step) {
		switch (step) {
		case 3:
			if ((shownHints & 0x100) != 0)
				return;

			shownHints |= 0x100;
			sceneTimeStamp = System.currentTimeMillis();
			persistRecord(true);
			hintTextRow = 288;
			break;
		case 11:
			if ((shownHints & 0x400) != 0)
				return;

			shownHints |= 0x400;
			sceneTimeStamp = System.currentTimeMillis();
			persistRecord(true);
			hintTextRow = 288;
			break;
		case 37:
			if ((shownHints & 0x200) != 0)
				return;

			shownHints |= 0x200;
			persistRecord(true);
			hintTextRow = 288;
			break;
		case 100:
			hintTextRow = 341;
			tutorialStep++;
			break;
		case 101:
			// Stays on this step until the key count is nonzero. The steps below work the same
			// way.
			if (keyState[3] > 0) {
				tutorialStep++;
				break;
			}
			System.out.println("\u753b\u5de6\u7bad\u5934");
			break;
		case 102:
			if (keyState[4] > 0) {
				tutorialStep++;
				break;
			}
			System.out.println("\u753b\u53f3\u7bad\u5934");
			break;
		case 103:
			if (keyState[2] > 0) {
				tutorialStep++;
				sceneTimeStamp = System.currentTimeMillis();
				tutorialEffect.setAction(11);
				// Targets are absolute distances with 200 positions per lap. Example: lap 1,
				// position 50 gives 270. The object goes 4 segments ahead, past the line into the next lap.
				tutorialTarget = playerKart.lap * 200 + playerKart.segment + 20;
				enemyIds[(playerKart.segment + 4) % enemyIds.length] = 4;
				break;
			}
			System.out.println("\u753b\u4e0b\u7bad\u5934");
			break;
		case 105:
			hintTextRow = 346;
			tutorialStep++;
			break;
		case 106:
			tutorialStep--;
			tutorialTarget = playerKart.lap * 200 + playerKart.segment + 20;
			enemyIds[playerKart.segment + 1] = 4;
			break;
		case 107:
			hintTextRow = 351;
			tutorialStep++;
			break;
		case 108:
			tutorialEffect.setAction(11);
			enemyIds[playerKart.segment + 1] = 4;
			tutorialTarget = playerKart.lap * 200 + playerKart.segment + 10;
			tutorialStep++;
			break;
		case 109:
			enemyIds[playerKart.segment + 1] = 4;
			break;
		case 110:
			hintTextRow = 356;
			tutorialStep++;
			break;
		case 111:
			hintTextRow = 361;
			break;
		case 112:
			tutorialEffect.setAction(12);
			carSprites[4].speed = 0;
			tutorialTarget = playerKart.lap * 200 + playerKart.segment + 20;
			tutorialStep = 13;
			break;
		case 113:
			hintTextRow = 361;
			tutorialStep++;
			break;
		case 114:
			tutorialEffect.setAction(12);
			tutorialTarget = playerKart.lap * 200 + playerKart.segment + 4;
			tutorialStep++;
			break;
		case 115:
			hintTextRow = 366;
			tutorialStep++;
			break;
		// Any step not listed clears the message, so no state change follows.
		default:
			hintTextRow = 0;
			break;
		}
		if (hintTextRow != 0) {
			setState(49);
			toggleRaceClock();
		}
	}

	private static void toggleRaceClock() {
		if (timerEnabled && gameState > 2 && gameState != 49) {
			// Toggles between a start timestamp and an elapsed time, so paired calls pause and
			// resume the timer. Example: started at 1000 and called at 5000 gives 4000 elapsed;
			// called again at 9000 gives 5000, which reads as 4000 elapsed at that moment.
			clockBase = System.currentTimeMillis() - clockBase;
		}
	}

	// Inserts a sprite into its segment's draw list, kept sorted by descending depth.
	private static void queueSprite(Sprite sprite) {
		if (!sprite.active) {
			return;
		}
		int segment;
		// Segment is relative to the first visible one and wraps once by the track length in
		// header[18].
		if ((segment = sprite.segment - sliceSegments[0]) < 0) {
			segment += header[18];
		}
		// Only segments 0 to 6 take sprites, plus segment 7 for sprites shallower than loadStep. A
		// sprite that arrives when the segment's list is full is dropped.
		if ((segment < 7 || segment == 7 && sprite.depth < loadStep) && sprite.isVisibleAt(segment)) {
			short count = sliceSpriteCounts[segment];
			Sprite[] slots = sliceSprites[segment];
			int pos = 0;
			if (count < slots.length) {
				// Stops after every entry with depth >= the new one, so equal depths keep arrival
				// order. Example: depths [9, 5, 2] plus 5 gives [9, 5, 5, 2].
				for (; pos < count && slots[pos].depth >= sprite.depth; pos++) {
				}
				for (int n = count; n > pos; n--) {
					slots[n] = slots[n - 1];
				}
				slots[pos] = sprite;
				sliceSpriteCounts[segment]++;
			}
		}
	}

	private static void initMenuSelections() {
		menuSelections = new int[10];
		selectionDirty = new boolean[10];
		gamepadMode = true;
	}

	private static void resetMenuSelections(int unused) {
		// The bound of 10 must match the array sizes made in initMenuSelections.
		for (int n = 0; n < 10; n++) {
			menuSelections[n] = 0;
			selectionDirty[n] = false;
		}
		gamepadMode = true;
	}


    // Moves a cursor with the given keys; returns -1 when neither key is pressed.
    private static int cycleIndex(int index, int count, int downKey, int upKey, boolean wrap) {
        // Returning count, which is never a valid index, signals key 5 or 13 in gamepad mode
        // before any movement is applied. A flag counts as pressed when it is negative.
        if (gamepadMode && (keyState[5] < 0 || keyState[13] < 0)) {
            return count;
        }
        if (keyState[downKey] < 0) {
            if (menuSelections[index] == 0) {
                if (wrap) {
                    // With wrap, stepping down from 0 goes to the last entry, e.g. count 4 gives
                    // 3. Without wrap the index stays at 0.
                    menuSelections[index] = count - 1;
                }
            } else {
                menuSelections[index] = menuSelections[index] - 1;
            }
            // Marked dirty and returned even when a non-wrapping cursor is already at an end.
            // Callers cannot tell a move from a clamped press by the result.
            selectionDirty[index] = true;
            return menuSelections[index];
        }
        if (keyState[upKey] < 0) {
            if (menuSelections[index] == count - 1) {
                if (wrap) {
                    menuSelections[index] = 0;
                }
            } else {
                menuSelections[index] = menuSelections[index] + 1;
            }
            selectionDirty[index] = true;
            return menuSelections[index];
        }
        return -1;
    }

    // Steps a stored choice around a ring; returns -1 when the confirm key is pressed.
    private static int stepMenuOption(int index, int count, int downKey, int upKey, int confirmKey) {
        if (keyHeld[downKey] < 0) {
            menuChoices[index] = (byte) ((menuChoices[index] + 1) % count);
        }
        if (keyHeld[upKey] < 0) {
            // Adding count before subtracting keeps the left operand non-negative, since Java's %
            // keeps the sign of the dividend: 0 with count 4 gives (0 + 3) % 4 = 3. If both keys
            // are down in one frame, the two steps cancel.
            menuChoices[index] = (byte) ((menuChoices[index] + count - 1) % count);
        }
        // Confirm is tested after stepping, so a step made in the same frame is already stored
        // when -1 is returned. The chosen value stays readable from menuChoices[index].
        if (keyHeld[confirmKey] < 0) {
            return -1;
        }
        return menuChoices[index];
    }

    /**
     * A negative frame index hides that arrow. The second argument is drawn at x 20 and the first
     * at x 340.
     */
    private static void drawSoftKeys(int right, int left) {
        int leftIndex = left;
        int rightIndex = right;
        if (leftIndex >= 0) {
            uiSprite.draw(graphics, 20, 346, leftIndex);
        }
        if (rightIndex >= 0) {
            uiSprite.draw(graphics, 340, 346, rightIndex);
        }
    }

    /**
     * The colour set here stays in effect after the call.
     */
    private static void fillColorRect(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Runs one frame of whichever screen gameState selects. frameDelta is frameMillis as a 12-bit
     * fixed-point fraction of 1000: 66 gives (66 << 12) / 1000 = 270, and the fixed Sprite.TICK
     * (273) used with entryFrame matches about 66.7.
     */
    private static void runScreenFrame() {
        if (entryFrame) {
            frameDelta = Sprite.TICK;
        } else {
            frameDelta = (frameMillis << FIXED_SHIFT) / 1000;
        }
        // In screens 35 to 39, key 13 jumps to menu 28 and remembers the current screen in
        // resumeTarget. With entryFrame set, any frame in this range jumps. Tutorial step 1 and
        // demo mode 1 suppress this.
        if (gameState >= 35 && gameState < 40 && raceLaps != 1 && tutorialTarget != 1) {
            int unused = 0;
            if (entryFrame || isKeyPressed(13)) {
                stateEntered = true;
                toggleRaceClock();
                resumeTarget = gameState;
                setState(28);
                clearKeyStates();
            }
        }
        // gameState indexes screenTimes and paletteRamp, so both arrays must be longer than the
        // largest screen id used. -1 means no screen.
        if (gameState != -1) {
            screenTimes[gameState] += (long) frameMillis;
            if (stateEntered) {}
            paletteRamp[gameState] = 16777215;
            graphics.setColor(paletteRamp[gameState]);
        }
        int blocked = 0;
        // Landscape layout is not supported: show a notice with an exit option.
        if (canvasWidth != SCREEN_W) {
            blocked = 1;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            fillColorRect(0, 0, 0, 640, 360);
            graphics.setColor(16777215);
            // Subtraction binds tighter than >>, so this is (canvasWidth - textWidth) / 2,
            // centring the line. Anchor 20 is TOP | LEFT.
            graphics.drawString("\u8be5\u5e94\u7528\u4e0d\u652f\u6301\u6a2a\u5c4f\u663e\u793a\uff0c",
                    canvasWidth
                    - graphics.getFont().stringWidth("\u8be5\u5e94\u7528\u4e0d\u652f\u6301\u6a2a\u5c4f\u663e\u793a\uff0c")
                    >> 1, (canvasHeight >> 1) - 50, 20);
            graphics.drawString("\u8bf7\u5207\u6362\u7ad6\u5c4f\u7ee7\u7eed\u6e38\u620f\u3002",
                    canvasWidth - graphics.getFont().stringWidth("\u8bf7\u5207\u6362\u7ad6\u5c4f\u7ee7\u7eed\u6e38\u620f\u3002") >> 1,
                    (canvasHeight >> 1) + 50, 20);
            // The font is switched only after the two centred lines, so their widths are measured
            // with the font already set.
            graphics.setFont(defaultFont);
            graphics.drawString("\u9000\u51fa", canvasWidth - 60, canvasHeight - 40, 20);
            // Clearing blocked after stopGame lets the rest of this frame's dispatch run.
            if (isKeyPressed(14)) {
                stopGame();
                blocked = 0;
            }
        }
        // While the notice is shown, no screen logic runs.
        if (blocked != 0) {
            return;
        }
        // Nothing follows the switch, so break and return both end the frame. Ids with no case,
        // and 17, 23 and 36, do nothing.
        switch (gameState) {
            case 0:
                updateSaveAndQuit();
                return;
            case 1:
                // Initialisation takes the whole first frame. Sound loading and the move to screen
                // 2 happen on the next frame.
                if (!gameInitialized) {
                    initGame();
                    initSoundData();
                    gameInitialized = true;
                    return;
                }
                loadSound(8);
                setState(2);
                screenStep = 0;
                return;
            case 2:
                updateStartup();
                return;
            case 3:
                drawPortalConfirm();
                return;
            case 4:
                updateEvents();
                return;
            case 5:
                drawDifficultySelect();
                return;
            case 6:
                updateLoadStage();
                return;
            case 8:
                if (tutorialSkipped) {
                    tutorialMode = false;
                    if (recordSaved == 0) {
                        recordSaved = 1;
                    }
                    persistRecord(true);
                }
                // stateEntered is consumed here, so the reset and collection run once per
                // entry into screen 8.
                if (stateEntered) {
                    releaseMenuMusic();
                    System.gc();
                    loadStep = 0;
                    stateEntered = false;
                }
                fillColorRect(0, 0, 0, SCREEN_W, SCREEN_H);
                drawLoadingScreen(32);
                // Screen 8 repeats every frame until loadMenuStep reports true.
                if (loadMenuStep()) {
                    clearKeyStates();
                    resumeTarget = 12;
                    menuSprite.setAction(15);
                    resumeState();
                    playMusic(0);
                    return;
                }
                break;
            case 9:
                infoPage = 40;
                releaseMenuMusic();
                resumeState();
                return;
            case 10:
                drawSoundPrompt();
                return;
            case 11:
                setStateWithReturn(8, 12);
                return;
            case 12:
                fillColorRect(0, 0, 0, SCREEN_W, SCREEN_H);
                graphics.drawImage(bannerImage, 180, 180, 3);
                graphics.drawImage(menuImage, 0, 0, 0);
                // Once the intro action 15 has finished, it is replaced by the hero's level
                // action. From the next frame on, the screen draws sparkles.
                if (menuSprite.finished) {
                    if (menuSprite.action == 15) {
                        menuSprite.setAction(8 + animCounters[0]);
                    }
                    handleMainMenu();
                } else {
                    placeAndDraw(menuSprite, 180, 180, true);
                }
                if (menuSprite.action != 15) {
                    updateSparkles();
                    return;
                }
                break;
            case 13:
                drawExitMenu();
                return;
            case 14:
                drawSoundMenu();
                return;
            case 15:
                drawHelpScreen();
                return;
            case 16:
                drawAboutScreen();
                return;
            case 17:
                return;
            case 21:
                drawPromo();
                return;
            case 23:
                return;
            case 25:
                updateWaitTimer();
                return;
            case 26:
                updateRaceLoading();
                return;
            case 27:
                drawLoadingScreen(32);
                if (loadPostRaceStep()) {
                    setState(47);
                    return;
                }
                break;
            case 28:
                drawPauseMenu();
                return;
            case 29:
                drawPauseConfirm();
                return;
            case 33:
                updateSelectLoader();
                drawLoadingScreen(28);
                return;
            case 34:
            case 54:
                drawTrackSelect();
                handleTrackSelect();
                return;
            case 35:
                updateRace();
                return;
            case 36:
                return;
            case 37:
                {
                    // Render the scene into the off-screen buffer image.
                    Graphics savedGraphics = graphics;
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                    graphics = bufferImage.getGraphics();
                    // Shifts drawing so that scene coordinates with their bottom centre at (180,
                    // 360) land inside the buffer. A 200x100 buffer gets (-80, -260). The next
                    // translate must exactly undo this before graphics is restored, because every
                    // draw helper reads the static graphics field.
                    graphics.translate(-(180 - (bufferImage.getWidth() >> 1)), -(360 - bufferImage.getHeight()));
                    drawScene();
                    graphics.translate(180 - (bufferImage.getWidth() >> 1), 360 - bufferImage.getHeight());
                    graphics = savedGraphics;
                    bufferReady = false;
                    fading = false;
                    setState(35);
                    return;
                }
            case 38:
                updateRaceIntro();
                return;
            case 39:
                updateRespawn();
                return;
            case 41:
                handleHubInput();
                drawHubMenu();
                return;
            case 42:
                handleUpgradeInput();
                drawUpgradeShop();
                return;
            case 44:
            case 55:
                handleRacerSelectInput();
                drawRacerSelect();
                return;
            case 45:
                handleOptionInput();
                drawPurplePanel();
                return;
            case 47:
                drawRaceResults();
                return;
            case 48:
                drawScene();
                drawRaceOverlay();
                drawDimOverlay();
                menuSelections[0] = 0;
                selectionDirty[0] = true;
                startShake(1638, 1, 2, 4);
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                placeAndDraw(itemBanner, 180, 180, true);
                if (itemBanner.finished) {
                    itemBanner.setAction(9);
                    setState(35);
                    stateEntered = true;
                    return;
                }
                break;
            case 49:
                drawHintPopup();
                if (!isKeyPressed(6) && !isKeyPressed(13)) {
                    break;
                }
                toggleRaceClock();
                setState(35);
                hintTextRow = 0;
                // A zero sceneTimeStamp means no start was recorded. Otherwise it is turned from a
                // start time into an elapsed time, so afterwards it holds a duration.
                if (sceneTimeStamp != 0L) {
                    sceneTimeStamp = System.currentTimeMillis() - sceneTimeStamp;
                    return;
                }
                break;
            case 51:
                drawScene();
                drawRaceOverlay();
                drawDimOverlay();
                menuSelections[0] = 0;
                selectionDirty[0] = true;
                placeAndDraw(beamSprite, 180, 180, true);
                if (beamSprite.finished) {
                    setState(35);
                    return;
                }
                break;
            case 52:
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                drawOutlinedText(16777215, 255, "\u6309\u4e2d\u952e\u8fd4\u56de\u6e38\u620f", 180, 180, 17);
                if (!isKeyPressed(5) && !isKeyPressed(5)) {
                    break;
                }
                // lastMidi and lastMidiLoops go to playMidi, unless the notice came from screen 28.
                setState(stateBeforeHide);
                if (backTarget != 28) {
                    playMidi(lastMidi, lastMidiLoops);
                    return;
                }
                break;
            case 53:
                drawNotice();
                break;
            case 57:
                drawVsScreen();
                finishVsScreen();
                return;
            case 58:
                drawStoryIntro();
                updateStoryIntro();
                return;
            case 59:
                if (loadExitStep()) {
                    setState(21);
                    return;
                }
                break;
            case 60:
                drawHubQuitConfirm();
                return;
            default:
                break;
        }
    }

    /**
     * Closing the locked-mode notice clears its flag, as the other notices do, and reloads the
     * menu backdrop that the main menu option dropped before opening the notice.
     */
    private static void dismissNotice() {
        lockedModeNotice = false;
        loadSplash();
    }

    private static void drawNotice() {
        // On the first frame of a notice, the screen being returned to is drawn once as the
        // backdrop. Later frames redraw only the notice text.
        if (stateEntered) {
            drawDimOverlay();
            if (backTarget == 42) {
                drawUpgradeShop();
            } else if (backTarget == 34) {
                drawTrackSelect();
            }
            drawDialogBox(180, 180, 1);
            stateEntered = false;
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        // backTarget is the screen each notice returns to through setState(backTarget).
        switch (backTarget) {
            case 12:
                if (lockedModeNotice) {
                    int unused = 0;
                    drawTextRun(graphics, 388, 180, 180 - GameHandler.LINE_HEIGHT, 99, 3);
                    drawTextRun(graphics, 389, 180, 180, 99, 3);
                } else {
                    int unused = 0;
                    drawTextRun(graphics, 385, 180, 180 - GameHandler.LINE_HEIGHT, 99, 3);
                    drawTextRun(graphics, 386, 180, 180, 99, 3);
                }
                if (!isKeyPressed(5) && !isKeyPressed(13)) {
                    break;
                }
                dismissNotice();
                setState(backTarget);
                break;
            case 34:
            case 54:
                if (unlockedTrack != 0) {
                    for (int index = 0; index < 3; index++) {
                        // Text ids 379 to 381 are stacked one LINE_HEIGHT apart, starting one line
                        // above centre.
                        drawTextRun(graphics, 379 + index, 180, 180 - GameHandler.LINE_HEIGHT + index * GameHandler.LINE_HEIGHT, 99, 3);
                    }
                } else {
                    int unused = 0;
                    drawTextRun(graphics, 75, 180, 180, 99, 3);
                }
                if (isKeyPressed(5) || isKeyPressed(13) || isKeyPressed(14)) {
                    unlockedTrack = 0;
                    setState(backTarget);
                }
                drawSoftKeys(-1, 5);
                return;
            case 41:
                if (mode == 5) {
                    int unused = 0;
                    drawTextRun(graphics, 84, 180, 180, 99, 3);
                } else {
                    int unused = 0;
                    drawTextRun(graphics, 83, 180, 180, 99, 3);
                }
                drawSoftKeys(-1, 5);
                if (isKeyPressed(13)) {
                    // clearNoticeStep advances only from 0 to 1 in mode 1 and from 1 to 2 in mode 5,
                    // so repeat visits never skip ahead.
                    if (mode == 5 && clearNoticeStep == 1) {
                        clearNoticeStep = 2;
                    } else if (mode == 1 && clearNoticeStep == 0) {
                        clearNoticeStep = 1;
                    }
                    persistRecord(true);
                    setState(41);
                    return;
                }
                break;
            case 42:
                // Checks run in order and the first match chooses the message: pending count,
                // locked slot, gold, unpaid unlock.
                if (unlockedRacer != 0) {
                    int unused = 0;
                    drawTextRun(graphics, 72, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(backTarget);
                        unlockedRacer = 0;
                    }
                    drawSoftKeys(-1, 5);
                } else if ((unlockedRacers & 1 << menuChoices[17]) == 0) {
                    int unused = 0;
                    drawTextRun(graphics, 74, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(backTarget);
                    }
                } else if (playerGold < upgradePrices[upgradeLevels[selectedRacer] / 10]) {
                    int unused = 0;
                    drawTextRun(graphics, 70, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(backTarget);
                    }
                } else if (racerPrices[menuChoices[17]][0] != 0) {
                    int unused = 0;
                    drawTextRun(graphics, 85, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(backTarget);
                    }
                } else {
                    int unused = 0;
                    drawTextRun(graphics, 76, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(backTarget);
                    }
                }
                drawSoftKeys(-1, 5);
                return;
            case 44:
            case 55:
                {
                    if (unlockedRacer != 0) {
                        int unused = 0;
                        drawTextRun(graphics, 72, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(backTarget);
                            unlockedRacer = 0;
                        }
                        drawSoftKeys(-1, 5);
                        return;
                    }
                    if ((unlockedRacers & 1 << menuChoices[17]) == 0) {
                        int unused = 0;
                        drawTextRun(graphics, 74, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(backTarget);
                        }
                        drawSoftKeys(-1, 5);
                        return;
                    }
                    // An unlock cost of 0 means the slot is already bought, because a purchase
                    // zeroes it below.
                    if (playerGold < racerPrices[menuChoices[17]][0]) {
                        int unused = 0;
                        drawTextRun(graphics, 70, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(backTarget);
                        }
                        drawSoftKeys(-1, 5);
                        return;
                    }
                    if (racerPrices[menuChoices[17]][0] != 0) {
                        // Ask whether to pay the unlock cost.
                        drawDialogBox(180, 180, 1);
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        int unused = 0;
                        drawTextRun(graphics, 73, 180, 180, 99, 3);
                        selectSprite.draw(graphics, 180, 180, buyAnswerYes ? 64 : 65);
                        // Keys 3 and 4 flip the yes/no choice. Confirming leaves the notice either
                        // way, but pays only when buyAnswerYes is set.
                        if (!isKeyPressed(3) && !isKeyPressed(4)) {
                            if (isKeyPressed(5) || isKeyPressed(13)) {
                                setState(backTarget);
                                if (buyAnswerYes) {
                                    playerGold -= racerPrices[menuChoices[17]][0];
                                    // Zeroing the cost and setting the slot's bit, then saving at
                                    // once, keeps the purchase from being charged twice.
                                    racerPrices[menuChoices[17]][0] = 0;
                                    ownedRacers |= 1 << menuChoices[17];
                                    persistRecord(true);
                                }
                            }
                        } else {
                            buyAnswerYes = !buyAnswerYes;
                        }
                        drawSoftKeys(-1, 5);
                        return;
                    }
                    if (stageRacers[trackIndex][1] == -1) {
                        int unused = 0;
                        drawTextRun(graphics, 67, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(backTarget);
                        }
                        drawSoftKeys(-1, 5);
                        return;
                    }
                    int unused = 0;
                    drawTextRun(graphics, 68, 180, 180 - GameHandler.LINE_HEIGHT, 99, 3);
                    drawTextRun(graphics, 69, 180, 180 + GameHandler.LINE_HEIGHT, 99, 3);
                    if (isKeyPressed(13)) {
                        if (backTarget == 44) {
                            vsSprite.setAction(2);
                            setStateWithReturn(9, 34);
                        } else {
                            vsSprite.setAction(2);
                            uiSprite.setAction(4 + menuChoices[7]);
                            setState(54);
                        }
                    } else if (isKeyPressed(14)) {
                        resetRacerPick();
                        setState(backTarget);
                    }
                    drawSoftKeys(39, 5);
                    return;
                }
            default:
                break;
        }
    }

    private static void drawDialogBox(int x, int y, int mode) {
        graphics.setColor(0);
        if (mode == 0) {
            drawFramePair(panelSprite, x, y, 13, 12, 3);
        } else {
            drawFramePair(panelSprite, x, y, 15, 14, 3);
        }
        uiSprite.draw(graphics, x, y, mode == 0 ? 26 : 44);
    }

    /** The race scene and its HUD behind the in-race hint popup (state 49). */
    private static void drawRaceView() {
        drawScene();
        drawRaceOverlay();
    }

    private static void drawHintPopup() {
        drawRaceView();
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (tutorialStep != 7 && tutorialStep != 10 && tutorialStep != 12) {
            drawFramePair(uiSprite, 180, 170, 23, 22, -1);
        } else {
            drawFramePair(countdownSprite, 150, 160, tutorialStep == 12 ? 91 : 90, tutorialStep == 12 ? 89 : 88, -1);
        }
        if (hintSprite.action != 0) {
            hintSprite.setAction(0);
        }
        int levelIndex = -1;
        // hintTextRow runs from 233 to 283 in steps of 5. Each listed code picks a digit frame 28 +
        // levelIndex. Any other code draws no digit.
        switch (hintTextRow) {
            case 233:
                levelIndex = 11;
                break;
            case 238:
                levelIndex = 7;
                break;
            case 243:
                levelIndex = 0;
                break;
            case 248:
                levelIndex = 4;
                break;
            case 253:
                levelIndex = 8;
                break;
            case 258:
                levelIndex = 6;
                break;
            case 263:
                levelIndex = 1;
                break;
            case 268:
                levelIndex = 3;
                break;
            case 273:
                levelIndex = 12;
                break;
            case 278:
                levelIndex = 5;
                break;
            case 283:
                levelIndex = 10;
                break;
            default:
                break;
        }
        if (levelIndex != -1) {
            int unused = 0;
            itemIconSprite.draw(graphics, 84, 161, 28 + levelIndex);
        }
        if (tutorialStep != 7 && tutorialStep != 10 && tutorialStep != 12) {
            placeAndDraw(hintSprite, 320, 201, false);
        } else {
            placeAndDraw(hintSprite, 319, 171, false);
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        // hintTextRow is also the first of five consecutive text ids, hintTextRow to hintTextRow + 4,
        // which matches the step of 5.
        for (int row = 0; row < 5; row++) {
            if (tutorialStep != 7 && tutorialStep != 10 && tutorialStep != 12) {
                drawTextRun(graphics, hintTextRow + row, 180, 151 + row * 15, 99, 3);
            } else {
                drawTextRun(graphics, hintTextRow + row, 160, 105 + row * 15, 99, 3);
            }
        }
    }

    private static void drawRaceResults() {
        drawTiledBackground();
        // setAction is called only when the action differs, so the animation is not restarted
        // every frame.
        if (battleResult != 1 && countdownSprite.action != 1) {
            countdownSprite.setAction(1);
        } else if (battleResult == 1 && countdownSprite.action != 0) {
            countdownSprite.setAction(0);
        }
        drawFramePair(panelSprite, 180, 180, 15, 14, 3);
        placeAndDraw(countdownSprite, 180, 180, false);
        if (countdownSprite.finished) {
            countdownSprite.draw(graphics, 180, 220, 2);
            drawNumber(selectSprite, 200, 153, 13, prizeMoney, 31);
            // Shows the number left as 6 minus playerRankIndex.
            drawNumber(selectSprite, 200, 177, 13, 6 - playerRankIndex, 31);
            drawTimeDisplay((int) lapTime, selectSprite, 78, 77, 255, 200, 13, 8, 2);
        }
        if (isKeyPressed(13) || isKeyPressed(5)) {
            resumeTarget = gameState;
            if (mode != 1 && mode != 5) {
                setStateWithReturn(8, 12);
            } else if (trackIndex < 7) {
                panelSprite.setAction(1);
                // If the splash image fails to load, the failure is ignored and bannerImage keeps
                // its previous value.
                try {
                    openResource("/ssp");
                    byte[] data;
                    bannerImage = Image.createImage(data = readResource(0), 0, data.length);
                } catch (Exception e) {}
                setState(41);
                if (sfxData[0] == null) {
                    loadSound(0);
                }
                playMidi(0, -1);
            } else {
                setStateWithReturn(8, 12);
            }
            clearKeyStates();
        }
        drawSoftKeys(-1, 5);
    }

    // Draws a frame (transformed when variant is 1..7) with a second frame on top.
    private static void drawFramePair(Sprite sprite, int x, int y, int frameA, int frameB, int variant) {
        // Variants outside 1..7, such as -1, draw frameA untransformed. frameB is always drawn on
        // top.
        if (variant >= 1 && variant <= 7) {
            sprite.draw(graphics, x, y, frameA, variant);
        } else {
            sprite.draw(graphics, x, y, frameA);
        }
        sprite.draw(graphics, x, y, frameB);
    }

    private static void handleOptionInput() {
        int choice;
        // A ring of two options stored in menuChoices[18]. Option 0 turns upgradeYes on. Leaving
        // with key 14 keeps the stepped value but leaves upgradeYes unchanged.
        if ((choice = stepMenuOption(18, 2, 2, 1, 5)) == -1) {
            upgradeYes = menuChoices[18] == 0;
            setState(backTarget);
            return;
        }
        if (isKeyPressed(14)) {
            setState(backTarget);
        }
    }

    private static void drawPurplePanel() {
        graphics.setColor(187, 102, 170);
        graphics.setClip(31, 81, 177, 150);
        graphics.fillRect(31, 81, 177, 150);
        // The marker sits at y 162 for option 0 and at y 210 otherwise.
        placeAndDraw(optionMarker, 80, menuChoices[18] == 0 ? 162 : 210, false);
    }

    private static void drawDimOverlay() {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        for (int i = 0; i < 10; i++) {
            // One 360x36 strip from dimStrip is repeated 10 times to cover 360 rows. dimStrip
            // must hold at least 360 * 36 = 12960 ints.
            graphics.drawRGB(dimStrip, 0, 360, 0, i * 36, 360, 36, true);
        }
    }

    /**
     * shopPhase -1 means a slot is being picked. 0 means the buy/skip choice for selectedRacer
     * is open.
     */
    private static void handleUpgradeInput() {
        int unused = 0;
        // The switch to notice 53 does not return, so the rest of this frame still runs.
        if (unlockedRacer != 0) {
            backTarget = gameState;
            setState(53);
        }
        if (shopPhase == -1) {
            int result = stepMenuOption(17, 4, 2, 1, 5);
            selectedRacer = menuChoices[17];
            // A result of -1 means the confirm key of stepMenuOption was pressed. Either that key
            // or key 13 tries to open the chosen slot.
            if (result != -1 && !isKeyPressed(13)) {
                if (isKeyPressed(14)) {
                    resumeTarget = gameState;
                    setState(41);
                    if (sfxData[0] == null) {
                        loadSound(0);
                    }
                    playMidi(0, -1);
                    clearKeyStates();
                }
            } else if ((unlockedRacers & 1 << menuChoices[17]) == 0) {
                backTarget = gameState;
                setState(53);
            } else {
                shopPhase = 0;
            }
        } else if (!isKeyPressed(3) && !isKeyPressed(4)) {
            if (!isKeyPressed(5) && !isKeyPressed(13)) {
                if (isKeyPressed(14)) {
                    shopPhase = -1;
                }
            } else {
                if (upgradeYes) {
                    clearKeyStates();
                    shopPhase = -1;
                    // A stat 3 value of 6 is the maximum, so no further upgrade is offered.
                    if (currentStats[selectedRacer][3] >= 6) {
                        backTarget = gameState;
                        setState(53);
                        return;
                    }
                    if (playerGold < upgradePrices[upgradeLevels[selectedRacer] / 10]) {
                        backTarget = gameState;
                        setState(53);
                        return;
                    }
                    if (racerPrices[menuChoices[17]][0] != 0) {
                        backTarget = gameState;
                        setState(53);
                    } else {
                        // Pays the price for the current tens digit, then raises it by one, e.g.
                        // level 25 becomes 35.
                        playerGold -= upgradePrices[upgradeLevels[selectedRacer] / 10];
                        upgradeLevels[selectedRacer] += 10;
                        // Cap the level digit at 6, keeping the ones digit.
                        if (upgradeLevels[selectedRacer] / 10 > 6) {
                            int remainder = upgradeLevels[selectedRacer] % 10;
                            upgradeLevels[selectedRacer] = 60 + remainder;
                        }
                    }
                } else {
                    shopPhase = -1;
                    clearKeyStates();
                }
                // Any confirm that does not return early is saved, including one with upgradeYes
                // off.
                persistRecord(true);
            }
        } else if (upgradeYes) {
            upgradeYes = false;
        } else {
            upgradeYes = true;
        }
        // Recomputed every frame for the selected slot: base value plus the tens digit of the
        // upgrade level, capped at 6. Stat 0 is left as is.
        for (int stat = 1; stat < 4; stat++) {
            currentStats[selectedRacer][stat] = baseStats[selectedRacer][stat] + upgradeLevels[selectedRacer] / 10;
            if (currentStats[selectedRacer][stat] > 6) {
                currentStats[selectedRacer][stat] = 6;
            }
        }
        if (currentStats[selectedRacer][2] > 6) {
            currentStats[selectedRacer][2] = 6;
        }
        // Stat 4 is not recomputed above, only clamped to 6.
        if (currentStats[selectedRacer][4] > 6) {
            currentStats[selectedRacer][4] = 6;
        }
    }


    /**
     * Rows are 25 pixels apart. The selected row is drawn 14 pixels further right, and when its
     * racerPrices value is 0 it uses frame 5 + i instead of i. menuChoices[17] must be 0 to 3.
     */
    private static void drawUpgradeShop() {
        drawMenuFrame();
        drawRacerInfo();
        uiSprite.draw(graphics, 14, 220, 8);
        for (int i = 0; i < 4; i += 1) {
            if (i == menuChoices[17]) {
                uiSprite.draw(graphics, 38, 130 + 25 * i, 46);
                if (racerPrices[menuChoices[17]][0] == 0) {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 5 + i);
                } else {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 0 + i);
                }
            } else {
                uiSprite.draw(graphics, 24, 130 + 25 * i, 46);
                if (racerPrices[i][0] == 0) {

                }
                selectSprite.draw(graphics, 90, 180 + 25 * i, 0 + i);
            }
        }
        // << binds tighter than &, so this tests bit menuChoices[17] of unlockedRacers. Index 2 tests
        // mask 4.
        if ((unlockedRacers & 1 << menuChoices[17]) > 0) {
            if (shopPhase == -1) {
                selectSprite.draw(graphics, 180, 180, 10 + menuChoices[17]);
            } else {
                selectSprite.draw(graphics, 180, 180, 10 + menuChoices[17]);
                uiSprite.draw(graphics, 180, 155, 11, 7);
                selectSprite.draw(graphics, 170, 157, 42);
                // Integer division picks the entry: upgradeLevels values 0 to 9 use upgradePrices[0],
                // and 10 to 19 use upgradePrices[1].
                drawNumber(selectSprite, 160, 170, 13, upgradePrices[upgradeLevels[selectedRacer] / 10], 31);
                if (!upgradeYes) {
                    selectSprite.draw(graphics, 160, 170, 44);
                } else {
                    selectSprite.draw(graphics, 160, 170, 43);
                }
            }
        } else {
            selectSprite.draw(graphics, 180, 180, 41);
        }
        drawSoftKeys(39, 40);
    }

    private static void fillScreenBuffer(int level) {
        // Clearing the reference first leaves the old array unreachable while the new one is
        // allocated.
        dimStrip = null;
        dimStrip = new int[12960];
        int[] shades = {0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
        for (int i = 0; i < dimStrip.length; i += 1) {
            // level picks one of the eight table entries, so it must be 0 to 7. All 12960
            // entries get the same value.
            dimStrip[i] = shades[level];
        }
    }

    private static void handleRacerSelectInput() {
        stepMenuOption(17, 4, 2, 1, 5);
        if (unlockedRacer != 0) {
            backTarget = gameState;
            setState(53);
        }
        for (int j = 0; j < 6; j += 1) {
            for (int k = 1; k < 4; k += 1) {
                // Recomputed from baseStats on every call. Each unit gains one point per 10 of its
                // upgradeLevels entry, capped at 6. Example: base 4 with 25 gives 6; base 5 with 25
                // would give 7 and is capped. Column 0 is left unchanged.
                currentStats[j][k] = baseStats[j][k] + upgradeLevels[j] / 10;
                if (currentStats[j][k] > 6) {
                    currentStats[j][k] = 6;
                }
            }
        }
        if ((isKeyPressed(5)) || (isKeyPressed(13))) {
            // The checks run in order, and each one diverts to state 53 with backTarget saved
            // for the return. They reject an unset unit bit in unlockedRacers, gold below the price,
            // and then any nonzero price. Past them, the entry's value is always 0.
            if ((unlockedRacers & 1 << menuChoices[17]) == 0) {
                backTarget = gameState;
                setState(53);
                return;
            }
            if (playerGold < racerPrices[menuChoices[17]][0]) {
                backTarget = gameState;
                setState(53);
                return;
            }
            if (racerPrices[menuChoices[17]][0] != 0) {
                backTarget = gameState;
                setState(53);
                return;
            }
            if ((selectedRacer == -1) && (racerPrices[menuChoices[17]][0] == 0)) {
                selectedRacer = menuChoices[17];
                kartVariant = 0;
                itemSlotCount = 0;
                uiSprite.setAction(4);
                uiSprite.setAction(4 + menuChoices[7]);
                if (gameState == 55) {
                    setState(54);
                    return;
                }
                setState(34);
                return;
            }
            // Later picks fill stageRacers[trackIndex][1] and then [3], each differing from all
            // earlier picks. -1 marks an empty slot. The last pick moves to state 9 with return
            // state 34.
            if ((selectedRacer != -1) && ((stageRacers[trackIndex][1] == -1) || (stageRacers[trackIndex][3] == -1))) {
                if (stageRacers[trackIndex][1] == -1) {
                    if (menuChoices[17] != selectedRacer) {
                        stageRacers[trackIndex][1] = menuChoices[17];
                        return;
                    }
                } else if ((menuChoices[17] != selectedRacer) && (menuChoices[17] != stageRacers[trackIndex][1])) {
                    stageRacers[trackIndex][3] = menuChoices[17];
                    setStateWithReturn(9, 34);
                    return;
                }
            }
        } else if (isKeyPressed(14)) {
            uiSprite.setAction(1);
            if (gameState == 55) {
                setState(41);
                return;
            }
            for (int m = 0; m < racerSprites.length; m += 1) {
                racerSprites[m].setAction(0);
            }
            loadScreenImage(0);
            panelSprite.setAction(2);
            setState(5);
        }
    }

    private static void drawSkyBackground(int index) {
        int yOffset;
        int sx;
        // The layout stops changing past index 4. Example: index 0 gives sx = 44 - 200 = -156 and
        // yOffset = 215 - 41 = 174; index 4 gives sx = 20 and yOffset = 10. Index 7 and up use
        // fixed values.
        yOffset = (index > 4) ? 4 : index;
        sx = (yOffset + 1) * 44 - 200;
        yOffset = 215 - (yOffset + 1) * 41;
        if (index >= 7) {
            sx = 5;
            yOffset = -5;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(32445);
        graphics.fillRect(0, 0, 360, 90 + sx);
        graphics.fillTriangle(0, 200 + sx, 0, 90 + sx, 360, 90 + sx);
        graphics.setColor(11869184);
        graphics.fillRect(0, 215 + yOffset, 360, 215 + yOffset);
        graphics.fillTriangle(0, 215 + yOffset, 360, 108 + yOffset, 360, 215 + yOffset);
        // The stripe lines are drawn only for indexes up to 4.
        if (index <= 4) {
            graphics.setColor(1655371);
            for (int i = 0; i < 5; i += 1) {
                graphics.drawLine(0, 200 + i + sx, 360, 90 + i + sx);
            }
            graphics.setColor(1191990);
            for (int j = 5; j < 18; j += 1) {
                graphics.drawLine(0, 200 + j + sx, 360, 90 + j + sx);
            }
        }
    }

    private static void drawVsScreen() {
        drawSkyBackground(vsSprite.frameIndex);
        placeAndDraw(vsSprite, 180, 180, false);
    }

    private static void finishVsScreen() {
        if (vsSprite.finished) {
            uiSprite.setAction(1);
            setState(26);
        }
    }

    private static void drawStoryHalves(int offset) {
        int halfW = storyImage.getWidth() >> 1;
        int halfH = storyImage.getHeight() >> 1;

        fillColorRect(0, 0, 0, SCREEN_W, SCREEN_H);

        // Each of the four draws shows one quarter of storyImage. Anchor 17 centres the image
        // horizontally on x with its top at y, and the clip keeps either the left or the right
        // half and either the top or the bottom half. The left and right halves slide toward each
        // other and meet when titleScrollX equals halfW.
        graphics.setClip(-halfW + titleScrollX, titleScrollY - offset, halfW, halfH);
        graphics.drawImage(storyImage, titleScrollX, titleScrollY - offset, 17);

        graphics.setClip((halfW << 1) - titleScrollX, titleScrollY - offset, halfW, halfH);
        graphics.drawImage(storyImage, (halfW << 1) - titleScrollX, titleScrollY - offset, 17);

        // The lower clips start halfH below the image top, so the bottom half moves up as titleScrollY
        // grows. It meets the upper half when titleScrollY reaches halfH + 5.
        graphics.setClip(-halfW + titleScrollX, (halfH << 1) + halfH - titleScrollY + 10 - offset, halfW, halfH);
        graphics.drawImage(storyImage, titleScrollX, (halfH << 1) - titleScrollY + 10 - offset, 17);

        graphics.setClip((halfW << 1) - titleScrollX, (halfH << 1) + halfH - titleScrollY + 10 - offset, halfW, halfH);
        graphics.drawImage(storyImage, (halfW << 1) - titleScrollX, (halfH << 1) - titleScrollY + 10 - offset, 17);
    }

    private static void drawStoryIntro() {
        drawStoryHalves(titleRise << 1);
        uiSprite.draw(graphics, 180, 0, 50);
        uiSprite.draw(graphics, 180, 360, 51);
        graphics.setClip(0, 185, 360, 60);
        drawSoftKeys(-1, 10);
    }

    private static void updateStoryIntro() {
        if (titleScrollX >= 180) {
            // titleRise stops at 30, which caps the upward shift in drawStoryIntro at 60 pixels.
            titleRise = titleRise >= 30 ? 30 : ++titleRise;
            titleScrollX = 180;
            titleScrollY = 90;
        } else {
            titleScrollSpeed += 1;
            // Speed grows by one each frame, so titleScrollX after n frames is 3 * n(n+1)/2. That is
            // 165 after 10 frames and 198 after 11. The next frame then clamps titleScrollX to 180 and
            // titleScrollY to 90.
            titleScrollX += titleScrollSpeed * 3;
            titleScrollY += titleScrollSpeed * 2;
        }
        if (titleRise >= 30) {
            // unlockedTrack counts down from 0 only once titleRise has reached 30. After 120 such
            // frames the fade climbs 4 per frame and reaches 255 after 64 more.
            unlockedTrack -= 1;
            if (unlockedTrack <= -120) {
                titleExitTimer += 4;
            }
        }
        // Every title field is reset so the next visit replays the intro, and storyImage is
        // dropped to free it.
        if ((isKeyPressed(13)) || (titleExitTimer >= 255)) {
            unlockedTrack = 0;
            titleExitTimer = 0;
            titleScrollX = 0;
            titleScrollY = 0;
            titleRise = 0;
            titleScrollSpeed = 0;
            storyImage = null;
            loadScreenImage(0);
            panelSprite.setAction(2);
            setState(5);
        }
    }

    private static void drawRacerSelect() {
        if (cachedImage != null) {
            cachedImage = null;
            launchArg = null;
        }
        drawMenuFrame();
        drawRacerInfo();
        uiSprite.draw(graphics, 14, 14, 8);

        for (int i = 0; i < 4; i += 1) {
            if (i == menuChoices[17]) {
                uiSprite.draw(graphics, 38, 130 + 25 * i, 46);
                if (racerPrices[menuChoices[17]][0] == 0) {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 5 + i);
                } else {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 0 + i);
                }
            } else {
                uiSprite.draw(graphics, 24, 130 + 25 * i, 46);
                if (racerPrices[i][0] == 0) {
                }
                selectSprite.draw(graphics, 90, 180 + 25 * i, 0 + i);
            }
            selectSprite.draw(graphics, 180, 180, 20 + menuChoices[17]);
        }
        drawSoftKeys(39, 5);
    }

    private static void drawRacerInfo() {
        selectSprite.draw(graphics, 174, 220, 72);

        // keep the selected entry inside a three-row window
        if (menuChoices[17] - listFirstRow == 3) {
            // Example: listFirstRow 0 with selection 3 gives listFirstRow 1, so rows 1 to 3 are shown.
            listFirstRow = menuChoices[17] - 2;
        } else if (menuChoices[17] > listFirstRow + 2) {
            listFirstRow += 1;
        } else if (menuChoices[17] < listFirstRow) {
            listFirstRow = menuChoices[17];
        }
        selectSprite.draw(graphics, 224, 140, 30);
        if ((unlockedRacers & 1 << menuChoices[17]) > 0) {
            placeAndDraw(racerSprites[menuChoices[17]], 210, 120, false);
            int i;
            int j;
            for (i = 1; i < 4; i += 1) {
                // two points per full pip, an odd point as a half pip
                for (j = 0; j < currentStats[menuChoices[17]][i] >> 1; j += 1) {
                    selectSprite.draw(graphics, GameHandler.STAT_BAR_X[(i - 1)] + j * 12, GameHandler.STAT_BAR_Y[(i - 1)], 55);
                }
                // A stat of 5 draws two full pips and then a half pip 24 pixels to the right.
                if (currentStats[menuChoices[17]][i] % 2 != 0) {
                    selectSprite.draw(graphics, GameHandler.STAT_BAR_X[(i - 1)] + (currentStats[menuChoices[17]][i] >> 1) * 12, GameHandler.STAT_BAR_Y[(i - 1)], 56);
                }
            }
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            // Each unit has two consecutive text entries; index 1 uses 405 and 406.
            drawTextRun(graphics, 403 + (menuChoices[17] << 1), 180, 255, -1, 17);
            drawTextRun(graphics, 404 + (menuChoices[17] << 1), 180, 277, -1, 17);
        } else {
            selectSprite.draw(graphics, 180, 180, 41);
        }
        // The action is set only when it differs, so the sprite is not switched to action 1 again
        // every frame.
        if (((gameState == 44) || (gameState == 49)) && (selectedRacer != -1) && (racerSprites[selectedRacer].action != 1)) {
            racerSprites[selectedRacer].setAction(1);
        }
    }

    private static void drawMenuFrame() {
        drawTiledBackground();
        drawFramePair(panelSprite, 180, 255, 21, 20, 3);
        drawNumber(selectSprite, 210, 216, 10, playerGold, 31);
    }

    private static void drawTiledBackground() {
        graphics.setColor(21406);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        int i = bannerImage.getWidth();
        int j = bannerImage.getHeight();
        for (int k = 0; k < 180 / j + 1; k += 1) {
            for (int m = 0; m < 360 / i + 1; m += 1) {
                // Anchor 17 centres a tile horizontally on m * i, while anchor 20 puts its left
                // edge there, so odd rows sit half a tile off from even rows.
                graphics.drawImage(bannerImage, m * i, k * j - bgScrollY, k % 2 == 0 ? 17 : 20);
            }
        }
        // + binds before <<, so the bound is (180 / j + 1) * 2. With a 40-pixel tile, the first
        // loop draws rows 0 to 4 and this loop draws rows 5 to 9.
        for (int n = 180 / j + 1; n < (180 / j + 1 << 1); n += 1) {
            for (int i1 = 0; i1 < 360 / i + 1; i1 += 1) {
                graphics.drawImage(bannerImage, i1 * i, n * j - bgScrollY, n % 2 == 0 ? 17 : 20);
            }
        }
        // bgScrollY runs 0, 2, ... 180 and then wraps to 0.
        if (bgScrollY < 180) {
            bgScrollY += 2;
        } else {
            bgScrollY = 0;
        }
        uiSprite.draw(graphics, 180, 29, 50);
        uiSprite.draw(graphics, 180, 360, 51);
    }

    private static boolean loadExitStep() {
        drawLoadingScreen(10);
        System.out.println("s_load_step = " + loadStep);
        switch (loadStep) {
            case 0:
                releaseRaceAssets();
                break;
            case 1:
                loadScreenImage(3);
                break;
            case 2:
                // Step 2 returns without incrementing, so later calls keep returning true until
                // loadStep is reset.
                return true;
        }
        loadStep += 1;
        return false;
    }

    private static boolean loadPostRaceStep() {
        switch (loadStep) {
            case 0:
                // recordSaved makes this save happen only once, however often loading restarts.
                if (recordSaved == 0) {
                    recordSaved = 1;
                    System.out.println("ff");
                    persistRecord(true);
                }
                releaseRaceAssets();
                System.gc();
                break;
            case 1:
                selectLoader = new Frame();
                selectLoader.load("/selp");
                selectLoader.prepare(0, 0);
                selectSprite = new Sprite(-1, -1, 15, 0, selectLoader, true);
                // The results screen's banner; the race's /cd0 sprite was released in step 0.
                countdownSprite = new Sprite(-1, -1, 15, 0, selectLoader, true);
                for (int i = 0; i < 3; i += 1) {
                    new Sprite(-1, -1, 15, 0, selectLoader, true);
                }
                break;
            case 4:
                trackPreviews = new Image[12];
                try {
                    openResource("/trsp");
                    int i = 0;
                    // Reads six images into a twelve-slot array. If any read throws, the remaining
                    // slots stay null and loading moves on to the next step.
                    while (true) {
                        if (i < 6) {
                            byte[] buffer = readResource(i);
                            trackPreviews[i] = Image.createImage(buffer, 0, buffer.length);
                            i += 1;
                            continue;
                        }
                        closeResource();
                        break;
                    }
                } catch (Exception e) {
                    System.out.println("123123");
                }
                fillScreenBuffer(6);
                System.gc();
                break;
            case 9:
                racerSheets = new Frame[4];
                racerSprites = new Sprite[4];
                int i;
                for (i = 0; i < racerSprites.length; i += 1) {
                    racerSheets[i] = new Frame();
                    // Resource names run from /UC0 to /UC3 and sprite ids from 32 to 35, one per
                    // unit.
                    racerSheets[i].load("/UC" + i);
                    racerSheets[i].prepare(0, 0);
                    racerSprites[i] = new Sprite(-1, -1, 32 + i, 0, racerSheets[i], true);
                }
                // The stage advances, at most to 9, after a win or when forceAdvance is set. The record
                // is saved after the increment, so it holds the new stage.
                if (((battleResult == 1) || (forceAdvance)) && (trackIndex < 9)) {
                    trackIndex += 1;
                    if (mode == 5) {
                        unlockMode = 5;
                    } else if (mode == 1) {
                        unlockMode = 1;
                    }
                }
                persistRecord(true);
                finishTrack();
                break;
            case 11:
                loadScreenImage(0);
                panelSprite.setAction(3);
                break;
            case 14:
                vsFrame = new Frame();
                vsFrame.load("/vs");
                vsFrame.prepare(0, 0);
                vsSprite = new Sprite(-1, -1, 38, 0, vsFrame, true);
                break;
        }
        loadStep += 1;
        // Steps without a case do nothing, so loading is spread across calls. The method reports
        // done once loadStep reaches 32.
        if (loadStep >= 32) {
            return true;
        }
        return false;
    }

    private static void handleHubInput() {
        if (stateEntered) {
            // Handled once per flag: the record is saved, the flag is cleared, and then the music
            // is restarted.
            persistRecord(false);
            stateEntered = false;
            playMidi(0, -1);
        }
        if ((mode == 5) && (clearNoticeStep == 1) && (menuChoices[23] == 0) && (maxUnlockedTrack[5][0] == 6)) {
            backTarget = gameState;
            setState(53);
        } else if ((mode == 1) && (clearNoticeStep == 0) && (menuChoices[23] == 0) && (maxUnlockedTrack[1][0] == 3)) {
            backTarget = gameState;
            setState(53);
        }
        if ((battleResult == 1) && (trackIndex < 6) && ((rewardedStages & 1 << trackIndex) == 0)) {
            if (trackIndex == 1) {
                ownedRacers = (byte) (ownedRacers | 0x2);
            }
            persistRecord(true);
        }
        int i = stepMenuOption(14, 3, 2, 1, 5);
        if ((isKeyPressed(1)) || (isKeyPressed(2))) {
            // Keys 1 and 2 force i to the current index, so they never count as a confirm.
            i = menuChoices[14];
        }
        if ((i == -1) || (isKeyPressed(13))) {
            switch (menuChoices[14]) {
                case 0:
                    drawUpgradeShop();
                    selectedRacer = -1;
                    setState(42);
                    return;
                case 1:
                    resetRacerPick();
                    setState(55);
                    return;
                case 2:
                    setState(60);
                    break;
            }
        }
    }

    private static void drawHubMenu() {
        drawTiledBackground();
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawFramePair(panelSprite, 180, 180, 15, 14, 3);
        drawUiAnimation(255, 225);
        // Uses the same 25-pixel row spacing as the lists, keyed by menuChoices[14].
        drawCursor(120, 156 + 25 * menuChoices[14]);
        selectSprite.draw(graphics, 195, 180, 63);
        drawSoftKeys(-1, 5);
    }

    private static void drawDifficultySelect() {
        drawTiledBackground();
        uiSprite.draw(graphics, 205, 140, 49, 3);
        uiSprite.draw(graphics, 205, 210, 49, 3);
        uiSprite.draw(graphics, 180, 180, 32);
        selectSprite.draw(graphics, 180, 180, 47);
        selectSprite.draw(graphics, 180, 180, mode == 5 ? 48 : 49);
        selectSprite.draw(graphics, 180, 180, 50);
        selectSprite.draw(graphics, 180, 180, 51);
        int i = stepMenuOption(23, 2, 2, 1, 5);
        if (menuChoices[23] == 0) {
            selectSprite.draw(graphics, 180, 180, 52);
        } else {
            selectSprite.draw(graphics, 180, 180, 53);
        }
        drawCursor(169, menuChoices[23] == 0 ? 144 : 214);
        int j = maxUnlockedTrack[mode][0];
        int k = mode == 5 ? 6 : 3;
        if (j < k) {
            selectSprite.draw(graphics, 180, 180, 54);
        }
        // Row 0 proceeds regardless of the lock. Only row 1 is blocked, while maxUnlockedTrack[mode][0] is
        // below 6 in mode 5 or below 3 otherwise.
        if ((i >= 0) && (!isKeyPressed(13))) {
            if (isKeyPressed(14)) {
                loadScreenImage(2);
                loadSplash();
                bgScrollY = 0;
                setState(12);
            }
        } else if ((menuChoices[23] == 1) && (j < k)) {
            System.out.println("没开启!");
        } else {
            resetRacerPick();
            loadScreenImage(0);
            if (mode == 1) {
                confirmRacerPick();
                setState(34);
            } else if (mode == 5) {
                setState(44);
            }
        }
        drawSoftKeys(39, 5);
    }

    /**
     * Follows the same pick sequence as the confirm branch of handleRacerSelectInput, but the first
     * pick also calls drawTrackSelect before entering state 34.
     */
    private static void confirmRacerPick() {
        if ((selectedRacer == -1) && (racerPrices[menuChoices[17]][0] == 0)) {
            selectedRacer = menuChoices[17];
            kartVariant = 0;
            itemSlotCount = 0;
            uiSprite.setAction(4);
            uiSprite.setAction(4 + menuChoices[7]);
            drawTrackSelect();
            setState(34);
            return;
        }
        if ((selectedRacer != -1) && ((stageRacers[trackIndex][1] == -1) || (stageRacers[trackIndex][3] == -1))) {
            if (stageRacers[trackIndex][1] == -1) {
                if (menuChoices[17] != selectedRacer) {
                    stageRacers[trackIndex][1] = menuChoices[17];
                    return;
                }
            } else if ((menuChoices[17] != selectedRacer) && (menuChoices[17] != stageRacers[trackIndex][1])) {
                stageRacers[trackIndex][3] = menuChoices[17];
                setStateWithReturn(9, 34);
            }
        }
    }

    private static void updateRace() {
        raceFinished = playerKart.lap > raceLaps;
        // The step is fixed for every update. It is quartered to 87 while transitionTimer is still
        // counting down.
        frameDelta = 350;
        if (transitionTimer > 0) {
            transitionTimer -= frameDelta;
            if (transitionTimer <= 0) {
                stateEntered = true;
                fading = false;
            } else {
                frameDelta /= 4;
                fading = true;
            }
        }
        if (hudDelay > 0) {
            hudDelay -= frameDelta;
            if (hudDelay <= 0) {
                stateEntered = true;
            }
        }


        tickHitTimer();
        int i;
        if (bonusTimer > 0) {
            bonusTimer -= frameDelta;
            if (bonusTimer <= 0) {
                i = 0;
                int j = 0;
                // first threshold not below the collected points, capped at the last one
                for (; (bonusPoints > prizeSteps[i]) && (i < prizeSteps.length - 1); i += 1) {
                }
                // The prize is rounded up to that threshold, and the difference from the collected
                // points is added to scoreTable[13].
                prizeMoney += prizeSteps[i];
                scoreTable[13] += prizeSteps[i] - bonusPoints;
                eventFlags |= 0x40;
                bonusPoints = 0;
            }
        }
        if ((!fading) && (counterAC > 0)) {
            counterAC -= frameDelta;
        }
        if (cameraBackOffset > 0) {
            // 200 * 350 >> 12 is 17, so at the normal step the bias drops by 17 per frame and is
            // clamped at 0.
            cameraBackOffset -= (200 * frameDelta >> FIXED_SHIFT);
            cameraBackOffset = Math.max(cameraBackOffset, 0);
        }
        updateCamera(frameDelta);
        if (bannerPending) {
            darkenImage(raceBannerImage, 4096);
            bannerPending = false;
        }

        drawScene();

        int j;
        int k;
        if (bannerTimer > 0) {
            bannerTimer -= frameDelta;
            drawDimOverlay();
            j = 0;
            k = 0;
            if (bannerTimer < 4096) {
                // Below 4096 the boxes move right as the timer falls, by up to 262 pixels at 0.
                // Above 12288 they are raised by k, which shrinks as the timer falls. Example:
                // bannerTimer 2048 gives j = 2048 * 262 / 4096 = 131.
                j = (4096 - bannerTimer) * 262 / 4096;
            } else if (bannerTimer > 12288) {
                k = (bannerTimer - 12288) * 102 / 4096;
            }
            graphics.setColor(16777215);
            fillClippedRect(98 + j, 38 - k, raceBannerImage.getWidth() + 4, 64);
            fillClippedRect(98 + j, 38 - k + 60 + 4, 74, 12);
        }
        if (camBlend > 0) {
            camBlend -= frameDelta;
            if (camBlend < 0) {
                camBlend = 0;
            }
            // Eases camX toward the boost level's table value, with the gap shrinking as camBlend
            // falls and gone at 0. Example: target 100, camX 160 and blend 3072 give 100 + 60 *
            // 3072 / 6144 = 130. i is reused here only as a temporary.
            camX = (i = camXTable[playerKart.level]) + (camX - i) * camBlend / 6144;
            camY = (i = camYTable[playerKart.level]) + (camY - i) * camBlend / 6144;
        }
        if (raceFinished) {
            // battleResult -1 means undecided. The outcome, music and result animation are
            // therefore set once, on the first update after the player's lap passes raceLaps. Only
            // playerRankIndex 5 counts as a win.
            if (battleResult == -1) {
                battleResult = playerRankIndex == 5 ? 1 : 0;
                playMidi(battleResult == 1 ? 6 : 5, 1);
                resultBanner.setAction(battleResult == 1 ? 2 : 3);
                if (battleResult == 1) {
                    startSlowMotion();
                }
            }
            drawDimOverlay();
            graphics.setColor(0);
            if ((playerKart.state == 0) && (resultBanner.finished)) {
                // Results wait until finishWait passes 12288, which takes 36 increments of 350.
                if ((finishWait > 12288L) || (finishWait > 32768L)) {
                    // Step 1 is used only for a win in mode 11; otherwise step 0 jumps straight to
                    // 2. Step 2 pays out, enters state 27 and restarts loadStep at 0 for
                    // loadPostRaceStep.
                    switch (battleStep) {
                        case 0:
                            if ((mode == 11) && (battleResult == 1)) {
                                eventCursor = findEventIndex(trackIndex * 3 + 2);
                                battleStep += 1;
                                return;
                            }
                            battleStep += 2;
                            return;
                        case 1:
                            drawRaceOverlay();
                            return;
                        case 2:
                            if (battleResult == 1) {
                                scoreTable[16] = prizeMoney;
                            }
                            playerGold += prizeMoney;
                            setState(27);
                            loadStep = 0;
                            break;
                    }
                    return;
                }
                finishWait += frameDelta;
            }
        }
        // The first-run tutorial takes its next step once the player reaches the step's target distance.
        if (tutorialMode && playerKart.lap * 200 + playerKart.segment >= tutorialTarget) {
            showTutorialHint(100 + tutorialStep);
        }
        updateLapTime();
        translateView(0, 0);


        if (hudDelay <= 0) {
            // While fading, only 30-pixel black bands at the top and bottom are drawn instead of
            // the full frame.
            if (fading) {
                setClip(0, 0, SCREEN_W, SCREEN_H);
                fillColorRect(0, 0, 0, 360, 30);
                fillColorRect(0, 0, 330, 360, 30);
            } else {
                drawRaceOverlay();
            }
        }
        if ((fading) && (hudDelay <= 0)) {
            barGoal = barSource;
            if ((i = barGoal - barValue) > 0) {
                // barValue closes the gap to barGoal by the fraction frameDelta / transitionTimer
                // and is clamped so it never overshoots.
                barValue += frameDelta * i / transitionTimer;
            }
            if (barValue > barGoal) {
                barValue = barGoal;
            }
        }
        // A transition flag raised in this update is seen only by the calls made during it.
        stateEntered = false;
    }

    private static void updateLapTime() {
        if (playerKart.lap <= raceLaps) {
            long l = System.currentTimeMillis();
            // Zero doubles as "not yet recorded", so each lap's start is taken once, on the first
            // update at checkpoint 0.
            if ((playerKart.segment == 0) && (lapStartTimes[playerKart.lap] == 0L)) {
                lapStartTimes[playerKart.lap] = (l - clockBase);
            }
            // Lap 0 is never timed. lap runs up to raceLaps here, so lapStartTimes and lapDurations need
            // more than raceLaps entries.
            if (playerKart.lap > 0) {
                // lapStartTimes holds times relative to clockBase, so subtracting both gives the time
                // since the lap started. Example: clockBase 1000, a lap started at 5000 (stored as
                // 4000), now 7000: 7000 - 4000 - 1000 = 2000 ms.
                lapTime = (l - lapStartTimes[playerKart.lap] - clockBase);
                lapDurations[playerKart.lap] = (l - lapStartTimes[playerKart.lap] - clockBase);
            }
        }
    }

    private static void updateWaitTimer() {
        if (muteSetting > 0) {
            if ((stateEntered) && (fastForward)) {
                stateEntered = false;
                // A transition with fastForward set cuts the remaining wait to 2048, which lasts
                // six updates at 350.
                waitRemaining = 2048;
            }
        } else {
            // With muteSetting at 0 or below, waitRemaining is set to frameDelta so that it reaches 0 in
            // this same update.
            waitRemaining = frameDelta;
        }
        waitRemaining -= frameDelta;
        if (waitRemaining <= 0) {
            waitFrames = 0;
            setStateWithReturn(9, 26);
        }
    }

    private static void updateRespawn() {
        graphics.setColor(0);
        setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        respawnTimer -= frameDelta;
        if (respawnTimer < 0) {
            // Once respawnTimer drops below zero, the player respawns at the same lap, checkpoint and
            // track position. Crash and spin state and the shared sprite selection are cleared
            // before resuming.
            playerKart.placeAt(playerKart.lap, playerKart.segment, playerKart.segmentPos, 0);
            cameraLateral = playerKart.elevation;
            playerKart.crashed = false;
            playerKart.spinning = false;
            playerKart.spinTime = 0;
            Sprite.activeCount = 0;
            Sprite.selectedIndex = -1;
            Sprite.resetAll();
            resumeState();
        }
    }


    private static void updateRaceIntro(){
        // Phase 1 waits for a key press, so its time is not accumulated. Sprite ticks still run in
        // every phase.
        if(introPhase != 1)cameraBaseAngle += frameDelta;        
        Sprite.tick(frameDelta);
        switch(introPhase){
            case 0: {
                camX = 750;
                // 缓出曲线：随时间减小额外的镜头距离
                int remaining = 4096 - (cameraBaseAngle<< FIXED_SHIFT)/6144;
                // Fixed point with 4096 as 1.0: remaining falls from 4096 to 0 over 6144 time
                // units and is squared, so the extra distance eases out. At cameraBaseAngle 0 camX is
                // 750+800=1550, at 3072 it is 750+200=950, and at 6144 it is 750. The max below
                // keeps any overshoot from going under 750.
                camX += ( ( 800*(remaining * remaining >> FIXED_SHIFT)) >> FIXED_SHIFT) ;
                camX = Math.max(750, camX);
                playerKart.state = 0;
                if(cameraBaseAngle > 6144){
                    introPhase++;
                }
                else if(cameraBaseAngle > 6144)
                    introPhase += 2;
                break;
            }
            case 1:
                camX = 750;
                cameraBaseAngle = 0;
                break;
            case 2:
                camX = 750;
                if(cameraBaseAngle > 6144){
                    cameraBaseAngle = 0;
                    introPhase++;
                }
                break;
            case 3:
                camX = 750;
                if(cameraBaseAngle > 2457){    
                    cameraBaseAngle = 0;
                    introPhase++;
                }
                break;
            case 4:
                camX = 750;
                if(cameraBaseAngle > 2457){
                    cameraBaseAngle = 0;
                    introPhase++;
                }
                break;
            case 5:
                camX = 750;
                // Phase 5 also waits for the countdownSprite animation to finish, so it can take longer
                // than 2457.
                if(cameraBaseAngle > 2457 && countdownSprite.finished){
                    cameraBaseAngle = 0;
                    introPhase++;
                }
                break;
            case 6:
                playerKart.state = 1;
                if(cameraBaseAngle > 2457){
                    cameraBaseAngle = 0;
                    introPhase++;
                }
                break;
            case 7:
                playerKart.value = 0;
                Sprite.resetAll();
                setState(35);
                // Leaving the intro sets the same 262144 bit as a downward threshold crossing.
                eventFlags |= 262144;
                break;
            default: break;
        }
        drawScene();
        drawRaceOverlay();
        if (introPhase == 1) {
            drawFramePair(panelSprite, 180, 180, 16, 14, 7);
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            if(tutorialMode){
                    for(int i = 0; i < 4; i++)
                    drawTextRun(graphics, 336+i,180,151+i*15 ,0x63,3);
            }
            else{
                drawTextRun(graphics, 298, 180,170,0x63,3);
                drawTextRun(graphics, 301, 180,205,0x63,3);
                if(!tutorialMode)
                    hudSprite.draw(graphics, 180, 180, 57);
            }
            if(isKeyPressed(13) || isKeyPressed(5))
                introPhase++;
            drawSoftKeys(-1, 5);
        }
        if(introPhase > 1){
            resetClip();
            countdownSprite.update();
            countdownSprite.draw(graphics);
            if(35 == gameState)countdownSheet.advance();
        }
        int previousValue = playerKart.value;
        int threshold = playerKart.params[1];
        // 无按键时数值回落到0，按键时逐渐逼近阈值的150%
        if(keyState[5] <= 0 && keyState[1] <= 0){
            // Exponential decay toward 0. Each call removes min(max(frameDelta*3,0),4096)/4096 of
            // the value. For example, frameDelta 100 removes 300/4096 (about 7%). A frameDelta of
            // 1366 or more clamps the factor to 4096 and zeroes the value at once.
            playerKart.value = playerKart.value + (Math.min(Math.max(frameDelta * 3, 0), 4096) * - playerKart.value>> FIXED_SHIFT);
        }
        else{
            // The effect starts only when a key state is exactly 1, not on every frame it is held.
            if(keyState[5] == 1 || keyState[1] == 1)
                Sprite.startEffect(14, 4096, false, 10);
            playerKart.update(frameDelta);
            // Same easing, but toward threshold*150/100. A threshold of 1000 gives a target of
            // 1500, so a held key always ends up above the threshold.
            playerKart.value = playerKart.value + (Math.min(Math.max(frameDelta *3, 0), 4096) * (threshold *150 /100 - playerKart.value) >> FIXED_SHIFT);
        }
        // The flags are set only on the frame where the value crosses the threshold: 131072 on the
        // way up, 262144 on the way down. Staying on one side sets nothing.
        if(previousValue < threshold && playerKart.value >= threshold){
            eventFlags |= 131072;
            return;
        }
        else if(previousValue >= threshold && playerKart.value < threshold){
            eventFlags |= 262144;
            return;
        }
        else return;
    }
    private static void drawPauseConfirm(){        
        if(stateEntered){
            drawScene();
            drawRaceOverlay();
            // The selection restarts at the first entry each time this state is entered.
            menuSelections[1] = 0;
            selectionDirty[1] = true;
            stateEntered = false;
        }
        uiSprite.draw(graphics, 180, 180, 17);
        selectionDirty[1] = false;
        int i;
        // A negative result or key 13 means the current option was confirmed.
        if((i = stepMenuOption(13, 2, 3, 4, 5)) < 0 || isKeyPressed(13))
            switch(menuChoices[13]){
                case 0: 
                    setState(28);
                    break;     
                case 1:
                switch(menuChoices[12]){
                    case 1: 
                        setState(26);
                        break;
                    case 4: 
                        setState(27);
                        loadStep = 0;
                        break;
                    case 5:
                        setState(59);
                        break;
                    default: break;
                }
                break;
                default: break;    
        }
        // Icon x is 195 for option 0 and 115 for option 1.
        drawCursor(195 - menuChoices[13] *80, 180);
        drawSoftKeys(-1, 5);
    }
    private static void drawHubQuitConfirm(){
        uiSprite.draw(graphics, 180, 180, 17);
        selectionDirty[1] = false;
        int i;
        if((i = stepMenuOption(13, 2, 3, 4, 5)) < 0 || isKeyPressed(13))
            switch(menuChoices[13]){
                case 0: 
                    setState(41);
                    break;
                case 1:
                    setStateWithReturn(8, 26);
                    break;
                default: break;
        }
        drawCursor(195 - menuChoices[13] *80, 180);
        drawSoftKeys(-1, 5);
    }
    private static void drawPauseMenu(){
        if(stateEntered){
            drawScene();
            drawRaceOverlay();
            menuSelections[0] = 0;
            selectionDirty[0] = true;
            stateEntered = false;
            infoPage = 0;
            stateEntered = false;

            stopMusic();
        }
        setClip(0, 0, SCREEN_W, SCREEN_H);
        drawFramePair(panelSprite, 180, 190, 19, 18, -1);
        hudSprite.draw(graphics, 180, 180, 49);
        if(muteSetting == 1)hudSprite.draw(graphics, 180, 180, 56);
        else hudSprite.draw(graphics, 180, 180, 53);
		setClip(0, 0, SCREEN_W, SCREEN_H);
		int option;
		if((option = stepMenuOption(12, 6, 2, 1, 5)) < 0 || isKeyPressed(13))
			switch(menuChoices[12]){     
				case 0:{
                    resumeState();
                    clearKeyStates();
                    // In modes 1 and 5, tracks above 7 are shifted down by 7 before indexing
                    // stageMusic. For example, track 9 uses entry 2. Other modes use musicStage.
                    int index = (mode == 1 || mode ==5)?(trackIndex > 7 ? trackIndex - 7 : trackIndex):musicStage;
                        
                    toggleRaceClock();
                    playMidi(stageMusic[index],-1);
					break;
				}
				case 1: 
					setState(29);
					break;
				case 2: 
					// Toggles between 0 and 1 only.
					muteSetting = (muteSetting + 1) % 2;
					if (muteSetting == 1) stopMusic();
					break;
				case 3:{
					loadScreenImage(0);
					helpSheet=new Frame();
					helpSheet.load("/dj");
					helpSheet.loadRange(0, 4);
					helpSprite = new Sprite(-1,-1,21,0,helpSheet,true);
                    // Saved so the item info screen can return here through goBackState. The frame
                    // and sprite created above are released when that screen is left.
                    backTarget = gameState;
					setState(15);
					break;
				}
				case 4: 
					setState(29);
					break;
				case 5: 
					setState(29);
					break;
				default: break;
			}
		// Icon y steps 20 per option, starting at 148.
		drawCursor(120, 148 + menuChoices[12] *20);
		drawSoftKeys(-1, 5);	
		drawUiAnimation(255, 235);
    }
    private static void drawAboutScreen(){
        if(stateEntered){
            infoPage = 0;
            if(fastForward) menuSelections[0] = 0;
            selectionDirty[0] = true;
            stateEntered = false;
            setClip(0, 0, SCREEN_W, SCREEN_H);
        }
        drawTiledBackground();
        setClip(0, 0, SCREEN_W, SCREEN_H);drawTextRun(graphics,43,180,45,0x63,3);
        for(int i =0;i<9;i++){
            // Each page shows up to 9 runs starting at 44+infoPage*8, capped at run 53. Page 0
            // shows 44..52 and page 1 shows 52..53.
            if(infoPage * 8 + 44 +i <=53)
                drawTextRun(graphics,44+ infoPage*8 +i, 180,45+i*15 ,0x63,3);
        }
        drawSoftKeys(39,-1);
        if(isKeyPressed(14)){
            loadScreenImage(2);
            setState(12);
        }
    }
    private static void drawHelpScreen(){
        if(stateEntered){
            infoPage = 0;
            if(fastForward) menuSelections[0] = 0;
            selectionDirty[0] = true;
            stateEntered = false;
            setClip(0, 0, SCREEN_W, SCREEN_H);
        }
        drawTiledBackground();
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(16738539);
        graphics.setFont(defaultFont);
        if(infoPage == 0)
            for(int i =12;i<=22;i++){
                if(infoPage * 8 +i <=22)
                    drawTextRun(graphics,i, 180,45+(i-12)*15,0x63,3);
            }
        else if(infoPage == 1)
            for(int i =0;i<=10;i++){
                if(23 +i <=32)
                    drawTextRun(graphics,23+ i, 180,47+i*15 + 30,0x63,3);
            }
        else if(infoPage == 1)
            for(int i =0;i<=10;i++){
                if(23 +i <=32)
                    drawTextRun(graphics,23+ i, 180,35+i*15 + 30,0x63,3);
            }
        else if(infoPage ==2)
            for(int i =0;i<=10;i++){
                if(33 +i <=42)
                    drawTextRun(graphics,33+ i, 180,47+i*15 + 30,0x63,3);
            }
        else{
            // 道具说明页：每页显示两件道具
            int i =(infoPage-3) << 1;
            graphics.setColor(0xf00000);
            graphics.drawString("道具说明：", 180, 70, 17);
            for(int j =0;j<itemDescriptions[0].length;j++){
                if(j == 0) graphics.setColor(0xf000);
                else graphics.setColor(16771584);
                helpSprite.draw(graphics, 60, 135,1+i);
				setClip(0, 0, SCREEN_W, SCREEN_H);
				graphics.drawString(itemDescriptions[i][j], 130, 101+j*30, 0);
                if(i<=itemDescriptions.length){
                    helpSprite.draw(graphics, 60, 247,1+i + 1);
                    setClip(0, 0, SCREEN_W, SCREEN_H);
                    graphics.drawString(itemDescriptions[i + 1][j], 130, 213+j*30, 0);
                }
            }
        }

        helpSprite.draw(graphics, 180, 325, 7+infoPage);
        drawSoftKeys(39,7);
        if(isKeyPressed(14)){
            if(null != helpSheet){helpSheet.release();helpSheet = null;}
            if(null != helpSprite){helpSprite.release();helpSprite = null;}
            // Coming from state 12, its sprite sheet is reloaded before returning.
            if(backTarget == 12)loadScreenImage(2);
            goBackState();
        }
        if(isKeyPressed(13) || isKeyPressed(5) || isKeyPressed(5))
            infoPage = (infoPage > 4) ? 0 : ++infoPage;
    }
	private static void drawSoundMenu(){
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawTiledBackground();
        drawDialogBox(180, 180, 0);
        drawSoftKeys(39,5);
        byte previous;
        previous = menuChoices[11];
		int option = stepMenuOption(11, 2, 3, 4, 5);
        // Moving the selection marks the state as changed so it is redrawn.
        if(previous != menuChoices[11])
            stateEntered = true;
        menuSprite.draw(graphics,180,180,12+menuChoices[11]);
		if(option < 0 || isKeyPressed(13)){
            switch(menuChoices[11]){
                case 0:
                    muteSetting = 0;
                    playMusic(0);
                    loadScreenImage(2);
                    setState(12); 
			    break;
                case 1:
                    muteSetting = 1;
				    stopMusic();
                    loadScreenImage(2);
                    setState(12);
			    break;
                default: break;
			}
        }
        // Backing out returns to state 12 without changing the sound setting.
        if(isKeyPressed(14)){
			loadScreenImage(2);
			setState(12);
        }
    }
	private static void drawExitMenu(){
        // On entry, a selection left at 2 or more from another menu is reset to 0.
        if(stateEntered && menuSelections[1] >= 2)menuSelections[1] = 0;
		drawTiledBackground();
        drawDialogBox(180, 180, 0);
        drawSoftKeys(39,5);
		byte previous;
        previous = menuChoices[9];
		int option = stepMenuOption(9, 2, 4, 3, 5);
        if(previous != menuChoices[9])
            stateEntered = true;
        menuSprite.draw(graphics,180,180,11-menuChoices[9]);
		// Without a confirm, only the back key leaves this menu.
		if(option >= 0 && !isKeyPressed(13)){
            if(isKeyPressed(14)){
				loadScreenImage(2);
				setState(12);
			} 
			return;
		}
		if(menuChoices[9] == 1){
            loadScreenImage(3);
            setState(21);
            return;
        }
	    loadScreenImage(2);
		setState(12);
	}
    private static void rotateWheelNext(){
		for(int i = 0;i < animCounters.length;i++){
			animCounters[i]++;
			// Counters cycle through 7 frames, 0..6.
			if(animCounters[i] > 6){
				animCounters[i] = 0;
			}
		}
	} 
    private static void rotateWheelPrev(){
        for(int i = 0;i < animCounters.length;i++){
            animCounters[i]--;
            if(animCounters[i] < 0){
                animCounters[i] = 6;
            }
        }
    }
	private static void drawHandCursor(){
        setClip(0, 0, SCREEN_W, SCREEN_H);
        // The slot icons are drawn only once the hand animation has finished. Until then only the
        // hand is drawn.
        if(handSprite.finished){
            menuSprite.draw(graphics, slotPositions[3][0], 42 + slotPositions[3][1], 21);
			menuSprite.draw(graphics, slotPositions[3][0], 42 + slotPositions[3][1], 1+animCounters[animCounters.length - 1]);
			menuSprite.draw(graphics, slotPositions[0][0], 42 + slotPositions[0][1], 23);
			menuSprite.draw(graphics, slotPositions[0][0], 42 + slotPositions[0][1],14 + animCounters[0]);
			menuSprite.draw(graphics, slotPositions[1][0], 42 + slotPositions[1][1], 21);
			menuSprite.draw(graphics, slotPositions[1][0], 42 + slotPositions[1][1], 1+animCounters[1]);
			menuSprite.draw(graphics, slotPositions[2][0], 42 + slotPositions[2][1], 21);
			menuSprite.draw(graphics, slotPositions[2][0], 42 + slotPositions[2][1], 1+animCounters[2]);
        }
		else{
			placeAndDraw(handSprite, 180, 180, false);
        }
    }
    private static void moveHandCursor(){
        if(isKeyPressed(2) || isKeyPressed(4)){
            // The counters and menuChoices[10] both wrap within 0..6, so they step together in either
            // direction.
            rotateWheelNext();
            if(menuChoices[10] == 6)menuChoices[10]=0;
            else menuChoices[10]++;
            // A new hand action starts only after the current one finishes, so rapid presses move
            // the selection without restarting the animation.
            if(handSprite.finished){
                 handSprite.setAction(2+animCounters[animCounters.length - 1]);
            }
        }
        else if(isKeyPressed(1) || isKeyPressed(3)){
            rotateWheelPrev();
            if(menuChoices[10] == 0)menuChoices[10] = 6;
            else menuChoices[10]--;
            if(handSprite.finished){
                handSprite.setAction(13-animCounters[0]);
            }
        }
    }
    private static void handleMainMenu(){
        drawSoftKeys(-1,5);
        if(stateEntered){
            resetMenuSelections(0);
            stateEntered = false;
            screenStep = 0;
        }
        moveHandCursor();
		drawHandCursor();
        if(isKeyPressed(13) || isKeyPressed(5)){
            switch(menuChoices[10]){
                case 0: 
                    menuImage = null;
                    mode = 1; 
                    capUpgradedStats();
                    try {
                        openResource("/story");
                        byte[] buf =  readResource(0);
                        storyImage = Image.createImage(buf, 0, buf.length);
                        closeResource();
                    }
                    catch(Exception e){}
                    loadScreenImage(0);
                    panelSprite.setAction(2);
                    setState(5);
                    if(tutorialMode){
                        selectedRacer = 1;
                        playerDriverId = 0;
                        setStateWithReturn(9, 26);}
					break;
                case 1:
                    menuImage = null; 
                    // With tutorialMode set, this option always goes to state 53.
                    if(tutorialMode){
                        backTarget = gameState;
                        setState(53);
                        break;
                    }else{
                        mode = 5;  
                        // Mode 5 opens only after story progress on slot menuChoices[0] reaches track
                        // 3. Otherwise the locked notice is shown in state 53.
                        if(maxUnlockedTrack[1][menuChoices[0]] < 3){
                            lockedModeNotice = true;
                            maxUnlockedTrack[mode][menuChoices[23]] = 4;
                            backTarget = gameState;
                            setState(53);
                            break;
                        }
                    }
					capUpgradedStats();
                    try {
                        openResource("/story");
                        byte[] buf =  readResource(1);
                        storyImage = Image.createImage(buf,0,buf.length);
                        closeResource();
                    }
                    catch(Exception e){}
                    loadScreenImage(0);
                    panelSprite.setAction(2); 
                    setState(5);
					break;
                case 2: 
                    setState(3);
					break;
                case 3: 
                    loadScreenImage(0);
                    setState(14);
					break;
                case 4: 
                    loadScreenImage(0);
                    helpSheet = new Frame();
                    helpSheet.load("/dj");
                    helpSheet.loadRange(0, 4);
                    helpSprite = new Sprite(-1,-1,21,0,helpSheet,true);
                    backTarget = gameState;
                    setState(15);
                    break;
                case 5:
                    loadScreenImage(0);
                    setState(16);
                    break;
                case 6: 
                    loadScreenImage(0);
                    setState(13);
                    break;
                default:
                    break;
            }
        }
    }
    private static void updateSparkles(){
        setClip(0, 0, SCREEN_W, SCREEN_H);
        for(int i =0; i<sparkleX.length;i++){
            // Sparkles cycle through effectImages by index, so there may be more sparkles than
            // images.
            int j =i% effectImages.length;
            boolean left = randomRange(0, 100)<50;
            int speed = randomRange(5, 10);
            // 移出屏幕顶部后重新随机水平位置与速度
            sparkleX[i] = sparkleRise[i] >360+(effectImages[j].getHeight()>>1)?left?
                    180-randomRange(0, 180-(effectImages[j].getHeight()>>1))
                :180+randomRange(0, 180-(effectImages[j].getHeight()>>1)):sparkleX[i];
            sparkleY[i] =360-sparkleRise[i];
            graphics.drawImage(effectImages[j],sparkleX[i],sparkleY[i], 3);
            sparkleSpeed[i]= sparkleRise[i]>360+(effectImages[j].getHeight()>>1)?speed:sparkleSpeed[i];
            sparkleRise[i]=sparkleRise[i]>360+(effectImages[j].getHeight()>>1)
                    ?(-(effectImages[j].getHeight()>>1)):(sparkleRise[i]+=sparkleSpeed[i]);
        }
    }
    private static void drawSoundPrompt(){
        if (stateEntered) {
            stateEntered = false;
            menuSelections[0] = 0;
        }
        fillColorRect(0,0, 0, SCREEN_W, SCREEN_H);
        uiSprite.draw(graphics,180,180,43);
		drawCursor(80,menuSelections[0] == 0?162:210);
		drawCursor(160,menuSelections[0] == 0?162:210);
		selectionDirty[0] = false;  
		// cycleIndex returns 2 on confirm.
		if(cycleIndex(0, 2, 1, 2, true) == 2){
			// Selection 0 or 1 becomes muteSetting directly, where 1 means sound off.
			muteSetting = menuSelections[0];
			setState(8);
			loadSound(7);
			playMidi(7,-1);
		}
    } 
    private static void updateSelectLoader(){
        loadSelectStep();
    }
    private static void drawLoadingScreen( int j){
		fillColorRect(21406,0, 0, SCREEN_W, SCREEN_H);
        drawProgressBar(loadStep, j);
    }
	private static void drawTrackPreview(){
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		graphics.setColor(-16755810);
		graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		// Mode 1 uses images 0..2. Other modes use 3..5, which matches the track numbering in
		// handleTrackSelect.
		int i=0;i=mode == 1?menuChoices[7]:menuChoices[7] + 3;
        drawTiledBackground();
		selectSprite.draw(graphics,180,180,88);
		graphics.setColor(0xff0000);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		graphics.drawImage(trackPreviews[i], 180, 55, 17|Graphics.TOP);
	}
    private static void drawTrackSelect(){
		drawTrackPreview();
		drawFramePair(panelSprite, 180, 264, 16, 14, 5);
		int i=0;i=mode == 1?menuChoices[7]:menuChoices[7] + 3;
		selectSprite.draw(graphics,180,247,66+i);
		if(spriteSetsLoaded){
			placeAndDraw(uiSprite, 180, 190, false);
			drawSoftKeys(39,5);
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        // Each of the six panels has two consecutive text runs. For example, i=4 uses 399 and 400.
        drawTextRun(graphics,i*2 +391,180 ,258,-1,17);
		drawTextRun(graphics,i*2 +392,180 ,278,-1,17);
	}
    private static void releaseSpriteSets(){
        for(int i = 0;i<racerSheets.length;i++){
            if(racerSheets[i] != null){
                racerSheets[i].release();
                // Data is dropped along with each set, and the matching page sprite slot is
                // cleared, so this array and racerSprites must have the same length.
                racerSheets[i].data = null;        
                racerSheets[i] = null;
                racerSprites[i] = null;
            }
        }
        // 只保留当前赛道对应的两张图片
        for(int i = 0;i<trackPreviews.length;i++){
            // Keeps trackPreviews[trackIndex] and trackPreviews[trackIndex+6] only. For example,
            // track 2 keeps indices 2 and 8.
            if (i != trackIndex + 0 && i!= trackIndex + 6 && trackPreviews[i] != null)
                trackPreviews[i] = null;
        }
		spriteSetsLoaded = false;
    }
    private static void handleTrackSelect(){
        // A new record on track 1, 2, 4 or 5 in the same mode as unlockMode diverts to state 53
        // before any track input is handled.
        if(unlockedTrack != 0 && unlockedTrack != 3 && unlockedTrack <= 5 && (byte)mode == unlockMode){
            backTarget = gameState; 
            setState(53);
            return;
        }
        byte previous;
        previous = menuChoices[7];
		if(spriteSetsLoaded){
            // Keeps menuChoices[7] in 0..2. The cursor action stays at 4 plus the slot.
            if(isKeyPressed(4) && menuChoices[7] < 2){
                menuChoices[7]++;
                uiSprite.setAction(4+menuChoices[7]);
            }
            else if(isKeyPressed(3) && menuChoices[7] > 0){
                menuChoices[7]--;
                uiSprite.setAction(4+menuChoices[7]);
            }
		}
		if(menuChoices[7] != previous)
            stateEntered = true;
		if(isKeyPressed(13) || isKeyPressed(5)){
			System.out.println("s_curMaxTrack[MODE_STORY][s_MenuSlot[0]] = "+ maxUnlockedTrack[1][menuChoices[0]]);
            // Mode 5 tracks are numbered from 3, so the slot index 0 to 2 is shifted before
            // comparing it with the unlocked maximum of this mode and slot column.
            int track = mode == 5?menuChoices[7] + 3:menuChoices[7];
			if(track <= maxUnlockedTrack[mode][menuChoices[23]]){      
                if(mode == 1)trackIndex = menuChoices[7];
                else trackIndex = menuChoices[7] + 3;
                if(gameState == 54 && spriteSetsLoaded){
                    releaseSpriteSets(); 
					spriteSetsLoaded = false;
                }
                else if(spriteSetsLoaded)releaseSpriteSets();
				uiSprite.setAction(1);
                setState(26);
				spriteSetsLoaded = true;
			}
            else{
                backTarget = gameState;
                setState(53);
            }
		}
		else if(isKeyPressed(14) && spriteSetsLoaded){
			loadStep = 0;
            stateEntered = true;
            spriteSetsLoaded = true;
			resetRacerPick();
			if (gameState == 54) {
                setState(55);
            }
			else{
                if(mode == 1){
                    uiSprite.setAction(0);
                    setState(5);
                }
                else if(mode == 5)setState(44);
			}
		}
    }
    private static void resetRacerPick(){
        selectedRacer = -1;
        for(int i = 0;i <racerSprites.length;i++){
            racerSprites[i].setAction(0);
        }
    }
    private static void freeCachedSets(){
        if(null != cachedSet1){
            cachedSet1.release();
            cachedSet1.data = null;
            cachedSet1 = null;
        }
        if(null != cachedSet2){
            cachedSet2.release();
            cachedSet2.data = null;
            cachedSet2 = null;
        }
        // Both references are cleared before the collection request, so the sets can actually be
        // reclaimed.
        System.gc();
    } 
    private static void finishTrack(){
        if(busy) cameraYaw = 0;
        // Only a track beyond the stored maximum raises the unlock level and is marked as a new
        // record. Replaying earlier tracks leaves both unchanged.
        if(trackIndex > maxUnlockedTrack[mode][menuChoices[23]]){
            maxUnlockedTrack[mode][menuChoices[23]] = trackIndex;
            unlockedTrack = trackIndex;
        }
        // 故事模式获胜时记录下一赛道的解锁位
        if(trackIndex < 4 && menuChoices[23] == 0 && mode == 1 && battleResult == 1){
            if ((unlockedRacers & 1<<(trackIndex + 1)) == 0) unlockedRacer = trackIndex +1;
            unlockedRacers |= 1<<(trackIndex + 1);
        }
        // Persist only after the unlock level and record bits above are updated.
        persistRecord(true);
    }
    private static void drawCursor(int x, int y){
		// Any earlier narrower clip is reset so the icon is never cut off.
		graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		uiSprite.draw(graphics,x,y,47);
    }
    private static void drawUiAnimation(int x, int y){
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        placeAndDraw(uiSprite,x,y,false);
    }


   // Start-up loader: first asks whether sound is wanted (key 13 on, key 14 off), then loads
   // one group of resources per call and finally switches to state 11.
   private static void updateStartup() {
      if (stateEntered) {
         cachedImage = null;
         stateEntered = false;
         menuSelections[0] = 1;
      }

      fillColorRect(0, 0, 0, SCREEN_W, SCREEN_H);
      placeAndDraw(bootLogo, 180, 180, false);
      switch (screenStep) {
         case 0:
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            // Key 13 turns sound on (muteSetting 0) and key 14 turns it off (muteSetting 1). playMidi
            // skips playback while muteSetting is 1.
            if (isKeyPressed(13)) {
               muteSetting = 0;
               playMidi(8, 1);
               screenStep = 1;
               bootLogo.setAction(1);
            } else if (isKeyPressed(14)) {
               muteSetting = 1;
               screenStep = 1;
               bootLogo.setAction(1);
            }
            break;
         case 1:
            persistRecord(false);
            break;
         case 2:
            try {
               // The stream stays open after this step and is closed at step 4.
               input = new DataInputStream("".getClass()
                     .getResourceAsStream("/1_conv"));
               if (sineTable != null) {
                  sineTable = null;
               }

               // 2048 entries, matching the angle range 0..2047 drawn in initParticles.
               sineTable = new short[2048];

               for (int k = 0; k < 2048; k++) {
                  sineTable[k] = input.readShort();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
            break;
         case 4:
            try {
               input.close();
               input = null;
            } catch (IOException e) {
               e.printStackTrace();
            }
            break;
         case 5:
            try {
               DataInputStream dis = new DataInputStream("".getClass()
                     .getResourceAsStream("/cti"));
               textCount = dis.readShort();
               textTable = new short[textCount][];

               for (int i = 0; i < textCount; i++) {
                  textTable[i] = new short[dis.readByte() & 255];
               }

               for (int i = 0; i < textCount; i++) {
                  for (int j = 0; j < textTable[i].length; j++) {
                     textTable[i][j] = dis.readShort();
                  }
               }

               dis.close();
               // A read error skips this break and falls into the empty default case, so loading
               // still moves on to the next step.
               break;
            } catch (IOException e) {
            }
         case 3:
         case 9:
         default:
            break;
         case 6:
            ctSprite = new Frame();
            ctSprite.load("/ct");
            ctSprite.prepare(0, 60);
            ctSprite.applyColor(-1769728, 0, 1);
            break;
         case 7:
            try {
               dlSprite = new Frame();
               dlSprite.load("/dl");
               dlSprite.prepare(0, 0);
               loadBarSprite = new Sprite(0, 0, -1, dlSprite, true);
               loadBarSprite.setClip(8, 0, 344, 360);
               loadBarSprite.setAction(1);
               loadBarMarker = new Sprite(0, 0, -1, dlSprite, true);
               loadBarMarker.setClip(8, 0, 344, 360);
               loadBarMarker.setAction(0);
            } catch (Exception e) {
               errorMsg = e.getMessage();
            }
            break;
         case 8:
            htSprite = new Frame();
            htSprite.load("/ht");
            htSprite.prepare(0, 0);
            uiSprite = new Sprite(0, 17, -1, htSprite, true);
            panelSprite = new Sprite(0, 17, -1, htSprite, true);
            break;
         case 10:
            menuSheet = new Frame();
            menuSheet.load("/OP");

            try {
               menuSheet.prepare(0, 0);
            } catch (Exception e) {
               errorMsg = e.getMessage();
            }

            menuSprite = new Sprite(-1, 23, 0, menuSheet, true);
            handSprite = new Sprite(-1, 23, 14, menuSheet, true);
            new Sprite(-1, 23, 1, menuSheet, true);
      }

      // Steps 1 to 13 advance once per call, so each load group gets its own frame. At 14 the
      // loader waits for the sprite's action-1 animation to finish before leaving.
      if (screenStep <= 13 && screenStep != 0) {
         screenStep++;
      } else if (bootLogo.finished && bootLogo.action == 1) {
         loadSound(7);
         playMidi(7, 1);
         setState(11);
         bootLogoSheet.release();
         bootLogoSheet.data = null;
         bootLogo = null;
      }
   }

   // Clears the screen, then calls persistRecord(true), then leaves for state -1 unless held.
   private static void updateSaveAndQuit() {
      if (screenStep == 0) {
         fillColorRect(0, 0, 0, SCREEN_W, SCREEN_H);
         screenStep++;
      } else if (screenStep == 1) {
         persistRecord(true);
         screenStep++;
      } else if (!storageBusy) {
         setState(-1);
      }
   }

   // Releases resources and waits a few frames, then shows the panel until loadRaceStep()
   // reports done, and starts the next state with its music.
   private static void updateRaceLoading() {
      if (stateEntered) {
         if (entryFrame) {
            waitFrames = 0;
         }

         // Resources are released once. This call and the next three return early, so the panel
         // first appears on the fifth call.
         if (waitFrames == 0) {
            releaseRaceAssets();
            System.gc();
            waitFrames++;
         }

         if (waitFrames == 1) {
            waitFrames++;
            return;
         }
         if (waitFrames == 2) {
            waitFrames++;
            return;
         }
         if (waitFrames == 3) {
            waitFrames++;
            return;
         }
         if (waitFrames == 4) {
            waitFrames++;
            return;
         }

         waitFrames = 0;
         stateEntered = false;
         loadStep = 0;
      }

      drawLoadingScreen(32);
      if (loadRaceStep()) {
         loadStep = 0;
         // Without tutorialMode, mode 1 goes to state 4; everything else goes to state 38.
         if (!tutorialMode && mode == 1) {
            setState(4);
         } else {
            setState(38);
         }

         playMidi(stageMusic[musicStage], -1);
      }
   }

   // Loads stage data one step per call: font data at step 2, the event script (/ss) at
   // step 3, and at step 6 moves to the stage's first event and enters state 4.
   private static void updateLoadStage() {
      try {
         if (stateEntered) {
            loadStep = 0;
            stateEntered = false;
         }

         fillColorRect(0, 0, 0, SCREEN_W, SCREEN_H);
         drawLoadingScreen(32);
         switch (loadStep) {
            case 2:
               loadFontData();
               break;
            case 3: {
               DataInputStream dis = new DataInputStream("".getClass()
                     .getResourceAsStream("/ss"));
               short count = dis.readShort();
               eventTypes = new byte[count];
               eventPortraits = new byte[count];
               eventLines = new short[count];

               for (int i = 0; i < count; i++) {
                  eventLines[i] = dis.readShort();
                  eventPortraits[i] = dis.readByte();
                  eventTypes[i] = dis.readByte();
               }

               dis.close();
               break;
            }
            case 6:
               // This is -1 when the script has fewer markers than trackIndex.
               eventCursor = findEventIndex(trackIndex * 1);
               setState(4);
         }

         // Only reached when no IOException was thrown, so a failed step runs again on the next
         // call.
         loadStep++;
         errorMsg = "" + loadStep;
      } catch (IOException e) {
      }
   }

   // Promotion screen: key 13 opens the game portal and quits, key 14 stops the game and quits.
   private static void drawPromo() {
      graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
      graphics.drawImage(bannerImage, 180, 180, 3);
      graphics.setColor(16777215);
      graphics.setFont(defaultFont);
      graphics.drawString("更多精彩游戏", 180, 150, 17);
      graphics.drawString("尽在游戏频道", 180, 180, 17);
      graphics.drawString("wap.games.example", 180, 210, 17);
      drawSoftKeys(6, 5);
      if (isKeyPressed(13)) {
         try {
            KART5.instance.platformRequest(
                  "http://portal.example/gamecms/go/jpgd");
         } catch (Exception e) {
         }

         KART5.instance.destroyApp(false);
      } else if (isKeyPressed(14)) {
         stopGame();
         KART5.instance.destroyApp(false);
      }
   }

   // Asks whether to visit the game portal and quit: key 13 opens it and quits,
   // key 14 goes back to state 12.
   private static void drawPortalConfirm() {
      graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
      graphics.setColor(16777215);
      graphics.setFont(defaultFont);
      graphics.drawString("你确定要访问游戏", 180, 160, 17);
      graphics.drawString("频道并退出游戏吗?", 180, 200, 17);
      drawSoftKeys(39, 5);
      if (isKeyPressed(13)) {
         try {
            KART5.instance.platformRequest(
                  "http://portal.example/gamecms/go/jpgd");
         } catch (Exception e) {
         }

         KART5.instance.destroyApp(false);
      } else if (isKeyPressed(14)) {
         loadScreenImage(2);
         setState(12);
      }
   }

   // Sets the starting life of the player's car and of the teammates for the current stage.
   private static void initCarLives() {
      playerKart.life = lifeTable[selectedRacer];
      playerKart.lifeBegin = playerKart.life;
      // opponentCount serves as the teammate count here: 3 after stage 7, otherwise 5.
      if (trackIndex > 7) {
         opponentCount = 3;
      } else {
         opponentCount = 5;
      }

      for (int i = 0; i < opponentCount; i++) {
         // The table has rows for stages 0 to 5; later stages fold back by 6, as the loader does.
         carSprites[i].life = stageLifeTable[trackIndex > 5 ? trackIndex - 6 : trackIndex][i];
         // Odd-numbered teammates take their life from their stageKarts unit. They get half of it
         // when menuChoices[23] is 1 and 100 less when it is 0; any other value keeps the stage
         // table entry.
         if (i % 2 == 1) {
            if (menuChoices[23] == 1) {
               carSprites[i].life = lifeTable[stageKarts[trackIndex][i]] >> 1;
            } else if (menuChoices[23] == 0) {
               carSprites[i].life = lifeTable[stageKarts[trackIndex][i]] - 100;
            }
         }

         if (tutorialMode) {
            carSprites[i].life = 400;
         }

         // Recorded after every override, so lifeBegin always matches the starting life.
         carSprites[i].lifeBegin = carSprites[i].life;
         System.out.println("s_actorTeammate[i].life_begin  " + carSprites[i].lifeBegin);
      }

      System.out.println("s_actorPlayerCar.m_life " + playerKart.life);
   }

   // Plays the stage's event script: draws the speaker portrait and the current line of text,
   // and moves to the next event on key 13 or 5.
   private static void updateEvents() {
      if (stateEntered) {
         stateEntered = false;
      }

      // The mask is needed because 200 does not fit in a signed byte; the stored value reads as
      // -56.
      if ((eventTypes[eventCursor] & 255) == 200) {
         setState(38);
      }

      drawScene();
      drawRaceOverlay();
      uiSprite.draw(graphics, 180, 320, 25, 5);
      uiSprite.draw(graphics, 180, 320, 24);
      switch (eventTypes[eventCursor]) {
         case 1: {
            int side = eventPortraits[eventCursor];
            if (side != -1) {
               hudSprite.draw(graphics, 100, 261, 19 + side);
            }

            if (!dialogShown) {
               dialogShown = true;
            }
            break;
         }
         case 2: {
            int side = eventPortraits[eventCursor];
            if (side != -1) {
               hudSprite.draw(graphics, 300, 261, 25 + side);
            }

            if (!dialogShown) {
               dialogShown = true;
            }
         }
      }

      graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
      // The end marker 200 reads as negative, so it shows no text. A negative eventLines entry
      // also means no text. eventLines serves as the line index into lineLengths and lineOffsets.
      if (eventLines[eventCursor] >= 0 && eventTypes[eventCursor] >= 0) {
         int chars = lineLengths[eventLines[eventCursor]];
         int firstChar = lineOffsets[eventLines[eventCursor]];

         for (int k = 0; k < chars; k++) {
            // Without a portrait the text wraps at 12 glyphs per row, 14 px apart, with 15 px
            // rows. With a portrait it wraps at 16 glyphs per row with 17 px rows.
            if (eventPortraits[eventCursor] < 0) {
               fontLayer.drawModule(graphics, textGlyphs[firstChar + k], 66 + 14 * (k % 12),
                     315 + 15 * (k / 12), 0);
            } else {
               fontLayer.drawModule(graphics, textGlyphs[firstChar + k], 65 + 14 * (k % 16),
                     306 + 17 * (k / 16), (eventTypes[eventCursor] == 1) ? 0 : 0);
            }
         }
      }

      if (isKeyPressed(13) || isKeyPressed(5)) {
         dialogShown = false;
         eventCursor++;
         // Past the last event only the event sprite is released; eventCursor stays past the end.
         if (eventCursor >= eventLines.length && eventSprite != null) {
            eventSprite.release();
            eventSprite = null;
         }
      }
   }

   // Scans the event types for the (target)-th occurrence of type 200 and returns the index
   // one past it; 0 for target 0, -1 when not found.
   private static int findEventIndex(int target) {
      if (target == 0) {
         return 0;
      } else {
         int found = 0;

         for (int i = 0; i < eventTypes.length; i++) {
            // Type 200 ends a stage's script, so stage n starts right after the n-th marker. Types
            // 1, 2, 200, 1, 200 with target 1 give index 3.
            if ((eventTypes[i] & 255) == 200 && ++found == target) {
               return i + 1;
            }
         }

         return -1;
      }
   }

   // Draws the progress bar: the track, and the marker moved by value/total of 200 pixels.
   private static void drawProgressBar(int value, int total) {
      // total must not be 0. A value of 50 out of 100 gives 100, which puts the marker at x 260;
      // it sits at 160 for zero.
      int width = 200 * value / total;
      placeAndDraw(loadBarSprite, 180, 180, false);
      placeAndDraw(loadBarMarker, 160 + width, 180, false);
   }

   // Positions, updates and paints the sprite.
   static void placeAndDraw(Sprite sprite, int x, int y, boolean mirror) {
      sprite.setPosition(x, y);
      sprite.update();
      sprite.paint(graphics, mirror);
   }

   // Seeds the five orbit entries with a random angle and phase.
   private static void initParticles() {
      for (int i = 0; i < 5; i++) {
         // The angle covers the whole 2048-entry sine table.
         boostRays[i][0] = randomRange(0, 2048);
         boostRays[i][1] = randomRange(0, 50);
      }
   }

   // Turns the image gray in place, scaled by shade (12-bit fixed point), a band of rows at a time.
   private static void darkenImage(Image image, int shade) {
      Graphics gTmp = image.getGraphics();
      // pixelBuffer must hold at least one full row of the image, or rowsPerPass is 0.
      int rowsPerPass = pixelBuffer.length / image.getWidth();
      int width = image.getWidth();
      int height = image.getHeight();
      int rowEnd = 0;

      for (int m = 0; m < height; m = rowEnd) {
         rowEnd = m + rowsPerPass;
         if (rowEnd > height) {
            rowEnd = height;
         }

         image.getRGB(pixelBuffer, 0, width, 0, m, width, rowEnd - m);

         for (int i = 0; i < (rowEnd - m) * width; i++) {
            // The gray level is the mean of the three channels. Alpha is dropped, and drawRGB is
            // told not to process it.
            int rgb = (pixelBuffer[i] & 255) + (pixelBuffer[i] >> 8 & 255)
                  + (pixelBuffer[i] >> 16 & 255);
            // shade 4096 keeps the brightness and 2048 halves it. Channels 90, 120 and 150 average
            // to 120 and become 60.
            int t = (rgb /= 3) * shade >> FIXED_SHIFT;
            pixelBuffer[i] = t + (t << 8) + (t << 16);
         }

         gTmp.drawRGB(pixelBuffer, 0, width, 0, m, width, rowEnd - m, false);
      }
   }

   // Scales a 12-bit fixed-point value by 3.6 when metricSpeed is set, else by 2.2, to an integer.
   private static int toDisplaySpeed(int value) {
      if (value == 0) {
         return 0;
      } else {
         int r = 0;
         if (metricSpeed) {
            // Multiplies before shifting so the fraction survives. 4096 (1.0) gives 14745 >> 12 =
            // 3 here, and 9011 >> 12 = 2 in the other branch.
            r = value * 36 / 10 >> FIXED_SHIFT;
         } else {
            r = value * 22 / 10 >> FIXED_SHIFT;
         }

         return r;
      }
   }

   // Allocates the sound data slots.
   private static void initSoundData() {
      sfxData = new byte[9][];
   }

   // Reads the resource /sfx{i} into sfxData[i].
   private static void loadSound(int i) {
      DataInputStream dis = new DataInputStream("".getClass()
            .getResourceAsStream("/sfx" + i));

      try {
         // available() is taken as the whole size of the resource.
         sfxData[i] = new byte[dis.available()];
         dis.read(sfxData[i]);
         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void unloadSound(int i) {
      sfxData[i] = null;
   }

   // Stops MIDI playback and releases the player.
   static void stopMusic() {
      try {
         // With no player this throws, and the empty catch turns the call into a no-op.
         musicPlayer.stop();
         musicPlayer.deallocate();
         musicPlayer.close();
         musicPlayer = null;
      } catch (Exception e) {
      }
   }

   // Plays MIDI track i with the default loop count.
   private static void playMusic(int i) {
      playMidi(i, -1);
   }

   // Plays MIDI track i with the given loop count (100 when negative), unless sound is off
   // or a track of higher priority is still playing.
   static void playMidi(int i, int loops) {
      // While gameState is -1 no music starts, whatever muteSetting says.
      if (gameState != -1) {
         if (loops < 0) {
            loops = 100;
         }

         if (muteSetting != 1) {
            try {
               if (musicPlayer != null) {
                  // 400 is Player.STARTED. A running track of higher priority is not cut off by a
                  // request of lower priority, while equal or higher priority replaces it.
                  if (musicPlayer.getState() == 400 && musicPriority[i] < musicPriority[playingMusic]) {
                     return;
                  }

                  stopMusic();
               }

               // sfxData[i] must have been filled by loadSound first; otherwise the exception is
               // swallowed and nothing plays.
               ByteArrayInputStream bais = new ByteArrayInputStream(sfxData[i]);
               musicPlayer = Manager.createPlayer(bais, "audio/midi");
               musicPlayer.prefetch();
               ((VolumeControl) musicPlayer.getControl("VolumeControl"))
                     .setLevel(80);
               musicPlayer.setLoopCount(loops);
               musicPlayer.start();
               // Remembers the last requested track and its loop count, and the playing track whose
               // priority the next request is compared with.
               lastMidi = i;
               lastMidiLoops = loops;
               playingMusic = i;
               bais.close();
            } catch (Exception e) {
            }
         }
      }
   }

   // Opens a packed resource file and reads its header: the section count, then each
   // section's length as a 7-bit variable-length number. sectionLengths[0] holds the header size.
   private static void openResource(String fileName) {
      int nextByte = 0;
      int bytesRead = 0;
      resourcePos = 0L;

      try {
         input = new DataInputStream("".getClass().getResourceAsStream(fileName));
         sectionCount = input.readUnsignedByte();
         resourcePos++;
         bytesRead++;
         sectionLengths = new int[sectionCount + 1];

         for (int i = 0; i < sectionCount; i++) {
            int t = 0;

            do {
               nextByte = input.readUnsignedByte() & 255;
               bytesRead++;
               resourcePos++;
               // Each length is stored in 7-bit groups, low group first, and a set top bit means
               // another byte follows. The bytes 0x85 0x01 give 5 + (1 << 7) = 133.
               sectionLengths[i + 1] += (nextByte & 127) << 7 * t;
               t++;
            } while ((nextByte & 128) != 0);
         }

         // Slot 0 holds the header size, so the sum of slots 0..i is the file offset of section i.
         // Two sections whose lengths take one byte each make a 3-byte header.
         sectionLengths[0] = bytesRead;
         resourceName = fileName;
      } catch (IOException e) {
      }
   }

   // Reads section i of the open resource; null when the section does not exist.
   private static byte[] readResource(int i) {
      if (!seekResource(i)) {
         return null;
      } else {
         byte[] readBytes = new byte[sectionLengths[i + 1]];

         try {
            input.read(readBytes);
            // Keeps resourcePos in step with the stream, so the next seek can skip relative to it.
            resourcePos += (long)sectionLengths[i + 1];
         } catch (IOException e) {
         }

         return readBytes;
      }
   }

   // Moves the stream to the start of section i, reopening the file when it has to go back.
   private static boolean seekResource(int i) {
      // Indexes at or past the section count fail here, before any reading.
      if (i >= sectionCount) {
         return false;
      } else {
         long offset = 0L;

         // The offset of section i is the header size plus the lengths of sections 0..i-1.
         for (int k = 0; k < i + 1; k++) {
            offset += sectionLengths[k];
         }

         try {
            // The stream only moves forward, so reaching a section behind the current position
            // needs the file reopened; reopening reads the header again, so the skip starts
            // after it.
            if (offset - resourcePos >= 0L) {
               input.skip(offset - resourcePos);
               resourcePos += offset - resourcePos;
            } else {
               closeResource();
               openResource(resourceName);
               input.skip(offset - resourcePos);
               resourcePos = offset;
            }

            return true;
         } catch (IOException e) {
            return false;
         }
      }
   }

   // Closes the current resource and clears its section table.
   private static void closeResource() {
      try {
         input.close();
         input = null;
         sectionCount = 0;
         sectionLengths = null;
         System.gc();
      } catch (IOException e) {
      }
   }

   // Draws a number left-aligned.
   static void drawNumber(Sprite sprite, int x, int y, int spacing, int value, int frameOffset) {
      drawNumberAligned(sprite, x, y, spacing, value, frameOffset, 0);
   }

   // Draws a non-negative number digit by digit; alignment 0 starts at x, otherwise the last
   // digit ends at x. frameOffset is the frame of digit 0.
   private static void drawNumberAligned(
         Sprite sprite, int x, int y, int spacing, int value, int frameOffset, int alignment) {
      // Negative values draw nothing. With alignment 1 and spacing 10, the value 305 puts its
      // digits at x-20, x-10 and x.
      String s = "" + value;
      if (value < 0) {
         return;
      }

      for (int k = 0; k < s.length(); k++) {
         if (alignment == 0) {
            sprite.draw(graphics, x + spacing * k, y, Character.digit(s.charAt(k), 10) + frameOffset);
         } else {
            sprite.draw(
                  graphics,
                  x - spacing * (s.length() - 1 - k),
                  y,
                  Character.digit(s.charAt(k), 10) + frameOffset);
         }
      }
   }

   // Converts a fixed-point value with the given fraction bits to 12 fraction bits.
   static int shiftFixed(int value, int shift) {
      if (FIXED_SHIFT > shift) {
         // 5 with 8 fraction bits becomes 5 << 4 = 80. With 16 fraction bits the value is shifted
         // right by 4 and loses its low bits.
         return value << FIXED_SHIFT - shift;
      } else {
         return FIXED_SHIFT < shift ? value >> shift - FIXED_SHIFT : value;
      }
   }

   // Returns a random int from min up to, not including, max.
   static int randomRange(int min, int max) {
      // When min equals max that value is returned without drawing a number; otherwise max must be
      // greater than min.
      if (max != min) {
         return min + Math.abs(random.nextInt()) % (max - min);
      } else {
         return max;
      }
   }

   /**
    * In-place insertion sort into ascending order; equal values keep their relative order.
    */
   public static void sortAscending(final int[] array) {
      for (int i = 1; i < array.length; i++) {
         int index = i;

         while (index > 0 && array[index] < array[index - 1]) {
            int t = array[index];
            array[index] = array[index - 1];
            array[index - 1] = t;
            index--;
         }
      }
   }
}
