import javax.microedition.lcdui.Graphics;

/**
 * An item released by a struck item box. It rises out of the box, then runs right along the map,
 * falling where nothing holds it and turning back at a wall, until it leaves the map's right end.
 * Kinds 0 to 3 are the items of image 21 (column = kind), kind 4 is a coin (image 22).
 */
public final class Runner {
    public byte kind;
    public int frameWidth;
    public int frameHeight;
    public int positionX;
    public int positionY;
    public boolean finished = false;
    /**
     * Pixels climbed out of the box: 20 at 4 a frame is 5 frames.
     */
    private int rise = 20;
    private int direction = 1;
    private int frame = 0;

    public Runner(int kind) {
        this.kind = (byte) kind;
        if (kind == 4) {
            // Four frames across; the item sheet also has two rows.
            frameWidth = ImageCache.imageWidths[ImageCache.gold] >> 2;
            frameHeight = ImageCache.imageHeights[ImageCache.gold];
        } else {
            frameWidth = ImageCache.imageWidths[ImageCache.props] >> 2;
            frameHeight = ImageCache.imageHeights[ImageCache.props] >> 1;
        }
    }

    public final void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    public final void update() {
        frame++;
        // Out of the box first: 4 pixels a frame until it stands on top of it.
        if (rise > 0) {
            rise -= 4;
            positionY -= 4;
            return;
        }
        int feet = positionY + frameHeight;
        // Falls only when both foot points, 1 pixel in from each side, are open, so a runner over
        // an edge stays up.
        if (!GameWorld.isBlocked(positionX + 1, feet) && !GameWorld.isBlocked(positionX + frameWidth - 2, feet)) {
            positionY += 4;
        }
        // Probes 2 pixels past the leading side, at the top and bottom rows of the frame.
        int front = direction > 0 ? positionX + frameWidth + 2 : positionX - 2;
        if (GameWorld.isBlocked(front, positionY) || GameWorld.isBlocked(front, positionY + frameHeight - 1)) {
            direction = -direction;
        } else {
            positionX += 2 * direction;
        }
        // Past the last column (20 pixels each) the runner is done.
        if (positionX >= GameWorld.mapCols * 20) {
            finished = true;
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int x = positionX + offsetX;
        int y = positionY + offsetY;
        if (kind == 4) {
            GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.gold], x, y, frameWidth, frameHeight,
                -(frame & 3) * frameWidth, 0);
        } else {
            GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.props], x, y, frameWidth, frameHeight,
                -kind * frameWidth, -(frame & 1) * frameHeight);
        }
    }
}
