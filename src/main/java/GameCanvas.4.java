import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameHandler {
    static int frameCounter = 0;
    static short[][] tileMap = null;
    static int scrollY = 0;
    static final int[] cosTable;
    static int lives = 0;
    static int carLevel = 0;
    static int currentPage = 0;
    static int currentLevelImage = 0;
    static int currentProgress = 0;
    static int[][] tileGrid = null;
    static Frame bgSprite = null;
    static Sprite cursorSprite = null;
    static Frame animation = null;
    static int fontIndex = 0;
    static Sprite[] buttons = null;
    static Sprite[] itemSprites = null;
    static Sprite bossSprite = null;
    static Sprite closeButton = null;
    static Frame effectLoader = null;
    static Sprite hudSprite = null;
    static Sprite backdrop = null;
    static Sprite markerSprite = null;
    static Sprite beamSprite = null;
    static Sprite[] effectSprites = null;
    static Sprite[] bulletSprites = null;
    static Frame backgroundLoader = null;
    static Sprite dialogSprite = null;
    static Sprite handSprite = null;
    static Frame bigSprite = null;
    static Frame[] soundPlayerList = null;
    static Sprite[] unitSprites = null;
    static int[] upgradeLevels = null;
    static final int[][] baseStats;
    static int[][] currentStats = null;
    static int[][] savedTable = null;
    static final int[] statBonus;
    static final int[] bonusTable;
    static Image[] frameImages = null;
    static Image bannerImage = null;
    static Image[] effectImages = null;
    static Frame panelFrame = null;
    static Frame selectLoader = null;
    static Sprite selectSprite = null;
    static Frame versusFrame = null;
    static Sprite versusSprite = null;
    static Sprite backgroundSprite = null;
    static Sprite[] buttonSlots = null;
    static int fadeFrame = 0;
    static int fadeStep = 0;
    static byte[] settings = null;
    static final int[] rateTable;
    static int rate = 0;
    static int quarterRate = 0;
    static int[] paletteRamp = null;
    static int tickCount = 0;
    static String errorMsg = null;
    static String launchArg = null;
    static Image cachedImage = null;
    static int[] pixelBuffer = null;
    static byte[][] dataCache = null;
    static Image[][] imageCache = null;
    static int loadStep = 0;
    static int animFrame = 0;
    static int[] header = null;
    static int[] texturePixels = null;
    static Image[] digitImages = null;
    static Image[][] backdropImages = null;
    static byte layerCount = 0;
    static int layerSpan = 0;
    static int activeLayers = 0;
    static int layerMask = 0;
    static int[] posX = null;
    static int[] posY = null;
    static byte[] posTypes = null;
    static int targetIndex = 0;
    static int entityCount = 0;
    static boolean dataLoaded = false;
    static byte[] animCount = null;
    static short[][][] animKeys = null;
    static short[][] animData = null;
    static int[] shadeDeltas = null;
    static int[][] shadeColorIndex = null;
    static byte[] shadeFlags = null;
    static short[][] hitBoxes = null;
    static short[][] hurtBoxes = null;
    static short[] minX = null;
    static short[] minY = null;
    static short[] maxX = null;
    static short[] maxY = null;
    static short[] itemIds = null;
    static short[] enemyIds = null;
    static int[] enemySlots = null;
    static int[] itemSlotIds = null;
    static byte[] segmentTypes = null;
    static short[] hpValues = null;
    static short[] segmentValues = null;
    static int[] colors = null;
    static short[] colorStarts = null;
    static short[] colorEnds = null;
    static int[] camXTable = null;
    static int[] camYTable = null;
    static int[] rewardTable = null;
    static Sprite[] carSprites = null;
    static int[][] cacheIndex = null;
    static final int[][] gearTable;
    static final int[] topSpeeds;
    static final int[] accelerations;
    static final int[] gripTable;
    static final int[] brakeTable;
    static final int[] durabilityTable;
    static final int[] weightTable;
    static final int[] boostTable;
    static final int[] turnTable;
    static final int[] balanceTable;
    static final int[] burstTable;
    static final int[] rangeTable;
    static int[] colorPalette = null;
    static byte[] saveData = null;
    static int activeUnit = 0;
    static int sessionScore = 0;
    static byte resetMask = 0;
    static int menuTimer = 0;
    static DataInputStream input = null;

    private static void initEntity(int index, Sprite entity) {
        try {
            entity.resetState(0, 0, 0, 0);
            entity.topSpeed = topSpeeds[index] << 12;
            entity.acceleration = shiftFixed(accelerations[index], 8);

            for (int j = 0;j < 4;j++) {
                // Gear 0 uses the table value alone. Gears 1 to 3 add the bonus chosen by the
                // active unit's stat in column 3.
                int n = j == 0 ? gearTable[index][0] : gearTable[index][j] + statBonus[currentStats[activeUnit][3]];
                entity.gearLimits[j] = n << 11;
            }

            entity.speedSteps = new int[8];
            entity.speedSteps[0] = 0;
            for (int j = 0;j < 7;j++) {
                // Steps 50, 100, …, 350 are scaled by 10/36 in 12-bit fixed point. For example, 50
                // << 12 = 204800, times 10 divided by 36 gives 56888. The largest intermediate,
                // 14336000, fits in an int.
                entity.speedSteps[j + 1] = ((j + 1) * 50 << 12) * 10 / 36;
            }

            entity.stats = new short[12];
            entity.stats[0] = (short) (gripTable[index] * 10 << 0);
            entity.stats[1] = (short) (brakeTable[index] * 10 << 0);
            entity.stats[2] = (short) (durabilityTable[index] * 100);
            entity.durability = entity.stats[2];
            entity.stats[4] = (short) weightTable[index];
            entity.stats[5] = (short) boostTable[index];
            entity.stats[6] = (short) turnTable[index];
            entity.stats[7] = (short) balanceTable[index];
            entity.stats[8] = (short) burstTable[index];
            entity.stats[9] = (short) rangeTable[index];
            entity.stats[10] = 0;
            entity.stats[11] = 0;

            // rateTable is indexed by settings[3]. Any exception in this method is swallowed,
            // leaving every field after the failing line at its reset value.
            rate = rateTable[settings[3]];
            // Integer division, so rate 30 gives 7.
            quarterRate = rate / 4;

        } catch (Exception e) {
        }
    }

    private static void loadGameData(int levelId) {
        int currentAnim = 0;
        int currentPart = 0;
        int nextId = 0;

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

            layerCount = 3;
            layerMask = 3;
            // For example, header[8] = 30 gives 60 / 3 = 20.
            layerSpan = (header[8] * 2) / layerCount;
            activeLayers = 0;

            // Counts the set bits of layerMask below layerCount. Mask 3 gives 2.
            for (int i = 0;i < layerCount;i++) {
                if ((layerMask >> i & 1) == 1) {
                    activeLayers++;
                }
            }

            targetIndex = 0;
            targetIndex = ((targetIndex == 255) ? -1 : targetIndex);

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
                animCount = new byte[header[15]];
                animKeys = new short[header[15]][][];
                animData = new short[header[15]][];

                for (int i = 0;i < header[15];i++) {
                    byte count;
                    // count is a signed byte. animData[i] is allocated only when count is positive
                    // and otherwise stays null.
                    if ((count = input.readByte()) > 0) {
                        animData[i] = new short[count * 2];

                        for (int j = 0;j < animData[i].length;j++) {
                            animData[i][j] = input.readShort();
                        }
                    }

                    animCount[i] = input.readByte();
                    animKeys[i] = new short[animCount[i]][];

                    for (int j = 0;j < animCount[i];j++) {
                        byte keyType = input.readByte();

                        // Key type 0 reads three bytes, types 1 and 3 read four shorts, and type 2
                        // reads six. Any other type reads nothing and leaves the entry null, so
                        // the following reads start at that byte.
                        if (keyType == 0) {
                            animKeys[i][j] = new short[4];
                            animKeys[i][j][0] = (short) keyType;
                            animKeys[i][j][1] = (short) input.readByte();
                            animKeys[i][j][2] = (short) input.readByte();
                            animKeys[i][j][3] = (short) input.readByte();
                        } else if (keyType == 1) {
                            animKeys[i][j] = new short[5];
                            animKeys[i][j][0] = (short) keyType;
                            animKeys[i][j][1] = input.readShort();
                            animKeys[i][j][2] = input.readShort();
                            animKeys[i][j][3] = input.readShort();
                            animKeys[i][j][4] = input.readShort();
                        } else if (keyType == 2) {
                            animKeys[i][j] = new short[7];
                            animKeys[i][j][0] = (short) keyType;
                            animKeys[i][j][1] = input.readShort();
                            animKeys[i][j][2] = input.readShort();
                            animKeys[i][j][3] = input.readShort();
                            animKeys[i][j][4] = input.readShort();
                            animKeys[i][j][5] = input.readShort();
                            animKeys[i][j][6] = input.readShort();
                        } else if (keyType == 3) {
                            animKeys[i][j] = new short[5];
                            animKeys[i][j][0] = (short) keyType;
                            animKeys[i][j][1] = input.readShort();
                            animKeys[i][j][2] = input.readShort();
                            animKeys[i][j][3] = input.readShort();
                            animKeys[i][j][4] = input.readShort();
                        }
                    }
                }
            }

            if (header[16] > 0) {
                shadeDeltas = new int[header[15]];
                shadeFlags = new byte[header[15]];
                shadeColorIndex = new int[header[15]][2];
            }

            itemIds = new short[header[18]];
            entityCount = fontIndex;
            Sprite.depthTable = new int[entityCount + 1][];

            for (int i = 0;i < entityCount + 1;i++) {
                Sprite.depthTable[i] = new int[3];
            }

            for (int i = 0;i < entityCount + 1;i++) {
                // The first three rows use factor 30, the rest 20, scaled by scrollY / 128. For
                // example, scrollY 128 gives 30 and 20.
                Sprite.depthTable[i][1] = (((i < 3) ? 30 : 20) * scrollY) >> 7;
                Sprite.depthTable[i][0] = Sprite.depthTable[i][1];
                Sprite.depthTable[i][2] = i;
            }

            posX = new int[header[18]];
            posY = new int[header[18]];
            posTypes = new byte[header[18]];

            // The file stores each field as a full column (all X, then all Y, then all types), so
            // these loops must stay in this order.
            for (int i = 0;i < header[18];i++) {
                posX[i] = input.readShort();
            }
            for (int i = 0;i < header[18];i++) {
                posY[i] = input.readShort();
            }
            for (int i = 0;i < header[18];i++) {
                posTypes[i] = input.readByte();
            }

            enemyIds = new short[header[18]];
            hpValues = new short[header[18]];
            segmentValues = new short[header[18]];

            for (int i = 0;i < header[18];i++) {
                hpValues[i] = input.readShort();
            }

            segmentTypes = new byte[header[18]];

            for (int i = 0;i < header[18];i++) {
                segmentTypes[i] = input.readByte();
            }

            // The color block sits between segmentTypes and segmentValues in the stream, so it
            // must be read at this point even when empty.
            if (header[14] != 0) {
                colors = new int[header[14]];
                colorStarts = new short[header[14]];
                colorEnds = new short[header[14]];

                for (int i = 0;i < header[14];i++) {
                    colors[i] = 0xFF000000 | input.readByte() << 16 | input.readByte() & 0xFF00 | input.readByte() & 0xFF;
                    colorStarts[i] = input.readShort();
                    colorEnds[i] = input.readShort();
                }
            } else {
                colors = null;
                colorStarts = null;
                colorEnds = null;
            }

            for (int i = 0;i < header[18];i++) {
                segmentValues[i] = input.readShort();
            }

            for (int i = 0;i < header[18];i++) {
                enemyIds[i] = (short) input.readByte();
                itemIds[i] = input.readShort();

                // -1 means no enemy. If the id is absent and no -2 slot remains, it is not
                // registered.
                if (enemyIds[i] != -1) {
                    // register the id in the first free slot (-2) unless already present
                    for (int j = 0;j < enemySlots.length;j++) {
                        if (enemySlots[j] == enemyIds[i]) {
                            break;
                        } else if (enemySlots[j] == -2) {
                            enemySlots[j] = enemyIds[i];
                            break;
                        }
                    }
                }
            }

            minX = new short[header[18]];
            minY = new short[header[18]];
            maxX = new short[header[18]];
            maxY = new short[header[18]];

            for (int i = 0;i < header[18];i++) {
                minX[i] = (short) input.readByte();
                // The vertical range is widened by 250 on each side. For example, stored values
                // 1000 and 1000 become 750 and 1250. Results beyond the short range wrap.
                minY[i] = (short) (input.readShort() - 250);
                maxX[i] = (short) input.readByte();
                maxY[i] = (short) (input.readShort() + 250);

                // -1 means no item. Ids go into the first free -2 slot of itemSlotIds unless
                // already present, and are dropped when the table is full.
                if (minX[i] != -1) {
                    for (int k = 0;k < itemSlotIds.length;k++) {
                        if (itemSlotIds[k] == minX[i]) {
                            break;
                        } else if (itemSlotIds[k] == -2) {
                            itemSlotIds[k] = minX[i];
                            break;
                        }
                    }
                }

                if (maxX[i] != -1) {
                    for (int k = 0;k < itemSlotIds.length;k++) {
                        if (itemSlotIds[k] == maxX[i]) {
                            break;
                        } else if (itemSlotIds[k] == -2) {
                            itemSlotIds[k] = maxX[i];
                            break;
                        }
                    }
                }
            }

            imageCache = new Image[100 + header[20]][];
            cacheIndex = new int[100 + header[20]][];
            dataCache = new byte[100 + header[20]][];
            // Reached only when every read above succeeded.
            dataLoaded = true;
            fadeFrame = 0;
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
            // texturePixels must hold 64 × 22 = 1408 ints. Each source image is dropped once
            // copied, to free memory before the new images are made.
            digitImages[i].getRGB(texturePixels, 0, 64, 0, 0, 64, 22);
            digitImages[i] = null;
            System.gc();
            // height and maxAngle arrive as viewW and viewH, so images are built for widths 22,
            // 30, …, 598. That is 73 images, so each backdropImages row needs at least 73 slots
            // and pixelBuffer at least 598 ints.
            createShadeImages(texturePixels, backdropImages[i], height, maxAngle, colorPalette[2], colorPalette[3], header[5], header[6], header[4]);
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
    private static boolean loadTileSet(DataInputStream reader) {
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
    private static void capAnimLevels() {
        for (int j = 0; j < baseStats.length; j++) {
            for (int m = 1; m < 4; m++) {
                if (baseStats[j][m] + upgradeLevels[j] / 10 >= 6) {
                    currentStats[j][m] = 6;
                }
            }
        }
    }

    private static void loadSpriteSheet(int outIndex) {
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
    private static boolean advanceState() {
        System.gc();

        switch (loadStep) {
        case 1:
            releaseScene();
            persistRecord(true);
            animFrame = 0;
            sessionScore = 0;
            for (int i = 0; i < savedTable.length; i++) {
                // resetMask is a byte that gets sign-extended, so when its bit 7 is set, every row
                // from 7 upward is cleared, not only row 7.
                if ((resetMask & (1 << i)) != 0) {
                    savedTable[i][0] = 0;
                }
            }
            saveData[7] = 0;
            saveData[17] = 0;
            break;
        case 2:
            // Decrementing here cancels the increment below, so this step repeats for 12 calls.
            // animFrame is left at 12 afterwards.
            if (animFrame < 12) {
                loadStep--;
                animFrame++;
            }
            break;
        case 3:
            fillScreenBuffer(5);
            break;
        case 4:
            menuTimer = 0;
            break;
        case 5:
            capAnimLevels();
            releaseResources();
            break;
        case 6:
            loadSpriteSheet(2);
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
            animFrame = 0;
            break;
        case 9:
            // Repeats for 12 calls, then resets animFrame to 0 so step 10 waits the full 12 calls
            // as well.
            if (animFrame < 12) {
                loadStep--;
                animFrame++;
            } else {
                animFrame = 0;
            }
            break;
        case 10:
            if (animFrame < 12) {
                loadStep--;
                animFrame++;
            } else {
                animFrame = 0;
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
            bigSprite = new Frame();
            bigSprite.load("/OP");
            bigSprite.prepare(0, 0);
            dialogSprite = new Sprite(-1, 23, 0, bigSprite, true);
            handSprite = new Sprite(-1, 23, 14, bigSprite, true);
            new Sprite(-1, 23, 1, bigSprite, true);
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
            versusFrame = new Frame();
            versusFrame.load("/vs");
            versusFrame.prepare(0, 0);
            versusSprite = new Sprite(-1, -1, 38, 0, versusFrame, true);
            break;
        case 15:
            soundPlayerList = new Frame[4];
            unitSprites = new Sprite[4];
            for (int i = 0; i < unitSprites.length; i++) {
                soundPlayerList[i] = new Frame();
                soundPlayerList[i].load(new StringBuffer().append("/UC").append(i).toString());
                soundPlayerList[i].prepare(0, 0);
                unitSprites[i] = new Sprite(-1, -1, 32 + i, 0, soundPlayerList[i], true);
            }
            break;
        case 16:
            frameImages = new Image[12];
            try {
                openResource("/trsp");

                // Only slots 0 to 5 are filled here. A failure leaves the remaining slots null.
                for (int i = 0; i < 6; i++) {
                    byte[] tempBuffer = readResource(i);
                    frameImages[i] = Image.createImage(tempBuffer, 0, tempBuffer.length);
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
        if (null != effectLoader) {
            effectLoader.unload();
            effectLoader.data = null;
            effectLoader = null;
        }

        if (null != backgroundLoader) {
            backgroundLoader.unload();
            backgroundLoader.data = null;
            backgroundLoader = null;
        }

        if (null != panelFrame) {
            panelFrame.unload();
            panelFrame.data = null;
            panelFrame = null;
        }

        if (null != selectLoader) {
            selectLoader.unload();
            selectLoader.data = null;
            selectLoader = null;
        }

        if (null != bossSprite) {
            bossSprite = null;
        }

        if (null != closeButton) {
            closeButton = null;
        }

        if (null != hudSprite) {
            hudSprite = null;
        }

        if (null != backdrop) {
            backdrop = null;
        }

        if (null != markerSprite) {
            markerSprite = null;
        }

        // The sprite reference is kept. Only its frame data is dropped.
        if (null != backgroundSprite) {
            backgroundSprite.frame.data = null;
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

        // Every array here must be non-null. Entries beyond buttonSlots.length in the other arrays
        // are not cleared.
        for (int i = 0; i < buttonSlots.length; i++) {
            if (null != buttonSlots[i]) {
                buttonSlots[i] = null;
            }

            if (i < carSprites.length && null != carSprites[i]) {
                carSprites[i] = null;
            }

            if (i < itemSprites.length && null != itemSprites[i]) {
                itemSprites[i] = null;
            }

            if (i < bulletSprites.length && null != bulletSprites[i]) {
                bulletSprites[i] = null;
            }

            if (i < effectSprites.length && null != effectSprites[i]) {
                effectSprites[i] = null;
            }

            if (i < buttons.length && null != buttons[i]) {
                buttons[i] = null;
            }
        }
    }

    static void reset() {
        cachedImage = null;
        launchArg = null;
        unloadSound(0);
    }

    private static void stepPhase() {
        switch (loadStep) {
        case 1:
            freeCachedSets();
            break;
        case 28:
            // Stored before the state change. loadStep still advances afterwards.
            saveData[2] = (byte) carLevel;
            setState(44);
            break;
        default:
            break;
        }

        loadStep++;
    }

    private static void releaseTiles() {
        for (int i = 0; i < frameImages.length; i++) {
            if (frameImages[i] != null) {
                frameImages[i] = null;
            }
        }

        System.gc();
    }

    private static void releaseMenus() {
        // The sprite is released before its frame is unloaded.
        if (null != versusSprite) {
            versusSprite.release();
            versusSprite = null;
        }

        if (null != versusFrame) {
            versusFrame.unload();
            versusFrame = null;
        }
    }
}
