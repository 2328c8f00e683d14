package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite: an image of the res sheet drawn centred on x, y, with a velocity for falling items
 * and a value that moves by speed.
 */
public final class Animator
{
    public int x;
    public int y;
    /**
     * Index of the image in the res sheet, relative to id.
     */
    public int frame;
    /**
     * The frame the sprite was placed with.
     */
    public int baseValue;
    public int value;
    public int speed;
    public long lastTime;
    public int interval;
    private int id;
    private int velocityX;
    private int velocityY;

    public final void place(int x, int y, int frame, int id)
    {
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.id = id;
        baseValue = frame;
    }

    public final void move(int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    public final void setVelocity(int vx, int vy)
    {
        velocityX = vx;
        velocityY = vy;
    }

    /**
     * Moves the sprite by its velocity once per call.
     */
    public final void advance()
    {
        move(velocityX, velocityY);
    }

    public final void setFrame(int frame)
    {
        this.frame = frame;
    }

    /**
     * Stamps the time of the last change, which the interval checks of EffectManager read.
     */
    public final void apply()
    {
        lastTime = System.currentTimeMillis();
    }

    public final void tick()
    {
        value += speed;
    }

    public final void draw(Graphics graphics)
    {
        graphics.drawImage(GameResources.getGameImage(frame, id), x, y, 3);
    }
}
