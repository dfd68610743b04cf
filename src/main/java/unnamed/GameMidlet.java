package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private static GameScreen screen;

    public GameMidlet(GameScreen initialScreen) {
        // instance and screen are static, so each new midlet replaces the previous one.
        instance = this;
        screen = initialScreen;
        Display.getDisplay(this).setCurrent(initialScreen);
    }

    public void destroyApp(boolean unconditional) {
        GameScreen current;
        (current = screen).running = false;
        current.stop();
        current.release();
    }

    protected void pauseApp() {
        screen.onPause();
    }

    protected void startApp() {
        screen.onStart();
    }
}
