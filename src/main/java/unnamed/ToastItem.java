package unnamed;

import javax.microedition.lcdui.Graphics;

import core.GameCanvas;

/**
 * One notice in the ToastQueue panel, and the static side that posts a notice for a side. The
 * notices are 1 unit ready, 2 tier unlocked (param 6) or upgrade done (param 7 or 5), 6 base under
 * attack, 7 unit limit and 8 not enough iron; each shows its toast image e1 to e6 with the icon of
 * the same number.
 */
public final class ToastItem {
    public static final short level = 1;
    public static final int slotCount = 6;
    public static final int slotSize = 5;
    // How long a notice stays on the panel after it entered, in ms.
    private static final long SHOW_TIME = 2500L;

    public int x;
    public int y;
    public int targetY;
    // 0 entering, 1 shown, 2 done
    public int phase;
    public boolean sliding;
    public long startTime;
    private int image;

    public ToastItem(int kind, int x, int y, int unit, int param) {
        setup(kind, x, y, unit, param);
    }

    /**
     * Reuses a pooled toast. The map point and the unit of the notice are not drawn.
     */
    public final void setup(int kind, int x, int y, int unit, int param) {
        switch (kind) {
            case 1: image = 1; break;
            case 2: image = param == 6 ? 2 : 3; break;
            case 6: image = 4; break;
            case 7: image = 5; break;
            default: image = 6; break;
        }
        phase = 0;
        sliding = false;
        startTime = 0L;
    }

    public final void setTargetY(int v) {
        y = targetY = v;
    }

    /**
     * Starts moving one row up.
     */
    public final void slide() {
        targetY -= 18;
        sliding = true;
    }

    public final void animate() {
        if (sliding) {
            y = y - 3 > targetY ? y - 3 : targetY;
            if (y == targetY) {
                sliding = false;
                if (phase == 0) {
                    phase = 1;
                }
            }
        }
        if (phase == 1 && System.currentTimeMillis() - startTime > SHOW_TIME) {
            phase = 2;
        }
    }

    public final boolean isRunning() {
        return phase >= 1;
    }

    public final void paint(Graphics g) {
        Bootstrap scene = (Bootstrap) GameCanvas.scene;
        g.drawImage(scene.getImage("ico" + image), x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(scene.getImage("e" + image), x + 18, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Posts a notice; only the local side's notices reach the panel.
     */
    public static void show(int side, int kind, int x, int y, int unit, int param) {
        if (side == SessionState.detectMode() && ScreenManager.getInstance() != null) {
            ScreenManager.getInstance().setViewport(kind, x, y, unit, param);
        }
    }

    public static void clearSlots(int side) {
        int[] slots = (int[]) SessionState.getInstance().getDataStore().getObject(2, side + 1);
        for (int i = 0; slots != null && i < slots.length; i++) {
            slots[i] = 0;
        }
    }
}
