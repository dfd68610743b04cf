package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, in the test's own JVM, and drives it with key codes
 * as a player does. The emulator and its in-memory record stores live as long as the JVM; restart
 * destroys the MIDlet and starts it again, as a phone does.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static String startedJad;
    private static RallyGameScreen current;

    /** Starts the MIDlet with the JAD, on a clean phone when clean is set, and waits for the menus. */
    static RallyGameScreen start(String jad, boolean clean) throws Exception {
        launch(jad, clean);
        return started();
    }

    /** Starts the MIDlet with the JAD, on a clean phone when clean is set, as soon as it exists. */
    static RallyGameScreen launch(String jad, boolean clean) throws Exception {
        if (startedJad != null && !startedJad.equals(jad)) {
            throw new IllegalStateException("one JAD per test JVM: " + startedJad);
        }
        if (startedJad == null) {
            startedJad = jad;
            final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "160",
                    "--propertiesjad", jad, "unnamed.RallyMidlet"};
            Thread thread = new Thread() {
                public void run() {
                    Headless.main(args);
                }
            };
            thread.setDaemon(true);
            thread.start();
            waitFor("the MIDlet", new Condition() {
                public boolean holds() {
                    return (current = find()) != null;
                }
            });
            if (!clean) {
                return current;
            }
        }
        stop();
        if (clean) {
            clearRecords();
        }
        final RallyGameScreen old = current;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new MIDlet", new Condition() {
            public boolean holds() {
                return (current = find()) != old && current != null;
            }
        });
        return current;
    }

    /**
     * The MIDlet's screen, read without Display.getDisplay: called while the MIDlet makes its
     * Display, that would make a second one.
     */
    private static RallyGameScreen find() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
        return display == null ? null : (RallyGameScreen) display.getCurrent();
    }

    static RallyGameScreen screen() {
        return current;
    }

    /** Destroys the MIDlet as the phone does, starts a new one and waits for the menus. */
    static RallyGameScreen restart() throws Exception {
        launch(startedJad, false);
        return started();
    }

    /** Destroys the MIDlet, unless it ended itself, and waits for its loop to end. */
    static void stop() throws Exception {
        RallyGameScreen screen = screen();
        if (screen.running) {
            GameMidlet.instance.destroyApp(true);
        }
        int frame;
        do {
            frame = screen.frameCount;
            Thread.sleep(300);
        } while (frame != screen.frameCount);
    }

    static RallyGameScreen started() throws Exception {
        waitFor("the menus", new Condition() {
            public boolean holds() {
                RallyGameScreen screen = screen();
                return screen.currentState() == 3 && screen.currentScreen.data[1] != null;
            }
        });
        return screen();
    }

    static void clearRecords() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Presses and releases a key, then lets two frames pass. */
    static void press(int key) throws Exception {
        RallyGameScreen screen = screen();
        screen.keyPressed(key);
        screen.keyReleased(key);
        frames(2);
    }

    static void press(char key) throws Exception {
        press((int) key);
    }

    static void frames(int count) throws Exception {
        RallyGameScreen screen = screen();
        final int end = screen.frameCount + count;
        long deadline = System.currentTimeMillis() + 5000 + count * 200;
        while (screen.frameCount < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(10);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A condition on a MIDlet still starting up does not hold yet. */
    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Waits for a screen id in a state, then for the frame that builds it to end (goTo sets the
     * id before it builds the screen), unless the loop ended.
     */
    static void waitForScreen(final int state, final int screenId) throws Exception {
        waitFor("state " + state + " screen " + screenId, new Condition() {
            public boolean holds() {
                RallyGameScreen screen = screen();
                return screen.currentState() == state && screen.screenId == screenId;
            }
        });
        final int frame = screen().frameCount;
        waitFor("the build of screen " + screenId, new Condition() {
            public boolean holds() {
                return screen().frameCount > frame || !screen().running;
            }
        });
    }

    /** Paints the screen into a 128x160 image and returns its pixels. */
    static int[] paint() {
        RallyGameScreen screen = screen();
        Image image = Image.createImage(128, 160);
        Graphics graphics = image.getGraphics();
        screen.paint(graphics);
        int[] pixels = new int[128 * 160];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        return pixels;
    }

    /** The text of the items of the screen on show, lines joined by spaces, items by "\n". */
    static String items() {
        char[][][] rows = screen().currentScreen.getRows();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; rows != null && i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                buffer.append(j > 0 ? " " : "").append(rows[i][j]);
            }
            buffer.append('\n');
        }
        return buffer.toString();
    }

    /**
     * Drives the race as a player does, full throttle, steering back to the middle of the road,
     * until the race ends or the frames run out; returns whether it ended.
     */
    static boolean drive(int frames) throws Exception {
        RallyGameScreen game = screen();
        game.keyPressed(UP);
        int held = 0;
        for (int i = 0; i < frames && game.currentState() == 5; i++) {
            int aim = Math.max(-600, Math.min(600, -game.carX / 6));
            int key = game.yaw < aim - 60 ? RIGHT : game.yaw > aim + 60 ? LEFT : 0;
            if (key != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if (key != 0) {
                    game.keyPressed(key);
                }
                held = key;
            }
            frames(1);
        }
        if (held != 0) {
            game.keyReleased(held);
        }
        game.keyReleased(UP);
        return game.currentState() != 5;
    }
}
