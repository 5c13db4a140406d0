package components.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SMS2VDPTest {

	/** Runs the VDP to the start of line 0 of a frame (a reset starts somewhere in a line). */
	private static SMS2VDP startFrame(SMS2VDP vdp) {
		vdp.reset();
		do vdp.update(vdp.getTimer()); while (vdp.getLine() != 0);
		return vdp;
	}

	/** The V counter read on each line of one frame, from line 0. */
	private static int[] readVcounters(SMS2VDP vdp) {
		int[] values = new int[vdp.getScanlines()];
		for (int i = 0; i < values.length; i++) {
			values[i] = vdp.readCounter(0, 0);
			// Each value is read one line after the one before, so values[i] is the counter on
			// line i.
			vdp.update(TMS9918A.CYCLES_PER_LINE);
		}
		return values;
	}

	@Test
	void vCounterJumpsBackOncePerFrameByDisplayAndMode() {
		// {scanlines, register 0, register 1, last value before the jump, value after it}
		int[][] cases = {
			{ 262, 0x06, 0x00, 0xDA, 0xD5 },	// NTSC, 192 lines
			{ 262, 0x06, 0x10, 0xEA, 0xE5 },	// NTSC, 224 lines
			{ 313, 0x06, 0x00, 0xF2, 0xBA },	// PAL, 192 lines
			{ 313, 0x06, 0x10, 0x02, 0xCA },	// PAL, 224 lines: past 0xFF to 0x02 first
		};
		for (int[] c : cases) {
			SMS2VDP vdp = startFrame(new SMS2VDP(c[0]));
			vdp.setReg(0, c[1]);
			vdp.setReg(1, c[2]);
			// A whole frame runs first, so the counters come from a frame that started in the new
			// mode.
			vdp.update(TMS9918A.CYCLES_PER_LINE * c[0]);
			int[] v = readVcounters(vdp);
			int jumps = 0;
			for (int i = 1; i < v.length; i++) {
				// The & 0xFF makes 0xFF to 0x00 a normal step. For NTSC 192 lines, 0x00 to 0xDA is
				// 219 values and 0xD5 to 0xFF is 43, which makes 262.
				if (v[i] != ((v[i - 1] + 1) & 0xFF)) {
					jumps++;
					assertEquals(c[3], v[i - 1]);
					assertEquals(c[4], v[i]);
				}
			}
			assertEquals(1, jumps);
			assertEquals(0, v[0]);
		}
	}

	@Test
	void tallModesMoveTheNameTableAndDropTheSpriteEndMarker() {
		SMS2VDP vdp = startFrame(new SMS2VDP(262));
		vdp.setReg(0, 0x06);
		vdp.setReg(2, 0xFF);
		vdp.update(TMS9918A.CYCLES_PER_LINE);
		assertEquals(192, vdp.getScreenHeight());
		assertEquals(0x3800, vdp.getScreenMapBaseAddress());
		// 208 in the Y table ends the sprite list.
		assertEquals(208, vdp.getSpritesDoneY());
		vdp.setReg(1, 0x10);
		vdp.update(TMS9918A.CYCLES_PER_LINE);
		assertEquals(224, vdp.getScreenHeight());
		assertEquals(0x3700, vdp.getScreenMapBaseAddress());
		// In 224-line mode no byte can equal the marker, so the list has no end marker.
		assertTrue(vdp.getSpritesDoneY() > 0xFF);
	}

	@Test
	void lightGunWindowPullsTHlowAndLatchesTheHcounterWhereItStarts() {
		SMS2VDP vdp = startFrame(new SMS2VDP(262));
		vdp.update(TMS9918A.CYCLES_PER_LINE * 99 + TMS9918A.CYCLES_PER_LINE - 1);
		// At the end of line 99 the window is set for line 100, dots 131 to 141.
		vdp.setTH0cycles(131, 141);
		vdp.update(1);
		assertEquals(100, vdp.getLine());
		assertFalse(vdp.isTH0low(0));
		// dot 131 is reached about 87 cycles into the line
		assertTrue(vdp.isTH0low(90));
		assertFalse(vdp.isTH1low(90));
		// 110 cycles is past dot 141, so the window is over.
		assertFalse(vdp.isTH0low(110));
		// (131 - 31) / 2 = 50
		assertEquals(50, vdp.readCounter(1, 0));
	}
}
