import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameHandler {
   static short[][] shortTable;
   static int selectionIndex;
   static int frameCount;
   static int subState;
   static int tickCount;
   static SpriteSheet animation;
   static SpriteSheet titleSheet;
   static SpriteSheet menuSheet;
   static SpriteSheet hudSheet;
   static SpriteSheet iconSheet;
   static Sprite cdButton;
   static Sprite overlaySprite;
   static Sprite pauseIcon;
   static Sprite drawTargetOverlay;
   static Sprite resultOverlay;
   static SpriteSheet effects;
   static Sprite lapSprite;
   static Font defaultFont;
   static int fontIndex;
   static Sprite[] trackSprites;
   static Sprite digitSprite;
   static Sprite emblemSprite;
   static Sprite hintSprite;
   static Sprite[] crashOverlays;
   static SpriteSheet effectLoader;
   static SpriteSheet logoSprite;
   static Sprite cursorSprite;
   static Sprite[] itemSprites;
   static SpriteSheet backgroundLoader;
   static SpriteSheet panelSheet;
   static boolean[] activeFlags;
   static int[] counters;
   static int[][] backupTable;
   static long repaintCount;
   static Graphics graphics;
   static SpriteSheet racSprite;
   static SpriteSheet gracSprite;
   static SpriteSheet gracSpriteTmp;
   static SpriteSheet extraSheet;
   static SpriteSheet gracSpriteTmp2;
   static Sprite menuItemAK;
   static Sprite menuItemAM;
   static int gameState;
   static boolean transitionPending;
   static Image hudImage;
   static int battleResult;
   static boolean dirty;
   static int hp;
   static int targetBarValue;
   static int shownBarValue;
   static int barValue;
   static Image frameImage;
   static byte[][] byteTableA;
   static Image[][] frameImages2;
   static boolean fading;
   static int memoryTicks;
   static int loadStep;
   static int camX;
   static int cameraYaw;
   static int cameraPitch;
   static int cameraSegment;
   static int cameraDepth;
   static int cameraHeight;
   static int eyeHeight;
   static int alpha;
   static int[] header;
   static Image bgImageA;
   static Image bgImageB;
   static Image[][] backdropImages;
   static short[] frameWidths;
   static int[] posX;
   static int[] posY;
   static byte[] byteBufferE;
   static byte[] animCount;
   static short[][][] animFrames2;
   static short[][] animData;
   static int[] auxValues;
   static int[][] shadeColorIndex;
   static byte[] byteBufferG;
   static short[][] hitBoxes;
   static short[][] hurtBoxes;
   static short[] itemIds;
   static short[] enemyIds;
   static byte[] byteBufferH;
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
   static int[] cellStatesH;
   static short[] cellPosA;
   static short[] cellPosB;
   static Sprite[][] cellSpritesA;
   static short[] cellPosC;
   static Sprite[][] cellSpritesB;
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
   static Sprite[] carSprites;
   static int missCount;
   static int tutorialStep;
   static boolean shakeSuppressed;
   static int[][] cacheIndex;
   static SpriteSheet fontLayer;
   static int overlayDelay;
   static final int[][] stageParams;
   static int shakeDuration;
   static int shakeTimer;
   static int shakeX;
   static int shakeY;
   static int shakeSign;
   static int shakeStrength;
   static int viewOffsetX;
   static int viewOffsetY;
   static int overlayMode;
   static int blinkCounter;
   static final String[] stringArrayA;
   static final String[] stringArrayB;
   static int[] flagArray;
   static int attackerIndex;
   static int targetIndex;
   static int weaponIndex;
   static String[] stringArrayC;
   static int stateCounter;
   static boolean restartFlag;
   static boolean pauseRequested;
   static int screenVariant;
   static int demoMode;
   static long animEnd;
   static int unlockCount;
   static short[] sineTable;

   private static void releaseResources2() {
      // Music is stopped before the sounds are unloaded.
      stopMusic();

      for(int i = 1; i <= 4; ++i) {
         unloadSound(i);
      }

      unloadSound(5);
      unloadSound(6);
      frameImage = null;
      if (null != racSprite) {
         racSprite.release();
         racSprite.data = null;
         racSprite = null;
      }

      if (null != gracSprite) {
         gracSprite.release();
         gracSprite.data = null;
         gracSprite = null;
      }

      if (null != gracSpriteTmp) {
         gracSpriteTmp.release();
         gracSpriteTmp.data = null;
         gracSpriteTmp = null;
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

      if (null != lapSprite) {
         lapSprite.release();
         lapSprite = null;
      }

      if (null != cdButton) {
         cdButton.release();
         cdButton = null;
      }

      if (null != animation) {
         animation.release();
         animation.data = null;
         animation = null;
      }

      if (null != drawTargetOverlay) {
         drawTargetOverlay.release();
         drawTargetOverlay = null;
      }

      if (null != cellSpritesB) {
         for(int i = 0; i < cellSpritesB.length; ++i) {
            for(int i1 = 0; i1 < cellSpritesB[i].length; ++i1) {
               cellSpritesB[i][i1] = null;
            }

            cellSpritesB[i] = null;
         }

         cellSpritesB = (Sprite[][])null;
      }

      // Only the first fontIndex car sprites lose their grid, and the sprites themselves are kept.
      // carSprites must be non-null when fontIndex > 0.
      for(int i = 0; i < fontIndex; ++i) {
         if (carSprites[i] != null) {
            carSprites[i].info.grid = (int[][])null;
         }
      }

      if (null != gracSpriteTmp2) {
         gracSpriteTmp2.release();
         gracSpriteTmp2.data = null;
         gracSpriteTmp2 = null;
      }

      cellIdsA = null;
      cellIdsB = null;
      cellIdsC = null;
      cellStatesA = null;
      cellStatesB = null;
      cellStatesC = null;
      cellStatesD = null;
      cellStatesE = null;
      cellStatesF = null;
      cellStatesG = null;
      cellStatesH = null;
      cellPosA = null;
      cellPosB = null;
      cellPosC = null;
      if (cellSpritesA != null) {
         for(int i = 0; i < cellSpritesA.length; ++i) {
            cellSpritesA[i] = null;
         }

         cellSpritesA = (Sprite[][])null;
      }

      cellCostsA = null;
      cellCostsB = null;
      cellCostsC = null;
      bgImageA = null;
      bgImageB = null;
      posX = null;
      posY = null;
      byteBufferE = null;
      colors = null;
      shortArrayM = null;
      shortArrayN = null;
      frameWidths = null;
      if (hitBoxes != null) {
         for(int i = 0; i < hitBoxes.length; ++i) {
            hitBoxes[i] = null;
         }

         hitBoxes = (short[][])null;
      }

      if (hurtBoxes != null) {
         for(int i = 0; i < hurtBoxes.length; ++i) {
            hurtBoxes[i] = null;
         }

         hurtBoxes = (short[][])null;
      }

      itemIds = null;
      enemyIds = null;
      byteBufferH = null;
      if (backdropImages != null) {
         for(int i = 0; i < backdropImages.length; ++i) {
            if (backdropImages[i] != null) {
               for(int i1 = 0; i1 < backdropImages[i].length; ++i1) {
                  backdropImages[i][i1] = null;
               }
            }

            backdropImages[i] = null;
         }

         backdropImages = (Image[][])null;
      }

      animCount = null;
      animData = (short[][])null;
      if (animFrames2 != null) {
         for(int i = 0; i < animFrames2.length; ++i) {
            if (animFrames2[i] != null) {
               for(int i1 = 0; i1 < animFrames2[i].length; ++i1) {
                  animFrames2[i][i1] = null;
               }

               animFrames2[i] = (short[][])null;
            }
         }

         animFrames2 = (short[][][])null;
      }

      camXTable = null;
      camYTable = null;
      rewardTable = null;
      if (null != menuItemAK) {
         menuItemAK.release();
         menuItemAK = null;
      }

      if (cellSpriteMain != null) {
         cellSpriteMain.release();
         cellSpriteMain = null;
      }

      if (Sprite.rivalSlots != null) {
         for(int i = 0; i < Sprite.rivalSlots.length; ++i) {
            Sprite.rivalSlots[i] = null;
         }

         Sprite.rivalSlots = (int[][])null;
      }

      if (byteTableA != null) {
         for(int i = 0; i < byteTableA.length; ++i) {
            byteTableA[i] = null;
         }

         byteTableA = (byte[][])null;
      }

      if (frameImages2 != null) {
         for(int i = 0; i < frameImages2.length; ++i) {
            frameImages2[i] = null;
         }

         frameImages2 = (Image[][])null;
      }

      if (cacheIndex != null) {
         for(int i = 0; i < cacheIndex.length; ++i) {
            cacheIndex[i] = null;
         }

         cacheIndex = (int[][])null;
      }

      auxValues = null;
      byteBufferG = null;
      shadeColorIndex = (int[][])null;
      if (null != logoSprite) {
         logoSprite.release();
         logoSprite.data = null;
         logoSprite = null;
      }

      hudImage = null;

      // activeFlags and counters are not null-checked, and counters is indexed by activeFlags'
      // length. Both must exist here, and counters must be at least as long.
      for(int i = 0; i < activeFlags.length; ++i) {
         activeFlags[i] = false;
         counters[i] = 0;
      }

      Sprite.frameStartTime = -1;

      for(int i = 1; i <= 5; ++i) {
         Sprite.keyState[i - 1] = -1;
      }

      if (null != backgroundLoader) {
         backgroundLoader.release();
         backgroundLoader.data = null;
         backgroundLoader = null;
      }

      if (null != effectLoader) {
         effectLoader.release();
         effectLoader.data = null;
         effectLoader = null;
      }

      if (null != fontLayer) {
         fontLayer.release();
         fontLayer = null;
      }

      // Collection is requested only after every reference above has been dropped.
      System.gc();
   }

   // Starts a screen shake unless a stronger one is still running.
   static void addMessage(int kind, int slot, int limit, int duration) {
      // The first argument becomes both the timer start and the decay divisor, so it must be
      // nonzero. A new shake of equal strength replaces the running one, and a weaker one is
      // dropped while the timer is above zero.
      if (shakeTimer <= 0 || shakeStrength <= duration) {
         shakeDuration = kind;
         shakeX = slot;
         shakeY = limit;
         shakeStrength = duration;
         shakeSign = 1;
         shakeTimer = kind;
      }
   }

   // Advances the screen shake, alternating the offset direction each step.
   private static void tickTimer(int step) {
      if (fading) {
         return;
      }
      if (shakeSuppressed) {
         return;
      }
      if (shakeTimer > 0) {
         // Shake amplitude is fixed point with 12 fraction bits and decays linearly as the timer
         // runs down. For example, timer 4, strength 8, duration 8 gives (32 << 12) / 8 = 16384,
         // so each offset is shakeX * 4. shakeDuration is the divisor, so it must be nonzero.
         int mul = (shakeTimer * shakeStrength << 12) / shakeDuration;
         translateView((shakeX * mul >> 12) * shakeSign, (shakeY * mul >> 12) * shakeSign);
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
      menuItemAK.draw(0, 0, 360, 360 - graphics.getTranslateY());
      lapSprite.draw(0, 0, 360, 360 - graphics.getTranslateY());
   }

   private static void resetClip() {
      setClip(0, 0, 360, 360);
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

   private static void paintFrame() {
      // The translation is reset first so the HUD is drawn unshaken. After this, the plain
      // graphics.setClip below matches setClip because the offset is zero.
      translateView(0, 0);
      setClip(0, 0, 360, 360);
      // A pending transition snaps the shown bar straight to its target, so there is no animation
      // on that frame.
      if (transitionPending) {
         overlayMode = 6;
         shownBarValue = targetBarValue;
         barValue = shownBarValue;
         transitionPending = false;
      }

      if (tutorialStep == 1 || tutorialStep == 2 || demoMode == 1) {
         overlayMode = 6;
      }

      drawHud();
      graphics.setClip(0, 0, 360, 360);

      for(int i = 0; i < fontIndex; ++i) {
         if (carSprites[i].delay <= 0) {
            placeAndDraw(crashOverlays[i], 180, 180, false);
         }

         if (crashOverlays[i].finished && carSprites[i].highlighted) {
            carSprites[i].highlighted = false;
         }
      }

      if (!restartFlag && menuItemAK.countdown > 0 && menuItemAK.countdown < 4 && battleResult == -1) {
         emblemSprite.draw(graphics, 290, GameHandler.stageLabels[unlockCount], 20 + menuItemAK.countdown - 1);
      }

      if (gameState == 35 || gameState == 49) {
         emblemSprite.draw(graphics, 45, 295, 8 - missCount);
      }

      drawClock();
      if (gameState == 35 || gameState == 49) {
         emblemSprite.draw(graphics, 40, 325, 0, 0);
         drawNumber(emblemSprite, 50, 328, 11, hp, 39);
      }

      if (!restartFlag) {
         drawHint();
      }

      if (dirty && overlayDelay <= 0) {
         if (battleResult == 1) {
         }

         placeAndDraw(overlaySprite, 180, 180, false);
      }

      if (battleResult == -1) {
         drawMessages();
      }

      int scaled = scaleByWidth(menuItemAK.speed);
      // stageParams[frameCount][3] is a divisor and must be nonzero. blinkCounter wraps to 0 once
      // it exceeds timeSlot, so one cycle lasts timeSlot + 1 frames.
      int timeSlot = 16 * scaled / stageParams[frameCount][3];
      ++blinkCounter;
      if (blinkCounter > timeSlot) {
         blinkCounter = 0;
      }

      if (gameState == 35 && !dirty) {
         emblemSprite.draw(graphics, -4, 360, 63);
         if (restartFlag) {
            pauseIcon.draw(graphics, 344, 351, 10);
            if (isKeyPressed(14)) {
               pauseRequested = true;
               setStateWithReturn(8, 12);
               memoryTicks = 0;
               reset();
               System.gc();
            }
         }
      }

      if (screenVariant >= 1 && screenVariant <= 3) {
         hintSprite.draw(graphics, 180, 180, 171 + screenVariant);
      } else if (screenVariant >= 4) {
         placeAndDraw(resultOverlay, 180, 180, false);
      }

      // overlayMode only lasts one frame. It is set to 6 above and always cleared here.
      overlayMode = 0;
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
         // missCount gives x = 132.
         x = (col - 1) * 44 + 50;
         emblemSprite.draw(graphics, 10 + x, 50, 109);
      } else {
         lo = -9;
         hi = 9;
         if (col > 6 - missCount) {
            x = (col - 1) * 44 + 50;
            emblemSprite.draw(graphics, 10 + x, 50, 110);
         } else {
            x = col * 44;
            emblemSprite.draw(graphics, 10 + x, 50, 110);
         }
      }

      digitSprite.draw(graphics, 80 + x, 20, slot);
      emblemSprite.draw(graphics, 10 + x + lo, 50 + hi, 9 + col - 1);
   }

   private static void drawHud() {
      emblemSprite.draw(graphics, 180, 180, 179);
      if (gameState == 35 || gameState == 49) {
         drawCard(13, 6 - missCount, true);

         for(int i = 0; i < backupTable[unlockCount].length; ++i) {
            drawCard(13 + backupTable[unlockCount][i], 6 - Sprite.rivalSlots[i][2], false);
         }
      }

      // Speed gauge frame: one step per 4 units up to 40, then two fixed top frames.
      int sel = menuItemAK.speed >> 12;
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

      emblemSprite.draw(graphics, 327, 340, 114 + frameIdx);
   }

   private static void drawClock() {
      // The time is drawn only when countdown is at most 1 or segment is 5 or more.
      if (menuItemAK.countdown > 1 && menuItemAK.segment < 5) {
         if (repaintCount % 3L == 0L) {
            return;
         }
      } else {
         drawTimeDisplay((int)animEnd, emblemSprite, 64, 112, 336 + 17, 304, 11, 9, 3);
      }
   }

   // Draws a time in milliseconds as min:sec:ms, right-aligned at baseX.
   private static void drawTimeDisplay(int value, Sprite digits, int color, int frame, int baseX, int baseY, int digitW, int gapA, int gapB) {
      int unusedA = 0;
      int unusedB = 0;
      int unusedC = 0;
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

      for(int i = 0; i < flagArray.length; ++i) {
         // The flag counts frames shown. Values 1 to 59 are drawn and advanced, and anything else
         // clears the slot, so a message lasts 59 frames.
         if (flagArray[i] < 60 && flagArray[i] > 0) {
            // Text containing the marker character gets the first fill colour. All other text gets
            // the second.
            drawOutlinedText(stringArrayC[i].indexOf("\u521b") != -1 ? 16711680 : 5177529, 16777215, stringArrayC[i], 180, 200 + i * 25, 17);
            ++flagArray[i];
         } else {
            flagArray[i] = 0;
         }
      }
   }

   static void addMessage(int kind) {
      int slot = 0;

      // The first slot with flag 0 is used. When every slot is busy, the last slot is restarted
      // with the new message. If flagArray is empty, nothing happens.
      while(true) {
         while(slot >= flagArray.length) {
            return;
         }

         if (flagArray[slot] != 0) {
            if (slot == flagArray.length - 1) {
               flagArray[slot] = 1;
               formatMessage(kind, slot);
               return;
            }

            ++slot;
         } else {
            formatMessage(kind, slot);
            // A message whose text equals the previous slot's text is written but left inactive,
            // so it is never shown. Only the immediately preceding slot is compared.
            if (slot > 0 && stringArrayC[slot].equals(stringArrayC[slot - 1])) {
               return;
            }

            flagArray[slot] = 1;
            return;
         }
      }
   }

   private static void formatMessage(int kind, int slot) {
      switch(kind) {
         case 0:
            stringArrayC[slot] = new StringBuffer().append(stringArrayA[backupTable[unlockCount][targetIndex]]).append("\u5230\u8fbe\u7ec8\u70b9").toString();
            return;
         case 1:
            // targetIndex 15 selects the text for an attack on all targets.
            if (targetIndex == 15) {
               Object o = null;
               String s = stringArrayB[weaponIndex];
               stringArrayC[slot] = new StringBuffer().append("\u4f60\u7528").append(s)
                  .append("\u653b\u51fb\u4e86\u5168\u4f53")
                  .toString();
            } else {
               Object o = null;
               String s;
               (s = stringArrayB[weaponIndex]).equals("\u5fc5\u6740\u6280");
               // backupTable entries index stringArrayA directly but carSprites with one
               // subtracted. Case 4 below indexes carSprites by targetIndex instead.
               if (carSprites[backupTable[unlockCount][targetIndex] - 1].guard <= 0) {
                  stringArrayC[slot] = new StringBuffer().append(stringArrayA[backupTable[unlockCount][targetIndex]]).append("\u88ab\u4f60\u7684").append(stringArrayB[weaponIndex])
                     .append("\u51fb\u4e2d\u4e86")
                     .toString();
               } else {
                  stringArrayC[slot] = new StringBuffer().append(stringArrayA[backupTable[unlockCount][targetIndex]])
                     .append("\u9632\u5fa1\u4e86\u4f60\u7684\u653b\u51fb")
                     .toString();
               }
            }
            break;
         case 2:
            if (menuItemAK.guard <= 0) {
               stringArrayC[slot] = new StringBuffer().append("\u4f60\u88ab").append(stringArrayA[backupTable[unlockCount][targetIndex]]).append("\u7684")
                  .append(stringArrayB[weaponIndex])
                  .append("\u51fb\u4e2d\u4e86")
                  .toString();
            } else {
               stringArrayC[slot] = new StringBuffer().append("\u4f60\u9632\u5fa1\u4e86").append(stringArrayA[backupTable[unlockCount][targetIndex]])
                  .append("\u7684\u653b\u51fb")
                  .toString();
            }
            break;
         case 3:
            stringArrayC[slot] = new StringBuffer().append(stringArrayA[backupTable[unlockCount][targetIndex]]).append("\u5230\u8fbe\u7ec8\u70b9").toString();
            break;
         case 4:
            // When the target's delay is not positive, the slot flag is cleared instead of writing
            // text.
            if (carSprites[targetIndex].delay <= 0) {
               flagArray[slot] = 0;
            } else {
               stringArrayC[slot] = new StringBuffer().append(stringArrayA[backupTable[unlockCount][targetIndex]]).append("\u88ab").append(stringArrayA[backupTable[unlockCount][attackerIndex]])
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
   private static void updateSkyline() {
      int pad0 = 0;
      int sinVal = 0;
      int unusedB = 0;
      int doubleHalfW = header[8] << 1;
      int lastScreenX = 0;
      int lastDepth = 0;
      int lastOffZ = 0;
      // sineTable has 2048 steps per turn with 12 fraction bits. Indexing with & 2047 wraps
      // angles, and 512 - a, a quarter turn, reads the cosine.
      int segIdx = cameraSegment;
      int yawAcc = cameraYaw;
      int relY = posY[segIdx] - cameraPitch;
      int posXCur = -cameraHeight;
      int posZCur = -cameraDepth;
      int camXNeg = -camX;
      // Vertical offset is trackOffset scaled by the cosine of the car's segment pitch. When the
      // camera is on a different segment, a quarter of that segment's cosine is added as well.
      int yOffset = menuItemAK.trackOffset * sineTable[512 - (posY[menuItemAK.segment] - cameraPitch) & 2047] >> 12;
      if (menuItemAK.segment != cameraSegment) {
         yOffset += sineTable[512 - (posY[cameraSegment] - cameraPitch) & 2047] << 10 >> 12;
      }

      int heightCur = camXNeg - (yOffset + eyeHeight);

      int seg;
      for(seg = 0; seg < 8; ++seg) {
         cellPosA[seg] = 0;
         cellPosC[seg] = 0;
         cellPosB[seg] = 0;
         int yawSin = -sineTable[512 - yawAcc & 2047];
         sinVal = sineTable[relY & 2047] * sineTable[relY & 2047] >> 12;
         short sval = sineTable[512 - relY & 2047];
         cellIdsA[seg] = segIdx;
         cellIdsB[seg] = posXCur;
         cellIdsC[seg] = posZCur;
         cellStatesA[seg] = heightCur;
         cellStatesB[seg] = yawSin;
         cellStatesC[seg] = sinVal;
         cellStatesD[seg] = sval;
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
         cellCostsC[seg] = 0;
         cellStatesE[seg] = 0;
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

            // Perspective scale has 12 fraction bits. For example, loadStep 250 at depth 1000
            // gives 1024, a quarter size.
            int scaleA = (loadStep << 12) / prevDepth;
            int screenY = alpha - (prevZ * scaleA >> 12);
            int screenX = 180 + (prevX * scaleA >> 12);
            int w;
            if ((w = doubleHalfW * scaleA >> 12) < 22) {
               // Widths below 22 are raised to 22 and shifted left by half the growth, so the
               // segment stays centred.
               screenX += w - 22 >> 1;
               w = 22;
            } else if (w > 600) {
               int over = w - 600;
               // Excess width above 600 is split between centring and a share proportional to
               // cameraHeight. header[8] must be nonzero here.
               screenX += (over >> 1) + over * cameraHeight / (header[8] << 1);
               w = 600;
            }

            cellCostsA[seg] = screenX;
            cellCostsB[seg] = screenY;
            cellCostsC[seg] = w;
            cellStatesE[seg] = scaleA;
         }

         ++segIdx;
         // header[18] is the segment count, and the index wraps to 0 so the track loops.
         if (segIdx >= header[18]) {
            segIdx = 0;
         }

         yawAcc += posX[segIdx];
         relY = posY[segIdx] - cameraPitch;
      }

      // After the loop seg is 8, so every cell array needs at least 9 entries. Entry 8 is filled
      // only when the last point is past the near plane and sinVal > 0, and otherwise keeps width
      // and scale 0.
      cellCostsC[seg] = 0;
      cellStatesE[seg] = 0;
      if (lastDepth >= 500 && sinVal > 0) {
         int scaleB = (loadStep << 12) / lastDepth;
         int screenYB = alpha - (lastOffZ * scaleB >> 12);
         int screenXB = 180 + (lastScreenX * scaleB >> 12);
         int widthB = doubleHalfW * scaleB >> 12;
         cellIdsB[seg] = posXCur;
         cellIdsC[seg] = posZCur;
         cellStatesA[seg] = heightCur;
         if (widthB < 22) {
            screenXB += widthB - 22 >> 1;
            widthB = 22;
         }

         cellCostsA[seg] = screenXB;
         cellCostsB[seg] = screenYB;
         cellCostsC[seg] = widthB;
         cellStatesE[seg] = scaleB;
      }
   }

}
