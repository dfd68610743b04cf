/*
 * Registers itself as the static instance and shows the given session screen, then forwards MIDlet
 * lifecycle calls to that screen: start begins its loop, pause pauses it, destroy stops it and
 * releases clips.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private static GameSession screen;

    public GameMidlet(GameSession initialScreen) {
        instance = this;
        screen = initialScreen;
        Display.getDisplay(this).setCurrent(initialScreen);
    }

    public void destroyApp(boolean unconditional) {
        screen.running = false;
        screen.stopClips();
        screen.cleanup();
    }

    protected void pauseApp() {
        screen.pause();
    }

    protected void startApp() {
        screen.startLoop();
    }
}
