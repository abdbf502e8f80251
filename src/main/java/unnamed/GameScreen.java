/*
 * Abstract base for a HUD widget that keeps its state in statics. create() always returns a
 * StatusHud, and isAvailable() asks StatusHud.loadNextAssets(). paint draws nothing here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends Widget {
    /**
     * Worked out once at class load from ScreenManager.VIEW_HEIGHT.
     */
    public static final int baseOffset = ScreenManager.VIEW_HEIGHT - 61;
    public static int counter = 0;
    public static boolean enabled = true;
    /**
     * Four RGB values with no alpha byte.
     */
    public static final int[] colors = {0xff0000, 0xffaa00, 0xffff00, 0x00ff66};
    public static int mode = 0;

    abstract void setView(Unit unit);
    abstract void setItems(Vector candidates, boolean preserveHighlight);
    abstract void setGroups(int modifier, Vector[] groups);
    abstract Unit getView();
    abstract void reset();

    public static GameScreen create() {
        return new StatusHud();
    }

    public static boolean isAvailable() {
        return StatusHud.loadNextAssets();
    }

    public void update() {
        super.update();
    }

    public abstract void start();
    public abstract void stop();
    abstract void release();
    protected abstract int drawText(Graphics g, int x, int y, int color, String text);

    public void paint(Graphics g) {

    }
}
