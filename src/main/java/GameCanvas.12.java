import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameHandler {
   static int frameCounter;
   static short[][] tileMap;
   static int scrollX;
   static int mode;
   static final int[] colorTable2;
   static int lives;
   static int carLevel;
   static int currentPage;
   static int currentLevelImage;
   static int currentProgress;
   static int[][] tileMap2;
   static Frame bgSprite;
   static Sprite cursorSprite2;
   static Frame animation;
   static Frame dlSprite;
   static Frame htSprite;
   static Frame ctSprite;
   static Sprite leadRacer;
   static Sprite progressTrack;
   static Sprite drawScrollBackground;
   static Sprite confirmButton;
   static Font defaultFont;
   static int fontIndex;
   static Sprite iconSprite;
   static Sprite dialogSprite;
   static Sprite handSprite;
   static Frame bigSprite;
   static Sprite energySprite;
   static Frame backgroundLayer;
   static final int[] lifeTable;
   static final int[][] stageLifeTable;
   static final int[][] cellTable;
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
   static int counterM;
   static String errorMsg;
   static Graphics graphics;
   static Sprite playerCar;
   static int touchX;
   static int touchY;
   static int screenId;
   static byte selectionByte;
   static boolean transitionPending;
   static boolean noScaling;
   static Image cachedImage;
   static int[] menuSelections;
   static boolean animReady;
   static int soundMode;
   static int[] pixelBuffer;
   static int loadStep;
   static int animFrame;
   static Sprite[] carSprites;
   static int[][] orbitTable;
   static byte[] eventTypes;
   static byte[] eventPortraits;
   static short[] eventTimes;
   static byte[] textLengths;
   static short[] charPixels;
   static short[] charOffsets;
   static Frame fontLayer;
   static boolean holdIntro;
   static byte[] stateBytes;
   static int activeUnit;
   static boolean boostFlag;
   static int musicIndex;
   static int stageIndex;
   static int eventIndex;
   static Frame eventSprite;
   static boolean dialogShown;
   static final int[] stageMusic;
   static final int[] musicPriority;
   static byte[][] soundData;
   static Player musicPlayer;
   static int activeTrack;
   static DataInputStream input;
   static int[] resourceOffsets;
   static long resourcePos;
   static int sectionCount;
   static String resourceName;
   static Random random;
   static short[] sineTable;

   // Start-up loader: first asks whether sound is wanted (key 13 on, key 14 off), then loads
   // one group of resources per call and finally switches to state 11.
   private static void updateTitle() {
      if (transitionPending) {
         cachedImage = null;
         transitionPending = false;
         menuSelections[0] = 1;
      }

      fillColorRect(0, 0, 0, 360, 360);
      placeAndDraw(energySprite, 180, 180, false);
      switch (selectionByte) {
         case 0:
            graphics.setClip(0, 0, 360, 360);
            // Key 13 turns sound on (soundMode 0) and key 14 turns it off (soundMode 1). playMidi
            // skips playback while soundMode is 1.
            if (isKeyPressed(13)) {
               soundMode = 0;
               playMidi(8, 1);
               selectionByte = 1;
               energySprite.setAction(1);
            } else if (isKeyPressed(14)) {
               soundMode = 1;
               selectionByte = 1;
               energySprite.setAction(1);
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
               frameCounter = dis.readShort();
               tileMap = new short[frameCounter][];

               for (int i = 0; i < frameCounter; i++) {
                  tileMap[i] = new short[dis.readByte() & 255];
               }

               for (int i = 0; i < frameCounter; i++) {
                  for (int j = 0; j < tileMap[i].length; j++) {
                     tileMap[i][j] = dis.readShort();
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
            ctSprite.buildImages(0, 60);
            ctSprite.applyColor(-1769728, 0, 1);
            break;
         case 7:
            try {
               dlSprite = new Frame();
               dlSprite.load("/dl");
               dlSprite.buildImages(0, 0);
               progressTrack = new Sprite(0, 0, -1, dlSprite, true);
               progressTrack.setClip(8, 0, 344, 360);
               progressTrack.setAction(1);
               leadRacer = new Sprite(0, 0, -1, dlSprite, true);
               leadRacer.setClip(8, 0, 344, 360);
               leadRacer.setAction(0);
            } catch (Exception e) {
               errorMsg = e.getMessage();
            }
            break;
         case 8:
            htSprite = new Frame();
            htSprite.load("/ht");
            htSprite.buildImages(0, 0);
            drawScrollBackground = new Sprite(0, 17, -1, htSprite, true);
            confirmButton = new Sprite(0, 17, -1, htSprite, true);
            break;
         case 10:
            bigSprite = new Frame();
            bigSprite.load("/OP");

            try {
               bigSprite.buildImages(0, 0);
            } catch (Exception e) {
               errorMsg = e.getMessage();
            }

            dialogSprite = new Sprite(-1, 23, 0, bigSprite, true);
            handSprite = new Sprite(-1, 23, 14, bigSprite, true);
            new Sprite(-1, 23, 1, bigSprite, true);
      }

      // Steps 1 to 13 advance once per call, so each load group gets its own frame. At 14 the
      // loader waits for the sprite's action-1 animation to finish before leaving.
      if (selectionByte <= 13 && selectionByte != 0) {
         selectionByte++;
      } else if (energySprite.finished && energySprite.action == 1) {
         loadSound(7);
         playMidi(7, 1);
         setState(11);
         backgroundLayer.release();
         backgroundLayer.data = null;
         energySprite = null;
      }
   }

   // Clears the screen, then calls persistRecord(true), then leaves for state -1 unless held.
   private static void updateIntro() {
      if (selectionByte == 0) {
         fillColorRect(0, 0, 0, 360, 360);
         selectionByte++;
      } else if (selectionByte == 1) {
         persistRecord(true);
         selectionByte++;
      } else if (!holdIntro) {
         setState(-1);
      }
   }

   // Releases resources and waits a few frames, then shows the panel until advancePhase()
   // reports done, and starts the next state with its music.
   private static void updateRestart() {
      if (transitionPending) {
         if (noScaling) {
            animFrame = 0;
         }

         // Resources are released once. This call and the next three return early, so the panel
         // first appears on the fifth call.
         if (animFrame == 0) {
            releaseResources2();
            System.gc();
            animFrame++;
         }

         if (animFrame == 1) {
            animFrame++;
            return;
         }
         if (animFrame == 2) {
            animFrame++;
            return;
         }
         if (animFrame == 3) {
            animFrame++;
            return;
         }
         if (animFrame == 4) {
            animFrame++;
            return;
         }

         animFrame = 0;
         transitionPending = false;
         loadStep = 0;
      }

      drawPanel(32);
      if (advancePhase()) {
         loadStep = 0;
         // Without boostFlag, mode 1 goes to state 4; everything else goes to state 38.
         if (!boostFlag && mode == 1) {
            setState(4);
         } else {
            setState(38);
         }

         playMidi(stageMusic[musicIndex], -1);
      }
   }

   // Loads stage data one step per call: font data at step 2, the event script (/ss) at
   // step 3, and at step 6 moves to the stage's first event and enters state 4.
   private static void updateLoadStage() {
      try {
         if (transitionPending) {
            loadStep = 0;
            transitionPending = false;
         }

         fillColorRect(0, 0, 0, 360, 360);
         drawPanel(32);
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
               eventTimes = new short[count];

               for (int i = 0; i < count; i++) {
                  eventTimes[i] = dis.readShort();
                  eventPortraits[i] = dis.readByte();
                  eventTypes[i] = dis.readByte();
               }

               dis.close();
               break;
            }
            case 6:
               // This is -1 when the script has fewer markers than stageIndex.
               eventIndex = findEventIndex(stageIndex * 1);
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
      graphics.setClip(0, 0, 360, 360);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 360, 360);
      graphics.drawImage(bannerImage, 180, 180, 3);
      graphics.setColor(16777215);
      graphics.setFont(defaultFont);
      graphics.drawString("更多精彩游戏", 180, 150, 17);
      graphics.drawString("尽在游戏频道", 180, 180, 17);
      graphics.drawString("wap.games.example", 180, 210, 17);
      drawSideArrows(6, 5);
      if (isKeyPressed(13)) {
         try {
            ((MIDlet) KART5.instance).platformRequest(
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
   private static void drawExitConfirm() {
      graphics.setClip(0, 0, 360, 360);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 360, 360);
      graphics.setColor(16777215);
      graphics.setFont(defaultFont);
      graphics.drawString("你确定要访问游戏", 180, 160, 17);
      graphics.drawString("频道并退出游戏吗?", 180, 200, 17);
      drawSideArrows(39, 5);
      if (isKeyPressed(13)) {
         try {
            ((MIDlet) KART5.instance).platformRequest(
                  "http://portal.example/gamecms/go/jpgd");
         } catch (Exception e) {
         }

         KART5.instance.destroyApp(false);
      } else if (isKeyPressed(14)) {
         loadSpriteSheet(2);
         setState(12);
      }
   }

   // Sets the starting life of the player's car and of the teammates for the current stage.
   private static void setupTeammates() {
      playerCar.life = lifeTable[activeUnit];
      playerCar.lifeBegin = playerCar.life;
      // fontIndex serves as the teammate count here: 3 after stage 7, otherwise 5.
      if (stageIndex > 7) {
         fontIndex = 3;
      } else {
         fontIndex = 5;
      }

      for (int i = 0; i < fontIndex; i++) {
         carSprites[i].life = stageLifeTable[stageIndex][i];
         // Odd-numbered teammates take their life from their cellTable unit. They get half of it
         // when stateBytes[23] is 1 and 100 less when it is 0; any other value keeps the stage
         // table entry.
         if (i % 2 == 1) {
            if (stateBytes[23] == 1) {
               carSprites[i].life = lifeTable[cellTable[stageIndex][i]] >> 1;
            } else if (stateBytes[23] == 0) {
               carSprites[i].life = lifeTable[cellTable[stageIndex][i]] - 100;
            }
         }

         if (boostFlag) {
            carSprites[i].life = 400;
         }

         // Recorded after every override, so lifeBegin always matches the starting life.
         carSprites[i].lifeBegin = carSprites[i].life;
         System.out.println("s_actorTeammate[i].life_begin  " + carSprites[i].lifeBegin);
      }

      System.out.println("s_actorPlayerCar.m_life " + playerCar.life);
   }

   // Plays the stage's event script: draws the speaker portrait and the current line of text,
   // and moves to the next event on key 13 or 5.
   private static void updateEvents() {
      if (transitionPending) {
         transitionPending = false;
      }

      // The mask is needed because 200 does not fit in a signed byte; the stored value reads as
      // -56.
      if ((eventTypes[eventIndex] & 255) == 200) {
         setState(38);
      }

      drawStatusBar();
      paintFrame();
      drawScrollBackground.drawFrameWithFlags(graphics, 180, 320, 25, 5);
      drawScrollBackground.drawFrame(graphics, 180, 320, 24);
      switch (eventTypes[eventIndex]) {
         case 1: {
            int side = eventPortraits[eventIndex];
            if (side != -1) {
               iconSprite.drawFrame(graphics, 100, 261, 19 + side);
            }

            if (!dialogShown) {
               dialogShown = true;
            }
            break;
         }
         case 2: {
            int side = eventPortraits[eventIndex];
            if (side != -1) {
               iconSprite.drawFrame(graphics, 300, 261, 25 + side);
            }

            if (!dialogShown) {
               dialogShown = true;
            }
         }
      }

      graphics.setClip(0, 0, 360, 360);
      // The end marker 200 reads as negative, so it shows no text. A negative eventTimes entry
      // also means no text. eventTimes serves as the line index into textLengths and charOffsets.
      if (eventTimes[eventIndex] >= 0 && eventTypes[eventIndex] >= 0) {
         int chars = textLengths[eventTimes[eventIndex]];
         int firstChar = charOffsets[eventTimes[eventIndex]];

         for (int k = 0; k < chars; k++) {
            // Without a portrait the text wraps at 12 glyphs per row, 14 px apart, with 15 px
            // rows. With a portrait it wraps at 16 glyphs per row with 17 px rows.
            if (eventPortraits[eventIndex] < 0) {
               fontLayer.drawModule(graphics, charPixels[firstChar + k], 66 + 14 * (k % 12),
                     315 + 15 * (k / 12), 0);
            } else {
               fontLayer.drawModule(graphics, charPixels[firstChar + k], 65 + 14 * (k % 16),
                     306 + 17 * (k / 16), (eventTypes[eventIndex] == 1) ? 0 : 0);
            }
         }
      }

      if (isKeyPressed(13) || isKeyPressed(5)) {
         dialogShown = false;
         eventIndex++;
         // Past the last event only the event sprite is released; eventIndex stays past the end.
         if (eventIndex >= eventTimes.length && eventSprite != null) {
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
      placeAndDraw(progressTrack, 180, 180, false);
      placeAndDraw(leadRacer, 160 + width, 180, false);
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
         orbitTable[i][0] = randomRange(0, 2048);
         orbitTable[i][1] = randomRange(0, 50);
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
            int t = (rgb /= 3) * shade >> 12;
            pixelBuffer[i] = t + (t << 8) + (t << 16);
         }

         gTmp.drawRGB(pixelBuffer, 0, width, 0, m, width, rowEnd - m, false);
      }
   }

   // Scales a 12-bit fixed-point value by 3.6 when animReady is set, else by 2.2, to an integer.
   private static int scaleByWidth(int value) {
      if (value == 0) {
         return 0;
      } else {
         int r = 0;
         if (animReady) {
            // Multiplies before shifting so the fraction survives. 4096 (1.0) gives 14745 >> 12 =
            // 3 here, and 9011 >> 12 = 2 in the other branch.
            r = value * 36 / 10 >> 12;
         } else {
            r = value * 22 / 10 >> 12;
         }

         return r;
      }
   }

   // Allocates the sound data slots.
   private static void initSoundData() {
      soundData = new byte[9][];
   }

   // Reads the resource /sfx{i} into soundData[i].
   private static void loadSound(int i) {
      DataInputStream dis = new DataInputStream("".getClass()
            .getResourceAsStream("/sfx" + i));

      try {
         // available() is taken as the whole size of the resource.
         soundData[i] = new byte[dis.available()];
         dis.read(soundData[i]);
         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void unloadSound(int i) {
      soundData[i] = null;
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
      // While screenId is -1 no music starts, whatever soundMode says.
      if (screenId != -1) {
         if (loops < 0) {
            loops = 100;
         }

         if (soundMode != 1) {
            try {
               if (musicPlayer != null) {
                  // 400 is Player.STARTED. A running track of higher priority is not cut off by a
                  // request of lower priority, while equal or higher priority replaces it.
                  if (musicPlayer.getState() == 400 && musicPriority[i] < musicPriority[activeTrack]) {
                     return;
                  }

                  stopMusic();
               }

               // soundData[i] must have been filled by loadSound first; otherwise the exception is
               // swallowed and nothing plays.
               ByteArrayInputStream bais = new ByteArrayInputStream(soundData[i]);
               musicPlayer = Manager.createPlayer(bais, "audio/midi");
               musicPlayer.prefetch();
               ((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl"))
                     .setLevel(80);
               musicPlayer.setLoopCount(loops);
               musicPlayer.start();
               // Remembers the last requested track and its loop count.
               touchX = i;
               touchY = loops;
               bais.close();
            } catch (Exception e) {
            }
         }
      }
   }

   // Opens a packed resource file and reads its header: the section count, then each
   // section's length as a 7-bit variable-length number. resourceOffsets[0] holds the header size.
   private static void openResource(String fileName) {
      int nextByte = 0;
      int bytesRead = 0;
      resourcePos = 0L;

      try {
         input = new DataInputStream("".getClass().getResourceAsStream(fileName));
         sectionCount = input.readUnsignedByte();
         resourcePos++;
         bytesRead++;
         resourceOffsets = new int[sectionCount + 1];

         for (int i = 0; i < sectionCount; i++) {
            int t = 0;

            do {
               nextByte = input.readUnsignedByte() & 255;
               bytesRead++;
               resourcePos++;
               // Each length is stored in 7-bit groups, low group first, and a set top bit means
               // another byte follows. The bytes 0x85 0x01 give 5 + (1 << 7) = 133.
               resourceOffsets[i + 1] += (nextByte & 127) << 7 * t;
               t++;
            } while ((nextByte & 128) != 0);
         }

         // Slot 0 holds the header size, so the sum of slots 0..i is the file offset of section i.
         // Two sections whose lengths take one byte each make a 3-byte header.
         resourceOffsets[0] = bytesRead;
         resourceName = fileName;
      } catch (IOException e) {
      }
   }

   // Reads section i of the open resource; null when the section does not exist.
   private static byte[] readResource(int i) {
      if (!seekResource(i)) {
         return null;
      } else {
         byte[] readBytes = new byte[resourceOffsets[i + 1]];

         try {
            input.read(readBytes);
            // Keeps resourcePos in step with the stream, so the next seek can skip relative to it.
            resourcePos += (long)resourceOffsets[i + 1];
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
            offset += resourceOffsets[k];
         }

         try {
            // The stream only moves forward, so reaching a section behind the current position
            // needs the file reopened and skipped from its start.
            if (offset - resourcePos >= 0L) {
               input.skip(offset - resourcePos);
               resourcePos += offset - resourcePos;
            } else {
               closeResource();
               openResource(resourceName);
               input.skip(offset);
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
         resourceOffsets = null;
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
            sprite.drawFrame(graphics, x + spacing * k, y, Character.digit(s.charAt(k), 10) + frameOffset);
         } else {
            sprite.drawFrame(
                  graphics,
                  x - spacing * (s.length() - 1 - k),
                  y,
                  Character.digit(s.charAt(k), 10) + frameOffset);
         }
      }
   }

   // Converts a fixed-point value with the given fraction bits to 12 fraction bits.
   static int shiftFixed(int value, int shift) {
      if (12 > shift) {
         // 5 with 8 fraction bits becomes 5 << 4 = 80. With 16 fraction bits the value is shifted
         // right by 4 and loses its low bits.
         return value << 12 - shift;
      } else {
         return 12 < shift ? value >> shift - 12 : value;
      }
   }

   // Returns a random int from min up to, not including, max.
   static int randomRange(int min, int max) {
      // When min equals max that value is returned without drawing a number; otherwise max must be
      // greater than min.
      if (max != min) {
         int ra = random.nextInt();
         ra = Math.abs(ra);
         int mod = max - min;
         int value = min + ra % mod;
         return value;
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
