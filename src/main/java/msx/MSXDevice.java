package msx;

/**
 * A device in a slot of the MSX memory map: cartridges, ROMs, RAM and expanded slots
 */
public interface MSXDevice {

	/**
	 * Reads a byte, with the side effects of a read
	 * @param address an address in the CPU memory map
	 * @param dot the cycles since the start of the current CPU run
	 * @return the byte at the address
	 */
	public int readByte(int address, int dot);

	/**
	 * Writes a byte
	 * @param address an address in the CPU memory map
	 * @param value the byte
	 * @param dot the cycles since the start of the current CPU run
	 */
	public void writeByte(int address, int value, int dot);

	/**
	 * Returns the byte at an address without side effects
	 * @param address an address in the CPU memory map
	 * @return the byte at the address
	 */
	public int getByte(int address);

	/**
	 * ExpandedSlot passes this on to every device it holds. MSXDOS2 and MSXFmPac clear their bank
	 * and register state but keep ROM and SRAM.
	 */
	public void reset();
}
