package ralnovio.gameboy;

/**
 * The Best Effort Save State (BESS) section that other formats can carry at their end. A reader
 * finds it by the footer: the offset of its first block followed by the characters "BESS".
 */
public final class BESSSaveState {

    /**
     * The BESS blocks. Each header is the 4-character id from toString followed by the block size.
     */
    public enum Block {
        NAME("NAME"),
        CORE("CORE"),
        /**
         * MBC and SGB are padded with a space, so every id is four characters long.
         */
        MBC("MBC "),
        SGB("SGB "),
        END("END ");

        private final String id;

        Block(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Not instantiated; this class only holds the Block ids.
     */
    private BESSSaveState() {
    }
}
