package msx;

import components.cpu.Z80Info;

/**
 * Cycle counts of the Z80 in an MSX, which waits one extra cycle at each opcode fetch (M1
 * cycle): once for an unprefixed instruction, twice for a prefixed one.
 */
public class MSXZ80Info extends Z80Info {

	/**
	 * Created on first use by getInstance.
	 */
	private static MSXZ80Info instance;

	public MSXZ80Info() {
	}

	/**
	 * @return the shared instance
	 */
	public static MSXZ80Info getInstance() {
		if (instance == null)
			instance = new MSXZ80Info();
		return instance;
	}

	@Override
	public int getMinCycles(int opcode, int prefix) {
		final int cycles = super.getMinCycles(opcode, prefix);
		// Counts of zero or below are passed on unchanged, with no wait cycles added.
		return cycles > 0 ? cycles + getWaitCycles(opcode, prefix) : cycles;
	}

	@Override
	public int getMaxCycles(int opcode, int prefix) {
		final int cycles = super.getMaxCycles(opcode, prefix);
		return cycles > 0 ? cycles + getWaitCycles(opcode, prefix) : cycles;
	}

	/**
	 * Counts the opcode fetches. A prefix followed by another prefix is ignored on its own, with a
	 * single fetch.
	 */
	private static int getWaitCycles(int opcode, int prefix) {
		if (prefix == 0)
			return 1;
		// A DD or FD prefix followed by DD, ED or FD counts on its own, so it costs only its one
		// fetch.
		if ((prefix == 0xDD || prefix == 0xFD) && (opcode == 0xDD || opcode == 0xED || opcode == 0xFD))
			return 1;
		return 2;
	}
}
