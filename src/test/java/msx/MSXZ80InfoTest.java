package msx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MSXZ80InfoTest {

	@Test
	void eachOpcodeFetchWaitsOneCycle() {
		final MSXZ80Info info = MSXZ80Info.getInstance();
		// Each M1 fetch adds one cycle. NOP is 4 + 1, JR NZ is 7 + 1 or 12 + 1, and CB, DD and ED
		// instructions make two fetches, for example 19 + 2 = 21. DDCB is 23 + 2.
		assertEquals(5, info.getMinCycles(0x00, 0)); // NOP
		assertEquals(8, info.getMinCycles(0x20, 0)); // JR NZ, not taken
		assertEquals(13, info.getMaxCycles(0x20, 0)); // taken
		assertEquals(10, info.getMinCycles(0x00, 0xCB)); // RLC B
		assertEquals(21, info.getMinCycles(0x7E, 0xDD)); // LD A,(IX+d)
		assertEquals(25, info.getMinCycles(0x06, 0xDDCB)); // RLC (IX+d)
		assertEquals(23, info.getMaxCycles(0xB0, 0xED)); // LDIR, repeating
		assertEquals(5, info.getMinCycles(0xDD, 0xDD)); // an ignored DD prefix
		assertEquals(0, info.getMinCycles(0xCB, 0)); // a prefix starts another instruction
	}
}
