/*
 * A base screen element with empty enter, exit, notify and paint hooks, an update that records the
 * milliseconds since its previous update, and a list of Transition listeners. notifyChildren
 * passes the stored InputEvent to each listener in the order they were added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget implements Transition {

    public long creationTime = System.currentTimeMillis();
    long deltaTime;
    InputEvent listener;
    int stamp;
    int[] bounds;
    Widget[] children;
    private Vector listeners = new Vector();
    int layer;

    public void onEnter() {

    }

    public void onExit() {
    }

    public void onNotify(InputEvent l) {
    }

    public boolean canUpdate(int layer) {
        return true;
    }

    /**
     * The first update measures from construction, since creationTime starts at the construction
     * time.
     */
    public void update() {
        long currentTime = System.currentTimeMillis();
        deltaTime = currentTime - creationTime;
        creationTime = currentTime;
    }

    public void paint(Graphics g) {
    }

    // passes the current event to every registered listener
    public final void notifyChildren() {
        // Without a stored event, nothing is sent.
        if (listener == null || listeners == null) {
            return;
        }

        for (int i = 0; i < listeners.size(); i++) {
            Transition content = (Transition) listeners.elementAt(i);
            if (content != null) {
                content.onNotify(listener);
            }
        }
    }

    public final void addListener(Transition u) {
        if (listeners == null) {
            return;
        }
        // Duplicates are skipped, so a listener is notified once per notifyChildren call.
        if (!listeners.contains(u)) {
            listeners.addElement(u);
        }
    }

    public final void clearListeners() {
        if (listeners == null) {
            return;
        }
        listeners.removeAllElements();
    }
}
