package unnamed;

/**
 * Receives the event a Widget passes on in notifyChildren.
 */
public interface Transition {
    void onNotify(InputEvent event);
}
