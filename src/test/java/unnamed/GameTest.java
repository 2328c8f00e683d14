/*
 * Plays one new game through the headless phone, with the tests run in name order on a single
 * MIDlet run, so each test starts where the one before it left off. The helpers read and set
 * GameLoop's private fields by reflection. fall pauses the game, replaces all items with one
 * chosen item, resumes and waits until that item is gone. climb checks the stairs screen for a
 * level and confirms it, and ProgressTest reuses both helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Phone.Screen;

/**
 * A new game: the story, moving, scoring, pause and the end of level 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // No test presses a key before the main menu's first entry has been drawn.
        Phone.start();
        Phone.waitFor("Новая игра");
    }

    /** The drawn player: {x, y, frame}. */
    static int[] player(Screen screen) {
        // Frames 0 to 6 of the res sheet are taken as the player; the first one found on screen
        // wins. Test b shows 4 to 6 while walking and 0 when standing.
        for (int frame = 0; frame <= 6; frame++) {
            int[] place = screen.placeOf(frame);
            if (place != null) {
                return new int[] {place[0], place[1], frame};
            }
        }
        return null;
    }

    static int playerX() throws Exception {
        return player(Phone.look())[0];
    }

    static int progress() throws Exception {
        return Phone.gameField("progress").getInt(null);
    }

    /** Pauses the game, lets one item fall at x from progress, resumes and waits until it is gone. */
    static void fall(int progress, int frame, int x) throws Exception {
        // Polls for at most 100 × 50 ms = 5 s for phase to read 2; if it never does, the loop ends
        // quietly and the pause key is pressed anyway.
        for (int i = 0; i < 100 && Phone.gameField("phase").getInt(null) != 2; i++) {
            Thread.sleep(50);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Продолжить");
        Thread.sleep(200);
        // setUp moves nextSpawnTime to Long.MAX_VALUE, so no other item appears while this one
        // falls from y 20 at 8 px per advance.
        Phone.setUp(progress, frame, x);
        // FIRE picks the pause menu's first entry, which resumes the game.
        Phone.press(Phone.fire);
        for (int i = 0; i < 100 && Phone.itemCount() > 0; i++) {
            Thread.sleep(50);
        }
        // A stuck item fails here, after the 5 s wait, instead of in a later assertion.
        assertEquals(0, Phone.itemCount());
    }

    /** Waits for the stairs of level n to be ready for a key, checks them and presses FIRE. */
    static void climb(int n) throws Exception {
        Screen stairs = Phone.waitFor("Жми 5, чтобы начать!");
        assertTrue(stairs.texts.contains("Уровень " + n + " пройден"));
        // Frame 0 drawn here means the player is standing on the stairs screen.
        assertNotNull(stairs.placeOf(0));
        Thread.sleep(100);
        Phone.press(Phone.fire);
    }

    @Test
    public void a_newGameShowsTheStoryThenTheStairsThenStartsLevel0() throws Exception {
        Phone.press(Phone.fire);
        // A new game starts from saved progress 0.
        assertEquals(0, Phone.savedProgress());
        Screen story = Phone.waitFor("Жми 5, чтобы начать!");
        Thread.sleep(100);
        // The last text drawn is the prompt, and every text before it is a wrapped story line.
        List<String> lines = story.texts.subList(0, story.texts.size() - 1);
        assertTrue(lines.size() > 2);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // 150 px in the small system font is the wrap width TextRenderer uses for story text.
            assertTrue(line, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(line) <= 150);
            joined.append(joined.length() == 0 ? "" : " ").append(line);
        }
        // Joining the lines again with single spaces must give texts 18 and 19 exactly, so the
        // wrapping neither drops nor splits a word.
        assertEquals(GameResources.getText(18) + " " + GameResources.getText(19), joined.toString());
        assertEquals("Жми 5, чтобы начать!", story.texts.get(lines.size()));
        Phone.press(Phone.fire);
        climb(0);
        Screen play = Phone.waitFor("0");
        // The player starts at x 90.
        assertEquals(90, player(play)[0]);
        assertEquals(0, GameLoop.level);
    }

    @Test
    public void b_playerWalksSixPixelsATickStrictlyBetweenTheEdges() throws Exception {
        Phone.display().keyPressed(Phone.right);
        Thread.sleep(300);
        int[] walking = player(Phone.look());
        Phone.display().keyReleased(Phone.right);
        assertTrue(walking[2] >= 4 && walking[2] <= 6);
        // A step is 6 px, so any position reached from the start satisfies (x − 90) % 6 == 0.
        assertEquals(0, (walking[0] - 90) % 6);
        Thread.sleep(100);
        int stopped = playerX();
        Thread.sleep(300);
        assertEquals(stopped, playerX());
        Phone.hold(Phone.right, 2000);
        // Walking right stops at 222, which is 90 + 22 × 6. Walking left from there stops at 24,
        // which is 222 − 33 × 6.
        assertEquals(222, playerX());
        Phone.hold(Phone.left, 2500);
        int[] standing = player(Phone.look());
        assertEquals(24, standing[0]);
        assertEquals(0, standing[2]);
    }

    /** Values: res image 7 is +10, 8 is +5, 9 is -5. */
    @Test
    public void c_catchesAndMissesScoreTheirValueButProgressStaysAtLeast0() throws Exception {
        // Score and progress are traced from 0. An item dropped at the player's x is caught, and
        // one dropped at x 200 is missed (the player stands at 24 after test b).
        GameLoop.setScore(0);
        int x = playerX();
        // Catching a −5 item at progress 0 leaves progress at 0, not −5.
        fall(0, 9, x);
        assertEquals(0, progress());
        assertTrue(Phone.look().texts.contains("0"));
        fall(0, 7, x);
        assertEquals(10, progress());
        assertTrue(Phone.look().texts.contains("100"));
        // Missing a +5 item takes progress from 10 to 5.
        fall(10, 8, 200);
        assertEquals(5, progress());
        assertTrue(Phone.look().texts.contains("50"));
        // Missing a +10 item at progress 5 gives 0, not −5.
        fall(5, 7, 200);
        assertEquals(0, progress());
        assertTrue(Phone.look().texts.contains("50"));
        fall(0, 9, 200);
        assertTrue(Phone.look().texts.contains("50"));
    }

    @Test
    public void d_pauseShowsTheMenuAndContinueKeepsTheGame() throws Exception {
        int x = playerX();
        int items = Phone.itemCount();
        // The '*' key also pauses; the pause menu adds a first entry to the three main-menu
        // entries.
        Phone.press(Canvas.KEY_STAR);
        Screen menu = Phone.waitFor("Продолжить");
        assertEquals(Arrays.asList("Продолжить", "Новая игра", "Звук: Да", "Авторы"), menu.texts);
        Phone.press(Phone.fire);
        Screen play = Phone.waitFor("50");
        assertEquals(x, player(play)[0]);
        assertEquals(0, GameLoop.level);
        // Items are not removed by the pause, so the count can only be equal or higher after
        // resuming.
        assertTrue(Phone.itemCount() >= items);
    }

    @Test
    public void e_levelEndsPast100AndTheStairsLeadToTheNextLevel() throws Exception {
        int x = playerX();
        // 90 + 10 lands exactly on 100, which does not end the level. The next catch, 100 + 5 =
        // 105, does.
        fall(90, 7, x);
        assertEquals(100, progress());
        assertFalse(Phone.look().texts.contains("Миссия пройдена!"));
        fall(100, 8, x);
        Phone.waitFor("Миссия пройдена!");
        climb(1);
        // Level 1 is saved once the stairs are confirmed.
        assertEquals(1, Phone.savedProgress());
        Phone.waitFor("200");
        assertEquals(1, GameLoop.level);
    }
}
