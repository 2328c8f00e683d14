/*
 * Runs the game on a background thread that steps through phases. Phase 0 shows scrollable story
 * text and loads the level image, phase 1 resets the level, phase 2 plays a round of catching
 * falling items, and phase 3 shows a prompt after the round ends. Each pass of run() calls one
 * phase handler, then sleeps for the rest of a 50 ms frame slot. Items, score, progress and phase
 * live in static fields, so the static paint method can draw the same state the thread updates.
 * resumeGame starts or continues the loop, stopGame halts it, and key codes are read from
 * view.keyState and cleared with consumeInput.
 */
package unnamed;

import game.VSG2Midlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends Thread {

    /**
     * Seeded once from the clock and shared by every random choice: fall speed, item frame, spawn
     * x and which item group to draw from.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Static so setLevel can set it before the thread runs. Value 5 selects the result screen in
     * updateState and paint, and value 6 makes the story phase skip its key wait.
     */
    public static int level = 0;
    public boolean soundEnabled = true;
    private long lastTickTime;
    private static GameCanvas view = null;
    private static GameLoop instance = null;
    /**
     * Volatile because stopGame and resumeGame write it from other threads while run() polls it.
     */
    private volatile boolean running = true;
    private static int score = 0;
    private boolean levelComplete;
    private static boolean restartRequested;
    private int fps = 20;
    /**
     * With fps at 20 this gives 50 ms per loop pass.
     */
    private int frameDelay = 1000 / fps;
    /**
     * Only player's position and frame are used for movement and collisions. The icon drawn at
     * that position comes from playerMarker.frame.
     */
    private static Animator player = new Animator();
    private static Animator playerMarker = new Animator();
    private boolean sfxPending;
    private boolean moving;
    private boolean moveRight;
    /**
     * Kept within 0..100 by catchItem and dropItem. Passing 100 ends the round.
     */
    private static int progress = 0;
    private long nextSpawnTime;
    /**
     * spawnFrom is the first item frame, spawnSpan the size of the first frame group and
     * spawnCount the size of the second group that follows it.
     */
    private int spawnFrom;
    private int spawnSpan;
    private int spawnCount;
    private static Animator[] effects = new Animator[20];
    /**
     * Fixed capacity of 20 falling items, with itemCount valid entries at the front.
     */
    private static Animator[] items = new Animator[20];
    private static int itemCount;
    private static int effectCount;
    private static Animator hintSprite = new Animator();
    private static boolean paused = false;
    /**
     * initLevel sets this to -1, so the first comparison in updateGame triggers handleInput unless
     * keyState is also -1.
     */
    private int lastState;
    private static String[] messages;
    /**
     * Story-screen scroll state: index of the first shown line, window height in lines, and
     * whether up or down scrolling is still possible.
     */
    private static int scrollOffset;
    private static int visibleLines;
    private static int lineCount;
    private static boolean scrollingUp;
    private static boolean scrollingDown;
    private static boolean showHint;
    /**
     * Selects between the story text and the level-passed staircase view in drawStoryScreen.
     */
    private static boolean showingResult = false;
    /**
     * Makes the next paint fill the whole background once, then clears itself.
     */
    private static boolean needsRedraw = true;
    private static int phase = 0;
    private MenuController listener = null;
    private VSG2Midlet midlet = null;

    /**
     * Leaves running false and does not start the thread; resumeGame does both.
     */
    public GameLoop(VSG2Midlet midlet, MenuController listener, GameCanvas view) {
        this.listener = listener;
        this.midlet = midlet;
        GameLoop.view = view;
        running = false;
        instance = this;
    }

    /**
     * Resets the round state and sets phase 2, so the next loop pass plays the round. The mode
     * argument receives the level index.
     */
    private void initLevel(int mode) {
        lastTickTime = System.currentTimeMillis();
        progress = 0;
        levelComplete = false;
        restartRequested = false;
        sfxPending = false;
        moving = false;
        itemCount = 0;
        lastState = -1;
        phase = 2;
        needsRedraw = true;
        // Per-level tables indexed by level, so level must stay inside their bounds.
        spawnFrom = GameResources.firstItemFrame[level];
        spawnSpan = GameResources.firstGroupSize[level];
        spawnCount = GameResources.secondGroupSize[level];
        EffectManager.getInstance().reset();
        switch(mode) {
            case 8:
                break;
            // Any mode other than 8 creates a fresh player at (90, 265) and moves the marker to
            // the same spot.
            default:
                player = new Animator();
                player.place(90, 265, 0, 0);
                playerMarker.place(90, 265, 0, 0);
        }

        // Drops keys pressed during the story screen so they do not act on the first game tick.
        view.consumeInput();
    }

    public final void run() {
        try {
            Thread.yield();

            // the thread stays alive while the game is stopped so that it can be resumed
            while (true) {
                Thread.yield();
                // While running is false, the outer loop keeps the thread alive and only yields,
                // so resumeGame can restart stepping without a new thread.
                while (running) {
                    long startTime = System.currentTimeMillis();
                    if (running) {
                        switch(phase) {
                            case 0:
                                runStoryScreen(level);
                                break;
                            case 1:
                                initLevel(level);
                                break;
                            case 2:
                                updateState(level);
                                break;
                            default:
                                break;
                        }

                        long loopDuration;
                        // Fills the 50 ms slot: a pass that took 20 ms sleeps 30 ms, and a pass
                        // longer than 50 ms does not sleep at all.
                        if ((loopDuration = System.currentTimeMillis() - startTime) < frameDelay) {
                            try {
                                sleep(frameDelay - loopDuration);
                            } catch (Exception ignored) {
                            }
                        }

                        Thread.yield();
                        // If the canvas is no longer the shown screen, pauses the app.
                        if (!view.isShown()) {
                            midlet.pauseApp();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both bounds are inclusive: randomInt(3, 4) computes abs(n) % 2 + 3, which is 3 or 4.
     */
    private static int randomInt(int min, int max) {
        if (min == max) {
            return min;
        } else {
            return Math.abs(random.nextInt()) % (max - min + 1) + min;
        }
    }

    /**
     * Order per tick: advance items and resolve catches or drops, spawn when due, process input,
     * start the movement effect, update effects, repaint, then end the round if it was won.
     */
    private void updateGame() {
        long timeNow = System.currentTimeMillis();
        updateItems();
        if (timeNow >= nextSpawnTime) {
            spawnItem();
        }

        // Input is handled when the key state changes, or every 50 ms while it stays the same, so
        // a held movement key repeats its step.
        if (view.keyState != lastState || timeNow - lastTickTime >= 50L) {
            lastState = view.keyState;
            handleInput();
            lastTickTime = timeNow;
        }

        // movePlayer sets sfxPending when movement starts or changes direction. The effect is
        // attached to the marker once per change, not on every step.
        if (sfxPending) {
            EffectManager.getInstance().attachSprite(playerMarker, moveRight);
            sfxPending = false;
        }

        EffectManager.getInstance().update();
        repaintScreen();
        if (levelComplete) {
            finishLevel();
        }

        if (restartRequested) {
            finishLevel();
        }


    }

    private void updateResultScreen() {
        handleExit();
        repaintScreen();
    }

    /**
     * Movement cases leave the key state unconsumed so it repeats on later ticks. The default case
     * stops movement and clears the input.
     */
    private void handleInput() {
        switch (view.keyState) {
            case 0:
                movePlayer(6);
                return;
            case 2:
                movePlayer(-6);
                return;
            case 12:
            case 14:
                midlet.pauseApp();
                return;
            default:
                stopMoving();
                view.consumeInput();
                return;
        }
    }

    /**
     * Detaches the effect only if one was attached by a move, so repeated calls are harmless.
     */
    private void stopMoving() {
        if (moving) {
            EffectManager.getInstance().detachSprite();
            moving = false;
        }
    }

    private void movePlayer(int dx) {
        // The new x must stay strictly between 20 and 225. For example, x 222 with dx 6 gives 228,
        // so the player stops instead of moving.
        if (player.x + dx >= 225 || player.x + dx <= 20) {
            stopMoving();
            return;
        }

        int oldX = player.x;
        int oldY = player.y;
        int playerRadius = GameResources.getGameImage(player.frame, 0).getWidth() / 2;
        player.move(dx, 0);
        // Marks a needed effect restart on the first move or on a reversal, comparing the stored
        // direction with the sign of dx.
        if (!moving || moveRight != dx > 0) {
            moving = true;
            sfxPending = true;
            moveRight = dx > 0;
        }

        int hitIndex;
        // Collisions are tested at the position before the move. The search restarts after each
        // catch because catchItem swaps the last item into the removed slot, so the loop ends only
        // when no item overlaps.
        do {
            if ((hitIndex = findHitItem(oldX, oldY, playerRadius, items, itemCount)) != -1) {
                catchItem(hitIndex);
            }
        } while (hitIndex != -1);
    }

    private void updateItems() {
        int playerX = player.x;
        int playerY = player.y;
        int playerRadius = GameResources.getGameImage(player.frame, 0).getWidth() / 2;

        // Runs backwards because removeItem moves the last item into slot i. That item was already
        // processed, so no item is skipped or advanced twice.
        for(int i = itemCount - 1; i >= 0; --i) {
            items[i].advance();
            if (hitsItem(playerX, playerY, playerRadius, items[i])) {
                catchItem(i);
            } else if (items[i].y >= view.getHeight() - 20) {
                dropItem(i);
            }
        }
    }

    /**
     * The item's value is both its progress gain and a tenth of its score change, so a
     * value of 5 adds 5 progress and 50 points. Non-positive values play the other sound.
     */
    private void catchItem(int index) {
        int itemScore = GameResources.getItemValue(items[index].frame);
        progress += itemScore;
        score += 10 * itemScore;
        if (itemScore > 0 && soundEnabled) {
            GameResources.playSound(0);
        } else if (soundEnabled) {
            GameResources.playSound(1);
        }

        // Catching a negative item at low progress costs no points: progress 3 with value -5 drops
        // to -2, is clamped to 0, and the -50 score change is undone. Exactly 100 does not finish
        // the round; only exceeding it does.
        if (progress < 0) {
            progress = 0;
            score -= 10 * itemScore;
        } else if (progress > 100) {
            progress = 100;
            levelComplete = true;
        }

        itemCount = removeItem(index, items, itemCount);
    }

    /**
     * Only positive items cost progress and score when missed; non-positive items simply
     * disappear.
     */
    private void dropItem(int index) {
        int itemScore;
        if ((itemScore = GameResources.getItemValue(items[index].frame)) > 0) {
            progress -= itemScore;
            score -= 10 * itemScore;
        }

        // Clamps progress at zero and refunds the score: progress 2 missing a value-5 item goes to
        // -3, then to 0, and the 50 points come back.
        if (progress < 0) {
            progress = 0;
            score += 10 * itemScore;
        }

        itemCount = removeItem(index, items, itemCount);
    }

    private boolean spawnItem() {
        int delayFactor = 2;
        int fallSpeed;
        // Above 50 progress, items fall 4 to 8 px per step instead of 3 to 4, and the spawn delay
        // shortens.
        if (progress > 50) {
            fallSpeed = randomInt(4, 8);
            delayFactor = 1;
        } else {
            fallSpeed = randomInt(3, 4);
        }

        int minFrame = spawnFrom;
        int maxFrame = spawnFrom + spawnSpan + spawnCount - 1;
        // With both groups non-empty, one group is chosen with even odds. For spawnFrom 10, span 3
        // and count 2, the full range is 10..14, split into 10..12 and 13..14.
        if (spawnCount > 0 && spawnSpan > 0) {
            if (randomInt(0, 10000) % 2 == 0) {
                minFrame = spawnFrom + spawnSpan;
            } else {
                maxFrame = spawnFrom + spawnSpan - 1;
            }
        }

        // Delay is 1000 + f*500 - rand(0, f*500) ms: 1000 to 2000 ms when f is 2, and 1000 to 1500
        // ms when f is 1.
        nextSpawnTime = System.currentTimeMillis() + 1000L + delayFactor * 500 - randomInt(0, delayFactor * 500);
        int newItem = randomInt(minFrame, maxFrame);
        int itemHeight = GameResources.getGameImage(newItem, 0).getHeight();
        int itemSize = Math.max(itemHeight, GameResources.getGameImage(newItem, 0).getWidth());

        int itemX;
        // Retries the x position until the new item, using its larger image side as radius,
        // overlaps no existing item at the spawn height of 20.
        do {
            itemX = randomInt(20, 225);
        } while(findHitItem(itemX, 20, itemSize, items, itemCount) != -1);

        Animator item = new Animator();
        item.place(itemX, 20, newItem, 0);
        item.setVelocity(0, fallSpeed);
        // When 20 items already exist, addItem ignores the new one, but the next spawn time is
        // still set.
        itemCount = addItem(item, items, itemCount);
        return true;
    }

    /**
     * Returns the lowest overlapping index, or -1 if none.
     */
    private int findHitItem(int x, int y, int radius, Animator[] list, int count) {
        for(int i = 0; i < count; ++i) {
            if (hitsItem(x, y, radius, list[i])) {
                return i;
            }
        }
        return -1;
    }

    private boolean hitsItem(int x, int y, int radius, Animator item) {
        // Items use half the image height as radius, while the player uses half the image width.
        int itemRadius = GameResources.getGameImage(item.frame, 0).getHeight() / 2;
        return circlesOverlap(x, y, radius, item.x, item.y, itemRadius);

    }

    /**
     * Returns the new count, which is unchanged when the list already holds 20.
     */
    private static int addItem(Animator item, Animator[] list, int count) {
        if (count < 20) {
            list[count] = item;
            ++count;
        }
        return count;
    }

    /**
     * Swap-remove: the last item fills the hole, so order is not kept. An index at or past count
     * leaves the list as it is.
     */
    private static int removeItem(int index, Animator[] list, int count) {
        if (index < count) {
            list[index] = list[count - 1];
            --count;
        }
        return count; }

   private static void drawGame(Graphics graphics) {
        // Draws the marker's frame image centred at the player's x and 20 px below the player's y.
        drawItemIcon(graphics, player, playerMarker.frame);
        graphics.drawImage(GameResources.getMenuImage(5), 3, view.getHeight() - 25 + 3, 20);

        drawItems(graphics, items, itemCount);
        drawItems(graphics, effects, effectCount);
        // The hint sprite is shown only while the effect manager is active.
        if (!EffectManager.getInstance().isIdle()) {
            hintSprite.draw(graphics);
        }
    }

    private static void drawItems(Graphics graphics, Animator[] list, int count) {
        for(int i = 0; i < count; ++i) {
            list[i].draw(graphics);
        }
    }

    /**
     * x is the bar's centre. The fill is proportional to percent: width 70 at 50 percent fills
     * 68*50/100 = 34 px. Horizontal bars grow from the left, vertical bars from the bottom.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int percent, boolean horizontal) {

        graphics.setColor(16777215);
        graphics.drawRect(x - width / 2, y, width, height);
        graphics.setColor(0);
        graphics.drawLine(x - width / 2 + 2, y + height + 1, x + width / 2 + 1, y + height + 1);
        graphics.drawLine(x + width / 2 + 1, y + height + 1, x + width / 2 + 1, y + 1);
        graphics.setColor(10197915);
        graphics.fillRect(x - width / 2 + 1, y + 1, width - 1, height - 1);
        graphics.setColor(12976128);
        int fill;
        if (horizontal) {
            fill = (width - 2) * percent / 100;
            graphics.fillRect(x - width / 2 + 1, y + 1, fill, height - 1);
        } else {
            fill = (height - 2) * percent / 100;
            graphics.fillRect(x - width / 2 + 1, y + height - fill, width - 1, fill);
        }
    }

    private static void drawItemIcon(Graphics graphics, Animator item, int icon) {
        graphics.drawImage(GameResources.getGameImage(icon, 0), item.x, item.y + 20, 3);
    }

    /**
     * Key codes 4 and 12 stop the loop, free the level image, reload the menu images and return to
     * the menu. Input is consumed in every case.
     */
    private void handleExit() {
        switch (view.keyState) {
            case 4:
            case 12:
                listener.setProgress(0);
                running = false;
                GameResources.clearCurrentImage();
                System.gc();
                GameResources.getInstance().loadScreenImages(true);
                view.loading = false;
                listener.resetToMenu();
                break;
            default:
                break;
        }

        view.consumeInput();
    }

    private void updateState(int levelIndex) {
        switch (levelIndex) {
            case 5:
                updateResultScreen();
                return;
            default:
                updateGame();
        }
    }

    private static void drawWinScreen(Graphics graphics) {
        drawImageIfPresent(graphics, GameResources.getMenuImage(6));
        Image playerImage = GameResources.getGameImage(0, 0);
        graphics.drawImage(playerImage, 120, 180, 3);
        // Text is placed below the player image, centred on the screen width, at 10 px line steps.
        TextRenderer.drawText(graphics, "Поздравляем!", view.getWidth() / 2, 180 + playerImage.getHeight() / 2 + 3, 3);
        TextRenderer.drawText(graphics, "Вы прошли игру!", view.getWidth() / 2, 180 + playerImage.getHeight() / 2 + 13, 3);
        TextRenderer.drawText(graphics, "Вы набрали: " + score + " очков", view.getWidth() / 2, 180 + playerImage.getHeight() / 2 + 23, 3);

    }

    private static void drawPlayScreen(Graphics graphics) {
        drawImageIfPresent(graphics, GameResources.getCurrentImage());
        drawGame(graphics);
        // The score is drawn with anchor 24 (top right) 4 px from the right edge. The progress bar
        // is centred at x 55.
        TextRenderer.drawText(graphics, String.valueOf(score), view.getWidth() - 4, 25, 24);
        drawBar(graphics, 55, 25, 70, 6, progress, true);
    }

    /**
     * Builds the message list from two wrapped texts, with the first text's lines placed first. It
     * loads the level image and then, except at level 6, blocks the game thread in a key loop
     * until the player leaves.
     */
    private void runStoryScreen(int stage) {
        GameResources.getInstance().loadMenuImages();
        String[] introText = TextRenderer.wrapText(GameResources.getText(18), 150, 101);

        String[] fullText = TextRenderer.wrapText(GameResources.getText(19), 150, 101);
        String[] combinedText = new String[fullText.length + introText.length];
        for(int i = 0; i < introText.length; i++) {
            combinedText[i] = introText[i];
        }

        for(int i = introText.length; i < introText.length + fullText.length; i++) {
            combinedText[i] = fullText[i - introText.length];
        }

        messages = combinedText;
        scrollOffset = 0;
        visibleLines = 10;
        lineCount = messages.length;
        scrollingUp = false;
        scrollingDown = false;
        showHint = false;
        GameCanvas.clearInput();
        // Repaints before the image load so the text shows while loading.
        if (level < 6) {
            repaintScreen();
        }

        if (level <= 6) {
            view.loading = true;
            GameResources.getInstance().loadLevelImage(stage);
            view.loading = false;
        }

        // At level 6 the story goes straight to level setup without waiting for a key.
        if (level == 6) {
            phase = 1;
            return;
        }

        showHint = true;
        if (visibleLines < lineCount) {
            scrollingDown = true;
        } else {
            scrollingDown = false;
        }

        repaintScreen();
        view.consumeInput();

        // blocks until the player leaves the story screen
        while(true) {
            // Key code 1 scrolls up and 3 scrolls down. With 14 lines and 10 visible, scrollOffset
            // ranges from 0 to 4, and each flag clears at its end of that range.
            switch (view.keyState) {
                case 1:
                    if (scrollingUp) {
                        --scrollOffset;
                        if (scrollOffset == 0) {
                            scrollingUp = false;
                        }

                        if (scrollOffset + visibleLines < lineCount) {
                            scrollingDown = true;
                        }
                    }

                    view.consumeInput();
                    repaintScreen();
                    break;
                case 3:
                    if (scrollingDown) {
                        ++scrollOffset;
                        if (scrollOffset > 0) {
                            scrollingUp = true;
                        }

                        if (scrollOffset + visibleLines == lineCount) {
                            scrollingDown = false;
                        }
                    }

                    view.consumeInput();
                    repaintScreen();
                    break;
                // While showingResult is false, the first press only switches to the staircase
                // view. Only resumeGame resets it, so once it is true each press leaves at once:
                // levels below 6 go to setup, and anything else resets progress and score and
                // returns to the menu.
                case 4:
                    if (!showingResult) {
                        showingResult = true;
                        view.consumeInput();
                        repaintScreen();
                        break;
                    }

                    if (level < 6) {
                        phase = 1;
                        return;
                    }

                    listener.setProgress(0);
                    listener.setScore(0);
                    running = false;
                    GameResources.clearCurrentImage();
                    System.gc();
                    GameResources.getInstance().loadScreenImages(true);
                    view.loading = false;
                    listener.resetToMenu();
                    return;
                default:
                    break;
            }

            // Polls keys with only a yield between checks, so this loop keeps the thread busy
            // until a leaving key arrives.
            Thread.yield();
        }
    }

    public static void drawImageIfPresent(Graphics graphics, Image image) {
        if (image != null) {
            graphics.drawImage(image, 0, 0, 20);
        }

    }

    private static void drawStoryScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, view.getWidth(), view.getHeight());
        drawImageIfPresent(graphics, GameResources.getMenuImage(6));
        // Draws up to visibleLines lines, 8 px apart from y 160, starting at scrollOffset.
        if (!showingResult) {
            for(int line = scrollOffset; line < scrollOffset + visibleLines && line < lineCount; ++line) {
                TextRenderer.drawText(graphics, messages[line], view.getWidth() / 2, 160 + (line - scrollOffset) * 8, 3);
            }
        } else {
        int stepY = 237;
        Image stepImage = GameResources.getMenuImage(2);
        int stepWidth = stepImage.getWidth();
        // Places the player icon bottom-centred on step level-1, with each step 38 px right and 10
        // px higher.
        graphics.drawImage(GameResources.getGameImage(0, 0), 28 + (level - 1) * 38 + stepWidth / 2, 239 - 10 * (level - 1), 33);

        // Draws five steps at x offsets 0 to 152, each clipped to end at y 247. The clip is reset
        // afterwards so later drawing is not cut off.
        for(int stepX = 0; stepX < 190; stepX += 38) {
            graphics.setClip(28 + stepX, stepY, stepWidth, 247 - stepY);
            graphics.drawImage(stepImage, 28 + stepX, stepY, 20);
            stepY -= 10;
        }
        graphics.setClip(0, 0, view.getWidth(), view.getHeight());

        TextRenderer.drawText(graphics, "Уровень " + String.valueOf(level) + " пройден", view.getWidth() / 2, 255, 3);
    }

        if (showHint) {
            TextRenderer.drawWrappedText(graphics, GameResources.getText(14), view.getWidth() / 2, view.getHeight() - 40, 3,101);
        }

    }

    /**
     * Compares squared distance with the sum of the squared radii: with both radii 10, circles
     * count as overlapping up to a distance of about 14.1.
     */
    private static boolean circlesOverlap(int x1, int y1, int radius1, int x2, int y2, int radius2) {
        int radius1Squared = radius1 * radius1;
        int radius2Squared = radius2 * radius2;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx * dx + dy * dy <= radius1Squared + radius2Squared) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches on phase. Phase 1 draws nothing beyond the optional background fill, and
     * exceptions are printed rather than thrown to the canvas.
     */
    public static void paint(Graphics graphics) {
        try {
            if (needsRedraw) {
                view.fill(graphics, 5316354);
                needsRedraw = false;
            }

            switch (phase) {
                case 0:
                    drawStoryScreen(graphics);
                    return;
                case 2:
                    switch (level) {
                        case 5:
                            drawWinScreen(graphics);
                            return;
                        default:
                            drawPlayScreen(graphics);
                            return;
                    }

                case 3:
                    drawPrompt(graphics);
                    return;
                default:
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawPrompt(Graphics graphics) {
        String promptText;
        if (restartRequested) {
            promptText = GameResources.getText(17);
        } else {
            promptText = GameResources.getText(16);
        }

        TextRenderer.prepare(promptText, 101);
        TextRenderer.selectFont(101);
        TextRenderer.drawText(graphics, promptText, view.getWidth() / 2, view.getHeight() / 2 - 15, 3);
    }

    /**
     * serviceRepaints waits for the paint to finish, so the frame is on screen before callers
     * continue, for example before finishLevel's one-second sleep.
     */
    private static void repaintView(GameCanvas canvas) {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void repaintScreen() {
        repaintView(view);
    }

    public static void drawLines(Graphics graphics, String[] lines) {
        int lineHeight = TextRenderer.selectFont(101);

        for(int i = 0; i < lines.length; ++i) {
            // Centres the block around y 160 in steps of lineHeight + 1: three lines with a height
            // of 10 land at 155, 166 and 177.
            TextRenderer.drawText(graphics, lines[i], 120, 160 - lines.length / 2 * lineHeight + i * (lineHeight + 1) + lineHeight / 2, 3);
        }
    }

    /**
     * Frees the level image and reloads the menu screen images before the pause menu is shown.
     */
    public final void stopGame() {
        // Clears running first so the loop stops stepping before images are freed. clearInput
        // drops stale keys before the pause menu is shown.
        running = false;
        view.loading = true;
        if (soundEnabled) {
            GameResources.stopMusic();
        }

        GameResources.clearCurrentImage();
        System.gc();
        GameResources.getInstance().loadScreenImages(true);
        view.loading = false;
        GameCanvas.clearInput();
        notifyPaused();
    }

    private void finishLevel() {
        // Phase 3 makes paint show the prompt during the one-second sleep below.
        phase = 3;
        levelComplete = false;
        if (soundEnabled) {
            if (restartRequested) {
                GameResources.playSound(3);
            } else {
                GameResources.playSound(2);
            }
        }

        repaintScreen();

        try {
            Thread.sleep(1000L);
        } catch (Exception ignored) {
        }

        view.consumeInput();
        GameResources.clearCurrentImage();
        // Below level 6, or on restart, reports the level to the listener and returns to the story
        // phase; the level advances only when not restarting. Otherwise phase stays 3.
        if (level < 6 || restartRequested) {
            if (!restartRequested) {
                ++level;
            }

            listener.setProgress(level);
            phase = 0;
        }

        restartRequested = false;
    }

    private void notifyPaused() {
        listener.showPauseMenu();
    }

    public static void setLevel(int levelIndex) {
        level = levelIndex;
    }

    public static void drawLoading(Graphics graphics, int loaded, int total) {
        TextRenderer.drawText(graphics, "Загрузка...", view.getWidth() / 2, view.getHeight() - 20 - 6, 3);
        // Shows loaded as a percentage of total, which must be non-zero: 3 of 12 gives 25.
        drawBar(graphics, view.getWidth() / 2, view.getHeight() - 20, 92, 6, loaded * 100 / total, true);
    }

    /**
     * The first call starts the thread in the story phase, with the staircase view chosen for any
     * level except 0. Later calls only reload the level image and repaint. running is set last, so
     * the loop begins stepping only after this setup.
     */
    public final void resumeGame() {
        GameCanvas.setOwner(null);
        needsRedraw = true;
        view.consumeInput();
        if (!isAlive()) {
            if (level == 0) {
                showingResult = false;
            } else {
                showingResult = true;
            }

            phase = 0;
            start();
        } else {
            view.loading = true;

            GameResources.getInstance().loadLevelImage(level);
            view.loading = false;
            repaintScreen();
        }

        running = true;
    }

    public static void setPaused(boolean pausedFlag) {
        paused = pausedFlag;
    }


    public static void setScore(int scoreValue) {
        score = scoreValue;
    }

}
