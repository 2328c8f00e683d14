package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import unnamed.Phone.Screen;

/**
 * Start, main menu, authors, sound and exit, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Row of the menu marker: rows are 30 px apart from y 150. */
    private static int marker() throws Exception {
        return (Phone.look().placeOfMenuImage(4)[1] - 150) / 30;
    }

    @Test
    public void a_startShowsTwoSplashesThenTheMenuAndIgnoresKeysUntilThen() throws Exception {
        Screen splash = Phone.look();
        assertEquals(GameResources.getSplashImage(0), splash.images.get(0));
        assertArrayEquals(new int[] {120, 160, 3}, splash.places.get(0));
        Phone.press(Phone.down);
        Thread.sleep(2500);
        assertEquals(GameResources.getSplashImage(2), Phone.look().images.get(0));
        Screen menu = Phone.waitFor("Новая игра", 4000);
        assertEquals(Arrays.asList("Новая игра", "Звук: Да", "Авторы"), menu.texts);
        assertEquals(0, marker());
    }

    @Test
    public void b_upAndDownWrapAtBothEnds() throws Exception {
        Phone.press(Phone.up);
        assertEquals(2, marker());
        Phone.press(Phone.down);
        assertEquals(0, marker());
        Phone.press(Phone.down);
        Phone.press(Phone.down);
        assertEquals(2, marker());
        Phone.press(Phone.down);
        assertEquals(0, marker());
    }

    /** Without saved progress the third entry is the authors, not the sound. */
    @Test
    public void c_authorsShowsTwoPagesThenTheMenu() throws Exception {
        Phone.press(Phone.up);
        Phone.press(Canvas.KEY_STAR);
        Screen first = Phone.look();
        assertTrue(first.texts.containsAll(Arrays.asList(GameResources.getTextRange(7, 6))));
        assertTrue(first.texts.contains("Авторы"));
        Phone.press(Phone.up);
        Screen second = Phone.look();
        assertTrue(second.texts.containsAll(Arrays.asList(GameResources.getTextRange(20, 11))));
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(Arrays.asList("Новая игра", "Звук: Да", "Авторы"), Phone.look().texts);
    }

    @Test
    public void d_soundFlipsAndIsSaved() throws Exception {
        Phone.press(Phone.down);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.look().texts.contains("Звук: Нет"));
        assertEquals(0, Phone.savedRecord()[4]);
        Phone.press(Phone.fire);
        assertTrue(Phone.look().texts.contains("Звук: Да"));
        assertEquals(1, Phone.savedRecord()[4]);
        Phone.press(Phone.fire);
        assertEquals(0, Phone.savedRecord()[4]);
    }

    @Test
    public void e_exitReturnsToTheLauncherAndTheNextStartReadsTheSettings() throws Exception {
        Phone.press(Canvas.KEY_POUND);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Phone.startAgain();
        Phone.waitFor("Звук: Нет");
    }
}
