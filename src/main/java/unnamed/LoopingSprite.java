package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite that records when its frame sequence wraps around and can
 * compute time offsets for timer-driven animations.
 */
public final class LoopingSprite extends Sprite {

    // Sequence of frame indices that defines the running order of the sprite.
    // By default this is a simple 0..n-1 range; callers can set a custom
    // permutation via setFrameSequence() to reorder or repeat frames.
    private int[] frameOrder;

    // True once the last frame of the sequence has been displayed and the
    // sprite has wrapped back to frame 0.
    private boolean finished = false;

    public LoopingSprite(Image img, int frameWidth, int frameHeight) {
        super(img, frameWidth, frameHeight);
        initFrameOrder();
    }

    // Build a trivial order array: [0, 1, 2, ..., numFrames-1].
    private void initFrameOrder() {
        frameOrder = new int[super.getFrameSequenceLength()];
        for (int i = 0; i < frameOrder.length; i++)
            frameOrder[i] = i;
    }

    /**
     * Advance to the next frame in the sequence.
     *
     * If the current frame is not the last entry in frameOrder, the native
     * Sprite.nextFrame() is called to increment the internal frame index.
     * When the sequence is exhausted the internal frame is reset to 0 and
     * finished is set true, so callers can detect when a one-shot animation
     * has completed.
     */
    public final void nextFrame() {
        if (frameOrder == null) return;
        // getFrame is the position in the sequence, not the image frame. Wrapping here instead of
        // in Sprite.nextFrame is what sets finished.
        if (super.getFrame() < frameOrder.length - 1) {
            super.nextFrame();
            finished = false;
            return;
        }
        super.setFrame(0);
        finished = true;
    }

    /**
     * Override the frame sequence with a custom permutation.
     *
     * The caller supplies an int array of frame indices; the sprite will
     * display these frames in the given order when nextFrame() is called.
     * This enables reversing, repeating, or skipping frames without
     * changing the underlying image.
     *
     * @param order array of frame indices to play in sequence
     */
    public final void setFrameSequence(int[] order) {
        // frameOrder must mirror the sequence given to the Sprite, or currentFrameIndex maps
        // positions to the wrong image frames.
        frameOrder = order;
        super.setFrameSequence(order);
        // null restores the default sequence, so the order goes back to 0..n-1 as well.
        if (order == null) initFrameOrder();
    }

    // Returns the actual image frame corresponding to the current position
    // in the frameOrder remapping. Used internally to detect frame transitions
    // for advanceTime.
    private int currentFrameIndex() {
        return frameOrder[super.getFrame()];
    }

    // Whether the sequence wrapped back to frame 0 on the last advance.
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Advance the animation by the given elapsed time.
     *
     * Steps forward frame by frame (40 ms per step) until the real image
     * frame index changes or the sequence finishes, which gives how long the
     * current image lasts. If the elapsed time is shorter than that, the
     * frame position is restored and the elapsed time returned unchanged;
     * otherwise the elapsed time modulo that duration is returned.
     *
     * @param elapsed elapsed animation time in ms
     * @return remaining time offset
     */
    public final int advanceTime(int elapsed) {
        int saved = super.getFrame();
        int currentReal = currentFrameIndex();
        int loopDuration = 0;
        // Always ends, because either the image frame changes or the wrap sets finished. With
        // order {0,0,0,1} at position 0, it takes three steps to reach image 1, giving 120 ms.
        // Elapsed 100 restores position 0 and returns 100; elapsed 250 stays at position 3 and
        // returns 10.
        do {
            loopDuration += 40;
            nextFrame();
        } while (currentFrameIndex() == currentReal && !finished);
        if (loopDuration <= 0) return elapsed;
        if (elapsed < loopDuration) {
            super.setFrame(saved);
            finished = false;
            return elapsed;
        }
        // The sprite stays advanced here, and finished stays true if the steps wrapped.
        return elapsed % loopDuration;
    }

}
