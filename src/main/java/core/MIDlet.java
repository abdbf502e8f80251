/*
 * MIDP entry point: keeps the running instance and one shared GameCanvas in static fields, creates
 * that canvas on start, makes it current and resumes it, and forwards pause and stop to it;
 * destroyApp passes the MIDlet to SplashController.openLink.
 */
package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.SplashController;

public final class MIDlet extends javax.microedition.midlet.MIDlet {
    public static MIDlet instance;
    private boolean running = true;
    public static GameCanvas screen;
    private boolean needsInit = true;

    public MIDlet() {
        instance = this;
    }

    protected final void startApp() {
        try {
            if (needsInit) {
                needsInit = false;
                MIDlet.screen = new GameCanvas();
            }

            // When running is false the canvas is neither shown nor resumed.
            if (!running) return;

            // Recreates the canvas if screen was set to null after the first start.
            if (MIDlet.screen == null) {
                MIDlet.screen = new GameCanvas();
            }

            GameCanvas canvas = MIDlet.screen;

            try {
                // Made current only once: setting the current canvas again makes the host hide it,
                // which pauses it after the resume below.
                if (Display.getDisplay(MIDlet.instance).getCurrent() != canvas) {
                    Display.getDisplay(MIDlet.instance).setCurrent(canvas);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

            MIDlet.screen.resume();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    protected final void pauseApp() {
        if (screen != null) {
            screen.pause();
        }
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        SplashController.openLink(this);
    }

    public static void stopScreen() {
        if (screen != null) {
            screen.stop();
        }
    }
}
