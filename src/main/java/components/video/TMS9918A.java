/*
 * Emulates a video display processor that the CPU drives through two ports, with port 0 for data
 * and port 1 for control and status. readByte and processInput first call update, which counts the
 * per-line cycle timer down, calls renderLine once per finished line, raises the frame flag and
 * interrupt, wraps the line counter and latches per-line values. Register writes made in mid-line
 * are stored in per-pixel or per-column arrays, so a renderer can see where on the line each
 * change took effect. Every change is reported as an event code to each OutputListener, together
 * with the current pixel position. getState and setState read and restore a snapshot through the
 * nested State types.
 */
package components.video;

import components.OutputListener;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;

public class TMS9918A {

	// Events
	public static final int SIGNATURE           = 0x110000;
	public static final int INVALID_VDP_ACCESS  = 0x1100ff;
	/**
	 * Event codes are passed as the address argument of OutputListener.outputAvailable, and the
	 * meaning of the data argument depends on the event.
	 */
	public static final int RENDER_LINE         = 0x110000;
	public static final int SET_MODE            = 0x110001;
	public static final int CRAM_WRITE          = 0x110002;
	public static final int CRAM_WRITTEN        = 0x110003;
	public static final int VRAM_WRITE          = 0x110004;
	public static final int VRAM_READ           = 0x110005;
	public static final int STATUS_READ         = 0x110006;
	public static final int PREPARE_SPRITES     = 0x110007;
	public static final int ADDRESS_CHANGED     = 0x110010;
	public static final int REGISTER_WRITE      = 0x110011;
	public static final int REGISTER_WRITTEN    = 0x110012;
	public static final int ADDRESS_WRITE_CANCELLED = 0x110013;
	public static final int INTERRUPT           = 0x1100bf;

	public static final int SCANLINES_PAL  = 313;
	public static final int SCANLINES_NTSC = 262;

	/**
	 * VRAM_WRITE data holds the address in bits 0-16, bit 17 when the new byte differs from the
	 * stored one, and the byte itself from bit 20 up. For example, writing 0x5A over a different
	 * byte at 0x1234 gives 0x5A00000 | 0x20000 | 0x1234 = 0x5A21234.
	 */
	public static final int VRAM_CHANGE_MASK = 0x20000;
	public static final int ADDRESS_MASK = 0x1FFFF;
	public static final int DATA_OFFSET = 20;
	public static final int DATA_MASK = 0xFF<<DATA_OFFSET;

	public static final int CYCLES_PER_LINE = 228;
	protected static final int PIXELS_PER_LINE = 342;

	/**
	 * Length of one access slot in cycles. handleIncreaseAddress divides the line into slots of
	 * this size, and requestIncrease and fireInvalidVDPaccess take the line position modulo it.
	 */
	private static final int CYCLES_PER_INCREASE = 26;

	protected final int VRAM_ADDRESS_MASK = 0x3FFF;
	private final int SCANLINES;
	private static final int LINES_VERTICAL_BLANKING = 3;
	private static final int LINES_TOP_BLANKING = 13;
	protected static final int LINES_BOTTOM_BLANKING = 3;
	/**
	 * 3 + 13 + 3 = 19 lines, subtracted from the scanline count in the border computations.
	 */
	private static final int LINES_BLANKING = LINES_VERTICAL_BLANKING + LINES_TOP_BLANKING + LINES_BOTTOM_BLANKING;
	/**
	 * Smallest power of two not below regs.length, minus one. With 8 registers it is 7 and with 11
	 * it is 15, so regWrite wraps register numbers and then drops any that fall past the array.
	 */
	private final int REGS_MASK;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	/**
	 * Array copy of listenerList, rebuilt on each add or remove, so fireOutputAvailable iterates
	 * without touching the list.
	 */
	private OutputListener[] listeners = new OutputListener[0];
	protected final int[] vram;
	protected final int[] cram;
	protected final int[] regs;
	protected int regStatus;
	private int regCode;
	protected int regAddress;
	/**
	 * Byte returned by a data-port read. It is filled from VRAM when handleIncreaseAddress
	 * completes a pending read, or set by the last data-port write.
	 */
	private int buffer;
	/**
	 * True when the next control-port byte is the second of an address/command pair.
	 * processInputPort1 toggles it, and any data-port write or any port read clears it.
	 */
	protected boolean hiByteNext;
	protected int height;
	protected int line;
	/**
	 * Cycles left in the current line. update subtracts elapsed cycles and renders a line each
	 * time it drops to zero or below. The port handlers add their argument back after the access,
	 * so the stored timer changes only by the CYCLES_PER_LINE added for each completed line.
	 */
	protected int counter;


	/**
	 * One entry per 8-pixel column, so a register 2 write in mid-line applies from its column
	 * onward. latchValues refills it at each line start.
	 */
	private final int[] screenMapBaseAddress = new int[32];
	/**
	 * Table base per part of the line for the current line. latchValues swaps it with
	 * prevSpriteAttributeTableAddress at each line start.
	 */
	private int[] spriteAttributeTableAddress = new int[12];
	private int[] prevSpriteAttributeTableAddress = new int[12];
	/**
	 * Set by a late register 5 write, so that latchValues keeps the array already filled for the
	 * next line instead of refilling it.
	 */
	private boolean nextSATprepared = false;
	private boolean backDropColorChanged;
	private int[] backDropColor = new int[12*24]; // Array makes it possible to change the color in the middle of the line
	/**
	 * Display-enable flag per pixel position; isDisplayOn(line) reads it at index 11 + line.
	 */
	private boolean[] displayOn = new boolean[299];
	private boolean displayOnChanged;
	/**
	 * latchedHScroll holds register 8 for the next line; latchValues moves it into hScroll at the
	 * line start.
	 */
	private int latchedHScroll, hScroll, vScroll;
	private int modeBits = 0;
	/**
	 * Cycle window of the collisions found on this line. A minimum of CYCLES_PER_LINE means none
	 * were found, and setSpriteCollisionX widens the window.
	 */
	private int spriteCollisionCycleMin = CYCLES_PER_LINE;
	private int spriteCollisionCycleMax;
	/**
	 * ORed into the status value when the status is read; set to 31 when the frame wraps.
	 */
	private int overflowSprite = 0;

	protected boolean lineInterruptPending;
	protected boolean lineInterruptDelayed;
	protected int timer;
	/**
	 * slot is the last access slot seen by handleIncreaseAddress. shouldIncrease marks a pending
	 * address increment and shouldRead a pending VRAM read-ahead.
	 */
	private int slot;
	private boolean shouldIncrease;
	private boolean shouldRead;

	public TMS9918A(int scanlines) {
		this(scanlines, new int[0x4000], new int[16], new int[8]);
	}

	protected TMS9918A(int scanlines, int[] vram, int[] cram, int[] regs) {
		SCANLINES = scanlines;
		this.vram = vram;
		this.cram = cram;
		this.regs = regs;
		// Example: 11 registers makes size 1, 2, 4, 8, 16, so REGS_MASK is 15.
		int size = 1;
		while (size < regs.length) size <<= 1;
		REGS_MASK = size - 1;
	}

	public int[] getVRAM() {
		return vram;
	}

	public int[] getCRAM() {
		return cram;
	}

	public int getColorBlue(int palNo) {
		// A CRAM entry packs 2 bits per channel: red in bits 0-1, green in 2-3 and blue in 4-5.
		// For example, 0x2D gives blue 2, green 3 and red 1.
		return (cram[palNo] & 0x30) >> 4;
	}

	public int getColorGreen(int palNo) {
		return (cram[palNo] & 0x0C) >> 2;
	}

	public int getColorRed(int palNo) {
		return cram[palNo] & 0x03;
	}

	public int getColor(int palNo) {
		return cram[palNo];
	}

	public int getColorMaxIntensity() {
		return 3;
	}

	public int getAddress() {
		return regAddress;
	}

	public int getRegStatus(int index) {
		return regStatus;
	}

	public int getLine() {
		return line;
	}

	public int getCyclesPerFrame() {
		return getScanlines() * CYCLES_PER_LINE;
	}

	public int getScanlines() {
		return SCANLINES;
	}

	public int getLinesTopBorder() {
		// Top border is what remains after the screen, the blanking lines and the bottom border.
		// For 262 lines, 262 - 192 - 19 = 51, the bottom border is 24 and the top border 27.
		return getScanlines() - getScreenHeight() - LINES_BLANKING- getLinesBottomBorder();
	}

	public int getLinesBottomBorder() {
		// The spare lines are halved and rounded down to a multiple of 4 by the shifts. For 313
		// lines: 313 - 192 - 19 = 102, (102 >> 3) << 2 = 48.
		return ((getScanlines() - getScreenHeight() - LINES_BLANKING) >> 3) << 2; // Leave only full tiles to bottom border
	}

	public int getModeBits() {
		return modeBits;
	}

	public String getModeName(int modeBits) {
		// Values come from makeModeBits: bit 0 is register 1 bit 4, bit 1 is register 0 bit 1, and
		// bit 2 is register 1 bit 3.
		switch (modeBits) {
			case 0:  return "M0";
			case 1:  return "M1";
			case 2:  return "M2";
			case 3:  return "M1 extended";
			case 4:  return "M3";
			case 6:  return "M3 extended";
			case 5:
			case 7:  return "Invalid mode";
			default: return "Invalid: " + modeBits;
		}
	}

	public void setSpriteOverflowFlag(int overflowSprite) {
		// Only set during active lines. The first overflowing sprite number is kept until a status
		// read clears bit 6.
		if (getLine() >= getScreenHeight()) return;
		if ((regStatus & 0x40) == 0) this.overflowSprite = overflowSprite;
		regStatus |= 0x40;
	}

	public void setSpriteCollisionX(int x) {
		// Converts the collision pixel to a line cycle so readByte can tell whether the beam has
		// already passed it.
		int cycle = pixelToCycles(x);
		if (cycle < spriteCollisionCycleMin) spriteCollisionCycleMin = cycle;
		if (cycle > spriteCollisionCycleMax) spriteCollisionCycleMax = cycle;
	}

	final static int pixelToCycles(int pixel) {
		// Pixel 0 maps to cycle 23 and pixel 341 to 341*228/342 + 23 = 250. The reverse,
		// cyclesToPixel(228), is (77976 - 114)/228 = 341.
		return pixel*CYCLES_PER_LINE/PIXELS_PER_LINE + 23;
	}

	final static int cyclesToPixel(int cycles) {
		return (cycles*PIXELS_PER_LINE-114)/CYCLES_PER_LINE;
	}

	public int getScreenHeight() {
		return 192;
	}

	public int getDisplayAdjustHorizontal() {
		return 0;
	}

	public int getDisplayAdjustVertical() {
		return 0;
	}

	public int getDisplayOffset() {
		return 0; // No offset
	}

	public boolean hasTransparency() {
		return true;
	}

	public boolean isSpritesDisabled() {
		return false;
	}

	protected boolean isLineInterruptEnabled() {
		return false;
	}

	public boolean isSyncEnabled() {
		return (regs[0] & 0x01) != 0;
	}

	public boolean isDisplayOn() {
		return (regs[1] & 0x40) != 0;
	}

	public boolean isDisplayOn(int line) {
		return displayOn[11+line];
	}

	protected boolean isFrameInterruptEnabled() {
		return (regs[1] & 0x20) != 0;
	}

	public boolean isLargeSpritesEnabled() {
		return (regs[1] & 0x02) != 0;
	}

	public boolean isDoubledSpritesEnabled() {
		return (regs[1] & 0x01) != 0;
	}

	public int getScreenMapBaseAddress() {
		return (regs[2] & 0x0F) << 10;
	}

	public int getScreenMapBaseAddress(int line) {
		return screenMapBaseAddress[line];
	}

	public int getSpritesDoneY() {
		return 208;
	}

	public int getColorTableAddress() {
		// In mode bits 0x02 only bit 7 of register 3 selects the base, and the mask keeps the
		// remaining bits. Register 3 = 0xFF gives base 0x2000 and mask 0x3FC0 | 0x7F = 0x3FFF.
		if (getModeBits() == 0x02) return (regs[3] & 0x80) << 6;
		return regs[3] << 6;
	}

	public int getColorTableMask() {
		if (getModeBits() == 0x02) return (regs[3] << 6) | 0x7F;
		return vram.length-1;
	}

	public int getPatternGeneratorTableAddress() {
		// When mode bit 1 is set only bit 2 of register 4 selects the base, and
		// getPatternGeneratorTableMask folds in bits 0-1.
		if ((getModeBits() & 0x02) != 0) return (regs[4] & 0x04) << 11;
		return (regs[4] & 0x07) << 11;
	}

	public int getPatternGeneratorTableMask() {
		if ((getModeBits() & 0x02) != 0) return ((regs[4] & 0x07) << 11) | 0x7FF;
		return vram.length - 1;
	}

	public int getSpriteAttributeTableAddress() {
		return makeSATaddress();
	}

	public int getSpriteAttributeTableAddress(int line) {
		// Indexes past the last entry read the last entry.
		return spriteAttributeTableAddress[Math.min(line, spriteAttributeTableAddress.length - 1)];
	}

	public int getPrevSpriteAttributeTableAddress(int line) {
		return prevSpriteAttributeTableAddress[Math.min(line, prevSpriteAttributeTableAddress.length - 1)];
	}

	protected int makeSATaddress() {
		return (regs[5] & 0x7F) << 7;
	}

	public int getSpritePatternAddress() {
		return (regs[6] & 0x7) << 11;
	}

	public int getBackDropColor(int line, int trigger) {
		return backDropColor[line];
	}

	public int getBackDropColor() {
		return getBackDropColor(0, 0);
	}

	public int getTextColor(int line, int trigger) {
		return regs[7] >> 4;
	}

	public int getTextColor() {
		return getTextColor(0, 0);
	}


	public int getHorizontalScroll() {
		return hScroll;
	}

	public int getVerticalScroll() {
		return vScroll;
	}

	protected int readVRAM(int address) {
		return vram[address];
	}

	protected void writeVRAM(int address, int value) {
		vram[address] = value;
	}

	public int readByte(int port, int timer) {
		update(timer);
		int data = -1;
		// A port read discards a half-written address pair, and the next control byte is taken as
		// a first byte.
		if (hiByteNext) {
			fireOutputAvailable(ADDRESS_WRITE_CANCELLED, getAddress());
		}
		hiByteNext = false;
		switch(port) {
		case 0:
			data = buffer;
			// A second read before the previous read-ahead has finished is reported as invalid.
			// shouldRead then asks handleIncreaseAddress to fetch the next byte.
			if (shouldRead) {
				fireInvalidVDPaccess();
			}
			shouldRead = true;
			fireOutputAvailable(VRAM_READ, regAddress);
			break;
		case 1:
			// Sprite collision is reported only once the collision position has been passed
			if (CYCLES_PER_LINE - this.timer > spriteCollisionCycleMin) {
				regStatus |= 0x20;
				if (CYCLES_PER_LINE - this.timer > spriteCollisionCycleMax) {
					spriteCollisionCycleMin = CYCLES_PER_LINE;
					spriteCollisionCycleMax = 0;
				}
			}

			fireOutputAvailable(STATUS_READ, 0);
			// The status value is returned with the overflow sprite number ORed in. Then all flags
			// and the pending line interrupt are cleared, and the interrupt line is released with
			// data -1.
			data = regStatus | overflowSprite;
			regStatus = 0;
			lineInterruptPending = false;
			fireOutputAvailable(INTERRUPT, -1);
			break;
		}
		this.timer += timer;
		return data;
	}

	protected void regWrite(int regNo, int value) {
		regWrite(regNo, value, false);
	}

	protected void regWrite(int regNo, int value, boolean silent) {
		// The number is masked first and then dropped if it is still past the array.
		regNo = regNo & REGS_MASK;
		if (regNo >= regs.length) return;

		// changed holds the toggled bits. REGISTER_WRITTEN data packs new << 16, old << 8 and the
		// register number, with old recovered as value ^ changed. For example, register 1 going
		// from 0x20 to 0x60 gives 0x602001.
		int changed = regs[regNo] ^ value;
		if (!silent) fireOutputAvailable(REGISTER_WRITE, value<<8 | regNo);
		regs[regNo] = value;
		fireOutputAvailable(REGISTER_WRITTEN, value<<16 | (value^changed)<<8 | regNo);
		switch(regNo) {
		case 0:
			if ((changed & 0x10) != 0) {
				// INTERRUPT data is 2 for the line interrupt, 1 for the frame interrupt and -1 to
				// release the line.
				fireOutputAvailable(INTERRUPT, (lineInterruptPending && isLineInterruptEnabled()) ? 2 : -1);
			}
			return;
		case 1:
			if ((changed & 0x20) != 0) {
				fireOutputAvailable(INTERRUPT, ((regStatus & 0x80) != 0 && isFrameInterruptEnabled()) ? 1 : -1);
			}
			if ((changed & 0x40) != 0) {
				// The position comes from the cycles elapsed in the line. With 114 cycles left,
				// cyclesToPixel(114) = 38874/228 = 170, minus 19 gives 151, so pixels 151 onward
				// take the new state.
				int pixel = cyclesToPixel(CYCLES_PER_LINE-timer) - 19;
				if (pixel < displayOn.length) Arrays.fill(displayOn, Math.max(0, pixel), displayOn.length, isDisplayOn());
				displayOnChanged = true;
			}

			return;
		case 2:
			// Column index of the write, with 4 cycles taken off. Columns from there to the end
			// get the new base.
			int pixel = cyclesToPixel(CYCLES_PER_LINE - timer - 4)/8 - 1;
			if (pixel < screenMapBaseAddress.length) Arrays.fill(screenMapBaseAddress, Math.max(0, pixel), screenMapBaseAddress.length, getScreenMapBaseAddress());
			return;
		case 5:
			// The start index grows fast with elapsed cycles. For example, 8 elapsed cycles gives
			// (8 - 4 - 1) << 1 = 6, and any value past 12 is clamped so nothing in the current
			// array changes.
			if (CYCLES_PER_LINE-timer <= 190) {
				int SATlineStart = Math.min(spriteAttributeTableAddress.length, Math.max(0, (CYCLES_PER_LINE-timer-4 - ((CYCLES_PER_LINE-timer)/8)) <<1));
				Arrays.fill(spriteAttributeTableAddress, SATlineStart, spriteAttributeTableAddress.length, makeSATaddress());
			} else {
				// Late in the line: the change applies to the table used for the next line
				int SATb = Math.min(prevSpriteAttributeTableAddress.length, Math.max(0, (CYCLES_PER_LINE-timer-187-3*((CYCLES_PER_LINE-timer)/211))/4  - ((CYCLES_PER_LINE-timer-187)/20) + ((CYCLES_PER_LINE-timer-187)/40)));
				Arrays.fill(prevSpriteAttributeTableAddress, SATb, prevSpriteAttributeTableAddress.length, makeSATaddress());
				nextSATprepared = true;
			}
			return;
		case 7:
			// Pixel offset 20 plays the same part as 19 for display enable: pixels from there on
			// get the new backdrop color.
			int pixel2 = cyclesToPixel(CYCLES_PER_LINE-timer)-20;
			if (pixel2 < backDropColor.length) Arrays.fill(backDropColor, Math.max(0, pixel2), backDropColor.length, regs[7] & 0x0F);
			backDropColorChanged = true;
			return;
		case 8:
			// Register 8 is latched for the next line only while more than one cycle of the line
			// remains.
			if (timer > 1) latchedHScroll = regs[8];
			return;
		default:
			return;
		}
	}

	protected void cramWrite(int paletteNumber, int color) {
		// CRAM_WRITTEN data has 0x20 set when the stored entry actually changed.
		int changed = cram[paletteNumber & 0x1F] != color ? 1 : 0;
		fireOutputAvailable(CRAM_WRITE, color << 8 | (paletteNumber & 0x1F));
		cram[paletteNumber & 0x1F] = color;
		fireOutputAvailable(CRAM_WRITTEN, (changed*0x20) | (paletteNumber & 0x1F));
		this.requestIncrease();
	}

	public void processInput(int port, int data, int timer) {
		update(timer);
		switch(port) {
			case 0:
				processInputPort0(data);
				break;
			case 1:
				processInputPort1(data);
				break;
		}
		this.timer+=timer;
	}

	private final void processInputPort0(int data) {
		buffer = data;
		// Code 3 selects CRAM; every other code writes VRAM.
		if (regCode == 3) {
			cramWrite(regAddress, buffer);
		} else {
			fireOutputAvailable(VRAM_WRITE, (buffer << DATA_OFFSET) | (vram[getAddress()] != buffer ? VRAM_CHANGE_MASK : 0) | getAddress());
			writeVRAM(regAddress, buffer);
			this.requestIncrease();
		}
		hiByteNext = false;
	}

	protected void processInputPort1(int data) {
		// In the second byte, the top two bits are the command code and the low six bits are the
		// address high bits.
		if (hiByteNext) {
			regCode = data >> 6;
			regAddress = ((data & 0x3F) << 8) | (regAddress & 0xFF);
			fireOutputAvailable(ADDRESS_CHANGED, regAddress);
			if (shouldRead) {
				fireInvalidVDPaccess();
			}
			shouldRead = false;
			switch(regCode) {
			case 0:
				shouldRead = true;
				break;
			case 1:
			case 3:
				break;
			case 2:
				// Register write: the register number comes from this byte and the value from the
				// first byte. Bytes 0x1F then 0x87 write 0x1F to register 7.
				regWrite(data & 0x7F, regAddress & 0xFF);
				break;
			}
		} else {
			regAddress = (regAddress & 0xFF00) | data;
			fireOutputAvailable(ADDRESS_CHANGED, regAddress);
			if (shouldIncrease || shouldRead) {
				fireInvalidVDPaccess();
			}
		}
		hiByteNext = !hiByteNext;
		// If an increment is pending and the low 7 address bits would wrap, the address moves up
		// 0x100 instead. For example, 0x127F becomes 0x137F, and this is reported as invalid.
		if (this.regCode>0 && shouldIncrease && ((regAddress + 1) & 0x7F) < (regAddress & 0x7F)) {
			regAddress = (regAddress + 0x100) & VRAM_ADDRESS_MASK;
			fireOutputAvailable(ADDRESS_CHANGED, regAddress);
			shouldIncrease = false;
			fireInvalidVDPaccess();
		}
	}

	public void reset() {
		spriteCollisionCycleMin = CYCLES_PER_LINE;

		lineInterruptPending = false;
		lineInterruptDelayed = false;
		hiByteNext = false;
		Arrays.fill(regs, 0);
		backDropColorChanged = true;
		displayOnChanged = true;
		nextSATprepared = false;
		latchedHScroll = 0;
		// -1 never matches makeModeBits, so latchValues always fires SET_MODE here.
		modeBits = -1;
		latchValues();
		shouldIncrease = false;
		shouldRead = false;
		line = 0;

		// Start at a pseudo-random position within the frame
		int ms = (int)(System.currentTimeMillis()%1000);
		// The timer starts 157 to 168 lines' worth of cycles ahead, so the first renderLine
		// happens only after that many cycles. For example, ms = 0 gives 228 * 158 = 36024.
		timer = CYCLES_PER_LINE * (157 + (1+ms/16)%12) + ms%16;
	}

	public void update(int timer) {
		// A delayed line interrupt first zeroes any remaining time and returns. The next call
		// fires interrupt 2 and starts a fresh line.
		if (this.lineInterruptDelayed) {
			if (this.timer > 0) {
				this.timer = 0;
				return;
			} else {
				this.lineInterruptDelayed = false;
				fireOutputAvailable(INTERRUPT, 2);
				this.timer = CYCLES_PER_LINE;
			}
		}
		this.timer -= timer;
		while (this.timer <= 0) {

			renderLine();

			// Post-increment: the frame flag is set right after the line numbered height has been
			// rendered.
			if (this.line++ == this.height) {
				regStatus |= 0x80;
				if (isFrameInterruptEnabled()) fireOutputAvailable(INTERRUPT, 1);
			}
			if (this.line >= getScanlines()) {
				overflowSprite = 31;
				this.line = 0;
				vScroll = regs.length > 9 ? regs[9] : 0;
			}
			latchValues();

			// Collisions are only latched into the status for active lines, and the window is
			// reset for the next line.
			if (line <= this.height) {
				if (spriteCollisionCycleMin < CYCLES_PER_LINE) {
					regStatus |= 0x20;
				}
				spriteCollisionCycleMin = CYCLES_PER_LINE;
				spriteCollisionCycleMax = 0;

				fireOutputAvailable(PREPARE_SPRITES, this.line);
			}
			// After a late register 5 write has been consumed, both arrays return to the current
			// table base.
			if (nextSATprepared) {
				Arrays.fill(spriteAttributeTableAddress, makeSATaddress());
				Arrays.fill(prevSpriteAttributeTableAddress, makeSATaddress());
			}
			nextSATprepared = false;
			// Leaves the timer at zero or below so the delayed-interrupt branch handles the next
			// call.
			if (lineInterruptDelayed) break;
			this.timer += CYCLES_PER_LINE;
		}
		// Runs after the lines are advanced, so slot timing uses the updated timer.
		handleIncreaseAddress();
	}

	protected void renderLine() {
		fireOutputAvailable(RENDER_LINE, line);
	}

	protected void latchValues() {
		hScroll = latchedHScroll;
		latchedHScroll = regs.length > 8 ? regs[8] : 0;
		// The per-pixel arrays are only refilled when a write marked them changed, and then reset
		// to one value for the new line.
		if (backDropColorChanged) {
			Arrays.fill(backDropColor, regs[7] & 0x0F);
			backDropColorChanged = false;
		}
		if (displayOnChanged) {
			Arrays.fill(displayOn, isDisplayOn());
			displayOnChanged = false;
		}
		// The array filled for the previous line becomes the prev table, and the current one is
		// refilled unless a late write already prepared it.
		int[] tmp = spriteAttributeTableAddress;
		spriteAttributeTableAddress = prevSpriteAttributeTableAddress;
		prevSpriteAttributeTableAddress = tmp;
		if (!nextSATprepared) Arrays.fill(spriteAttributeTableAddress, makeSATaddress());
		int newModeBits = makeModeBits();
		if (newModeBits != modeBits) {
			modeBits = newModeBits;
			fireOutputAvailable(SET_MODE, newModeBits);
		}
		// Taken in the mode just latched, as the Master System's mode 4 table base depends on it.
		Arrays.fill(screenMapBaseAddress, getScreenMapBaseAddress());
		// Height is read again after the mode latch, because subclasses may change the screen
		// height with the mode.
		height = getScreenHeight();
	}

	protected int makeModeBits() {
		// Example: register 0 = 0x02 and register 1 = 0 give 2, named "M2".
		return ((regs[0] & 0x02) | ((regs[1] & 0x08) >> 1) | ((regs[1] & 0x10) >> 4));
	}

	protected void handleIncreaseAddress() {
		if (isEmulateVdpConstraints()) {
			int newSlot;
			// A full line counts as slot 8. Otherwise the slot is (227 - timer)/26, capped at 7;
			// timer 100 gives 127/26 = 4.
			if (timer == CYCLES_PER_LINE) {
				newSlot = 8;
			} else {
				newSlot = (CYCLES_PER_LINE-1-timer) / CYCLES_PER_INCREASE;
				if (newSlot == 8) newSlot = 7;
			}
			// A pending read or increment finishes only when the slot changes, outside active
			// lines, with the display off, or near either end of the line.
			if (newSlot != slot || line >= height || !isDisplayOn() || (timer < 20) || (timer > 212)) {
				if (shouldRead) {
					buffer = readVRAM(regAddress);
					requestIncrease();
					shouldRead = false;
				}
				if (shouldIncrease) {
					regAddress = (regAddress + 1) & VRAM_ADDRESS_MASK;
					fireOutputAvailable(ADDRESS_CHANGED, regAddress);
					shouldIncrease = false;
				}
			}
			slot = newSlot;
		} else {
			if (shouldRead) {
				buffer = readVRAM(regAddress);
				requestIncrease();
				shouldRead = false;
			}
			if (shouldIncrease) {
				regAddress = (regAddress + 1) & VRAM_ADDRESS_MASK;
				fireOutputAvailable(ADDRESS_CHANGED, regAddress);
				shouldIncrease = false;
			}
		}
	}

	protected boolean isEmulateVdpConstraints() {
		return true;
	}

	private void requestIncrease() {
		// A second request before the first finished is reported as invalid. On a slot boundary
		// the earlier increment is applied at once.
		if (shouldIncrease) {
			if ((CYCLES_PER_LINE-timer) % CYCLES_PER_INCREASE == 0) {
				regAddress = (regAddress + 1) & VRAM_ADDRESS_MASK;
				fireOutputAvailable(ADDRESS_CHANGED, regAddress);
			}
			fireInvalidVDPaccess();
		}
		shouldIncrease = true;
	}

	public int getTimer() {
		return timer;
	}

	public void setReg(int reg, int data) {
		regWrite(reg, data, true);
	}

	private final void fireInvalidVDPaccess() {
		fireOutputAvailable(INVALID_VDP_ACCESS, (CYCLES_PER_LINE-timer)%CYCLES_PER_INCREASE);
	}

	protected final void fireOutputAvailable(int address, int data) {
		// Inside update's loop the timer may be at or below zero, so a full line is added before
		// converting to a pixel.
		int pixel = cyclesToPixel(CYCLES_PER_LINE - (timer <= 0 ? timer+CYCLES_PER_LINE : timer));
		for (OutputListener listener : listeners) {
			listener.outputAvailable(address, data, pixel);
		}
	}

	public final void addOutputListener(OutputListener listener) {
		// Newest listeners go first; a listener already present is not added again.
		if (!listenerList.contains(listener)) {
			listenerList.addFirst(listener);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public final void removeOutputListener(OutputListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Snapshot of the display state used for saving and restoring; setState copies another state
	 * into this one.
	 */
	public static interface State {

		void setState(State state) throws UnmodifiableClassException;

		public abstract State clone();

		int getTimer();

		int getReg(int reg);

		int[] getCram();

		int[] getVram();

		boolean isHiByteNext();

		int getLine();

		int getRegAddress();

		int getRegStatus();

		int getRegCode();

		int getBuffer();

		int getCounter();

		boolean isLineInterruptPending();

		int getCramLatch();

	}

	/**
	 * Read-only State: any attempt to overwrite it throws.
	 */
	public static abstract class UnmodifiableState implements State {

		@Override
		public abstract State clone();

		@Override
		public void setState(State state) throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}

	}

	/**
	 * Owns its VRAM and CRAM arrays and keeps 11 registers; getReg returns 0 past them.
	 */
	protected static class StateClone implements State {

		private final int[] regs = new int[0x0B];
		private final int[] vram;
		private final int[] cram;
		private int timer;
		private boolean hiByteNext;
		private int line;
		private int regAddress;
		private int regStatus;
		private int regCode;
		private int buffer;
		private int counter;
		private boolean lineInterruptPending;

		/**
		 * The arrays are sized from the source state before setState copies into them.
		 */
		public StateClone(State state) {
			vram = new int[state.getVram().length];
			cram = new int[state.getCram().length];
			setState(state);
		}

		@Override
		public void setState(State state) {
			for (int i = 0; i < regs.length; i++) {
				regs[i] = state.getReg(i);
			}
			System.arraycopy(state.getVram(), 0, vram, 0, vram.length);
			System.arraycopy(state.getCram(), 0, cram, 0, cram.length);
			timer = state.getTimer();
			hiByteNext = state.isHiByteNext();
			line = state.getLine();
			regAddress = state.getRegAddress();
			regStatus = state.getRegStatus();
			regCode = state.getRegCode();
			buffer = state.getBuffer();
			counter = state.getCounter();
			lineInterruptPending = state.isLineInterruptPending();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getTimer() {
			return timer;
		}

		@Override
		public int getReg(int reg) {
			if (reg >= regs.length) return 0;
			return regs[reg];
		}

		@Override
		public int[] getCram() {
			return cram;
		}

		@Override
		public int[] getVram() {
			return vram;
		}

		@Override
		public boolean isHiByteNext() {
			return hiByteNext;
		}

		@Override
		public int getLine() {
			return line;
		}

		@Override
		public int getRegAddress() {
			return regAddress;
		}

		@Override
		public int getRegStatus() {
			return regStatus;
		}

		@Override
		public int getRegCode() {
			return regCode;
		}

		@Override
		public int getBuffer() {
			return buffer;
		}

		@Override
		public int getCounter() {
			return counter;
		}

		@Override
		public boolean isLineInterruptPending() {
			return lineInterruptPending;
		}

		@Override
		public int getCramLatch() {
			throw new UnsupportedOperationException();
		}

	}

	public State getState() {
		// Live view that reads the processor's fields and arrays directly; clone takes an
		// independent copy.
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getTimer() {
				return timer;
			}

			@Override
			public int getReg(int reg) {
				if (reg >= regs.length) return 0;
				return regs[reg];
			}

			@Override
			public int[] getCram() {
				return cram;
			}

			@Override
			public int[] getVram() {
				return vram;
			}

			@Override
			public boolean isHiByteNext() {
				return hiByteNext;
			}

			@Override
			public int getLine() {
				return line;
			}

			@Override
			public int getRegAddress() {
				return regAddress;
			}

			@Override
			public int getRegStatus() {
				return regStatus;
			}

			@Override
			public int getRegCode() {
				return regCode;
			}

			@Override
			public int getBuffer() {
				return buffer;
			}

			@Override
			public int getCounter() {
				return counter;
			}

			@Override
			public boolean isLineInterruptPending() {
				return lineInterruptPending;
			}

			@Override
			public int getCramLatch() {
				throw new UnsupportedOperationException();
			}

		};
	}

	/**
	 * Registers are restored and latched first, then memory is copied with events so listeners
	 * rebuild their caches, then an optional full-frame redraw. Timing fields come last because
	 * the redraw loop uses line.
	 */
	public void setState(State state, boolean skipRender) {
		for (int i = 0; i < regs.length; i++) {
			regs[i] = state.getReg(i);
		}
		vScroll = regs.length > 9 ? regs[9] : 0;
		backDropColorChanged = true;
		displayOnChanged = true;
		nextSATprepared = false;
		latchValues();
		hScroll = latchedHScroll;
		System.arraycopy(state.getCram(), 0, cram, 0, cram.length);
		for (int i = 0; i < cram.length; i++) {
			fireOutputAvailable(CRAM_WRITTEN, 0x20|i);
		}
		System.arraycopy(state.getVram(), 0, vram, 0, vram.length);
		for (int i = 0; i < vram.length; i++) {
			fireOutputAvailable(VRAM_WRITE, (vram[i]<<DATA_OFFSET) | VRAM_CHANGE_MASK | i);
		}
		if (!skipRender) {
			// This loop overwrites line; the saved value is restored below.
			for(line = 0; line < getScanlines(); line++) {
				if (line <= height) fireOutputAvailable(PREPARE_SPRITES, line);
				fireOutputAvailable(RENDER_LINE, line);
			}
		}
		// -1 matches no slot, so the next handleIncreaseAddress treats it as a slot change.
		slot = -1;
		timer = state.getTimer();
		hiByteNext = state.isHiByteNext();
		line = state.getLine();
		regAddress = state.getRegAddress() & VRAM_ADDRESS_MASK;
		regStatus = state.getRegStatus();
		regCode = state.getRegCode();
		buffer = state.getBuffer();
		counter = state.getCounter();
		lineInterruptPending = state.isLineInterruptPending();
	}
}
