import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Left/right chooser: a window of cellCount cells with the chosen entry in the middle and its
 * neighbours beside it, wrapping at both ends. The sheet holds one column per entry and two rows,
 * plain and chosen.
 */
public final class Reel {
    public byte[] items;
    /** Index of the chosen entry */
    public int head;
    /** Cells shown at once */
    public int cellCount;
    public int cellWidth;
    public int cellHeight;
    public int padding;
    /** Distance from one cell to the next: cell width plus padding */
    public int stepSize;
    /** x of the chosen cell inside the window */
    public int shift;

    /**
     * Sets cellCount without calling layout, so call this before setCellSize or setPadding, which
     * read it.
     */
    public final void load(byte[] entries, int first, int count) {
        items = entries;
        head = first;
        cellCount = count;
    }

    public final void setCellSize(int w, int h) {
        cellWidth = w;
        cellHeight = h;
        layout();
    }

    public final void setPadding(int p) {
        padding = p;
        layout();
    }

    private final void layout() {
        stepSize = cellWidth + padding;
        // Middle cell: 5 cells 40 wide with padding 4 give stepSize 44 and shift 88.
        shift = (cellCount >> 1) * stepSize;
    }

    /** Width of the window */
    public final int getSpan() {
        // No padding after the last cell: 5 × 44 − 4 = 216.
        return cellCount * stepSize - padding;
    }

    public final void draw(Graphics g, int x, int y, Image sheet) {
        for (int i = 0; i < cellCount; i++) {
            int entry = wrap(head - (cellCount >> 1) + i);
            int row = entry == head ? 1 : 0;
            GfxUtil.drawImageClip(g, sheet, x + i * stepSize, y, cellWidth, cellHeight,
                -items[entry] * cellWidth, -row * cellHeight);
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void onKey(int key) {
        switch (key) {
            case -3:
            case 52:
                head = wrap(head - 1);
                break;
            case -4:
            case 54:
                head = wrap(head + 1);
                break;
        }
    }

    private final int wrap(int index) {
        // Java's % keeps the sign of the left side, so adding length first maps -1 to the last
        // entry: (-1 % 5 + 5) % 5 = 4. items must not be empty.
        return (index % items.length + items.length) % items.length;
    }
}
