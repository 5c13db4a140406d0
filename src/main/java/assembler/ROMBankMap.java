package assembler;

/**
 * The banks of a ROM: where each one starts in the ROM and how big it is.
 */
public interface ROMBankMap {

	/** Returns the ROM address of the given offset (or address as seen by the CPU) in the given bank. */
	int resolveAddress(int bank, int address);

	/**
	 * Returns the ROM address where the given bank starts.
	 */
	int getBankAddress(int bank);

	int getBankSize(int bank);

	int getNumberOfROMBanks();
}
