package unnamed;

import game.VSG2Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of the game. Keys go to the owner while there is one; without an owner the
 * game thread polls keyState.
 */
public final class GameCanvas extends Canvas
{
    /**
     * The key held now: 0 right, 1 up, 2 left, 3 down, 4 fire, 12 left soft, 13 right soft, 14 '*',
     * 15 '#'; -1 when no key is held or the key has been consumed.
     */
    public int keyState = -1;
    public boolean loading = false;
    private boolean clearPending = false;
    private static GameCanvas current = null;
    private static MenuController owner = null;

    public GameCanvas(VSG2Midlet midlet)
    {
        current = this;
        setFullScreenMode(true);
    }

    public static void setController(MenuController controller)
    {
        setOwner(controller);
    }

    public static void setOwner(MenuController newOwner)
    {
        owner = newOwner;
    }

    public static MenuController getActive()
    {
        return owner;
    }

    public static void requestRedraw()
    {
        if (current != null)
        {
            current.repaint();
        }
    }

    public static void clearInput()
    {
        if (current != null)
        {
            current.consumeInput();
        }
    }

    public final void consumeInput()
    {
        keyState = -1;
    }

    public final void clearScreen()
    {
        clearPending = true;
        repaint();
    }

    public final void fill(Graphics graphics, int colour)
    {
        graphics.setColor(colour);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void paint(Graphics graphics)
    {
        if (clearPending)
        {
            fill(graphics, 0);
            clearPending = false;
        }
        if (loading)
        {
            GameLoop.drawLoading(graphics, GameResources.getLoadProgress(), GameResources.getLoadTotal());
        }
        else if (owner != null)
        {
            owner.paint(graphics);
        }
        else
        {
            GameLoop.paint(graphics);
        }
    }

    protected void keyPressed(int keyCode)
    {
        // The state is set before the owner sees the key, so an owner that consumes it clears it.
        keyState = toState(keyCode);
        if (owner != null)
        {
            owner.handleKey(keyState);
        }
    }

    protected void keyReleased(int keyCode)
    {
        keyState = -1;
    }

    /**
     * Soft keys, '*' and '#' by their codes, the digits 2, 4, 5, 6 and 8 as the joystick, and any
     * other key by its game action.
     */
    private int toState(int keyCode)
    {
        switch (keyCode)
        {
            case -6:
                return 12;
            case -7:
                return 13;
            case KEY_STAR:
                return 14;
            case KEY_POUND:
                return 15;
            case KEY_NUM6:
                return 0;
            case KEY_NUM2:
                return 1;
            case KEY_NUM4:
                return 2;
            case KEY_NUM8:
                return 3;
            case KEY_NUM5:
                return 4;
        }
        switch (getGameAction(keyCode))
        {
            case RIGHT:
                return 0;
            case UP:
                return 1;
            case LEFT:
                return 2;
            case DOWN:
                return 3;
            case FIRE:
                return 4;
        }
        return -1;
    }
}
