/*
 * Menu and splash flow for the MIDlet. The constructor loads images and stored settings, starts
 * music and launches run. run paints splash state 3, then state 4, then opens the main menu. Until
 * run clears running, handleKey drops input; afterwards keys go to the list (action 0) or to the
 * authors pages (action 2 in state 1). Choosing an item starts or resumes a GameLoop, toggles
 * sound, shows the authors pages or exits. The static sound, music and score values are handed to
 * each new game.
 */
package unnamed;

import game.VSG2Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * Drives the splash screens, menus and authors pages. Its own thread times the splash screens,
 * and keys are ignored until that thread finishes.
 */
public final class MenuController implements Runnable
{
    /**
     * These are static, so they keep the defaults true, true and 0 when ScoreStore cannot be read.
     */
    private static boolean soundOn = true;
    private static boolean musicOn = true;
    private static int score = 0;
    /**
     * Values read by paint: 0 is the menu list, 1 is an authors page, 3 is the first splash and
     * 4 is the second splash.
     */
    private int state = 3;
    private String menuItems[];
    private String pageLines[] = null;
    private int selectedIndex = 0;
    /**
     * Selects how keys are handled: 0 navigates the list and 2 pages through the authors pages;
     * any other value ignores keys.
     */
    private int menuAction;
    private VSG2Midlet midlet = null;
    private GameCanvas canvas = null;
    private Thread thread = null;
    private ScoreStore settings;
    private int authorsPage;
    private long startTime;
    /**
     * Written by the splash thread and read by handleKey; it becomes false only after the second
     * splash times out.
     */
    private boolean running = true;
    private GameLoop game = null;
    private boolean gamePaused = false;


    public MenuController(VSG2Midlet midlet, GameCanvas canvas)
    {
        this.canvas = canvas;
        GameCanvas.setController(this);

        GameResources.getInstance().loadSplashImages();
        GameResources.getInstance().loadMenuImages();
        GameResources.getInstance().loadScreenImages(false);
        // Stored settings replace the defaults. If ScoreStore fails, sound and music stay on and
        // the score stays 0.
        try
        {
            settings = new ScoreStore();
            soundOn = settings.soundEnabled;
            musicOn = settings.musicEnabled;
            score = settings.score;
        }
        catch (Exception exception)
        {
            // no-op
        }

        // Gated on soundOn; musicOn reaches the game only through GameLoop.setPaused.
        if (soundOn)
        {
            GameResources.getInstance().playMusic();
        }

        thread = new Thread(this);
        thread.start();
        // run never reads midlet, so assigning it after the thread starts leaves the splash
        // sequence unaffected.
        this.midlet = midlet;
    }


    /**
     * Authors page 0 and page 1 pick different text. Action 2 routes keys to handleConfirmKey,
     * and state 1 draws a message instead of the list.
     */
    private void buildAuthorsPage()
    {
        String items[] = null;
        switch (authorsPage)
        {
            case 0:
                items = GameResources.getTextRange(3, 1);
                pageLines = GameResources.getTextRange(7, 6);
                break;

            case 1:
                items = GameResources.getTextRange(3, 1);
                pageLines = GameResources.getTextRange(20, 11);
                break;
        }
        setMenu(items, 2);
        // setMenu sets state 0, so state 1 has to be set after it for the page to be drawn instead
        // of the list.
        state = 1;
        GameCanvas.requestRedraw();
        canvas.repaint();
    }

    private static int getScreenHeight()
    {
        // Fixed 240 by 320 layout, used by every drawing call in this class.
        return 320;
    }
    private static int getScreenWidth()
    {
        return 240;
    }
    private void showMainMenu()
    {
        String items[];
        // A positive level means saved progress, so the list has four entries starting at text 0.
        // Without progress it has three entries starting at text 1, and handleNavigationKey adds 1
        // so each index still maps to the same action.
        if (settings != null && settings.level > 0)
        {
            items = GameResources.getTextRange(0, 4);
        }
        else
        {
            items = GameResources.getTextRange(1, 3);
        }

        if (soundOn)
        {
            // The second-to-last entry is the sound toggle: text 2 when sound is on, text 4 when
            // it is off. activateItem case 2 rewrites the same slot.
            items[items.length - 2] = GameResources.getText(2);
        }
        else
        {
            items[items.length - 2] = GameResources.getText(4);
        }

        setMenu(items, 0);
    }

    public final void showPauseMenu()
    {
        // Takes input back from the game. gamePaused makes item 0 resume the existing game instead
        // of starting a new one.
        GameCanvas.setController(this);
        gamePaused = true;
        // Always the four-entry list, because handleNavigationKey uses selectedIndex directly
        // while gamePaused is set.
        String items[] = GameResources.getTextRange(0, 4);

        if (soundOn)
        {
            items[items.length - 2] = GameResources.getText(2);
        }
        else
        {
            items[items.length - 2] = GameResources.getText(4);
        }
        setMenu(items, 0);
    }

    public final void resetToMenu()
    {
        canvas.clearScreen();
        GameCanvas.setController(this);
        gamePaused = false;
        GameResources.getTextRange(13, 1);
        // Gives the page lines a fresh empty array.
        pageLines = new String[10];
        if (soundOn)
        {
            GameResources.getInstance().playMusic();
        }
        showMainMenu();
        GameCanvas.requestRedraw();
        canvas.repaint();
    }

    public final void setScore(int score)
    {
        // If ScoreStore failed, settings is null; the resulting exception is caught and the score
        // is not saved.
        try
        {
            settings.score = score;
            settings.save();
        }
        catch (Exception exception)
        {
            // no-op
        }
    }

    public final void setProgress(int progress)
    {
        try
        {
            settings.level = progress;
            settings.save();
        }
        catch (Exception exception)
        {
            // no-op
        }
    }

    /**
     * Resets the selection to the first entry and switches to list state 0.
     */
    private void setMenu(String items[], int action)
    {
        state = 0;
        menuItems = items;
        selectedIndex = 0;
        menuAction = action;
        GameCanvas.requestRedraw();
        canvas.repaint();
    }

    public final void paint(Graphics graphics)
    {
        // Anchor 3 centres the first splash on a white fill. Anchor 20 places the second splash at
        // the top-left corner with no fill.
        switch (state)
        {
            case 0:
                drawMenu(graphics);
                return;

            case 1:
                drawMessage(graphics);
                break;

            case 3:
                int splashHeight = GameResources.getInstance().getSplashImage(0).getHeight();
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                graphics.drawImage(GameResources.getInstance().getSplashImage(0), getScreenWidth() / 2, getScreenHeight() / 2, 3);
                return;

            case 4:
                graphics.drawImage(GameResources.getInstance().getSplashImage(2), 0, 0, 20);
                return;
        }
    }

    public final void handleKey(int key)
    {
        // Keys pressed during the splash sequence are dropped while running is true.
        if (running)
        {
            return;
        }
        switch (state)
        {
            case 0:
                handleMenuKey(key);
                break;

            case 1:
                handleConfirmKey(key);
                break;
        }
        try
        {
            // Repaints only when GameCanvas.getActive returns non-null; any exception here is
            // swallowed.
            if (null != GameCanvas.getActive())
            {
                canvas.repaint();
            }
        }
        catch (Exception exception)
        {
            // no-op
        }
    }

    private void drawMenu(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        GameLoop.drawImageIfPresent(g, GameResources.getInstance().getMenuImage(6));
        // Centres the footer images 13 px above the bottom. For an image 20 px tall, footerOffset
        // is 2 and its top sits at 320 - 25 + 2 = 297, so its middle lands at 307. Anchor 24 pins
        // the right edge at x 237 and anchor 20 the left edge at x 3.
        int footerHeight = GameResources.getInstance().getMenuImage(0).getHeight() / 2;
        int footerOffset = 12 - footerHeight;
        g.drawImage(GameResources.getInstance().getMenuImage(0), getScreenWidth() - 3, getScreenHeight() - 25 + footerOffset, 24);
        g.drawImage(GameResources.getInstance().getMenuImage(1), 3, getScreenHeight() - 25 + footerOffset, 20);

        int menuStart = 150;
        int menuSpacing = 30;
        int boxPadding = 3;
        int boxWidth = 130;
        int boxHeight = 15;
        // Rows are 30 px apart starting at y 150: entry i is centred at 150 + 30i, so the fourth
        // entry sits at 240 inside a 130 by 15 rounded box.
        for (int i = 0; i < menuItems.length; i++)
        {
            g.setColor(7494675);
            g.fillRoundRect(getScreenWidth() / 2 - boxWidth / 2, (menuStart + menuSpacing * i) - boxHeight / 2, boxWidth, boxHeight, 10, 10);
            String label = menuItems[i];
            TextRenderer.drawText(g, label, getScreenWidth() / 2, menuStart + menuSpacing * i, 3);
            // The selection marker is drawn on both sides of the label, 3 px beyond each edge. For
            // a 60 px label it sits at x 87 with anchor 10 (right, vertically centred) and at x
            // 153 with anchor 6 (left, vertically centred).
            if (i == selectedIndex)
            {
                int labelWidth = TextRenderer.getTextWidth(label, 101);
                int frameGap = boxPadding * 2;
                g.drawImage(GameResources.getInstance().getMenuImage(4), getScreenWidth() / 2 - labelWidth / 2 - frameGap / 2, menuStart + menuSpacing * i, 10);
                g.drawImage(GameResources.getInstance().getMenuImage(4), getScreenWidth() / 2 + labelWidth / 2 + frameGap / 2, menuStart + menuSpacing * i, 6);
            }
        }

        g.setColor(0);
    }

    private void drawMessage(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        GameLoop.drawImageIfPresent(g, GameResources.getInstance().getMenuImage(6));
        // The label sits one panel height above the bottom. Authors pages have a single entry, so
        // their label gets no angle brackets.
        int titleHeight = TextRenderer.getPanelHeight(101);
        GameLoop.drawLines(g, pageLines);
        String label = menuItems[selectedIndex];
        if (menuItems.length > 1)
        {
            label = "<" + label + ">";
        }
        TextRenderer.drawText(g, label, getScreenWidth() / 2, getScreenHeight() - titleHeight, 3);
    }

    private void handleMenuKey(int key)
    {
        // Only action 0 is handled; keys under any other action are ignored in state 0.
        switch (menuAction)
        {
            case 0:
                handleNavigationKey(key);
                return;
        }
    }

    private void handleConfirmKey(int key)
    {
        switch (menuAction)
        {
            case 2:
                advance();
                break;
        }
    }

    private void advance()
    {
        // Authors pages run page 0 then page 1, then return to the main menu or the pause menu
        // depending on gamePaused.
        if (menuAction == 2 && authorsPage < 1)
        {
            authorsPage++;
            buildAuthorsPage();
        }
        else if (!gamePaused)
        {
            showMainMenu();
        }
        else
        {
            showPauseMenu();
        }
    }

    private void handleNavigationKey(int key)
    {
        if (moveSelection(key))
        {
            return;
        }
        switch (key)
        {
            // Keys 4, 12 and 14 activate the selection, while 13 and 15 jump straight to the exit
            // item.
            case 4:
            case 12:
            case 14:
                // With no progress and no pause, selectedIndex 2 becomes item 3 and opens the
                // authors pages. With progress, index 2 is item 2, the sound toggle.
                if ((settings == null || settings.level <= 0) && !gamePaused)
                {
                    activateItem(selectedIndex + 1);
                }
                else
                {
                    activateItem(selectedIndex);
                }
                break;

            case 13:
            case 15:
                activateItem(4);
                break;
        }
    }

    private void activateItem(int item)
    {
        switch (item)
        {
            default:
                break;

            // Item 0 is reachable only with saved progress or while paused, so settings is
            // non-null when startGame(settings.level) runs.
            case 0:
                if (gamePaused)
                {
                    // Resumes the paused game with the current sound setting and frees the menu
                    // images first.
                    game.soundEnabled = soundOn;
                    if (soundOn)
                    {
                        GameResources.stopMusic();
                    }
                    GameResources.getInstance().releaseScreenImages();
                    game.resumeGame();
                }
                else
                {
                    startGame(settings.level);
                }
                break;

            case 1:
                // The cleared progress is saved before the new game starts at level 0.
                setProgress(0);
                startGame(0);
                break;

            case 2:
                // The toggle slot is second-to-last in both the main and pause lists, so rewriting
                // menuItems updates whichever list is shown. The flag changes even if saving
                // fails.
                soundOn = !soundOn;
                try
                {
                    settings.soundEnabled = soundOn;
                    settings.save();
                }
                catch (Exception exception)
                {
                }
                if (soundOn)
                {
                    GameResources.getInstance().playMusic();
                    menuItems[menuItems.length - 2] = GameResources.getText(2);
                }
                else
                {
                    menuItems[menuItems.length - 2] = GameResources.getText(4);
                    GameResources.stopMusic();
                }
                canvas.repaint();
                break;

            case 3:
                authorsPage = 0;
                buildAuthorsPage();
                break;

            case 4:
                // Errors while closing the store are ignored, so exit still reaches
                // notifyDestroyed.
                try
                {
                    settings.close();
                }
                catch (Exception exception1)
                {
                }
                GameResources.stopMusic();
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
        }
    }

    private boolean moveSelection(int direction)
    {
        // Direction 1 moves up and wraps from the first entry to the last. Direction 3 moves down
        // with modulo wrap, so index 2 of 3 goes to 0. Returning true tells the caller the key was
        // used.
        switch (direction)
        {
            case 1:
                if (selectedIndex == 0)
                {
                    selectedIndex = menuItems.length - 1;
                }
                else
                {
                    selectedIndex--;
                }
                return true;

            case 3:
                selectedIndex = (selectedIndex + 1) % menuItems.length;
                return true;
        }
        return false;
    }

    private void startGame(int level)
    {
        // A fresh GameLoop is created each time and registered with the midlet, so pauseApp can
        // stop it.
        game = new GameLoop(midlet, this, canvas);
        midlet.setGame(game);
        gamePaused = false;
        GameLoop.setLevel(level);
        game.soundEnabled = soundOn;
        GameLoop.setPaused(musicOn);
        GameLoop.setScore(score);
        if (soundOn)
        {
            GameResources.stopMusic();
        }
        // Menu screen images are released and a collection is requested before the loop starts, so
        // the game begins with the menu images gone.
        GameResources.getInstance().releaseScreenImages();
        System.gc();
        game.resumeGame();
    }

    public final void run()
    {
        // Each splash lasts until more than 50 * 50 = 2500 ms have passed; the loop polls
        // continuously without sleeping.
        byte splashDuration = 50;
        // Waits until the canvas is on screen, so splash timing starts from its first display.
        while (!canvas.isShown())
        {
            Thread.yield();
        }
        startTime = System.currentTimeMillis();
        GameCanvas.requestRedraw();
        canvas.repaint();
        canvas.serviceRepaints();
        while (running)
        {
            if (System.currentTimeMillis() - startTime > splashDuration * 50)
            {
                // The first timeout switches from state 3 to 4 and restarts the clock. The second
                // frees the splash images, ends the loop and opens the main menu.
                if (4 == state)
                {
                    running = false;
                    GameResources.getInstance().releaseSplashImages();
                    showMainMenu();
                }
                else
                {
                    startTime = System.currentTimeMillis();
                    state = 4;
                    GameCanvas.requestRedraw();
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
        }
    }
}
