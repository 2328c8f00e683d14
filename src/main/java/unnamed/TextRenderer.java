package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in white. Font id 101 is the phone's small system font, and it is the
 * only font the game uses.
 */
public final class TextRenderer
{
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * drawWrappedText wraps to the width of the story text.
     */
    private static final int WRAP_WIDTH = 150;

    /**
     * drawString refuses VCENTER, so a VCENTER anchor is drawn as TOP half a line higher.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor)
    {
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    public static int getTextWidth(String text, int fontId)
    {
        return font.stringWidth(text);
    }

    /**
     * Height of a bottom panel with one line of text: two lines of the font.
     */
    public static int getPanelHeight(int fontId)
    {
        return 2 * font.getHeight();
    }

    /**
     * Returns the line height of the font.
     */
    public static int selectFont(int fontId)
    {
        return font.getHeight();
    }

    /**
     * Makes the font ready for the text; the system font needs no more than its selection.
     */
    public static void prepare(String text, int fontId)
    {
        selectFont(fontId);
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a single word wider than width
     * stands on a line of its own.
     */
    public static String[] wrapText(String text, int width, int fontId)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
            {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width)
            {
                lines.addElement(line);
                line = word;
            }
            else
            {
                line = joined;
            }
            start = end + 1;
        }
        if (line.length() > 0)
        {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the wrapped lines one below the other, the first at y.
     */
    public static void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int fontId)
    {
        String[] lines = wrapText(text, WRAP_WIDTH, fontId);
        for (int i = 0; i < lines.length; i++)
        {
            drawText(graphics, lines[i], x, y + i * font.getHeight(), anchor);
        }
    }
}
