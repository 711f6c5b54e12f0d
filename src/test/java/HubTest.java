/*
 * Takes a freshly booted game from the main menu through a race into the post-race hub and tries
 * each hub choice on menuChoices[14]: 0 opens the upgrade shop, 1 racer select and 2 the way back
 * to the menu. The test writes the game's static fields by reflection to set the gold, open the
 * story's last track and price the second racer, so the expected gold, levels and ownership follow
 * from those writes alone. quitRaceToHub is the route from a race to the hub and is used twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The post-race hub: the upgrade shop, racer select and the way back to the main menu. */
public class HubTest {
    /** Leaves a race from the pause menu, then passes the results to the hub. */
    static void quitRaceToHub() throws Exception {
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitState(28, 3000));
        // Choice 4 of the pause menu leads to a yes/no box (state 29) confirmed through
        // menuChoices[13].
        Game.choose(12, 4);
        assertTrue(Game.waitState(29, 3000));
        Game.yes(13);
        assertTrue("results", Game.waitState(47, 10000));
        Thread.sleep(1000);
        Game.press(Game.OK);
        assertTrue("hub", Game.waitState(41, 3000));
    }

    @Test
    public void hubOpensTheShopsAndGoesBackToTheMenu() throws Exception {
        Game.bootToMenu();
        Game.startRace();
        quitRaceToHub();
        Game.choose(14, 0);
        assertTrue("upgrade shop", Game.waitState(42, 3000));
        Game.field("GameCanvas", "playerGold").setInt(null, 1000);
        int[] levels = (int[]) Game.get("GameCanvas", "upgradeLevels");
        int level = levels[0];
        Game.press(Game.OK);
        Game.press(Game.OK);
        // Gold was set to 1000, so 900 fixes the upgrade's price at 100. levels is the game's own
        // array, so levels[0] shows the rise of 10 without a second read.
        assertEquals("the upgrade is paid for", 900, Game.field("GameCanvas", "playerGold").getInt(null));
        assertEquals("and raises the racer's level", level + 10, levels[0]);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(41, 3000));
        Game.choose(14, 1);
        assertTrue("racer select", Game.waitState(55, 3000));
        Game.press(Game.OK);
        assertTrue("an owned racer goes on to the track select", Game.waitState(54, 3000));
        Game.press(Game.OK);
        assertTrue("the race loads", Game.waitState(26, 3000));
        Game.intoRace();
        quitRaceToHub();
        ((int[][]) Game.get("GameCanvas", "maxUnlockedTrack"))[1][0] = 3; // the story's last track is open
        // Writing 3 to the story's track entry in the hub makes it show a notice (state 53).
        assertTrue("the hub says so once", Game.waitState(53, 3000));
        Game.press(Game.LEFT_SOFT);
        Thread.sleep(1000);
        // A second after the notice is dismissed the hub is still at 41, so the notice does not
        // come back.
        assertEquals("and then lets the player on", 41, Game.state());
        Game.choose(14, 1);
        assertTrue(Game.waitState(55, 3000));
        Field gold = Game.field("GameCanvas", "playerGold");
        int[][] prices = (int[][]) Game.get("GameCanvas", "racerPrices");
        // One gold short of the second racer's price, so choosing it gives the notice instead of
        // the buy prompt.
        gold.setInt(null, prices[1][0] - 1);
        Game.choose(17, 1);
        assertTrue("too little gold for the second racer", Game.waitState(53, 3000));
        Game.press(Game.OK);
        assertTrue(Game.waitState(55, 3000));
        // The price plus 500, so a completed buy leaves exactly 500.
        gold.setInt(null, prices[1][0] + 500);
        Game.press(Game.OK);
        assertTrue("the buy prompt", Game.waitState(53, 3000));
        // Right moves the prompt to yes only when buyAnswerYes is false, so OK always confirms the
        // buy.
        if (!Game.field("GameCanvas", "buyAnswerYes").getBoolean(null)) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.OK);
        assertEquals("the racer is paid for", 500, gold.getInt(null));
        // An owned racer's price entry reads 0.
        assertEquals("and owned", 0, prices[1][0]);
        assertEquals(3, Game.field("GameCanvas", "ownedRacers").getByte(null));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(41, 3000));
        Game.choose(14, 2);
        assertTrue("back to the menu?", Game.waitState(60, 3000));
        Game.yes(13);
        assertTrue("main menu", Game.waitState(12, 30000));
    }
}
