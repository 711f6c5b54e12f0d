import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameHandler {
	static short[][] shortTable;
	static int tickCount;
	static int tickLimit;
	static int stepValue;
	static Frame mainFrame;
	static Sprite menuSprite;
	static Sprite titleSprite;
	static Sprite panelSprite;
	static Sprite iconSprite;
	static Sprite fontSprite;
	static Sprite effectSprite;
	static Sprite guideSprite;
	static Frame auxFrame;
	static Sprite labelSprite;
	static int carCount;
	static Sprite exitButton;
	static Sprite markerSprite;
	static Sprite hintSprite;
	static Sprite big;
	static Sprite arrowSprite;
	static Sprite closeButton;
	static Sprite overlaySprite;
	static Frame hudFrame;
	static boolean[] slotRevealed;
	static int[] itemSlots;
	static boolean popupsHidden;
	static int pendingPopup;
	static int selectedSlot;
	static int slotCount;
	static Image[] images;
	static Sprite[] backgroundSprites;
	static Graphics graphics;
	static byte[] keyPresses;
	static int animTick;
	static Frame backFrame;
	static Sprite topSprite;
	static int gameState;
	static Image lapSprite;
	static int[] counters;
	static boolean countersDirty;
	static boolean[] counterFlags;
	static int activeDialog;
	static boolean itemBarHidden;
	static int maxDepth;
	static int[] trackInfo;
	static Image skyImage;
	static Image hillsImage;
	static int skyOffset;
	static int hillsOffset;
	static int rayOffsetY;
	static short[] trackMarks;
	static int[] segmentStart;
	static short[] segmentCounts;
	static Sprite[][] segmentSprites;
	static int horizonY;
	static Sprite[] carSprites;
	static boolean hideBackgroundSprites;
	static int[][] rays;
	static int rayOffsetX;
	static int[] palette;
	static int[] markerOrigins;
	static int[] sparkPoints;
	static int[][] sparkFrames;
	static int hintFlags;
	static int hintMessage;
	static long hintTime;
	static int gameMode;
	static boolean silentMode;
	static int tutorialStep;
	static int tutorialTarget;
	static long timerStart;
	static boolean timerRunning;
	static int trackIndex;
	// sine table with 0x800 steps per turn, values in 1/256 units
	static short[] sin;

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
		int skyX = GameCanvas.skyOffset;
		int hillsX = GameCanvas.hillsOffset;
		fillColorRect(palette[trackIndex], 0, 0, 360, horizonY);
		graphics.drawImage(skyImage, skyX, 0, Graphics.TOP | Graphics.LEFT);
		// A second copy one view width (360) to the left covers the strip left open when the
		// offset is positive.
		graphics.drawImage(skyImage, skyX - 360, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(hillsImage, hillsX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(hillsImage, hillsX - 360, horizonY, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Sprites are queued into segment lists by add before drawRoadScene is called.
	 */
	private static void drawScene() {
		updateSkyline();
		resetClip();
		drawRoadStrips();
		drawBackground();
		if (!hideBackgroundSprites) {
			for (int n = 0; n < 32; n++) {
				add(backgroundSprites[n]);
			}
		}
		for (int n = 0; n < carCount; n++) {
			if (carSprites[n].action >= 0) {
				add(carSprites[n]);
			}
		}
		add(topSprite);
		drawRoadScene();
		if (topSprite.boosting || topSprite.level > 1) {
			resetClip();
			clipRect(1, 1, 358, 358);
			for (int ray = 0; ray < 5; ray++) {
				// Reads the cosine as sin[512 - a], since 512 is a quarter of the 0x800 steps; the
				// mask wraps negative indices. The << 4 turns 1/256 units into 1/4096, which the
				// >> 12 below undoes.
				int dirX = sin[512 - rays[ray][0] & 0x7ff] << 4;
				int dirY = sin[rays[ray][0] & 0x7ff] << 4;
				int length = (60 - rayOffsetY + rays[ray][1]) / 10;
				if (rays[ray][0] >= 624 && rays[ray][0] <= 1416) {
					graphics.setColor(palette[7]);
				} else {
					graphics.setColor(palette[8]);
				}
				graphics.drawLine(180 + (dirX * 20 >> 12), 190 + rayOffsetY + (dirY * 20 >> 12),
						180 + rayOffsetX + (dirX * length >> 12), 190 + rayOffsetY + (dirY * length >> 12));
			}
			drawEffects();
			if (topSprite.level > 2) {
				// Cycles through the 8 spark frames, changing every second tick.
				int frame = animTick >> 1 & 7;
				int[] points = sparkFrames[frame];
				for (int p = 0; p < points.length; p++) {
					// sparkPoints is stored in triples: x, y, and the distance of the end point
					// above the bottom edge.
					int base = points[p] * 3;
					int startX = sparkPoints[base] + topSprite.offsetX - topSprite.rows * 15;
					int startY = sparkPoints[base + 1] + topSprite.offsetY;
					int endY = 360 - sparkPoints[base + 2];
					int endX;
					// A spark starting on the horizon row would divide by zero in the projection,
					// so it is drawn vertically.
					if (startY == 125) {
						endX = startX;
					} else {
						// project the spark toward the vanishing point at (180, 125)
						endX = 180 - ((180 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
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

		if (!silentMode && gameState == 35 && topSprite.lapCount != 0 && activeDialog == -1) {
			graphics.drawImage(lapSprite, 270 + v1, 100 + v0, Graphics.TOP | Graphics.LEFT);
			for (int n = 0; n < carCount; n++) {
				if (carSprites[n].active) {
					// Cars use marker indices from 1 up; 0 is kept for topSprite.
					movePiece(carSprites[n], n + 1);
				}
			}
			movePiece(topSprite, 0);
		}

		drawPopups();
		if (gameState == 35 && !itemBarHidden && activeDialog == -1) {
			drawItemBar();
		}
	}

	private static void drawPopups() {
		graphics.setClip(0, 0, 360, 360);
		graphics.setColor(268435455);

		if (!popupsHidden) {
			if (topSprite.pendingItem != -1 && !exitButton.done) {
				placeAndDraw(exitButton, 180, 216, true);
			}
			if (exitButton.done) {
				// The break reveals at most one slot per frame and moves the selection back to
				// slot 0.
				for (int n = 0; n < slotCount; n++) {
					if (itemSlots[n] != 0 && !slotRevealed[n]) {
						slotRevealed[n] = true;
						selectedSlot = 0;
						break;
					}
				}
			}
		}

		// The close popup is only shown once the exit popup has finished; pendingPopup clears when
		// it is done.
		if (pendingPopup != -1 && !popupsHidden && exitButton.done) {
			placeAndDraw(closeButton, 180, 216, true);
			if (closeButton.done) {
				pendingPopup = -1;
			}
		}
	}

	private static void drawItemBar() {
		big.draw(graphics, 180, 180, 70);
		for (int n = 0; n < itemSlots.length; n++) {
			if (n >= slotCount)
				big.draw(graphics, 30, 61 + (itemSlots.length - n) * 39, 72);
			else
				big.draw(graphics, 30, 61 + (itemSlots.length - n) * 39, 71, 7);
		}

		for (int n = 0; n < slotCount; n++) {
			graphics.setClip(0, 0, 360, 360);
			if (!slotRevealed[n])
				continue;

			if (!silentMode)
				showItemHint(n);

			// This runs after showItemHint, so a slot holding 7 gets the hint for 8 on the next
			// frame.
			if (itemSlots[n] == 7)
				itemSlots[n] = 8;

			// In modes 2, 3 and 4, item 15 uses frame 39 instead of 20 + 15.
			if (gameMode != 2 && gameMode != 4 && gameMode != 3 || itemSlots[n] != 15) {
				big.draw(graphics, 30, 185 - n * 39, 20 + itemSlots[n]);
			} else {
				big.draw(graphics, 30, 185 - n * 39, 39);
			}
		}

		// selectedSlot must be -1 or a valid index into itemSlots.
		if (selectedSlot != -1 && itemSlots[selectedSlot] != 0) {
			placeAndDraw(arrowSprite, 30, 185 - selectedSlot * 39, false);
			if ((hintFlags & 0x100000) == 0 && hintSprite.frame != 1) {
				hintSprite.setFrame(1);
			}
		}

		// Once the exit popup is done and slot 0 is still hidden, the pending item is dropped.
		if (exitButton.done && !slotRevealed[0]) {
			topSprite.pendingItem = -1;
		}
	}

	private static void movePiece(Sprite piece, int index) {
		// Track indices above 7 reuse the layouts of 0 onward (8 maps to 0). Only layouts 0 to 5
		// give a direction; any other returns 0, and no marker is drawn.
		switch (pieceDirection(trackIndex > 7 ? trackIndex - 7 - 1 : trackIndex, piece)) {
		case 1:
			drawPieceMarker(piece, index, -1, 0);
			return;
		case 2:
			drawPieceMarker(piece, index, 1, 0);
			return;
		case 3:
			drawPieceMarker(piece, index, 0, 1);
			return;
		case 4:
			drawPieceMarker(piece, index, 0, -1);
			return;
		case 5:
			drawPieceMarker(piece, index, -1, 1);
			return;
		case 6:
			drawPieceMarker(piece, index, 1, -1);
			return;
		case 7:
			drawPieceMarker(piece, index, 1, 1);
			return;
		case 8:
			drawPieceMarker(piece, index, -1, -1);
			break;
		default:
			break;
		}
	}

	// Direction of the minimap marker for a piece, from its position along the given track.
	private static int pieceDirection(int track, Sprite piece) {
		int direction = 0;
		switch (track) {
		case 0:
			if (piece.trackPos < 35 && piece.trackPos >= 0 || piece.trackPos < 193 && piece.trackPos >= 178) {
				return 1;
			}
			if (piece.trackPos < 117 && piece.trackPos >= 88 || piece.trackPos < 153 && piece.trackPos >= 138) {
				return 2;
			}
			if (piece.trackPos < 78 && piece.trackPos >= 35) {
				return 3;
			}
			if (piece.trackPos < 138 && piece.trackPos >= 130 || piece.trackPos < 167 && piece.trackPos >= 153) {
				return 4;
			}
			if (piece.trackPos < 130 && piece.trackPos >= 117) {
				return 6;
			}
			if (piece.trackPos < 88 && piece.trackPos >= 78) {
				return 7;
			}
			if (piece.trackPos < 200 && piece.trackPos >= 193 || piece.trackPos < 178 && piece.trackPos >= 167) {
				break;
			}
			return direction;
		case 1:
			if (piece.trackPos < 47 && piece.trackPos >= 0) {
				return 1;
			}
			if (piece.trackPos < 111 && piece.trackPos >= 89 || piece.trackPos < 129 && piece.trackPos >= 121) {
				return 2;
			}
			if (piece.trackPos < 51 && piece.trackPos >= 47 || piece.trackPos < 89 && piece.trackPos >= 82
					|| piece.trackPos < 148 && piece.trackPos >= 129) {
				return 3;
			}
			if (piece.trackPos < 121 && piece.trackPos >= 114 || piece.trackPos < 181 && piece.trackPos >= 170) {
				return 4;
			}
			if (piece.trackPos < 63 && piece.trackPos >= 51 || piece.trackPos < 82 && piece.trackPos >= 72) {
				return 5;
			}
			if (piece.trackPos < 114 && piece.trackPos >= 111 || piece.trackPos < 170 && piece.trackPos >= 148
					|| piece.trackPos < 192 && piece.trackPos >= 181) {
				return 6;
			}
			if (piece.trackPos < 72 && piece.trackPos >= 63) {
				return 7;
			}
			if (piece.trackPos < 200 && piece.trackPos >= 192) {
				break;
			}
			return direction;
		case 2:
			if (piece.trackPos < 29 && piece.trackPos >= 0 || piece.trackPos < 96 && piece.trackPos >= 79) {
				return 1;
			}
			if (piece.trackPos < 133 && piece.trackPos >= 117) {
				return 2;
			}
			if (piece.trackPos < 67 && piece.trackPos >= 29) {
				return 3;
			}
			if (piece.trackPos < 200 && piece.trackPos >= 157) {
				return 4;
			}
			if (piece.trackPos < 79 && piece.trackPos >= 67) {
				return 5;
			}
			if (piece.trackPos < 157 && piece.trackPos >= 133) {
				return 6;
			}
			if (piece.trackPos < 117 && piece.trackPos >= 96) {
				direction = 7;
			}
			return direction;
		case 3:
			if (piece.trackPos < 11 && piece.trackPos >= 0) {
				return 1;
			}
			if (piece.trackPos < 43 && piece.trackPos >= 31 || piece.trackPos < 101 && piece.trackPos >= 91
					|| piece.trackPos < 120 && piece.trackPos >= 111) {
				return 2;
			}
			if (piece.trackPos < 91 && piece.trackPos >= 49) {
				return 3;
			}
			if (piece.trackPos < 171 && piece.trackPos >= 120) {
				return 4;
			}
			if (piece.trackPos < 25 && piece.trackPos >= 11) {
				return 5;
			}
			if (piece.trackPos < 157 && piece.trackPos >= 133) {
				return 6;
			}
			if (piece.trackPos < 49 && piece.trackPos >= 43 || piece.trackPos < 31 && piece.trackPos >= 25
					|| piece.trackPos < 111 && piece.trackPos >= 101) {
				return 7;
			}
			if (piece.trackPos < 200 && piece.trackPos >= 171) {
				break;
			}
			return direction;
		case 4:
			if (piece.trackPos < 24 && piece.trackPos >= 0 || piece.trackPos < 194 && piece.trackPos >= 185) {
				return 1;
			}
			if (piece.trackPos < 58 && piece.trackPos >= 52 || piece.trackPos < 100 && piece.trackPos >= 92
					|| piece.trackPos < 145 && piece.trackPos >= 113) {
				return 2;
			}
			if (piece.trackPos < 52 && piece.trackPos >= 36) {
				return 3;
			}
			if (piece.trackPos < 113 && piece.trackPos >= 100 || piece.trackPos < 157 && piece.trackPos >= 145) {
				return 4;
			}
			if (piece.trackPos < 36 && piece.trackPos >= 24) {
				return 5;
			}
			if (piece.trackPos < 92 && piece.trackPos >= 58) {
				return 7;
			}
			if (piece.trackPos < 200 && piece.trackPos >= 194 || piece.trackPos < 185 && piece.trackPos >= 157) {
				direction = 8;
			}
			return direction;
		case 5:
			if (piece.trackPos < 37 && piece.trackPos >= 0 || piece.trackPos < 160 && piece.trackPos >= 154) {
				return 1;
			}
			if (piece.trackPos < 113 && piece.trackPos >= 87) {
				return 2;
			}
			if (piece.trackPos < 76 && piece.trackPos >= 46) {
				return 3;
			}
			if (piece.trackPos < 154 && piece.trackPos >= 128 || piece.trackPos < 172 && piece.trackPos >= 166) {
				return 4;
			}
			if (piece.trackPos < 46 && piece.trackPos >= 37) {
				return 5;
			}
			if (piece.trackPos < 187 && piece.trackPos >= 172) {
				return 6;
			}
			if (piece.trackPos < 87 && piece.trackPos >= 76 || piece.trackPos < 128 && piece.trackPos >= 113) {
				return 7;
			}
			if (piece.trackPos < 200 && piece.trackPos >= 187 || piece.trackPos < 166 && piece.trackPos >= 160) {
				direction = 8;
			}
			return direction;
		default:
			return direction;
		}
		direction = 8;
		return direction;
	}

	private static void drawPieceMarker(Sprite piece, int index, int dx, int dy) {
		int track = trackIndex > 7 ? trackIndex - 7 - 1 : trackIndex;
		// At positions 0 to 2 the marker snaps back to the track's origin pair in markerOrigins,
		// shifted left by the position.
		if (piece.trackPos == 0) {
			piece.markerX = markerOrigins[track * 2];
			piece.markerY = markerOrigins[track * 2 + 1];
		} else if (piece.trackPos == 1) {
			piece.markerX = markerOrigins[track * 2] - 1;
			piece.markerY = markerOrigins[track * 2 + 1];
		} else if (piece.trackPos == 2) {
			piece.markerX = markerOrigins[track * 2] - 2;
			piece.markerY = markerOrigins[track * 2 + 1];
		}
		// markerPos holds the last position at which the marker stepped, so it moves at most one
		// pixel per track position.
		if (dx > 0 && piece.markerPos < piece.trackPos) {
			piece.markerX++;
		} else if (dx < 0 && piece.markerPos < piece.trackPos) {
			piece.markerX--;
		}
		if (dy > 0 && piece.markerPos < piece.trackPos) {
			piece.markerY++;
		} else if (dy < 0 && piece.markerPos < piece.trackPos) {
			piece.markerY--;
		}
		// Reset on position 0 so stepping resumes after markerPos was left high by the previous
		// lap.
		if (piece.trackPos == 0) {
			piece.markerPos = -1;
		}
		if ((dx != 0 || dy != 0) && piece.markerPos < piece.trackPos) {
			piece.markerPos = piece.trackPos;
		}
		markerSprite.draw(graphics, piece.markerX + 256, piece.markerY + 51 - 15, 155 + index);
	}

	private static void showItemHint(int slot) {
		if (gameState != 35) {
			return;
		}
		switch (itemSlots[slot]) {
		case 8:
			if ((hintFlags & 1) != 0)
				return;

			// Each hint is shown once: its bit is set and stored before the message is queued.
			hintFlags |= 1;
			persistRecord(true);

			hintMessage = 243;

			break;
		case 9:
			if ((hintFlags & 2) != 0)
				return;

			hintFlags |= 2;
			persistRecord(true);

			hintMessage = 263;

			break;
		case 11:
			if ((hintFlags & 8) != 0)
				return;

			hintFlags |= 8;
			persistRecord(true);

			hintMessage = 268;

			break;
		case 12:
			if ((hintFlags & 0x10) != 0)
				return;

			hintFlags |= 0x10;
			persistRecord(true);

			hintMessage = 248;

			break;
		case 13:
		case 15:
			// Items 13 and 15 have a hint only in modes 0, 1, 2 and 4, and item 17 only in mode 3.
			switch (gameMode) {
			case 0:
			case 1:
				if ((hintFlags & 0x1000) != 0)
					return;

				hintFlags |= 0x1000;
				persistRecord(true);

				hintMessage = 238;

				break;
			case 2:
			case 4:
				if ((hintFlags & 0x2000) != 0)
					return;

				hintFlags |= 0x2000;
				persistRecord(true);

				hintMessage = 233;

				break;
			default:
				break;
			}
			break;
		case 14:
			if ((hintFlags & 0x40000) != 0)
				return;

			hintFlags |= 0x40000;
			persistRecord(true);

			hintMessage = 258;

			break;
		case 16:
			if ((hintFlags & 0x80000) != 0)
				return;

			hintFlags |= 0x80000;
			persistRecord(true);

			hintMessage = 253;

			break;
		case 17:
			switch (gameMode) {
			case 3:
				if ((hintFlags & 0x10000) != 0)
					return;

				hintFlags |= 0x10000;
				persistRecord(true);

				hintMessage = 273;

				break;
			default:
				break;
			}
			break;
		case 18:
			if ((hintFlags & 4) != 0)
				return;

			hintFlags |= 4;
			persistRecord(true);

			hintMessage = 283;

			break;
		default:
			break;
		}
		// hintMessage is not cleared on entry, so a value still set from an earlier call also
		// switches to state 49 here.
		if (hintMessage != 0) {
			setState(49);
			updateTimer();
		}
	}

	static void showTutorialHint(int step) {
		switch (step) {
		case 3:
			if ((hintFlags & 0x100) != 0)
				return;

			hintFlags |= 0x100;
			hintTime = System.currentTimeMillis();
			persistRecord(true);
			hintMessage = 288;
			break;
		case 11:
			if ((hintFlags & 0x400) != 0)
				return;

			hintFlags |= 0x400;
			hintTime = System.currentTimeMillis();
			persistRecord(true);
			hintMessage = 288;
			break;
		case 37:
			if ((hintFlags & 0x200) != 0)
				return;

			hintFlags |= 0x200;
			persistRecord(true);
			hintMessage = 288;
			break;
		case 100:
			hintMessage = 341;
			tutorialStep++;
			break;
		case 101:
			// Stays on this step until the key count is nonzero. The steps below work the same
			// way.
			if (keyPresses[3] > 0) {
				tutorialStep++;
				break;
			}
			System.out.println("\u753b\u5de6\u7bad\u5934");
			break;
		case 102:
			if (keyPresses[4] > 0) {
				tutorialStep++;
				break;
			}
			System.out.println("\u753b\u53f3\u7bad\u5934");
			break;
		case 103:
			if (keyPresses[2] > 0) {
				tutorialStep++;
				hintTime = System.currentTimeMillis();
				guideSprite.setFrame(11);
				// Targets are absolute distances with 200 positions per lap. Example: lap 1,
				// position 50 gives 270. trackMarks[trackPos + 4] must lie inside the array.
				tutorialTarget = topSprite.lapCount * 200 + topSprite.trackPos + 20;
				trackMarks[topSprite.trackPos + 4] = 4;
				break;
			}
			System.out.println("\u753b\u4e0b\u7bad\u5934");
			break;
		case 105:
			hintMessage = 346;
			tutorialStep++;
			break;
		case 106:
			tutorialStep--;
			tutorialTarget = topSprite.lapCount * 200 + topSprite.trackPos + 20;
			trackMarks[topSprite.trackPos + 1] = 4;
			break;
		case 107:
			hintMessage = 351;
			tutorialStep++;
			break;
		case 108:
			guideSprite.setFrame(11);
			trackMarks[topSprite.trackPos + 1] = 4;
			tutorialTarget = topSprite.lapCount * 200 + topSprite.trackPos + 10;
			tutorialStep++;
			break;
		case 109:
			trackMarks[topSprite.trackPos + 1] = 4;
			break;
		case 110:
			hintMessage = 356;
			tutorialStep++;
			break;
		case 111:
			hintMessage = 361;
			break;
		case 112:
			guideSprite.setFrame(12);
			carSprites[4].speed = 0;
			tutorialTarget = topSprite.lapCount * 200 + topSprite.trackPos + 20;
			tutorialStep = 13;
			break;
		case 113:
			hintMessage = 361;
			tutorialStep++;
			break;
		case 114:
			guideSprite.setFrame(12);
			tutorialTarget = topSprite.lapCount * 200 + topSprite.trackPos + 4;
			tutorialStep++;
			break;
		case 115:
			hintMessage = 366;
			tutorialStep++;
			break;
		// Any step not listed clears the message, so no state change follows.
		default:
			hintMessage = 0;
			break;
		}
		if (hintMessage != 0) {
			setState(49);
			updateTimer();
		}
	}

	private static void updateTimer() {
		if (timerRunning && gameState > 2 && gameState != 49) {
			// Toggles between a start timestamp and an elapsed time, so paired calls pause and
			// resume the timer. Example: started at 1000 and called at 5000 gives 4000 elapsed;
			// called again at 9000 gives 5000, which reads as 4000 elapsed at that moment.
			timerStart = System.currentTimeMillis() - timerStart;
		}
	}

	// Inserts a sprite into its segment's draw list, kept sorted by descending depth.
	private static void add(Sprite sprite) {
		if (!sprite.active) {
			return;
		}
		int segment;
		// Segment is relative to the first visible one and wraps once by the track length in
		// trackInfo[18].
		if ((segment = sprite.trackPos - segmentStart[0]) < 0) {
			segment += trackInfo[18];
		}
		// Only segments 0 to 6 take sprites, plus segment 7 for sprites shallower than maxDepth. A
		// sprite that arrives when the segment's list is full is dropped.
		if ((segment < 7 || segment == 7 && sprite.depth < maxDepth) && sprite.isVisibleAt(segment)) {
			short count = segmentCounts[segment];
			Sprite[] slots = segmentSprites[segment];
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
				segmentCounts[segment]++;
			}
		}
	}

	private static void initCounters() {
		counters = new int[10];
		counterFlags = new boolean[10];
		countersDirty = true;
	}

	private static void resetCounters(int unused) {
		// The bound of 10 must match the array sizes made in initCounters.
		for (int n = 0; n < 10; n++) {
			counters[n] = 0;
			counterFlags[n] = false;
		}
		countersDirty = true;
	}
}
