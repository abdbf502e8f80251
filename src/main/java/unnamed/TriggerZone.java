package unnamed;

/**
 * A trigger zone of op 47: its scripts are put at the head of the queue the first time a unit of
 * the player stands inside the bounds (world pixels, inclusive).
 */
final class TriggerZone {
    short minX;
    short minY;
    short maxX;
    short maxY;
    boolean fired;
    byte[][] scripts;

    TriggerZone(short minX, short minY, short maxX, short maxY, byte[][] scripts) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.scripts = scripts;
    }
}
