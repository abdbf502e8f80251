package core;

import javax.microedition.lcdui.Graphics;

/**
 * AbstractScreen.paint calls drawItem once per dirty row index and ignores its return value.
 */
public interface MenuListener {
    /**
     * Fires when the game resumes (the canvas is shown again).
     */
    public void onResume(byte currentState);

    /**
     * Fires when the game pauses (the canvas is hidden).
     */
    public void onPause(byte currentState);

    /**
     * Fires when a dirty row needs to be drawn.
     * @param graphics the graphics to draw with.
     * @param id the index of the dirty row.
     * @param currentState the current state the game is in.
     */
    public boolean drawItem(Graphics graphics, byte id, byte currentState);
}
