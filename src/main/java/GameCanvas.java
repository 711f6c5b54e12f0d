import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    static int frameCounter;
    static short[][] tileMap;
    static int scrollX;
    static int scrollY;
    static int mode;
    /**
     * A static final field without an initializer must be assigned exactly once while the class
     * initializes. The final modifier fixes only the array reference, so the elements of this and
     * every other final table stay writable.
     */
    static final int[] cosTable;
    static final int[] colorTable2;
    static int bonusCount;
    static int lives;
    static int carLevel;
    static int currentPage;
    static int currentLevelImage;
    static int currentProgress;
    static int[][] tileMap2;
    static Frame bgSprite;
    static Sprite cursorSprite2;
    static Frame animation;
    static Frame dialogLayer;
    static Frame dlSprite;
    static Frame htSprite;
    static Frame ctSprite;
    static Sprite cdButton;
    static Sprite backButton;
    static Sprite leadRacer;
    static Sprite menuItemE;
    static Sprite drawScrollBackground;
    static Sprite confirmButton;
    static Sprite drawTargetOverlay;
    static Sprite drawItemList;
    static Frame effects;
    static Sprite lapSprite;
    static Font defaultFont;
    static int fontIndex;
    static Sprite menuItemK;
    static Sprite cursorSprite;
    static Sprite[] buttons;
    static Sprite spareSprite;
    static Frame hdpSprite;
    static Sprite exitButton;
    static Sprite emblemSprite;
    static Sprite hintSprite;
    static Sprite[] itemSprites;
    static Sprite bossSprite;
    static Sprite arrowSprite;
    static Sprite closeButton;
    static Frame effectLoader;
    static Frame logoSprite;
    static Sprite efaButtonA;
    static Sprite backdrop;
    static Sprite efaButtonC;
    static Sprite beamSprite;
    static Sprite[] efaButtonsA;
    static Sprite[] bulletSprites;
    static Frame backgroundLoader;
    static Sprite dialogSprite;
    static Sprite handSprite;
    static Frame bigSprite;
    static Sprite energySprite;
    static Frame backgroundLayer;
    static Frame[] soundPlayerList;
    static Sprite[] menuItemADList;
    static boolean[] activeFlags;
    static int[] counters;
    static boolean flagA;
    static int indexA;
    static int[][] tableA;
    static final int[] constTableA;
    static final int[][] constTableB;
    static int[] animFrames;
    static final int[][] baseStats;
    static int[][] currentStats;
    static int[][] savedTable;
    static final int[] constArrayA;
    static final int[] constArrayB;
    static final int[] constArrayC;
    static final int[][] constTableD;
    static final int[][] colorTable;
    static final int[] constArrayD;
    static int[][] backupTable;
    static final int[][] cellTable;
    static final int[] constArrayE;
    static final int[][] constTableG;
    static int counterA;
    static int counterB;
    static int counterC;
    static int counterD;
    static int bonusCounter;
    static int counterF;
    static int counterG;
    static int counterH;
    static Image[] frameImages;
    static Image flashImage;
    static Image bannerImage;
    static Image[] effectImages;
    static Frame soundPlayerN;
    static Frame selectLoader;
    static Sprite selectSprite;
    static Frame soundPlayerP;
    static Sprite menuItemAF;
    static Sprite backgroundSprite;
    static Sprite menuItemAH;
    static boolean soundOn;
    static Sprite[] buttonSlots;
    static int fadeFrame;
    static int fadeStep;
    static Frame bnSprite;
    static Sprite bnButton;
    static byte[] byteBufferA;
    static final int[] constArrayF;
    static final int[] constArrayG;
    static int counterI;
    static int counterJ;
    static int[] paletteRamp;
    static int counterK;
    static int counterL;
    static int counterM;
    static Font fontB;
    static long repaintCount;
    static String errorMsg;
    static Graphics graphics;
    static long frameStartTime;
    static byte[] keyState;
    static byte[] keyHeld;
    static boolean flagC;
    static long timeC;
    static boolean flagD;
    static long[] longArrayA;
    static int animTick;
    static int counterO;
    /**
     * Private, unlike the package-visible statics around it, so only this class reads or writes
     * it.
     */
    private static long lastFrameTime;
    static long elapsedTime;
    private static boolean flagE;
    static Frame racSprite;
    static Frame gracSprite;
    static Frame gracSpriteTmp;
    static Frame cursorPanel;
    static Frame gracSpriteTmp2;
    static Sprite menuItemAK;
    static Sprite menuItemAL;
    static Sprite menuItemAM;
    static int canvasHeight;
    static int canvasWidth;
    static int counterR;
    static int counterS;
    static int gameState;
    static int counterU;
    static int counterV;
    /**
     * A byte holds -128 to 127. Arithmetic on it is done in int, so storing a result back needs a
     * cast, and any value outside that range wraps silently.
     */
    static byte byteValueA;
    static boolean flagF;
    static boolean flagG;
    static boolean fastForward;
    static boolean flagI;
    static int frameDelta;
    static String launchArg;
    static Image cachedImage;
    static Image hudImage;
    static int[] menuSelections;
    static boolean buffersReady;
    static boolean[] bufferFlags;
    static int battleResult;
    static boolean dirty;
    static int[] scoreTable;
    static boolean animLoaded;
    static boolean animReady;
    static int counterY;
    static int bestScore;
    static byte[] byteBufferD;
    static int counterAA;
    static int counterAB;
    static int counterAC;
    static long elapsedTime2;
    static int counterAD;
    static int counterAE;
    static int barValue;
    static int bannerTimer;
    static boolean flagN;
    static Image bannerImage2;
    static boolean bannerPending;
    static int[] pixelBuffer;
    static byte[][] byteTableA;
    static Image[][] frameImages2;
    static int counterAH;
    static int counterAI;
    static int counterAJ;
    static int counterAK;
    static int actionCount;
    static int actionState;
    static boolean fading;
    static int loadStep;
    static int animFrame;
    static int camY;
    static int camX;
    static int cameraPitchBias;
    static int cameraYaw;
    static int counterAT;
    static int counterAU;
    static int counterAV;
    static int cameraHeight;
    static int counterAX;
    static int counterAY;
    static int cameraBaseAngle;
    static int counterBA;
    static int counterBB;
    static int alpha;
    static int[] header;
    static int[] pixelBuffer2;
    static Image[] digitImages;
    static Image bgImageA;
    static Image bgImageB;
    static int bgOffsetA;
    static int bgOffsetB;
    static int bgY;
    static Image[][] backdropImages;
    static byte byteValueB;
    static short[] frameWidths;
    static int counterBG;
    static int activeLayers;
    static int counterBI;
    static int[] posX;
    static int[] posY;
    static byte[] byteBufferE;
    static int counterBJ;
    static int counterBK;
    static boolean dataLoaded;
    static byte[] animCount;
    static short[][][] animFrames2;
    static short[][] animData;
    static int[] shadeDeltas;
    static int[][] shadeColorIndex;
    static byte[] byteBufferG;
    static short[][] hitBoxes;
    static short[][] hurtBoxes;
    static short[] minX;
    static short[] minY;
    static short[] maxX;
    static short[] maxY;
    static short[] itemIds;
    static short[] enemyIds;
    static int[] slotsA;
    static int[] itemSlotIds;
    static byte[] byteBufferH;
    static short[] hpValues;
    static short[] shortArrayI;
    static int[] rowCounts;
    static int[] cellIdsA;
    static int[] cellIdsB;
    static int[] cellIdsC;
    static int[] cellStatesA;
    static int[] cellStatesB;
    static int[] cellStatesC;
    static int[] cellStatesD;
    static int[] cellStatesE;
    static int[] cellStatesF;
    static int[] cellStatesG;
    static short[] cellPosA;
    static short[] cellPosB;
    static Sprite[][] cellSpritesA;
    static short[] cellPosC;
    static Sprite[][] cellSpritesB;
    static int clipLimitY;
    static int[] cellCostsA;
    static int[] cellCostsB;
    static int[] cellCostsC;
    static int[] colors;
    static short[] shortArrayM;
    static short[] shortArrayN;
    static int[] camXTable;
    static int[] camYTable;
    static int[] rewardTable;
    static Sprite cellSpriteMain;
    static Sprite gracCellSprite;
    static Sprite[] carSprites;
    static int[] valueArrayAF;
    static int[] valueArrayAG;
    static int counterBM;
    static int counterBN;
    static int counterBO;
    static boolean flagR;
    static int counterBP;
    static int[][] orbitTable;
    static int counterBQ;
    static boolean busy;
    static int counterBR;
    static Image imageG;
    static Image imageH;
    static Graphics graphicsB;

    static int[][] cacheIndex;

    static byte[] byteBufferI;

    static short[] charMap;

    /**
     * A short tops out at 32767, so a count above that wraps negative once cast back.
     */
    static short charCount;

    static byte[] byteBufferJ;
    static byte[] byteBufferK;

    static short[] eventTimes;

    static byte[] byteBufferL;

    static short[] charPixels;

    static short[] charOffsets;

    static Frame fontLayer;
    static boolean flagT;
    static final int[] constArrayH;
    static int counterBS;
    static int counterBT;
    static final int[][] constTableH;
    static final int[][] constTableI;
    static final int[] constArrayI;
    static final int[] constArrayJ;
    static final int[] constArrayK;
    static final int[] constArrayL;
    static final int[] constArrayM;
    static final int[] constArrayN;
    static final int[] constArrayO;
    static final int[] constArrayP;
    static final int[] constArrayQ;
    static final int[] burstTable;
    static final int[] constArrayS;
    static int[] colorPalette;
    static final int[] constArrayT;
    static final int[] constArrayU;
    static final int[] constArrayV;
    static int counterBU;
    static int counterBV;
    static int counterBW;
    static int counterBX;
    static int counterBY;
    static int counterBZ;
    static int counterCA;
    static int counterCB;
    static int counterCC;
    static int counterCD;
    static final String[] stringArrayA;
    static final String[] stringArrayB;
    static int[] flagArray;
    static int counterCE;
    static int counterCF;
    static int counterCG;
    static int counterCH;
    static String[] stringArrayC;
    static int[] spawnTable;
    static int[] pathTable;
    static int[][] pathIndex;
    static byte[] saveData;
    static boolean flagU;
    static boolean flagV;
    static int counterCI;
    static int counterCJ;
    static int counterCK;
    static long sceneTimeStamp;
    static boolean flagW;
    static int counterCL;
    static int activeUnit;
    static int counterCN;
    static int counterCO;
    static int counterCP;
    static int counterCQ;
    static int counterCR;
    static int counterCS;
    static int counterCT;
    static int counterCU;
    static int counterCV;
    static int counterCW;
    static int[] screenBuffer;
    static byte byteValueC;
    static int counterCX;
    static boolean boostFlag;
    static boolean flagY;
    static int counterCY;
    static int counterCZ;
    static int counterDA;
    static int battleStep;
    static long timeA;
    static long[] holdLong;
    static long[] longArrayC;
    static long clockBase;
    static boolean flagZ;
    static int counterDC;

    static final String[][] itemDescriptions;

    static int[] animCounters;
    static boolean flagAA;
    static int[] sparkleX;
    static int[] sparkleY;
    static int[] sparkleBaseY;
    static int[] sparkleSpeed;
    static int counterDD;
    static byte byteValueD;
    static byte byteValueE;
    /**
     * A score above 32767 wraps to a negative value when cast into this short, which would then
     * compare as lower than any real record.
     */
    static short recordScore;
    static boolean flagAB;
    static Frame cachedSet1;
    static Frame cachedSet2;
    static byte[] byteBufferN;
    static int counterDE;
    static int counterDF;
    static int counterDG;
    static int counterDH;
    static Frame eventSprite;
    static boolean dialogShown;
    static final int[] constArrayW;
    static final int[] constArrayX;
    static byte[][] byteTableB;
    /**
     * A Player holds native playback resources until it is closed. This single static reference
     * tracks only one player at a time, so assigning a new one drops the reference to the old one
     * without closing it.
     */
    static Player musicPlayer;
    static int counterDI;

    /**
     * DataInputStream reads multi-byte values in big-endian order, so the resource data read
     * through it must be stored in that byte order.
     */
    static DataInputStream input;

    static int[] resourceOffsets;

    /**
     * A long position can exceed the int range, unlike the int offsets in resourceOffsets.
     */
    static long resourcePos;

    static int counterDJ;

    static String resourceName;

    /**
     * One shared generator, so every caller draws from the same sequence and the order of calls
     * changes the values each one gets.
     */
    static Random random;
    static short[] sineTable;
    static int counterDK;


}
