/*
 * Checks saved progress across an exit and the end of the game, running on one MIDlet run in name
 * order. Test a plays level 0 until the stairs of level 1, exits from the pause menu, restarts and
 * continues. Test b then clears levels 1 to 4 with a single catch each, using GameTest's fall and
 * climb helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import unnamed.Phone.Screen;

/**
 * Saved progress across an exit, and the game's end after level 4.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor("Новая игра");
    }

    @Test
    public void a_continueAfterAnExitStartsAtTheSavedLevelWithTheStairs() throws Exception {
        Phone.press(Phone.fire);
        Phone.waitFor("Жми 5, чтобы начать!");
        Thread.sleep(100);
        Phone.press(Phone.fire);
        GameTest.climb(0);
        // Starting at progress 100, a +5 catch passes 100 and ends the level.
        GameTest.fall(100, 8, GameTest.playerX());
        GameTest.climb(1);
        Phone.waitFor("50");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Продолжить");
        // The right soft key on the pause menu exits to the launcher.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        Phone.startAgain();
        Screen menu = Phone.waitFor("Продолжить");
        assertEquals(Arrays.asList("Продолжить", "Новая игра", "Звук: Да", "Авторы"), menu.texts);
        Phone.press(Phone.fire);
        // Continuing from the saved level 1 shows the stairs for level 1 again before play starts.
        GameTest.climb(1);
        Phone.waitFor("0");
        assertEquals(1, GameLoop.level);
    }

    @Test
    public void b_afterLevel4TheWinScreenLeadsToTheMainMenu() throws Exception {
        for (int level = 1; level <= 4; level++) {
            GameTest.fall(100, 8, GameTest.playerX());
            // Each level is cleared by one catch from progress 100, and its stairs name the next
            // level.
            GameTest.climb(level + 1);
        }
        Screen win = Phone.waitFor("Поздравляем!");
        assertEquals(Arrays.asList("Поздравляем!", "Вы прошли игру!", "Вы набрали: 200 очков"), win.texts);
        Phone.press(Phone.fire);
        Screen menu = Phone.waitFor("Новая игра");
        assertEquals(Arrays.asList("Новая игра", "Звук: Да", "Авторы"), menu.texts);
        // Finishing the game resets saved progress to 0, so the main menu shows no continue entry.
        assertEquals(0, Phone.savedProgress());
    }
}
