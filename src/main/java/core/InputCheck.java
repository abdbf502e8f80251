package core;

/**
 * Handles a screen state's events: key events (1 press, 2 release) with the int form, and the
 * enter (1), active (2) and exit (3) events with the byte form. A state the handler rejects is
 * sent again as state -1.
 */
public interface InputCheck {
    boolean matches(int keyEvent, byte state);

    boolean matches(byte event, byte state);
}
