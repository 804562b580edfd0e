/*
 * Starts the application and handles its lifecycle. On the first startApp, or when nothing is
 * shown yet, it stores the instance, starts SendScreen and SplashScreen, and then starts the
 * canvas loop. A later startApp only resumes music through showNotify, and pauseApp stops music
 * through hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMIDlet extends MIDlet {
  /**
   * 唯一实例
   */
  public static MainMIDlet instance = null;
  /**
   * 销毁程序
   * @throws javax.microedition.midlet.MIDletStateChangeException
   */
  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }
  /**
   * 暂停程序
   */
  public final void pauseApp() {
    if (GameCanvas.instance != null) {
      GameCanvas.instance.hideNotify();
    }
  }
  /**
   * 开始程序
   * @throws javax.microedition.midlet.MIDletStateChangeException
   */
  public final void startApp() throws MIDletStateChangeException {
    Display display = Display.getDisplay(this);
    Displayable displayable = display.getCurrent();
    // This branch starts the game. The order matters, because the canvas loop runs only after
    // SendScreen and the splash screen have been started.
    if (displayable == null || instance == null) {
      instance = this;
      SendScreen.start2();
      SplashScreen.start();
      GameCanvas.startGame(display);
    } else {
      GameCanvas.instance.showNotify();
    }
  }
  /**
   * 退出程序
   */
  public static final void exitApp() {
    try {
      // Clearing running makes run leave its loop after the current frame, before the MIDlet is
      // destroyed.
      GameCanvas.running = false;
      MidiPlayer.release();
      instance.destroyApp(true);
      instance.notifyDestroyed();
    } catch (MIDletStateChangeException e) {
      e.printStackTrace();
    }
  }
  /**
   * 读取应用程序属性
   * @param propName 属性名
   * @return 属性值
   */
  public static final String readAppProperty(String propName) {
    // This needs instance, which startApp sets, so it cannot be used before the first start.
    return MainMIDlet.instance.getAppProperty(propName);
  }
}
