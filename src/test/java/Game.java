import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

/**
 * Drives the running game as a player would: keys go to GameCanvas.instance, and waits poll the
 * game's own state.
 */
public final class Game {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public interface Cond {
        boolean ok();
    }

    public static void key(int code) {
        // One tap; RaceTest presses without releasing when a key must stay held.
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
    }

    public static void waitUntil(String what, Cond c) {
        // A minute's limit; the failure message lists the transition, canvas, pending and progress
        // values to show where it stuck.
        long end = System.currentTimeMillis() + 60000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + " [transition " + SceneTransition.state + ", canvas "
                    + GameCanvas.getState() + ", pending " + ImageCache.pendingState + ", progress " + ImageCache.loadProgress + "]");
            }
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void frames(int n) {
        final int end = GameCanvas.frameCounter + n;
        waitUntil(n + " frames", new Cond() {
            public boolean ok() { return GameCanvas.frameCounter >= end; }
        });
    }

    /** Waits until no transition runs and no scene is loading. */
    public static void settle() {
        waitUntil("the scene is loaded and uncovered", new Cond() {
            public boolean ok() {
                // All three at once: no transition, canvas not in state 3, and no pending scene
                // (-100).
                return SceneTransition.state == -1 && GameCanvas.getState() != 3 && ImageCache.pendingState == -100;
            }
        });
    }

    /** Answers the sound prompt with the given key once the splash reaches it. */
    public static void start(int soundKey) {
        GameCanvas.frameDelay = 20;
        // Presses only while the canvas is still in state 0, so when the game is already past the
        // prompt no key is sent and the earlier answer stands.
        while (GameCanvas.getState() == 0) {
            key(soundKey);
            sleep(20);
        }
        settle();
    }

    /** Switches scene through SceneTransition as the game's own menus do. */
    public static void toScene(int scene, int canvasState, int screenState) {
        // startTransitionIn clears scene and queue, so it must come first.
        SceneTransition.startTransitionIn((byte) 0);
        SceneTransition.setNextScene((byte) scene);
        SceneTransition.queue(GameCanvas.state, (byte) canvasState);
        SceneTransition.queue(ScreenManager.state, (byte) screenState);
        settle();
    }

    public static void toTitle() {
        start(LEFT_SOFT);
        toScene(0, 1, -1);
        ScreenManager.showSplash = false;
    }

    /** From the title menu: new game, the map, the hero, and past the purchase check paid. */
    public static void toRace(int map, int hero) {
        toTitle();
        ScreenManager.frameIndex = 0;
        key(FIRE);
        settle();
        // At most five presses, so a map that is not there ends the loop instead of spinning.
        for (int i = 0; i < 5 && ScreenManager.mapSprite.head != map; i++) {
            key(RIGHT);
        }
        key(FIRE);
        settle();
        for (int i = 0; i < 4 && ScreenManager.playerSprite.head != hero; i++) {
            key(RIGHT);
        }
        // Paid only for this FIRE, so later tests meet the unpaid check.
        SendScreen.paid = true;
        key(FIRE);
        SendScreen.paid = false;
        if (GameWorld.switchPending) {
            // Another hero raced before: keep the saved runner.
            key(RIGHT_SOFT);
        }
        settle();
    }

    /** The colour the screen shows at x, y on the next frame. */
    public static int pixel(int x, int y) {
        Image screen = Image.createImage(240, 320);
        GameCanvas.instance.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour of a flat placeholder image. */
    public static int colour(int image) {
        int[] rgb = new int[1];
        ImageCache.images[image].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The first line of a text resource as the game wraps it. */
    public static String firstLine(String path, int width) {
        return GfxUtil.wrapText(GfxUtil.readResourceWithCharset(path, "UTF-8"), width, GfxUtil.font)[0];
    }
}
