package core;

/**
 * Matches an input mask against an event type, taking the mask as int or byte.
 */
public interface InputCheck {
	boolean matches(int inputMask, byte eventType);

    boolean matches(byte inputMask, byte eventType);
}
