package components.cartridge;

/**
 * A cartridge's bank switching logic: maps the CPU addresses of the cartridge slot to ROM or RAM
 * offsets and handles the writes to its bank registers.
 */
public interface Mapper {

	/**
	 * Returns whether the given CPU address reads from ROM
	 * @param address a CPU address
	 * @return whether the address reads from ROM
	 */
	public boolean isROMaddress(int address);

	/**
	 * Returns whether the given CPU address reads from cartridge RAM
	 * @param address a CPU address
	 * @return whether the address reads from cartridge RAM
	 */
	public boolean isSRAMaddress(int address);

	/**
	 * Returns the bank currently mapped at the given CPU address
	 * @param address a CPU address
	 * @return the bank mapped at the address
	 */
	public int getBank(int address);

	/**
	 * Maps a CPU address to an offset in the ROM (or RAM) with the banks currently selected
	 * @param address a CPU address
	 * @return the offset the address reads from
	 */
	public int mapAddress(int address);

	/**
	 * Maps a CPU address to an offset in the ROM (or RAM) as if the given bank were selected
	 * @param address a CPU address
	 * @param bank a bank
	 * @return the offset the address reads from in that bank
	 */
	public int mapAddress(int address, int bank);

	/**
	 * Selects the banks of power-on
	 */
	public void reset();

	/**
	 * Reads the byte at a CPU address
	 * @param address a CPU address
	 * @return the byte at the address
	 */
	public int readByte(int address);

	/**
	 * Handles a write to a CPU address of the cartridge slot
	 * @param address a CPU address
	 * @param data the byte written
	 */
	public void processWrite(int address, int data);
}
