/*
 * A widget that shows short notices in a 78-pixel-wide panel above the lower-left of the view.
 * spawn puts a toast in the waiting list, reusing a pooled one when available. Each update
 * animates the shown toasts, drops the first running one once its phase is 2, and moves at most
 * one waiting toast onto the panel. paint clips drawing to the panel and asks GameView to redraw
 * the tiles under it while anything slides. initNext loads the images in stages across many calls,
 * and dispose nulls the shared lists.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.GameCanvas;

public final class ToastQueue extends Widget {

    public static final short itemKind = ToastItem.level;
    // show location
    private int leftX = 2;
    /**
     * The panel's bottom sits 103 pixels above the view bottom, and its top 54 pixels above that.
     */
    private int bottomY = ScreenManager.VIEW_HEIGHT - 80 - 23;
    // top edge and height of the panel
    private int topY = bottomY - 54;
    private int height = 54;

    // toasts currently shown
    private static Vector active = new Vector();
    // toasts waiting to be shown
    private static Vector queued = new Vector();
    // recycled toasts
    private static Vector pool = new Vector();

    /**
     * Scratch list, emptied at the start and end of each update.
     */
    private Vector removed = new Vector();

    // moves the first queued toast onto the panel
    private void activateNext() {
        ToastItem next = null;
        if (queued.size() > 0) {
            next = (ToastItem) queued.elementAt(0);
        }
        if (next != null) {
            ToastItem last = null;
            try {
                if (!active.isEmpty()) {
                    last = (ToastItem) active.lastElement();
                }
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
            if (last != null) {
                next.x = leftX;
                if (last.sliding) {
                    next.y = last.y + 18;
                    next.targetY = last.targetY + 18;
                } else {
                    next.setTargetY(last.y + 18);
                }
            } else {
                next.x = leftX;
                next.y = bottomY;
                next.setTargetY(bottomY);
            }
            // slide the toasts already shown
            for (int i = 0; i < active.size(); i++) {
                ToastItem temp = (ToastItem) active.elementAt(i);
                temp.slide();
            }
            next.startTime = System.currentTimeMillis();
            next.slide();
            active.addElement(next);
            queued.removeElement(next);
        }
    }

    public final void update() {
        removed.removeAllElements();
        boolean ready = false;
        for (int i = 0; i < active.size(); i++) {
            ToastItem popup = (ToastItem) active.elementAt(i);
            popup.animate();
            // Only the first running toast is examined for removal, so at most one toast leaves
            // per update.
            if (!ready && popup.isRunning()) {
                ready = true;
                if (popup.phase == 2) {
                    removed.addElement(popup);
                    refreshClip();
                }
            }
        }
        // drop finished toasts
        for (int i = 0; i < removed.size(); i++) {
            active.removeElement(removed.elementAt(i));
        }
        int s = active.size();
        // A waiting toast is shown when fewer than three are active. With exactly three, one is
        // shown only if a running toast was found this update.
        if (s < 3) {
            if (queued.size() > 0) {
                refreshClip();
                activateNext();
            }
        } else if (ready && s == 3) {
            if (queued.size() > 0) {
                refreshClip();
                activateNext();
            }
        }
        removed.removeAllElements();
    }

    public final void paint(Graphics g) {
        // Drawing is clipped to the 78 x height panel and the full view clip is restored
        // afterwards.
        g.setClip(leftX, topY, 78, height);
        boolean transformed = false;
        for (int i = 0; i < active.size(); i++) {
            ToastItem popup = (ToastItem) active.elementAt(i);
            popup.paint(g);
            if (popup.sliding && !transformed) {
                transformed = true;
            }
        }
        g.setClip(0, 0, ScreenManager.VIEW_WIDTH, ScreenManager.VIEW_HEIGHT);
        // While a toast slides, the panel area is invalidated each paint so the map behind it is
        // redrawn.
        if (transformed) {
            refreshClip();
        }
    }

    /**
     * Converts the panel rectangle to world coordinates by adding the camera offset, then to
     * 16-pixel tiles. For example, leftX 2 and cameraX 100 give l = 102 >> 4 = 6 and r = 180 >> 4
     * = 11.
     */
    private void refreshClip() {
        GameView gameView = GameView.getInstance();
        int l = (leftX + GameView.cameraX) >> 4;
        int t = (topY + GameView.cameraY) >> 4;
        int r = (leftX + 78 + GameView.cameraX) >> 4;
        int b = (topY + height + GameView.cameraY) >> 4;
        gameView.invalidate(l, t, r, b);
    }

    private static int initStep = 0;

    public static void resetInit() {
        initStep = 0;
    }

    /**
     * Called once per step until it returns true. Steps 1 to 9 and 11 to 19 only count, so the
     * work lands on steps 0, 10 and 20. At step 20 it returns without incrementing, so initStep
     * stays there until resetInit.
     */
    public static boolean initNext() {
        switch (initStep) {
            case 0:
                active = new Vector();
                queued = new Vector();
                pool = new Vector();
                break;
            case 10:
                for (int i = 0; i < 6; i++) {
                    ((Bootstrap) GameCanvas.scene).loadImage(new StringBuffer("e").append(i + 1).toString());
                }
                break;
            case 20:
                int cellSize = 16; // 显示尺寸
                int frames = 6; // 帧数

                ((Bootstrap) GameCanvas.scene).loadImage("ico");
                Image img = ((Bootstrap) GameCanvas.scene).getImage("ico");

                for (int i = 0; i < frames; i++) {
                    Image frameImage = Image.createImage(cellSize, cellSize);
                    Graphics g = frameImage.getGraphics();
                    // Frame i shifts the strip left by 16 * i. For example, i = 2 draws at -32, so
                    // strip pixels 32 to 47 fill the 16 x 16 frame stored as ico3.
                    int sx = -(i << 4);
                    g.drawImage(img, sx, 0, Graphics.LEFT | Graphics.TOP);
                    ((Bootstrap) GameCanvas.scene).imageCache.put(new StringBuffer("ico").append(i + 1).toString(), frameImage);
                }
                ((Bootstrap) GameCanvas.scene).removeImage("ico");
                return true;
        }
        initStep++;
        return false;
    }

    /**
     * The toast is queued, not shown. It reaches the panel on a later update.
     */
    public static void spawn(int size, int value, int kind, int style, int identity) {

        ToastItem element = null;
        if (pool.size() > 0) {
            element = (ToastItem) pool.elementAt(0);
            pool.removeElement(element);
            element.setup(size, value, kind, style, identity);
        } else {
            element = new ToastItem(size, value, kind, style, identity);
        }

        if (element != null) {
            queued.addElement(element);
        }
    }

    /**
     * Afterwards the shared lists are null, so initNext step 0, reached through resetInit, must
     * run again before spawn or update are used.
     */
    public final void dispose() {
        active.removeAllElements();
        active = null;
        queued.removeAllElements();
        queued = null;
        pool.removeAllElements();
        pool = null;
        removed.removeAllElements();
        removed = null;
        for (int i = 0; i < 6; i++) {
            ((Bootstrap) GameCanvas.scene).removeImage(new StringBuffer("e").append(i + 1).toString());
        }
    }
}
