package components.cpu;

/**
 * The I/O ports as seen by a CPU. Ports from 0x100 on are debug hooks the CPU sends to the system.
 */

public interface PortMap {

	/**
	 * The CPU passes ports 0-0xFF and keeps only 8 bits of the result.
	 */
	public int readPort(int port, int cycleOffset);

	public void writePort(int port, int value, int cycleOffset);
}
