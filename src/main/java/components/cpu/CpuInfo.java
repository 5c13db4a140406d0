package components.cpu;

/**
 * Cycle counts of a CPU's opcodes; prefix is 0 for unprefixed opcodes, else the prefix (e.g. 0xCB, 0xDD, 0xED, 0xFD, 0xDDCB, 0xFDCB)
 */

public interface CpuInfo {

	/**
	 * The same opcode under different prefixes is a different instruction.
	 */
	public int getMinCycles(int opcode, int prefix);

	public int getMaxCycles(int opcode, int prefix);
}
