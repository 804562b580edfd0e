import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing module, which is outside code and not part of this project. It
 * takes no payment and always answers unpaid: checkMode() is false unless a test sets paid by its
 * own call. It draws nothing, takes no key and reads none of the resources named in setMode.
 */
public final class SendScreen {
    /** Set only by a test's own call; nothing in the game or the stand-in sets it. */
    public static boolean paid = false;

    public static final void start2() {
    }

    public static final void render(Graphics g) {
    }

    public static final boolean onKey(int keyCode) {
        return false;
    }

    public static final void setMode(byte mode, String name, String codeFile, String payFile) {
    }

    public static final boolean checkMode() {
        return paid;
    }
}
