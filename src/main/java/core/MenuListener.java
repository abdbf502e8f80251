package core;

import javax.microedition.lcdui.Graphics;

/**
 * AbstractScreen.paint calls drawItem once per dirty row index and ignores its return value.
 */
public interface MenuListener {
    /**
     * Fires when the button is selected.
     */
    public void onSelect(byte currentState);

    /**
     * Fires when the cancel button is selected.
     */
    public void onCancel(byte currentState);

    /**
     * Fires when we need to draw the button.
     * @param graphics the current handler to graphics.
     * @param id the identifier of this button.
     * @param currentState the current state the game is in.
     */
    public boolean drawItem(Graphics graphics, byte id, byte currentState);
}
