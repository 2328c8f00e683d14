/*
 * Entry point that builds the canvas and menu controller when constructed and shows the canvas
 * when started. When the platform pauses it, it stops whichever game loop was last registered
 * through setGame.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameLoop;
import unnamed.MenuController;

public class VSG2Midlet extends MIDlet
{
    private GameCanvas canvas = null;
    private MenuController controller = null;
    private GameLoop currentGame = null;

    public VSG2Midlet()
    {
        canvas = new GameCanvas(this);
        controller = new MenuController(this, canvas);
    }

    public void startApp()
    {
        if(null != controller)
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp()
    {
        // This is null until MenuController starts a game, so pausing during the menus does
        // nothing.
        if(null != currentGame)
        {
            currentGame.stopGame();
        }
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void setGame(GameLoop game)
    {
        currentGame = game;
    }
}
