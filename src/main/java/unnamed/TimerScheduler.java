package unnamed;

import java.util.Vector;

/**
 * Runs the match tasks on a 500 ms tick: each tick is counted in data store (3, 0), and every
 * task whose period (getFrame, in ticks) has come runs, until it has run getDuration times.
 */
public final class TimerScheduler {
    // Time of the last tick; moved to now when a pause ends.
    public long startTime;
    private Vector tasks;
    private int tick = -1;

    public TimerScheduler(Vector tasks) {
        this.tasks = tasks;
    }

    /**
     * The first call ticks at once. Time beyond one tick is dropped, so a long stall gives no
     * burst of ticks.
     */
    public final void update(long now) {
        if (tick >= 0 && now - startTime < 500L) {
            return;
        }
        startTime = now;
        tick++;
        SessionState.getInstance().getDataStore().setInt(3, 0, tick);
        for (int i = 0; i < tasks.size(); i++) {
            Timer t = (Timer) tasks.elementAt(i);
            if (t.counter >= t.getDuration()) {
                continue;
            }
            if (t.minValue == Integer.MIN_VALUE || tick - t.minValue >= t.getFrame()) {
                t.time = t.minValue == Integer.MIN_VALUE ? 0L : (tick - t.minValue) * 500L;
                t.minValue = tick;
                t.counter++;
                t.update();
            }
        }
    }
}
