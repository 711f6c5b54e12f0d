/*
 * Runs one booted game through its start screens into the main menu, re-reads a resource section,
 * then exits. The single @BeforeClass boot serves all three tests, and NAME_ASCENDING runs a_, ab_
 * and b_ in that order, so each test starts where the last stopped: ab_ relies on the game a_
 * brought up, and b_ ends the MIDlet, so it must come last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boot path: splash, progress load, logo and sound prompt, loading bar, main menu; and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.boot();
    }

    @Test
    public void a_bootReachesTheMainMenuAfterTheLogoAction() throws Exception {
        assertTrue("logo and sound prompt", Game.waitState(2, 20000));
        // Right soft answers the sound prompt with off, as Game.bootToMenu does.
        Game.press(Game.RIGHT_SOFT);
        assertTrue("the loading bar follows once the logo's action ends", Game.waitState(8, 20000));
        assertTrue("main menu", Game.waitState(12, 30000));
    }

    @Test
    public void ab_aSectionBehindTheStreamReadsAsFromTheStart() throws Exception {
        Thread.sleep(2000);
        Game.call("GameCanvas", "openResource", "/trsp");
        byte[] first = (byte[]) Game.call("GameCanvas", "readResource", 0);
        // Reading section 1 moves the stream past section 0, so the second read of section 0 must
        // go back to the start.
        Game.call("GameCanvas", "readResource", 1);
        byte[] again = (byte[]) Game.call("GameCanvas", "readResource", 0);
        Game.call("GameCanvas", "closeResource");
        assertArrayEquals("section 0 read again after section 1", first, again);
    }

    @Test
    public void b_exitAsksThenEndsTheMidlet() throws Exception {
        Thread.sleep(2000);
        // Option 6 is exit on the menu wheel.
        MenuTest.open(6);
        assertTrue("exit yes/no", Game.waitState(13, 3000));
        Game.yes(9);
        assertTrue("goodbye screen", Game.waitState(21, 5000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue("the loop ends", Game.waitState(-1, 3000));
    }
}
