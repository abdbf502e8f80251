/*
 * Runs a screen as a state machine: setNextState and setNextListener queue a state, an InputCheck
 * handler and a MenuListener under a lock, and applyPendingState swaps them in, sending exit code
 * 3 to the old handler and enter code 1 to the new one, then active code 2 and pending key events
 * on every call. paint has the listener draw each row flagged in dirtyFlags.
 */
package core;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractScreen {
    public boolean enabled = false;
    public int counter;

    private byte currentState, nextState;
    protected Hashtable cache = new Hashtable();
    /**
     * A non-null nextHandler is what marks a switch as pending; a listener queued alone waits for
     * the next setNextState.
     */
    private InputCheck handler, nextHandler;
    private MenuListener listener, nextListener;
    private Object lock = new Object();

    protected abstract void update();

    public AbstractScreen() {
        currentState = 0;
        nextState = 0;
    }

    public final void removeItem(String key) {
        cache.remove(key);
    }

    protected final void setNextState(byte nextState, InputCheck handler) {
        synchronized (lock) {
            this.nextState = nextState;
            this.nextHandler = handler;
        }
    }

    protected final void setNextListener(MenuListener nextListener) {
        synchronized (lock) {
            this.nextListener = nextListener;
        }
    }

    public final void applyPendingState() {
        synchronized (lock) {
            if (nextHandler != null) {
                TextLayout.getInstance().reset();
                // A switch clears the TextLayout rows and every row flag.
                dirtyFlags = 0;
                flags = 0;

                notifyState((byte) 3);
                GameCanvas.resetTimer();

                currentState = nextState;
                handler = nextHandler;
                notifyState((byte) 1);

                // Taken even when null, so a state queued without setNextListener leaves no
                // listener and paint, pause and resume then do nothing.
                listener = nextListener;
                nextHandler = null;
                nextListener = null;
            }
        }
        notifyState((byte) 2);

        // Any number of counted keys reaches the handler as a single press (1) or release (2)
        // event, and the count is then reset, unless a new key came in during the handler call.
        int pressed = GameCanvas.keysPressed, released = GameCanvas.keysReleased;
        if (pressed > 0) {
            handler.matches(1, currentState);
            // Locking the shared canvas makes this check and reset one step against other code
            // locked on it.
            synchronized (MIDlet.screen) {
                if (GameCanvas.keysPressed == pressed) GameCanvas.keysPressed = 0;
            }
        }
        if (released > 0) {
            handler.matches(2, currentState);
            synchronized (MIDlet.screen) {
                if (GameCanvas.keysReleased == released) GameCanvas.keysReleased = 0;
            }
        }
    }

    /**
     * Offers the code with the current state first and, if the handler returns false, again with
     * state -1 as a catch-all.
     */
    private void notifyState(byte state) {
        if (handler != null && !handler.matches(state, currentState)) {
            handler.matches(state, (byte) -1);
        }
    }

    public static boolean isEnterState(byte state) {
        return state == 1;
    }

    public static boolean isActiveState(byte state) {
        return state == 2;
    }

    public static boolean isExitState(byte state) {
        return state == 3;
    }
    private int rowCount = 6;

    public final void resetRowCount(int count) {
        this.rowCount = count;
    }

    /** Tells the listener that the game resumes. */
    public final void resume() {
        if (listener == null) return;
        listener.onResume(currentState);
    }

    /** Tells the listener that the game pauses, then applies the pending state. */
    public final void pause() {
        if (listener == null) return;
        listener.onPause(currentState);
        applyPendingState();
    }
    private int flags, dirtyFlags;
    private int bitMask = 1;

    public final void paint(Graphics g) {
        if (listener == null) return;

        // Bit i of dirtyFlags marks row i; e.g. 0b101 draws rows 0 and 2. Only the first rowCount
        // rows, 6 unless resetRowCount changes it, are scanned.
        for (byte i = 0; i < rowCount; ++i) {
            if ((dirtyFlags >> i & bitMask) == 1) {
                listener.drawItem(g, i, currentState);
            }
        }

        // The "quit and connect" prompt
        if (currentState == 57) {
            g.setClip(0, 0, 320, 320);
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, 320);
            g.setColor(0xffffff);
            g.drawString("是否退出游戏", 120, 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("并连接网络？", 120, 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString("是", 0, 319, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", 240, 319, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Rows set with dirty true are cleared here and so drawn once; rows set with dirty false
        // stay set and are drawn on every paint until a switch zeroes the flags.
        dirtyFlags &= ~flags;
    }

    public final void setFlag(byte index, boolean dirty) {
        if (dirty) {
            flags |= 1 << index;
        } else {
            flags &= ~(1 << index);
        }
        dirtyFlags |= 1 << index;
    }
}
