import static org.junit.Assert.*;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The title menu's exit, in a run of its own since it ends the MIDlet. */
@RunWith(MidletRunner.class)
public class ExitTest {
    @Test
    public void exitSavesTheGameAndEndsTheMidlet() {
        Game.start(Game.LEFT_SOFT);
        Game.toRace(1, 2);
        GameWorld.hero.coins = 42;
        Game.toTitle();
        // No save yet, so the later hasSave shows the exit wrote one.
        assertFalse(GameWorld.hasSave());
        // The host ends the JVM once the MIDlet is destroyed; keep this one for the checks.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed; only exit is refused.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Selects title entry 6 so FIRE takes the exit.
        ScreenManager.frameIndex = 6;
        try {
            Game.key(Game.FIRE);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse("the game loop ends", GameCanvas.running);
        assertTrue(GameWorld.hasSave());
        // Cleared so the 42 can only come back from the save.
        GameWorld.actors[2].coins = 0;
        GameWorld.loadGame();
        assertEquals(2, GameWorld.heroIndex);
        assertEquals(42, GameWorld.actors[2].coins);
    }
}
