package components.cpu;

/**
 * The memory as seen by a CPU
 */

public interface MemoryMap {

	public int getMemoryLength();

	/**
	 * address is 0-0xFFFF; the CPU keeps only the low 8 bits read.
	 */
	public int readByte(int address, int cycleOffset);

	public void writeByte(int address, int value, int cycleOffset);
}
