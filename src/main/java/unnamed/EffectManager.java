/*
 * Shared per-frame effect state driven by repeated update calls. Each call advances timed sprites,
 * steps a short-lived motion, flips a screen shake offset, oscillates the frame of one active
 * sprite, and ticks a focus sprite until it reaches a target. getInstance creates the shared
 * instance on first use. reset clears the focus, the sprite list and the active sprite.
 * attachSprite and detachSprite bracket the oscillation, and isIdle reports whether a focus sprite
 * is still moving.
 */
package unnamed;

public final class EffectManager
{
    /**
     * While the shake lasts, update negates both offsets on each call so the screen jitters
     * between +v and -v. Once shakeDuration has passed since lastShake, resetShake zeroes them.
     */
    public int shakeX;
    public int shakeY;
    private long lastShake;
    private long shakeDuration;
    private int spriteCount;
    /**
     * Fixed capacity of 40. Entries at or beyond spriteCount are stale, and removal moves the last
     * live entry into the gap, so order is not kept.
     */
    private Animator sprites[];
    private Motion motion;
    private Animator focusSprite;
    private int targetValue;
    private int baseValue;
    private int pendingValue;
    private int stepIndex;
    private boolean ascending;
    private Animator activeSprite;
    private static EffectManager instance = null;

    public EffectManager()
    {
        motion = null;
        sprites = new Animator[40];
        spriteCount = 0;
        focusSprite = null;
        activeSprite = null;
    }

    public static EffectManager getInstance()
    {
        if (instance == null)
        {
            instance = new EffectManager();
        }
        return instance;
    }

    public final void reset()
    {
        clearFocus();
        removeAllSprites();
        detachSprite();
    }

    public final void update()
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < spriteCount; i++)
        {
            Animator sprite = sprites[i];
            // A sprite advances only once its interval has passed since lastTime; this loop never
            // writes lastTime itself.
            if (now - sprite.lastTime < sprite.interval)
            {
                continue;
            }
            sprite.advance();
            sprite.apply();
        }

        if (motion != null)
        {
            // The motion is dropped 500 ms after its timeStamp and until then moves one step per
            // update call.
            if (System.currentTimeMillis() - motion.timeStamp >= 500L)
            {
                motion = null;
            }
            else
            {
                motion.step();
            }
        }

        if (now - lastShake >= shakeDuration)
        {
            resetShake();
        }
        else
        {
            shakeX = -shakeX;
            shakeY = -shakeY;
        }

        // At most one oscillation step per call, once 200 ms have passed since the sprite's
        // lastTime. stepIndex bounces between 0 and 2: after attach, with pendingValue 5, the
        // frames run 6, 7, 6, 5, 6, 7. Reaching 3 or -1 flips the direction and resets stepIndex
        // to 1.
        if (activeSprite != null && now - activeSprite.lastTime >= 200L)
        {
            if (ascending)
            {
                stepIndex++;
            }
            else
            {
                stepIndex--;
            }
            if (stepIndex == -1 || stepIndex == 3)
            {
                ascending = !ascending;
                stepIndex = 1;
            }
            activeSprite.setFrame(stepIndex + pendingValue);
            activeSprite.apply();
        }

        if (focusSprite != null)
        {
            focusSprite.tick();
            // Focus ends when value reaches or passes targetValue in the direction of speed. With
            // speed 0 neither test holds, so the focus stays until it is cleared.
            if (focusSprite.value >= targetValue && focusSprite.speed > 0 || focusSprite.value <= targetValue && focusSprite.speed < 0)
            {
                clearFocus();
            }
        }
    }

    private void removeAllSprites()
    {
        // Always removes slot 0, and removeSprite refills that slot with the last entry, so the
        // loop ends after spriteCount passes.
        while (spriteCount > 0)
        {
            removeSprite(sprites[0]);
        }
    }

    private void removeSprite(Animator sprite)
    {
        int index = spriteCount;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprite == sprites[i])
            {
                index = i;
                break;
            }
        }
        // When the sprite is not found, index stays at spriteCount and nothing is removed.
        if (index == spriteCount)
        {
            return;
        }
        sprites[index] = sprites[spriteCount - 1];
        spriteCount--;
    }

    private void clearFocus()
    {
        focusSprite = null;
    }

    public final boolean isIdle()
    {
        if (focusSprite != null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public final void attachSprite(Animator sprite, boolean moveRight)
    {
        // Only the first attached sprite becomes active, and its baseValue is kept for later
        // calls. The offset is base + 4 when moving right, otherwise base + 1.
        if (activeSprite == null)
        {
            activeSprite = sprite;
            baseValue = sprite.baseValue;
        }
        if (moveRight)
        {
            pendingValue = baseValue + 4;
        }
        else
        {
            pendingValue = baseValue + 1;
        }
        sprite.setFrame(pendingValue);
        stepIndex = 0;
        ascending = true;
        sprite.apply();
    }

    public final void detachSprite()
    {
        if (activeSprite != null)
        {
            // Puts back the frame saved when the first sprite was attached.
            activeSprite.setFrame(baseValue);
            activeSprite = null;
        }
    }

    private void resetShake()
    {
        shakeY = shakeX = 0;
        GameCanvas.requestRedraw();
    }
}
