package components.video;

/**
 * The Master System 2 VDP: the TMS9918A modes plus mode 4 with its 32-entry 6-bit palette,
 * scrolling, line counter interrupt and the 224- and 240-line modes. It also keeps the V and H
 * counters and the windows in which a light gun pulls the TH lines low.
 */
public class SMS2VDP extends TMS9918A {

	/** Mode bits of the 224- and 240-line modes (mode 4 with M2 and M1 or M3). */
	private static final int MODE_224_LINES = 0xB, MODE_240_LINES = 0xE;

	private int hCounter;
	private int th0Line = -1, th0From, th0To;
	private int th1Line = -1, th1From, th1To;
	private boolean th0Latched, th1Latched;

	public SMS2VDP(int scanlines) {
		super(scanlines, new int[0x4000], new int[32], new int[11]);
	}

	private boolean isMode4() {
		return (getModeBits() & 0x08) != 0;
	}

	@Override
	protected int makeModeBits() {
		// Bit 2 of register 0 becomes mode bit 3 (0x08), the mode 4 bit that isMode4 tests.
		return ((regs[0] & 0x04) << 1) | super.makeModeBits();
	}

	@Override
	public String getModeName(int modeBits) {
		switch (modeBits & 0xF) {
			case 0x8:
			case 0xA:
			case 0xC:
			case 0xF: return "M4";
			case MODE_224_LINES: return "M4 (224 lines)";
			case MODE_240_LINES: return "M4 (240 lines)";
			case 0x9:
			case 0xD: return "Invalid text mode";
			default:  return super.getModeName(modeBits);
		}
	}

	@Override
	public int getScreenHeight() {
		switch (getModeBits() & 0xF) {
			case MODE_224_LINES: return 224;
			case MODE_240_LINES: return 240;
			default:             return 192;
		}
	}

	@Override
	protected boolean isLineInterruptEnabled() {
		return (regs[0] & 0x10) != 0;
	}

	public boolean isSpriteShiftEnabled() {
		return (regs[0] & 0x08) != 0;
	}

	public boolean isLeftColumnBlank() {
		return (regs[0] & 0x20) != 0;
	}

	public boolean isHorizScrollInhibited() {
		return (regs[0] & 0x40) != 0;
	}

	public boolean isVertScrollInhibited() {
		return (regs[0] & 0x80) != 0;
	}

	/**
	 * With the inhibit bit set, the top two tile rows (lines 0-15) are not scrolled horizontally.
	 */
	@Override
	public int getHorizontalScroll() {
		if (isMode4() && isHorizScrollInhibited() && line < 16) return 0;
		return super.getHorizontalScroll();
	}

	@Override
	public int getScreenMapBaseAddress() {
		if (!isMode4()) return super.getScreenMapBaseAddress();
		// The taller modes need 32 rows of 64 bytes, so bit 1 of register 2 no longer selects
		// the table and it sits 0x700 into the 4K block.
		if (getScreenHeight() > 192) return ((regs[2] & 0x0C) << 10) | 0x700;
		// Example: register 2 = 0xFF gives 0x3800 here and 0x3700 in the taller modes.
		return (regs[2] & 0x0E) << 10;
	}

	@Override
	protected int makeSATaddress() {
		if (!isMode4()) return super.makeSATaddress();
		// Example: register 5 = 0xFF gives 0x3F00.
		return (regs[5] & 0x7E) << 7;
	}

	@Override
	public int getSpritePatternAddress() {
		// Bit 2 of register 6 gives 0x2000, which is tile 256 at 32 bytes per tile.
		if (!isMode4()) return super.getSpritePatternAddress();
		// Sprites use tiles 0-255 or 256-511.
		return (regs[6] & 0x04) << 11;
	}

	@Override
	public int getPatternGeneratorTableAddress() {
		if (!isMode4()) return super.getPatternGeneratorTableAddress();
		// Mode 4 tiles always start at 0.
		return 0;
	}

	/**
	 * A Y of 208 ends the sprite list only in the 192-line mode; the taller modes have no end
	 * marker, so the value returned matches no Y byte.
	 */
	@Override
	public int getSpritesDoneY() {
		if (isMode4() && getScreenHeight() > 192) return 0x100;
		return super.getSpritesDoneY();
	}

	/**
	 * The backdrop color at a pixel of the line (0-283 with the borders).
	 */
	public int getBackDropColor(int pixel) {
		return getBackDropColor(pixel, 0);
	}

	@Override
	protected void cramWrite(int paletteNumber, int color) {
		// CRAM entries keep 6 bits.
		super.cramWrite(paletteNumber, color & 0x3F);
	}

	/**
	 * The line counter counts down on each line of the active display and the line after it,
	 * and outside them it is reloaded from register 10. When it passes 0 it is reloaded and a
	 * line interrupt is requested.
	 */
	@Override
	protected void renderLine() {
		if (line <= height) {
			if (--counter < 0) {
				counter = regs[10];
				// The pending flag is set even with line interrupts disabled. Only the INTERRUPT
				// event depends on the enable bit.
				lineInterruptPending = true;
				if (isLineInterruptEnabled()) fireOutputAvailable(INTERRUPT, 2);
			}
		} else {
			counter = regs[10];
		}
		super.renderLine();
	}

	@Override
	public void reset() {
		super.reset();
		// The line counter starts at 0xFF after the base reset.
		counter = 0xFF;
		hCounter = 0;
		th0Line = -1;
		th1Line = -1;
	}

	/**
	 * Reads the V counter (port 0) or the latched H counter (port 1).
	 */
	public int readCounter(int port, int cycleOffset) {
		update(cycleOffset);
		int data = (port & 1) == 0 ? getVcounter() : hCounter;
		this.timer += cycleOffset;
		return data;
	}

	/**
	 * The V counter counts the lines from the first active line and jumps back once per frame,
	 * so that it stays within a byte: by 6 on a 262-line display and by 57 on a 313-line one.
	 * The 240-line mode on a 262-line display just wraps past 0xFF.
	 */
	private int getVcounter() {
		int height = getScreenHeight();
		int last;
		if (getScanlines() == SCANLINES_PAL) {
			last = height == 192 ? 0xF2 : height == 224 ? 0x102 : 0x10A;
			return (line <= last ? line : line - 57) & 0xFF;
		}
		last = height == 192 ? 0xDA : height == 224 ? 0xEA : Integer.MAX_VALUE;
		return (line <= last ? line : line - 6) & 0xFF;
	}

	/**
	 * Latches the H counter at the given cycle of the CPU slice in progress (on a TH rising edge).
	 */
	public void updateHcounter(int cycleOffset) {
		hCounter = toHcounter(getDot(cycleOffset));
	}

	/**
	 * The dot (of the 342 in a line) the beam is at, cycleOffset cycles into the CPU slice in
	 * progress. Past the end of the line it goes on counting into the next line.
	 */
	private int getDot(int cycleOffset) {
		return cyclesToPixel(CYCLES_PER_LINE - (timer - cycleOffset));
	}

	/**
	 * The H counter is half the dot, counted from the first active pixel (dot 31), and skips
	 * from 0x93 to 0xE9.
	 */
	private static int toHcounter(int dot) {
		// Adding PIXELS_PER_LINE before the second modulo keeps dots before 31 positive. Dot 30
		// gives 0xAA, which shows as 0xFF.
		int h = (((dot - 31) % PIXELS_PER_LINE + PIXELS_PER_LINE) % PIXELS_PER_LINE) >> 1;
		// Example: dot 327 gives 0x94, which shows as 0xE9.
		return h > 0x93 ? h + 0x55 : h;
	}

	/**
	 * Sets the dots of the next line (to may reach into the line after it) during which the TH
	 * line of port 0 is held low, as a light gun does while it sees the beam.
	 */
	public void setTH0cycles(int from, int to) {
		// The window belongs to the next line, wrapping to 0 after the last.
		th0Line = (line + 1) % getScanlines();
		th0From = from;
		th0To = to;
		// With the flag cleared, the next low reading latches the H counter again.
		th0Latched = false;
	}

	/**
	 * Does the same for the TH line of port 1.
	 */
	public void setTH1cycles(int from, int to) {
		th1Line = (line + 1) % getScanlines();
		th1From = from;
		th1To = to;
		th1Latched = false;
	}

	/**
	 * Whether TH of port 0 is low ticks cycles into the CPU slice in progress. The first time it
	 * is seen low in a window, the H counter is latched where the window starts.
	 */
	public boolean isTH0low(int ticks) {
		if (!isTHlow(ticks, th0Line, th0From, th0To)) return false;
		// Latches at the window start, not at the polled dot, so every poll in one window reports
		// the same H position.
		if (!th0Latched) hCounter = toHcounter(th0From);
		th0Latched = true;
		return true;
	}

	public boolean isTH1low(int ticks) {
		if (!isTHlow(ticks, th1Line, th1From, th1To)) return false;
		if (!th1Latched) hCounter = toHcounter(th1From);
		th1Latched = true;
		return true;
	}

	private boolean isTHlow(int ticks, int thLine, int from, int to) {
		if (thLine < 0) return false;
		int lines = (line - thLine + getScanlines()) % getScanlines();
		// Only the window's line and the one after it count. For example, from 300 to 360 also
		// covers dots 0-17 of the next line.
		if (lines > 1) return false;
		int dot = getDot(ticks) + lines * PIXELS_PER_LINE;
		return dot >= from && dot < to;
	}
}
