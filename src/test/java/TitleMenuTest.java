/*
 * JUnit tests that drive the game from launch to the title menu and through each menu entry, using
 * Game helpers to press keys, run frames and wait on conditions. The tests run in name order and
 * share static game state, so each one starts where the last left off. The @Before method returns
 * to the title menu, the wheel of entries whose current position is ScreenManager.frameIndex, when
 * a test ends elsewhere. Entries are chosen by setting frameIndex and pressing FIRE: 0 opens the
 * map, 1 continues, 2 does nothing, 3 opens help, 4 opens sound and 5 opens about.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** From the start to the title menu, and the title menu's entries. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    @Before
    public void onTitleMenu() {
        // Answers the sound prompt with the left soft key, which a_ shows leaves music on.
        Game.start(Game.LEFT_SOFT);
        // Canvas state 1 with state[0][0] at -1 is the title menu; a sub-page, or the map screen
        // after j_, is sent back through toTitle.
        if (GameCanvas.getState() != 1 || ScreenManager.state[0][0] != -1) {
            Game.toTitle();
        }
    }

    @Test
    public void a_soundPromptLeftSoftKeyLeadsToTitleMenuWithMusic() {
        assertTrue(MidiPlayer.musicEnabled);
        assertEquals(1, GameCanvas.getState());
        assertEquals(-1, ScreenManager.state[0][0]);
        assertNotNull("title images loaded", ImageCache.images[ImageCache.intro]);
        assertNotNull(ImageCache.images[ImageCache.none_record]);
    }

    @Test
    public void b_firstKeyOnlyHidesThePrompt() {
        assertTrue(ScreenManager.showSplash);
        Game.key(Game.FIRE);
        assertFalse(ScreenManager.showSplash);
        // Running frames shows the FIRE was not kept as a selection: no transition starts and the
        // wheel stays on entry 0.
        Game.frames(5);
        assertEquals("no entry taken", -1, SceneTransition.state);
        assertEquals(0, ScreenManager.frameIndex);
    }

    /** Held left from entry 0 the wheel wraps to 6; released, it coasts to rest on a whole entry. */
    @Test
    public void c_wheelTurnsWrapsAndCoastsToAnEntry() {
        ScreenManager.frameIndex = 0;
        GameCanvas.instance.keyPressed(Game.LEFT);
        Game.waitUntil("the wheel leaves entry 0", new Game.Cond() {
            public boolean ok() { return ScreenManager.frameIndex != 0; }
        });
        // Turning left from entry 0 wraps to 6, the last entry.
        assertEquals(6, ScreenManager.frameIndex);
        GameCanvas.instance.keyReleased(Game.LEFT);
        waitForRest();
        int rest = ScreenManager.frameIndex;
        // Coasting may stop on the held entry or one further left.
        assertTrue(rest == 6 || rest == 5);

        // Resets to 6 to check the other wrap, where right from 6 reaches 0.
        ScreenManager.frameIndex = 6;
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitUntil("the wheel leaves entry 6", new Game.Cond() {
            public boolean ok() { return ScreenManager.frameIndex != 6; }
        });
        assertEquals(0, ScreenManager.frameIndex);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        waitForRest();
    }

    /**
     * Samples the wheel every 25 frames and returns when two samples match. A wheel taking more
     * than 25 frames between entries would end the wait early.
     */
    private static void waitForRest() {
        int last;
        do {
            last = ScreenManager.frameIndex;
            Game.frames(25);
        } while (last != ScreenManager.frameIndex);
    }

    @Test
    public void d_entryTwoDoesNothing() {
        ScreenManager.frameIndex = 2;
        Game.key(Game.FIRE);
        Game.frames(5);
        assertEquals(-1, SceneTransition.state);
        assertEquals(-1, ScreenManager.state[0][0]);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void e_continueWithoutSaveShowsDialogThatTheNextKeyCloses() {
        // The dialog case needs no save to exist.
        assertFalse(GameWorld.hasSave());
        ScreenManager.frameIndex = 1;
        Game.key(Game.FIRE);
        Game.frames(2);
        assertEquals(-1, SceneTransition.state);
        // The dialog is detected by screen point (120, 160) matching the colour of the no-record
        // image.
        int dialog = Game.colour(ImageCache.none_record);
        assertEquals(dialog, Game.pixel(120, 160));
        Game.key(Game.FIRE);
        // Checked before any frame runs, so the closing key itself removes the dialog.
        assertTrue("the closing key takes no entry", Game.pixel(120, 160) != dialog);
        Game.frames(3);
        assertEquals(-1, SceneTransition.state);
        assertEquals(-1, ScreenManager.state[0][0]);
    }

    @Test
    public void f_helpPageShowsHelpTextAndScrolls() {
        ScreenManager.frameIndex = 3;
        Game.key(Game.FIRE);
        assertEquals(3, ScreenManager.state[0][0]);
        // The first row must equal the help text's first line wrapped at width 220.
        assertEquals(Game.firstLine("/text/help.txt", 220), ScrollMenu.items[0]);
        Game.frames(2);
        assertTrue("more rows than the page holds", ScrollMenu.items.length > ScrollMenu.visibleRows);
        Game.key(Game.DOWN);
        // DOWN from the top moves one row.
        assertEquals(1, ScrollMenu.scrollIndex);
        Game.key(Game.UP);
        Game.key(Game.UP);
        // The first UP returns to row 0 and the second wraps. With 30 rows and 10 visible, it
        // lands on 20.
        assertEquals("up from the top wraps to the last page", ScrollMenu.items.length - ScrollMenu.visibleRows,
            ScrollMenu.scrollIndex);
        // Key '1' gives speed 3 and '3' gives speed 2. Key '0' switches lockMode between 1 and 0.
        Game.key('1');
        assertEquals(3, ScrollMenu.scrollSpeed);
        Game.key('3');
        assertEquals(2, ScrollMenu.scrollSpeed);
        Game.key('0');
        assertEquals("pixel scrolling", 0, ScrollMenu.lockMode);
        // Pressed without release, UP counts as held, so scrolling moves by pixel offset.
        GameCanvas.instance.keyPressed(Game.UP);
        Game.waitUntil("a held key scrolls by pixels", new Game.Cond() {
            public boolean ok() { return ScrollMenu.scrollOffset != 0; }
        });
        GameCanvas.instance.keyReleased(Game.UP);
        Game.key('0');
        assertEquals(1, ScrollMenu.lockMode);
        // The right soft key leaves the page for the title menu.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(-1, ScreenManager.state[0][0]);
    }

    @Test
    public void g_aboutPageShowsAboutText() {
        ScreenManager.frameIndex = 5;
        Game.key(Game.FIRE);
        assertEquals(5, ScreenManager.state[0][0]);
        assertEquals(Game.firstLine("/text/about.txt", 220), ScrollMenu.items[0]);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(-1, ScreenManager.state[0][0]);
    }

    @Test
    public void h_soundPageSwitchesMusicAtOnce() {
        ScreenManager.frameIndex = 4;
        Game.key(Game.FIRE);
        assertEquals(4, ScreenManager.state[0][0]);
        // Each DOWN flips music and ticks the matching box: off ticks box 1, on ticks box 0.
        Game.key(Game.DOWN);
        assertFalse(MidiPlayer.musicEnabled);
        assertTrue(ScreenManager.soundChecked[1]);
        Game.key(Game.DOWN);
        assertTrue(MidiPlayer.musicEnabled);
        assertTrue(ScreenManager.soundChecked[0]);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(-1, ScreenManager.state[0][0]);
    }

    @Test
    public void i_pauseAndResumeKeepTheGameWhereItWas() throws Exception {
        GameCanvas canvas = GameCanvas.instance;
        MainMIDlet.instance.pauseApp();
        MainMIDlet.instance.startApp();
        // Resuming reuses the same canvas and keeps the title menu.
        assertSame(canvas, GameCanvas.instance);
        assertEquals(1, GameCanvas.getState());
        assertEquals(-1, ScreenManager.state[0][0]);
    }

    @Test
    public void j_newGameOpensTheMapScreen() {
        ScreenManager.frameIndex = 0;
        Game.key(Game.FIRE);
        // Right after FIRE the transition is covering the screen, shown by state 0.
        assertEquals("covering", 0, SceneTransition.state);
        Game.settle();
        assertEquals(7, ScreenManager.state[0][0]);
        assertEquals(1, GameCanvas.getState());
        assertNotNull(ImageCache.images[ImageCache.map]);
        // Opening the map releases the title images.
        assertNull("title images released", ImageCache.images[ImageCache.intro]);
    }

    /** A scene change that writes two values, neither the canvas state, comes back to the menus. */
    @Test
    public void k_twoSavedWritesBringBackTheMenus() {
        // A second target, so one queued write lands outside the screen state.
        byte[][] other = { { 0 } };
        SceneTransition.startTransitionIn((byte) 0);
        SceneTransition.setNextScene((byte) 2);
        // Both writes are queued before settling, and both must arrive.
        SceneTransition.queue(ScreenManager.state, (byte) 7);
        SceneTransition.queue(other, (byte) 5);
        Game.settle();
        assertEquals(1, GameCanvas.getState());
        assertEquals(7, ScreenManager.state[0][0]);
        assertEquals(5, other[0][0]);
    }

    /** Plain line feeds and a blank line wrap whole; a page narrower than a character takes one a row. */
    @Test(timeout = 10000)
    public void l_textWrapsAtLineFeedsAndOnNarrowPages() {
        // The blank line and the trailing feed add no empty rows.
        assertArrayEquals(new String[] { "ab", "cd" }, GfxUtil.wrapText("ab\n\ncd\n", 220, GfxUtil.font));
        // Width 1 is narrower than any character, so each row takes one character. The timeout
        // ends the test if wrapping stops making progress.
        assertArrayEquals(new String[] { "a", "b" }, GfxUtil.wrapText("ab", 1, GfxUtil.font));
    }
}
