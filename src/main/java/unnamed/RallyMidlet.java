package unnamed;

/** The MIDlet the phone starts. */
public final class RallyMidlet extends GameMidlet {
    public RallyMidlet() {
        super(new RallyGameScreen());
    }
}
