/*
 * Runs a 240x320 full-screen canvas and the main loop of the game. startGame makes the single
 * instance and shows it, then starts a thread running run, which calls tick and repaint once per
 * frame while running is true. tick, paint and both key handlers switch on one shared state byte.
 * They pass the work to SplashScreen, ScreenManager, GameWorld or ImageCache. Every frame also
 * draws SceneTransition and SendScreen on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static GameCanvas instance;
  public static int inputTimer;
  public static boolean inputEnabled;
  public static int lastPressedKey;
  public static int lastReleasedKey;
  public static int frameCounter;
  public static boolean running;
  private static Thread gameThread;
  public static int frameDelay;
  /**
   * Only element [0][0] is used. It starts at -1, which matches no case, so until setState is
   * called a frame is only a white fill with the overlays.
   */
  public static byte[][] state;

  public static final byte getState() { return state[0][0]; }

  public static final void setState(byte newState) {
    state[0][0] = newState;
  }

  public static final void startGame(Display display) {
    instance = new GameCanvas();
    instance.setFullScreenMode(true);
    display.setCurrent(instance);
    (gameThread = new Thread(instance)).setPriority(Thread.MAX_PRIORITY);
    gameThread.start();
  }

  public final void paint(Graphics g) {
    ++frameCounter;
    g.setFont(GfxUtil.font);
    g.setClip(0, 0, 240, 320);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);
    switch (state[0][0]) {
      case 0:
        SplashScreen.paint(g);
        break;
      case 1:
        ScreenManager.render(g);
        break;
      case 2:
        GameWorld.render(g);
        break;
      case 3:
        ImageCache.drawProgress(g);
        break;
    }

    // These are drawn after the content of the state, so they appear on top of it in every state.
    SceneTransition.render(g);
    SendScreen.render(g);
  }

  public static final void tick() {
    switch (state[0][0]) {
      case 0:
        return;

      case 1:
        return;

      case 2:
        GameWorld.updateAll();
        return;

      case 3:
        ImageCache.runPendingState();
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    if (!inputEnabled) {
      return;
    }
    // SendScreen gets every key first. When it returns true, the key is neither stored nor passed
    // to the current state.
    if (SendScreen.onKey(keyCode)) {
      return;
    }
    lastPressedKey = keyCode;
    inputTimer = 10000;
    switch (state[0][0]) {
      case 0:
        SplashScreen.handleStateChange();
        return;

      case 1:
        ScreenManager.updateState();
        return;

      case 2:
        GameWorld.keyPressed();
        break;
    }
  }

  public final void keyReleased(int keyCode) {
    if (!inputEnabled) {
      return;
    }
    lastReleasedKey = keyCode;
    inputTimer = 20000;
    switch (state[0][0]) {
      case 0:
        return;

      case 1:
        ScreenManager.setScrollDirection();
        return;

      case 2:
        GameWorld.keyReleased();
        break;
    }
  }

  public final void showNotify() {
    MidiPlayer.resume();
  }

  public final void hideNotify() {
    MidiPlayer.stop();
  }

  /**
   * serviceRepaints blocks until the queued paint has finished, so the screen is up to date when
   * this returns.
   */
  public static final void refreshScreen() {
    instance.repaint();
    instance.serviceRepaints();
  }

  public final void run() {
    while (running) {
      long lastTime = System.currentTimeMillis();
      tick();
      repaint();
      // The frame length is counted from lastTime, which is taken before tick. A slow tick
      // therefore shortens the wait, and one longer than frameDelay leaves no wait at all.
      int waitCount = 0;
      // Busy-wait until the frame delay has passed, sleeping every 16 checks
      for (long currentTime = System.currentTimeMillis();
          currentTime - lastTime < frameDelay;
          currentTime = System.currentTimeMillis()) {

        // The loop sleeps 10 ms on checks 0, 16, 32 and so on, and in between it checks the clock
        // without pausing.
        if ((waitCount & 15) == 0)
          try {
            Thread.sleep(10L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        waitCount++;
      }

      Thread.yield();
    }
  }
  static {
    instance = null;
    inputTimer = -1;
    inputEnabled = true;
    running = true;
    gameThread = null;
    // With this default of 100 ms, the loop runs at most about ten frames a second.
    frameDelay = 100;
    state = new byte[][] { { -1 } };
  }
}
