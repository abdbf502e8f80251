package unnamed;

/**
 * Notified by UnitMover: 1 unit trained, 3 tier unlocked, 4 unit removed.
 */
public interface MessageListener {
    void onMessage(short message, Object data);
}
