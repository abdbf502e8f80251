/*
 * Builds the scene's scheduled work: it sets one data-store value, then collects the setup,
 * production, harvesting, cell-assignment and movement timers and a SkirmishLevel in one Vector,
 * and hands that list to a TimerScheduler.
 */
package unnamed;

import java.util.Vector;

public final class GameScene {

    public TimerScheduler updater;
    public SkirmishLevel actions;

    public GameScene() {
        SessionState.getInstance().getDataStore().setInt(1, 1, 0);

        // 初始化调度任务
        Vector iterations = new Vector();

        iterations.addElement(new GameSetupTask());
        iterations.addElement(new ProductionTask());
        iterations.addElement(new ResourceHarvester());
        iterations.addElement(new CellAssigner());
        iterations.addElement(new UnitMover());
        // The level is built from the list while it holds the five timers, and is then appended to
        // the same list.
        actions = new SkirmishLevel(iterations);
        iterations.addElement(actions);

        // 初始化时间调度
        updater = new TimerScheduler(iterations);
    }

    public static void refreshSlot(int idx, short dir, short cur, short spd, short x, boolean flip) {

        // Only idx, spd, x and flip are used; dir and cur are ignored.
        UnitState.syncPosition(idx);
        UnitState.applyMove(idx, spd, x, flip);
    }
}
