/*
 * Drives a MIDP game: a background thread runs a fixed-rate loop that applies the current screen's
 * pending state, updates sound, repaints and sleeps out the rest of each frame, until stop()
 * clears the running flag and the MIDlet is destroyed. Paint calls, show/hide notifications and
 * pause/resume all go to the single static scene. Key callbacks turn each key into bit flags in
 * static masks that other code reads through isKeyPressed and isKeyReleased.
 */
package core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Bootstrap;
import unnamed.SoundPlayer;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The active screen, shared statically so paint, the loop and lifecycle calls all reach the
     * same object; the constructor sets it to a Bootstrap screen.
     */
    public static AbstractScreen scene;
    /**
     * Target frame length in milliseconds; at the default 40 the loop aims for about 25 frames per
     * second.
     */
    public static long frameInterval = 40L;
    private volatile boolean running = false;
    private volatile boolean paused = false;
    /**
     * Time collected since the last sample window closed; when it reaches samplePeriod both it and
     * frameCount go back to zero.
     */
    private long sampleElapsed = 0L;
    private long loopStart;
    private long frameCount = 0L;
    private long[] frameTimes;
    private long spare = 0L;
    private long[] sampleTimes;
    private static long samplePeriod = 1000L;
    private static int sampleSize = 10;
    private long lastSampleTime = 0L;
    /**
     * Milliseconds between the starts of the last two unpaused updates; it is about 0 on the first
     * frame because lastFrameTime is seeded just before it is measured.
     */
    public static int frameMillis = 0;
    private long lastFrameTime = 0L;
    private boolean paintEnabled = true;
    private static long lastUpdateTime = 0L;
    private static long timeBase;
    public static int keysPressed;
    public static int keysReleased;
    private static byte defaultMask;

    static {
        timeBase = 0L;
        keysPressed = 0;
        keysReleased = 0;
        defaultMask = 16;
    }

    /**
     * The screen is created and updated before the canvas size is read, and the loop thread is
     * started last so every field is set before run() begins.
     */
    public GameCanvas() {
        (scene = new Bootstrap()).update();
        this.setFullScreenMode(true);
        // The full-screen size is copied into TextLayout's static fields, so those values come
        // from after setFullScreenMode.
        TextLayout.viewWidth = this.getWidth();
        TextLayout.viewHeight = this.getHeight();
        TextLayout.centerX = TextLayout.viewWidth / 2;
        TextLayout.centerY = TextLayout.viewHeight / 2;
        this.frameTimes = new long[sampleSize];
        this.sampleTimes = new long[sampleSize];

        for(int index = 0; index < sampleSize; ++index) {
            this.frameTimes[index] = 0L;
            this.sampleTimes[index] = 0L;
        }

        (new Thread(this)).start();
    }

    /**
     * Each pass applies scene state only when not paused, but sound, repaint and frame pacing run
     * on every pass, so the loop keeps going while hidden.
     */
    public final void run() {
        long overrun = 0L;
        this.loopStart = System.currentTimeMillis();
        long frameStart = this.loopStart;
        running = true;

        while(running) {
            if(!paused) {
                if(lastFrameTime == 0L) {
                    lastFrameTime = System.currentTimeMillis();
                }

                frameMillis = (int)(System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();
                lastUpdateTime = System.currentTimeMillis();

                try {
                    // An exception from the scene is printed and the loop carries on, so one bad
                    // frame does not end the thread.
                    scene.applyPendingState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            SoundPlayer.updateState();

            repaint();
            // serviceRepaints blocks until paint has finished, so the frame's time measured below
            // includes drawing.
            this.serviceRepaints();

            // sleep for the rest of the frame, compensating for the previous oversleep
            long now;
            long elapsed = (now = System.currentTimeMillis()) - frameStart;
            long delay;
            // The wait is the frame budget minus work time minus the last oversleep, e.g. 40 - 25
            // - 3 leaves a 12 ms sleep; when work alone fills the frame no sleep happens and the
            // carried overrun is dropped.
            if ((delay = frameInterval - elapsed - overrun) > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // If the 12 ms sleep actually took 14, overrun becomes 2 and the next frame's
                // sleep is cut by 2 ms.
                overrun = System.currentTimeMillis() - now - delay;
            } else {
                overrun = 0L;
            }

            frameStart = System.currentTimeMillis();
            ++this.frameCount;
            this.sampleElapsed += System.currentTimeMillis() - this.lastSampleTime;
            this.lastSampleTime = System.currentTimeMillis();
            if(this.sampleElapsed >= samplePeriod) {
                this.frameCount = 0L;
                this.sampleElapsed = 0L;
            }
        }

        // After the loop ends, the MIDlet is shut down with destroyApp(false); a refusal is
        // ignored and notifyDestroyed is still called.
        try {
            MIDlet.instance.destroyApp(false);
        } catch (MIDletStateChangeException e) {
        }

        MIDlet.instance.notifyDestroyed();
    }

    /**
     * Drawing is handed to the current scene only while paintEnabled is set.
     */
    public final void paint(Graphics graphics) {
        if(this.paintEnabled) {
            scene.paint(graphics);
        }

    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Clears the pause flag first, so the next loop pass updates the scene again, then resumes the
     * scene and sound.
     */
    public final void resume() {
        paused = false;
        scene.resume();
        SoundPlayer.resume();
    }

    public final void pause() {
        paused = true;
        scene.pause();
        SoundPlayer.pause();
    }

    /**
     * The canvas becoming visible resumes the game, and being hidden (hideNotify below) pauses it.
     */
    protected final void showNotify() {
        this.resume();
    }

    protected final void hideNotify() {
        this.pause();
    }

    /**
     * Sets the shared update timestamp to now.
     */
    public static final void resetTimer() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * The mask is cleared before each press, so it holds only the most recent key; while paused it
     * stays 0.
     */
    protected final synchronized void keyPressed(int keyCode) {
        keysPressed = 0;
        if(!paused) {

            switch(keyCode) {
                case -7:
                    keysPressed |= 268435456;
                    break;
                case -6:
                    keysPressed |= 134217728;
                    break;
                case KEY_POUND:
                    keysPressed |= 524288;
                    break;
                case KEY_STAR:
                    keysPressed |= 1048576;
                    break;
                case KEY_NUM0:
                    keysPressed |= 512;
                    break;
                case KEY_NUM1:
                    keysPressed |= 1024;
                    break;
                case KEY_NUM2:
                    // 2049 is 2048 plus 1, so this key also sets the UP bit; likewise 4 sets LEFT
                    // (8196), 5 sets FIRE (16400), 6 sets RIGHT (32776) and 8 sets DOWN (131074).
                    keysPressed |= 2049;
                    break;
                case KEY_NUM3:
                    keysPressed |= 4096;
                    break;
                case KEY_NUM4:
                    keysPressed |= 8196;
                    break;
                case KEY_NUM5:
                    keysPressed |= 16400;
                    break;
                case KEY_NUM6:
                    keysPressed |= 32776;
                    break;
                case KEY_NUM7:
                    keysPressed |= 65536;
                    break;
                case KEY_NUM8:
                    keysPressed |= 131074;
                    break;
                case KEY_NUM9:
                    keysPressed |= 262144;
                    break;
                // Keys not matched above are mapped through the device's game actions, so the
                // arrow and fire keys set only the direction and fire bits.
                default:
                    switch(getGameAction(keyCode)) {
                        case UP:
                            keysPressed |= 1;
                            return;
                        case LEFT:
                            keysPressed |= 4;
                            return;
                        case RIGHT:
                            keysPressed |= 8;
                            return;
                        case DOWN:
                            keysPressed |= 2;
                        case 3:
                        case 4:
                        case 7:
                        default:
                            return;
                        case FIRE:
                            keysPressed |= 16;
                            return;
                    }
            }

        }
    }

    /**
     * Works like keyPressed but fills keysReleased, which is cleared on each release and stays 0
     * while paused.
     */
    protected final synchronized void keyReleased(int keyCode) {
        keysReleased = 0;

        if(!paused) {

            switch(keyCode) {
                case -7:
                    keysReleased |= 268435456;
                    break;
                case -6:
                    keysReleased |= 134217728;
                    break;
                case KEY_POUND:
                    keysReleased |= 524288;
                    break;
                case KEY_STAR:
                    keysReleased |= 1048576;
                    break;
                case KEY_NUM0:
                    keysReleased |= 512;
                    break;
                case KEY_NUM1:
                    keysReleased |= 1024;
                    break;
                case KEY_NUM2:
                    keysReleased |= 2049;
                    break;
                case KEY_NUM3:
                    keysReleased |= 4096;
                    break;
                case KEY_NUM4:
                    keysReleased |= 8196;
                    break;
                case KEY_NUM5:
                    keysReleased |= 16400;
                    break;
                case KEY_NUM6:
                    keysReleased |= 32776;
                    break;
                case KEY_NUM7:
                    keysReleased |= 65536;
                    break;
                case KEY_NUM8:
                    keysReleased |= 131074;
                    break;
                case KEY_NUM9:
                    keysReleased |= 262144;
                    break;
                default:
                    switch(getGameAction(keyCode)) {
                        case UP:
                            keysReleased |= 1;
                            return;
                        case LEFT:
                            keysReleased |= 4;
                            return;
                        case RIGHT:
                            keysReleased |= 8;
                            return;
                        case DOWN:
                            keysReleased |= 2;
                        case 3:
                        case 4:
                        case 7:
                        default:
                            return;
                        case FIRE:
                            keysReleased |= 16;
                            return;
                    }
            }

        }
    }

    /**
     * True when any bit of the mask is set, e.g. isKeyPressed(1) holds after UP or number key 2.
     */
    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) > 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (keysReleased & mask) > 0;
    }

    /**
     * Only clears the flag; the loop finishes its current pass before it exits and destroys the
     * MIDlet.
     */
    public final void stop() {
        running = false;
    }
}
