import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameHandler {
  static int gameMode;
  final static int cosTable[];
  final static int colorTable2[];
  static int bonusCount;
  static int lives;
  static int carLevel;
  static int currentPage;
  static int currentLevelImage;
  static int currentProgress;
  static int tileMap2[][];
  static Frame bgSprite;
  static Sprite cursorSprite2;
  static Frame animation;
  static Frame dialogLayer;
  static Sprite cdButton;
  static Sprite backButton;
  static Sprite drawScrollBackground;
  static Sprite drawTargetOverlay;
  static Sprite drawItemList;
  static Frame effects;
  static Sprite lapSprite;
  static int eventTypeA;   //赛车数量
  static Sprite menuItemK;
  static Sprite cursorSprite;
  static Sprite buttons[];
  static Sprite hdpCell;
  static Frame hdpSprite;
  static Sprite exitButton;
  static Sprite emblemSprite;
  static Sprite hintSprite;
  static Sprite itemSprites[];
  static Sprite bossSprite;
  static Sprite arrowSprite;
  static Sprite closeButton;
  static Frame effectLoader;
  static Frame logoSprite;
  static Sprite efaButtonA;
  static Sprite backdrop;
  static Sprite efaButtonC;
  static Sprite beamSprite;
  static Sprite efaButtonsA[];
  static Sprite bulletSprites[];
  static Frame backgroundLoader;
  static Frame bigSprite;
  static Frame soundPlayerList[];
  static Sprite menuItemADList[];
  static boolean activeFlags[];
  static int counters[];
  static boolean flagA;
  static int currentStats[][];
  static int backupTable[][];
  final static int cellTable[][];
  static int counterB;
  static int gracVariant;
  static int counterF;
  static int counterG;
  static int counterH;
  static Image spriteImages[];
  static Image bannerImage;
  static Image effectImages[];
  static Sprite buttonSlots[];
  static Frame bnSprite;
  static Sprite bnButton;
  static int counterI;
  static int counterJ;
  static int counterM;
  static String errorMsg;
  static Frame racSprite;
  static Frame gracSprite;
  static Frame gracSpriteTmp;
  static Frame cursorPanel;
  static Frame gracSpriteTmp2;
  static Sprite menuItemAK;
  static Sprite menuItemAL;
  static Image hudImage;
  static int battleResult;
  static boolean dirty;
  static int[] scoreTable;
  static int counterAA;
  static int counterAB;
  static int counterAC;
  static long elapsedTime2;
  static int counterAD;
  static int counterAE;
  static int barValue;
  static int bannerTimer;
  static boolean flagN;
  static int counterAH;
  static int counterAI;
  static int counterAJ;
  static int actionCount;
  static int actionState;
  static boolean fading;
  static int loadCounter4;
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
  static int cameraBaseAngle;
  static int counterBA;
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
  static short frameWidths[];
  static int[] slotsA;
  static int[] itemSlotIds;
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
  static short cellPosA[];
  static short cellPosB[];
  static Sprite cellSpritesA[][];
  static short cellPosC[];
  static Sprite cellSpritesB[][];
  static int[] cellCostsA;
  static int[] cellCostsB;
  static int[] cellCostsC;
  static Sprite cellSpriteMain;
  static Sprite gracCellSprite;
  static Sprite carSprites[];
  static int counterBM;
  static int counterBN;
  static int counterBO;
  static boolean flagR;
  static int counterBP;
  static boolean busy;
  static byte[] byteBufferJ;
  static byte[] byteBufferK;
  static short eventTypeB[];
  static int counterBT;
  final static int constArrayT[];
  final static int constArrayU[];
  final static int constArrayV[];
  static int[] flagArray;
  static byte[] saveData;
  static int activeUnit;
  static boolean specialMode;
  static int screenVariant;
  static long timeA;
  static long[] holdLong;
  static long[] longArrayC;
  static long clockBase;
  static byte[] byteBufferN;
  static int counterDE;
  static int counterDF;
  static int counterDG;
  static int counterDH;
  final static int constArrayW[];
  static int counterDK;

  // 分步加载，每次调用执行一步，全部完成时返回 true
  private static boolean loadNextStep() {
      // One loading step runs per call, chosen by loadCounter4, which is then advanced. The caller
      // keeps calling until true comes back. Values with no case, such as 0, 20 and 22, only
      // advance the counter.
      int stage;
      if (gameMode == 1 || gameMode == 5) {
          // In modes 1 and 5 the stage comes from counterDG, folded once by 6 (8 becomes 2).
          // specialMode overrides it with 6. Other modes use counterDF % 13, giving 0..12 for a
          // non-negative counter.
          stage = counterDG;
          if (specialMode) {
              drawScrollBackground.setAction(1);
              stage = 6;
          } else if (stage > 5) {
              stage -= 6;
          }
      } else {
          stage = counterDF % 13;
      }
      // Keeps the current step number as text, so a step that throws leaves its number in
      // errorMsg.
      errorMsg = new StringBuffer().append("").append(loadCounter4).toString();
      switch (loadCounter4) {
          case 1: {
              int i;
              // -2 marks an empty slot; step 4 skips these. itemSlotIds may be shorter than
              // slotsA, hence the bound check.
              for (i = 0; i < slotsA.length; ++i) {
                  if (i < itemSlotIds.length)
                      itemSlotIds[i] = -2;
                  slotsA[i] = -2;
              }
              dirty = false;
              // counters is indexed with activeFlags' length, so it must be at least as long.
              for (i = 0; i < activeFlags.length; ++i) {
                  activeFlags[i] = false;
                  counters[i] = 0;
              }
              Sprite.selectedIndex = -1;
              for (i = 1; i <= 5; ++i) {
                  Sprite.selectedSlots[i - 1] = -1;
              }
              screenVariant = 0;
              counterAA = 0;
              counterF = 0;
              counterG = 0;
              counterH = 0;
              counterBT = 3;
              timeA = 0L;
              clockBase = 0L;
              // holdLong and longArrayC need at least 6 entries.
              for (i = 0; i <= 5; ++i) {
                  holdLong[i] = 0L;
                  longArrayC[i] = 0L;
              }
              for (i = 0; i < flagArray.length; ++i)
                  flagArray[i] = 0;
              Sprite.effectActive = false;
              flagA = false;
              reset();
              bannerImage = null;
              if (effectImages != null) {
                  for (i = 0; i < effectImages.length; ++i)
                      effectImages[i] = null;
                  effectImages = null;
              }
              // Everything from the previous session is released before System.gc() so the new
              // load starts from freed memory.
              releaseResources();
              releaseTiles();
              releaseResources2();
              if (null != bigSprite) {
                  bigSprite.release();
                  bigSprite.data = null;
                  bigSprite = null;
              }
              for (i = 0; i < soundPlayerList.length; ++i) {
                  if (soundPlayerList[i] != null) {
                      soundPlayerList[i].release();
                      soundPlayerList[i].data = null;
                      soundPlayerList[i] = null;
                      menuItemADList[i] = null;
                  }
              }
              releaseMenus();
              System.gc();
              // Outside modes 1 and 5, the page and progress follow carLevel and its saved entry
              // in byteBufferN. Otherwise they follow activeUnit, with progress and gracVariant at
              // 0.
              if (gameMode != 1 && gameMode != 5) {
                  currentPage = carLevel;
                  currentProgress = byteBufferN[carLevel];
              } else {
                  currentPage = activeUnit;
                  currentProgress = 0;
                  gracVariant = 0;
              }
              // Half of the unit's stat 2, rounded down (9 gives 4).
              counterB = currentStats[activeUnit][2] >> 1;
              persistRecord(true);
              actionState = 0;
              fading = false;
              break;
          }

          case 2:
              rowCounts = new int[8];
              cellIdsA = new int[9];
              cellIdsB = new int[9];
              cellIdsC = new int[9];
              cellStatesA = new int[8];
              cellStatesB = new int[8];
              cellStatesC = new int[8];
              cellStatesD = new int[9];
              cellStatesE = new int[8];
              cellStatesF = new int[9];
              cellStatesG = new int[9];
              cellPosA = new short[8];
              cellPosB = new short[8];
              cellSpritesA = new Sprite[8][10];
              cellPosC = new short[8];
              cellSpritesB = new Sprite[8][10];
              cellCostsA = new int[9];
              cellCostsB = new int[9];
              cellCostsC = new int[9];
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
              loadGameData(stage);
              break;

          case 4: {
              bnSprite = new Frame();
              bnSprite.load("/bn");
              bnSprite.setup(0, 0);
              bnSprite.keepLoaded = true;
              bnButton = new Sprite(-1, 18, -1, bnSprite, true);
              int i;
              // Item slot ids are shifted down by 8 to get the action (id 10 gives action 2).
              // slotsA values are used as actions directly. Action 11 is always laid out, and
              // action 4 only in specialMode.
              for (i = 0; i < itemSlotIds.length; ++i)
                  if (itemSlotIds[i] != -2)
                      layoutChildren(bnButton, -8 + itemSlotIds[i]);
              for (i = 0; i < slotsA.length; ++i)
                  if (slotsA[i] != -2)
                      layoutChildren(bnButton, slotsA[i]);
              layoutChildren(bnButton, 11);
              if (specialMode)
                  layoutChildren(bnButton, 4);
              // buttonSlots must hold at least 32 entries.
              for (i = 0; i < 32; ++i) {
                  buttonSlots[i] = new Sprite(5, -1, 18, 0, null, true);
              }
              // The bn frame is only needed while these frames are built and is released right
              // after.
              if (bnSprite != null) {
                  bnSprite.release();
                  bnSprite = null;
                  bnButton = null;
              }
              fillScreenBuffer(6);
          }
          break;

          case 5:
              int idx;
              if (gameMode == 1 || gameMode == 5) {
                  // Car sprites go to slots 8 and up, so setupSlotSprite stores slot 8 + idx at
                  // carSprites[idx]. The table row is counterDG in modes 1 and 5, otherwise the
                  // saved byte saveData[7].
                  for (idx = 0; idx < eventTypeA; ++idx) {
                      int type = backupTable[counterDG][idx];
                      setupSlotSprite(8 + idx, cellTable[counterDG][idx],
                              type);
                  }
              } else {
                  for (idx = 0; idx < eventTypeA; ++idx) {
                      int type = backupTable[saveData[7]][idx];  //保存的
                      setupSlotSprite(8 + idx, cellTable[saveData[7]][idx],
                              type);
                  }
              }
              break;

          case 6: {
              int imageIndex;
              // stage can exceed 6 only outside modes 1 and 5; those stages fall back to image 0.
              // specialMode always uses image 4.
              if (stage > 6)
                  imageIndex = 0;
              else if (specialMode)
                  imageIndex = 4;
              else
                  imageIndex = stage;
              // On a read or decode failure the error is printed and loading continues. bgImageA
              // and bgImageB then keep whatever they held before.
              try {
                  openResource("/rbp");
                  byte bytes[] = readResource(constArrayU[imageIndex]);
                  bgImageA = Image.createImage(bytes, 0, bytes.length);
                  closeResource();
                  bgImageA.getHeight();

                  openResource("/rsp");
                  bytes = readResource(constArrayT[imageIndex]);
                  bgImageB = Image.createImage(bytes, 0, bytes.length);
                  bgImageB.getHeight();
                  closeResource();
              } catch (Exception e) {
                  e.printStackTrace();
              }
              // backdropImages and frameWidths both use 73 entries per row; the counts must stay
              // equal.
              pixelBuffer2 = new int[1408];
              digitImages = new Image[2];
              backdropImages = new Image[2][73];
              animFrame = 0;
              break;
          }
          case 7:
              // Unlike steps 6 and 10, a failure here is not caught and propagates to the caller.
              openResource("/rp");
              byte bytes[];
              for (idx = 0; idx < 2; ++idx) {
                  // Each stage owns two consecutive entries: constArrayV[stage] = 3 reads entries
                  // 6 and 7. stage also indexes constArrayW in step 30, so both tables need an
                  // entry for every reachable stage.
                  bytes = readResource(constArrayV[stage] * 2 + idx);
                  digitImages[idx] = Image.createImage(bytes, 0, bytes.length);
                  System.gc();
              }
              closeResource();
              break;

          case 8:
              buildBackdrops();
              break;

          case 9: {
              // Width divided by byteValueB. byteValueB must be non-zero whenever a backdrop image
              // exists, or the division throws.
              frameWidths = new short[73];
              for (idx = 0; idx < 73; ++idx) {
                  if (backdropImages[0][idx] != null)
                      frameWidths[idx] = (short) (backdropImages[0][idx].getWidth() / byteValueB);
              }
              // The scratch buffer is dropped here so gc can reclaim it before the larger loads
              // that follow.
              pixelBuffer2 = null;
              System.gc();
              break;
          }

          case 10:
              try {
                  openResource("/trprv");
                  idx = counterDG;

                  // counterDG 0..7 map to themselves, and values above 7 shift down by 8 (9 gives
                  // 1).
                  if (counterDG > 7)
                      idx = counterDG - 7 - 1;

                  byte data[] = readResource(idx);
                  hudImage = Image.createImage(data, 0, data.length);
                  closeResource();
              } catch (Exception e) {
                  e.printStackTrace();
              }
              effectLoader = new Frame();
              effectLoader.load("/prop");
              effectLoader.setup(0, 0);
              menuItemK = new Sprite(-1, -1, 20, 0, effectLoader, true);
              cursorSprite = new Sprite(-1, -1, 20, 9, effectLoader, true);
              // buttons, efaButtonsA, bulletSprites and itemSprites need at least eventTypeA
              // entries.
              for (idx = 0; idx < eventTypeA; ++idx) {
                  buttons[idx] = new Sprite(-1, -1, 20, 0, effectLoader, true);
              }
              exitButton = new Sprite(-1, -1, 20, 0, effectLoader, true);
              bossSprite = new Sprite(-1, -1, 20, 0, effectLoader, true);
              closeButton = new Sprite(-1, -1, 20, 0, effectLoader, true);
              arrowSprite = new Sprite(-1, -1, 20, 20, effectLoader, true);
              backgroundLoader = new Frame();
              backgroundLoader.load("/efa");
              backgroundLoader.setup(0, 0);
              efaButtonA = new Sprite(-1, -1, 19, -1, backgroundLoader, true);
              beamSprite = new Sprite(-1, -1, 19, -1, backgroundLoader, true);
              efaButtonC = new Sprite(-1, -1, 19, -1, backgroundLoader, true);
              backdrop = new Sprite(-1, -1, 19, -1, backgroundLoader, true);
              for (idx = 0; idx < eventTypeA; ++idx) {
                  efaButtonsA[idx] = new Sprite(-1, -1, 19, -1, backgroundLoader, true);
                  bulletSprites[idx] = new Sprite(-1, -1, 19, -1, backgroundLoader, true);
              }
              break;

          case 11:
              animation = new Frame();
              animation.load("/cd0");
              animation.setup(0, 0);
              dialogLayer = new Frame();
              dialogLayer.load("/ui");
              dialogLayer.setup(0, 0);
              backButton = new Sprite(-1, 14, 0, dialogLayer, true);
              cdButton = new Sprite(-1, 13, 0, animation, false);
              cdButton.setPosition(180, 180);
              break;

          case 12:
              effects = new Frame();
              effects.load("/xfc");
              effects.setup(0, 0);
              lapSprite = new Sprite(-1, -1, 16, -1, effects, true);
              drawTargetOverlay = new Sprite(-1, -1, 16, -1, effects, true);
              idx = 0;
              break;

          case 13:
              gracSpriteTmp = new Frame();
              // This frame is only kept through step 15, where it is released.
              gracSpriteTmp.load(new StringBuffer().append("/grac").append(currentPage).toString());
              gracSpriteTmp.setupVariant(currentProgress);
              gracSprite = new Frame();
              gracSprite.load(new StringBuffer().append("/grac").append(currentLevelImage).toString());
              gracSprite.setup(gracVariant, 0);
              break;

          case 14:
              racSprite = new Frame();
              racSprite.load(new StringBuffer().append("/rac").append(currentPage).toString());
              racSprite.offsets = new int[5];
              racSprite.offsets[0] = 0;
              racSprite.offsets[1] = 0;
              racSprite.offsets[2] = 0;
              racSprite.offsets[3] = 0;
              racSprite.offsets[4] = 0;
              racSprite.useOffsets = true;
              racSprite.setup(currentProgress, 0);

              break;

          case 15:
              if (gracSpriteTmp != null) {
                  gracSpriteTmp.release();
                  gracSpriteTmp.data = null;
                  gracSpriteTmp = null;
              }
              // Needs racSprite from step 14 and gracSprite from step 13.
              menuItemAK = new Sprite(1, -1, cosTable[currentPage], 0, racSprite, true);
              menuItemAL = new Sprite(1, -1, colorTable2[currentLevelImage], 1, gracSprite, true);
              initEntity(currentPage, menuItemAK);
              // The player starts 4 segments before header[18] at position 1023, the top of the
              // 0..1023 range that step 26 wraps by 1024.
              menuItemAK.segment = header[18] - 4;
              menuItemAK.segmentPos = 1023;
              menuItemAK.lateral = 0;
              // The previous position is set equal to the current one, so the first update starts
              // with no difference between them.
              menuItemAK.prevSegment = menuItemAK.segment;
              menuItemAK.prevSegmentPos = menuItemAK.segmentPos;
              menuItemAK.prevLateral = menuItemAK.lateral;
              menuItemAK.state = 0;
              Sprite.phase = 1;
              menuItemAK.controlled = true;
              break;

          case 16:
              // Must follow step 15 for menuItemAK and step 5 for carSprites.
              cellSpriteMain = new Sprite(2, -1, cosTable[currentPage], 0, racSprite, true);
              cellSpriteMain.copyFrom(menuItemAK);
              // The copies run with stat 9 halved (200 becomes 100).
              cellSpriteMain.stats[9] >>= 1;
              for (idx = 0; idx < eventTypeA; ++idx) {
                  carSprites[idx].copyFrom(menuItemAK);
                  carSprites[idx].stats[9] >>= 1;
              }
              System.gc();
              animFrame = 0;
              break;

          case 17:
              setupTeammates();
              break;

          case 18:
              try {
                  openResource("/hd");
                  byte data[] = readResource(activeUnit);
                  Image.createImage(data, 0, data.length);
                  closeResource();
              } catch (Exception e) {
                  System.out.println("123123");
              }
              break;

          case 19:
              hdpSprite = new Frame();
              hdpSprite.load("/hdp");
              hdpSprite.setup(0, 0);
              hdpCell = new Sprite(-1, -1, 25, -1, hdpSprite, true);
              break;

          case 21:
              logoSprite = new Frame();
              logoSprite.load("/pin");
              logoSprite.setup(0, 100);
              break;

          case 23: {
              // Needs logoSprite from step 21.
              emblemSprite = new Sprite(-1, -1, 22, -1, logoSprite, true);
              Sprite sprite = new Sprite(-1, -1, 22, 2, logoSprite, true);
              hintSprite = new Sprite(-1, -1, 22, 1, logoSprite, true);
              for (idx = 0; idx < eventTypeA; ++idx) {
                  itemSprites[idx] = new Sprite(-1, -1, 22, 6 + idx, logoSprite, true);
              }
              break;
          }

          case 24:
              drawItemList = new Sprite(-1, -1, 22, 11, logoSprite, true);
              break;

          case 25:
              System.gc();
              break;

          case 26:
              cameraYaw = 0;
              counterAT = 0;
              // Places counterAU/counterAV 740 units behind the player, borrowing a segment when
              // negative. Position 1023 gives 283 in the same segment. Position 100 gives -640 +
              // 1024 = 384 in the previous segment. Segment 0 wraps to header[18] - 1.
              counterAU = menuItemAK.segment;
              counterAV = menuItemAK.segmentPos - 740;
              cameraHeight = menuItemAK.height;
              counterAX = 0;
              cameraBaseAngle = 0;
              counterBA = 0;
              if (counterAV < 0) {
                  counterAV += 1024;
                  counterAU--;
                  if (counterAU < 0)
                      counterAU += header[18];
              }
              bgOffsetA = 0;
              bgOffsetB = 0;
              alpha = 180;
              counterBM = 0;
              // The bar start comes from counterI while bonuses remain, otherwise from counterJ.
              counterAB = bonusCount > 0 ? counterI : counterJ;
              counterBN = 0;
              counterBO = 0;
              flagR = false;
              cameraHeight = menuItemAK.height;
              counterAC = 0;
              Sprite.resetAll();
              initParticles();
              elapsedTime2 = 0L;
              int startValue = busy ? 0 : 3;
              counterBP = startValue;
              for (idx = 0; idx < scoreTable.length; ++idx) {
                  scoreTable[idx] = 0;
              }
              flagN = false;
              bannerTimer = 0;
              counterAH = -1;
              counterAI = 0;
              counterAJ = 0;
              break;

          case 27:
              bgOffsetA = 0;
              bgOffsetB = 0;
              Sprite.clearAll();
              actionCount = 0;
              actionState = 0;
              counterAD = 0;
              // Depends on counterAB from step 26, so step 27 must run after it.
              counterAE = counterAB;
              barValue = counterAE;
              cameraPitchBias = 0;
              break;

          case 28:
              loadFontData();
              break;

          case 29: {
              DataInputStream stream;
              try {

                  // The /ss layout is a short count, then count records of short, byte, byte,
                  // stored in eventTypeB, byteBufferK and byteBufferJ. Any read error is swallowed
                  // and leaves the arrays partly filled or as they were.
                  stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                  short count;
                  byteBufferJ = new byte[count = stream.readShort()];
                  byteBufferK = new byte[count];
                  eventTypeB = new short[count];
                  for (int i = 0; i < count; ++i) {
                      eventTypeB[i] = stream.readShort();
                      byteBufferK[i] = stream.readByte();
                      byteBufferJ[i] = stream.readByte();
                  }
                  stream.close();
              } catch (Exception e) {
              }
              break;
          }
          case 30:
              counterDH = findEventIndex(counterDG * 1);
              loadSound(constArrayW[stage]);
              // Sounds 5 and 6 are loaded in every stage.
              loadSound(5);
              loadSound(6);
              break;

          case 31:
              counterDE = stage;
              break;
          case 32:
              // Returns true without advancing, so every further call returns true while
              // loadCounter4 stays at 32.
              return true;
      }

      loadCounter4++;
      return false;
  }


  // 按动作取出该动作的所有部件并逐个生成帧
  private static void layoutChildren(Sprite sprite, int action) {
      // partOffsets[animId] lists where each action's parts begin, and action + 1 gives the end.
      // action + 1 must therefore be a valid index.
      sprite.setAction(action);
      int base = Sprite.partOffsets[sprite.animId][0];
      // Frames are numbered from 18 by the part's position in the whole list. With base 0, an
      // action starting at 5 with 3 parts fills frames 23, 24 and 25.
      int offset = Sprite.partOffsets[sprite.animId][sprite.action] - base;
      int start = Sprite.partOffsets[sprite.animId][sprite.action];
      int count = Sprite.partOffsets[sprite.animId][sprite.action + 1] - Sprite.partOffsets[sprite.animId][sprite.action];
      for (int i = 0; i < count; ++i) {
          // Keeps the low 8 bits, so a stored -1 is read as part 255.
          sprite.partId = Sprite.partIds[sprite.animId][start + i] & 255;
          if (sprite == bnButton)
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
          counterDK = 0;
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
          cursorPanel = new Frame();
          cursorPanel.load(new StringBuffer().append("/rac").append(carId).toString());
          cursorPanel.keepLoaded = true;
          cursorPanel.setup(counterDK, 0);
          gracSpriteTmp2 = new Frame();
          gracSpriteTmp2.load(new StringBuffer().append("/grac").append(gracId).toString());
          gracSpriteTmp2.keepLoaded = true;
          gracSpriteTmp2.setup(counterDK, 0);
          gracCellSprite = new Sprite(2, -1, colorTable2[gracId], 0, gracSpriteTmp2, true);
          carSprites[slot - 8] = new Sprite(2, -1, cosTable[carId], 0, cursorPanel, true);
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
              carSprites[slot - 8].frame.grid = (int[][]) null;
          if (gracCellSprite != null)
                 gracCellSprite.frame.grid = (int[][]) null;
          if (cursorPanel != null) {
              cursorPanel.release();
              cursorPanel.data = null;
              cursorPanel = null;
          }
          if (gracSpriteTmp2 != null) {
              gracSpriteTmp2.release();
              gracSpriteTmp2.data = null;
              gracSpriteTmp2 = null;
          }
          // Any cellSpriteMain from an earlier load is dropped; step 16 creates a new one.
          if (cellSpriteMain != null) {
              cellSpriteMain = null;
          }
          System.gc();
          return;
      }
  }


}
