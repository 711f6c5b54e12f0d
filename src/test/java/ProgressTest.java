/*
 * Boots to the logo, then calls persistRecord by reflection: true writes progress to the record
 * store and false reads it back into the game's static fields, each returning a Boolean. The first
 * test writes distinct values, saves, clears the fields and loads, so every restored value must
 * come from the store. The second test deletes the "KART5" store and checks that a load reports
 * false and changes nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress kept in the RecordStore through persistRecord. */
public class ProgressTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.boot();
        assertTrue(Game.waitState(2, 20000));
    }

    static Object save(boolean save) throws Exception {
        return Game.call("GameCanvas", "persistRecord", save);
    }

    @Test
    public void progressSurvivesASaveAndALoad() throws Exception {
        Field gold = Game.field("GameCanvas", "playerGold");
        Field units = Game.field("GameCanvas", "unlockedRacers");
        int[][] tracks = (int[][]) Game.get("GameCanvas", "maxUnlockedTrack");
        int[] upgrades = (int[]) Game.get("GameCanvas", "upgradeLevels");
        gold.setInt(null, 1234);
        // 0x107 has bit 8 set, so a save that kept only the low byte would load 0x07.
        units.setShort(null, (short) 0x107);
        tracks[1][0] = 5;
        upgrades[2] = 20;
        byte[] slots = (byte[]) Game.get("GameCanvas", "levelProgress");
        // Every slot is set to 9 so each restored byte can be told from the cleared 0.
        Arrays.fill(slots, (byte) 9);
        Field owned = Game.field("GameCanvas", "ownedRacers");
        owned.setByte(null, (byte) 5);
        assertEquals(Boolean.TRUE, save(true));
        gold.setInt(null, 0);
        units.setShort(null, (short) 0);
        tracks[1][0] = 0;
        upgrades[2] = 0;
        Arrays.fill(slots, (byte) 0);
        owned.setByte(null, (byte) 1);
        // Every field is cleared before the load, so the checks below pass only if the stored
        // record is read back.
        assertEquals(Boolean.TRUE, save(false));
        assertEquals(1234, gold.getInt(null));
        assertEquals("racers unlocked, those of the later stages too", 0x107, units.getShort(null));
        assertEquals("unlocked track", 5, tracks[1][0]);
        assertEquals("upgrade level", 20, upgrades[2]);
        assertEquals("racers bought", 5, owned.getByte(null));
        assertArrayEquals("slots, apart from the track and upgrade bytes", new byte[] {9, 9, 9, 9, 9, 9}, slots);
    }

    @Test
    public void anEmptyStoreLoadsNothingAndKeepsTheDefaults() throws Exception {
        RecordStore.deleteRecordStore("KART5");
        Field gold = Game.field("GameCanvas", "playerGold");
        // 77 is set just before the load, so it still reading 77 afterwards shows that a failed
        // load keeps the values already there.
        gold.setInt(null, 77);
        assertFalse(((Boolean) save(false)).booleanValue());
        assertEquals(77, gold.getInt(null));
    }
}
