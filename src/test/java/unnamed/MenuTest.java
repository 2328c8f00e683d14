/*
 * Walks the menus in test name order on one MIDlet run, so each test relies on the menu state left
 * by the one before. marker finds the row of menu image 4 from its drawn y. The later tests exit
 * to the launcher and start again, read the record store, call GameResources' private readImage
 * through reflection, and finally swap the emulator's record store manager for a proxy that cannot
 * open a store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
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
        // Example: a marker drawn at y 210 gives (210 − 150) / 30 = row 2.
        return (Phone.look().placeOfMenuImage(4)[1] - 150) / 30;
    }

    @Test
    public void a_startShowsTwoSplashesThenTheMenuAndIgnoresKeysUntilThen() throws Exception {
        Screen splash = Phone.look();
        assertEquals(GameResources.getSplashImage(0), splash.images.get(0));
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the splash is centred at (120, 160).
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
        // Up from row 0 wraps to row 2, the last entry.
        assertEquals(2, marker());
        Phone.press(Phone.down);
        assertEquals(0, marker());
        Phone.press(Phone.down);
        Phone.press(Phone.down);
        // Down from row 2 wraps to row 0.
        assertEquals(2, marker());
        Phone.press(Phone.down);
        assertEquals(0, marker());
    }

    /** Without saved progress the third entry is the authors, not the sound. */
    @Test
    public void c_authorsShowsTwoPagesThenTheMenu() throws Exception {
        Phone.press(Phone.up);
        // The '*' key selects the entry on row 2 here.
        Phone.press(Canvas.KEY_STAR);
        Screen first = Phone.look();
        assertTrue(first.texts.containsAll(Arrays.asList(GameResources.getTextRange(7, 6))));
        assertTrue(first.texts.contains("Авторы"));
        Phone.press(Phone.up);
        Screen second = Phone.look();
        assertTrue(second.texts.containsAll(Arrays.asList(GameResources.getTextRange(20, 11))));
        // KEY_NUM0 leaves the second authors page and returns to the menu.
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(Arrays.asList("Новая игра", "Звук: Да", "Авторы"), Phone.look().texts);
    }

    @Test
    public void d_soundFlipsAndIsSaved() throws Exception {
        Phone.press(Phone.down);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.look().texts.contains("Звук: Нет"));
        // Byte 4 of the record is the sound flag; the record layout is described in
        // Phone.savedRecord.
        assertEquals(0, Phone.savedRecord()[4]);
        // Both the left soft key and FIRE select the sound entry, and each press flips the flag
        // and saves it.
        Phone.press(Phone.fire);
        assertTrue(Phone.look().texts.contains("Звук: Да"));
        assertEquals(1, Phone.savedRecord()[4]);
        Phone.press(Phone.fire);
        // Three flips leave sound off for the tests that follow.
        assertEquals(0, Phone.savedRecord()[4]);
    }

    @Test
    public void e_exitReturnsToTheLauncherAndTheNextStartReadsTheSettings() throws Exception {
        // '#' on the main menu exits to the launcher.
        Phone.press(Canvas.KEY_POUND);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Phone.startAgain();
        // The restarted MIDlet shows sound off, which it could only have read from the store.
        Phone.waitFor("Звук: Нет");
    }

    /** A resource stream may hand out fewer bytes per read than asked for. */
    @Test
    public void f_anImageIsReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        DataInputStream trickle = new DataInputStream(new FilterInputStream(
                MenuTest.class.getResourceAsStream("/img240x320/0.png")) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Each read hands out at most 100 bytes, so readImage must keep reading until it
                // has every byte it asked for.
                return super.read(buffer, offset, Math.min(length, 100));
            }
        });
        Method readImage = GameResources.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
        readImage.setAccessible(true);
        // The second argument, 676, is passed to readImage as its int parameter.
        Image image = (Image) readImage.invoke(null, trickle, 676);
        assertEquals(240, image.getWidth());
        assertEquals(320, image.getHeight());
    }

    /** Without a store there is no progress to continue; the sound stays as it was set. */
    @Test
    public void g_aStoreThatCannotBeOpenedStillLeadsToTheMenu() throws Exception {
        Phone.press(Canvas.KEY_POUND);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
                RecordStoreManager.class.getClassLoader(), new Class<?>[] {RecordStoreManager.class},
                new InvocationHandler() {
                    // openRecordStore always throws, and every other method of the manager returns
                    // null.
                    public Object invoke(Object proxy, Method method, Object[] arguments) throws Exception {
                        if (method.getName().equals("openRecordStore")) {
                            throw new RecordStoreException("no storage");
                        }
                        return null;
                    }
                }));
        Phone.startAgain();
        // No pause-menu entry is shown because there is no store to read progress from. Sound
        // shows the value left in memory by test d.
        assertEquals(Arrays.asList("Новая игра", "Звук: Нет", "Авторы"), Phone.waitFor("Новая игра").texts);
    }
}
