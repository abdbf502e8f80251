package unnamed;

public abstract class Sequencer {

    /**
     * This stays null until a subclass loads the command list.
     */
    public byte[][] commands = null;
    public short commandIndex;

    /** Runs one step of the sequence for the given level. */
    public abstract void update(SkirmishLevel controller);

    /** Adds the elapsed time. @return true once the accumulated time exceeds the configured period. */
    public abstract boolean advance(long elapsed);
}
