package unnamed;

/**
 * The event a Widget holds and passes to onNotify: the command-menu slot picked (-2 for none) and
 * the key bits (1 press, 2 release).
 */
public final class InputEvent {
    public int command;
    public int flags;
}
