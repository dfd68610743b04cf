package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class with four roles: a font (built with a font id), a screen under construction and on
 * show (built with a flag only, its model in data), the static resource and clock helpers, and the
 * loader run by a thread of its own (built with the game).
 */
public final class BitmapFont implements Runnable {
    /** Held while a loading task changes lockState. */
    public static final Object lock = new Object();
    /** 1 while a loading task runs, 2 after it. */
    public static int lockState;
    private static Hashtable fonts = new Hashtable();
    private static boolean collectRequested;
    private Font face;
    private GameSession game;
    /**
     * The screen model: [0] int[8] state ([1] type, [2] selected item, [3]/[4] soft key targets,
     * [5]/[6] timer periods or -1, [7] first line of the selected item), [1] char[][][] item lines,
     * [2] int[] item ids, [3] int[] item targets, [4]/[5] soft key labels, [6] title lines.
     */
    public Object[] data;

    /**
     * The font registered under id by loadFont, or the default font. The flag is unused; every
     * caller passes false.
     */
    public BitmapFont(int id, boolean unused) {
        face = (Font) fonts.get(new Integer(id));
        if (face == null) {
            face = Font.getDefaultFont();
        }
    }

    /** An empty screen of type 0. The flag is unused; every caller passes false. */
    public BitmapFont(boolean unused) {
        data = new Object[8];
        data[0] = new int[8];
    }

    /** The loader: it collects garbage after a flush, between loading tasks, until the game ends. */
    public BitmapFont(RallyGameScreen game) {
        this.game = game;
    }

    public final void run() {
        while (game.running) {
            synchronized (lock) {
                if (collectRequested && lockState != 1) {
                    collectRequested = false;
                    System.gc();
                }
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Registers the system font that name describes, such as "/PROPORTIONAL_PLAIN_TINY" (face,
     * style, size), under each id.
     */
    public static void loadFont(int[] ids, String name) {
        int face = name.indexOf("MONOSPACE") != -1 ? Font.FACE_MONOSPACE
                : name.indexOf("SYSTEM") != -1 ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL;
        int style = name.indexOf("BOLD") != -1 ? Font.STYLE_BOLD : name.indexOf("ITALIC") != -1 ? Font.STYLE_ITALIC : Font.STYLE_PLAIN;
        int size = name.indexOf("LARGE") != -1 ? Font.SIZE_LARGE : name.indexOf("MEDIUM") != -1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        Font font = Font.getFont(face, style, size);
        for (int i = 0; i < ids.length; i++) {
            fonts.put(new Integer(ids[i]), font);
        }
    }

    public final int getHeight() {
        return face.getHeight();
    }

    public final int stringWidth(char[] chars, int offset, int length) {
        return face.charsWidth(chars, offset, length);
    }

    /**
     * Draws in the font's own colour, white, or grey when the anchor holds 512 (a locked entry);
     * the graphics colour is left as it was.
     */
    public final void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        if (length <= 0) {
            return;
        }
        int color = graphics.getColor();
        graphics.setColor((anchor & 512) != 0 ? 8421504 : 16777215);
        graphics.setFont(face);
        graphics.drawChars(chars, offset, length, x, y, anchor & ~512);
        graphics.setColor(color);
    }

    public final int getType() {
        return ((int[]) data[0])[1];
    }

    /** Sets the screen type. */
    public final void setType(int type) {
        ((int[]) data[0])[1] = type;
    }

    public final int getIndex() {
        return ((int[]) data[0])[2];
    }

    public final void setIndex(int index) {
        int[] state = (int[]) data[0];
        state[2] = index;
        state[7] = pageOffset(index);
    }

    /** Selects the first item. */
    public final void layout() {
        int[] state = (int[]) data[0];
        state[2] = 0;
        state[7] = 0;
    }

    public final char[][][] getRows() {
        return (char[][][]) data[1];
    }

    public final int itemCount() {
        return getRows().length;
    }

    /** The number of lines of all items. */
    public final int getRowCount() {
        return pageOffset(itemCount());
    }

    /** The number of lines before the item. */
    public final int pageOffset(int item) {
        char[][][] rows = getRows();
        int lines = 0;
        for (int i = 0; i < item && i < rows.length; i++) {
            lines += rows[i].length;
        }
        return lines;
    }

    public final int getCommand() {
        return ((int[]) data[2])[getIndex()];
    }

    /** The title lines. */
    public final char[][] getFooter() {
        return (char[][]) data[6];
    }

    public final void setLeftCommand(Object label, int target) {
        data[4] = label;
        ((int[]) data[0])[3] = target;
    }

    public final void setRightCommand(Object label, int target) {
        data[5] = label;
        ((int[]) data[0])[4] = target;
    }

    /** The target of a soft key label: a screen id, -2 for fire, or -1 for any other label. */
    public final int actionFor(Object label) {
        int[] state = (int[]) data[0];
        if (label == data[4]) {
            return state[3];
        }
        if (label == data[5]) {
            return state[4];
        }
        return -1;
    }

    public final void setDelay(int period) {
        ((int[]) data[0])[5] = period;
    }

    public final void setTimeout(int period) {
        ((int[]) data[0])[6] = period;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static DataInputStream openResource(String name) throws IOException {
        InputStream in = GameMidlet.instance.getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    /** The image, or null when it cannot be read. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The string tables are read by GameSession.loadStrings with its language, and the system fonts
     * hold every language's characters, so nothing else changes with the language.
     */
    public static void loadLanguage(GameMidlet midlet, String code) {
    }

    /** Asks the loader to collect garbage once no loading task runs. */
    public static void flush() {
        synchronized (lock) {
            collectRequested = true;
        }
    }
}
