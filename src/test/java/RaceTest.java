/*
 * Exercises a race on map 0 with hero 0, which the @Before step starts afresh through the title
 * and hero screens before every test. Tests may therefore move runners, fill item slots and set
 * coins without undoing it. Name prefixes fix the order in which they run. Helpers stand the hero
 * on the ground, end the countdown, throw an item, put all four runners before the flag, and wait
 * for the hero's prize by place before leaving the results.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The race behind the purchase check (paid by the test's own call), its menus and the shop. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * Coins paid by finishing place, first to fourth.
     */
    private static final int[] REWARDS = { 12, 6, 3, 1 };

    @Before
    public void inARace() {
        Game.start(Game.LEFT_SOFT);
        Game.toRace(0, 0);
        assertEquals(2, GameCanvas.getState());
        // A description left open by the last test's pickups would take the keys: close it.
        Game.key('#');
        Game.key('*');
    }

    /**
     * Top y of the hero standing on the map's lower edge, with 20-pixel tiles: for 12 rows and a
     * 30-pixel hero, 240 - 30 = 210.
     */
    private static int ground() {
        return GameWorld.mapRows * 20 - GameWorld.hero.height;
    }

    private static void go() {
        // A zero countdown lets the race run at once instead of waiting for the start.
        GameWorld.countdown = 0;
    }

    /** A box struck from below releases an item; the hero runs into it and its description opens. */
    @Test
    public void a_boxReleasesAnItemThatTheHeroCollects() {
        int col = -1;
        // Scans row 6 from the right end for the first box tile (5).
        for (int c = GameWorld.mapCols - 1; col < 0; c--) {
            if (GameWorld.tiles[6][c] == 5) {
                col = c;
            }
        }
        final Player2 hero = GameWorld.hero;
        // Half a tile left of the box and on the ground, so the jump from UP strikes it from
        // below.
        hero.setPosition(col * 20 - 10, ground());
        go();
        Game.key(Game.UP);
        final int box = col;
        Game.waitUntil("the box is spent and lets the item out", new Game.Cond() {
            // The struck box becomes tile 6 and adds its item to GameWorld.items.
            public boolean ok() { return GameWorld.tiles[6][box] == 6 && !GameWorld.items.isEmpty(); }
        });
        final Runner item = (Runner) GameWorld.items.lastElement();
        int coins = hero.coins;
        Game.waitUntil("the item lands", new Game.Cond() {
            // The item has landed once its bottom meets the map's lower edge, mapRows * 20.
            public boolean ok() { return item.positionY + item.frameHeight == GameWorld.mapRows * 20; }
        });
        // Pressed without a release, so the hero keeps running right into the item.
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitUntil("the hero collects the item", new Game.Cond() {
            public boolean ok() { return !GameWorld.items.contains(item); }
        });
        // An item that ran off the right end has finished set, which tells a pickup apart from
        // that case.
        assertFalse("collected, not run off the map", item.finished);
        // A coin (kind 4) adds one coin; any other kind goes into the first item slot.
        if (item.kind == 4) {
            assertEquals(coins + 1, hero.coins);
        } else {
            assertEquals(item.kind, hero.slots[0]);
        }
        // Description files are one-based by kind: kind 0 reads props_1.txt, wrapped at 120
        // pixels.
        final String line = Game.firstLine("/text/props_" + (item.kind + 1) + ".txt", 120);
        Game.waitUntil("its description opens", new Game.Cond() {
            public boolean ok() { return line.equals(ScrollMenu.items[0]); }
        });
        GameCanvas.instance.keyReleased(Game.RIGHT);
        // Runner 1 is a computer runner here, since the hero is runner 0; its x must stay put for
        // 20 frames while the description is open.
        final int x = GameWorld.actors[1].x;
        Game.frames(20);
        assertEquals("the world waits while the description shows", x, GameWorld.actors[1].x);
        Game.key('#');
        Game.waitUntil("the world goes on", new Game.Cond() {
            public boolean ok() { return GameWorld.actors[1].x != x; }
        });
    }

    @Test
    public void b_pauseMenuPagesContinueAndLeave() {
        go();
        Game.key(Game.RIGHT_SOFT);
        assertTrue(GameWorld.inMenu);
        final int x = GameWorld.actors[1].x;
        Game.frames(5);
        assertEquals("paused", x, GameWorld.actors[1].x);
        Game.key(Game.RIGHT_SOFT);
        assertFalse("the right soft key closes it", GameWorld.inMenu);
        // Reopened, and FIRE on the first entry continues the race.
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.FIRE);
        assertFalse("continue", GameWorld.inMenu);

        // Entries are reached in turn: the second is sound, where DOWN toggles music; the third is
        // help; the fourth leaves for the hero screen. Each DOWN after a page closes moves on by
        // one entry.
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        boolean music = MidiPlayer.musicEnabled;
        Game.key(Game.DOWN);
        assertTrue("the sound page", music != MidiPlayer.musicEnabled);
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("the help page", Game.firstLine("/text/help.txt", 220), ScrollMenu.items[0]);
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.settle();
        assertEquals("left for the hero screen", 1, GameCanvas.getState());
        assertEquals(8, ScreenManager.state[0][0]);
    }

    /** Left alone on autopilot the hero races to the end; coins are paid by place, then the shop. */
    @Test
    public void c_wholeRaceOnAutopilotEndsInResultsAndShop() {
        // Five-millisecond frames speed the race up, and '0' switches the hero to autopilot.
        GameCanvas.frameDelay = 5;
        Game.key('0');
        assertTrue("autopilot", GameWorld.hero.autoPilot);
        Game.waitUntil("the fourth runner finishes", new Game.Cond() {
            public boolean ok() {
                // An item description stops the world: close it and keep watching the hero.
                Game.key('#');
                Game.key('*');
                Game.sleep(200);
                return GameWorld.showResults;
            }
        });
        GameCanvas.frameDelay = 20;
        expectRewardThenKey(Game.RIGHT_SOFT);
        assertTrue(GameWorld.inShop);
        assertEquals(2, GameCanvas.getState());
    }

    @Test
    public void d_resultsLeftSoftKeyRacesAgain() {
        // The computer runners can only buy the acceleration upgrade (10 coins); places 2 to 4 pay
        // less.
        for (int i = 1; i < 4; i++) {
            Player2 runner = GameWorld.actors[i];
            runner.coins = 0;
            runner.speedLevel = 5;
            runner.maxSpeedLevel = 5;
            runner.accelLevel = 0;
        }
        toResults();
        expectRewardThenKey(Game.LEFT_SOFT);
        for (int i = 1; i < 4; i++) {
            assertTrue("runner " + i + " pays only with coins it has", GameWorld.actors[i].coins >= 0);
        }
        assertEquals(2, GameCanvas.getState());
        assertFalse(GameWorld.showResults);
        // A positive countdown and the hero back near the left show that a new race began.
        assertTrue(GameWorld.countdown > 0);
        assertTrue(GameWorld.hero.x < 200);
    }

    @Test
    public void e_shopBuysWhatTheCoinsPayForAndLeavesForTheMap() {
        toResults();
        expectRewardThenKey(Game.RIGHT_SOFT);
        Player2 hero = GameWorld.hero;
        for (int i = 0; i < hero.slots.length; i++) {
            hero.slots[i] = -1;
        }
        // Shop entry 2 costs 2 coins: 5 coins leave 3, and the item takes slot 0.
        GameWorld.shopMenu.head = 2;
        hero.coins = 5;
        Game.key(Game.FIRE);
        assertEquals(2, hero.slots[0]);
        assertEquals(3, hero.coins);
        hero.coins = 1;
        // LEFT moves to entry 1, whose description file is shop_props_2 (one-based); with 1 coin
        // its price is refused and slot 1 stays empty.
        Game.key(Game.LEFT);
        assertEquals(Game.firstLine("/text/shop_props_2.txt", 220), ScrollMenu.items[0]);
        Game.key(Game.FIRE);
        assertEquals("refused", 1, hero.coins);
        assertEquals(-1, hero.slots[1]);
        // Four presses from entry 1 reach the speed upgrade, which costs 10: 20 coins leave 10,
        // and level 4 becomes 5, the top.
        for (int i = 0; i < 4; i++) {
            Game.key(Game.RIGHT);
        }
        hero.coins = 20;
        hero.speedLevel = 4;
        Game.key(Game.FIRE);
        assertEquals(5, hero.speedLevel);
        assertEquals(10, hero.coins);
        Game.key(Game.FIRE);
        assertEquals("no level past 5", 5, hero.speedLevel);
        assertEquals(10, hero.coins);
        Game.key(Game.RIGHT_SOFT);
        Game.settle();
        assertEquals(1, GameCanvas.getState());
        assertEquals(7, ScreenManager.state[0][0]);
    }

    @Test
    public void f_mapEdgesLeftAndBelowSolidRightAndAboveOpen() {
        // Left of the map and below it count as solid, right of it and above it as open; x -21
        // lies one full tile and one pixel left of x 0.
        int right = GameWorld.mapCols * 20;
        int bottom = GameWorld.mapRows * 20;
        assertTrue(GameWorld.isBlocked(-21, 50));
        assertTrue(GameWorld.isBlocked(50, bottom));
        assertFalse(GameWorld.isBlocked(right, 50));
        assertFalse(GameWorld.isBlocked(50, -1));
        assertFalse(GameWorld.isBlocked(50, 50));
    }

    @Test
    public void g_downOnAPipeWarpsToTheNextPipe() {
        int first = -1;
        int next = -1;
        // Finds the first two pipes in row 9, each two tiles 7 followed by a tile 8.
        for (int c = 0; c + 2 < GameWorld.mapCols; c++) {
            if (GameWorld.tiles[9][c] == 7 && GameWorld.tiles[9][c + 1] == 7 && GameWorld.tiles[9][c + 2] == 8) {
                if (first < 0) {
                    first = c;
                } else if (next < 0) {
                    next = c;
                }
            }
        }
        final Player2 hero = GameWorld.hero;
        // Row 9 starts at y 180 (9 * 20), so the hero stands on the pipe, 5 pixels into its first
        // tile.
        hero.setPosition(first * 20 + 5, 180 - hero.height);
        go();
        Game.key(Game.DOWN);
        // Phase 0 right after DOWN shows the warp starts on the key itself; -1 means no warp is
        // running.
        assertEquals(0, hero.warpPhase);
        Game.waitUntil("the warp ends", new Game.Cond() {
            public boolean ok() { return hero.warpPhase == -1; }
        });
        // The hero comes out at the same 5-pixel offset on the next pipe and at the same height.
        assertEquals(next * 20 + 5, hero.x);
        assertEquals(180 - hero.height, hero.y);
    }

    /** A thrown obstacle stuns the runner it hits, but not a flying one. */
    @Test
    public void h_obstacleStunsTheRunnerItHitsUnlessFlying() {
        Player2 target = GameWorld.actors[3];
        // Off autopilot and standing, so it does not jump over the obstacle.
        target.autoPilot = false;
        target.state = -1;
        target.direction = -1;
        go();
        throwAt(target);
        // A stun of 50, give or take 5.
        assertEquals(50, target.stunTime, 5);

        target.stunTime = 0;
        target.flying = true;
        throwAt(target);
        assertEquals(0, target.stunTime);
    }

    /** The hero throws its first item at a runner standing 100 pixels ahead; waits until it is gone. */
    private static void throwAt(Player2 target) {
        Player2 hero = GameWorld.hero;
        // Places the two 100 pixels apart on the ground; FIRE throws the first slot's item, here
        // kind 0.
        hero.setPosition(1000, ground());
        target.setPosition(1100, ground());
        hero.slots[0] = 0;
        Game.key(Game.FIRE);
        // The newest obstacle is the one just thrown; it leaves the list once it hits.
        final Object thrown = GameWorld.obstacles.lastElement();
        Game.waitUntil("the obstacle hits", new Game.Cond() {
            public boolean ok() { return !GameWorld.obstacles.contains(thrown); }
        });
    }

    /** Rotating two items swaps them and leaves the empty slot empty. */
    @Test
    public void j_rotatingTwoItemsKeepsTheEmptySlot() {
        byte[] slots = GameWorld.hero.slots;
        slots[0] = 0;
        slots[1] = 1;
        slots[2] = -1;
        go();
        // '1' rotates the slots: {0, 1, -1} becomes {1, 0, -1}.
        Game.key('1');
        assertArrayEquals(new byte[] { 1, 0, -1 }, slots);
    }

    /** A boost taken during another ends with it at the limit from before both. */
    @Test
    public void k_secondBoostEndsAtTheLimitBeforeBoth() {
        final Player2 hero = GameWorld.hero;
        // Top speed before either boost.
        int limit = hero.maxSpeed;
        hero.setPosition(0, ground());
        hero.slots[0] = 3;
        hero.slots[1] = 3;
        hero.slots[2] = -1;
        go();
        // Two FIRE presses use both boosts, the second while the first still runs.
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertTrue(hero.boosted);
        Game.waitUntil("the boost ends", new Game.Cond() {
            public boolean ok() {
                Game.key('#');
                Game.key('*');
                // Also stops waiting if the hero crosses the finish first.
                return !hero.boosted || hero.finished == 1;
            }
        });
        assertEquals(limit, hero.maxSpeed);
    }

    /** Progress saved as exit saves it comes back through the title menu's continue. */
    @Test
    public void i_continueLoadsTheSavedProgress() {
        Player2 hero = GameWorld.hero;
        hero.coins = 37;
        hero.speedLevel = 2;
        hero.slots[0] = 3;
        // Saved and then wiped, so only loading can bring the values back.
        GameWorld.saveGame();
        hero.coins = 0;
        hero.speedLevel = 0;
        hero.slots[0] = -1;
        Game.toTitle();
        // Title entry 1 is continue; it leads to the map screen with the saved runner at
        // heroIndex.
        ScreenManager.frameIndex = 1;
        Game.key(Game.FIRE);
        Game.settle();
        assertEquals(7, ScreenManager.state[0][0]);
        Player2 loaded = GameWorld.actors[GameWorld.heroIndex];
        assertEquals(37, loaded.coins);
        assertEquals(2, loaded.speedLevel);
        assertEquals(3, loaded.slots[0]);
    }

    /** Puts the four runners just before the flag. */
    private static void toResults() {
        for (int i = 0; i < 4; i++) {
            // Runners stand 60, 50, 40 and 30 pixels before the right end, 10 apart; with 100
            // columns their x is 1940, 1950, 1960 and 1970.
            GameWorld.actors[i].setPosition(GameWorld.mapCols * 20 - 60 + 10 * i, ground());
        }
        go();
        Game.waitUntil("the fourth runner finishes", new Game.Cond() {
            public boolean ok() { return GameWorld.showResults; }
        });
    }

    /** The hero is paid by its place; once the banner closes the key leaves the results. */
    private static void expectRewardThenKey(int key) {
        int place = 0;
        // pendingRewards lists places in order, with the lane in column 1; the hero's row number
        // is its place and indexes REWARDS.
        while (GameWorld.pendingRewards[place][1] != GameWorld.hero.lane) {
            place++;
        }
        final int paid = GameWorld.hero.coins + REWARDS[place];
        Game.waitUntil("the hero is paid for place " + place, new Game.Cond() {
            public boolean ok() { return GameWorld.hero.coins == paid; }
        });
        // Presses the key every frame until it starts a transition, since it has no effect while
        // the prize banner shows.
        while (SceneTransition.state == -1) {
            Game.key(key);
            Game.frames(1);
        }
        Game.settle();
    }
}
