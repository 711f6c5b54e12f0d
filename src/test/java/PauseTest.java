/*
 * Tests the host pausing the MIDlet and the in-race pause menu. NAME_ASCENDING makes the four
 * tests one sequence on a single game booted in a_: a_ ends on the main menu, b_ starts a race
 * from it, c_ leaves the pause menu open and d_ restarts the race from that menu.
 * hostPauseAndResume calls pauseApp and then startApp through MicroEmulator's MIDletAccess. On
 * resume, MidletBase.startApp shows the 1000 ms splash again, which the 5000 ms waits leave room
 * for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pausing the MIDlet, and the in-race pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static void hostPauseAndResume() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        Thread.sleep(500);
        access.startApp();
        Thread.sleep(500);
    }

    @Test
    public void a_hostPauseInAMenuComesBackToTheSameScreen() throws Exception {
        Game.bootToMenu();
        MenuTest.open(3);
        assertTrue(Game.waitState(14, 3000));
        hostPauseAndResume();
        // After a resume the game waits at state 52 until the centre key is pressed.
        assertTrue("press centre to return", Game.waitState(52, 5000));
        Game.press(Game.OK);
        assertTrue("the same screen again", Game.waitState(14, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(12, 3000));
    }

    @Test
    public void b_pauseMenuResumesWithoutCountingThePause() throws Exception {
        Game.startRace();
        // UP is held for 4 s so the kart crosses the line and the race clock is running.
        Game.key("keyPressed", Game.UP);
        Thread.sleep(4000);
        Game.key("keyReleased", Game.UP);
        Game.press(Game.LEFT_SOFT);
        assertTrue("pause menu", Game.waitState(28, 3000));
        long before = Game.field("GameCanvas", "lapTime").getLong(null);
        assertTrue("the clock runs once the line is crossed", before > 0);
        // The game stays paused for 3 s. If the pause counted, lapTime would grow by at least
        // 3000, so growth under 2000 shows the pause was left out.
        Thread.sleep(3000);
        Game.press(Game.OK);
        assertTrue("resumed", Game.waitState(35, 3000));
        Thread.sleep(200);
        long after = Game.field("GameCanvas", "lapTime").getLong(null);
        assertTrue("the race clock left out the pause: " + before + " -> " + after, after - before < 2000);
    }

    @Test
    public void c_hostPauseInTheRaceOpensThePauseMenu() throws Exception {
        hostPauseAndResume();
        assertTrue(Game.waitState(28, 5000));
    }

    @Test
    public void d_pauseMenuRestartsTheRace() throws Exception {
        // Choice 1 of the pause menu is restart; its yes/no box is confirmed through
        // menuChoices[13].
        Game.choose(12, 1);
        assertTrue("confirm", Game.waitState(29, 3000));
        Game.yes(13);
        assertTrue("restart loads the race again", Game.waitState(26, 3000));
        assertEquals(26, Game.state());
    }
}
