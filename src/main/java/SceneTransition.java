import javax.microedition.lcdui.Graphics;

/**
 * The covering effect between scenes. startTransitionIn covers the screen over FRAMES frames;
 * once covered, the scene set by setNextScene and the queued state writes go to ImageCache, whose
 * loading screen then shows until ImageCache.finishLoading calls startTransitionOut, which
 * uncovers the new scene and ends with state -1.
 */
public final class SceneTransition {
    private static final int FRAMES = 8;
    /** -1 none, 0 covering, 1 covered while the scene loads, 2 uncovering */
    public static byte state = -1;
    private static byte kind = 0;
    private static int frame = 0;
    private static byte nextScene = -1;
    // ImageCache holds two saved writes, so at most two are queued.
    private static final byte[][][] targets = new byte[2][][];
    private static final byte[] values = new byte[2];
    private static int queued = 0;

    public static final void startTransitionIn(byte effect) {
        kind = effect;
        frame = 0;
        nextScene = -1;
        // Drops any scene and writes from before, so setNextScene and queue must follow this call.
        queued = 0;
        state = 0;
    }

    public static final void setNextScene(byte scene) {
        nextScene = scene;
    }

    public static final void queue(byte[][] target, byte value) {
        // No more than two per transition; a third throws ArrayIndexOutOfBoundsException.
        targets[queued] = target;
        values[queued] = value;
        queued++;
    }

    public static final void startTransitionOut(byte effect) {
        kind = effect;
        // Starts fully covered and shrinks back over FRAMES frames.
        frame = FRAMES;
        state = 2;
    }

    public static final void render(Graphics g) {
        switch (state) {
            case 0:
                frame++;
                drawCover(g);
                if (frame >= FRAMES) {
                    // Set before handOver; state 1 is not advanced here and lasts until
                    // startTransitionOut.
                    state = 1;
                    handOver();
                }
                break;
            case 2:
                frame--;
                drawCover(g);
                if (frame <= 0) {
                    state = -1;
                }
                break;
        }
    }

    /**
     * Hands the scene and the writes to ImageCache as SplashScreen.handleStateChange does.
     */
    private static final void handOver() {
        // With no scene set nothing reaches ImageCache and the queued writes stay unsent.
        if (nextScene == -1) {
            return;
        }
        ImageCache.setPendingState(nextScene);
        for (int i = 0; i < queued; i++) {
            ImageCache.saveBuffer(targets[i], values[i]);
            targets[i] = null;
        }
        queued = 0;
        nextScene = -1;
    }

    private static final void drawCover(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // Each frame adds 15 and 20 pixels; at frame 8 w is 120 and h 160, half the 240 × 320
        // screen, so the halves meet in the middle.
        int w = 120 * frame / FRAMES;
        int h = 160 * frame / FRAMES;
        switch (kind) {
            case 0:
                // Curtains closing from the left and right
                g.fillRect(0, 0, w, 320);
                g.fillRect(240 - w, 0, w, 320);
                break;
            case 1:
                // Shutters closing from the top and bottom
                g.fillRect(0, 0, 240, h);
                g.fillRect(0, 320 - h, 240, h);
                break;
            default:
                // A box growing from the centre
                g.fillRect(120 - w, 160 - h, w * 2, h * 2);
                break;
        }
    }
}
