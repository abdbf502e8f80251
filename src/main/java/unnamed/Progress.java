package unnamed;

/**
 * The match driver: the level and mission-script bytes between the menu and the loader, the
 * running GameScene with its scheduler, and the orders that players, the AI and scripts give.
 * Orders become the unit fields and flags that UnitMover's states read.
 */
public final class Progress {
    private static Progress instance = new Progress();
    // The map file, parsed by GameFlow.load.
    public static byte[] simData;
    // The campaign mission script, read by GameSetupTask.
    public static byte[] scriptData;
    // 1 is a local game, which may pause; 0 a network game.
    public static byte gameType = 0;
    public static long loadTimeout = 2000L;
    // Set when a network peer is lost; never in a local game.
    public static boolean pendingEnd = false;
    public GameScene world;
    public long lastUpdate;

    public static Progress getInstance() {
        return instance;
    }

    public static boolean checkEndCondition() {
        return pendingEnd;
    }

    /**
     * Creates the scene with its tasks and the AI; the session must already exist.
     */
    public final void start(byte type) {
        gameType = type;
        world = new GameScene();
    }

    // The status steps of the network handshake (GameFlow states 10, 12 and 14).
    public final void prepare() {
        SessionState.getInstance().getDataStore().setInt(1, 0, 3);
    }

    public final void proceed() {
        SessionState.getInstance().getDataStore().setInt(1, 0, 4);
    }

    public final void start() {
        SessionState.getInstance().getDataStore().setInt(1, 0, 5);
        lastUpdate = System.currentTimeMillis();
        world.updater.startTime = lastUpdate;
    }

    /**
     * Once per frame from the map screen; the tasks stand still while the map is paused.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        if (world != null && !MapScreen.paused) {
            world.updater.update(now);
        }
        lastUpdate = now;
    }

    /**
     * A plain move: the unit ignores enemies until it has arrived.
     */
    public final void moveUnit(short unit, short fromX, short fromY, short toX, short toY, boolean force) {
        UnitMover.reachedFlags[unit] = true;
        UnitMover.issueMove(unit, fromX, fromY, toX, toY, false);
    }

    /**
     * An attack-move: the unit engages enemies in sight on its way.
     */
    public final void issueAttack(short unit, short fromX, short fromY, short toX, short toY, boolean force) {
        UnitMover.reachedFlags[unit] = false;
        UnitMover.stuckFlags[unit] = true;
        UnitState.setValue(unit, 16777230, (short) -1);
        UnitMover.issueMove(unit, fromX, fromY, toX, toY, false);
    }

    /**
     * target is a unit index, or SlotTable.signExtend(cell) for a building.
     */
    public final void assignTarget(short unit, short target) {
        UnitMover.reachedFlags[unit] = false;
        UnitMover.stuckFlags[unit] = false;
        UnitState.setValue(unit, 16777230, target);
    }

    // Stops attacking; code 4 is the only one given.
    public final void setOrder(short unit, short code) {
        UnitState.setValue(unit, 16777225, (short) -1);
        UnitState.setValue(unit, 16777223, (short) -1);
    }

    // Queues a command-menu order for the local side: 1 train (rank), 2 next tier, 3 upgrade.
    public final void useAbility(byte kind, byte value) {
        SlotTable.place(SessionState.detectMode(), kind, value);
    }

    // Drops the head of the local side's queue, as UnitMover does when an order completes.
    public final void cancelCommand() {
        int side = SessionState.detectMode();
        SlotTable.shift(side);
        SessionState.getInstance().slotActive[side - 1] = false;
        SessionState.getInstance().slotPaused[side - 1] = false;
    }

    // Asks ProductionTask to upgrade a node the local side holds.
    public final void upgrade(byte cell) {
        SessionState.getInstance().slotScores[SessionState.detectMode() - 1] = cell;
    }

    /**
     * Stops a node upgrade and refunds its cost.
     */
    public final void cancelProduction(byte cell) {
        short state = CellStore.readCell(cell, 2);
        if (state == 6 || state == 7) {
            int side = state - 5;
            CellStore.writeCell(cell, 2, (short) (side + 1));
            CellStore.writeCell(cell, 6, (short) 0);
            int cost = SessionState.getInstance().getGameData().terrain[1][CellStore.readCell(cell, 7) + 1];
            SessionState.setTimerValue(side, SessionState.getCapCount(side) + cost);
        }
    }
}
