/*
 * Shared drawing constants: a small system font, the row height and wide-glyph width measured from
 * it, and fixed screen coordinates and label values. Interface fields are implicitly static and
 * final. The dataReady field makes the interface's initialization run Tables.initialize.
 */
import javax.microedition.lcdui.Font;

interface GameHandler {
    Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * Adds one pixel of spacing, so a font 12 pixels high gives rows 13 pixels apart.
     */
    int LINE_HEIGHT = GameHandler.font.getHeight() + 1;
    /**
     * Measured from a single full-width character in the small font.
     */
    int wideCharWidth = GameHandler.font.stringWidth("\u5bbd");

    int[][] slotPositions = new int[][] {
        {240, 72},
        {252, 140},
        {300, 186},
        {300, 20},
    };
    int[] stageLabels = new int[] { 144, 140, 160, 164, 154, 150 };
    /**
     * Paired by index with STAT_BAR_X, so entry 0 is the point (161, 115).
     */
    int[] STAT_BAR_Y = new int[] { 115, 130, 215 };
    int[] STAT_BAR_X = new int[] { 161, 180, 180 };

    /**
     * Set once when the interface is initialized; Tables.initialize returns true, so this is
     * always true.
     */
    boolean dataReady = Tables.initialize();

    /** Holds initialize, since the emulator's class loader cannot call a static interface method. */
    final class Tables {
    // Builds local offset and color tables; always returns true.
    static boolean initialize() {
        long[] dataTable = new long[] {
            0L, 455L, 1286L, 1972L, 4219L, 4330L, 5081L, 5192L, 7543L, 7654L,
            9293L, 9404L, 9515L, 9626L, 9741L, 18479L, 22074L, 24815L, 29879L, 31024L,
            35306L, 37947L, 38427L, 44935L, 50377L, 52637L, 53657L, 53753L, 53805L, 53837L,
            53869L, 53945L, 53997L, 54077L, 54189L, 54317L, 54397L, 54509L, 54540L, 54589L,
            54625L, 54661L, 54697L, 54733L, 54769L, 54805L,
        };

        int[] paletteTable = new int[] {
            9367035, 6048413, 5815690, 12008019, 9367035, 9367035, 9367035,
        };
        return true;
    }
    }
}
