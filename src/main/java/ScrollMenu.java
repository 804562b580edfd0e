/*
 * Keeps one shared, static text list and draws it with an optional scroll bar. Callers set items
 * and visibleRows before drawing or sending keys. When lockMode is not 0, handleCommand moves the
 * list one row per key and wraps at both ends. When lockMode is 0, handleKey scrolls it smoothly
 * in pixels through scrollOffset, and draw shows an extra row cut off at the edges. Key 48
 * switches between the two modes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {
  public static String[] items;
  public static int scrollIndex;
  public static int visibleRows;
  public static int rowHeight;
  public static int rowPadding;
  public static int scrollOffset;
  public static int lockMode;
  public static byte scrollSpeed;
  public static int listX;
  public static Font font;
  public static int fontHeight;
  public static boolean showScrollBar;
  public static int trackColor;
  public static int thumbColor;
  public static int thumbShadowColor;
  public static int borderColor;
  public static boolean showTextShadow;
  public static int textColor;
  public static int outlineColor;


  static {
    items = null;
    rowPadding = 5;
    scrollOffset = 0;
    lockMode = 1;
    scrollSpeed = 2;
    listX = 0;
    font = GfxUtil.font;
    fontHeight = font.getHeight();
    rowHeight = fontHeight + rowPadding;
    showScrollBar = true;
    trackColor = 0xFFFFFF;
    thumbColor = 0xFFF1DE;
    thumbShadowColor = 0xE50A8B;
    borderColor = 0xE918FC;
    showTextShadow = true;
    textColor = 0xFFFFFF;
    outlineColor = 0xFFB8F1;
  }

  public static final void reset() {
    scrollOffset = scrollIndex = 0;
    showScrollBar = true;
    setRowPadding(5);
  }

  public static final void setTextColors(int normalColor, int outline) {
    textColor = normalColor;
    outlineColor = outline;
  }

  public static final void setRowPadding(int padding) {
    // The row height is always the font height plus the padding. It changes only through this
    // method, so it stays in step with the padding.
    rowHeight = (fontHeight + (rowPadding = padding));
  }

  // Pixel-wise smooth scrolling, only active while lockMode is 0
  public static final void handleKey(int key) {
    if (lockMode != 0) {
      return;
    }
    switch (key) {
      case -1:
      case 50:
        if (scrollIndex == 0 && scrollOffset == 0) {
          return;
        }
        // Each key moves the list by twice the speed in pixels. With speed 2 and rowHeight 17,
        // five presses reach 20, so the index drops one row and the offset becomes 3.
        scrollOffset += scrollSpeed * 2;
        if (Math.abs(scrollOffset) >= rowHeight) {
          if (--scrollIndex < 0) {
            // Going up past the first row jumps to the last full page.
            scrollIndex = items.length - visibleRows;
            return;
          }
          // At the first row the offset is cleared, so the list stops flush with the top.
          if (scrollIndex < 1) {
            scrollOffset = 0;
            return;
          }
          scrollOffset = Math.abs(scrollOffset) - rowHeight;
          return;
        }
        break;

      case -2:
      case 56:
        // Scrolling down stops when the last page is in place with no offset.
        if (scrollIndex + visibleRows == items.length && scrollOffset == 0) {
          return;
        }
        scrollOffset -= scrollSpeed * 2;
        if (Math.abs(scrollOffset) >= rowHeight) {
          scrollIndex++;
          if (scrollIndex + visibleRows > items.length) {
            scrollIndex = 0;
            return;
          }
          if (scrollIndex + visibleRows + 1 > items.length) {
            scrollOffset = 0;
            return;
          }
          // The part past one row is kept as a negative offset. For example, -20 with rowHeight 17
          // gives -3.
          scrollOffset = rowHeight - Math.abs(scrollOffset);
        }
        break;
    }
  }

  public static final void handleCommand(int command) {
    switch (command) {
      case 49:
        // The speed stays within 1 to 5. Keys 49 and 51 change it, and a change applies to later
        // handleKey calls.
        if (scrollSpeed >= 5) {
          break;
        }
        ++scrollSpeed;
        return;

      case 51:
        if (scrollSpeed <= 1) {
          break;
        }
        --scrollSpeed;
        return;

      case 52:
      case -3:
        scrollIndex = 0;
        scrollOffset = 0;
        return;

      case 50:
      case -1:
        if (lockMode == 0) {
          return;
        }
        // Steps apply only when there are more items than visible rows. Going up from the top
        // jumps to the last page, and going down past the end returns to the top.
        if (items.length > visibleRows) {
          --scrollIndex;
          scrollIndex =
              scrollIndex < 0 ? items.length - visibleRows : scrollIndex;
          return;
        }
        break;

      case 54:
      case -4:
        scrollIndex = 0;
        scrollOffset = 0;
        return;

      case 56:
      case -2:
        if (lockMode == 0) {
          return;
        }
        if (items.length > visibleRows) {
          scrollIndex++;
          scrollIndex =
              scrollIndex + visibleRows > items.length ? 0 : scrollIndex;
          return;
        }
        break;

      case 48:
        if (lockMode == 0) {
          lockMode = 1;
        } else {
          lockMode = 0;
        }
        scrollOffset = 0;
        break;
    }
  }

  public static final void draw(Graphics g, int startX, int startY,
                                int align, int verticalAlign) {
    int visibleCount;
    g.setClip(0, 0, 240, 320);
    visibleCount = visibleRows > items.length ? items.length : visibleRows;
    // Vertical offsets for top, center and bottom alignment
    int[] offsets = new int[3];
    offsets[0] = 0;
    // The height of the block is visibleCount rows minus the padding after the last row. For 4
    // rows of 17 with padding 5, that is 63: centering moves it up 31 and bottom alignment moves
    // it up 63.
    offsets[1] = -(rowHeight * visibleCount - rowPadding >> 1);
    offsets[2] = -(rowHeight * visibleCount - rowPadding);

    // In smooth mode drawing starts at row -1 and shows one extra row, clipped to the list area.
    // The rows partly scrolled in at the top and bottom therefore appear.
    int i = lockMode == 0 ? -1 : 0;
    if (lockMode == 0) {
      g.setClip(0, startY + offsets[verticalAlign], 240,
                rowHeight * visibleCount + 1);
      ++visibleCount;
    }
    for (int item = i, idx = 0; item < visibleCount; item++) {
      idx = item + scrollIndex;
      if (idx >= 0 && idx < items.length) {
        GfxUtil.drawOutlinedText(g, items[idx],
                                 startX, startY + rowHeight * item +
                                 offsets[verticalAlign] + scrollOffset,
                                 outlineColor, textColor, align);
        if (showTextShadow) {
          // align 0, 1 or 2 means left, center or right. Taking width times align over two from
          // startX gives the left edge of the text. A 40-pixel item centered at 120 is underlined
          // from 100 to 140.
          int shadowX = startX - font.stringWidth(items[idx]) * align /
              2, shadowY = startY + font.getHeight() + 1 +
                           rowHeight * item + offsets[verticalAlign] + scrollOffset;
          drawColoredLine(g, shadowX, shadowY,
                          shadowX + font.stringWidth(items[idx]), shadowY,
                          0xFFFFFF);
        }
      }
    }

    if (lockMode == 0) {
      // The extra smooth-mode row is taken back off, so the scroll bar is sized by the real number
      // of visible rows.
      --visibleCount;
    }

    if (!showScrollBar) {
      return;
    }

    // No scroll bar is drawn when every item fits.
    if (items.length <= visibleCount) return;
    drawScrollBar(g, listX, startY + offsets[verticalAlign],
                  visibleCount * rowHeight - rowPadding, visibleCount,
                  items.length, scrollIndex);
  }

  public static final void drawColoredLine(Graphics g, int x1, int y1,
                                           int x2, int y2, int color) {
    g.setColor(color);
    g.drawLine(x1, y1, x2, y2);
  }

  public static final void drawScrollBar(Graphics g, int startX, int startY,
                                         int maxHeight, int visibleCount,
                                         int totalItems, int currentIndex) {
    g.setColor(trackColor);
    g.fillRect(startX, startY + 2, 4, maxHeight);
    // The thumb's length is the visible share of the track, and its top is the index's share of
    // the track, shifted by the part of a row scrolled. With track 63, 10 items and 4 visible, the
    // thumb is 63 - 37 = 26 pixels long, and index 3 puts it 18 pixels down.
    int thumbOffset = -scrollOffset * maxHeight / totalItems /
                      rowHeight,
        thumbY = startY + 2 + currentIndex * maxHeight / totalItems +
                 thumbOffset,
        thumbHeight = maxHeight -
                      (totalItems - visibleCount) * maxHeight / totalItems;
    g.setColor(thumbColor);
    g.fillRect(startX + 1, thumbY, 3, thumbHeight);
    g.setColor(thumbShadowColor);
    g.fillRect(startX + 2, thumbY, 1, thumbHeight);
    g.setColor(borderColor);
    g.drawRect(startX, startY + 2 - 1, 4, maxHeight + 1);
  }
}
