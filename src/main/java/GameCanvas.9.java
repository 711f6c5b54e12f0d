import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameHandler {
    static short[][] tiles;
    static int wait;
    static int stage;
    static int subState;
    static int frameCount;
    static int scrollOffset;
    static int[][] levelData;
    static Frame menuFrame;
    static Frame dialogFrame;
    static Frame panelFrame;
    static Sprite bigIcon;
    static Sprite cursorSprite;
    static Sprite buttonBg;
    static Sprite bannerSprite;
    static Frame hudFrame;
    static Font gameFont;
    static int pageIndex;
    static Sprite sideSprite;
    static Sprite panelSprite;
    static Sprite[] spriteSet;
    static Sprite extraSprite;
    static Frame popupFrame;
    static Sprite iconA;
    static Sprite knobSprite;
    static Sprite indicatorSprite;
    static Sprite[] iconSprites;
    static Sprite digitSprite;
    static Sprite tickSprite;
    static Sprite crossSprite;
    static Frame titleFrame;
    static Sprite optionSprite;
    static Sprite arrowSprite;
    static Sprite shopSprite;
    static Sprite[] itemSprites;
    static Sprite[] coinSprites;
    static Frame loadingFrame;
    static Sprite heroSprite;
    static Sprite towerSprite;
    static Frame overlayFrame;
    static Frame[] frameSet;
    static Sprite[] soundSprites;
    static boolean[] flags;
    static int[] counters;
    static boolean paused;
    static int tick;
    static int[][] statTable;
    static final int[] costTable;
    static int[] upgradeLevels;
    static final int[][] baseStats;
    static int[][] currentStats;
    static int[][] unlockCosts;
    static final int[] upgradePrices;
    static final int[] rewardTable;
    static final int[] thresholds;
    static final int[][] stageTable;
    static int[][] itemCounts;
    static final int[][] spriteOffsets;
    static int score;
    static int bonus;
    static int stepCount;
    static int combo;
    static int speed;
    static int selectedIndex;
    static int gridSize;
    static Image logoImage;
    static Image splashImage;
    static Sprite meterSprite;
    static Sprite soundPlayer;
    static Sprite backSprite;
    static int[] pixels;
    static int bufferSize;
    static Graphics graphics;
    static byte[] keyFlags;
    static byte[] touchFlags;
    static long[] playTimes;
    static int frameTime;
    static int screenHeight;
    static int screenWidth;
    static int touchX;
    static int touchY;
    static int screenId;
    static int subScreenId;
    static int nextScreenId;
    static byte selectionByte;
    static boolean transitionPending;
    static boolean noScaling;
    static int scaleFactor;
    static int[] frameIndices;
    static boolean gamepadMode;
    static boolean[] dirtyFlags;
    static int difficulty;
    static int gold;
    static int hp;
    static boolean fadeDone;
    static Image bufferImage;
    static boolean bufferReady;
    static int memoryTicks;
    static int missCount;
    static int tutorialStep;
    static Image backgroundImage;
    static byte[] stateBytes;
    static boolean initDone;
    static boolean toggleFlag;
    static int returnScreen;
    static int levelCode;
    static long startTime;
    static boolean shopToggle;
    static int pendingAction;
    static int selectedSlot;
    static int pendingCount;
    static int bonusFlag;
    static int[] rgbBuffer;
    static int stageNumber;
    static boolean restartFlag;
    static boolean pauseRequested;
    static int screenVariant;
    static int demoMode;
    static long animEnd;
    static int[] heroLevels;
    static boolean wideLayout;
    static int loadStage;
    static byte unlockBits;
    static short unlockMask;
    static int unlockCount;
    static byte[][] dataBlocks;

    // Moves a cursor with the given keys; returns -1 when neither key is pressed.
    private static int cycleIndex(int index, int count, int downKey, int upKey, boolean wrap) {
        // Returning count, which is never a valid index, signals key 5 or 13 in gamepad mode
        // before any movement is applied. A flag counts as pressed when it is negative.
        if (gamepadMode && (keyFlags[5] < 0 || keyFlags[13] < 0)) {
            return count;
        }
        if (keyFlags[downKey] < 0) {
            if (frameIndices[index] == 0) {
                if (wrap) {
                    // With wrap, stepping down from 0 goes to the last entry, e.g. count 4 gives
                    // 3. Without wrap the index stays at 0.
                    frameIndices[index] = count - 1;
                }
            } else {
                frameIndices[index] = frameIndices[index] - 1;
            }
            // Marked dirty and returned even when a non-wrapping cursor is already at an end.
            // Callers cannot tell a move from a clamped press by the result.
            dirtyFlags[index] = true;
            return frameIndices[index];
        }
        if (keyFlags[upKey] < 0) {
            if (frameIndices[index] == count - 1) {
                if (wrap) {
                    frameIndices[index] = 0;
                }
            } else {
                frameIndices[index] = frameIndices[index] + 1;
            }
            dirtyFlags[index] = true;
            return frameIndices[index];
        }
        return -1;
    }

    // Steps a stored choice around a ring; returns -1 when the confirm key is pressed.
    private static int stepByteIndex(int index, int count, int downKey, int upKey, int confirmKey) {
        if (touchFlags[downKey] < 0) {
            stateBytes[index] = (byte) ((stateBytes[index] + 1) % count);
        }
        if (touchFlags[upKey] < 0) {
            // Adding count before subtracting keeps the left operand non-negative, since Java's %
            // keeps the sign of the dividend: 0 with count 4 gives (0 + 3) % 4 = 3. If both keys
            // are down in one frame, the two steps cancel.
            stateBytes[index] = (byte) ((stateBytes[index] + count - 1) % count);
        }
        // Confirm is tested after stepping, so a step made in the same frame is already stored
        // when -1 is returned. The chosen value stays readable from stateBytes[index].
        if (touchFlags[confirmKey] < 0) {
            return -1;
        }
        return stateBytes[index];
    }

    /**
     * A negative frame index hides that arrow. The second argument is drawn at x 20 and the first
     * at x 340.
     */
    private static void drawSideArrows(int right, int left) {
        int leftIndex = left;
        int rightIndex = right;
        if (leftIndex >= 0) {
            cursorSprite.drawFrame(graphics, 20, 346, leftIndex);
        }
        if (rightIndex >= 0) {
            cursorSprite.drawFrame(graphics, 340, 346, rightIndex);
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
     * Runs one frame of whichever screen screenId selects. scaleFactor is frameTime as a 12-bit
     * fixed-point fraction of 1000: 66 gives (66 << 12) / 1000 = 270, and the fixed 273 used with
     * noScaling matches about 66.7.
     */
    private static void runScreenFrame() {
        if (noScaling) {
            scaleFactor = 273;
        } else {
            scaleFactor = (frameTime << 12) / 1000;
        }
        // In screens 35 to 39, key 13 jumps to menu 28 and remembers the current screen in
        // nextScreenId. With noScaling set, any frame in this range jumps. Tutorial step 1 and
        // demo mode 1 suppress this.
        if (screenId >= 35 && screenId < 40 && tutorialStep != 1 && demoMode != 1) {
            int unused = 0;
            if (noScaling || isKeyPressed(13)) {
                transitionPending = true;
                updateTimer();
                nextScreenId = screenId;
                setState(28);
                clearKeyStates();
            }
        }
        // screenId indexes playTimes and pixels, so both arrays must be longer than the largest
        // screen id used. -1 means no screen.
        if (screenId != -1) {
            playTimes[screenId] += (long) frameTime;
            if (transitionPending) {}
            pixels[screenId] = 16777215;
            graphics.setColor(pixels[screenId]);
        }
        int blocked = 0;
        // Landscape layout is not supported: show a notice with an exit option.
        if (screenWidth != 360) {
            blocked = 1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            fillColorRect(0, 0, 0, 640, 360);
            graphics.setColor(16777215);
            // Subtraction binds tighter than >>, so this is (screenWidth - textWidth) / 2,
            // centring the line. Anchor 20 is TOP | LEFT.
            graphics.drawString("\u8be5\u5e94\u7528\u4e0d\u652f\u6301\u6a2a\u5c4f\u663e\u793a\uff0c",
                    screenWidth
                    - graphics.getFont().stringWidth("\u8be5\u5e94\u7528\u4e0d\u652f\u6301\u6a2a\u5c4f\u663e\u793a\uff0c")
                    >> 1, (screenHeight >> 1) - 50, 20);
            graphics.drawString("\u8bf7\u5207\u6362\u7ad6\u5c4f\u7ee7\u7eed\u6e38\u620f\u3002",
                    screenWidth - graphics.getFont().stringWidth("\u8bf7\u5207\u6362\u7ad6\u5c4f\u7ee7\u7eed\u6e38\u620f\u3002") >> 1,
                    (screenHeight >> 1) + 50, 20);
            // The font is switched only after the two centred lines, so their widths are measured
            // with the font already set.
            graphics.setFont(gameFont);
            graphics.drawString("\u9000\u51fa", screenWidth - 60, screenHeight - 40, 20);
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
        switch (screenId) {
            case 0:
                updateIntro();
                return;
            case 1:
                // Initialisation takes the whole first frame. Sound loading and the move to screen
                // 2 happen on the next frame.
                if (!initDone) {
                    initGame();
                    initSoundData();
                    initDone = true;
                    return;
                }
                loadSound(8);
                setState(2);
                selectionByte = 0;
                return;
            case 2:
                updateTitle();
                return;
            case 3:
                drawExitConfirm();
                return;
            case 4:
                updateEvents();
                return;
            case 5:
                drawResultScreen();
                return;
            case 6:
                updateLoadStage();
                return;
            case 8:
                if (pauseRequested) {
                    restartFlag = false;
                    if (loadStage == 0) {
                        loadStage = 1;
                    }
                    saveProgress(true);
                }
                // transitionPending is consumed here, so the reset and collection run once per
                // entry into screen 8.
                if (transitionPending) {
                    reset();
                    System.gc();
                    memoryTicks = 0;
                    transitionPending = false;
                }
                fillColorRect(0, 0, 0, 360, 360);
                drawPanel(32);
                // Screen 8 repeats every frame until advanceState reports true.
                if (advanceState()) {
                    clearKeyStates();
                    nextScreenId = 12;
                    heroSprite.setAction(15);
                    resumeState();
                    playMusic(0);
                    return;
                }
                break;
            case 9:
                wait = 40;
                reset();
                resumeState();
                return;
            case 10:
                drawConfirmMenu();
                return;
            case 11:
                setStateWithReturn(8, 12);
                return;
            case 12:
                fillColorRect(0, 0, 0, 360, 360);
                graphics.drawImage(splashImage, 180, 180, 3);
                graphics.drawImage(backgroundImage, 0, 0, 0);
                // Once the intro action 15 has finished, it is replaced by the hero's level
                // action. From the next frame on, the screen draws sparkles.
                if (heroSprite.finished) {
                    if (heroSprite.action == 15) {
                        heroSprite.setAction(8 + heroLevels[0]);
                    }
                    handleStoryMenu();
                } else {
                    placeAndDraw(heroSprite, 180, 180, true);
                }
                if (heroSprite.action != 15) {
                    updateSparkles();
                    return;
                }
                break;
            case 13:
                drawSlotMenu();
                return;
            case 14:
                drawModeMenu();
                return;
            case 15:
                drawItemInfo();
                return;
            case 16:
                drawTrackList();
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
                updateRestart();
                return;
            case 27:
                drawPanel(32);
                if (loadResourceStep()) {
                    setState(47);
                    return;
                }
                break;
            case 28:
                drawMainMenu();
                return;
            case 29:
                drawStartMenu();
                return;
            case 33:
                openTitle();
                drawPanel(28);
                return;
            case 34:
            case 54:
                drawStoryPanel();
                handleTrackSelect();
                return;
            case 35:
                updateBattle();
                return;
            case 36:
                return;
            case 37:
                {
                    // Render the scene into the off-screen buffer image.
                    Graphics savedGraphics = graphics;
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, 360, 360);
                    fillClippedRect(0, 0, 360, 360);
                    graphics = bufferImage.getGraphics();
                    // Shifts drawing so that scene coordinates with their bottom centre at (180,
                    // 360) land inside the buffer. A 200x100 buffer gets (-80, -260). The next
                    // translate must exactly undo this before graphics is restored, because every
                    // draw helper reads the static graphics field.
                    graphics.translate(-(180 - (bufferImage.getWidth() >> 1)), -(360 - bufferImage.getHeight()));
                    drawSceneBuffer();
                    graphics.translate(180 - (bufferImage.getWidth() >> 1), 360 - bufferImage.getHeight());
                    graphics = savedGraphics;
                    bufferReady = false;
                    fadeDone = false;
                    setState(35);
                    return;
                }
            case 38:
                updatePhase();
                return;
            case 39:
                drawExitScreen();
                return;
            case 41:
                handleStageInput();
                drawBattleHud();
                return;
            case 42:
                updateToggleChoice();
                drawUnitSelect();
                return;
            case 44:
            case 55:
                handleUnitSelectInput();
                drawUnitSelectPanel();
                return;
            case 45:
                handleOptionInput();
                drawPurplePanel();
                return;
            case 47:
                drawStartScreen();
                return;
            case 48:
                drawSceneBuffer();
                paintFrame();
                drawBackgroundStrips();
                frameIndices[0] = 0;
                dirtyFlags[0] = true;
                setTimer(1638, 1, 2, 4);
                graphics.setClip(0, 0, 360, 360);
                placeAndDraw(panelSprite, 180, 180, true);
                if (panelSprite.finished) {
                    panelSprite.setAction(9);
                    setState(35);
                    transitionPending = true;
                    return;
                }
                break;
            case 49:
                drawLevelSelect();
                if (!isKeyPressed(6) && !isKeyPressed(13)) {
                    break;
                }
                updateTimer();
                setState(35);
                levelCode = 0;
                // A zero startTime means no start was recorded. Otherwise it is turned from a
                // start time into an elapsed time, so afterwards it holds a duration.
                if (startTime != 0L) {
                    startTime = System.currentTimeMillis() - startTime;
                    return;
                }
                break;
            case 51:
                drawSceneBuffer();
                paintFrame();
                drawBackgroundStrips();
                frameIndices[0] = 0;
                dirtyFlags[0] = true;
                placeAndDraw(shopSprite, 180, 180, true);
                if (shopSprite.finished) {
                    setState(35);
                    return;
                }
                break;
            case 52:
                graphics.setClip(0, 0, 360, 360);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 360);
                drawOutlinedText(16777215, 255, "\u6309\u4e2d\u952e\u8fd4\u56de\u6e38\u620f", 180, 180, 17);
                if (!isKeyPressed(5) && !isKeyPressed(5)) {
                    break;
                }
                // touchX and touchY are passed to playMidi, unless the notice came from screen 28.
                setState(returnScreen);
                if (subScreenId != 28) {
                    playMidi(touchX, touchY);
                    return;
                }
                break;
            case 53:
                drawMapScreen();
                break;
            case 57:
                drawBattleScreen();
                finishVictoryBanner();
                return;
            case 58:
                drawTitleScreen();
                updateTitleScroll();
                return;
            case 59:
                if (loadNextResourceStep()) {
                    setState(21);
                    return;
                }
                break;
            case 60:
                drawContinueMenu();
                return;
            default:
                break;
        }
    }

    private static void drawMapScreen() {
        // On the first frame of a notice, the screen being returned to is drawn once as the
        // backdrop. Later frames redraw only the notice text.
        if (transitionPending) {
            drawBackgroundStrips();
            if (subScreenId == 42) {
                drawUnitSelect();
            } else if (subScreenId == 34) {
                drawStoryPanel();
            }
            drawButton(180, 180, 1);
            transitionPending = false;
        }
        graphics.setClip(0, 0, 360, 360);
        // subScreenId is the screen each notice returns to through setState(subScreenId).
        switch (subScreenId) {
            case 12:
                if (wideLayout) {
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
                setState(subScreenId);
                break;
            case 34:
            case 54:
                if (bonusFlag != 0) {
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
                    bonusFlag = 0;
                    setState(subScreenId);
                }
                drawSideArrows(-1, 5);
                return;
            case 41:
                if (stage == 5) {
                    int unused = 0;
                    drawTextRun(graphics, 84, 180, 180, 99, 3);
                } else {
                    int unused = 0;
                    drawTextRun(graphics, 83, 180, 180, 99, 3);
                }
                drawSideArrows(-1, 5);
                if (isKeyPressed(13)) {
                    // stageNumber advances only from 0 to 1 on stage 1 and from 1 to 2 on stage 5,
                    // so repeat visits never skip ahead.
                    if (stage == 5 && stageNumber == 1) {
                        stageNumber = 2;
                    } else if (stage == 1 && stageNumber == 0) {
                        stageNumber = 1;
                    }
                    saveProgress(true);
                    setState(41);
                    return;
                }
                break;
            case 42:
                // Checks run in order and the first match chooses the message: pending count,
                // locked slot, gold, unpaid unlock.
                if (pendingCount != 0) {
                    int unused = 0;
                    drawTextRun(graphics, 72, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(subScreenId);
                        pendingCount = 0;
                    }
                    drawSideArrows(-1, 5);
                } else if ((unlockMask & 1 << stateBytes[17]) == 0) {
                    int unused = 0;
                    drawTextRun(graphics, 74, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(subScreenId);
                    }
                } else if (gold < upgradePrices[upgradeLevels[selectedSlot] / 10]) {
                    int unused = 0;
                    drawTextRun(graphics, 70, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(subScreenId);
                    }
                } else if (unlockCosts[stateBytes[17]][0] != 0) {
                    int unused = 0;
                    drawTextRun(graphics, 85, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(subScreenId);
                    }
                } else {
                    int unused = 0;
                    drawTextRun(graphics, 76, 180, 180, 99, 3);
                    if (isKeyPressed(5) || isKeyPressed(13)) {
                        setState(subScreenId);
                    }
                }
                drawSideArrows(-1, 5);
                return;
            case 44:
            case 55:
                {
                    if (pendingCount != 0) {
                        int unused = 0;
                        drawTextRun(graphics, 72, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(subScreenId);
                            pendingCount = 0;
                        }
                        drawSideArrows(-1, 5);
                        return;
                    }
                    if ((unlockMask & 1 << stateBytes[17]) == 0) {
                        int unused = 0;
                        drawTextRun(graphics, 74, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(subScreenId);
                        }
                        drawSideArrows(-1, 5);
                        return;
                    }
                    // An unlock cost of 0 means the slot is already bought, because a purchase
                    // zeroes it below.
                    if (gold < unlockCosts[stateBytes[17]][0]) {
                        int unused = 0;
                        drawTextRun(graphics, 70, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(subScreenId);
                        }
                        drawSideArrows(-1, 5);
                        return;
                    }
                    if (unlockCosts[stateBytes[17]][0] != 0) {
                        // Ask whether to pay the unlock cost.
                        drawButton(180, 180, 1);
                        graphics.setClip(0, 0, 360, 360);
                        int unused = 0;
                        drawTextRun(graphics, 73, 180, 180, 99, 3);
                        meterSprite.drawFrame(graphics, 180, 180, toggleFlag ? 64 : 65);
                        // Keys 3 and 4 flip the yes/no choice. Confirming leaves the notice either
                        // way, but pays only when toggleFlag is set.
                        if (!isKeyPressed(3) && !isKeyPressed(4)) {
                            if (isKeyPressed(5) || isKeyPressed(13)) {
                                setState(subScreenId);
                                if (toggleFlag) {
                                    gold -= unlockCosts[stateBytes[17]][0];
                                    // Zeroing the cost and setting the slot's bit, then saving at
                                    // once, keeps the purchase from being charged twice.
                                    unlockCosts[stateBytes[17]][0] = 0;
                                    unlockBits |= 1 << stateBytes[17];
                                    saveProgress(true);
                                }
                            }
                        } else {
                            toggleFlag = !toggleFlag;
                        }
                        drawSideArrows(-1, 5);
                        return;
                    }
                    if (itemCounts[unlockCount][1] == -1) {
                        int unused = 0;
                        drawTextRun(graphics, 67, 180, 180, 99, 3);
                        if (isKeyPressed(5) || isKeyPressed(13)) {
                            setState(subScreenId);
                        }
                        drawSideArrows(-1, 5);
                        return;
                    }
                    int unused = 0;
                    drawTextRun(graphics, 68, 180, 180 - GameHandler.LINE_HEIGHT, 99, 3);
                    drawTextRun(graphics, 69, 180, 180 + GameHandler.LINE_HEIGHT, 99, 3);
                    if (isKeyPressed(13)) {
                        if (subScreenId == 44) {
                            soundPlayer.setAction(2);
                            setStateWithReturn(9, 34);
                        } else {
                            soundPlayer.setAction(2);
                            cursorSprite.setAction(4 + stateBytes[7]);
                            setState(54);
                        }
                    } else if (isKeyPressed(14)) {
                        resetPageSprites();
                        setState(subScreenId);
                    }
                    drawSideArrows(39, 5);
                    return;
                }
            default:
                break;
        }
    }

    private static void drawButton(int x, int y, int mode) {
        graphics.setColor(0);
        if (mode == 0) {
            fillTriangleSlot(buttonBg, x, y, 13, 12, 3);
        } else {
            fillTriangleSlot(buttonBg, x, y, 15, 14, 3);
        }
        cursorSprite.drawFrame(graphics, x, y, mode == 0 ? 26 : 44);
    }

    private static void drawLevelSelect() {
        drawItemList();
        graphics.setClip(0, 0, 360, 360);
        if (screenVariant != 7 && screenVariant != 10 && screenVariant != 12) {
            fillTriangleSlot(cursorSprite, 180, 170, 23, 22, -1);
        } else {
            fillTriangleSlot(bigIcon, 150, 160, screenVariant == 12 ? 91 : 90, screenVariant == 12 ? 89 : 88, -1);
        }
        if (indicatorSprite.action != 0) {
            indicatorSprite.setAction(0);
        }
        int levelIndex = -1;
        // levelCode runs from 233 to 283 in steps of 5. Each listed code picks a digit frame 28 +
        // levelIndex. Any other code draws no digit.
        switch (levelCode) {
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
            digitSprite.drawFrame(graphics, 84, 161, 28 + levelIndex);
        }
        if (screenVariant != 7 && screenVariant != 10 && screenVariant != 12) {
            placeAndDraw(indicatorSprite, 320, 201, false);
        } else {
            placeAndDraw(indicatorSprite, 319, 171, false);
        }
        graphics.setClip(0, 0, 360, 360);
        // levelCode is also the first of five consecutive text ids, levelCode to levelCode + 4,
        // which matches the step of 5.
        for (int row = 0; row < 5; row++) {
            if (screenVariant != 7 && screenVariant != 10 && screenVariant != 12) {
                drawTextRun(graphics, levelCode + row, 180, 151 + row * 15, 99, 3);
            } else {
                drawTextRun(graphics, levelCode + row, 160, 105 + row * 15, 99, 3);
            }
        }
    }

    private static void drawStartScreen() {
        drawTiledBackground();
        // setAction is called only when the action differs, so the animation is not restarted
        // every frame.
        if (difficulty != 1 && bigIcon.action != 1) {
            bigIcon.setAction(1);
        } else if (difficulty == 1 && bigIcon.action != 0) {
            bigIcon.setAction(0);
        }
        fillTriangleSlot(buttonBg, 180, 180, 15, 14, 3);
        placeAndDraw(bigIcon, 180, 180, false);
        if (bigIcon.finished) {
            bigIcon.drawFrame(graphics, 180, 220, 2);
            drawNumber(meterSprite, 200, 153, 13, hp, 31);
            // Shows the number left as 6 minus missCount.
            drawNumber(meterSprite, 200, 177, 13, 6 - missCount, 31);
            drawTimeDisplay((int) animEnd, meterSprite, 78, 77, 255, 200, 13, 8, 2);
        }
        if (isKeyPressed(13) || isKeyPressed(5)) {
            nextScreenId = screenId;
            if (stage != 1 && stage != 5) {
                setStateWithReturn(8, 12);
            } else if (unlockCount < 7) {
                buttonBg.setAction(1);
                // If the splash image fails to load, the failure is ignored and splashImage keeps
                // its previous value.
                try {
                    openResource("/ssp");
                    byte[] data;
                    splashImage = Image.createImage(data = readResource(0), 0, data.length);
                } catch (Exception e) {}
                setState(41);
                if (dataBlocks[0] == null) {
                    loadSound(0);
                }
                playMidi(0, -1);
            } else {
                setStateWithReturn(8, 12);
            }
            clearKeyStates();
        }
        drawSideArrows(-1, 5);
    }

    // Draws a frame (transformed when variant is 1..7) with a second frame on top.
    private static void fillTriangleSlot(Sprite sprite, int x, int y, int frameA, int frameB, int variant) {
        // Variants outside 1..7, such as -1, draw frameA untransformed. frameB is always drawn on
        // top.
        if (variant >= 1 && variant <= 7) {
            sprite.drawFrameTransformed(graphics, x, y, frameA, variant);
        } else {
            sprite.drawFrame(graphics, x, y, frameA);
        }
        sprite.drawFrame(graphics, x, y, frameB);
    }

    private static void handleOptionInput() {
        int choice;
        // A ring of two options stored in stateBytes[18]. Option 0 turns shopToggle on. Leaving
        // with key 14 keeps the stepped value but leaves shopToggle unchanged.
        if ((choice = stepByteIndex(18, 2, 2, 1, 5)) == -1) {
            shopToggle = stateBytes[18] == 0;
            setState(subScreenId);
            return;
        }
        if (isKeyPressed(14)) {
            setState(subScreenId);
        }
    }

    private static void drawPurplePanel() {
        graphics.setColor(187, 102, 170);
        graphics.setClip(31, 81, 177, 150);
        graphics.fillRect(31, 81, 177, 150);
        // The marker sits at y 162 for option 0 and at y 210 otherwise.
        placeAndDraw(backSprite, 80, stateBytes[18] == 0 ? 162 : 210, false);
    }

    private static void drawBackgroundStrips() {
        graphics.setClip(0, 0, 360, 360);
        for (int i = 0; i < 10; i++) {
            // One 360x36 strip from rgbBuffer is repeated 10 times to cover 360 rows. rgbBuffer
            // must hold at least 360 * 36 = 12960 ints.
            graphics.drawRGB(rgbBuffer, 0, 360, 0, i * 36, 360, 36, true);
        }
    }

    /**
     * pendingAction -1 means a slot is being picked. 0 means the buy/skip choice for selectedSlot
     * is open.
     */
    private static void updateToggleChoice() {
        int unused = 0;
        // The switch to notice 53 does not return, so the rest of this frame still runs.
        if (pendingCount != 0) {
            subScreenId = screenId;
            setState(53);
        }
        if (pendingAction == -1) {
            int result = stepByteIndex(17, 4, 2, 1, 5);
            selectedSlot = stateBytes[17];
            // A result of -1 means the confirm key of stepByteIndex was pressed. Either that key
            // or key 13 tries to open the chosen slot.
            if (result != -1 && !isKeyPressed(13)) {
                if (isKeyPressed(14)) {
                    nextScreenId = screenId;
                    setState(41);
                    if (dataBlocks[0] == null) {
                        loadSound(0);
                    }
                    playMidi(0, -1);
                    clearKeyStates();
                }
            } else if ((unlockMask & 1 << stateBytes[17]) == 0) {
                subScreenId = screenId;
                setState(53);
            } else {
                pendingAction = 0;
            }
        } else if (!isKeyPressed(3) && !isKeyPressed(4)) {
            if (!isKeyPressed(5) && !isKeyPressed(13)) {
                if (isKeyPressed(14)) {
                    pendingAction = -1;
                }
            } else {
                if (shopToggle) {
                    clearKeyStates();
                    pendingAction = -1;
                    // A stat 3 value of 6 is the maximum, so no further upgrade is offered.
                    if (currentStats[selectedSlot][3] >= 6) {
                        subScreenId = screenId;
                        setState(53);
                        return;
                    }
                    if (gold < upgradePrices[upgradeLevels[selectedSlot] / 10]) {
                        subScreenId = screenId;
                        setState(53);
                        return;
                    }
                    if (unlockCosts[stateBytes[17]][0] != 0) {
                        subScreenId = screenId;
                        setState(53);
                    } else {
                        // Pays the price for the current tens digit, then raises it by one, e.g.
                        // level 25 becomes 35.
                        gold -= upgradePrices[upgradeLevels[selectedSlot] / 10];
                        upgradeLevels[selectedSlot] += 10;
                        // Cap the level digit at 6, keeping the ones digit.
                        if (upgradeLevels[selectedSlot] / 10 > 6) {
                            int remainder = upgradeLevels[selectedSlot] % 10;
                            upgradeLevels[selectedSlot] = 60 + remainder;
                        }
                    }
                } else {
                    pendingAction = -1;
                    clearKeyStates();
                }
                // Any confirm that does not return early is saved, including one with shopToggle
                // off.
                saveProgress(true);
            }
        } else if (shopToggle) {
            shopToggle = false;
        } else {
            shopToggle = true;
        }
        // Recomputed every frame for the selected slot: base value plus the tens digit of the
        // upgrade level, capped at 6. Stat 0 is left as is.
        for (int stat = 1; stat < 4; stat++) {
            currentStats[selectedSlot][stat] = baseStats[selectedSlot][stat] + upgradeLevels[selectedSlot] / 10;
            if (currentStats[selectedSlot][stat] > 6) {
                currentStats[selectedSlot][stat] = 6;
            }
        }
        if (currentStats[selectedSlot][2] > 6) {
            currentStats[selectedSlot][2] = 6;
        }
        // Stat 4 is not recomputed above, only clamped to 6.
        if (currentStats[selectedSlot][4] > 6) {
            currentStats[selectedSlot][4] = 6;
        }
    }
}
