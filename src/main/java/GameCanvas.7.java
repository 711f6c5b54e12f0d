import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of the GameCanvas class. It holds the road strip and road scene
// drawing code and the camera update logic.
// Members used here that are declared in other sections:
//   static void resetClip()
//   static void sortAscending(int[] values)
//   static int blendColor(int color, int shade, int amount)
//   static void clipRect(int x, int y, int width, int height)
//   static void fillLeftSlice(int a, int b, int c, int d, int e, int f, int g, int h, int i)
//   static void fillRightSlice(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j)
//   static void fillClippedRect(int x, int y, int width, int height)
//   static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
//   static void tickTimer(int delta)
public final class GameCanvas extends Canvas implements Runnable, GameHandler {

    private static final int SCREEN_W = 360;
    private static final int SCREEN_H = 360;
    private static final int HALF_W = SCREEN_W / 2;
    private static final int FIXED_SHIFT = 12;

    static int screenIndex;
    static int stageIndex;
    static grid gridInstance;
    static Sprite menuItemE;
    static Sprite filterSprite;
    static int fontIndex;
    static Sprite[] buttonSlots;
    static int fadeFrame;
    static Graphics graphics;
    static Sprite menuItemAK;
    static boolean dirty;
    static boolean fadeDone;
    static int cameraPitchBias;
    static int cameraYaw;
    static int counterAT;
    static int counterAU;
    static int counterAV;
    static int cameraHeight;
    static int counterAX;
    static int counterAY;
    static int cameraBaseAngle;
    static int alpha;
    static int[] header;
    static int bgOffsetA;
    static int bgOffsetB;
    static int bgY;
    static Image[][] backdropImages;
    static byte byteValueB;
    static short[] frameWidths;
    static int[] posX;
    static int[] posY;
    static byte[] byteBufferE;
    static byte[] animCount;
    static short[][][] animFrames2;
    static int[] shadeDeltas;
    static int[][] shadeColorIndex;
    static byte[] byteBufferG;
    static short[] enemyIds;
    static byte[] byteBufferH;
    static short[] hpValues;
    static short[] shortArrayI;
    static int[] rowCounts;
    static int[] cellIdsA;
    static int[] cellIdsB;
    static int[] cellIdsC;
    static int[] cellStatesD;
    static int[] cellStatesE;
    static int[] cellStatesF;
    static int[] cellStatesG;
    static short[] cellPosB;
    static Sprite[][] cellSpritesA;
    static int clipLimitY;
    static int[] cellCostsA;
    static int[] cellCostsB;
    static int[] cellCostsC;
    static int[] colors;
    static short[] shortArrayM;
    static short[] shortArrayN;
    static Sprite[] carSprites;
    static int missCount;
    static int kerbCount;
    static int[] colorPalette;
    static int counterCA;
    static int unlockCount;
    static short[] sineTable;

    /**
     * Draws road slices 0..7 front to back from the ring of rows starting at counterAU. Slice s
     * uses entries s and s+1 of cellCostsA/B/C (left x, screen y, width), so those arrays need at
     * least 9 entries. Two things only shrink as slices are drawn: clipLimitY, so each slice fills
     * rows above those already drawn, and the horizontal window fillRegionLeft/Width. Each slice's
     * window and top are saved into cellStatesE/F/G for drawRoadScene.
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

        int ringIdx = counterAU;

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
            if (cellCostsC[s] == 0 || cellCostsC[s + 1] == 0) {
                if (++ringIdx >= header[18]) {
                    ringIdx = 0;
                }
                continue;
            }

            cellStatesE[s] = drawTop;
            cellStatesF[s] = fillRegionLeft;
            cellStatesG[s] = fillRegionWidth;

            valA = cellCostsA[s];
            valB = cellCostsB[s];
            valC = cellCostsC[s];
            int w1 = cellCostsA[s + 1];
            int w4 = cellCostsB[s + 1];
            int w5 = cellCostsC[s + 1];

            // Bits 2-3 and 4-5 give left and right inset steps, each 0..3.
            int bL = (byteBufferE[ringIdx] >> 2) & 3;
            int bR = byteBufferE[ringIdx] >> 4 & 3;

            int sL1, sL2, wSpanL1, wSpanL2;
            // With no inset the full strip is kept. Insets summing to byteValueB or more collapse
            // it to its centre line with zero width.
            if (bL <= 0 && bR <= 0) {

                sL1 = valA;
                sL2 = w1;
                wSpanL1 = valC;
                wSpanL2 = w5;
            } else if (bL + bR >= byteValueB) {

                sL1 = valA + (valC >> 1);
                sL2 = w1 + (w5 >> 1);
                wSpanL1 = 0;
                wSpanL2 = 0;
            } else {
                // Otherwise each step removes width / byteValueB. Width 120, byteValueB 4, bL 1
                // and bR 1 give a 30-pixel unit, so the left edge moves by +30 and the width
                // becomes 60.
                int wUnit1 = valC / byteValueB;
                int wUnit2 = w5 / byteValueB;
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

            byte b3 = byteBufferH[ringIdx];

            // A slice is drawn only when valB >= 0 and w4 <= SCREEN_H. ringIdx still advances
            // below either way.
            if (valB >= 0 && w4 <= SCREEN_H) {

                int fogAmount = 0;
                int depth = cellIdsB[s];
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
                                cellStatesG[s] = cellStatesG[s] + cellStatesF[s] - right;
                                cellStatesF[s] = right;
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
                                cellStatesG[s] = right - cellStatesF[s];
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
                // to valB + 1 and becomes this slice's clip height in cellStatesE.
                if (valB < w4) {

                    if (valB < drawTop) {
                        drawTop = valB + 1;
                    }
                    cellStatesE[s] = drawTop;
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
                    if (scanY >= w4 && cellStatesG[s] > 0) {
                        int strColor = (ringIdx & 1) == 0 ? colorPalette[5] : colorPalette[6];
                        int stripColor = blendColor(colorPalette[3], strColor, fogAmount);
                        // Top bits 01 (0x40): the low 4 bits pick an object type whose side panels
                        // follow the road edges.
                        if ((b3 & 0xc0) == 64) {

                            int objType = b3 & 0xf;
                            int objColorIdx = (ringIdx & 1);
                            int actualColor = shadeColorIndex[objType][objColorIdx];
                            actualColor = blendColor(colorPalette[4], actualColor, fogAmount);
                            int dist = shadeDeltas[objType];
                            int currLineLength = cellStatesD[s + 1];
                            // At the start of a run, the outer x of each side is seeded from the
                            // near slice. Bit 0 of byteBufferG enables the left side and bit 1 the
                            // right.
                            if (hasPrevData == 0) {
                                outerLeftEdge = 0;
                                outerRightEdge = 0;
                                // The offset scales with the slice: dist 200 at scale 2048 gives
                                // 100 pixels.
                                int xAdv1 = (dist * cellStatesD[s]) >> FIXED_SHIFT;
                                byte mirrorFlags = byteBufferG[objType];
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
                                fillLeftSlice(olb, prevDrawnLeft, sL1 + 4, sL2 + 4, valB, w4, fillRegionLeft, stripColor, actualColor);
                                edgeHitLeft = true;
                                stripeOffset = Math.max(sL1, sL2);
                            }
                            if (outerRightEdge != 0) {
                                int orb = prevDrawnRight;
                                prevDrawnRight = sL2 + wSpanL2 + xAdv2;
                                fillRightSlice(orb, prevDrawnRight, sL1 + wSpanL1 - 4, sL2 + wSpanL2 - 4, valB, w4, stripeOffset, fillRegionRight, stripColor, actualColor);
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
                        if ((bL + bR) < byteValueB) {

                            // Ring parity alternates between the two image sets.
                            Image[] bg = backdropImages[ringIdx & 1];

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
                                // Each inset step trims frameWidths[slice_index] pixels from that
                                // side of the image, matching the narrowed strip.
                                int srcX = frameWidths[slice_index] * bL;
                                int regionLeft = bgLeft + srcX;
                                int regionW = width - (srcX +
                                        frameWidths[slice_index] * bR);

                                // Clips the one-pixel row to this slice's saved window.
                                int diffL = regionLeft - cellStatesF[s];
                                if (diffL < 0) {
                                    regionW += diffL;
                                    srcX -= diffL;
                                    regionLeft = cellStatesF[s];
                                }

                                int diffR = cellStatesF[s] + cellStatesG[s] -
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
        cellStatesF[8] = fillRegionLeft;
        cellStatesG[8] = fillRegionWidth;
    }

    /**
     * Advances the player and opponents by frameInterval, ranks them, runs contacts and
     * collisions, then eases the camera state toward the player.
     */
    private static void updateCamera(int frameInterval) {

        menuItemAK.updatePlayer(frameInterval);
        menuItemAK.move(frameInterval);

        for (int j = 0; j < fontIndex; j++) {
            carSprites[j].updateOpponent(frameInterval);
            carSprites[j].move(frameInterval);
        }

        // When unlockCount is above 7 the last two entries are -1 and carSprites[3] and [4] are
        // never read. Otherwise carSprites needs at least five entries.
        int[] playerRank = new int[6];
        playerRank[0] = menuItemAK.progress;
        playerRank[1] = carSprites[0].progress;
        playerRank[2] = carSprites[1].progress;
        playerRank[3] = carSprites[2].progress;
        playerRank[4] = ((unlockCount > 7) ? -1 : carSprites[3].progress);
        playerRank[5] = ((unlockCount > 7) ? -1 : carSprites[4].progress);

        if (!dirty) {

            // After the ascending sort the index is the rank, with 0 for the lowest progress.
            // Equal progress values share the first matching index. Ranks are refreshed only while
            // dirty is false.
            sortAscending(playerRank);

            for (int j = 0; j < fontIndex; j++) {
                for (int k = 0; k < playerRank.length; k++) {
                    if (playerRank[k] == carSprites[j].progress) {
                        Sprite.rankTable[j][2] = k;
                        break;
                    }
                }
            }
            for (int j = 0; j < playerRank.length; j++) {
                if (playerRank[j] == menuItemAK.progress) {
                    missCount = j;
                    break;
                }
            }
        }

        for (int j = 0; j < 32; j++) {
            buttonSlots[j].update();
        }
        menuItemAK.updateTrack();

        // Contacts and collisions stop once the player has finished. Each opponent pair is tested
        // both ways.
        if (!menuItemAK.finished) {

            for (int j = 0; j < 32; j++) {
                if (buttonSlots[j].active) {
                    buttonSlots[j].resetContacts();
                    for (int k = 0; k < fontIndex; k++) {
                        if (carSprites[k].active) {
                            buttonSlots[j].collide(carSprites[k]);
                        }
                    }
                }
            }

            for (int j = 0; j < fontIndex; j++) {
                if (carSprites[j].active) {
                    carSprites[j].updateTrack();
                    carSprites[j].resetContacts();
                    for (int k = 0; k < fontIndex; k++) {
                        if (k != j) {
                            carSprites[j].collide(carSprites[k]);
                        }
                    }
                }
            }
        }

        alpha = 180 + (bgY >> 1);
        counterAX = 0;
        // clamp(frameInterval * 5, 0, 4096) is a 12-bit fraction of the gap closed per call.
        // frameInterval 100 closes about 12%, and 820 or more jumps straight to laneTarget.
        int counterAYTarget = Math.min(Math.max(frameInterval * 5, 0), 4096) * (menuItemAK.laneTarget - counterAY) >> FIXED_SHIFT;
        counterAY += counterAYTarget;

        counterAU = menuItemAK.segment;
        // The camera sits 740 + cameraPitchBias units behind the player in 1024-unit segments. A
        // negative result borrows from the previous segment, wrapping at header[18].
        counterAV = menuItemAK.segmentPos - (740 + cameraPitchBias);
        if (counterAV < 0) {
            counterAV += 1024;
            counterAU--;
            if (counterAU < 0) {
                counterAU += header[18];
            }
            cameraYaw = (-(posX[menuItemAK.segment] * menuItemAK.segmentPos) >> 10) + fadeFrame;
            cameraHeight = menuItemAK.elevation;
            // sineTable indices wrap at 2048 entries. The mask applies after the subtraction
            // because - binds tighter than &.
            cameraHeight -= (sineTable[512 - cameraYaw & 2047] << 10) >> FIXED_SHIFT;
            cameraHeight -= (sineTable[512 - (cameraYaw + posX[menuItemAK.segment]) &
                    2047] * menuItemAK.segmentPos) >> FIXED_SHIFT;
        } else {
            cameraYaw = (posX[menuItemAK.segment] * (1024 - menuItemAK.segmentPos) >> 10) +
                    fadeFrame;
            cameraHeight = menuItemAK.elevation -
                    (sineTable[512 - cameraYaw & 2047] * menuItemAK.segmentPos >> FIXED_SHIFT);
        }
        if (!fadeDone) {
            cameraHeight += counterAX;
        }

        // Same easing as counterAY, at 3 per frame unit, toward posY of the camera's segment.
        int deltaCounterT = Math.min(Math.max(frameInterval * 3, 0), 4096) * (posY[counterAU] -
                counterAT) >> FIXED_SHIFT;
        counterAT += deltaCounterT;
        int angle = cameraBaseAngle +
                (posX[menuItemAK.segment] * menuItemAK.segmentPos >> 10);
        // The scrolled angle is masked to 0..2047 and scaled to 0..359 pixels, so 1024 maps to
        // 180. A larger header[23] or header[24] divides the angle more, and that layer moves
        // less.
        bgOffsetA = (((angle << 7) / (header[23] + 40) -
                (fadeFrame << 7) / (header[23] + 10) &
                2047) * 360) >> 11;
        bgOffsetB = (((angle << 7) / (header[24] + 40) -
                (fadeFrame << 7) / (header[24] + 10) &
                2047) * 360) >> 11;

        tickTimer(frameInterval);
    }

    /**
     * Draws scenery back to front (s = 7 down to 0). Each slice is clipped to the window and top
     * saved by drawRoadStrips, so nearer slices paint over farther ones.
     */
    private static void drawRoadScene() {
        int prevDrawnRight1 = 0;
        int prevDrawnLeft = 0;
        kerbCount = (cellIdsA[3] - cellIdsA[0]) / 10;
        int prevFillTop = 0;
        boolean hasFrontData = false;
        for (int s = 7; s >= 0; s--) {
            resetClip();
            clipRect(cellStatesF[s] + counterCA, 0,
                    cellStatesG[s] + counterCA, cellStatesE[s]);
            int curRowIndex = rowCounts[s];
            int curSliceRight = cellIdsA[s];

            int curSlicePitchX = cellIdsB[s];
            int curSliceYPos = cellIdsC[s];
            int curSliceScale = cellStatesD[s];
            int fogAmount = 0;
            // Same fog ramp as in drawRoadStrips.
            if (curSlicePitchX > header[7]) {
                fogAmount = (curSlicePitchX - header[7] << 8) / (8192 - header[7]);
            }

            int cons_bSlice = byteBufferH[curRowIndex];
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
                    leftEdge2 = cellCostsA[s];
                    rightEdge2 = leftEdge2 + cellCostsC[s];

                    // Projection used throughout: x = HALF_W + (worldX * scale >> 12) and y =
                    // alpha - (worldY * scale >> 12). worldX 400 at scale 2048 lands at x 380.
                    curFillTop = alpha - (((curSliceYPos + header[10]) * curSliceScale) >> FIXED_SHIFT);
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

                    int prevCurSliceYPos = cellCostsB[s + 1];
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
                    int curFillBottom = cellCostsB[s];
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
            // animCount and animFrames2.
            short cons_sSlice = hpValues[curRowIndex];
            int consideredLOD = cons_sSlice & '\uffff';
            // Only slices deeper than 500, and never slice 0, draw objects.
            if (consideredLOD != 65535 && curSlicePitchX > 500 && s != 0 && s < 15) {

                int mirrored = (cons_sSlice & 32768) != 0 ? 1 : 0;
                int curSliceObjectIndexW = cons_sSlice & 32767;
                int curColor = 0;
                // Parts run in order. Opcode 0 sets the colour for the shapes that follow, so a
                // shape before any colour part draws in 0.
                for (int partIdx = 0; partIdx < animCount[curSliceObjectIndexW]; partIdx++) {

                    short[] bounds = animFrames2[curSliceObjectIndexW][partIdx];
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
                        int btmHi = alpha -
                                ((btmWdt * curSliceScale) >> FIXED_SHIFT);
                        int topWhi = alpha -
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
                        int scale1 = cellStatesD[slice1];
                        int scale2 = cellStatesD[slice2];
                        int scale3 = cellStatesD[slice3];
                        if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
                            continue;
                        }
                        int y1 = cellIdsC[slice1] + (bounds[2] & 8191);
                        int y2 = cellIdsC[slice2] +
                                (bounds[4] & 8191);
                        int y3 = cellIdsC[slice3] +
                                (bounds[6] & 8191);
                        int x1, x2, x3;
                        if (mirrored != 0) {
                            x1 = (-bounds[1]) + cellIdsA[slice1];
                            x2 = (-bounds[3]) + cellIdsA[slice2];
                            x3 = (-bounds[5]) + cellIdsA[slice3];
                        } else {
                            x1 = bounds[1] + cellIdsA[slice1];
                            x2 = bounds[3] + cellIdsA[slice2];
                            x3 = bounds[5] + cellIdsA[slice3];
                        }
                        x1 = HALF_W +
                                ((x1 * scale1) >> FIXED_SHIFT);
                        x2 = HALF_W +
                                ((x2 * scale2) >> FIXED_SHIFT);
                        x3 = HALF_W +
                                ((x3 * scale3) >> FIXED_SHIFT);
                        y1 = alpha -
                                ((y1 * scale1) >> FIXED_SHIFT);
                        y2 = alpha -
                                ((y2 * scale2) >> FIXED_SHIFT);
                        y3 = alpha -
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
                        int scale1 = cellStatesD[slice1];
                        int scale2 = cellStatesD[slice2];
                        if (scale1 == 0 || scale2 == 0) {
                            continue;
                        }
                        int y1 = cellIdsC[slice1] + (bounds[2] & 8191);
                        int y2 = cellIdsC[slice2] + (bounds[4] & 8191);
                        int x1, x2;
                        if (mirrored != 0) {
                            x1 = -bounds[1] + cellIdsA[slice1];
                            x2 = -bounds[3] +
                                    cellIdsA[slice2];
                        } else {
                            x1 = bounds[1] + cellIdsA[slice1];
                            x2 = bounds[3] +
                                    cellIdsA[slice2];
                        }
                        x1 = HALF_W + ((x1 * scale1) >> (
                                FIXED_SHIFT));
                        x2 = HALF_W + ((x2 * scale2) >> (
                                FIXED_SHIFT));
                        y1 = alpha -
                                ((y1 * scale1) >> FIXED_SHIFT);
                        y2 = alpha -
                                ((y2 * scale2) >> FIXED_SHIFT);
                        graphics.setColor(curColor);
                        graphics.drawLine(x1, y1, x2, y2);
                    }
                }
            }

            cons_sSlice = shortArrayI[curRowIndex];
            if (cons_sSlice != -1 && curSlicePitchX > 500) {
                // The block needs slice s + 1, so slice 7 stops here. The continue also skips that
                // slice's sprites.
                if (s >= 7) {
                    continue;
                }
                int consideredLOD2 = cons_sSlice & '\uffff';

                int mirrored = (consideredLOD2 & 32768) != 0 ? 1 : 0;
                int curSliceObjectIndexN = consideredLOD2 & 32767;

                // The block sits header[8] + header[13] from the row's x, and mirroring reflects
                // its whole span. Offset 100 and width 40 give 100..140, or -140..-100 when
                // mirrored.
                int l_off = (header[8] + header[13]);
                int l_w = shortArrayM[curSliceObjectIndexN];
                if (mirrored != 0) {
                    l_off = -l_off - l_w;
                }
                int r_off = l_off + l_w;
                int x0 = l_off + curSliceRight;
                int x1 = r_off + curSliceRight;
                int y0 = curSliceYPos + shortArrayN[curSliceObjectIndexN];
                int y1 = curSliceYPos;
                int x0_screen = (HALF_W +
                        ((x0 * curSliceScale) >> FIXED_SHIFT));
                int x1_screen = (HALF_W +
                        ((x1 * curSliceScale) >> (
                                FIXED_SHIFT)));
                int y0_screen = alpha -
                        ((y0 * curSliceScale) >> FIXED_SHIFT);
                int y1_screen = alpha -
                        ((y1 * curSliceScale) >> FIXED_SHIFT);
                int nextScale = cellStatesD[s + 1];
                int nextY = cellIdsC[s + 1];
                int y0_cross = alpha -
                        ((nextY + shortArrayN[curSliceObjectIndexN]) *
                                nextScale >> FIXED_SHIFT);
                int y1_cross = alpha -
                        (nextY * nextScale >> FIXED_SHIFT);

                // The front face is colors[] blended with 0 by header[25].
                int curBlockColor = blendColor(colors[curSliceObjectIndexN], 0,
                        header[25]);
                if (fogAmount != 0) {
                    curBlockColor = blendColor(colorPalette[4],
                            curBlockColor, fogAmount);
                }

                graphics.setColor(curBlockColor);

                fillClippedRect(x0_screen, y0_screen, x1_screen - x0_screen,
                        y1_screen - y0_screen);

                int x1_cross = (HALF_W +
                        ((cellIdsA[s + 1] + r_off) *
                                nextScale >> FIXED_SHIFT));
                int x0_cross = (HALF_W +
                        ((cellIdsA[s + 1] + l_off) *
                                nextScale >> FIXED_SHIFT));

                // If the right edge at the next slice projects further right, the right face shows
                // and is blended with white by header[27]. Otherwise the left face shows and is
                // blended with 0 by header[26]. Each face is drawn as two triangles.
                if (x1_cross > x1_screen) {
                    curBlockColor = blendColor(colors[curSliceObjectIndexN],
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
                    curBlockColor = blendColor(colors[curSliceObjectIndexN], 0,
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
                        cameraPitchBias << FIXED_SHIFT) /
                        curSlicePitchX);
            }

            if (s <= 12) {

                // This slice's sprites are drawn last, inside the same clip, so they cover its
                // scenery.
                Sprite[] spr = cellSpritesA[s];
                short curCellMovCount = cellPosB[s];
                for (int scl = 0; scl < curCellMovCount; scl++) {
                    spr[scl].draw(graphics);
                }
            }
        }
        resetClip();
    }

}
