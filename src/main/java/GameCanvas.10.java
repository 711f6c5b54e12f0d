import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares the same game state.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable, GameHandler {
    static int frameCount;
    static short[][] tileMap;
    static int mapWidth;
    static int mapHeight;
    static int mode;
    static final int[] colorTable;
    static final int[] speedTable;
    static int courseIndex;
    static int courseCount;
    static int menuIndex;
    static int scrollOffset;
    static int[][] tileMap2;
    static Frame fontFrame;
    static Frame menuFrame;
    static Frame hudFrame;
    static Frame effectFrame;
    static Sprite resultSprite;
    static Sprite cursorSprite;
    static Sprite confirmButton;
    static Sprite hudSprite;
    static Sprite[] carSprites;
    static Sprite shadowSprite;
    static Sprite smokeSprite;
    static Sprite[] opponentSprites;
    static Sprite itemSprite;
    static Sprite signSprite;
    static Sprite flagSprite;
    static Frame carFrame;
    static Frame opponentFrame;
    static Sprite startSprite;
    static Sprite goalSprite;
    static Sprite arrowSprite;
    static Sprite numberSprite;
    static Sprite[] trackSprites;
    static Sprite[] sceneSprites;
    static Frame sceneFrame;
    static Sprite bonusSprite;
    static Sprite warningSprite;
    static Frame iconFrame;
    static Sprite iconSprite;
    static Frame panelFrame;
    static Frame[] soundPlayerList;
    static Sprite[] unitSprites;
    static final int[][] unitTable;
    static int[] animFrames;
    static final int[][] baseStats;
    static int[][] currentStats;
    static int[][] savedTable;
    static final int[] levelValues;
    static final int[][] courseTable;
    static int[][] backupTable;
    static final int[][] layoutTable;
    static final int[][] eventTable;
    static int menuState;
    static int combo;
    static Image[] frameImages;
    static Image flashImage;
    static Image bannerImage;
    static Frame selectLoader;
    static Sprite selectSprite;
    static Frame vsFrame;
    static Sprite vsSprite;
    static boolean soundOn;
    static int keyState;
    static Graphics graphics;
    static Sprite player;
    static int gameState;
    static int previousState;
    static boolean transitionPending;
    static boolean fastForward;
    static int frameDelta;
    static String promptText;
    static Image promptImage;
    static int battleResult;
    static boolean dirty;
    static int[] scoreTable;
    static int waitCount;
    static int gold;
    static int prizeMoney;
    static int barSource;
    static int hintTimer;
    static long resultDelay;
    static int bonusFlags;
    static int barTarget;
    static int barValue;
    static int bannerTimer;
    static Image bannerImage2;
    static boolean bannerPending;
    static int bonusPoints;
    static int bonusTimer;
    static int exitTimer;
    static int actionCount;
    static int actionState;
    static boolean fading;
    static int loadStep;
    static int menuStep;
    static int camY;
    static int camX;
    static int cameraPitchBias;
    static int cameraHeight;
    static int cameraBlend;
    static int[] camXTable;
    static int[] camYTable;
    static int raceOutcome;
    static int lapCount;
    static final int[] bonusThresholds;
    static byte[] stateBytes;
    static boolean shopToggle;
    static int shopSelection;
    static int pendingAction;
    static int noticeFlag;
    static int titleHold;
    static int titleFade;
    static int scrollX;
    static int scrollY;
    static int titleTimer;
    static int titleSpeed;
    static int tileScroll;
    static int listTop;
    static int[] screenBuffer;
    static byte unlockedMode;
    static int subMode;
    static int battleStep;
    static long currentLapTime;
    static long[] lapTimes;
    static long[] lapStarts;
    static long clockBase;
    static int waitTimer;
    static int savedOnce;
    static byte progressFlags;
    static byte seenFlags;
    static short recordScore;
    static int stageIndex;
    static int eventIndex;

    /**
     * Rows are 25 pixels apart. The selected row is drawn 14 pixels further right, and when its
     * savedTable value is 0 it uses frame 5 + i instead of i. stateBytes[17] must be 0 to 3.
     */
    private static void drawUnitShopScreen() {
        drawMenuFrame();
        drawUnitInfo();
        cursorSprite.draw(graphics, 14, 220, 8);
        for (int i = 0; i < 4; i += 1) {
            if (i == stateBytes[17]) {
                cursorSprite.draw(graphics, 38, 130 + 25 * i, 46);
                if (savedTable[stateBytes[17]][0] == 0) {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 5 + i);
                } else {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 0 + i);
                }
            } else {
                cursorSprite.draw(graphics, 24, 130 + 25 * i, 46);
                if (savedTable[i][0] == 0) {

                }
                selectSprite.draw(graphics, 90, 180 + 25 * i, 0 + i);
            }
        }
        // << binds tighter than &, so this tests bit stateBytes[17] of recordScore. Index 2 tests
        // mask 4.
        if ((recordScore & 1 << stateBytes[17]) > 0) {
            if (shopSelection == -1) {
                selectSprite.draw(graphics, 180, 180, 10 + stateBytes[17]);
            } else {
                selectSprite.draw(graphics, 180, 180, 10 + stateBytes[17]);
                cursorSprite.drawVariant(graphics, 180, 155, 11, 7);
                selectSprite.draw(graphics, 170, 157, 42);
                // Integer division picks the entry: animFrames values 0 to 9 use levelValues[0],
                // and 10 to 19 use levelValues[1].
                drawNumber(selectSprite, 160, 170, 13, levelValues[animFrames[pendingAction] / 10], 31);
                if (!shopToggle) {
                    selectSprite.draw(graphics, 160, 170, 44);
                } else {
                    selectSprite.draw(graphics, 160, 170, 43);
                }
            }
        } else {
            selectSprite.draw(graphics, 180, 180, 41);
        }
        drawSideArrows(39, 40);
    }

    private static void fillScreenBuffer(int paramInt) {
        // Clearing the reference first leaves the old array unreachable while the new one is
        // allocated.
        screenBuffer = null;
        screenBuffer = new int[12960];
        int[] arrayOfInt = {0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
        for (int i = 0; i < screenBuffer.length; i += 1) {
            // paramInt picks one of the eight table entries, so it must be 0 to 7. All 12960
            // entries get the same value.
            screenBuffer[i] = arrayOfInt[paramInt];
        }
    }

    private static void handleUnitSelectInput() {
        stepByteIndex(17, 4, 2, 1, 5);
        if (noticeFlag != 0) {
            previousState = gameState;
            setState(53);
        }
        for (int j = 0; j < 6; j += 1) {
            for (int k = 1; k < 4; k += 1) {
                // Recomputed from baseStats on every call. Each unit gains one point per 10 of its
                // animFrames entry, capped at 6. Example: base 4 with 25 gives 6; base 5 with 25
                // would give 7 and is capped. Column 0 is left unchanged.
                currentStats[j][k] = baseStats[j][k] + animFrames[j] / 10;
                if (currentStats[j][k] > 6) {
                    currentStats[j][k] = 6;
                }
            }
        }
        if ((isKeyPressed(5)) || (isKeyPressed(13))) {
            // The checks run in order, and each one diverts to state 53 with previousState saved
            // for the return. They reject an unset unit bit in recordScore, gold below the price,
            // and then any nonzero price. Past them, the entry's value is always 0.
            if ((recordScore & 1 << stateBytes[17]) == 0) {
                previousState = gameState;
                setState(53);
                return;
            }
            if (gold < savedTable[stateBytes[17]][0]) {
                previousState = gameState;
                setState(53);
                return;
            }
            if (savedTable[stateBytes[17]][0] != 0) {
                previousState = gameState;
                setState(53);
                return;
            }
            if ((pendingAction == -1) && (savedTable[stateBytes[17]][0] == 0)) {
                pendingAction = stateBytes[17];
                scrollOffset = 0;
                combo = 0;
                cursorSprite.setAction(4);
                cursorSprite.setAction(4 + stateBytes[7]);
                if (gameState == 55) {
                    setState(54);
                    return;
                }
                setState(34);
                return;
            }
            // Later picks fill backupTable[stageIndex][1] and then [3], each differing from all
            // earlier picks. -1 marks an empty slot. The last pick moves to state 9 with return
            // state 34.
            if ((pendingAction != -1) && ((backupTable[stageIndex][1] == -1) || (backupTable[stageIndex][3] == -1))) {
                if (backupTable[stageIndex][1] == -1) {
                    if (stateBytes[17] != pendingAction) {
                        backupTable[stageIndex][1] = stateBytes[17];
                        return;
                    }
                } else if ((stateBytes[17] != pendingAction) && (stateBytes[17] != backupTable[stageIndex][1])) {
                    backupTable[stageIndex][3] = stateBytes[17];
                    setStateWithReturn(9, 34);
                    return;
                }
            }
        } else if (isKeyPressed(14)) {
            cursorSprite.setAction(1);
            if (gameState == 55) {
                setState(41);
                return;
            }
            for (int m = 0; m < unitSprites.length; m += 1) {
                unitSprites[m].setAction(0);
            }
            loadSpriteSheet(0);
            confirmButton.setAction(2);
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
        graphics.fillRect(0, 0, 360, 360);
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

    private static void drawBattleScreen() {
        drawSkyBackground(vsSprite.frameIndex);
        placeAndDraw(vsSprite, 180, 180, false);
    }

    private static void finishVictoryBanner() {
        if (vsSprite.animationDone) {
            cursorSprite.setAction(1);
            setState(26);
        }
    }

    private static void drawScrollingClouds(int offset) {
        int halfW = flashImage.getWidth() >> 1;
        int halfH = flashImage.getHeight() >> 1;

        fillColorRect(0, 0, 0, 360, 360);

        // Each of the four draws shows one quarter of flashImage. Anchor 17 centres the image
        // horizontally on x with its top at y, and the clip keeps either the left or the right
        // half and either the top or the bottom half. The left and right halves slide toward each
        // other and meet when scrollX equals halfW.
        graphics.setClip(-halfW + scrollX, scrollY - offset, halfW, halfH);
        graphics.drawImage(flashImage, scrollX, scrollY - offset, 17);

        graphics.setClip((halfW << 1) - scrollX, scrollY - offset, halfW, halfH);
        graphics.drawImage(flashImage, (halfW << 1) - scrollX, scrollY - offset, 17);

        // The lower clips start halfH below the image top, so the bottom half moves up as scrollY
        // grows. It meets the upper half when scrollY reaches halfH + 5.
        graphics.setClip(-halfW + scrollX, (halfH << 1) + halfH - scrollY + 10 - offset, halfW, halfH);
        graphics.drawImage(flashImage, scrollX, (halfH << 1) - scrollY + 10 - offset, 17);

        graphics.setClip((halfW << 1) - scrollX, (halfH << 1) + halfH - scrollY + 10 - offset, halfW, halfH);
        graphics.drawImage(flashImage, (halfW << 1) - scrollX, (halfH << 1) - scrollY + 10 - offset, 17);
    }

    private static void drawTitleScreen() {
        drawScrollingClouds(titleTimer << 1);
        cursorSprite.draw(graphics, 180, 0, 50);
        cursorSprite.draw(graphics, 180, 360, 51);
        graphics.setClip(0, 185, 360, 60);
        drawSideArrows(-1, 10);
    }

    private static void updateTitleScroll() {
        if (scrollX >= 180) {
            // titleTimer stops at 30, which caps the upward shift in drawTitleScreen at 60 pixels.
            titleTimer = titleTimer >= 30 ? 30 : ++titleTimer;
            scrollX = 180;
            scrollY = 90;
        } else {
            titleSpeed += 1;
            // Speed grows by one each frame, so scrollX after n frames is 3 * n(n+1)/2. That is
            // 165 after 10 frames and 198 after 11. The next frame then clamps scrollX to 180 and
            // scrollY to 90.
            scrollX += titleSpeed * 3;
            scrollY += titleSpeed * 2;
        }
        if (titleTimer >= 30) {
            // titleHold counts down from 0 only once titleTimer has reached 30. After 120 such
            // frames the fade climbs 4 per frame and reaches 255 after 64 more.
            titleHold -= 1;
            if (titleHold <= -120) {
                titleFade += 4;
            }
        }
        // Every title field is reset so the next visit replays the intro, and flashImage is
        // dropped to free it.
        if ((isKeyPressed(13)) || (titleFade >= 255)) {
            titleHold = 0;
            titleFade = 0;
            scrollX = 0;
            scrollY = 0;
            titleTimer = 0;
            titleSpeed = 0;
            flashImage = null;
            loadSpriteSheet(0);
            confirmButton.setAction(2);
            setState(5);
        }
    }

    private static void drawUnitSelectPanel() {
        if (promptImage != null) {
            promptImage = null;
            promptText = null;
        }
        drawMenuFrame();
        drawUnitInfo();
        cursorSprite.draw(graphics, 14, 14, 8);

        for (int i = 0; i < 4; i += 1) {
            if (i == stateBytes[17]) {
                cursorSprite.draw(graphics, 38, 130 + 25 * i, 46);
                if (savedTable[stateBytes[17]][0] == 0) {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 5 + i);
                } else {
                    selectSprite.draw(graphics, 104, 180 + 25 * i, 0 + i);
                }
            } else {
                cursorSprite.draw(graphics, 24, 130 + 25 * i, 46);
                if (savedTable[i][0] == 0) {
                }
                selectSprite.draw(graphics, 90, 180 + 25 * i, 0 + i);
            }
            selectSprite.draw(graphics, 180, 180, 20 + stateBytes[17]);
        }
        drawSideArrows(39, 5);
    }

    private static void drawUnitInfo() {
        selectSprite.draw(graphics, 174, 220, 72);

        // keep the selected entry inside a three-row window
        if (stateBytes[17] - listTop == 3) {
            // Example: listTop 0 with selection 3 gives listTop 1, so rows 1 to 3 are shown.
            listTop = stateBytes[17] - 2;
        } else if (stateBytes[17] > listTop + 2) {
            listTop += 1;
        } else if (stateBytes[17] < listTop) {
            listTop = stateBytes[17];
        }
        selectSprite.draw(graphics, 224, 140, 30);
        if ((recordScore & 1 << stateBytes[17]) > 0) {
            placeAndDraw(unitSprites[stateBytes[17]], 210, 120, false);
            int i;
            int j;
            for (i = 1; i < 4; i += 1) {
                // two points per full pip, an odd point as a half pip
                for (j = 0; j < currentStats[stateBytes[17]][i] >> 1; j += 1) {
                    selectSprite.draw(graphics, GameHandler.STAT_BAR_X[(i - 1)] + j * 12, GameHandler.STAT_BAR_Y[(i - 1)], 55);
                }
                // A stat of 5 draws two full pips and then a half pip 24 pixels to the right.
                if (currentStats[stateBytes[17]][i] % 2 != 0) {
                    selectSprite.draw(graphics, GameHandler.STAT_BAR_X[(i - 1)] + (currentStats[stateBytes[17]][i] >> 1) * 12, GameHandler.STAT_BAR_Y[(i - 1)], 56);
                }
            }
            graphics.setClip(0, 0, 360, 360);
            // Each unit has two consecutive text entries; index 1 uses 405 and 406.
            drawTextRun(graphics, 403 + (stateBytes[17] << 1), 180, 255, -1, 17);
            drawTextRun(graphics, 404 + (stateBytes[17] << 1), 180, 277, -1, 17);
        } else {
            selectSprite.draw(graphics, 180, 180, 41);
        }
        // The action is set only when it differs, so the sprite is not switched to action 1 again
        // every frame.
        if (((gameState == 44) || (gameState == 49)) && (pendingAction != -1) && (unitSprites[pendingAction].action != 1)) {
            unitSprites[pendingAction].setAction(1);
        }
    }

    private static void drawMenuFrame() {
        drawTiledBackground();
        drawSpriteLayers(confirmButton, 180, 255, 21, 20, 3);
        drawNumber(selectSprite, 210, 216, 10, gold, 31);
    }

    private static void drawTiledBackground() {
        graphics.setColor(21406);
        graphics.fillRect(0, 0, 360, 360);
        int i = bannerImage.getWidth();
        int j = bannerImage.getHeight();
        for (int k = 0; k < 180 / j + 1; k += 1) {
            for (int m = 0; m < 360 / i + 1; m += 1) {
                // Anchor 17 centres a tile horizontally on m * i, while anchor 20 puts its left
                // edge there, so odd rows sit half a tile off from even rows.
                graphics.drawImage(bannerImage, m * i, k * j - tileScroll, k % 2 == 0 ? 17 : 20);
            }
        }
        // + binds before <<, so the bound is (180 / j + 1) * 2. With a 40-pixel tile, the first
        // loop draws rows 0 to 4 and this loop draws rows 5 to 9.
        for (int n = 180 / j + 1; n < (180 / j + 1 << 1); n += 1) {
            for (int i1 = 0; i1 < 360 / i + 1; i1 += 1) {
                graphics.drawImage(bannerImage, i1 * i, n * j - tileScroll, n % 2 == 0 ? 17 : 20);
            }
        }
        // tileScroll runs 0, 2, ... 180 and then wraps to 0.
        if (tileScroll < 180) {
            tileScroll += 2;
        } else {
            tileScroll = 0;
        }
        cursorSprite.draw(graphics, 180, 29, 50);
        cursorSprite.draw(graphics, 180, 360, 51);
    }

    private static boolean loadNextResourceStep() {
        drawPanel(10);
        System.out.println("s_load_step = " + loadStep);
        switch (loadStep) {
            case 0:
                releaseResources2();
                break;
            case 1:
                loadSpriteSheet(3);
                break;
            case 2:
                // Step 2 returns without incrementing, so later calls keep returning true until
                // loadStep is reset.
                return true;
        }
        loadStep += 1;
        return false;
    }

    private static boolean loadResourceStep() {
        switch (loadStep) {
            case 0:
                // savedOnce makes this save happen only once, however often loading restarts.
                if (savedOnce == 0) {
                    savedOnce = 1;
                    System.out.println("ff");
                    persistRecord(true);
                }
                releaseResources2();
                System.gc();
                break;
            case 1:
                selectLoader = new Frame();
                selectLoader.load("/selp");
                selectLoader.init(0, 0);
                selectSprite = new Sprite(-1, -1, 15, 0, selectLoader, true);
                for (int i = 0; i < 3; i += 1) {
                    new Sprite(-1, -1, 15, 0, selectLoader, true);
                }
                break;
            case 4:
                frameImages = new Image[12];
                try {
                    openResource("/trsp");
                    int i = 0;
                    // Reads six images into a twelve-slot array. If any read throws, the remaining
                    // slots stay null and loading moves on to the next step.
                    while (true) {
                        if (i < 6) {
                            byte[] buffer = readResource(i);
                            frameImages[i] = Image.createImage(buffer, 0, buffer.length);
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
                soundPlayerList = new Frame[4];
                unitSprites = new Sprite[4];
                int i;
                for (i = 0; i < unitSprites.length; i += 1) {
                    soundPlayerList[i] = new Frame();
                    // Resource names run from /UC0 to /UC3 and sprite ids from 32 to 35, one per
                    // unit.
                    soundPlayerList[i].load("/UC" + i);
                    soundPlayerList[i].init(0, 0);
                    unitSprites[i] = new Sprite(-1, -1, 32 + i, 0, soundPlayerList[i], true);
                }
                // The stage advances, at most to 9, after a win or when soundOn is set. The record
                // is saved after the increment, so it holds the new stage.
                if (((battleResult == 1) || (soundOn)) && (stageIndex < 9)) {
                    stageIndex += 1;
                    if (mode == 5) {
                        unlockedMode = 5;
                    } else if (mode == 1) {
                        unlockedMode = 1;
                    }
                }
                persistRecord(true);
                finishTrack();
                break;
            case 11:
                loadSpriteSheet(0);
                confirmButton.setAction(3);
                break;
            case 14:
                vsFrame = new Frame();
                vsFrame.load("/vs");
                vsFrame.init(0, 0);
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

    private static void handleStageInput() {
        if (transitionPending) {
            // Handled once per flag: the record is saved, the flag is cleared, and then the music
            // is restarted.
            persistRecord(false);
            transitionPending = false;
            playMidi(0, -1);
        }
        if ((mode == 5) && (subMode == 1) && (stateBytes[23] == 0) && (tileMap2[5][0] == 6)) {
            previousState = gameState;
            setState(53);
        } else if ((mode == 1) && (subMode == 0) && (stateBytes[23] == 0) && (tileMap2[1][0] == 3)) {
            previousState = gameState;
            setState(53);
        }
        if ((battleResult == 1) && (stageIndex < 6) && ((seenFlags & 1 << stageIndex) == 0)) {
            if (stageIndex == 1) {
                progressFlags = (byte) (progressFlags | 0x2);
            }
            persistRecord(true);
        }
        int i = stepByteIndex(14, 3, 2, 1, 5);
        if ((isKeyPressed(1)) || (isKeyPressed(2))) {
            // Keys 1 and 2 force i to the current index, so they never count as a confirm.
            i = stateBytes[14];
        }
        if ((i == -1) || (isKeyPressed(13))) {
            switch (stateBytes[14]) {
                case 0:
                    drawUnitShopScreen();
                    pendingAction = -1;
                    setState(42);
                    return;
                case 1:
                    resetPageSprites();
                    setState(55);
                    return;
                case 2:
                    setState(60);
                    break;
            }
        }
    }

    private static void drawBattleHud() {
        drawTiledBackground();
        graphics.setClip(0, 0, 360, 360);
        drawSpriteLayers(confirmButton, 180, 180, 15, 14, 3);
        drawFrame(255, 225);
        // Uses the same 25-pixel row spacing as the lists, keyed by stateBytes[14].
        drawIcon(120, 156 + 25 * stateBytes[14]);
        selectSprite.draw(graphics, 195, 180, 63);
        drawSideArrows(-1, 5);
    }

    private static void drawResultScreen() {
        drawTiledBackground();
        cursorSprite.drawVariant(graphics, 205, 140, 49, 3);
        cursorSprite.drawVariant(graphics, 205, 210, 49, 3);
        cursorSprite.draw(graphics, 180, 180, 32);
        selectSprite.draw(graphics, 180, 180, 47);
        selectSprite.draw(graphics, 180, 180, mode == 5 ? 48 : 49);
        selectSprite.draw(graphics, 180, 180, 50);
        selectSprite.draw(graphics, 180, 180, 51);
        int i = stepByteIndex(23, 2, 2, 1, 5);
        if (stateBytes[23] == 0) {
            selectSprite.draw(graphics, 180, 180, 52);
        } else {
            selectSprite.draw(graphics, 180, 180, 53);
        }
        drawIcon(169, stateBytes[23] == 0 ? 144 : 214);
        int j = tileMap2[mode][0];
        int k = mode == 5 ? 6 : 3;
        if (j < k) {
            selectSprite.draw(graphics, 180, 180, 54);
        }
        // Row 0 proceeds regardless of the lock. Only row 1 is blocked, while tileMap2[mode][0] is
        // below 6 in mode 5 or below 3 otherwise.
        if ((i >= 0) && (!isKeyPressed(13))) {
            if (isKeyPressed(14)) {
                loadSpriteSheet(2);
                loadSplash();
                tileScroll = 0;
                setState(12);
            }
        } else if ((stateBytes[23] == 1) && (j < k)) {
            System.out.println("没开启!");
        } else {
            resetPageSprites();
            loadSpriteSheet(0);
            if (mode == 1) {
                confirmUnitPlacement();
                setState(34);
            } else if (mode == 5) {
                setState(44);
            }
        }
        drawSideArrows(39, 5);
    }

    /**
     * Follows the same pick sequence as the confirm branch of handleUnitSelectInput, but the first
     * pick also calls drawStoryPanel before entering state 34.
     */
    private static void confirmUnitPlacement() {
        if ((pendingAction == -1) && (savedTable[stateBytes[17]][0] == 0)) {
            pendingAction = stateBytes[17];
            scrollOffset = 0;
            combo = 0;
            cursorSprite.setAction(4);
            cursorSprite.setAction(4 + stateBytes[7]);
            drawStoryPanel();
            setState(34);
            return;
        }
        if ((pendingAction != -1) && ((backupTable[stageIndex][1] == -1) || (backupTable[stageIndex][3] == -1))) {
            if (backupTable[stageIndex][1] == -1) {
                if (stateBytes[17] != pendingAction) {
                    backupTable[stageIndex][1] = stateBytes[17];
                    return;
                }
            } else if ((stateBytes[17] != pendingAction) && (stateBytes[17] != backupTable[stageIndex][1])) {
                backupTable[stageIndex][3] = stateBytes[17];
                setStateWithReturn(9, 34);
            }
        }
    }

    private static void updateBattle() {
        dirty = player.lap > lapCount;
        // The step is fixed for every update. It is quartered to 87 while actionState is still
        // counting down.
        frameDelta = 350;
        if (actionState > 0) {
            actionState -= frameDelta;
            if (actionState <= 0) {
                transitionPending = true;
                fading = false;
            } else {
                frameDelta /= 4;
                fading = true;
            }
        }
        if (actionCount > 0) {
            actionCount -= frameDelta;
            if (actionCount <= 0) {
                transitionPending = true;
            }
        }


        tickPause();
        int i;
        if (bonusTimer > 0) {
            bonusTimer -= frameDelta;
            if (bonusTimer <= 0) {
                i = 0;
                int j = 0;
                // first threshold not below the collected points, capped at the last one
                for (; (bonusPoints > bonusThresholds[i]) && (i < bonusThresholds.length - 1); i += 1) {
                }
                // The prize is rounded up to that threshold, and the difference from the collected
                // points is added to scoreTable[13].
                prizeMoney += bonusThresholds[i];
                scoreTable[13] += bonusThresholds[i] - bonusPoints;
                bonusFlags |= 0x40;
                bonusPoints = 0;
            }
        }
        if ((!fading) && (hintTimer > 0)) {
            hintTimer -= frameDelta;
        }
        if (cameraPitchBias > 0) {
            // 200 * 350 >> 12 is 17, so at the normal step the bias drops by 17 per frame and is
            // clamped at 0.
            cameraPitchBias -= (200 * frameDelta >> 12);
            cameraPitchBias = Math.max(cameraPitchBias, 0);
        }
        updateCamera(frameDelta);
        if (bannerPending) {
            darkenImage(bannerImage2, 4096);
            bannerPending = false;
        }

        updateWaitTimer2();

        int j;
        int k;
        if (bannerTimer > 0) {
            bannerTimer -= frameDelta;
            drawPanelStrip();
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
            fillClippedRect(98 + j, 38 - k, bannerImage2.getWidth() + 4, 64);
            fillClippedRect(98 + j, 38 - k + 60 + 4, 74, 12);
        }
        if (cameraBlend > 0) {
            cameraBlend -= frameDelta;
            if (cameraBlend < 0) {
                cameraBlend = 0;
            }
            // Eases camX toward the segment's table value, with the gap shrinking as cameraBlend
            // falls and gone at 0. Example: target 100, camX 160 and blend 3072 give 100 + 60 *
            // 3072 / 6144 = 130. i is reused here only as a temporary.
            camX = (i = camXTable[player.segment]) + (camX - i) * cameraBlend / 6144;
            camY = (i = camYTable[player.segment]) + (camY - i) * cameraBlend / 6144;
        }
        if (dirty) {
            // battleResult -1 means undecided. The outcome, music and result animation are
            // therefore set once, on the first update after the player's lap passes lapCount. Only
            // raceOutcome 5 counts as a win.
            if (battleResult == -1) {
                battleResult = raceOutcome == 5 ? 1 : 0;
                playMidi(battleResult == 1 ? 6 : 5, 1);
                resultSprite.setAction(battleResult == 1 ? 2 : 3);
                if (battleResult == 1) {
                    startTransition();
                }
            }
            drawPanelStrip();
            graphics.setColor(0);
            if ((player.motionState == 0) && (resultSprite.animationDone)) {
                // Results wait until resultDelay passes 12288, which takes 36 increments of 350.
                if ((resultDelay > 12288L) || (resultDelay > 32768L)) {
                    // Step 1 is used only for a win in mode 11; otherwise step 0 jumps straight to
                    // 2. Step 2 pays out, enters state 27 and restarts loadStep at 0 for
                    // loadResourceStep.
                    switch (battleStep) {
                        case 0:
                            if ((mode == 11) && (battleResult == 1)) {
                                eventIndex = findEventIndex(stageIndex * 3 + 2);
                                battleStep += 1;
                                return;
                            }
                            battleStep += 2;
                            return;
                        case 1:
                            paintFrame();
                            return;
                        case 2:
                            if (battleResult == 1) {
                                scoreTable[16] = prizeMoney;
                            }
                            gold += prizeMoney;
                            setState(27);
                            loadStep = 0;
                            break;
                    }
                    return;
                }
                resultDelay += frameDelta;
            }
        }
        trackStageTimer();
        translateView(0, 0);


        if (actionCount <= 0) {
            // While fading, only 30-pixel black bands at the top and bottom are drawn instead of
            // the full frame.
            if (fading) {
                setClip(0, 0, 360, 360);
                fillColorRect(0, 0, 0, 360, 30);
                fillColorRect(0, 0, 330, 360, 30);
            } else {
                paintFrame();
            }
        }
        if ((fading) && (actionCount <= 0)) {
            barTarget = barSource;
            if ((i = barTarget - barValue) > 0) {
                // barValue closes the gap to barTarget by the fraction frameDelta / actionState
                // and is clamped so it never overshoots.
                barValue += frameDelta * i / actionState;
            }
            if (barValue > barTarget) {
                barValue = barTarget;
            }
        }
        // A transition flag raised in this update is seen only by the calls made during it.
        transitionPending = false;
    }

    private static void trackStageTimer() {
        if (player.lap <= lapCount) {
            long l = System.currentTimeMillis();
            // Zero doubles as "not yet recorded", so each lap's start is taken once, on the first
            // update at checkpoint 0.
            if ((player.checkpoint == 0) && (lapStarts[player.lap] == 0L)) {
                lapStarts[player.lap] = (l - clockBase);
            }
            // Lap 0 is never timed. lap runs up to lapCount here, so lapStarts and lapTimes need
            // more than lapCount entries.
            if (player.lap > 0) {
                // lapStarts holds times relative to clockBase, so subtracting both gives the time
                // since the lap started. Example: clockBase 1000, a lap started at 5000 (stored as
                // 4000), now 7000: 7000 - 4000 - 1000 = 2000 ms.
                currentLapTime = (l - lapStarts[player.lap] - clockBase);
                lapTimes[player.lap] = (l - lapStarts[player.lap] - clockBase);
            }
        }
    }

    private static void updateWaitTimer() {
        if (waitCount > 0) {
            if ((transitionPending) && (fastForward)) {
                transitionPending = false;
                // A transition with fastForward set cuts the remaining wait to 2048, which lasts
                // six updates at 350.
                waitTimer = 2048;
            }
        } else {
            // With waitCount at 0 or below, waitTimer is set to frameDelta so that it reaches 0 in
            // this same update.
            waitTimer = frameDelta;
        }
        waitTimer -= frameDelta;
        if (waitTimer <= 0) {
            menuStep = 0;
            setStateWithReturn(9, 26);
        }
    }

    private static void drawExitScreen() {
        graphics.setColor(0);
        setClip(0, 0, 360, 360);
        graphics.fillRect(0, 0, 360, 360);
        exitTimer -= frameDelta;
        if (exitTimer < 0) {
            // Once exitTimer drops below zero, the player respawns at the same lap, checkpoint and
            // track position. Crash and spin state and the shared sprite selection are cleared
            // before resuming.
            player.placeAt(player.lap, player.checkpoint, player.trackPosition, 0);
            cameraHeight = player.elevation;
            player.crashed = false;
            player.spinning = false;
            player.spinTime = 0;
            Sprite.activeCount = 0;
            Sprite.selectedIndex = -1;
            Sprite.resetAll();
            resumeState();
        }
    }
}
