/*
 * Checks the map and hero choosers and the purchase check in the game already running under
 * MidletRunner, so each test starts wherever the one before left it. The @Before step brings the
 * game back to the map screen (screen state 7), and the name prefixes fix the order from a to g.
 * Helpers reach the hero screen (state 8) from the map, or jump straight to it through
 * Game.toScene. SendScreen.paid is raised only around the FIRE press that should pass the check.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The map screen, the hero screen and the purchase check before a race. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapHeroTest {
    @Before
    public void onMapScreen() {
        // Game.start presses the right soft key only while the splash still waits at the sound
        // prompt; once the game is past it, the call only settles.
        Game.start(Game.RIGHT_SOFT);
        // Already on the map screen of the menus canvas, nothing is done; otherwise the title
        // menu's entry 0, new game, leads there.
        if (GameCanvas.getState() != 1 || ScreenManager.state[0][0] != 7) {
            Game.toTitle();
            ScreenManager.frameIndex = 0;
            Game.key(Game.FIRE);
            Game.settle();
        }
    }

    @Test
    public void a_soundPromptRightSoftKeyTurnsMusicOff() {
        // Holds when this class's start answered the sound prompt, since the right soft key turns
        // music off.
        assertFalse(MidiPlayer.musicEnabled);
        assertTrue(ScreenManager.soundChecked[1] || !MidiPlayer.musicEnabled);
    }

    @Test
    public void b_mapChoiceWrapsAndGoesOnToHeroScreen() {
        ScreenManager.mapSprite.head = 0;
        Game.key(Game.LEFT);
        // There are five maps: wrap takes 0 - 1 to 4, and three right presses then go 4, 0, 1, 2.
        assertEquals("left from the first map wraps", 4, ScreenManager.mapSprite.head);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        assertEquals(2, ScreenManager.mapSprite.head);
        Game.waitUntil("the chosen map's marker", new Game.Cond() {
            public boolean ok() {
                // The marker in image slot 9 is named one-based (head 2 gives map3) and may not be
                // there yet when the head moves, so FIRE waits for it.
                return "map3".equals(ImageCache.imageNames[9]) && ImageCache.images[9] != null;
            }
        });
        Game.key(Game.FIRE);
        Game.settle();
        assertEquals(8, ScreenManager.state[0][0]);
        assertEquals("bg2", ImageCache.imageNames[ImageCache.background]);
        assertNotNull(ImageCache.images[ImageCache.background]);
    }

    @Test
    public void c_heroChoiceReloadsItsDescription() {
        toHeroScreen();
        int hero = ScreenManager.playerSprite.head;
        Game.key(Game.RIGHT);
        // Four heroes, with one-based description files: head 3 moves on to 0 and reads
        // prot_1.txt, wrapped at 100 pixels.
        int next = (hero + 1) % 4;
        assertEquals(next, ScreenManager.playerSprite.head);
        assertEquals(Game.firstLine("/text/prot_" + (next + 1) + ".txt", 100), ScrollMenu.items[0]);
    }

    @Test
    public void d_backKeysReturnToMapThenTitle() {
        toHeroScreen();
        Game.key(Game.RIGHT_SOFT);
        Game.settle();
        assertEquals(7, ScreenManager.state[0][0]);
        Game.key(Game.RIGHT_SOFT);
        Game.settle();
        assertEquals(-1, ScreenManager.state[0][0]);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void e_unpaidCheckKeepsTheRaceFromStarting() {
        toHeroScreen();
        Game.key(Game.FIRE);
        // Ten frames give any started transition time to show; state -1 means none began.
        Game.frames(10);
        assertEquals(-1, SceneTransition.state);
        assertEquals(1, GameCanvas.getState());
        assertEquals(8, ScreenManager.state[0][0]);
    }

    @Test
    public void f_paidRaceLoadsWithChosenMapAndHero() {
        Game.toRace(3, 1);
        assertEquals(2, GameCanvas.getState());
        assertEquals(3, GameWorld.mapId);
        assertEquals(180, GameWorld.mapCols);
        assertEquals(1, GameWorld.heroIndex);
        assertEquals(1, GameWorld.hero.kind);
        assertSame(GameWorld.hero, GameWorld.actors[1]);
    }

    /** After a race with one hero, choosing another asks whether to replace the saved runner. */
    @Test
    public void g_replaceDialogLeftSoftKeyRebuildsRightSoftKeyKeeps() {
        Game.toRace(0, 0);
        Player2 other = GameWorld.actors[2];
        other.coins = 55;
        toHeroScreenChoosing(2);
        // After a race, choosing another hero opens a dialog instead of starting a transition.
        assertTrue(GameWorld.switchPending);
        assertEquals(-1, SceneTransition.state);
        Game.key(Game.RIGHT_SOFT);
        Game.settle();
        assertEquals(2, GameCanvas.getState());
        // The right soft key keeps the saved runner object, 55 coins included.
        assertSame("kept", other, GameWorld.hero);
        assertEquals(55, GameWorld.hero.coins);

        toHeroScreenChoosing(3);
        other = GameWorld.actors[3];
        other.coins = 55;
        Game.key(Game.LEFT_SOFT);
        Game.settle();
        assertEquals(2, GameCanvas.getState());
        assertNotSame("rebuilt", other, GameWorld.hero);
        assertEquals(3, GameWorld.hero.kind);
        // The left soft key puts a new runner in place, and a new runner starts with 10 coins.
        assertEquals(10, GameWorld.hero.coins);
    }

    private static void toHeroScreenChoosing(int hero) {
        // Straight to the hero screen: scene 3, with canvas state 1 and screen state 8.
        Game.toScene(3, 1, 8);
        for (int i = 0; i < 4 && ScreenManager.playerSprite.head != hero; i++) {
            Game.key(Game.RIGHT);
        }
        assertEquals("state " + GameCanvas.getState() + "/" + ScreenManager.state[0][0] + " pending " + GameWorld.switchPending,
            hero, ScreenManager.playerSprite.head);
        SendScreen.paid = true;
        Game.key(Game.FIRE);
        SendScreen.paid = false;
    }

    private static void toHeroScreen() {
        Game.key(Game.FIRE);
        Game.settle();
        assertEquals(8, ScreenManager.state[0][0]);
    }
}
