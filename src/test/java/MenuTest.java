/*
 * Boots once to the main menu and checks each option's screen from there. Every test ends back on
 * the menu (state 12), so the next test, in whichever order JUnit runs them, starts from it. open
 * steps the wheel on menuChoices[10] through Game.choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's options: each screen opens and its back key returns to the menu. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.bootToMenu();
    }

    /** Moves the menu wheel to option n (0 story .. 6 exit) and confirms it. */
    static void open(int n) throws Exception {
        Game.choose(10, n);
    }

    @Test
    public void eachOptionOpensItsScreenAndBackReturns() throws Exception {
        // Screens pair by index with the options opened below: i = 1 opens option 3 and waits for
        // state 14.
        int[] screens = {3, 14, 16};
        for (int i = 0; i < screens.length; i++) {
            open(new int[] {2, 3, 5}[i]);
            assertTrue("option screen " + screens[i], Game.waitState(screens[i], 3000));
            Game.press(Game.RIGHT_SOFT);
            assertTrue("back from " + screens[i], Game.waitState(12, 3000));
        }
    }

    @Test
    public void helpTurnsItsPagesAndGoesBackToTheMenu() throws Exception {
        open(4);
        assertTrue(Game.waitState(15, 3000));
        // The page is read before OK, so the check holds from whichever page help opens on.
        int page = Game.field("GameCanvas", "infoPage").getInt(null);
        Game.press(Game.OK);
        assertEquals(page + 1, Game.field("GameCanvas", "infoPage").getInt(null));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(12, 3000));
    }

    @Test
    public void theLockedSecondModeShowsItsNoticeAndTheMenuComesBack() throws Exception {
        open(1);
        assertTrue("locked notice", Game.waitState(53, 3000));
        Game.press(Game.OK);
        assertTrue(Game.waitState(12, 3000));
        // The state is checked again after 300 ms, so the menu must stay at 12, not just pass
        // through it.
        Thread.sleep(300);
        assertEquals("the menu keeps drawing its backdrop", 12, Game.state());
        assertTrue(Game.get("GameCanvas", "menuImage") != null);
    }

    @Test
    public void soundOffStartsNoPlayer() throws Exception {
        open(3);
        assertTrue(Game.waitState(14, 3000));
        // Right steps menuChoices[11] until it reads 1, which the check below expects as
        // muteSetting 1, sound off.
        while (((byte[]) Game.get("GameCanvas", "menuChoices"))[11] != 1) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.OK);
        assertTrue(Game.waitState(12, 3000));
        assertEquals("sound setting off", 1, Game.field("GameCanvas", "muteSetting").getInt(null));
        // Music is stopped and musicPlayer cleared first, so a player found afterwards could only
        // come from the playMidi call below.
        Game.call("GameCanvas", "stopMusic");
        Game.field("GameCanvas", "musicPlayer").set(null, null);
        Game.call("GameCanvas", "playMidi", 0, -1);
        assertNull("no music player started", Game.get("GameCanvas", "musicPlayer"));
    }
}
