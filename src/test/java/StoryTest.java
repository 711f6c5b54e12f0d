/*
 * Drives the running game through story mode on a first run, reading its static fields by name to
 * check each step. The game is booted to the menu once for the whole class, and the test methods
 * run in name order on that one shared game. The first test plays the tutorial race key by key.
 * The second starts from where the first left off: it skips the tutorial, chooses story mode again
 * and goes through track select to the pre-race dialogue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode on a first run: the tutorial race's steps, then, with the tutorial skipped, the pre-race dialogue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.bootToMenu();
    }

    /**
     * Reads the static tutorial step counter, so the reflective read takes null as its receiver.
     */
    static int step() throws Exception {
        return Game.field("GameCanvas", "tutorialStep").getInt(null);
    }

    @Test
    public void a_tutorialStepsWaitForTheirKeys() throws Exception {
        Game.choose(10, 0);
        assertTrue("a first run goes to the tutorial race", Game.waitState(38, 30000));
        Thread.sleep(1500);
        Game.press(Game.OK);
        assertTrue("the first step's popup after the countdown", Game.waitState(49, 30000));
        assertEquals(341, Game.field("GameCanvas", "hintTextRow").getInt(null));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitState(35, 3000));
        Thread.sleep(500);
        // Each later step is read right after its key press, with no wait in between.
        assertEquals("waits for LEFT", 1, step());
        Game.press(Game.LEFT);
        assertEquals("then for RIGHT", 2, step());
        Game.press(Game.RIGHT);
        assertEquals("then for DOWN", 3, step());
        Object player = Game.get("GameCanvas", "playerKart");
        RaceTest.of(player, "segment").setInt(player, 198); // just before the start line
        Game.press(Game.DOWN);
        assertEquals(4, step());
        // The kart is placed at segment 198 before DOWN, so a track object four segments ahead
        // lies past the start line, and index 2 must hold id 4.
        assertEquals("a track object 4 segments ahead, into the next lap", 4,
                ((short[]) Game.get("GameCanvas", "enemyIds"))[2]);
        assertEquals("the race goes on", 35, Game.state());
    }

    @Test
    public void b_storyRaceShowsItsDialogueUntilOk() throws Exception {
        Game.press(Game.RIGHT_SOFT); // skips the tutorial
        assertTrue(Game.waitState(12, 30000));
        // The skip must leave tutorialMode off before story mode is chosen again.
        assertFalse(Game.field("GameCanvas", "tutorialMode").getBoolean(null));
        Thread.sleep(1000);
        Game.choose(10, 0);
        assertTrue(Game.waitState(5, 3000));
        Game.press(Game.OK);
        assertTrue("track select", Game.waitState(34, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue("the dialogue", Game.waitState(4, 30000));
        // After a second with no key pressed, the state must still be the dialogue.
        Thread.sleep(1000);
        assertEquals("stays until OK", 4, Game.state());
        int event = Game.field("GameCanvas", "eventCursor").getInt(null);
        // The current event must have type 1 and a portrait index of zero or more.
        assertTrue("a line with a portrait", ((byte[]) Game.get("GameCanvas", "eventTypes"))[event] == 1
                && ((byte[]) Game.get("GameCanvas", "eventPortraits"))[event] >= 0);
        Game.press(Game.OK);
        assertTrue("then the race intro", Game.waitState(38, 3000));
    }
}
