package system;

/**
 * Maps RAM addresses to the ROM addresses their contents were copied from, and back
 */
public interface RamRomMap {

	/**
	 * Returns the ROM address the content of a RAM address was copied from
	 * @param ramAddress an address in the RAM memory map
	 * @return the ROM address, or Integer.MIN_VALUE if the RAM address holds no copy of ROM
	 */
	public int toRomAddress(int ramAddress);

	/**
	 * Returns the RAM address that holds a copy of a ROM address
	 * @param romAddress an address in the ROM memory map
	 * @return the RAM address, or Integer.MIN_VALUE if the ROM address was not copied to RAM
	 */
	public int toRamAddress(int romAddress);
}
