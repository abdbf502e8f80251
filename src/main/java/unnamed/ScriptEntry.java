package unnamed;

/**
 * A timed entry of op 60: its scripts are put at the head of the queue once the clock passes time
 * (in 1024 ms units).
 */
final class ScriptEntry {
    short time;
    boolean fired;
    byte[][] scripts;

    ScriptEntry(short time, byte[][] scripts) {
        this.time = time;
        this.scripts = scripts;
    }
}
