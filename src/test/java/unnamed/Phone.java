package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import game.VSG2Midlet;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, presses its keys and looks at what it paints.
 */
final class Phone {
    static int fire;
    static int up;
    static int down;
    static int left;
    static int right;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Starts the MIDlet as the launcher does and waits for its canvas. */
    static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/large/device.xml", "game.VSG2Midlet"});
        // The launcher lists the MIDlet, so that its Start runs it again after an exit.
        Launcher.addMIDletEntry(new MIDletEntry("VSG2", VSG2Midlet.class));
        GameCanvas canvas = canvas();
        fire = canvas.getKeyCode(Canvas.FIRE);
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        return canvas;
    }

    /** The launcher's Start, once the MIDlet has exited. */
    static GameCanvas startAgain() throws Exception {
        display().commandAction(List.SELECT_COMMAND, current());
        return canvas();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static GameCanvas canvas() throws Exception {
        for (int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) current();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Paints the canvas once and returns what it drew. */
    static Screen look() throws Exception {
        Screen screen = new Screen();
        ((GameCanvas) current()).paint(screen);
        return screen;
    }

    static Screen waitFor(String text) throws Exception {
        return waitFor(text, 10000);
    }

    static Screen waitFor(String text, long millis) throws Exception {
        Screen screen = null;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                screen = look();
            } catch (RuntimeException paintedWhileChanging) {
                continue;
            }
            if (screen.texts.contains(text)) {
                return screen;
            }
        }
        fail("never shown: " + text + ", last seen " + (screen == null ? null : screen.texts));
        return null;
    }

    /** The settings record: int level, boolean sound, boolean music, int score. */
    static byte[] savedRecord() throws Exception {
        return RecordStore.openRecordStore("NRK SCORE", false).getRecord(1);
    }

    static int savedProgress() throws Exception {
        byte[] record = savedRecord();
        return record[0] << 24 | (record[1] & 255) << 16 | (record[2] & 255) << 8 | record[3] & 255;
    }

    /** A private field of GameLoop, read or set to prepare a game situation. */
    static Field gameField(String name) throws Exception {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static GameLoop game() throws Exception {
        return (GameLoop) gameField("instance").get(null);
    }

    /**
     * While the game is paused: stops spawning, takes all items away, sets the progress and drops
     * one item of the res sheet at x.
     */
    static void setUp(int progress, int frame, int x) throws Exception {
        gameField("nextSpawnTime").setLong(game(), Long.MAX_VALUE);
        gameField("progress").setInt(null, progress);
        Animator item = new Animator();
        item.place(x, 20, frame, 0);
        item.setVelocity(0, 8);
        ((Animator[]) gameField("items").get(null))[0] = item;
        gameField("itemCount").setInt(null, 1);
    }

    static int itemCount() throws Exception {
        return gameField("itemCount").getInt(null);
    }

    /** A Graphics that keeps the strings drawn inside the clip and the images drawn. */
    static final class Screen extends Graphics {
        final ArrayList<String> texts = new ArrayList<String>();
        final ArrayList<Image> images = new ArrayList<Image>();
        final ArrayList<int[]> places = new ArrayList<int[]>();
        private int clipTop = 0;
        private int clipBottom = 320;

        public void drawString(String text, int x, int y, int anchor) {
            if (y >= clipTop && y < clipBottom) {
                texts.add(text);
            }
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images.add(image);
            places.add(new int[] {x, y, anchor});
        }

        public void setClip(int x, int y, int width, int height) {
            clipTop = y;
            clipBottom = y + height;
        }

        /** Where image n of the res sheet is drawn, or null. */
        int[] placeOf(int n) {
            int index = images.indexOf(GameResources.gameImages[n]);
            return index < 0 ? null : places.get(index);
        }

        int[] placeOfMenuImage(int n) {
            int index = images.indexOf(GameResources.getMenuImage(n));
            return index < 0 ? null : places.get(index);
        }

        public void setColor(int colour) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        }
    }
}
