/*
 * Static helpers for drawing and for loading resources, used by the screens of the game. Several
 * helpers draw one cell from a larger image: they clip to the target rectangle and shift the image
 * so only that cell shows. This is how frames, corners and digits are drawn. Most drawing methods
 * here change the clip of the Graphics and do not restore it, so callers set the clip again before
 * drawing, as GameCanvas.paint and ScrollMenu.draw do. The shared small font is also what
 * ScrollMenu measures with.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
    public static final Random random = new Random();
    public static Font font;

    public static final int randomInt(int low, int high) {
        // The unsigned shift clears the sign bit, so the remainder is never negative and the
        // result falls in low..high inclusive. For example, low 3 and high 5 give 3 plus a value
        // from 0 to 2.
        return (random.nextInt() >>> 1) % (high - low + 1) + low;
    }

    public static final void drawImageClip(Graphics g, Image image, int clipX,
                                           int clipY, int clipW, int clipH,
                                           int offsetX, int offsetY) {
        // The whole sheet is drawn moved by the negative offset, so only the wanted cell lands
        // inside the clip. With 20-pixel frames, offsetX -40 shows the third frame.
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(image, clipX + offsetX, clipY + offsetY, 0);
    }

    /**
     * The name becomes /image/<name>.png. When createImage throws an IOException, the failure is
     * printed and null is returned, so callers get null instead of an exception.
     */
    public static final Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/image/" + name + ".png");
        } catch (IOException e) {
            System.out.println("图片装载出错：" + name);
            e.printStackTrace();
        }
        return image;
    }

    public static final Image loadImageDirect(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("图片装载出错：" + path);
            e.printStackTrace();
        }
        return image;
    }

    public static final void drawOutlinedText(Graphics g, String text,
                                              int x, int y, int outlineColor,
                                              int fillColor, int corner) {
        // The text is drawn four times, one pixel left, right, up and down, in the outline color.
        // It is then drawn once in the center in the fill color, which leaves a one-pixel outline.
        g.setColor(outlineColor);
        // Anchors for left, center and right alignment
        byte[] anchorTable = { 0, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT };
        // corner picks left, center or right alignment and must be 0, 1 or 2. MIDP treats anchor 0
        // as TOP|LEFT.
        int anchor = anchorTable[corner];
        g.drawSubstring(text, 0, text.length(),
                        x - 1, y, anchor);
        g.drawSubstring(text, 0, text.length(),
                        x + 1, y, anchor);
        g.drawSubstring(text, 0, text.length(),
                        x, y - 1, anchor);
        g.drawSubstring(text, 0, text.length(),
                        x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawSubstring(text, 0, text.length(),
                        x, y, anchor);
    }

    public static final void drawNumberCentered(Graphics g, int number,
                                                int centerX, int y,
                                                int digitWidth,
                                                int digitHeight,
                                                int spriteYOffset,
                                                Image numberImage) {
        String numStr = String.valueOf(number);
        // The strip holds the digits 0 to 9 side by side, each digitWidth wide. For 305 with
        // digitWidth 8 and centerX 100, the total is 24 and startX is 88. The digit 5 is then
        // clipped to x 104, and the strip is drawn at 104 - 40 = 64.
        int totalWidth = numStr.length() * digitWidth, startX = centerX -
            totalWidth / 2;

        for (int i = 0; i < numStr.length(); i++) {
            int digitIdx = Integer.parseInt(String.valueOf(numStr.charAt(i)));
            g.setClip(startX + i * digitWidth, y, digitWidth, digitHeight);
            // spriteYOffset moves the strip up or down, so a negative value brings a lower row of
            // the image into the clip.
            g.drawImage(numberImage, startX + i * digitWidth -
                        digitIdx * digitWidth, y + spriteYOffset, 0);
        }
    }

    public static final void drawNumberRightAligned(Graphics g, int number,
                                                    int rightX, int y,
                                                    int digitWidth,
                                                    int digitHeight,
                                                    int spriteYOffset,
                                                    Image numberImage) {
        String str = String.valueOf(number);

        // Digits are placed from the last one backward, and rightX is the left edge of the last
        // digit's cell. For 42 with width 8 and rightX 100, '2' goes at 100 and '4' at 92.
        for (int i = 0, j = str.length() - 1; j >= 0; ++i, --j) {
            int numVal = Integer.parseInt(String.valueOf(str.charAt(j)));
            g.setClip(rightX - i * digitWidth, y, digitWidth, digitHeight);
            g.drawImage(numberImage, rightX - i * digitWidth - numVal *
                        digitWidth, y + spriteYOffset, 0);
        }
    }

    public static final void drawBorderedFrame(Graphics g, Image image,
                                               int x, int y, int w,
                                               int h, int cornerSize,
                                               int bgColor) {
        int[] borderColors = new int[4];
        borderColors[1] = 0xFFFFFF;
        borderColors[2] = 0xD860FF;
        // The border is four pixels thick, one line per entry in borderColors. Entries 0 and 3
        // stay 0.
        int borderWidth = borderColors.length;
        // A bgColor of -1 leaves the inside unfilled.
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x + borderWidth, y + borderWidth,
                       w - borderWidth * 2, h - borderWidth * 2);
        }

        for (int i = 0; i < borderWidth; i++) {
            g.setColor(borderColors[i]);

            // Top and left lines run from cornerSize in from each end, leaving the corners for the
            // image.
            g.drawLine(x + cornerSize, y + i,
                       x + w - cornerSize, y + i);

            g.drawLine(x + i, y + cornerSize,
                       x + i, y + h - cornerSize);
            // On the bottom and right sides i counts outward, so reading the colors in reverse
            // gives every side the same order from outside in: 0, white, 0xD860FF, 0.
            g.setColor(borderColors[borderWidth - i - 1]);

            g.drawLine(x + cornerSize, y + i + h - borderWidth,
                       x + w - cornerSize, y + i + h - borderWidth);

            g.drawLine(x + i + w - borderWidth, y + cornerSize,
                       x + i + w - borderWidth, y + h - cornerSize);
        }

        // The four corners come from the four cornerSize squares of the image: top-left,
        // top-right, bottom-left and bottom-right, chosen by offsets of 0 or -cornerSize. The clip
        // is left on the last corner.
        drawImageClip(g, image, x, y, cornerSize,
                      cornerSize, 0, 0);
        drawImageClip(g, image,
                      x + w - cornerSize, y, cornerSize, cornerSize,
                      -cornerSize, 0);
        drawImageClip(g, image, x, y + h - cornerSize, cornerSize,
                      cornerSize, 0, -cornerSize);
        drawImageClip(g, image, x + w - cornerSize, y + h -
                      cornerSize, cornerSize, cornerSize,
                      -cornerSize, -cornerSize);
    }

    public static final void debugLog(String msg) {
        System.out.println("[debug1]:" + msg);
    }

    public static final String readResourceText(String path) {
        // The class of a String is used only to reach getResourceAsStream with an absolute path. A
        // missing resource gives the empty string.
        InputStream is = "".getClass().getResourceAsStream(path);
        if (is == null) {
            return "";
        }
        try {
            // The data is read in one call sized by available() and decoded as UTF-8. An
            // IOException is printed and the method also returns "".
            byte[] data = new byte[is.available()];
            is.read(data);
            return new String(data, "UTF-8");
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException exception) {
            }
        }
        return "";
    }

    public static final String readResourceWithCharset(
        String path, String encoding) {
        String text = null;
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream(path);
            // If the resource is missing, the exception thrown here is caught below and the method
            // returns null. A null encoding decodes with the platform default charset.
            byte[] data = new byte[is.available()];
            is.read(data);
            if (encoding != null) {
                text = new String(data, encoding);
            } else {
                text = new String(data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // The stream is closed also when decoding or reading fails.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException exception) {
            }
        }
        return text;
    }

    public static final void drawStripePattern(Graphics g, int clipX,
                                               int clipY, int width,
                                               int height, int mode) {
        int idx = 0;
        g.setClip(clipX, clipY, width, height);
        // Drawing uses the current color, with the origin moved to the corner of the area. The
        // move is undone at the end, but the clip is left as it is.
        g.translate(clipX, clipY);

        switch (mode) {
        // Mode 0 draws vertical and horizontal lines every second pixel, which makes a grid.
        case 0:
            idx = 0;
            for (; idx < width / 2; idx++) {
                g.drawLine(idx * 2, 0, idx * 2, height);
            }

            idx = 0;
            for (; idx < height / 2; idx++) {
                g.drawLine(0, idx * 2, width, idx * 2);
            }
            break;

        case 1:
            // Mode 1 draws diagonals two pixels apart. They fill the top-left and bottom-right
            // triangles from the corners inward. The next loop adds further diagonals across the
            // middle, half as many as the difference between height and width.
            for (idx = width / 2; idx > 0; idx--) {
                g.drawLine(idx * 2, 0, 0, idx * 2);
                g.drawLine(width - idx * 2, height,
                           width, height - idx * 2);
            }

            for (idx = Math.abs(height - width) / 2; idx > 0; idx--) {
                g.drawLine(width, idx * 2, 0, idx * 2 + width);
            }
            break;
        }
        g.translate(-clipX, -clipY);
    }

    /**
     * Splits the text into lines at line feeds and breaks each line into pieces no wider than maxX
     * pixels in the given font. If an exception is thrown, it is printed and null is returned.
     * Empty text gives an empty array.
     */
    public static final String[] wrapText(String fullText, int maxX,
                                          Font font) {
        String[] lines;
        Vector lineVector = new Vector();

        lines = null;

        int lineStart = 0, totalLength = fullText.length(), lineCount = 0,
            lastLineStart = 0;

        try {
            for (int i = 0; i < fullText.length(); i++) {
                if (fullText.charAt(i) == '\r') {
                    // On a carriage return the index moves onto the next character, so a CR LF
                    // pair is handled as one line feed.
                    i++;
                }

                // The last character also ends a line, so text without a final line feed keeps its
                // last line.
                if (fullText.charAt(i) == '\n' || i == totalLength - 1) {
                    // Only one leading space is removed from each line.
                    if (fullText.charAt(lineStart) == ' ') {
                        lineStart++;
                    }
                    lineCount++;
                    // Skip the byte order mark on the first line
                    if (lineCount == 1 && fullText.charAt(0) == '\uFEFF') {
                        lineStart++;
                    }

                    // A line feed ends the line before itself, or before the carriage return
                    // in front of it.
                    String currentLine =
                        fullText.substring(
                        lineStart, fullText.charAt(i) != '\n' ? i + 1
                        : i > lineStart && fullText.charAt(i - 1) == '\r' ? i - 1 : i);
                    int end = currentLine.length();

                    // An empty line adds nothing to the result. Each pass either shrinks end or
                    // takes off a piece that fits.
                    for (; !currentLine.equals("");) {
                        int lineWidth = font.substringWidth(currentLine, 0, end);
                        if (lineWidth > maxX && end > 1) {
                            // When too wide, the end moves back by roughly the excess divided by
                            // one wide character's width, or by one if under a character. A
                            // piece keeps at least one character, even one wider than maxX.
                            int j = (lineWidth - maxX) /
                                font.stringWidth("长");
                            // For example, a 150-pixel line with maxX 100 and a 12-pixel wide
                            // character gives j = 4, so end drops by four characters and the width
                            // is measured again.
                            if (j > 0) {
                                end -= Math.min(j, end - 1);
                            } else {
                                end--;
                            }
                        } else {
                            lineVector.addElement(currentLine.substring(0, end));
                            currentLine = currentLine.substring(end,
                                currentLine.length());
                            end = currentLine.length();
                        }
                    }

                    // The next line starts just after the line feed, or after the last character.
                    lastLineStart = i;

                    lineStart = lastLineStart + 1;
                }
            }

            // The Vector is copied into an array in the same order.
            lines = new String[lineVector.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) lineVector.elementAt(i);
            }
        } catch (Exception e) {
            System.out.println("Load_cutMoreLines error.........." + e);
        }
        return lines;
    }

    static {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
