package ralnovio.gameboy;

import java.io.File;
import java.io.IOException;

import system.GameBoy;

/**
 * A Game Boy save state in another emulator's file format. It is built from a running machine or
 * read from a file, and hands its contents over as a GameBoy.State.
 */
public abstract class GBSaveState {

    /**
     * Writes this state to the file in the format of the subclass.
     */
    public abstract void writeToFile(File file) throws IOException;

    /**
     * The state to load into a GameBoy with setState.
     */
    public abstract GameBoy.State getState();
}
