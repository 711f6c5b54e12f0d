import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, GameHandler
{
	static int frameCounter;
	static short[][] tileMap;
	static int scrollX;
	static int scrollY;
	static int mode;
	static final int[] cosTable;
	static final int[] colorTable2;
	static int bonusCount;
	static int carLevel;
	static int currentLevelImage;
	static int[][] tileMap2;
	static Frame bgSprite;
	static Frame dialogLayer;
	static Frame ctSprite;
	static Sprite cursorSprite;
	static Sprite lapSprite;
	static int fontIndex;
	static Sprite emblemSprite;
	static Sprite[] itemSprites;
	static Sprite energySprite;
	static Frame backgroundLayer;
	static int[] animFrames;
	static int credits;
	static Image bannerImage;
	static boolean soundOn;
	static int loopCounter;
	static Font gameFont;
	static String errorMsg;
	static Graphics graphics;
	static byte[] keyState;
	static byte[] keyHeld;
	static int gameState;
	static int previousState;
	static int returnState;
	static boolean stateEntered;
	static boolean repaintNeeded;
	static String launchArg;
	static int battleResult;
	static boolean dirty;
	static int scoreTable[];
	static boolean animLoaded;
	static boolean animReady;
	static int exitState;
	static int bestScore;
	static byte[] stageFlags;
	static int[] pixelBuffer;
	static byte[][] frameBounds;
	static Image[][] frameImages2;
	static int holdTicks;
	static int actionState;
	static boolean fading;
	static Sprite carSprites[];
	static boolean busy;
	static int displayNumber;
	static Image splashImage;
	static Image scratchImage;
	static Graphics scratchGraphics;
	static int cacheIndex[][];
	static byte[] charData;
	static short[] charMap;
	static short charCount;
	static byte[] charLengths;
	static short[] charPixels;
	static short[] charOffsets;
	static Frame fontLayer;
	static boolean storageBusy;
	static int hintTimer;
	static int hintType;
	static int progressValue;
	static int stageIndex;
	static boolean boostFlag;
	static int optionValue;
	static byte progressLevel;
	static byte progressStage;
	static short recordScore;
	static byte[] slotData;
	static int savedMode;
	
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
		repaintNeeded = true;
		System.out.println(new StringBuffer().append("State:").append(gameState).toString());
		switch (state)
		{
		case 41:
			if (null != dialogLayer)
			{
				dialogLayer.release();
				dialogLayer = null;
			}
			break;
		case -1:
			exitState = 1;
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
			prepareState(3);
			break;
		}
	}
	static void setStateWithReturn(final int state, final int nextScreen)
	{
		// setState runs before returnState is assigned, so during that call returnState still
		// holds the previous target.
		setState(state);
		returnState = nextScreen;
		System.out.println(new StringBuffer().append("State:").append(gameState).toString());
	}
	private static void resumeState()
	{
		setState(returnState);
	}
	private static void goBackState()
	{
		setState(previousState);
	}
	private static void loadSplash()
	{
		// If the resource fails to load, splashImage stays null.
		splashImage = null;
		try
		{
			openResource("/ssp");
			byte[] bytes;
			splashImage = Image.createImage(bytes = readResource(4), 0, bytes.length);
			closeResource();
		}
		catch (Exception e)
		{
		}
	}
	private static void initGame()
	{
		displayNumber = 0;
		persistRecord(false);
		Sprite.pixelCache = (int[][])null;
		actionState = 0;
		fading = false;
		battleResult = -1;
		dirty = false;
		// This is the starting size. The drawing routines replace the buffer with a larger one
		// when a frame needs more.
		pixelBuffer = new int[10000];
		animLoaded = false;
		animReady = true;
		stageFlags = new byte[28];
		for (int i = 0; i < stageFlags.length; i++)
		{
			stageFlags[i] = 0;
		}
		try
		{
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			// Each table has 46 slots, one per animation entry that loadTileSet may fill.
			Sprite.moduleData = new short[46][];
			Sprite.frameData = new short[46][];
			Sprite.frameModules = new short[46][];
			Sprite.sequenceData = new short[46][];
			Sprite.moduleFlags = new byte[46][];
			Sprite.frameFlags = new byte[46][];
			Sprite.sequenceDelays = new byte[46][];
			// Reads animation entries until the stream reports no more.
			while (loadTileSet(stream))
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
		initBuffers();
		busy = false;
		graphics.setFont(gameFont);
		errorMsg = new StringBuffer().append("").append(displayNumber).toString();
		backgroundLayer = new Frame();
		backgroundLayer.load("/LG");
		backgroundLayer.prepare(0, 0);
		energySprite = new Sprite(-1, 24, 0, backgroundLayer, true);
		loadSplash();
	}
	static void resetCounter(int i)
	{
		holdTicks = 2;
	}
	private static void tickPause()
	{
		// The counter stops once it reaches -1.
		if (holdTicks < 0)
		{
			return;
		}
		holdTicks--;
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
		// The display colour of magenta is used because a device may round colours; the test then
		// matches whatever magenta became after drawing.
		final int transparent = scratchGraphics.getDisplayColor(16711935) & 0xFFFFFF;
		scratchGraphics.setColor(16711935);
		scratchGraphics.setClip(0, 0, width, height);
		scratchGraphics.fillRect(0, 0, width, height);
		if (null != overlay)
		{
			// The overlay is drawn first so the main sprite ends up on top of it.
			overlay.drawFrame(scratchGraphics, -left + 0, -top + 0, overlayFrame);
		}
		sprite.useCache = false;
		sprite.drawFrame(scratchGraphics, -left, -top, spriteFrame);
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
			int scale = (f + 1 << 12) / frameCount;
			int scaledW = Math.max(width * scale >> 12, 1);
			int scaledH = Math.max(height * scale >> 12, 1);
			offsets[f << 1] = (byte)(bounds[0] * scale >> 12);
			offsets[(f << 1) + 1] = (byte)(bounds[1] * scale >> 12);
			for (int y = 0; y < scaledH; y++)
			{
				for (int x = 0; x < scaledW; x++)
				{
					int srcX = Math.max((x - (scaledW >> 1) << 12) / scale + (width >> 1), 0);
					int srcY = Math.max((y - (scaledH >> 1) << 12) / scale + (height >> 1), 0);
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
		frameImages2[index] = images;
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
		cacheIndex[index] = new int[width * height];
		sprite.renderFrame(cacheIndex[index], -left, -top, width, height, spriteFrame);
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
        cacheIndex[index] = new int[maxWidth * totalHeight];
        first.renderFramePart(cacheIndex[index], -minLeft, -boundsA[1], maxWidth, boundsA[1] - boundsB[1], firstFrame);
        second.renderFrame(cacheIndex[index], -minLeft, -minTop, maxWidth, totalHeight, secondFrame);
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
		int[] pixels = cacheIndex[index];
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
		int dstWidth = srcWidth * scale >> 12;
		int dstHeight = srcHeight * scale >> 12;
		int dstLeft = srcLeft * scale >> 12;
		int dstTop = srcTop * scale >> 12;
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
				int srcX = (col - (dstWidth >> 1) << 12) / scale + (srcWidth >> 1);
				int srcY = (row - (dstHeight >> 1) << 12) / scale + (srcHeight >> 1);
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
		graphics.drawRGB(pixelBuffer, 0, dstWidth, drawX, drawY, dstWidth, dstHeight, true);
	}
	static int drawFrameAt(int index, int frameScale, int x, int y)
	{
		Image[] images = frameImages2[index];
		int length = images.length;
		// The scale picks one of the pre-built images. With 8 images, 4096 gives (32768-1)>>12 =
		// 7, the largest, and 2048 gives 3. The scale must be at least 1, since 0 yields index -1.
		if (frameScale > 4096)
		{
			frameScale = 4096;
		}
		int frame;
		int offsetIndex = (frame = length * frameScale - 1 >> 12) << 1;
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
		fontLayer.applyPalette(-1376512, 0, 1);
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
			charData = new byte[stream.available()];
			stream.readFully(charData);
			stream.close();
			DataInputStream stream1;
			charCount = (stream1 = new DataInputStream("".getClass().getResourceAsStream("/cfi"))).readShort();
			charLengths = new byte[charCount];
			charOffsets = new short[charCount];
			stream1.readFully(charLengths);
			short s = 0;
			// The offsets are running sums of the lengths. For example, lengths 3, 5, 2 give
			// offsets 0, 3, 8 and 10 pixel entries in total.
			for (int i = 0; i < charCount; i++)
			{
				charOffsets[i] = s;
				s = (short)(s + (charLengths[i]));
			}
			charPixels = new short[s];
			for (int i = 0; i < s; i++)
			{
				charPixels[i] = stream1.readShort();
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
		int c1 = ctSprite.getCharHeight(0);
		int length = GameCanvas.tileMap[row].length;
		int x = 0;
		int unused1 = 0;
		int unused2 = 0;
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
					lineWidth += ctSprite.getCharWidth(GameCanvas.tileMap[row][j]);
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
			short code = GameCanvas.tileMap[row][k];
			int w = ctSprite.getCharWidth(code);
			if (rectsOverlap(clipX, clipY, clipWidth, clipHeight, x, startY, w, c1))
			{
				ctSprite.drawChar(graphics, code, x, startY, 0);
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
		byte[] data = new byte[41];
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
				data[1] = progressLevel;
				data[3] = progressStage;
				for (int i = 0; i < 2; i++)
				{
					data[5 + i] = (byte)(recordScore >> i * 8 & 0xFF);
				}
				for (int i = 0; i < 4; i++)
				{
					data[6 + i] = (byte)(bestScore >> i * 8 & 0xFF);
				}
				for (int i = 0; i < 4; i++)
				{
					data[12 + i] = (byte)(credits >> i * 8 & 0xFF);
				}
				for (int i = 0; i < 4; i++)
				{
					data[16 + i] = (byte)(progressValue >> i * 8 & 0xFF);
				}
				data[20] = (byte)carLevel;
				for (int i = 0; i < 6; i++)
				{
					data[21 + i] = slotData[i];
				}
				data[11] = (soundOn ? ((byte)1) : ((byte)0));
				data[10] = (byte)savedMode;
				data[22] = (byte)tileMap2[1][0];
				data[23] = (byte)tileMap2[1][1];
				data[24] = (byte)tileMap2[5][0];
				data[25] = (byte)tileMap2[5][1];
				for (int i = 0; i < animFrames.length; i++)
				{
					data[25 + i + 1] = (byte)animFrames[i];
				}
				data[33] = (byte)stageIndex;
				data[35] = (byte)(boostFlag ? 1 : 0);
				data[34] = (byte)optionValue;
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
				progressLevel = (record = store.getRecord(enumeration.nextRecordId()))[1];
				progressStage = record[3];
				// A stored zero level or stage is read as 1, so a zeroed record still starts at
				// level 1, stage 1.
				if (progressLevel == 0)
				{
					progressLevel = 1;
				}
				if (progressStage == 0)
				{
					progressStage = 1;
				}
				recordScore = 0;
				// Bytes are combined from the highest index down, so index 6 becomes the high
				// byte, the reverse of the order in which they are written.
				for (int i = 0; i < 2; i++)
				{
					recordScore <<= 8;
					recordScore += record[6 - i] & 0xFF;
				}
				bestScore = 0;
				for (int i = 0; i < 4; i++)
				{
					bestScore <<= 8;
					bestScore += record[9 - i] & 0xFF;
				}
				// The best score is clamped to 0..999999 and credits are capped at 9999, so
				// damaged bytes cannot produce out-of-range values.
				if (bestScore < 0)
				{
					bestScore = 0;
				}
				if (bestScore > 999999)
				{
					bestScore = 999999;
				}
				for (int i = 0; i < 4; i++)
				{
					credits <<= 8;
					credits += record[15 - i] & 0xFF;
				}
				if (credits > 9999)
				{
					credits = 9999;
				}
				for (int i = 0; i < 4; i++)
				{
					progressValue <<= 8;
					progressValue += record[19 - i] & 0xFF;
				}
				carLevel = record[20];
				for (int i = 0; i < 6; i++)
				{
					slotData[i] = record[21 + i];
				}
				// Because boostFlag still holds its value from before this load, savedMode is only
				// restored when that earlier flag was false.
				if (!boostFlag)
				{
					savedMode = record[10];
				}
				soundOn = record[11] == 1;
				tileMap2[1][0] = record[22];
				tileMap2[1][1] = record[23];
				tileMap2[5][0] = record[24];
				tileMap2[5][1] = record[25];
				for (int i = 0; i < animFrames.length; i++)
				{
					animFrames[i] = record[25 + i + 1];
				}
				stageIndex = record[33];
				boolean flag;
				boostFlag = flag = record[35] == 1;
				optionValue = record[34];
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
	static void startTransition()
	{
		actionState = 12288;
		fading = true;
		setTimer(2457, 1, 2, 4);
	}
	private static void drawHint()
	{
		int index = -1;
		// Picks the first car in state 0 whose item sprite has not finished. With no such car, the
		// hint is skipped and the timer resets to 0.
		for (int i1 = 0; i1 < fontIndex; i1++)
		{
			if (carSprites[i1].state == 0 && !itemSprites[i1].finished)
			{
				index = i1;
				break;
			}
		}
		if (hintTimer >= 0 && index != -1)
		{
			cursorSprite.drawAnimFrame(graphics, 180, 180, 11, 6);
			if (hintType == 2)
			{
				emblemSprite.drawFrame(graphics, 180, 180, 162);
			}
			else if (hintType == 1)
			{
				emblemSprite.drawFrame(graphics, 180, 180, 163);
			}
			else if (battleResult == 1)
			{
				emblemSprite.drawFrame(graphics, 180, 180, 164);
			}
			else
			{
				emblemSprite.drawFrame(graphics, 180, 180, 161);
			}
			hintTimer--;
			return;
		}
		hintTimer = 0;
	}
}
