package components.video;

import components.OutputListener;
import components.cpu.LR35902;

import java.io.Serializable;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;

public class GBLCDController {
	/**
	 * Base tag ORed into every event type below; the low bits tell the events apart.
	 */
	public static final int SIGNATURE = 0x110000;
	// Event types
	public static final int INACCESSIBLE_VRAM = SIGNATURE | 0x100;
	public static final int INACCESSIBLE_PALETTE = SIGNATURE | 0x101;
	public static final int INACCESSIBLE_OAM = SIGNATURE | 0x102;
	public static final int TURN_OFF_LCD_OUTSIDE_VBLANK = SIGNATURE | 0x103;
	public static final int OAM_BUG = SIGNATURE | 0x104;
	public static final int VRAM_WRITE = SIGNATURE | 0x000;
	public static final int VRAM_READ = SIGNATURE | 0x001;
	public static final int OAM_WRITE = SIGNATURE | 0x002;
	public static final int OAM_READ = SIGNATURE | 0x003;
	public static final int RENDER_FRAME = SIGNATURE | 0x010;
	// Bitfields
	public static final int DMA_MASK = 0x00001 << 15;
	public static final int VRAM_CHANGE_MASK = 0x00001 << 14;
	public static final int ADDRESS_MASK = (0x00001 << 14) - 1;
	public static final int DATA_OFFSET = 16;
	public static final int DATA_MASK = 0x0000FF << 16;
	/**
	 * Lengths indexed by mode number: 204 for mode 0, 456 for a whole mode 1 line, 80 for mode 2
	 * and 172 for mode 3; 80 + 172 + 204 = 456, so a visible line is as long as a vblank line.
	 */
	protected static final int[] CYCLES = { 204, 456, 80, 172 };
	/**
	 * Membership checks use this list; fireOutputAvailable iterates the listeners array, which is
	 * rebuilt from the list on every add or remove.
	 */
	private final LinkedList<OutputListener> listenerList = new LinkedList<>();
	private OutputListener[] listeners = {};
	/**
	 * Cycles left in the current mode or line sub-phase; update lowers it and handles a transition
	 * each time it reaches zero or below.
	 */
	protected int timerMode;
	/**
	 * Extra mode 3 cycles for the current line beyond CYCLES[3]. The multiple-of-4 part is added
	 * to timerMode when mode 3 starts; the remainder (0-3) runs as a separate tail with
	 * mode3lastCycles set.
	 */
	private int mode3additionalTime;
	protected int line153cycles;
	private boolean firstFrame;
	/**
	 * Set when mode 0 or a vblank line starts; when it expires, update runs a 3-cycle phase and
	 * then a 1-cycle phase (lineLastCycle) before the line ends.
	 */
	private boolean lineMainPart;
	protected boolean lineLastCycle;
	private boolean mode3lastCycles;
	protected boolean hdmaReady;
	private boolean wySatisfied;
	private boolean wxSatisfied;
	private int windowLine;
	protected int cyclesSinceLastFrame;
// -----  DMA write recording  --------------------------------------------------------------------  
	// for mode 2        
	private final int[] dmaWritesDuringMode2 = new int[40];
	private int firstDmaWriteDuringMode2;
	private int lastDmaWriteDuringMode2;
	// for mode 3  
	private final int[] dmaWritesDuringMode3 = new int[40];
	private int firstDmaWriteDuringMode3;
	private int lastDmaWriteDuringMode3;
// -----  mode 3 cycle length calculation variables and temporary data  ---------------------------  
	private final int[][] cycleOffsets = new int[154][176];
	/**
	 * Total mode 3 length per line, CYCLES[3] plus that line's extra time.
	 */
	private final int[] mode3cycles = new int[154];
	private final int[] mode3dotMapping = new int[160];
	/**
	 * Sprite fetch penalties grouped by 8-position bucket; (167 + 7) >> 3 = 21 is the highest
	 * bucket index.
	 */
	private final int[] mode3buckets = new int[22];
	// shortcut to cycleOffsets[regLY]           
	private int[] currentCycleOffsets = cycleOffsets[0];
	// ------------------------------------------------------------------------------------------------  
	protected int[] vram;
	protected final int[] oam = new int[160];
	/**
	 * Up to 10 sprites hit on the current line, each packed as y << 16 | x << 8 | sprite index.
	 */
	private final int[] spriteBuffer = new int[10];
	private int spriteCount;
	private int regLCDC;
	/**
	 * Per-position copies of register values for the current line. propagateState refills them
	 * from the reg fields when mode 3 starts, and writes during mode 3 overwrite them from the
	 * current screen dot onward, so readers can see mid-line changes. The length comes from
	 * currentCycleOffsets, which is a 176-wide row.
	 */
	protected final int[] lcdc = new int[currentCycleOffsets.length];
	private final boolean[] bgDisplayEnabled = new boolean[currentCycleOffsets.length];
	private final boolean[] objDisplayEnabled = new boolean[currentCycleOffsets.length];
	private final boolean[] winDisplayEnabled = new boolean[currentCycleOffsets.length];
	private int regSTAT;
	private int regSCY;
	private int regSCX;
	private int regLY;
	private int regLYC;
	private int regWY;
	private int regWX;
	/**
	 * Low 3 bits of SCX latched for the current line; calcAdditionalMode3time uses it as the fine
	 * scroll penalty.
	 */
	private int scxLow;
	private final int[] scx = new int[currentCycleOffsets.length];
	private final int[] scy = new int[currentCycleOffsets.length];
	private final int[] wx = new int[currentCycleOffsets.length];
	/**
	 * WX whose 6-cycle window penalty is currently placed at windowEnabledWX + 1 in
	 * currentCycleOffsets; processInput moves or removes that penalty when WX changes mid-line.
	 */
	private int windowEnabledWX;
	private int regBGP;
	private int regOBP0;
	private int regOBP1;
	protected final int[] bgp = new int[currentCycleOffsets.length];
	protected final int[] obp0 = new int[currentCycleOffsets.length];
	protected final int[] obp1 = new int[currentCycleOffsets.length];
	private int regDMA;

	public GBLCDController() {
		// 0x2000 entries, matching the & 8191 mask that readByte, peekByte, pokeByte and
		// processWrite apply to VRAM addresses.
		vram = new int[0x2000];
	}

	public int[] getVRAM() {
		return vram;
	}

	public int[] getOAM() {
		return oam;
	}

	public int getSpriteBufferX(int index) {
		return (spriteBuffer[index] >> 8) & 0xFF;
	}

	public int getSpriteBufferY(int index) {
		return (spriteBuffer[index] >> 16) & 0xFF;
	}

	public int getSpriteBufferIndex(int index) {
		return spriteBuffer[index] & 0xFF;
	}

	public int getSpriteTileNumber(int index, int position) {
		// When position lies in the range of dots written by DMA during mode 3, the value recorded
		// for that 4-dot slot replaces the OAM byte at (index << 2) | 2.
		return position >= firstDmaWriteDuringMode3 && position <= lastDmaWriteDuringMode3 ? (dmaWritesDuringMode3[position / 4]) : oam[(index << 2) | 2];
	}

	public int getSpriteAttributes(int index, int position) {
		return position >= firstDmaWriteDuringMode3 && position <= lastDmaWriteDuringMode3 ? (dmaWritesDuringMode3[position / 4]) : oam[(index << 2) | 3];
	}

	public int getSpriteCount() {
		return spriteCount;
	}

	public int getMode() {
		return 0;
	}

	public int mixWithTileSelReset(int index, int line, int value) {
		return value;
	}

	public boolean isBGDisplayEnabled(int index) {
		return bgDisplayEnabled[index];
	}

	public boolean isBGPriorityOverride(int index) {
		return !bgDisplayEnabled[index];
	}

	public boolean isOBJDisplayEnabled(int index) {
		return objDisplayEnabled[index];
	}

	public int getOBJHeight(int index) {
		// Reads bit 2 of the lcdc snapshot three positions past index; if it is set, sprites are
		// 16 rows tall.
		return ((lcdc[index + 3] & 0x04) != 0) ? 16 : 8;
	}

	public int getBGTileMapDisplayAddress() {
		return ((regLCDC & 0x08) != 0) ? 0x1c00 : 0x1800;
	}

	public int getBGTileMapDisplayAddress(int index) {
		// (index << 3) | 3 selects the snapshot at position 8 * index + 3; for example, column 2
		// reads lcdc[19].
		return ((lcdc[(index << 3) | 3] & 0x08) != 0) ? 0x1c00 : 0x1800;
	}

	public int getBGandWindowDataAddress() {
		return ((regLCDC & 0x10) != 0) ? 0x0000 : 0x0800;
	}

	public int getBGandWindowDataAddress(int index, int offset) {
		// The position is clamped at 0, so a negative index + 5 + offset reads the first snapshot.
		return ((lcdc[Math.max(0, index + 5 + offset)] & 0x10) != 0) ? 0x0000 : 0x0800;
	}

	public boolean isWindowDisplayEnabled(int index) {
		return winDisplayEnabled[Math.max(0, index)];
	}

	public int getWindowTileMapDisplayAddress() {
		return ((regLCDC & 0x40) != 0) ? 0x1c00 : 0x1800;
	}

	public int getWindowTileMapDisplayAddress(int index) {
		return ((lcdc[(index << 3) | 3] & 0x40) != 0) ? 0x1c00 : 0x1800;
	}

	public boolean isLCDDisplayEnabled() {
		return ((regLCDC & 0x80) != 0);
	}

	public void updateWySatisfied(int line) {
		if (regWY == line && (regLCDC & 0x20) != 0) {
			wySatisfied = true;
		}
	}

	public boolean isWySatisfied() {
		return wySatisfied;
	}

	public int getWindowLine() {
		return windowLine;
	}

	public void incWindowLine() {
		windowLine++;
	}

	public boolean isFirstFrame() {
		return firstFrame;
	}

	public boolean isOBJxBasedPriority() {
		return true;
	}

	public int getRegLCDC() {
		return regLCDC;
	}

	public int getRegSTAT() {
		return regSTAT;
	}

	public int getSCY(int line) {
		return getSCY(line, 0);
	}

	/**
	 * If the snapshot at line (clamped at 0) has bit 4096 clear, the value at line + offset is
	 * used instead; only the low 8 bits are returned.
	 */
	public int getSCY(int line, int offset) {
		int value = scy[Math.max(0, line)];
		if ((value & 4096) == 0) {
			value = scy[Math.max(0, line + offset)];
		}
		return value & 255;
	}

	public int getRegSCY() {
		return regSCY;
	}

	public int getSCX(int index) {
		// Samples the snapshot at the first position of column index, 8 * index.
		return scx[index << 3];
	}

	public int getSCXlow() {
		return scxLow;
	}

	public int getRegSCX() {
		return regSCX;
	}

	public int getRegLY() {
		return regLY;
	}

	public int getRegLYC() {
		return regLYC;
	}

	public int getRegWY() {
		return regWY;
	}

	public int getRegWX() {
		return regWX;
	}

	public int getWX(int index) {
		return wx[Math.max(0, index)];
	}

	public int getWindowEnabledWX() {
		return windowEnabledWX;
	}

	public int getRegBGP() {
		return regBGP;
	}

	public int getRegBGP(int index) {
		return bgp[index];
	}

	public int getRegOBP0() {
		return regOBP0;
	}

	public int getRegOBP0(int index) {
		return obp0[index];
	}

	public int getRegOBP1() {
		return regOBP1;
	}

	public int getRegOBP1(int index) {
		return obp1[index];
	}

	public int getRegDMA() {
		return regDMA;
	}

	public long getBGP(int index, int unused) {
		return getRegBGP(index);
	}

	public long getOBP(int index) {
		if (index == 1) {
			return regOBP1;
		}
		return regOBP0;
	}

	public void setBGP(int index, long value) {
		regBGP = (int) value;
	}

	public void setOBP(int index, long value) {
		if (index == 1) {
			regOBP1 = (int) value;
		} else {
			regOBP0 = (int) value;
		}
	}

	public int readPort(int addr, int cycles) {
		update(cycles);
		if (addr == 65) {
			if (regLY == 153) {
				if (line153cycles > 4 && timerMode <= 4 && !(this instanceof GBCLCDController)) {
					fireOutputAvailable(addr, regSTAT & -4, cycles);
				}
			} else if (mode3lastCycles) {
				fireOutputAvailable(addr, regSTAT & -4, cycles);
			}
		} else if (addr == 68) {
			if (regLY == 153) {
				if (line153cycles > 0 || !(this instanceof GBCLCDController)) {
					fireOutputAvailable(addr, 0, cycles);
				}
			} else if (lineLastCycle) {
				fireOutputAvailable(addr, regLY + 1, cycles);
			}
		}
		// update consumed these cycles, so they are added back to timerMode and removed from
		// cyclesSinceLastFrame, leaving the next update to count them.
		timerMode += cycles;
		cyclesSinceLastFrame -= cycles;
		return 255;
	}

	public void processInput(int address, int value, int cycles) {
		// For ports 67 and 75, update is skipped when cycles equals timerMode, because update
		// would then bring timerMode to exactly zero and run a transition before the write lands.
		boolean updateNeeded = cycles != timerMode || (address != 67 && address != 75);
		if (updateNeeded) {
			update(cycles);
		}
		int flag;
		switch (address) {
		case 64:
			// When bit 7 toggles, the event carries the old bit moved to bit 8 together with the
			// new value. For example, on-to-off from 0x91 with 0x11 sends 0x111, and off-to-on
			// with 0x91 sends 0x91.
			if (((value ^ regLCDC) & 0x80) != 0) {
				int prevLcdBit = (regLCDC & 0x80) << 1;
				regLCDC = value;
				fireOutputAvailable(address, prevLcdBit | value, cycles);
				if ((value & 0x80) != 0) {
					wySatisfied = false;
					firstFrame = true;
					setRegSTAT(regSTAT | 2, false, cycles);
					timerMode = CYCLES[2];
				} else {
					if ((regSTAT & 3) != 1 && cycles != 0) {
						fireTurnOffLcdOutsideVblank();
					}
					cyclesSinceLastFrame = 0;
					setRegSTAT(regSTAT & -4, false, cycles);
					hdmaReady = true;
					timerMode = CYCLES[0];
				}
				regLY = 0;
				fireOutputAvailable(68, 0, cycles);
			}
			// When bit 7 changed, regLCDC already equals value at this point, so flag is 0 in that
			// case.
			flag = ((regLCDC ^ value) & 2) != 0 ? 1 : 0;
			regLCDC = value;
			if ((value & 0x20) != 0 && regLY == regWY) {
				wySatisfied = true;
			}
			// A toScreenDot result with bit 256 set means the dot lies inside an inserted delay;
			// the bit is stripped and the position moved back 8 before the per-position arrays are
			// filled from there onward.
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = ((screenDot & -7) >= 0) && (screenDot & 256) != 0;
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
				}
				int firstWinStartDot = dot - 12;
				if (firstWinStartDot + 1 < winDisplayEnabled.length) {
					Arrays.fill(winDisplayEnabled, Math.max(0, firstWinStartDot + 1), winDisplayEnabled.length, (this.regLCDC & 32) != 0);
				}
				if (screenDot + 12 < lcdc.length) {
					Arrays.fill(lcdc, Math.max(0, screenDot + 12), lcdc.length, this.regLCDC);
				}
				screenDot = toScreenDot(regLY, dot + 1);
				spriteOnBgIfSPMoverriden = (screenDot <= 0 || (screenDot & 256) != 0);
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
					screenDot--;
				}
				if (screenDot + 1 < bgDisplayEnabled.length) {
					Arrays.fill(bgDisplayEnabled, Math.max(0, screenDot + 1), bgDisplayEnabled.length, (this.regLCDC & 1) != 0);
				}
				if (screenDot + 1 < objDisplayEnabled.length) {
					Arrays.fill(objDisplayEnabled, Math.max(0, screenDot + 1), objDisplayEnabled.length, (this.regLCDC & 2) != 0);
				}
				// When bit 1 goes from set to clear mid-line on instances other than
				// GBCLCDController, every buffered sprite not yet reached loses 6 cycles from its
				// offset and from mode3additionalTime. timerMode is corrected by the change in the
				// multiple-of-4 part: for example, 14 becomes 8, so timerMode drops 12 and gains
				// 8, a net -4.
				if (flag != 0 && screenDot >= 0 && (value & 2) == 0 && !(this instanceof GBCLCDController)) {
					int lowSCX = scxLow;
					int[] mode3buckets = this.mode3buckets;
					int eff_wx = 0;
					if (wySatisfied && isWindowDisplayEnabled(0) && regWX <= 166) {
						eff_wx = regWX - 7 & 7;
					}
					for (int i = 0; i < spriteCount; i++) {
						int index = getSpriteBufferIndex(i);
						int x = oam[(index << 2) | 1];
						if (x >= screenDot + 9 && x < 168) {
							int assumedWx = x > regWX ? -eff_wx : 0;
							int bucket = x + lowSCX >> 3;
							mode3buckets[bucket] = Math.max(mode3buckets[bucket], 5 - (x + lowSCX + assumedWx & 7));
							currentCycleOffsets[x + lowSCX] -= 6;
							timerMode -= mode3additionalTime & -4;
							mode3additionalTime -= 6;
							timerMode += mode3additionalTime & -4;
							mode3cycles[regLY] = CYCLES[3] + mode3additionalTime;
						}
					}
				}
			}
			break;
		case 65:
			// Only bits 3-6 (mask 120) are writable; the current mode bits are kept.
			setRegSTAT((value & 120) | regSTAT & 3, true, cycles);
			break;
		case 66:
			regSCY = value;
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = (screenDot >= 0 && (screenDot & 256) != 0);
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
					if (this instanceof GBCLCDController) {
						screenDot--;
					} else {
						screenDot += 4;
					}
				} else {
					screenDot++;
				}
				// Starts the new SCY 8 positions past the current screen dot, with an extra
				// adjustment depending on whether the dot lies inside a delay and on the subclass.
				screenDot += 8;
				int start = Math.max(0, screenDot);
				if (start < scy.length) {
					spriteOnBgIfSPMoverriden = toScreenDot(regLY, dot - 2) >= 0;
					Arrays.fill(scy, start, scy.length, regSCY);
				}
			}
			break;
		case 67:
			regSCX = value;
			// scxLow is latched outside mode 3, or when timerMode still equals CYCLES[3] +
			// mode3additionalTime.
			if ((regSTAT & 3) != 3 || (CYCLES[3] + mode3additionalTime) - timerMode == 0) {
				scxLow = value & 7;
			}
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = ((screenDot & -7) >= 0) && (screenDot & 256) != 0;
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
				}
				screenDot += 9;
				if (this instanceof GBCLCDController) {
					screenDot += 2;
				}
				int start = Math.max(0, screenDot);
				if (start < scx.length) {
					Arrays.fill(scx, start, scx.length, regSCX);
				}
			}
			break;
		case 68:
			fireOutputAvailable(address, regLY, cycles);
			break;
		case 69:
			if (regLYC != value) {
				if ((lineLastCycle || (regLY == 153 && line153cycles == 4)) && (this instanceof GBCLCDController)) {
					regLY = (regLY + 1) % 154;
					if (regLY == 153) {
						line153cycles = 0;
					}
					updateCoincidenceFlag();
					regLY = (regLY + 153) % 154;
				}
				regLYC = value;
				if ((regSTAT & 3) > 1 || timerMode > 4 || ((lineMainPart) && ((timerMode > 4) || !(this instanceof GBCLCDController))) || (regLY == 153 && line153cycles == 0 && timerMode == 4 && !(this instanceof GBCLCDController))) {
					updateCoincidenceFlag();
				}
				if (regLY == 153 && line153cycles == 0) {
					line153cycles += 4;
					timerMode += 4;
				}
			}
			break;
		case 70:
			// Only stores and reports the value; no transfer is performed here.
			regDMA = value;
			fireOutputAvailable(address, regDMA, cycles);
			break;
		case 71:
			regBGP = value;
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = (screenDot >= 0 && (screenDot & 256) != 0);
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
				} else {
					screenDot++;
				}
				int start = Math.max(0, screenDot);
				if (start < bgp.length) {
					Arrays.fill(bgp, start, bgp.length, regBGP);
					// On instances other than GBCLCDController, the first changed position also
					// ORs in the previous position's palette value.
					if (!spriteOnBgIfSPMoverriden && start > 0 && !(this instanceof GBCLCDController)) {
						bgp[start] |= bgp[start - 1];
					}
				}
			}
			fireOutputAvailable(address, value, cycles);
			break;
		case 72:
			regOBP0 = value;
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = (screenDot >= 0 && (screenDot & 256) != 0);
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
				} else {
					screenDot++;
				}
				int start = Math.max(0, screenDot);
				if (start < obp0.length) {
					Arrays.fill(obp0, start, obp0.length, regOBP0);
				}
			}
			fireOutputAvailable(address, value, cycles);
			break;
		case 73:
			regOBP1 = value;
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = (screenDot >= 0 && (screenDot & 256) != 0);
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
				} else {
					screenDot++;
				}
				int start = Math.max(0, screenDot);
				if (start < obp1.length) {
					Arrays.fill(obp1, start, obp1.length, regOBP1);
				}
			}
			fireOutputAvailable(address, value, cycles);
			break;
		case 74:
			regWY = value;
			break;
		case 75:
			// If the window has been triggered on this line but not yet reached (dot - 3 < WX), a
			// WX change moves its 6-cycle penalty from windowEnabledWX + 1 to value + 1 when the
			// new value is still ahead and at most 174. Otherwise the penalty is removed,
			// timerMode is corrected as for sprite removal, and windowEnabledWX is set to 167.
			if (this.wySatisfied && !this.wxSatisfied && this.regWX <= 166 && (this.regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				if (dot < lcdc.length && isWindowDisplayEnabled(dot)) {
					if (dot - 3 >= this.regWX) {
						this.wxSatisfied = true;
					} else {
						currentCycleOffsets[this.windowEnabledWX + 1] -= 6;
						if (dot - 3 < value && value <= 174) {
							currentCycleOffsets[value + 1] += 6;
							this.windowEnabledWX = value;
						} else {
							timerMode -= mode3additionalTime & -4;
							mode3additionalTime -= 6;
							timerMode += mode3additionalTime & -4;
							mode3cycles[regLY] = CYCLES[3] + mode3additionalTime;
							this.windowEnabledWX = 167;
						}
					}
				}
			}
			regWX = value;
			if ((regSTAT & 3) == 3) {
				int dot = calcCurrentDot() - 80;
				int screenDot = toScreenDot(regLY, dot);
				boolean spriteOnBgIfSPMoverriden = (screenDot >= 0 && (screenDot & 256) != 0);
				if (spriteOnBgIfSPMoverriden) {
					screenDot = (screenDot & -257) - 8;
				} else {
					screenDot++;
				}
				int start = Math.max(0, screenDot);
				if (start < wx.length) {
					Arrays.fill(wx, start, wx.length, regWX);
				}
			}
			break;
		}
		// Cycles are given back only when update actually ran.
		if (updateNeeded) {
			timerMode += cycles;
			cyclesSinceLastFrame -= cycles;
		}
	}

	/**
	 * Addresses below 40960 read VRAM at addr & 8191; others read OAM at addr & 255. Event type
	 * 1114115 equals SIGNATURE | 0x003. A blocked OAM read applies the corruption and returns 255.
	 */
	public final int readByte(int addr, int cycles) {
		update(cycles);
		if (addr < 40960) {
			int readVRAM = readVRAM(addr & 8191);
			timerMode += cycles;
			cyclesSinceLastFrame -= cycles;
			return readVRAM;
		}
		int oamIndex = addr & 255;
		boolean oamReadInaccessible = isOamReadInaccessible();
		if (oamIndex < oam.length) {
			fireOutputAvailable(1114115, oamIndex);
		}
		if (oamReadInaccessible) {
			handleOamReadBug(oamIndex);
			fireInaccessibleOam(oamIndex);
			timerMode += cycles;
			cyclesSinceLastFrame -= cycles;
			return 255;
		}
		timerMode += cycles;
		cyclesSinceLastFrame -= cycles;
		return readOAM(oamIndex);
	}

	private boolean isOamReadInaccessible() {
		return (!isFirstLine0() && (this.regSTAT & 3) == 2) || (this.regSTAT & 3) == 3 && this.timerMode >= 4 || ((this.regSTAT & 3) == 0 && this.lineLastCycle);
	}

	private boolean isVramReadInaccessible() {
		return ((this.regSTAT & 3) == 3 && this.timerMode > 2) || ((this.regSTAT & 3) == 2 && this.timerMode <= 4 && !isFirstLine0());
	}

	protected int readOAM(int index) {
		return index >= oam.length ? 0 : oam[index];
	}

	protected int readVRAM(int address) {
		boolean vramReadInaccessible = isVramReadInaccessible();
		fireOutputAvailable(VRAM_READ, address);
		if (vramReadInaccessible) {
			fireInaccessibleVram(address);
			return 255;
		}
		return vram[address];
	}

	private boolean isFirstLine0() {
		return (firstFrame && regLY == 0);
	}

	public boolean isOddMode0() {
		return (isFirstLine0() && (regSTAT & 3) == 2);
	}

	/**
	 * These reads have no side effects: the same blocking rules apply, but there are no events, no
	 * timing and no OAM corruption.
	 */
	public int peekByte(int addr) {
		if (addr < 40960) {
			return peekVRAM(addr & 8191);
		}
		return isOamReadInaccessible() ? 255 : readOAM(addr & 255);
	}

	protected int peekVRAM(int address) {
		return isVramReadInaccessible() ? 255 : vram[address];
	}

	/**
	 * Writes directly without timing or events, but still honours the blocking rules; OAM indexes
	 * of 160 or more are ignored.
	 */
	public void pokeByte(int addr, int value) {
		if (addr < 40960) {
			pokeVRAM(addr & 8191, value);
		} else {
			if ((addr & 255) < oam.length && !isOamWriteInaccessible()) {
				oam[addr & 255] = value;
			}
		}
	}

	protected boolean isVramWriteInaccessible() {
		return (regSTAT & 3) == 3;
	}

	private boolean isOamWriteInaccessible() {
		return ((!isFirstLine0() && (regSTAT & 3) == 2 && (timerMode > 4 || (this instanceof GBCLCDController))) || (regSTAT & 3) == 3 && timerMode >= 4 || (lineLastCycle && (regSTAT & 3) == 0 && (this instanceof GBCLCDController)));
	}

	protected void pokeVRAM(int address, int value) {
		if (!isVramWriteInaccessible()) {
			vram[address] = value;
		}
	}

	public final void processWrite(int addr, int value, int cycles, boolean dma) {
		update(cycles);
		if (addr < 40960) {
			writeVRAM(addr & 8191, value, dma);
		} else {
			int oamIndex = addr & 255;
			int mode = regSTAT & 3;
			if (dma) {
				if (mode == 2) {
					if (timerMode <= CYCLES[2]) {
						// update leaves timerMode above zero, so the slot is at most 39; for
						// example, timerMode 60 gives (80 - 60) / 2 = 10.
						int dmaIndex = (CYCLES[2] - timerMode) / 2;
						if (dmaIndex < firstDmaWriteDuringMode2) {
							firstDmaWriteDuringMode2 = dmaIndex;
						}
						dmaWritesDuringMode2[dmaIndex] = oamIndex;
						lastDmaWriteDuringMode2 = dmaIndex;
					}
				} else if (mode == 3) {
					// Masking with Integer.MAX_VALUE clears the sign bit, so a negative dot
					// becomes huge and fails the dot < 160 check.
					int dot = toScreenDot(regLY, calcCurrentDot() - 80) & Integer.MAX_VALUE;
					if (dot < 160) {
						if (dot < firstDmaWriteDuringMode3) {
							firstDmaWriteDuringMode3 = dot;
						}
						dmaWritesDuringMode3[dot / 4] = value;
						lastDmaWriteDuringMode3 = dot;
					}
				}
			}
			// DMA writes bypass the blocking rules and the corruption.
			boolean oamWriteInaccessible = !dma && isOamWriteInaccessible();
			if (oamWriteInaccessible) {
				handleOamWriteBug(oamIndex);
			}
			if (oamIndex < oam.length) {
				fireOutputAvailable(OAM_WRITE, (value << 16) | (dma ? DMA_MASK : 0) | (oam[oamIndex] != value ? VRAM_CHANGE_MASK | oamIndex : oamIndex));
				if (!oamWriteInaccessible) {
					oam[oamIndex] = value;
				} else {
					fireInaccessibleOam(oamIndex);
				}
			}
		}
		timerMode += cycles;
		cyclesSinceLastFrame -= cycles;
	}

	protected void writeVRAM(int address, int value, boolean dma) {
		boolean vramWriteInaccessible = !dma && isVramWriteInaccessible();
		fireOutputAvailable(VRAM_WRITE, (value << 16) | (dma ? DMA_MASK : 0) | (vram[address] != value ? VRAM_CHANGE_MASK | address : address));
		if (!vramWriteInaccessible) {
			vram[address] = value;
		} else {
			fireInaccessibleVram(address);
		}
	}

	/**
	 * Zeroes VRAM and reports every address as changed. 132 sets bit 7, which setRegSTAT always
	 * sets, and bit 2 (the coincidence bit, since LY and LYC are both 0), with mode bits 0.
	 */
	public void reset() {
		regLCDC = 0;
		fireOutputAvailable(64, 0);
		Arrays.fill(vram, 0);
		for (int addr = 0; addr < vram.length; addr++) {
			fireOutputAvailable(VRAM_WRITE, vram[addr] << 16 | VRAM_CHANGE_MASK | addr);
		}
		regDMA = 255;
		regSTAT = 132;
		timerMode = CYCLES[1];
		mode3additionalTime = 0;
		firstFrame = false;
		lineMainPart = false;
		lineLastCycle = false;
		mode3lastCycles = false;
		regSCY = 0;
		fireOutputAvailable(66, 0);
		regSCX = 0;
		fireOutputAvailable(67, 0);
		regLY = 0;
		fireOutputAvailable(68, 0);
		regLYC = 0;
		fireOutputAvailable(69, 0);
		regBGP = 252;
		fireOutputAvailable(71, 252);
		regOBP0 = 255;
		fireOutputAvailable(72, 255);
		regOBP1 = 255;
		fireOutputAvailable(73, 255);
		regWY = 0;
		fireOutputAvailable(74, 0);
		regWX = 0;
		fireOutputAvailable(75, 0);
	}

	public void update(int cycles) {
		// While the LCD is off, time still accumulates but timerMode never drops below CYCLES[2]
		// and no transition happens.
		if (!isLCDDisplayEnabled()) {
			timerMode = Math.max(CYCLES[2], timerMode - cycles);
			cyclesSinceLastFrame += cycles;
			return;
		}
		timerMode -= cycles;
		cyclesSinceLastFrame += cycles;
		while (timerMode <= 0) {
			int mode = regSTAT & 3;
			// Modes 0 and 1 end a line in three phases: the main part (entered 4 cycles short),
			// then 3 cycles, then 1 cycle. For example, mode 0 runs 200 + 3 + 1 = 204 cycles.
			if (mode <= 1) {
				if (lineLastCycle) {
					lineLastCycle = false;
					timerMode++;
					continue;
				}
				if (lineMainPart) {
					// The coincidence flag is cleared only when the main part ends exactly on
					// zero.
					if (timerMode == 0) {
						clearCoincidenceFlagOnLineLastCycles();
					}
					if (regLY <= 143) {
						// On lines up to 143, STAT is reported with mode bit 2 added; bit 512 is
						// added unless LY is below 143 and the overshoot is at least 2 cycles.
						fireOutputAvailable(65, regSTAT | (regLY != 143 && timerMode <= -2 ? 0 : 512) | 2, cycles);
					}
					timerMode += 3;
					lineMainPart = false;
					hdmaReady = false;
					lineLastCycle = true;
					continue;
				}
				if (regLY == 153 && line153cycles <= 4) {
					line153cycles += 4;
					updateCoincidenceFlag();
					timerMode += (line153cycles == 8) ? CYCLES[mode] - line153cycles : 4;
					continue;
				}
				regLY = (regLY + 1) % 154;
				if (regLY == 153) {
					wySatisfied = false;
					firstFrame = false;
					windowLine = 0;
					fireOutputAvailable(68, regLY, cycles);
					line153cycles = 0;
					updateCoincidenceFlag();
					timerMode += 4;
					continue;
				}
				if (regLY >= 144) {
					setRegSTAT((regSTAT & 248) | 1, false, cycles);
					lineMainPart = true;
					timerMode -= 4;
				} else {
					setRegSTAT((regSTAT & 248) | 2, false, cycles);
				}
				fireOutputAvailable(68, regLY, cycles);
			} else {
				if (mode == 3) {
					// Mode 3 first runs the 1-3 cycle remainder of the extra time with
					// mode3lastCycles set, during which STAT is reported with mode bits 0. A
					// remainder of 1 also sets hdmaReady.
					if (!mode3lastCycles && (mode3additionalTime & 3) != 0) {
						hdmaReady = (mode3additionalTime & 3) == 1;
						timerMode += mode3additionalTime & 3;
						mode3lastCycles = true;
						if ((mode3additionalTime & 3) != 3) {
							fireOutputAvailable(65, regSTAT & -4, cycles);
						}
						continue;
					}
					// Mode 0 is shortened by the full extra time, keeping the line at 456: 80 +
					// (172 + extra) + (204 - extra).
					timerMode -= mode3additionalTime;
					mode3lastCycles = false;
				}
				// Only modes 2 and 3 reach this point, so the mode steps 2 to 3 or 3 to 0.
				setRegSTAT((regSTAT & 252) | ((mode + 1) & 3), false, cycles);
				if ((regSTAT & 3) == 3) {
					// The order matters: calcAdditionalMode3time reads the scxLow set by
					// propagateState, the spriteCount set by fillSpriteBuffer and the wySatisfied
					// set by updateWySatisfied.
					propagateState();
					fillSpriteBuffer();
					updateWySatisfied(regLY);
					mode3additionalTime = calcAdditionalMode3time();
					mode3cycles[regLY] = CYCLES[3] + mode3additionalTime;
					timerMode += mode3additionalTime & -4;
				} else if ((regSTAT & 3) == 0) {
					firstDmaWriteDuringMode2 = Integer.MAX_VALUE;
					firstDmaWriteDuringMode3 = Integer.MAX_VALUE;
					hdmaReady = true;
					lineMainPart = true;
					timerMode -= 4;
				}
			}
			timerMode += CYCLES[regSTAT & 3];
		}
	}

	public int getCyclesSinceLastFrame() {
		return cyclesSinceLastFrame;
	}

	public void resetCyclesSinceLastFrame() {
		cyclesSinceLastFrame = 0;
	}

	private void fillSpriteBuffer() {
		fillSpriteBuffer(regLY);
	}

	public void fillSpriteBuffer(int line) {
		int count = 0;
		int[] v_oam = oam;
		int spriteHeight = ((regLCDC & 4) != 0) ? 16 : 8;
		for (int index = 0; index < 40; index++) {
			int i = index >= firstDmaWriteDuringMode2 && index <= lastDmaWriteDuringMode2 ? dmaWritesDuringMode2[index] / 4 : index;
			int y = v_oam[(i << 2) | 0];
			int x = v_oam[(index == 0 ? i : index) << 2 | 1];
			int dy = line - (y - 16);
			if (dy >= 0 && dy < spriteHeight) {
				spriteBuffer[count] = y << 16 | x << 8 | i;
				count++;
				if (count == spriteBuffer.length) {
					break;
				}
			}
		}
		spriteCount = count;
	}

	/**
	 * Builds this line's cycleOffsets and returns the total extra time. For example, with fine
	 * scroll 3, no window and one sprite at x = 8: offsets[0] = 3; the sprite adds 6 at position
	 * 11; bucket (8 + 3) >> 3 = 1 gets 5 - (11 & 7) = 2, which lands on offsets[11] (now 8). The
	 * total is 3 + 6 + 2 = 11, so mode 3 lasts 183.
	 */
	private int calcAdditionalMode3time() {
		currentCycleOffsets = cycleOffsets[regLY];
		Arrays.fill(currentCycleOffsets, 0);
		int lowSCX = scxLow;
		int[] mode3buckets = this.mode3buckets;
		Arrays.fill(mode3buckets, 0);
		int additionalTime = lowSCX;
		currentCycleOffsets[0] = lowSCX;
		int eff_wx = 0;
		if (wySatisfied && isWindowDisplayEnabled(0) && regWX <= 166) {
			// Operator precedence makes regWX - 7 & 7 mean (regWX - 7) & 7. WX 0 combined with a
			// nonzero fine scroll costs one more cycle.
			if (regWX == 0 && currentCycleOffsets[0] > 0) {
				currentCycleOffsets[0]++;
				additionalTime++;
			}
			currentCycleOffsets[regWX + 1] += 6;
			eff_wx = regWX - 7 & 7;
			additionalTime += 6;
		}
		if (isFirstLine0() || !(this instanceof GBCLCDController) && !isOBJDisplayEnabled(0)) {
			return additionalTime;
		}
		boolean x0spriteFound = false;
		for (int i = 0; i < spriteCount; i++) {
			int index = getSpriteBufferIndex(i);
			int x = oam[(index << 2) | 1];
			if (x < 168) {
				if (x == 0) {
					x0spriteFound = true;
				}
				int assumedWx = x > regWX ? -eff_wx : 0;
				int bucket = x + lowSCX >> 3;
				mode3buckets[bucket] = Math.max(mode3buckets[bucket], 5 - (x + lowSCX + assumedWx & 7));
				currentCycleOffsets[x + lowSCX] += 6;
				additionalTime += 6;
			}
		}
		// A sprite at x = 0 adds min(5, fine scroll) at position 0.
		if (x0spriteFound) {
			int scxOffset = Math.min(5, lowSCX);
			currentCycleOffsets[0] += scxOffset;
			additionalTime += scxOffset;
		}
		for (int bucketNo = 0; bucketNo < mode3buckets.length; bucketNo++) {
			if (mode3buckets[bucketNo] > 0) {
				additionalTime += mode3buckets[bucketNo];
				for (int i = 0; i < 8; i++) {
					if (currentCycleOffsets[(bucketNo << 3) | i] >= 6) {
						currentCycleOffsets[(bucketNo << 3) | i] += mode3buckets[bucketNo];
						break;
					}
				}
			}
		}
		return additionalTime;
	}

	/**
	 * Always sets bit 7 and recomputes bit 2 from isCoincidenceFlag. Events report mode bits 0
	 * during the mode 3 tail. For writes, instances other than GBCLCDController first fire a
	 * 0x300-tagged value with bits 3-7 all set, then the 0x100-tagged stored value.
	 */
	private void setRegSTAT(int value, boolean fromWrite, int cycles) {
		int modeBits = mode3lastCycles ? 0 : (value & 0x3);
		if (fromWrite) {
			// DMG only
			if (!(this instanceof GBCLCDController)) {
				int firstWriteValue = 0x300 | ((0xF8 | (isCoincidenceFlag() ? 4 : 0) | (value & 0x3)) & 0xFC);
				fireOutputAvailable(65, firstWriteValue | modeBits, cycles);
			}
			// regSTAT on real write
			regSTAT = 0x80 | (isCoincidenceFlag() ? value | 0x04 : value & ~4);
			int regularWriteValue = 0x100 | (regSTAT & ~3);
			fireOutputAvailable(65, regularWriteValue | modeBits, cycles);
		} else {
			regSTAT = 0x80 | (isCoincidenceFlag() ? value | 0x04 : value & ~4);
			fireOutputAvailable(65, (regSTAT & ~3) | modeBits, cycles);
		}
	}

	protected void clearCoincidenceFlagOnLineLastCycles() {
		regSTAT &= ~4;
		fireOutputAvailable(65, 0x400 | regSTAT);
	}

	/**
	 * While the LCD is off, the stored bit is returned unchanged.
	 */
	protected boolean isCoincidenceFlag() {
		if (!isLCDDisplayEnabled()) {
			return (regSTAT & 4) != 0;
		}
		int effectiveLY = regLY;
		if (effectiveLY == 153 && line153cycles > 0) {
			effectiveLY = line153cycles >= 8 ? 0 : -1;
		}
		return effectiveLY == regLYC;
	}

	private void updateCoincidenceFlag() {
		if (isLCDDisplayEnabled()) {
			int modeBits = mode3lastCycles ? 0 : (regSTAT & 3);
			regSTAT = isCoincidenceFlag() ? regSTAT | 4 : regSTAT & ~4;
			fireOutputAvailable(65, (regSTAT & ~3) | modeBits);
		}
	}

	/**
	 * Resets every per-position array to the current register values and latches the line's fine
	 * scroll and window WX.
	 */
	private void propagateState() {
		wxSatisfied = false;
		scxLow = regSCX & 7;
		windowEnabledWX = regWX;
		Arrays.fill(scx, regSCX);
		Arrays.fill(scy, regSCY);
		Arrays.fill(wx, regWX);
		Arrays.fill(bgp, regBGP);
		Arrays.fill(obp0, regOBP0);
		Arrays.fill(obp1, regOBP1);
		Arrays.fill(lcdc, regLCDC);
		Arrays.fill(bgDisplayEnabled, (regLCDC & 1) != 0);
		Arrays.fill(objDisplayEnabled, (regLCDC & 2) != 0);
		Arrays.fill(winDisplayEnabled, (regLCDC & 32) != 0);
	}

	public int getTimer() {
		return timerMode;
	}

	public int getMode3cycles(int line) {
		return mode3cycles[line];
	}

	/**
	 * Subtracts 4, then walks the offsets up to the dot and removes each delay inserted at or
	 * before it. For example, with offsets[0] = 3 and offsets[11] = 8: input 30 gives 26, 23, 15,
	 * and returns 15 - 8 = 7; input 20 gives 13, then 5 at position 11, which lies inside that
	 * delay, so it returns 256 | 11.
	 */
	public int toScreenDot(int line, int dot) {
		dot -= 4;
		int[] offsets = cycleOffsets[line];
		for (int index = 0; index <= dot && index < offsets.length; index++) {
			if (offsets[index] > 0) {
				dot -= offsets[index];
				if (index > dot && index - dot <= offsets[index]) {
					return 256 | index;
				}
			}
		}
		return dot - 8;
	}

	public int calcCurrentDot() {
		// When timerMode has reached zero but update has not yet run the transition, the previous
		// mode number is used. In mode 3 the result starts at 80, since 456 - (204 - extra) - (172
		// + extra) = 80.
		int mode = (timerMode <= 0 && !lineMainPart && !mode3lastCycles ? regSTAT - 1 : regSTAT) & 3;
		if (mode == 1) {
			return timerMode <= 0 ? -timerMode : CYCLES[1] - timerMode;
		}
		if (mode == 2) {
			return CYCLES[2] - calcDotsInModeLeft();
		}
		if (mode == 3) {
			return 456 - (CYCLES[0] - this.mode3additionalTime) - calcDotsInModeLeft();
		}
		return 456 - calcDotsInModeLeft();
	}

	public int calcDotsInModeLeft() {
		if (regLY == 153 && line153cycles < 8) {
			return CYCLES[1] - line153cycles;
		}
		int mode = (timerMode <= 0 && !lineMainPart ? regSTAT - 1 : regSTAT) & 3;
		if (mode == 3) {
			return mode3lastCycles ? timerMode : timerMode + (mode3additionalTime & 3);
		}
		if (mode == 1) {
			// In vblank, the remaining whole lines are counted too: (153 - LY) * 456 + timerMode.
			return (153 - regLY) * CYCLES[1] + timerMode;
		}
		if (mode == 0) {
			// While the LCD is off this is 456; otherwise it adds the 4 or 1 cycles of the
			// line-end phases still to come.
			return (regLCDC & 128) == 0 ? 456 : timerMode + (lineMainPart ? 4 : 1);
		}
		return timerMode;
	}

	public int calcDotsUntilVBlank() {
		int calcDotsInModeLeft = calcDotsInModeLeft();
		int mode = (timerMode <= 0 && !lineMainPart ? regSTAT - 1 : regSTAT) & 3;
		int dots = calcDotsInModeLeft;
		if (mode == 2) {
			dots += CYCLES[3] + CYCLES[0];
		} else if (mode == 3) {
			dots += CYCLES[0];
		}
		if (regLY >= 144) {
			return dots + (144 * CYCLES[1]);
		}
		// For example, LY 10 in mode 0 with timerMode 50 and the main part running gives 54 + (144
		// - 11) * 456.
		return dots + ((144 - (regLY + 1)) * CYCLES[1]);
	}

	public LR35902.OamBugHandler createOamBugHandler() {
		// Each handler advances time with update, reads the current OAM row, then gives the cycles
		// back, following the same pattern as readPort.
		return new LR35902.OamBugHandler() {

			@Override
			public void handleOamBugInc(int cycles) {
				update(cycles);
				int currentRow = getCurrentOamRow();
				timerMode += cycles;
				cyclesSinceLastFrame -= cycles;
				// Rows below 8 (the first row, or -1 outside mode 2) have no preceding row to mix
				// from.
				if (currentRow < 8) {
					return;
				}
				oam[currentRow] = getOamBugPattern(oam[currentRow], oam[currentRow - 8], oam[currentRow - 4]);
				oam[currentRow + 1] = getOamBugPattern(oam[currentRow + 1], oam[currentRow - 7], oam[currentRow - 3]);
				for (int i = 2; i < 8; i++) {
					oam[currentRow + i] = oam[currentRow - 8 + i];
				}
				fireOamBugTriggered(currentRow);
			}

			@Override
			public void handleOamBugIncRead(int cycles) {
				update(cycles);
				int currentRow = getCurrentOamRow() + 8;
				timerMode += cycles;
				cyclesSinceLastFrame -= cycles;
				// Only rows 32-151 are affected; the row two before and the current row both end
				// up as copies of the row just before.
				if (currentRow < 32 || currentRow >= 152) {
					return;
				}
				oam[currentRow - 8] = getOamReadIncreasePattern(oam[currentRow - 16], oam[currentRow - 8], oam[currentRow], oam[currentRow - 4]);
				oam[currentRow - 7] = getOamReadIncreasePattern(oam[currentRow - 15], oam[currentRow - 7], oam[currentRow + 1], oam[currentRow - 3]);
				for (int i = 0; i < 8; i++) {
					oam[currentRow + i] = oam[currentRow - 16 + i] = oam[currentRow - 8 + i];
				}
				fireOamBugTriggered(currentRow);
			}
		};
	}

	protected void handleOamReadBug(int oamIndex) {
		handleOamBug();
		int currentRow = getCurrentOamRow();
		// When the current row is the last one (row 152), a read also mixes bytes 158-159 and
		// copies row 152 over the row containing oamIndex.
		if (oamIndex < oam.length && (currentRow + 8) == 160) {
			oam[158] = getOamBugPattern(oam[156], oam[158], oam[(oamIndex & 248) | 6]);
			oam[159] = getOamBugPattern(oam[157], oam[159], oam[(oamIndex & 248) | 7]);
			for (int i = 0; i < 8; i++) {
				oam[(oamIndex & 248) | i] = oam[152 | i];
			}
			fireOamBugTriggered(152);
		}
	}

	protected void handleOamWriteBug(int oamIndex) {
		handleOamBug();
	}

	private void handleOamBug() {
		// Outside mode 2, getCurrentOamRow returns -1, which gives 7 here and returns early.
		// Otherwise the first two bytes of this row and the previous row get the mixed value and
		// bytes 2-7 are copied from the previous row.
		int currentRow = getCurrentOamRow() + 8;
		if (currentRow < 8 || currentRow >= 160) {
			return;
		}
		oam[currentRow - 8] = oam[currentRow] = getOamReadPattern(oam[currentRow], oam[currentRow - 8], oam[currentRow - 4]);
		oam[currentRow + 1] = oam[currentRow - 7] = getOamReadPattern(oam[currentRow + 1], oam[currentRow - 7], oam[currentRow - 3]);
		for (int i = 2; i < 8; i++) {
			oam[currentRow + i] = oam[currentRow - 8 + i];
		}
		fireOamBugTriggered(currentRow);
	}

	static int getOamBugPattern(int a, int b, int c) {
		return (a ^ c) & (b ^ c) ^ c;
	}

	static int getOamReadPattern(int a, int b, int c) {
		return b | a & c;
	}

	static int getOamReadIncreasePattern(int a, int b, int c, int d) {
		return b & (a | c | d) | a & c & d;
	}

	int getCurrentOamRow() {
		if ((regSTAT & 3) == 2 && timerMode >= 4) {
			// Operator precedence makes this ((80 - timerMode) & -4) * 2; for example, timerMode
			// 60 gives 20 * 2 = 40.
			return (CYCLES[2] - timerMode & -4) * 2;
		}
		return -1;
	}

	protected final void fireInaccessibleVram(int address) {
		fireOutputAvailable(INACCESSIBLE_VRAM, 32768 | address);
	}

	private final void fireInaccessibleOam(int index) {
		fireOutputAvailable(INACCESSIBLE_OAM, 65024 | index);
	}

	private final void fireTurnOffLcdOutsideVblank() {
		fireOutputAvailable(TURN_OFF_LCD_OUTSIDE_VBLANK, 0);
	}

	private final void fireOamBugTriggered(int row) {
		fireOutputAvailable(OAM_BUG, 65024 | row);
	}

	protected final void fireOutputAvailable(int type, int value) {
		fireOutputAvailable(type, value, 0);
	}

	protected final void fireOutputAvailable(int type, int value, int cycles) {
		OutputListener[] listeners;
		// Iterates the array snapshot, so an add or remove during dispatch replaces the field
		// without affecting the loop in progress.
		for (OutputListener listener : listeners = this.listeners) {
			listener.outputAvailable(type, value, cycles);
		}
	}

	public final void addOutputListener(OutputListener listener) {
		if (!listenerList.contains(listener)) {
			// addFirst makes the newest listener the first notified; a listener already present is
			// not added again.
			listenerList.addFirst(listener);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public final void removeOutputListener(OutputListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public State getState() {
		// A live view: each getter reads this controller's fields at call time, and getVram and
		// getOam return the arrays themselves. clone produces a StateClone copy, and setState
		// throws UnmodifiableClassException.
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getTimer() {
				return timerMode;
			}

			@Override
			public int[] getVram() {
				return vram;
			}

			@Override
			public int[] getOam() {
				return oam;
			}

			@Override
			public int getRegLCDC() {
				return regLCDC;
			}

			@Override
			public int getRegSTAT() {
				return regSTAT;
			}

			@Override
			public int getRegSCY() {
				return regSCY;
			}

			@Override
			public int getRegSCX() {
				return regSCX;
			}

			@Override
			public int getRegLY() {
				return regLY;
			}

			@Override
			public int getRegLYC() {
				return regLYC;
			}

			@Override
			public int getRegWY() {
				return regWY;
			}

			@Override
			public int getRegWX() {
				return regWX;
			}

			@Override
			public int getRegBGP() {
				return regBGP;
			}

			@Override
			public int getRegOBP0() {
				return regOBP0;
			}

			@Override
			public int getRegOBP1() {
				return regOBP1;
			}

			@Override
			public int getRegDMA() {
				return regDMA;
			}

			@Override
			public int getMode3additionalTime() {
				return mode3additionalTime;
			}

			@Override
			public int getLine153cycles() {
				return line153cycles;
			}

			@Override
			public boolean isFirstFrame() {
				return firstFrame;
			}

			@Override
			public boolean isLineMainPart() {
				return lineMainPart;
			}

			@Override
			public boolean isLineLastCycle() {
				return lineLastCycle;
			}

			@Override
			public boolean isMode3lastCycles() {
				return mode3lastCycles;
			}

			@Override
			public boolean isHdmaReady() {
				return hdmaReady;
			}

			@Override
			public boolean isWySatisfied() {
				return wySatisfied;
			}

			@Override
			public int getWindowLine() {
				return windowLine;
			}

			@Override
			public int getRegBGPI() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegOBPI() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegOPRI() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasCGBpalettes() {
				return false;
			}

			@Override
			public long getBGP(int index) {
				throw new UnsupportedOperationException();
			}

			@Override
			public long getOBP(int index) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegVBK() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA1() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA2() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA3() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA4() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getRegHDMA5() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getMode() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void setState(State state, boolean silent) {
		timerMode = state.getTimer();
		Arrays.fill(vram, 0);
		// The source VRAM may be shorter; whatever is not copied stays zero. The source OAM must
		// hold at least 160 entries, or arraycopy throws.
		System.arraycopy(state.getVram(), 0, vram, 0, Math.min(state.getVram().length, vram.length));
		if (state.getVram().length < vram.length) {
			Arrays.fill(vram, state.getVram().length, vram.length, 0);
		}
		System.arraycopy(state.getOam(), 0, oam, 0, oam.length);
		regLCDC = state.getRegLCDC();
		propagateState();
		regSTAT = state.getRegSTAT();
		regSCY = state.getRegSCY();
		Arrays.fill(scy, regSCY);
		regSCX = state.getRegSCX();
		regLY = state.getRegLY();
		regLYC = state.getRegLYC();
		regWY = state.getRegWY();
		regWX = state.getRegWX();
		regBGP = state.getRegBGP();
		regOBP0 = state.getRegOBP0();
		regOBP1 = state.getRegOBP1();
		regDMA = state.getRegDMA();
		mode3additionalTime = state.getMode3additionalTime();
		line153cycles = state.getLine153cycles();
		firstFrame = state.isFirstFrame();
		lineMainPart = state.isLineMainPart();
		lineLastCycle = state.isLineLastCycle();
		mode3lastCycles = state.isMode3lastCycles();
		hdmaReady = state.isHdmaReady();
		wySatisfied = state.isWySatisfied();
		windowLine = state.getWindowLine();
		if (!silent) {
			// 1114128 equals SIGNATURE | 0x010, the RENDER_FRAME event type.
			fireOutputAvailable(1114128, 0);
		}
	}

	/**
	 * The palette-index, VRAM bank, HDMA and mode getters throw UnsupportedOperationException in
	 * both implementations in this class, and hasCGBpalettes returns false.
	 */
	public interface State {
		State clone();

		void setState(State state) throws UnmodifiableClassException;

		int getTimer();

		int[] getVram();

		int[] getOam();

		int getRegLCDC();

		int getRegSTAT();

		int getRegSCY();

		int getRegSCX();

		int getRegLY();

		int getRegLYC();

		int getRegWY();

		int getRegWX();

		int getRegBGP();

		int getRegOBP0();

		int getRegOBP1();

		int getRegDMA();

		int getRegBGPI();

		int getRegOBPI();

		int getRegOPRI();

		boolean hasCGBpalettes();

		long getBGP(int palette);

		long getOBP(int palette);

		int getRegVBK();

		int getRegHDMA1();

		int getRegHDMA2();

		int getRegHDMA3();

		int getRegHDMA4();

		int getRegHDMA5();

		int getMode();

		boolean isHdmaReady();

		boolean isWySatisfied();

		int getWindowLine();

		int getMode3additionalTime();

		int getLine153cycles();

		boolean isFirstFrame();

		boolean isLineMainPart();

		boolean isLineLastCycle();

		boolean isMode3lastCycles();
	}

	public static abstract class UnmodifiableState implements State {
		@Override
		public abstract State clone();

		@Override
		public void setState(State state) throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}
	}

	/**
	 * A serializable copy that owns its own VRAM and OAM arrays, so later changes to the source
	 * state do not reach it.
	 */
	protected static class StateClone implements State, Serializable {
		private static final long serialVersionUID = -6670902604379593801L;
		private int timerMode;
		private final int[] vram;
		private final int[] oam = new int[160];
		private int regLCDC;
		private int regSTAT;
		private int regSCY;
		private int regSCX;
		private int regLY;
		private int regLYC;
		private int regWY;
		private int regWX;
		private int regBGP;
		private int regOBP0;
		private int regOBP1;
		private int regDMA;
		private boolean hdmaReady;
		private boolean wySatisfied;
		private int windowLine;
		private int mode3additionalTime;
		private int line153cycles;
		private boolean firstFrame;
		private boolean lineMainPart;
		private boolean lineLastCycle;
		private boolean mode3lastCycles;

		public StateClone(State s) {
			// VRAM is sized to the source's length before setState copies into it; a later
			// setState from a shorter source would make arraycopy throw.
			vram = new int[s.getVram().length];
			setState(s);
		}

		@Override
		public void setState(State s) {
			timerMode = s.getTimer();
			System.arraycopy(s.getVram(), 0, vram, 0, vram.length);
			System.arraycopy(s.getOam(), 0, oam, 0, oam.length);
			regLCDC = s.getRegLCDC();
			regSTAT = s.getRegSTAT();
			regSCY = s.getRegSCY();
			regSCX = s.getRegSCX();
			regLY = s.getRegLY();
			regLYC = s.getRegLYC();
			regWY = s.getRegWY();
			regWX = s.getRegWX();
			regBGP = s.getRegBGP();
			regOBP0 = s.getRegOBP0();
			regOBP1 = s.getRegOBP1();
			regDMA = s.getRegDMA();
			hdmaReady = s.isHdmaReady();
			wySatisfied = s.isWySatisfied();
			windowLine = s.getWindowLine();
			mode3additionalTime = s.getMode3additionalTime();
			line153cycles = s.getLine153cycles();
			firstFrame = s.isFirstFrame();
			lineMainPart = s.isLineMainPart();
			lineLastCycle = s.isLineLastCycle();
			mode3lastCycles = s.isMode3lastCycles();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getTimer() {
			return timerMode;
		}

		@Override
		public int[] getVram() {
			return vram;
		}

		@Override
		public int[] getOam() {
			return oam;
		}

		@Override
		public int getRegLCDC() {
			return regLCDC;
		}

		@Override
		public int getRegSTAT() {
			return regSTAT;
		}

		@Override
		public int getRegSCY() {
			return regSCY;
		}

		@Override
		public int getRegSCX() {
			return regSCX;
		}

		@Override
		public int getRegLY() {
			return regLY;
		}

		@Override
		public int getRegLYC() {
			return regLYC;
		}

		@Override
		public int getRegWY() {
			return regWY;
		}

		@Override
		public int getRegWX() {
			return regWX;
		}

		@Override
		public int getRegBGP() {
			return regBGP;
		}

		@Override
		public int getRegOBP0() {
			return regOBP0;
		}

		@Override
		public int getRegOBP1() {
			return regOBP1;
		}

		@Override
		public int getRegDMA() {
			return regDMA;
		}

		@Override
		public int getMode3additionalTime() {
			return mode3additionalTime;
		}

		@Override
		public int getLine153cycles() {
			return line153cycles;
		}

		@Override
		public boolean isFirstFrame() {
			return firstFrame;
		}

		@Override
		public boolean isLineMainPart() {
			return lineMainPart;
		}

		@Override
		public boolean isLineLastCycle() {
			return lineLastCycle;
		}

		@Override
		public boolean isMode3lastCycles() {
			return mode3lastCycles;
		}

		@Override
		public boolean isHdmaReady() {
			return hdmaReady;
		}

		@Override
		public boolean isWySatisfied() {
			return wySatisfied;
		}

		@Override
		public int getWindowLine() {
			return windowLine;
		}

		@Override
		public int getRegBGPI() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegOBPI() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegOPRI() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasCGBpalettes() {
			return false;
		}

		@Override
		public long getBGP(int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public long getOBP(int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegVBK() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA1() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA2() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA3() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA4() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRegHDMA5() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getMode() {
			throw new UnsupportedOperationException();
		}
	}
}
