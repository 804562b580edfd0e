/*
 * Keeps the position and frame of an effect that plays four frames from the shot image. Each draw
 * shows one frame and moves to the next. Each advance moves it right until it passes the right
 * edge worked out from GameWorld.mapCols.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
    public int x;
    public int y;
    public int width;
    public int height;
    public byte frame;
    public boolean finished;

    public AnimatedSprite(int x, int y)
    {
        this.finished = false;
        // The shot image holds four equal frames side by side, so one frame is a quarter of its
        // width; for example, an 80-pixel-wide image gives 20-pixel frames.
        this.width = ImageCache.imageWidths[ImageCache.shot] >> 2;
        this.height = ImageCache.imageHeights[ImageCache.shot];
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g, int offsetX, int offsetY)
    {
        final int drawX = this.x + offsetX;
        final int drawY = this.y + offsetY;

        GfxUtil.drawImageClip(g, ImageCache.images[ImageCache.shot], drawX, drawY, this.width,
                                      this.height, -this.frame * this.width, 0);

        ++this.frame;

        if (this.frame > 3)
        {
            this.frame = 0;
        }
    }

    public final void advance()
    {
        this.x += 15;

        // Once finished is set, nothing in this class clears it again.
        if (this.x >= 20 * GameWorld.mapCols)
        {
            this.finished = true;
        }
    }
}
