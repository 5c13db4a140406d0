/*
 * Extends the monochrome LCD controller with the colour-model hardware: two VRAM banks, eight
 * background and eight object palettes, a VRAM bank select, an object priority mode and the HDMA
 * copy registers. Port writes arrive through processInput and palette-data reads through readPort,
 * and each register change is mirrored outward with fireOutputAvailable so the I/O image seen by
 * the rest of the system stays in step. A transfer is started by initiateHDMA; an H-blank transfer
 * then moves one 16-byte block per continueHDMA call that finds hdmaReady set. The mode field
 * decides whether colour-only registers respond or read as fixed values, and getState/setState
 * with the nested StateClone carry all of this into saved state.
 */
package components.video;

import components.cpu.LR35902;

import java.util.Random;

import system.GameBoyColor;

public class GBCLCDController extends GBLCDController {

	/**
	 * Event code for a palette data write; the value packs the old byte in bits 16-23, the new
	 * byte in bits 8-15 and the 6-bit index in the low byte, with 0x40 added for object palettes.
	 */
	public static final int PALETTE_WRITE = 0x110008;
	/**
	 * Event code fired after a palette byte changes, with the data byte in bits 8-15 and the index
	 * (plus 0x40 for objects) in the low byte.
	 */
	public static final int PALETTE_WRITTEN = 0x110009;

	private int regBGPI;
	private int regOBPI;
	/**
	 * Each long holds one palette of 8 bytes, byte k at bits k*8; an index register's bits 5-3
	 * pick the palette and bits 2-0 the byte, so index 0x0b means palette 1, shift 24.
	 */
	private final long bgp[] = new long[8];
	private final long obp[] = new long[8];
	private int regVBK;			// GBC only
	private int regOPRI;
	private int regHDMA1;
	private int regHDMA2;
	private int regHDMA3;
	private int regHDMA4;
	/**
	 * Bit 7 set means no HDMA is running; while it is clear the low 7 bits count the 16-byte
	 * blocks left minus one.
	 */
	private int regHDMA5 = 0xff;
	/**
	 * Bits 2 and 3 (mask 0b1100) select the DMG-compatible mode; bit 2 also feeds
	 * isBGDisplayEnabled.
	 */
	private int mode;

	/**
	 * Lets only the first of a run of blocked direct VRAM writes fire the inaccessible event; the
	 * next unblocked write clears it.
	 */
	private boolean inaccessibleVRAMduringDMAsent; // for HDMA

	public GBCLCDController() {
		// Two banks of 0x2000 entries; bit 13 of an index selects the bank.
		vram = new int[0x4000];
	}

	@Override
	public void reset() {
		super.reset();
		fireOutputAvailable(0x51, 0xff);		// reset HDMA1
		fireOutputAvailable(0x52, 0xff);		// reset HDMA2
		fireOutputAvailable(0x53, 0xff);		// reset HDMA3
		fireOutputAvailable(0x54, 0xff);		// reset HDMA4
		regHDMA5 = 0xff;
		// OPRI and VBK report 0xfe, matching the 0xfe | bit0 form they are read back in.
		fireOutputAvailable(0x6c, 0xfe);		// reset OPRI
		regOPRI = 0;
		mode = 0;
		fireOutputAvailable(0x4f, 0xfe);		// reset VBK
		regVBK = 0;

		// Background palettes start all ones while object palettes get fresh random contents each
		// reset; both go through the setters so PALETTE_WRITTEN events are fired.
		for (int i=0; i<bgp.length; i++) setBGP(i, 0xffffffffffffffffL);
		Random random = new Random();
		for (int i=0; i<obp.length; i++) setOBP(i, random.nextLong());
	}

	@Override
	public boolean isBGDisplayEnabled(int fromCycles) {
		// Reports disabled only when the base class does and mode bit 2 is set; in any other mode
		// the background stays on whatever the base says.
		if (!super.isBGDisplayEnabled(fromCycles) && (mode & 0b100) != 0) return false;
		return true;
	}

	@Override
	public boolean isOBJxBasedPriority() {
		if ((regOPRI & 1) != 0) return true;
		return false;
	}

	public int getRegOPRI() {
		return regOPRI;
	}

	public int getRegBGPI() {
		return regBGPI;
	}

	public int getRegOBPI() {
		return regOBPI;
	}

	public int getRegVBK() {
		return regVBK;
	}

	public int getRegHDMA1() {
		return regHDMA1;
	}

	public int getRegHDMA2() {
		return regHDMA2;
	}

	public int getRegHDMA3() {
		return regHDMA3;
	}

	public int getRegHDMA4() {
		return regHDMA4;
	}

	public int getRegHDMA5() {
		return regHDMA5;
	}

	@Override
	public long getBGP(int fromCycles, int lineNum) {
		return bgp[lineNum];
	}

	@Override
	public long getOBP(int lineNum) {
		return obp[lineNum];
	}

	@Override
	public int getSCY(int fromCycles, int len) {
		// The len argument is ignored and 0 is always passed on.
		return super.getSCY(fromCycles, 0);
	}

	@Override
	public int mixWithTileSelReset(int msb, int bytes0, int bytes1) {
		// When bit 4 is set in lcdc[msb + 1] but clear in lcdc[msb + 2], bytes0 shifted left by
		// one is combined with the low bit of bytes1; otherwise bytes1 is returned unchanged.
		if ((lcdc[msb + 2] & 16) < (lcdc[msb + 1] & 16)) return (bytes0 << 1) | (bytes1 & 1);
		return bytes1;
	}

	@Override
	public void setBGP(int lineNum, long bgp) {
		this.bgp[lineNum] = bgp;
		// fire an event of the update of the CGB bg palettes
		for (int i=0; i<4; i++) fireOutputAvailable(PALETTE_WRITTEN, (lineNum << 3) | (i << 1));
	}

	@Override
	public void setOBP(int lineNum, long obp) {
		this.obp[lineNum] = obp;
		// fire an event of the update of the CGB obj palettes
		for (int i=0; i<4; i++) fireOutputAvailable(PALETTE_WRITTEN, 0x40 | (lineNum << 3) | (i << 1));
	}

	@Override
	public int getMode() {
		return mode;
	}

	private boolean isDMGmode() {
		if ((mode & 0b1100) != 0) return true;
		return false;
	}

	/**
	 * A write to 0x55 while a transfer runs with bit 7 clear stops it by setting bit 7 in both
	 * copies; otherwise bit 7 of the write chooses an immediate copy of all blocks or an H-blank
	 * transfer.
	 */
	public boolean initiateHDMA(int[] io, GameBoyColor gbc) {
		if (isDMGmode()) return false;
		if ((regHDMA5 & 0x80) == 0  &&  (io[0x55] & 0x80) == 0) {
			regHDMA5 = io[0x55] |= 0x80;
			return false;
		}
		regHDMA5 = io[0x55];
		int src = (regHDMA1 << 8) | regHDMA2;
		// The destination is always forced into 0x8000-0x9fff; both addresses drop their low 4
		// bits when used.
		int dst = (0x8000 | (regHDMA3 << 8) | regHDMA4);
		int cycles = 4;
		if ((regHDMA5 & 0x80) == 0) {
			// general purpose DMA
			for (int gdmaLN = regHDMA5; gdmaLN >= 0; gdmaLN--) {
				gbc.doHDMA(src & 0xfff0, dst & 0xfff0, cycles);
				src += 0x10;
				// A source reaching 0x8000 jumps to 0xa000 and a destination reaching 0xa000 wraps
				// to 0x8000, e.g. 0x9ff0 + 0x10 becomes 0x8000.
				if (src == 0x8000) src = 0xa000;	// skip the VRAM area
				dst += 0x10;
				if (dst == 0xa000) dst = 0x8000;	// wrap within VRAM
				cycles += 32;
			}
			// The registers keep the addresses after the last block, and length reads 0xff once
			// done.
			regHDMA1 = src >> 8;
			regHDMA2 = src & 0xff;
			regHDMA3 = dst >> 8;
			regHDMA4 = dst & 0xff;
			regHDMA5 = 0xff;
			io[0x55] = 0xff;
			return true;
		}
		// hdma
		io[0x55] = regHDMA5 &= 0x7f;
		// Parsed as (STAT mode 0 and not the line's last cycle) or isOddMode0(); in that case the
		// first block is copied at once instead of waiting for the next ready signal.
		if ((getRegSTAT() & 3) == 0 && !lineLastCycle  ||  isOddMode0()) {
			return continueHDMA(io, gbc, true);
		}
		return false;
	}

	public boolean continueHDMA(int[] io, GameBoyColor gbc) {
		return continueHDMA(io, gbc, false);
	}

	/**
	 * Copies one block when in colour mode, a transfer is active, and either the call is
	 * synchronous or hdmaReady is set; clearing hdmaReady limits it to one block per signal.
	 */
	private boolean continueHDMA(int[] io, GameBoyColor gbc, boolean isSync) {
		if (!isDMGmode()  &&  (isSync || isHDMAready())  &&  (regHDMA5 & 0x80) == 0) {
			int src = (regHDMA1 << 8) | regHDMA2;
			int dst = (regHDMA3 << 8) | regHDMA4;
			int hdmaLN = regHDMA5;
			gbc.doHDMA(src & 0xfff0, dst & 0xfff0, 4);
			hdmaReady = false;
			src += 0x10;
			if (src == 0x8000) src = 0xa000;	// skip the VRAM area
			regHDMA1 = src >> 8;
			regHDMA2 = src & 0xff;
			dst += 0x10;
			if (dst == 0xa000) dst = 0x8000;	// wrap within VRAM
			regHDMA3 = dst >> 8;
			regHDMA4 = dst & 0xff;
			// The count passing below zero gives -1 & 0xff = 0xff, which sets bit 7 and ends the
			// transfer: 0x01 goes to 0x00, then to 0xff.
			hdmaLN--;
			io[0x55] = regHDMA5 = hdmaLN & 0xff;
			return true;
		}

		return false;
	}

	private boolean isHDMAready() {
		return hdmaReady;
	}

	@Override
	public int readPort(int port, int fromCycles) {
		// During STAT mode 3 the palette read is blocked, so the value stays 0xff and the
		// inaccessible event fires; otherwise the indexed byte is fetched.
		if (port == 0x69  ||  port == 0x6b) {
			// FF69 : BGPD, FF6B : OBPD
			int ret = 0xff;
			update(fromCycles);
			if ((getRegSTAT() & 3) == 0x03) {
				fireInaccessiblePalette();
			} else if (port == 0x69) {
				ret = (int)((bgp[(regBGPI & 0b111111) >> 3] >> ((regBGPI & 7) << 3)) & 0xff);
			} else {
				ret = (int)((obp[(regOBPI & 0b111111) >> 3] >> ((regOBPI & 7) << 3)) & 0xff);
			}
			// fire an event of the reading CGB palettes
			fireOutputAvailable(port, ret, fromCycles);
			timerMode += fromCycles;
			cyclesSinceLastFrame -= fromCycles;
			// The data value travels only through the event; the return value itself is always
			// 0xff.
			return 0xff;
		}
		return super.readPort(port, fromCycles);
	}

	@Override
	public void processInput(int port, int bits, int fromCycles) {
		// Catching up with update is skipped only when fromCycles equals timerMode and the port is
		// 0x43 or 0x4b.
		boolean update = fromCycles != timerMode || (port != 0x43 && port != 0x4b);
		int tick = fromCycles;
		if (update) update(tick);
		switch (port) {
		case 0x4f:
			// FF4F : VBK
			if (isDMGmode()) {
				fireOutputAvailable(port, 0xff);
			} else {
				regVBK = bits & 1;
				fireOutputAvailable(port, 0xfe | regVBK, tick);
			}
			break;
		case 0x51:
			// FF51 : $FF
			fireOutputAvailable(port, 0xff);
			if (!isDMGmode()) regHDMA1 = bits;
			break;
		case 0x52:
			// FF52 : $FF
			fireOutputAvailable(port, 0xff);
			if (!isDMGmode()) regHDMA2 = bits;
			break;
		case 0x53:
			// FF53 : $FF
			fireOutputAvailable(port, 0xff);
			if (!isDMGmode()) regHDMA3 = bits;
			break;
		case 0x54:
			// FF54 : $FF
			fireOutputAvailable(port, 0xff);
			if (!isDMGmode()) regHDMA4 = bits;
			break;
		case 0x55:
			// FF55 : GBC only
			if (isDMGmode()) {
				fireOutputAvailable(port, 0xff);
			} else {
				fireOutputAvailable(port, bits);
			}
			break;
		case 0x68:
			// FF68 : BGPI
			regBGPI = bits;
			// The index reads back with bit 6 set, and the data port is refreshed with the byte it
			// now points to.
			fireOutputAvailable(port, 0x40 | bits, tick);
			if (isDMGmode()) {
				fireInaccessiblePalette();
			} else {
				fireOutputAvailable(0x69, (int)((bgp[(regBGPI & 0b111111) >> 3] >> ((regBGPI & 7) << 3)) & 0xff), tick);
			}
			break;
		case 0x69:
			// FF69 : BGPD
			if (isDMGmode()) {
				fireOutputAvailable(port, 0xff);
				fireInaccessiblePalette();
				break;
			}
			// Determine the accessibility by the lowest 2 bits of the STAT reg
			if ((getRegSTAT() & 3) == 0x03) {
				// In mode 3 the data byte is dropped but the index still advances with bit 7 set,
				// whether or not auto-increment was on.
				regBGPI = 0x80 | ((regBGPI + 1) & 0x3f);
				fireOutputAvailable(0x68, 0x40 | regBGPI, tick);
				fireInaccessiblePalette();
			} else {
				// fire an event of the writing CGB palettes
				fireOutputAvailable(PALETTE_WRITE, ((int)((bgp[(regBGPI & 0b111111) >> 3] >> ((regBGPI & 7) << 3)) & 0xff) << 16) | (bits << 8) | (regBGPI & 0b111111));
				// Clears the addressed byte and ORs in the new one; for index 0x0b the mask is
				// ~0xff000000 on palette 1.
				bgp[(regBGPI & 0b111111) >> 3] = (bgp[(regBGPI & 0b111111) >> 3] & ~(0xffL << ((regBGPI & 7) << 3))) | (((long) bits) << ((regBGPI & 7) << 3));
				fireOutputAvailable(PALETTE_WRITTEN, (bits << 8) | (regBGPI & 0b111111));
				// Auto-increment wraps within 6 bits and keeps bit 7, so 0xbf becomes 0x80, then
				// the data port value is refreshed.
				if ((regBGPI & 0x80) != 0) {
					regBGPI = 0x80 | ((regBGPI + 1) & 0x3f);
					fireOutputAvailable(0x68, 0x40 | regBGPI, tick);
					fireOutputAvailable(0x69, (int)((bgp[(regBGPI & 0b111111) >> 3] >> ((regBGPI & 7) << 3)) & 0xff), tick);
				}
			}
			break;
		case 0x6a:
			// FF6A : OBPI
			regOBPI = bits;
			fireOutputAvailable(port, 0x40 | bits, tick);
			if (isDMGmode()) {
				fireInaccessiblePalette();
			} else {
				fireOutputAvailable(0x6b, (int)((obp[(regOBPI & 0b111111) >> 3] >> ((regOBPI & 7) << 3)) & 0xff), tick);
			}
			break;
		case 0x6b:
			// FF6B : OBPD
			if (isDMGmode()) {
				fireOutputAvailable(port, 0xff);
				fireInaccessiblePalette();
				break;
			}
			// Determine the accessibility by the lowest 2 bits of the STAT reg
			if ((getRegSTAT() & 3) == 0x03) {
				// Same blocked-write handling as BGPD, applied to the object index.
				regOBPI = 0x80 | ((regOBPI + 1) & 0x3f);
				fireOutputAvailable(0x6a, 0x40 | regOBPI, tick);
				fireInaccessiblePalette();
			} else {
				// fire an event of the writing CGB palettes
				fireOutputAvailable(PALETTE_WRITE, ((int)((obp[(regOBPI & 0b111111) >> 3] >> ((regOBPI & 7) << 3)) & 0xff) << 16) | (bits << 8) | (0x40 | (regOBPI & 0b111111)));
				// Same byte replacement as BGPD, on the object palette array.
				obp[(regOBPI & 0b111111) >> 3] = (obp[(regOBPI & 0b111111) >> 3] & ~(0xffL << ((regOBPI & 7) << 3))) | (((long) bits) << ((regOBPI & 7) << 3));
				fireOutputAvailable(PALETTE_WRITTEN, (bits << 8) | (0x40 | (regOBPI & 0b111111)));
				if ((regOBPI & 0x80) != 0) {
					regOBPI = 0x80 | ((regOBPI + 1) & 0x3f);
					fireOutputAvailable(0x6a, 0x40 | regOBPI, tick);
					fireOutputAvailable(0x6b, (int)((obp[(regOBPI & 0b111111) >> 3] >> ((regOBPI & 7) << 3)) & 0xff), tick);
				}
			}
			break;
		case 0x6c:
			// FF6C : OPRI (OBJ priority mode)
			if (isDMGmode()) {
				fireOutputAvailable(port, 0xff);
			} else {
				regOPRI = bits;
				fireOutputAvailable(port, 0xfe | (bits & 1), tick);
			}
			break;
		default:
			// The base receives 0 cycles; the update and counter adjustment for this call are made
			// here instead.
			super.processInput(port, bits, 0);
			break;
		}

		// Moves the elapsed cycles from cyclesSinceLastFrame into timerMode only when an update
		// was done above.
		if (update) {
			timerMode += tick;
			cyclesSinceLastFrame -= tick;
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
		// In DMG mode the colour-only ports are set to fixed values; regVBK itself is left as it
		// was.
		if (isDMGmode()) {			// DMG mode
			fireOutputAvailable(0x4f, 0xfe);	// disable<GBC ver. only>
			fireOutputAvailable(0x55, 0xff);	// disable<GBC ver. only>

			fireOutputAvailable(0x69, 0xff);	// disable<GBC ver. only>
			fireOutputAvailable(0x6b, 0xff);	// disable<GBC ver. only>
			fireOutputAvailable(0x6c, 0xff);	// disable<GBC ver. only>
		}
	}

	@Override
	protected int readOAM(int addr) {
		// Addresses past the OAM array return the high nibble copied into the low nibble, e.g.
		// 0xa5 gives 0xaa.
		if (addr >= oam.length) return ((addr & 0xf0) | ((addr >> 4) & 0x0f));
		return super.readOAM(addr);
	}

	@Override
	protected int readVRAM(int addr) {
		// Bank 1 maps CPU offsets 0x0000-0x1fff onto entries 0x2000-0x3fff.
		return super.readVRAM((regVBK << 13) | (addr & 0x1fff));
	}

	@Override
	protected int peekVRAM(int addr) {
		return super.peekVRAM((regVBK << 13) | (addr & 0x1fff));
	}

	@Override
	protected void writeVRAM(int addr, int bits, boolean direct) {
		// while VRAM is inaccessible, the write is also made to the other bank and masked by the fetched tile map address
		if (direct && isVramWriteInaccessible()) {
			int ly = getRegLY();
			int tick = toScreenDot(ly, calcCurrentDot() - 80) & 0x7fffffff;
			if (tick < 160) {
				if (!inaccessibleVRAMduringDMAsent) {
					fireInaccessibleVram(addr & 0x1fff);
				}
				inaccessibleVRAMduringDMAsent = true;
				int tileNum = tick + getSCXlow();
				int tileCol = tileNum / 8;
				// SCY is sampled at the tile column's position, and the row and column are each
				// reduced to 5 bits before building the map offset.
				int tileRow = (ly + getSCY(tileNum)) / 8;
				addr &= (getBGTileMapDisplayAddress(tileCol) | ((tileRow & 0b11111) << 5) | (((tileCol + (getSCX(tileCol) >> 3)) & 0b11111)));
			}
			super.writeVRAM(((regVBK ^ 1) << 13) | (addr & 0x1fff), bits, direct);
		} else {
			inaccessibleVRAMduringDMAsent = false;
		}
		// Runs for blocked and normal writes alike, so a blocked write reaches the current bank
		// with the same, possibly masked, address.
		super.writeVRAM((regVBK << 13) | (addr & 0x1fff), bits, direct);
	}

	@Override
	protected void pokeVRAM(int addr, int bits) {
		super.pokeVRAM((regVBK << 13) | (addr & 0x1fff), bits);
	}

	@Override
	protected void clearCoincidenceFlagOnLineLastCycles() {
	}

	@Override
	protected boolean isCoincidenceFlag() {
		// With the LCD off the flag keeps whatever STAT bit 2 holds.
		if (!isLCDDisplayEnabled()) {
			if ((getRegSTAT() & 0b100) != 0) return true;
			return false;
		}
		int ly = getRegLY();
		if (ly == 153  &&  line153cycles > 4) ly = 0;
		if (ly == getRegLYC()) return true;
		return false;
	}

	@Override
	public LR35902.OamBugHandler createOamBugHandler() {
		// Returns no handler; together with the empty hooks below, OAM accesses get no corruption
		// handling here.
		return null;
	}

	@Override
	protected void handleOamReadBug(int addr) {
		// no OAM bug
	}

	@Override
	protected void handleOamWriteBug(int addr) {
		// no OAM bug
	}

	private void fireInaccessiblePalette() {
		fireOutputAvailable(0x110101, 0x00);
	}

	@Override
	public State getState() {
		// Base values come from the captured base state, while the colour getters read this
		// controller's live fields, so they track later changes until clone() copies them into a
		// StateClone.
		final State state = super.getState();
		return new UnmodifiableState() {
			@Override
			public State clone() {
				return new StateClone(this);
			}
			@Override
			public int getTimer() {
				return state.getTimer();
			}

			@Override
			public int[] getVram() {
				return state.getVram();
			}

			@Override
			public int[] getOam() {
				return state.getOam();
			}
			@Override
			public int getRegLCDC() {
				return state.getRegLCDC();
			}
			@Override
			public int getRegSTAT() {
				return state.getRegSTAT();
			}
			@Override
			public int getRegSCY() {
				return state.getRegSCY();
			}
			@Override
			public int getRegSCX() {
				return state.getRegSCX();
			}
			@Override
			public int getRegLY() {
				return state.getRegLY();
			}
			@Override
			public int getRegLYC() {
				return state.getRegLYC();
			}
			@Override
			public int getRegWY() {
				return state.getRegWY();
			}
			@Override
			public int getRegWX() {
				return state.getRegWX();
			}
			@Override
			public int getRegBGP() {
				return state.getRegBGP();
			}
			@Override
			public int getRegOBP0() {
				return state.getRegOBP0();
			}
			@Override
			public int getRegOBP1() {
				return state.getRegOBP1();
			}
			@Override
			public int getRegDMA() {
				return state.getRegDMA();
			}
			@Override
			public int getMode3additionalTime() {
				return state.getMode3additionalTime();
			}
			@Override
			public int getLine153cycles() {
				return state.getLine153cycles();
			}
			@Override
			public boolean isFirstFrame() {
				return state.isFirstFrame();
			}
			@Override
			public boolean isLineMainPart() {
				return state.isLineMainPart();
			}
			@Override
			public boolean isLineLastCycle() {
				return state.isLineLastCycle();
			}
			@Override
			public boolean isMode3lastCycles() {
				return state.isMode3lastCycles();
			}
			@Override
			public boolean isHdmaReady() {
				return state.isHdmaReady();
			}
			@Override
			public boolean isWySatisfied() {
				return state.isWySatisfied();
			}
			@Override
			public int getWindowLine() {
				return state.getWindowLine();
			}

			@Override
			public int getRegBGPI() {
				return regBGPI;
			}

			@Override
			public int getRegOBPI() {
				return regOBPI;
			}

			@Override
			public int getRegOPRI() {
				return regOPRI;
			}

			@Override
			public boolean hasCGBpalettes() {
				return true;
			}

			@Override
			public long getBGP(int lineNum) {
				return bgp[lineNum];
			}

			@Override
			public long getOBP(int lineNum) {
				return obp[lineNum];
			}

			@Override
			public int getRegVBK() {
				return regVBK;
			}

			@Override
			public int getRegHDMA1() {
				return regHDMA1;
			}

			@Override
			public int getRegHDMA2() {
				return regHDMA2;
			}

			@Override
			public int getRegHDMA3() {
				return regHDMA3;
			}

			@Override
			public int getRegHDMA4() {
				return regHDMA4;
			}

			@Override
			public int getRegHDMA5() {
				return regHDMA5;
			}

			@Override
			public int getMode() {
				return mode;
			}
		};
	}

	@Override
	public void setState(State state, boolean loaded) {
		// The base class always receives true for loaded, whatever this method was given.
		super.setState(state, true);
		regBGPI = state.getRegBGPI();
		regOBPI = state.getRegOBPI();
		regOPRI = state.getRegOPRI();

		// Palettes are replaced only when the state carries them; otherwise the current ones stay.
		if (state.hasCGBpalettes()) {
			for (int i=0; i<bgp.length; i++) setBGP(i, state.getBGP(i));
			for (int i=0; i<obp.length; i++) setOBP(i, state.getOBP(i));
		}

		// VBK is masked to bit 0 so bank selection stays 0 or 1.
		regVBK = state.getRegVBK() & 1;

		regHDMA1 = state.getRegHDMA1();
		regHDMA2 = state.getRegHDMA2();
		regHDMA3 = state.getRegHDMA3();
		regHDMA4 = state.getRegHDMA4();
		regHDMA5 = state.getRegHDMA5();

		mode = state.getMode();

		// Event 0x110010 fires only when loaded is false.
		if (!loaded) fireOutputAvailable(0x110010, 0);
	}

	/**
	 * Snapshot that copies every colour value at construction; when the source has no colour
	 * palettes both arrays stay zero.
	 */
	private static class StateClone extends GBLCDController.StateClone {
		private static final long serialVersionUID = 8689218131655742295L;
		private final int regBGPI;
		private final int regOBPI;
		private final int regOPRI;
		private final boolean hasCGBpalettes;
		private final long bgp[] = new long[8];
		private final long obp[] = new long[8];
		private final int regVBK;			// GBC only
		private final int regHDMA1;
		private final int regHDMA2;
		private final int regHDMA3;
		private final int regHDMA4;
		private final int regHDMA5;
		private final int mode;
		public StateClone(State state) {
			super(state);

			regBGPI = state.getRegBGPI();
			regOBPI = state.getRegOBPI();
			regOPRI = state.getRegOPRI();

			hasCGBpalettes = state.hasCGBpalettes();
			if (hasCGBpalettes) {
				for (int i=0; i<bgp.length; i++) bgp[i] = state.getBGP(i);
				for (int i=0; i<obp.length; i++) obp[i] = state.getOBP(i);
			}

			regVBK = state.getRegVBK();

			regHDMA1 = state.getRegHDMA1();
			regHDMA2 = state.getRegHDMA2();
			regHDMA3 = state.getRegHDMA3();
			regHDMA4 = state.getRegHDMA4();
			regHDMA5 = state.getRegHDMA5();

			mode = state.getMode();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegBGPI() {
			return regBGPI;
		}

		@Override
		public int getRegOBPI() {
			return regOBPI;
		}

		@Override
		public int getRegOPRI() {
			return regOPRI;
		}

		@Override
		public long getBGP(int lineNum) {
			return bgp[lineNum];
		}

		@Override
		public long getOBP(int lineNum) {
			return obp[lineNum];
		}

		@Override
		public int getRegVBK() {
			return regVBK;
		}

		@Override
		public int getRegHDMA1() {
			return regHDMA1;
		}

		@Override
		public int getRegHDMA2() {
			return regHDMA2;
		}

		@Override
		public int getRegHDMA3() {
			return regHDMA3;
		}

		@Override
		public int getRegHDMA4() {
			return regHDMA4;
		}

		@Override
		public int getRegHDMA5() {
			return regHDMA5;
		}

		@Override
		public int getMode() {
			return mode;
		}
	}
}
