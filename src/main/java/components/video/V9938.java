package components.video;

public class V9938 extends TMS9918A {
	private static final boolean DEBUG_COMMANDS = false;

	
	public static final int DISPLAY_ADJUST_UPDATED = 1114120;
	
	private boolean v9938mode;
	private int addressLatch;
	/** Used by V9938 which has a 128k video ram address space */
	private int addressUpperBits;
	private int paletteIndex;
	private int registerPointer;
	private int displayAdjustH;
	private int displayAdjustV;
	private boolean paletteHiByteNext;
	private boolean pal;
	private int commandSourceY;
	private int commandDestinationY;
	private int commandNumDotsY;
	/** Whether, since the last command, command source X register was accessed */
	private boolean commandSourceXset;
	/** Whether, since the last command, command source Y register was accessed */
	private boolean commandSourceYset;
	/** Whether, since the last command, command destination X register was accessed */
	private boolean commandDestinationXset;
	/** Whether, since the last command, command destination Y register was accessed */
	private boolean commandDestinationYset;
	/** Whether, since the last command, command number dots X register was accessed */
	private boolean commandNumDotsXset;
	/** Whether, since the last command, command number dots Y register was accessed */
	private boolean commandNumDotsYset;
	/** If PUT commands do multiple pixels, how many are left to put from current line */
	private int pixelsToPutX;
	/** If PUT commands do multiple pixels, how many to put from each line */
	private int pixelsToPutReloadX;
	/** If PUT commands do multiple pixels, how many lines are left to be put */
	private int pixelsToPutY;
	private int putPixelsX;
	private int putPixelsIncrementX;
	private int putPixelsIncrementY;
	private boolean putPixelsHighSpeed;
	/** If GET commands do multiple pixels, how many are left to get from current line */
	private int pixelsToGetX;
	/** If GET commands do multiple pixels, how many to get from each line */
	private int pixelsToGetReloadX;
	/** If GET commands do multiple pixels, how many lines are left to be got */
	private int pixelsToGetY;
	private int getPixelsX;
	private int getPixelsIncrementX;
	private int getPixelsIncrementY;
	private int pixelFoundX;
	private int commandColorCode;
	
	/**
	 * The remaining execution time of the command
	 * If busy status read while this is running, return true.
	 */
	private int cyclesForCommand;
	protected boolean lineInterruptPending;


	public V9938(boolean pal) {
		// 128K VRAM, a 16-entry palette and 47 registers, with 313 lines for PAL and 262 for NTSC.
		super(pal ? 313 : 262, new int[0x20000], new int[0x10], new int[47]);
		this.pal = pal;
	}
	
	public void setV9938mode(boolean v9938mode) {
		this.v9938mode = v9938mode;
	}
	
	public boolean isV9938mode() {
		return v9938mode;
	}

	protected boolean isEmulateVdpConstraints() {
		return !isV9938mode();
	}
	
	protected int makeModeBits() {
		if (!isV9938mode()) {
			return super.makeModeBits();
		}
		return ((regs[0] & 0xC) << 1) |
				super.makeModeBits();
	}
	
	public String getModeName(int mode) {
		if (mode >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (mode & ~6) | ((mode & 2) << 1) | ((mode & 4) >> 1);
			switch (normalizedMode) {
			case 9:
				return "M1-80"; // Same as M1, but in 80 chars wide
			case 8:
				return "SCREEN 4"; // Same as Graphics 2
			case 12:
				return "SCREEN 5"; // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
			case 16:
				return "SCREEN 6"; // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
			case 20:
				return "SCREEN 7"; // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
			case 28:
				return "SCREEN 8"; // 256x212 256 colours, 8 bits per pixel
			default:
				return "Unsupported Mode: " + normalizedMode;
			}
		}
		return super.getModeName(mode);
	}
	
	protected int makeSATaddress() {
		if (getModeBits() >= 0x8) {
			// In these modes the table is aligned to 512 bytes
			return ((((regs[11] & 3) << 8) | regs[5]) << 7) & ~0x1FF;
		} else {
			return (((regs[11] & 3) << 8) | regs[5]) << 7;
		}
	}
	
	public int getSpriteAttributeIndexMask() {
		if (getModeBits() >= 0x8) {
			return ((regs[5] & 3) << 3) | 7;
		} else {
			return -1;			
		}
	}


	protected int readVRAM(int address) {
		// Combines the bank from register 14 with the 14-bit address to reach the 128K VRAM.
		return super.readVRAM((addressUpperBits << 14) | address);
	}
	protected void writeVRAM(int address, int value) {
		super.writeVRAM((addressUpperBits << 14) | address, value);
	}

	protected void cramWrite(int index, int value) {
		// Palette writes through the superclass are confined to the 16 entries.
		super.cramWrite(index & 0xF, value);
	}
	
	public int getAddress() {
		return (addressUpperBits << 14) | super.getAddress();
	}

	protected void renderLine() {
		if (getLine() < getScreenHeight()) {
			// Interrupt line increments with each displayed line
			if (((getLine() + getDisplayOffset()) & 0xFF) == getInterruptLine()) {
				lineInterruptPending = true;
				if (isLineInterruptEnabled()) {
					fireOutputAvailable(1114303, 2);								
				}
			} else if (!isLineInterruptEnabled()) {
				lineInterruptPending = false;
			}
			
			int displayAdjust = regs[18];
			// The vertical display adjust value is only taken at the first line (line 0).
			int displayAdjustVertical = getLine() == 0 ? 
						-((displayAdjust >> 4) & 8) | ((displayAdjust >> 4) & 7) :
						displayAdjustV;
			int displayAdjustHorizontal = 
						-(displayAdjust & 8) | (displayAdjust & 7);

			boolean displayAdjustUpdated = 
					displayAdjustVertical != displayAdjustV
					|| displayAdjustHorizontal != displayAdjustH;
			displayAdjustV = displayAdjustVertical;
			displayAdjustH = displayAdjustHorizontal;
			if (displayAdjustUpdated) {
				fireOutputAvailable(DISPLAY_ADJUST_UPDATED, displayAdjust);				
			}
		}
		super.renderLine();
	}
	
	protected boolean isLineInterruptEnabled() {
		if ((regs[0] & 0x10) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void handleIncreaseAddress() {
		if (getModeBits() < 8) {
			super.handleIncreaseAddress();
			return;
		}
		int address = getAddress();
		super.handleIncreaseAddress();
		// Carry into the upper address bits when the lower address wraps around
		if (getAddress() < address) {
			// Carries into the 3-bit bank, 16K per bank, 8 banks = 128K, and wraps from bank 7
			// back to 0.
			addressUpperBits = (addressUpperBits + 1) & 7;
		}
	}

	public int getTextColor(int x, int y) {
		if (getModeBits() == 9) {
			int line = getLine();
			if (line >= getScreenHeight()) {
				return super.getTextColor(x, y);
			}
			if (!isBlinkOn()) {
				return super.getTextColor(x, y);
			}
			// Blink attributes use one bit per character, eight characters per byte, ten bytes per
			// text row.
			int vramAddress = y + ((line / 8) * 10) + (x) / 8;
			if ((vram[vramAddress] & (1 << ((x & 7) ^ 7))) != 0) {
				// The upper 4 bits of blink color is the text color on a "blink on"
				return getBlinkColor() >> 4;
			}
		}
		return super.getTextColor(x, y);
		
	}

	public int getBackDropColor(int x, int y) {
		if (getModeBits() == 9) {
			if (x == 0) {
				return super.getBackDropColor(0, y);
			}
			// In 80-column text each character is 6 pixels wide.
			int column = x / 6;
			if (column >= 80) {
				return super.getBackDropColor(0, y);
			}
			if (!isBlinkOn()) {
				return super.getBackDropColor(0, y);
			}
			int vramAddress = y + (((getLine() / 8) * 10) + column / 8);
			if ((vram[vramAddress] & (1 << ((column & 7) ^ 7))) != 0) {
				// The lower 4 bits of blink color is the background color
				return getBlinkColor() & 0xF;
			}
			return super.getBackDropColor(0, y);			
		} else {
			return super.getBackDropColor(x, y);
		}
	}

	private boolean isBlinkOn() {
		// Blinking is active only when the upper nibble of the period register is nonzero.
		if ((getBlinkPeriod() >> 4) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getColorTableAddress() {
		if (getModeBits() == 0x8) {
			// Also add bits 16-14 of base address to base address. 
			return (((regs[10] & 7) << 14) | (super.getColorTableAddress() & ~0x1FFF)) ;
		} else if (getModeBits() == 9) {
			// Also add bits 16-14 of base address to base address. 
			return (((regs[10] & 7) << 14) | (super.getColorTableAddress() & ~0x1FF)) ;
		} else {
			return super.getColorTableAddress();
		}
	}
	
	public int getColorTableMask() {
		if (getModeBits() == 0x8) {
			return (regs[3] << 6) | 0xFFC07F;
		} else {
			return super.getColorTableMask();
		}
	}
	
	public int getPatternGeneratorTableAddress() {
		if (getModeBits() == 0x8) {
			// Bits below 13 are cleared so the table starts on an 8K boundary.
			return ((regs[4] & 0x3F) << 11) & ~0x1FFF;
		} else if (getModeBits() == 9) {
			return ((regs[4] & 0x3F) << 11);
		} else {
			return super.getPatternGeneratorTableAddress();
		}
	}

	public int getPatternGeneratorTableMask() {
		if (getModeBits() == 0x8) {
			return ((regs[4] & 7) << 11) | 0xFFC7FF;
		} else {
			return super.getPatternGeneratorTableMask();
		}
	}

	public int getScreenMapBaseAddress() {
		if (getModeBits() >= 0xA) {
			// In modes 0xA and above only bits 5-6 of register 2 select the page.
			return (regs[2] & 0x60) << 10;
		} else {
			return (regs[2] & 0x7F) << 10;
		}
	}

	public int getScreenMapBaseAddress(int line) {
		if (getModeBits() == 9) {
			return super.getScreenMapBaseAddress(line) & ~0xFFF;
		} else {
			return super.getScreenMapBaseAddress(line);
		}
	}
	
	public int getSpritePatternAddress() {
		return (regs[6] & 0x3F) << 11;
	}

	public int getScreenHeight() {
		if (isOverscan()) {
			return 212;
		} else {
			return super.getScreenHeight();
		}
	}

	private boolean isOverscan() {
		if ((regs[9] & 0x80) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getLinesBottomBorder() {
		return super.getLinesBottomBorder() + getDisplayAdjustVertical();
	}
	
	public int getDisplayAdjustHorizontal() {
		return displayAdjustH;
	}

	public int getDisplayAdjustVertical() {
		return displayAdjustV;
	}

	public int getDisplayOffset() {
		return regs[23];
	}

	private int getInterruptLine() {
		return regs[19];
	}

	private int getBlinkColor() {
		return regs[12];
	}

	private int getBlinkPeriod() {
		return regs[13];
	}

	private int getStatusRegisterIndex() {
		return regs[15] & 0xF;
	}

	private boolean isAutoIncrementRegisterPointer() {
		if ((regs[17] & 0x80) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasTransparency() {
		if ((regs[8] & 0x20) == 0){
			return true;
		} else {
			return false;
		}
	}

	public boolean isSpritesDisabled() {
		if ((regs[8] & 0x2) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getScanlines() {
		return pal ? 313 : 262;
	}

	public void processInput(int port, int v, int duration) {
		if (!v9938mode) {
			// Only ports 0 and 1 exist without V9938 mode
			port &= 1;
		}
		if (port >= 2) {
			update(duration);
			switch(port) {
			case 2:
				processInputPort2(v);
				break;
			case 3:
				if (registerPointer != 17) {
					// Indirect register access can't write the register pointer itself
					regWrite(registerPointer, v);
				}
				if (isAutoIncrementRegisterPointer()) {
					// Wraps within the 6-bit register number range, 0..63.
					registerPointer = (registerPointer + 1) & 0x3F;
				}
				break;
			}
			timer += duration;
		} else {
			super.processInput(port, v, duration);
		}
		cyclesForCommand += duration;
	}
	
	protected void processInputPort1(int v) {
		if (!v9938mode) {
			super.processInputPort1(v);
			return;
		}
		if (!hiByteNext) {
			addressLatch = v;
			// The first byte is only latched. Both bytes go to the superclass together once the
			// second arrives.
			hiByteNext = !hiByteNext;
		} else {
			hiByteNext = false;
			int prevRegAddress = regAddress;
			super.processInputPort1(addressLatch);
			super.processInputPort1(v);
			// A register write keeps the previous register address
			if ((v & 0x80) != 0) {
				// The second byte with bit 7 set selects a register write. Restoring regAddress
				// stops that write from disturbing the VRAM address.
				regAddress = prevRegAddress;
			}
		}
	}

	private void processInputPort2(int v) {
		// Palette RB or G color byte, write to CRAM
		int cramFempImage = paletteHiByteNext ? ((v << 8) | (cram[paletteIndex] & 0xFF)) : ((cram[paletteIndex] & 0xFF00) | v); 

		boolean paletteUpdated = cram[paletteIndex] != cramFempImage;
		
		fireOutputAvailable(1114114, v << 8 | (paletteHiByteNext ? (paletteIndex << 1 | 1): (paletteIndex << 1)));
		cram[paletteIndex] = cramFempImage;
		fireOutputAvailable(1114115, paletteUpdated ? paletteIndex | 0x10 : paletteIndex);
		
		paletteHiByteNext = !paletteHiByteNext;
		if (!paletteHiByteNext) {
			// Index advances only after both bytes are written and wraps within the 16 entries.
			paletteIndex = (paletteIndex + 1) & 0xF;
		}
	}

	private boolean isBusy() {
		if ((pixelsToPutX + pixelsToPutY + pixelsToGetX + pixelsToGetY > 0) || (cyclesForCommand  > 0)) {
			return true;
		} else {
			return false;
		}		
	}

	private boolean isDataReady() {
		if (pixelsToPutX + pixelsToPutY + pixelsToGetX + pixelsToGetY > 0) {
			return true;
		} else {
			return false;
		}		
	}

	private boolean isSearchFound() {
		if (pixelFoundX >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getSpritesDoneY() {
		if (v9938mode && getModeBits() >= 8) {
			return 0xD8; // 216 
		} else {
			return super.getSpritesDoneY();
		}
	}

	public void update(int duration) {
		super.update(duration);
		// Subtracts only when the result stays below the old value, so the counter cannot wrap
		// past Integer.MIN_VALUE and a negative duration is ignored. The count may go negative;
		// isBusy only treats a value above zero as busy.
		if (cyclesForCommand - duration < cyclesForCommand) {
			cyclesForCommand -= duration;
		}
	}

	public int readByte(int port, int duration) {
		int v;
		update(duration);
		// Saved before super.readByte, because reading status register 0 through the superclass
		// would otherwise clear the line interrupt flag.
		boolean lineInterruptPending = this.lineInterruptPending;
		if ((port == 0) || (getStatusRegisterIndex() == 0)) {
			timer += duration;
			cyclesForCommand += duration;
			v = super.readByte(port, duration);
			cyclesForCommand += duration;
			// Quirk: do not clear the status register bit for line interrupt pending
			this.lineInterruptPending = lineInterruptPending;
			return v;
		}
		if (hiByteNext) {
			fireOutputAvailable(1114131, getAddress());
		}
		hiByteNext = false;
		fireOutputAvailable(1114118, getStatusRegisterIndex());
		v = -1;
		switch (getStatusRegisterIndex()) {
		case 1: // Extra V9938 registers
			this.lineInterruptPending = false;

			if (!((regStatus & 0x80) != 0 && isFrameInterruptEnabled())) {
				// Clear the interrupt output when no frame interrupt is pending
				fireOutputAvailable(1114303, -1);				
			}
			// This reports the value saved at entry, before the flag was cleared above, so the
			// pending line interrupt is still seen once by this read.
			v = (lineInterruptPending ? 1 : 0)
					;
			break;
		case 2: // Extra V9938 registers
			v = (isDataReady() ? 0x80 : 0) |
					(getLine() >= getScreenHeight() ? 0x40 : 0) |
					// HR, horizontal retrace
					(timer >= 20 && timer <= 212 ? 0x20 : 0) |
					(isSearchFound() ? 0x10 : 0) |
					0x0C |
					// CE, high during command execution
					(isBusy() ? 0x01 : 0); 
			break;
		case 7: // Extra V9938 register
			v = commandColorCode;
			fetchNextPixel();
			break;
		case 8: // Extra V9938 register
			v = pixelFoundX & 0xFF;
			break;
		case 9: // Extra V9938 register
			v = 0xFE | ((pixelFoundX >> 8) & 1);
			break;
			
		default: // Unsupported or undocumented
			System.err.println("Reading unsupported VDP status register " + getStatusRegisterIndex());
			break;
		}
		cyclesForCommand += duration;
		timer += duration;
		if (v >= 0) {
			return v;
		}
		v = super.readByte(port, duration);
		cyclesForCommand += duration;
		return v; 
	}

	protected void regWrite(int reg, int v, boolean work) {
		reg &= v9938mode ? 0x3F : 7;
		// regs holds 47 entries, so indirect writes to registers 47..63 are dropped silently.
		if (reg >= regs.length) {
			return;
		}
		if (!v9938mode || reg < 8) {
			super.regWrite(reg, v, work);
			return;
		}
		int regUpdated =  regs[reg] ^ v;
		if (!work) {
			fireOutputAvailable(1114129, (v << 8) | reg);
		}
		regs[reg] = v;
		fireOutputAvailable(1114130, (v << 16)
				| ((v ^ regUpdated) << 8) | reg);
		switch (reg) {
		case 8:
			if ((v & ~0x2A) != 0) {
				System.err.println("Unhandled write of value " + Integer.toHexString(v) + " to VDP register " + Integer.toHexString(reg));
			}
			break;
		case 9: // More flags
			boolean oldPal = pal;
			pal = (v & 2) != 0;
			// Mode change is reported when overscan (bit 7) or PAL (bit 1) actually changes.
			if ((regUpdated & 0x80) != 0 || (pal ^ oldPal)) {
				fireOutputAvailable(1114113, getModeBits());				
			}
			if ((v & ~0x82) != 0) {
				System.err.println("Unhandled write of value " + Integer.toHexString(v) + " to VDP register " + Integer.toHexString(reg));
			}
			break;
		case 10: // Extra bits for the color table address
		case 11:
			break;
		case 12: // Blink text color
		case 13: // Blink period
			break;
		case 14: // Pixel address bank selector
			this.addressUpperBits = v & 7;
			break;
		case 15: // Status register index
			break;
		case 16: // Palette index write address
			paletteIndex = v & 0xF;
			break;
		case 17: // Register write pointer setting, bit 7 disables auto increment
			registerPointer = v & 0x3F;
			break;
		case 18: // Vertical and horizontal display adjust
			break;
		case 19: // Interrupt line
			break;
		case 20:
		case 21:
		case 22:
			break;
		case 23: // Display offset
			break;
		case 24:
			break;
		case 32: // source X low
		case 33: // source X high, only bit 0 valid
			commandSourceXset = true;
			break;
		case 34: // source Y low
			// The Y registers keep a cached 10-bit value. A low-byte write keeps bits 8-9, and a
			// high-byte write keeps bits 0-7.
			commandSourceY = (commandSourceY & 0x300) | v;
			commandSourceYset = true;
			break;
		case 35: // source Y high, only bits 0-1 valid
			commandSourceY = ((v & 3) << 8) | (commandSourceY & 0xFF);
			commandSourceYset = true;
			break;
		case 36: // destination X low
		case 37: // destination X high, only bit 0 valid
			commandDestinationXset = true;
			break;
		case 38: // destination Y low
			commandDestinationY = (commandDestinationY & 0x300) | v;
			commandDestinationYset = true;
			break;
		case 39: // destination Y high, only bits 0-1 valid
			commandDestinationY = ((v & 3) << 8) | (commandDestinationY & 0xFF);
			commandDestinationYset = true;
			break;
		case 40: // num dots X low
		case 41: // num dots X high, only bit 0 valid
			commandNumDotsXset = true;
			break;
		case 42: // num dots Y low
			commandNumDotsY = (commandNumDotsY & 0x300) | v;
			commandNumDotsYset = true;
			break;
		case 43: // num dots Y high, only bits 0-1 valid
			commandNumDotsY = ((v & 3) << 8) | (commandNumDotsY & 0xFF);
			commandNumDotsYset = true;
			break;
		case 44: // color code
			putNextPixel();
			break;
		case 45: // Argument
			break;
		case 46: // Command bits - start executing
			executeCommand(v >> 4);
			break;
		default:
			System.err.println("Unhandled write of value " + Integer.toHexString(v) + " to VDP register " + Integer.toHexString(reg));
		}
		
	}

	private int getCommandSourceX() {
		return ((regs[33] & 1) << 8) | regs[32];
	}

	private int getCommandDestinationX() {
		return ((regs[37] & 1) << 8) | regs[36];
	}

	private int getCommandNumDotsX() {
		return ((regs[41] & 1) << 8) | regs[40];
	}

	private int getCommandData() {
		return regs[44];
	}
	
	private int getCommandArgument() {
		return regs[45];
	}

	private int getCommandFlags() {
		return regs[46] & 0xF;
	}


	private void executeCommand(int command) {
		switch (command) {
			case 0x00: // 0 Stop
				pixelsToGetX = 0;
				pixelsToGetY = 0;
				pixelsToPutX = 0;
				pixelsToPutY = 0;
				break;
			case 0x04: // 4 "GET" - find the color at a source location
				if ((getCommandArgument() & 0x20) != 0) {
					System.err.println("External VRAM not supported");
					return;
				}
				if (getModeBits() >= 8) {
					commandColorCode = getPixel(getCommandSourceX(),commandSourceY, false);
				}
				break;
			case 0x5: // 5 "PUT" - place a pixel on a destination
				putPixel(getCommandDestinationX(), commandDestinationY, 
						getCommandData(), (getCommandArgument() & 0x20) != 0);
				break;
			case 0x6: // 6 Search dot
				searchPixel(getCommandSourceX(), commandSourceY, 
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1, 
						// Data
						getCommandData(), (getCommandArgument() & 2) != 0, 
						(getCommandArgument() & 0x20) != 0);
				break;
			case 0x7: // 7 Line
				drawLine(getCommandDestinationX(), commandDestinationY, 
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY, getCommandData(),
						(getCommandArgument() & 1) != 0, (getCommandArgument() & 0x20) != 0);
				break;
			case 0x8: // 8 Fill rectangle with the color code
				fillRectangle(getCommandDestinationX(), commandDestinationY,
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY, getCommandData(),
						(getCommandArgument() & 0x20) != 0, false);
				break;
			case 0x9: // 9 Copy rectangle (VRAM -> VRAM)
				copyRectangle(getCommandSourceX(), commandSourceY, getCommandDestinationX(), 
						commandDestinationY,						
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY,
						(getCommandArgument() & 0x10) != 0,
						(getCommandArgument() & 0x20) != 0, false);
				break;
			case 0xa: // 10 "GETS" - get many pixels from source
				getPixels(getCommandSourceX(), commandSourceY, 
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY, 
							(getCommandArgument() & 0x20) != 0);
				break;
			case 0xb: // 11 "PUTS" - place many pixels in a destination
				putPixels(getCommandDestinationX(), commandDestinationY,
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY,
						(getCommandArgument() & 0x20) != 0, false);
				break;
			case 0xc: // 12 High speed fill rectangle
				fillRectangle(getCommandDestinationX(), commandDestinationY,
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY, getCommandData(),
						(getCommandArgument() & 0x20) != 0, true);
				break;
			case 0xd: // 13 High speed copy rectangle (VRAM -> VRAM)
				copyRectangle(getCommandSourceX(), commandSourceY, getCommandDestinationX(), 
								commandDestinationY,
								// dot direction DIX
								(0-((getCommandArgument() & 4) >> 2)) | 1,
								// dot direction DIY
								(0-((getCommandArgument() & 8) >> 3)) | 1, 
								getCommandNumDotsX(), commandNumDotsY,
								(getCommandArgument() & 0x10) != 0,
								(getCommandArgument() & 0x20) != 0, true);
				break;
			case 0xe: // 14 Vertical copy
				copyVertically(commandSourceY, getCommandDestinationX(), commandDestinationY,
						0-((getCommandArgument() & 4) >> 2) | 1,
						0-((getCommandArgument() & 8) >> 3) | 1,
						commandNumDotsY, (getCommandArgument() & 0x20) != 0);
				break;
			case 0xf: // 15 High speed "PUTS" (CPU -> VRAM)
				putPixels(getCommandDestinationX(), commandDestinationY, 
						// Directions
						(0-((getCommandArgument() & 4) >> 2)) | 1,
						(0-((getCommandArgument() & 8) >> 3)) | 1,
						getCommandNumDotsX(), commandNumDotsY,
						(getCommandArgument() & 0x20) != 0, true);
				break;
			default:
				System.err.println("Unhandled command " + Integer.toHexString(command));					
		}
		// PUT (5) keeps all "set" flags, and Line (7) also keeps the dot-count flags. Every other
		// command clears them, so the next command starts with all flags unset.
		if (command != 5) {
			commandSourceXset = false;
			commandSourceYset = false;
			commandDestinationXset = false;
			commandDestinationYset = false;
			
			if (command != 0x7) {
				commandNumDotsXset = false;
				commandNumDotsYset = false;
			}
		}
	}
	
	private void searchPixel(int sourceX,int sourceY, int directionX, int colorNumber, boolean stopOnEqual, boolean expansionRAM) {
		if (expansionRAM) {
			System.err.println("External VRAM not supported");
			return;
		}
		// Reset here so an aborted or empty search reads as not found.
		pixelFoundX = -1;
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				break;
			default:
				width = 256;
			}
			// Searches from sourceX to the edge in the chosen direction. For example, going right
			// from 250 at width 256 checks 6 pixels; going left from 3 checks 4.
			int pixelCount = directionX > 0 ? (width - sourceX) : sourceX+1;
			int iterator = sourceX;
			int increase = directionX > 0 ? 1 : - 1;
			for (int n = 0; n < pixelCount; n++) {
				int foundColorNumber = getPixel(iterator, sourceY, false);
				// With stopOnEqual it stops at the first matching colour, otherwise at the first
				// non-matching one. pixelFoundX stays -1 when nothing is found.
				if ((foundColorNumber == colorNumber) == stopOnEqual) {
					pixelFoundX = iterator;
					return;
				}
				iterator += increase;
			}
		}
	}
	
	private void drawLine(int sourceX, int sourceY, int directionX, int directionY, int numDotsX, int numDotsY,
			int colorCode, boolean big, boolean expansionRam) {
		// Bresenham's line algorithm
		 if (expansionRam) {
				System.err.println("External VRAM not supported");
				return;
		}
		int x = sourceX;
		int y = sourceY;
		// MAJ selects which of the dot counts is used for which axis
		int dx = big ? numDotsY : numDotsX;
		int dy = big ? numDotsX : numDotsY;
		int N = -dy;
		int endX = sourceX + dx*directionX;
		int endY = sourceY + dy*directionY;

		int p = dx + N;
		while (true) {
			setPixel(x, y, colorCode, false);
			// Ends only on the exact endpoint. Each step moves x, y or both toward it.
			if (x == endX && y == endY) {
				return;
			}
			int twice = 2*p;
			if (twice > N) {
				p += N;
				x += directionX;
			}
			if (twice < dx) {
				p += dx;
				y += directionY;
			}
		}
	}

	private void putPixel(int destinationX, int destinationY, int colorNumber, boolean expansionRAM) {
		if (expansionRAM) {
			System.err.println("External VRAM not supported");
			return;
		}
		setPixel(destinationX, destinationY, colorNumber, false);
	}
	
	private void putPixels(int destinationX,int destinationY, int directionX, int directionY, 
			int numDotsX, int numDotsY, boolean expansionRAM, boolean high) {
		if (expansionRAM) {
			System.err.println("External VRAM not supported");
			return;
		}
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			int bitNumber;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				bitNumber = 4;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				bitNumber = 4;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				bitNumber = 4;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				bitNumber = 2;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				bitNumber = 4;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				bitNumber = 8;
				break;
			default:
				width = 256;
				bitNumber = 4;
			}
			// A dot count of 0 means a full row.
			if (numDotsX == 0) {
				numDotsX = width;
			}
			int mod = 8 / bitNumber;
			// In high speed mode each step covers one whole byte: 2 pixels at 4 bits, 4 at 2 bits,
			// 1 at 8 bits.
			putPixelsIncrementX = (high ? mod : 1) * directionX;
			putPixelsIncrementY = directionY;
			// High speed commands work on whole bytes
			if (high) {
				// Rounds down to a byte boundary. For example at 2 bits per pixel, x=7 becomes 4.
				destinationX &= ~(mod - 1);
				numDotsX &= ~(mod - 1);
			}
			pixelsToPutReloadX = numDotsX;
			// Clips the row to the screen edge. For example destination 200 with 100 dots at width
			// 256 gives 56 dots per row. Going left, the row covers destinationX down to 0.
			if (destinationX + numDotsX * directionX > width) {
				pixelsToPutReloadX = width-destinationX;
			} else if (destinationX + numDotsX * directionX < 0) {
				pixelsToPutReloadX = destinationX+1;
			}
			pixelsToPutX = pixelsToPutReloadX;
			pixelsToPutY = numDotsY;
			
			pixelsToGetX = 0;
			pixelsToGetY = 0;
			
			putPixelsX = destinationX;
			commandDestinationY = destinationY;
			putPixelsHighSpeed = high;
			// Writes the first pixel at once. Each later write to register 44 puts the next one.
			putNextPixel();
		}
	}
	
	private void putNextPixel() {
		if (pixelsToPutX + pixelsToPutY <= 0) {
			return;
		}
		setPixel(putPixelsX, commandDestinationY, getCommandData(), putPixelsHighSpeed);
		putPixelsX += putPixelsIncrementX;
		pixelsToPutX -= Math.abs(putPixelsIncrementX);
		if (pixelsToPutX > 0) {
			return;
		}
		pixelsToPutY--;
		if (pixelsToPutY <= 0) {
			return;
		}
		// A new row restarts at the destination X register, not at the byte-aligned start used for
		// the first row.
		putPixelsX = getCommandDestinationX();
		pixelsToPutX = pixelsToPutReloadX;
		commandDestinationY += putPixelsIncrementY;
		// Stops at the 1024-line limit and leaves the rows still pending in commandNumDotsY.
		if (commandDestinationY < 0 || commandDestinationY >= 1024) {
			pixelsToPutX = 0;
			commandNumDotsY = pixelsToPutY;
			pixelsToPutY = 0;
			return;
		}
	}

	private void getPixels(int sourceX,int sourceY, int directionX, int directionY, int numDotsX, int numDotsY, boolean expansionRAM) {
		if (expansionRAM) {
			System.err.println("External VRAM not supported");
			return;
		}
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				break;
			default:
				width = 256;
			}
			if (numDotsX == 0) {
				numDotsX = width;
			}
			
			getPixelsIncrementX = directionX;
			getPixelsIncrementY = directionY;
			pixelsToGetReloadX = numDotsX;
			if (sourceX + numDotsX * directionX > width) {
				pixelsToGetReloadX = width-sourceX;
			} else if (sourceX + numDotsX * directionX < 0) {
				pixelsToGetReloadX = sourceX + 1;
			}

			pixelsToGetX = pixelsToGetReloadX;
			pixelsToGetY = numDotsY;
			getPixelsX = sourceX;
			commandSourceY = sourceY;
			// Fetch the first pixel
			fetchNextPixel();
		}
		
		
	}
	
	private void fetchNextPixel() {
		if (pixelsToGetX + pixelsToGetY <= 0) {
			return;
		}
		// The pixel value is held in commandColorCode until status register 7 is read, and that
		// read fetches the next pixel.
		commandColorCode = getPixel(getPixelsX, commandSourceY, false);
		getPixelsX += getPixelsIncrementX;
		pixelsToGetX -= Math.abs(getPixelsIncrementX);
		if (pixelsToGetX > 0) {
			return;
		}
		pixelsToGetY--;
		if (pixelsToGetY <= 0) {
			return;
		}
		getPixelsX = getCommandSourceX();
		pixelsToGetX = pixelsToGetReloadX;
		commandSourceY += getPixelsIncrementY;
		// As with PUT, stops past the 1024-line range and records the rows left.
		if (commandSourceY < 0 || commandSourceY >= 1024) {
			pixelsToGetX = 0;
			commandNumDotsY = pixelsToGetY;
			pixelsToGetY = 0;
		}
	}

	private void copyVertically(int sourceY, int destinationX, int destinationY, int directionX, int directionY,
			int numDotsY, boolean expansionRAM) {
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				break;
			default:
				width = 256;
			}
			// Copies the full width from destinationX toward the edge, using the high speed byte
			// path.
			copyRectangle(destinationX, sourceY, destinationX, destinationY, directionX, directionY,
					directionX > 0 ? width - destinationX: (destinationX | 7) + 1, numDotsY,
					expansionRAM, expansionRAM, true);
		}
	}

	private void copyRectangle(int sourceX, int sourceY, int destinationX,
			int destinationY, int directionX, int directionY, int numDotsX,
			int numDotsY, boolean expansionRamSource,
			boolean expansionRamDestination, boolean high) {
		if (expansionRamSource || expansionRamDestination) {
			System.err.println("External VRAM not supported");
			return;
		}
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			int bitNumber;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				bitNumber = 4;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				bitNumber = 4;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				bitNumber = 4;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				bitNumber = 2;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				bitNumber = 4;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				bitNumber = 8;
				break;
			default:
				width = 256;
				bitNumber = 4;
			}
			
			if (numDotsX == 0) {
				numDotsX = width;
			}
			int mod = 8 / bitNumber;
			int incX = (high ? mod : 1);
			// High speed commands work on whole bytes
			if (high) {
				sourceX &= ~(mod - 1);
				destinationX &= ~(mod - 1);
				numDotsX &= ~(mod - 1);
			}
			
			for (int rows = 0; rows < numDotsY; rows++) {
				for (int n = 0; n < numDotsX; n += incX) {
					int colorNumber = getPixel(sourceX + n * directionX, sourceY + rows * directionY, high);
					setPixel(destinationX + n * directionX, destinationY + rows * directionY, colorNumber, high);
				}
			}

			// Time during which the command is reported as busy
			cyclesForCommand = (numDotsY - 1) * numDotsX * 5 + numDotsX*3;
		}		
	}

	private void fillRectangle(int sourceX, int sourceY, int directionX,
			int directionY, int numDotsX, int numDotsY,
			int colorNumber, boolean expansionRAM, boolean high) {
		if (expansionRAM) {
			System.err.println("External VRAM not supported");
			return;
		}
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			int bitNumber;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				bitNumber = 4;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				bitNumber = 4;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				bitNumber = 4;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				bitNumber = 2;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				bitNumber = 4;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				bitNumber = 8;
				break;
			default:
				width = 256;
				bitNumber = 4;
			}
			
			if (numDotsX == 0) {
				numDotsX = width;
			}
			if (numDotsY == 0) {
				// Filling with a Y count of 0 covers the screen height.
				numDotsY = getScreenHeight();
			}

			int mod = 8 / bitNumber;
			int incX = (high ? mod : 1);
			// High speed commands work on whole bytes
			if (high) {
				// Aligns to a byte only for high speed fills, which write whole bytes.
				sourceX &= ~(mod - 1);
				numDotsX &= ~(mod - 1);
			}
			
			for (int y = 0; y < numDotsY; y++) {
				for (int x = 0; x < numDotsX; x += incX) {
					setPixel(sourceX + x * directionX, sourceY + y * directionY, colorNumber, high);
				}
			}
			// Uses the same busy-time formula as copyRectangle.
			cyclesForCommand = (numDotsY - 1) * numDotsX * 5 + numDotsX*3;
		}
	}

	private void setPixel(int x, int y, int colorNumber, boolean accelerated) {
		int modeBits = getModeBits();
		if (modeBits < 8) {
			return;
		}
		
		// Swap bits 1 and 2 of the mode bits
		int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
		int width;
		int bitNumber;
		switch (normalizedMode) {
		case 8: // Same as Graphics 2
			width = 256;
			bitNumber = 4;
			break;
		case 9: // Same as M1, but in 80 chars wide
			width = 256;
			bitNumber = 4;
			break;
		case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
			width = 256;
			bitNumber = 4;
			break;
		case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
			width = 512;
			bitNumber = 2;
			break;
		case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
			width = 512;
			bitNumber = 4;
			break;
		case 28: // 256x212 256 colours, 8 bits per pixel
			width = 256;
			bitNumber = 8;
			break;
		default:
			width = 256;
			bitNumber = 4;
		}

		if (x < 0 || x >= width) {
			return;
		}
		int pixelMod = 8 / bitNumber;
		// Pixel to byte address, for example 256 wide at 4 bits per pixel: y=10, x=5 gives
		// 256*10*4/8 + 5/2 = 1280 + 2 = 1282. The mask keeps the address inside the 128K VRAM, so
		// out-of-range rows wrap instead of indexing past the array.
		int vramAddress = ((width * y * bitNumber / 8) + (x / pixelMod)) & (vram.length-1);
		if (accelerated) {
			// High speed commands write whole bytes
			vram[vramAddress] = colorNumber;
			return;
		}
		int maskAndAllBits = (1 << bitNumber) - 1;
		colorNumber &= maskAndAllBits;
		// Bit 3 of the operation enables transparency: colour 0 leaves the pixel unchanged.
		if ((getCommandFlags() & 8) != 0 && colorNumber == 0) {
			// Transparent pixel
			return;
		}
		switch (getCommandFlags() & 7) {
			case 1: // AND operation
				if (bitNumber == 8) {
					// No need for masking
					vram[vramAddress] &= colorNumber;
				} else if (bitNumber == 4) {
					// The unused nibble is set to all ones so that AND leaves the neighbouring
					// pixel intact.
					vram[vramAddress] &= (x % pixelMod) == 0 ? (colorNumber << 4 | 0xF) : (0xF0 | colorNumber);
				} else if (bitNumber == 2) {
					switch (x % pixelMod) {
					case 0:
						vram[vramAddress] &= 0x3F | (colorNumber << 6);
						break;
					case 1:
						vram[vramAddress] &= 0xCF | (colorNumber << 4);
						break;
					case 2:
						vram[vramAddress] &= 0xF3 | (colorNumber << 2);
						break;
					case 3:
						vram[vramAddress] &= 0xFC | colorNumber;
						break;
					}					
				}
				return;
			case 2: // OR operation
				if (bitNumber == 8) {
					// No need for masking
					vram[vramAddress] |= colorNumber;
				} else if (bitNumber == 4) {
					vram[vramAddress] |= (x % pixelMod) == 0 ? (colorNumber << 4) : colorNumber;
				} else if (bitNumber == 2) {
					switch (x % pixelMod) {
					case 0:
						vram[vramAddress] |= colorNumber << 6;
						break;
					case 1:
						vram[vramAddress] |= colorNumber << 4;
						break;
					case 2:
						vram[vramAddress] |= colorNumber << 2;
						break;
					case 3:
						vram[vramAddress] |= colorNumber;
						break;
					}					
				}
				return;
			case 3: // XOR operation
				if (bitNumber == 8) {
					// No need for masking
					vram[vramAddress] ^= colorNumber;
				} else if (bitNumber == 4) {
					vram[vramAddress] ^= (x % pixelMod) == 0 ? (colorNumber << 4) : colorNumber;
				} else if (bitNumber == 2) {
					switch (x % pixelMod) {
					case 0:
						vram[vramAddress] ^= colorNumber << 6;
						break;
					case 1:
						vram[vramAddress] ^= colorNumber << 4;
						break;
					case 2:
						vram[vramAddress] ^= colorNumber << 2;
						break;
					case 3:
						vram[vramAddress] ^= colorNumber;
						break;
					}					
				}
				return;
			case 4: // NOT operation
				// NOT inverts only the pixel's own bits, then stores like a plain copy.
				colorNumber = (~colorNumber) & maskAndAllBits;
				break; // common code below
			case 0:
				break; // common code below
			default:
				// Undefined operation, draw nothing
				return;
		}

		if (bitNumber == 8) {
			vram[vramAddress] = colorNumber;			
		} else if (bitNumber == 4) {
			// The even x pixel is in the high nibble and the odd x pixel in the low one.
			vram[vramAddress] = ((x % pixelMod) == 0 ?	(colorNumber << 4 | vram[vramAddress] & 0xF) :
					(vram[vramAddress] & 0xF0) | colorNumber);
		} else if (bitNumber == 2) {
			switch (x % pixelMod) {
			case 0:
				vram[vramAddress] = (colorNumber << 6) | (vram[vramAddress] & 0x3F);
				break;
			case 1:
				vram[vramAddress] = (colorNumber << 4) | (vram[vramAddress] & 0xCF);
				break;
			case 2:
				vram[vramAddress] = (colorNumber << 2) | (vram[vramAddress] & 0xF3);
				break;
			case 3:
				vram[vramAddress] = colorNumber | (vram[vramAddress] & 0xFC);
				break;
			}					
		}
	}
		
	private int getPixel(int x, int y, boolean accelerated) {
		int modeBits = getModeBits();
		if (modeBits >= 8) {
			// Swap bits 1 and 2 of the mode bits
			int normalizedMode = (modeBits & ~6) | ((modeBits & 2) << 1) | ((modeBits & 4) >> 1);
			int width;
			int bitNumber;
			switch (normalizedMode) {
			case 8: // Same as Graphics 2
				width = 256;
				bitNumber = 4;
				break;
			case 9: // Same as M1, but in 80 chars wide
				width = 256;
				bitNumber = 4;
				break;
			case 12: // 256x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 256;
				bitNumber = 4;
				break;
			case 16: // 512x212 4 colours out of a palette of 512 colours, 2 bits per pixel
				width = 512;
				bitNumber = 2;
				break;
			case 20: // 512x212 16 colours out of a palette of 512 colours, 4 bits per pixel
				width = 512;
				bitNumber = 4;
				break;
			case 28: // 256x212 256 colours, 8 bits per pixel
				width = 256;
				bitNumber = 8;
				break;
			default:
				width = 256;
				bitNumber = 4;
			}
			
			if (x < 0 || x >= width) {
				// Pixels outside the screen read as 0
				return 0;
			}
			int pixelMod = 8 / bitNumber;
			int vramAddress = ((width * y * bitNumber / 8) + (x / pixelMod)) & (vram.length-1);			
			if (accelerated || bitNumber == 8) {
				// No need for masking
				return vram[vramAddress];
			} else if (bitNumber == 4) {
				// Reads use the same packing as writes: the first pixel sits in the most
				// significant bits.
				return (x % pixelMod) == 0 ? (vram[vramAddress] >> 4) : (vram[vramAddress] & 0xF);
			} else if (bitNumber == 2) {
				switch (x % pixelMod) {
				case 0:
					return (vram[vramAddress] >> 6);
				case 1:
					return (vram[vramAddress] >> 4 & 3);
				case 2:
					return (vram[vramAddress] >> 2 & 3);
				case 3:
					return (vram[vramAddress] & 3);
				}					
			}
		}
		// Reached only when the mode bits are below 8. Every caller must check getModeBits() >= 8
		// first, or the command throws.
		throw new IllegalStateException();
	}

	public void reset() {
		addressUpperBits = 0;
		paletteIndex = 0;
		registerPointer = 0;
		paletteHiByteNext = false;
		pixelsToPutX = 0;
		pixelsToPutY = 0;
		pixelsToGetX = 0;
		pixelsToGetY = 0;
		pixelFoundX = -1;
		cyclesForCommand = 0;
		
		super.reset();
	}

	 
	public int getColorGreen(int paletteIdx) {
		return (cram[paletteIdx] & 0x700) >> 8;
	}

	public int getColorRed(int paletteIdx) {
		return (cram[paletteIdx] & 0x070) >> 4;
	}

	public int getColorBlue(int paletteIdx) {
		return cram[paletteIdx] & 0x007;
	}
	
	public int getColorMaxIntensity() {
		return 7;
	}
	

	
}
