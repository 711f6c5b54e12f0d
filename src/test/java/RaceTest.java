import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first story race, driven through the running game: the grid start, lap counting, ranking by
 * progress, an item box picked up and used, an obstacle hit, and the finish to the results and the hub.
 */
public class RaceTest {
    static Object player;

    @BeforeClass
    public static void start() throws Exception {
        Game.bootToMenu();
    }

    /** A field of a Sprite (or any object). */
    static Field of(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int num(Object o, String name) throws Exception {
        return of(o, name).getInt(o);
    }

    static boolean flag(String name) throws Exception {
        return of(player, name).getBoolean(player);
    }

    /** Waits until the player's int field reaches at least v. */
    static boolean waitFor(String name, int v, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(player, name) < v && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return num(player, name) >= v;
    }

    /**
     * Holds the throttle (again after a respawn, which clears the keys) and steers back to within
     * band of lateral target when pushed aside, as a player would.
     */
    static void drive(int target, int band) throws Exception {
        int l = num(player, "lateral") - target;
        Game.key("keyPressed", Game.UP);
        Game.key(l < -band ? "keyPressed" : "keyReleased", Game.RIGHT);
        Game.key(l > band ? "keyPressed" : "keyReleased", Game.LEFT);
    }

    static void letGoOfTheSteering() throws Exception {
        Game.key("keyReleased", Game.RIGHT);
        Game.key("keyReleased", Game.LEFT);
    }

    /**
     * Puts a track object (table part 0: obstacle; 1: left item) 12 segments ahead, on the line farthest from
     * the karts just ahead (any kart touching it takes it), and drives onto it, a new one each time the last is
     * passed, until done.
     */
    static void driveOnto(String ids, String lats, int id, Callable<Boolean> done) throws Exception {
        Object[] karts = (Object[]) Game.get("GameCanvas", "carSprites");
        int line = 0;
        int at = -1;
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            if (at < 0 || (num(player, "segment") - at + 200) % 200 < 100) {
                at = (num(player, "segment") + 12) % 200;
                int room = -1;
                for (int l = -450; l <= 450; l += 150) {
                    int near = 9999;
                    for (Object k : karts) {
                        if ((num(k, "segment") - num(player, "segment") + 200) % 200 < 15) {
                            near = Math.min(near, Math.abs(num(k, "lateral") - l));
                        }
                    }
                    if (near > room) {
                        room = near;
                        line = l;
                    }
                }
                ((short[]) Game.get("GameCanvas", ids))[at] = (short) id;
                ((short[]) Game.get("GameCanvas", lats))[at] = (short) line;
            }
            drive(line, 100);
            Thread.sleep(20);
        }
        letGoOfTheSteering();
    }

    @Test
    public void storyRaceFromGridToResults() throws Exception {
        Game.startRace();
        player = Game.get("GameCanvas", "playerKart");
        Object[] karts = (Object[]) Game.get("GameCanvas", "carSprites");
        int n = Game.field("GameCanvas", "opponentCount").getInt(null);
        assertEquals("the player starts behind the grid", 0, Game.field("GameCanvas", "playerRankIndex").getInt(null));

        int[] turns = (int[]) Game.get("GameCanvas", "segmentTurns");
        int[] straight = turns.clone();
        int[] depth = (int[]) Game.get("GameCanvas", "sliceDepths");
        Arrays.fill(turns, 32);
        Thread.sleep(300);
        assertTrue("in a bend the road ahead reaches less far", depth[7] - depth[0] < 7 * 1024);
        System.arraycopy(straight, 0, turns, 0, turns.length);

        int[] shown = (int[]) Game.get("GameCanvas", "messageAges");
        Arrays.fill(shown, 0);
        of(karts[0], "delay").setInt(karts[0], 0);
        Game.field("GameCanvas", "messageRacer").setInt(null, 0);
        Game.call("GameCanvas", "addMessage", 4);
        assertEquals("a wreck message about a kart back in the race has no text and stays hidden", 0, shown[0]);

        Game.field("GameCanvas", "raceLaps").setInt(null, 99); // laps enough for the checks below
        Game.key("keyPressed", Game.UP);
        assertTrue("crossing the line starts lap 1", waitFor("lap", 1, 10000));
        Thread.sleep(200);
        assertTrue("lap 1 start time taken", ((long[]) Game.get("GameCanvas", "lapStartTimes"))[1] != 0);

        long end = System.currentTimeMillis() + 60000;
        int behind = 0;
        int rank = -1;
        while (System.currentTimeMillis() < end) {
            drive(0, 300);
            behind = 0;
            for (int j = 0; j < n; j++) {
                behind += num(karts[j], "progress") < num(player, "progress") ? 1 : 0;
            }
            rank = Game.field("GameCanvas", "playerRankIndex").getInt(null);
            if (behind >= 3 && rank == behind) {
                break;
            }
            Thread.sleep(50);
        }
        letGoOfTheSteering();
        assertTrue("the player overtakes", behind >= 3);
        assertEquals("the rank card counts the karts with less progress", behind, rank);

        int[] bar = (int[]) Game.get("GameCanvas", "itemBar");
        driveOnto("firstItemIds", "firstItemLaterals", 8, () -> bar[0] != 0);
        assertTrue("an item box on the track is picked up into slot 0", bar[0] >= 8);
        int[] before = (int[]) bar.clone();
        Game.press(Game.DOWN);
        // The bar shifts left; a box picked up meanwhile can only fill a free slot.
        assertTrue("DOWN uses the item in slot 0",
                bar[0] == before[1] || before[1] == 0 && bar[0] != before[0]);

        end = System.currentTimeMillis() + 10000;
        while (num(player, "guard") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20); // a boost item also guards against hits for a while
        }
        driveOnto("enemyIds", "enemyLaterals", 0, () -> flag("spinning"));
        assertTrue("hitting an obstacle spins the kart", flag("spinning"));

        int gold = Game.field("GameCanvas", "playerGold").getInt(null);
        int[][] tracks = (int[][]) Game.get("GameCanvas", "maxUnlockedTrack");
        int track = tracks[1][0];
        int lap = num(player, "lap");
        Game.field("GameCanvas", "raceLaps").setInt(null, lap);
        for (int j = 0; j < n; j++) {
            of(karts[j], "lap").setInt(karts[j], -1);
        }
        of(player, "segment").setInt(player, 197);
        assertTrue("the next crossing ends the race", waitFor("lap", lap + 1, 10000));
        assertTrue("finished", flag("finished"));
        Game.key("keyReleased", Game.UP);
        assertTrue("results", Game.waitState(47, 30000));
        assertEquals("first place", 5, Game.field("GameCanvas", "playerRankIndex").getInt(null));
        assertTrue("race time", Game.field("GameCanvas", "lapTime").getLong(null) > 0);
        assertTrue("the prize is paid into the gold", Game.field("GameCanvas", "playerGold").getInt(null) > gold);
        Thread.sleep(500);
        Game.press(Game.OK);
        assertTrue("hub", Game.waitState(41, 10000));
        assertEquals("a win opens the next track", track + 1, tracks[1][0]);
    }
}
