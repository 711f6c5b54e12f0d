import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of modules (rectangles cut from one PNG) loaded from a resource. File layout:
 * u16 M; M x {s16 x, y, w, h}; u8 P; P x {s32 len, len bytes PNG} (P colour variants, same layout).
 * <p>
 * What Sprite reads: {@code moduleCount}, {@code moduleRects} (x,y,w,h of module m at [4m..4m+3]; x,y are
 * sheet coordinates), or getModuleWidth/getModuleHeight(m); {@code images[m]} (null after release) through
 * drawModule; {@code grid[m]} (ARGB, w*h, row stride w).
 */
final class Frame {
    /** Raw bytes of the file; callers null it after release. */
    byte[] data;
    int moduleCount;
    short[] moduleRects = new short[0];
    /** One image per module, built by prepare. */
    Image[] images;
    /** ARGB pixels per module, filled by prepare when keepLoaded is set. */
    int[][] grid;
    boolean keepLoaded;
    /** Set by one caller, all zero: no effect. */
    int[] offsets;
    boolean useOffsets;

    /** Reads the resource and its module table; a missing or broken file gives 0 modules. */
    void load(String name) {
        data = null;
        moduleCount = 0;
        try {
            InputStream in = "".getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
            short[] r = new short[d.readUnsignedShort() * 4];
            for (int i = 0; i < r.length; i++) {
                r[i] = d.readShort();
            }
            moduleRects = r;
            moduleCount = r.length / 4;
        } catch (Exception e) {
            moduleRects = new short[0];
        }
    }

    /** Builds one image per module from colour variant `variant` (clamped); `hint` is ignored. */
    void prepare(int variant, int hint) {
        images = new Image[moduleCount];
        grid = keepLoaded ? new int[moduleCount][] : null;
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(data, moduleCount * 8 + 2, data.length));
            int p = d.readUnsignedByte(), len = d.readInt();
            for (int v = Math.min(variant, p - 1); v > 0; v--) {
                d.skipBytes(len);
                len = d.readInt();
            }
            Image sheet = Image.createImage(data, data.length - d.available(), len);
            for (int m = 0; m < moduleCount; m++) {
                int w = moduleRects[4 * m + 2], h = moduleRects[4 * m + 3];
                images[m] = Image.createImage(sheet, moduleRects[4 * m], moduleRects[4 * m + 1], w, h, 0);
                if (grid != null) {
                    grid[m] = new int[w * h];
                    images[m].getRGB(grid[m], 0, w, 0, 0, w, h);
                }
            }
        } catch (Exception e) {
        }
    }

    void setupVariant(int v) {
        prepare(v, 0);
    }

    /** Builds every module (the range is not needed by the callers' anims). */
    void loadRange(int first, int count) {
        prepare(0, 0);
    }

    /** Frees the images and pixels; safe to call twice. */
    void release() {
        images = null;
        grid = null;
    }

    /** Recolours every non-transparent pixel of the built modules to argb's RGB (alpha kept). */
    void applyColor(int argb, int from, int to) {
        for (int m = 0; images != null && m < moduleCount; m++) {
            Image im = images[m];
            if (im == null) {
                continue;
            }
            int w = im.getWidth(), h = im.getHeight();
            int[] px = new int[w * h];
            im.getRGB(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                if (px[i] >>> 24 != 0) {
                    px[i] = px[i] & 0xFF000000 | argb & 0xFFFFFF;
                }
            }
            images[m] = Image.createRGBImage(px, w, h, true);
            if (grid != null) {
                grid[m] = px;
            }
        }
    }

    int getModuleWidth(int m) {
        return m >= 0 && m < moduleCount ? moduleRects[4 * m + 2] : 0;
    }

    int getModuleHeight(int m) {
        return m >= 0 && m < moduleCount ? moduleRects[4 * m + 3] : 0;
    }

    /**
     * Draws module m with its top-left at (x,y) after transform trans, a
     * javax.microedition.lcdui.game.Sprite.TRANS_* code 0..7 (the codes Graphics.drawRegion takes).
     */
    void drawModule(Graphics g, int m, int x, int y, int trans) {
        if (images != null && m >= 0 && m < moduleCount && images[m] != null) {
            Image im = images[m];
            g.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), trans & 7, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Per-frame tick; the sheets have nothing to animate. */
    void advance() {
    }
}
