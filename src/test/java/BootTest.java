import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The boot path: splash, progress load, logo and sound prompt, loading bar, main menu. */
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.boot();
    }

    @Test
    public void bootReachesTheMainMenuAfterTheLogoAction() throws Exception {
        assertTrue("logo and sound prompt", Game.waitState(2, 20000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue("the loading bar follows once the logo's action ends", Game.waitState(8, 20000));
        assertTrue("main menu", Game.waitState(12, 30000));
    }
}
