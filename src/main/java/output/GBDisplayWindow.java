package output;

import components.video.GBCLCDController;
import components.video.GBLCDController;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

/**
 * Common implementation for the Game Boy and Game Boy Color display windows.
 * Handles rendering the screen, drawing tiles and sprites into the viewers,
 * and providing information to the debugger.
 * Most of the rendering happens in {@link #renderFrame()} and
 * {@link #renderLine(int)}.
 */
public class GBDisplayWindow implements PaletteRenderer, TilesetRenderer, TilemapRenderer, SpriteRenderer, PixelProvider {
	
	//--------------- Useful constants and static data ---------------//

	/** Names of palettes used in Game Boy games */
	private static final String[] GB_PALETTE_NAMES =
		{"Auto", "Gray", "BGP0", "OBP0", "OBP1"};
	/** Names of palettes used in Game Boy Color games */
	private static final String[] GBC_PALETTE_NAMES =
		{"Auto", "Gray", "BGP0", "BGP1", "BGP2", "BGP3", "BGP4", "BGP5", "BGP6", "BGP7",
				"OBP0", "OBP1", "OBP2", "OBP3", "OBP4", "OBP5", "OBP6", "OBP7"};
	/** Names for base addresses used in GB/GBC games */
	private static final String[] BASE_ADDRESS_NAMES = {"Auto", "9800", "9C00"};
	/** Names for tile base addresses used in GB/GBC games */
	private static final String[] TILE_BASE_ADDRESS_NAMES = {"Auto", "8000", "8800"};

	/** Number of colors in a GB/GBC color palette */
	private static final int ENTRIES_PER_PALETTE = 4;
	/** Distribution of color palettes in the viewer */
	private static final int PALETTE_VIEWER_COLS = 2;
	/** Height of a color entry in a palette (in pixels) */
	private static final int PALETTE_VIEWER_ENTRY_SIZE = 16;
	/** Space between individual color palettes (in pixels) */
	private static final int PALETTE_VIEWER_SPACING_PALETTES = 8;
	/** Space between individual colors of a palette (in pixels) */
	private static final int PALETTE_VIEWER_SPACING_ENTRIES = 1;

	/** Platform-dependent RGB values of the screen colors */
	private static final int[] COLORS_GRAY = {
		DisplayWindow.COLOR_WHITE, DisplayWindow.COLOR_LIGHT_GRAY,
		DisplayWindow. COLOR_DARK_GRAY, DisplayWindow.COLOR_BLACK};

	
	public static final int WIDTH = 160, HEIGHT = 144;
	
	private final DisplayWindow displayWindow;
	
	/** Access to VRAM, for convenience */
	private int[] vram;
	/** Access to OAM, for convenience */
	private int[] oam;
	
	/** The high-level LCD controller */
	private GBLCDController lcd;

	/** Per-pixel source information (layer, palette, color) of each scanline */
	private int[][] lines = new int[HEIGHT][WIDTH];
	/** Reference to {@link #lines} at the index of the currently rendered line */
	private int[] line = lines[0];
	/** Cached tile data, accessed by tile number and the line within the tile.
	 * An index is marked {@link #tileDirty} if the respective entry of this cache needs to be re-cached. */
	private int[][] tileData = new int[16 * 2048][8];
	/** If {@code i} is the index of a boolean array, then it is true if the data
	 * of the tile with index {@code i} has been changed
	 * but not yet updated in {@link #tileData}.
	 */
	private boolean[] tileDirty = new boolean[tileData.length];
	/** Index of the sprite that is currently marked by the sprite viewer, or {@code -1} */
	private int spriteToHighlight = -1;
	/** The last timestamp when the mode was requested in {@link #getModeName(int)}.
	 * The mode is only reported while the timestamp stays unchanged.
	 */
	private int prevModeNameTimestamp;
	
	/** If background, window and sprites are drawn, indicated by the three booleans */
	private final boolean[] layers = {true, true, true};
	/** The data addresses of the BG and window tiles at a scanline screen coordinate */
	private final int[] bgAndWindowDataAddress = new int[HEIGHT];
	/** The data addresses of the tile map of the BG at a scanline screen coordinate */
	private final int[] bgTilemapDisplayAddress = new int[HEIGHT];
	/** The value of {@code SCX} at the time of scanline rendering */
	private final int[] hScrollValues = new int[HEIGHT];
	/** The value of {@code SCY} at the time of scanline rendering */
	private final int[] vScrollValues = new int[HEIGHT];
	/** The value of {@code SCY} at the beginning of a frame (for each screen column) */
	private final int[] firstLineSCY = new int[WIDTH];
	/** The value of {@code SCY} at the end of a frame (for each screen column) */
	private final int[] lastLineSCY = new int[WIDTH];
	/** The value of {@code BGP} at the time of scanline rendering */
	private final int[] regBGP = new int[HEIGHT];
	/** The value of {@code OBP0} at the time of scanline rendering */
	private final int[] regOBP0 = new int[HEIGHT];
	/** The value of {@code OBP1} at the time of scanline rendering */
	private final int[] regOBP1 = new int[HEIGHT];
	/** Whether the sprite with the index (OAM address / 4) has big sprites enabled */
	private final boolean[] objHeight = new boolean[40];
	/** Marks sprites whose height was recorded during the current frame */
	private final boolean[] objHeightSet = new boolean[40];
	/** The colors created from CGB palette data, processed for display.
	 * The index is {@code palette number * 4 + color number}. */
	private final int[] cgbColors = new int[4 * 16];
	/** Snapshots of {@link #cgbColors} on every scanline */
	private final int[][] cachedCgbColors = new int[HEIGHT][cgbColors.length];
	/** Set when {@link #cgbColors} is due to be updated */
	private static boolean cgbColorsDirty;
	
	//--------------- Data for bit manipulations ---------------//
	
	/** Mirrors 8-bit values in the form {@code 0bABCDEFGH => 0bHGFEDCBA}.
	 * Used for the horizontal orientation of tile rows.
	 */
	private static final int[] MIRRORED_BITS = new int[256];
	/** For converting a 8-bit bitplane row to a 16 bit one with color indices */
	private static final int[] STRETCHED_BITPLANE = new int[256];
	/** Converts a 8-bit attribute value to a 3-bit value containing the
	 * VRAM bank index (bit 0) and the flipping flags (bits 1-2).
	 */
	private static final int[] PERMUTED_ATTRIBUTES = new int[256];

	//--------------- Data about the DMG color palette ---------------//
	
	/** Platform-dependent RGB values of the DMG screen colors */
	private static final int[] DMG_COLORS = {
		DisplayWindow.COLOR_WHITE, DisplayWindow.COLOR_LIGHT_GRAY,
		DisplayWindow. COLOR_DARK_GRAY, DisplayWindow.COLOR_BLACK};
	
	/** The values explicitly set with {@link #setCgbColorCorrection(int[])}.
	 * If the sums of a row are zero, color correction is deactivated for that channel.
	 */
	private static final int[] CGB_COLOR_CORRECTION = new int[9];
	/** The precalculated sums of all entries in each row of 3x3 matrix in {@link #CGB_COLOR_CORRECTION} */
	private static double[] cgbColorCorrectionSums =  new double[3];
	
	
	
	
	
	/** Initialize static tables */
	static {
		// Populate MIRRORED_BITS
		for(int i = 0; i < MIRRORED_BITS.length; i++) {
			// Reverses the bits of i, e.g. 0b00000011 becomes 0b11000000. The loop stops at the
			// highest set bit, so the remaining zeros are shifted in afterwards.
			int temp = i;
			int count = 8;
			while(temp > 0) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= temp & 1;
				temp >>= 1;
				count--;
			}
			// Shifts by the number of bit positions the loop did not consume, so the result is
			// always aligned to 8 bits. For i = 0 the loop never runs and the entry stays 0.
			MIRRORED_BITS[i] <<= count;
		}
		// Populate STRETCHED_BITPLANE
		for(int i = 0; i < STRETCHED_BITPLANE.length; i++) {
			for(int bit = 0; bit < 8; bit++) {
				// Spreads bit n to bit 2n, so that a second plane shifted left by one can be ORed
				// into the odd bits. For example, 0b101 becomes 0b10001.
				if((i & (1 << bit)) != 0)
					STRETCHED_BITPLANE[i] |= 1 << (bit << 1);
			}
		}
		// Populate PERMUTED_ATTRIBUTES
		for(int i = 0; i < PERMUTED_ATTRIBUTES.length; i++) {
			// Attribute bits 5-6 (flips) land in bits 1-2 and bit 3 (bank) lands in bit 0. For
			// example, 0x68 maps to 0b111.
			PERMUTED_ATTRIBUTES[i] = (i & 0x60) >> 4 | (i & 0x08) >> 3;
		}
	}

	/**
	 * Overrides the colors used for drawing the DMG's screen.
	 * @param colors - an array of four elements containing the new colors, or
	 * {@code null} if the default colors should be restored
	 */
	public static void setDmgColors(int[] colors) {
		if(colors == null) {
			DMG_COLORS[0] = DisplayWindow.COLOR_WHITE;
			DMG_COLORS[1] = DisplayWindow.COLOR_LIGHT_GRAY;
			DMG_COLORS[2] = DisplayWindow.COLOR_DARK_GRAY;
			DMG_COLORS[3] = DisplayWindow.COLOR_BLACK;
			return;
		}
		if(colors.length != 4)
			throw new IllegalArgumentException("Number of colors must be 4");
		for(int i = 0; i < colors.length; i++)
			DMG_COLORS[i] = colors[i];
	}
	
	/**
	 * Sets the color correction matrix used for CGB colors.
	 * 
	 * @param colorCorrection - the color matrix
	 * @throws IllegalArgumentException if {@code colorCorrection} is {@code null}
	 * or not of length 9
	 */
	public static void setCgbColorCorrection(int[] colorCorrection) {
		if(colorCorrection == null)
			throw new IllegalArgumentException("colorCorrection must not be null");
		if(colorCorrection.length != 9)
			throw new IllegalArgumentException("colorCorrection must have 9 entries");
		
		System.arraycopy(colorCorrection, 0, CGB_COLOR_CORRECTION, 0, colorCorrection.length);
		// Precalculate sums
		for(int c = 0; c < 3; c++) {
			int sum = 0;
			for(int i = 0; i < 3; i++)
				sum += colorCorrection[c * 3 + i];
			cgbColorCorrectionSums[c] = sum;
		}
		cgbColorsDirty = true;
	}
	

	/**
	 * Constructs a display window for rendering DMG/CGB games.
	 * 
	 * @param displayWindow - the platform-specific implementation for this
	 */
	public GBDisplayWindow(DisplayWindow displayWindow) {
		this.displayWindow = displayWindow;
	}
	
	/**
	 * Mark the contents of tile data in VRAM as changed, for example by calling
	 * this in a VRAM write event.
	 * 
	 * @param address - tile row index
	 */
	public void makeTileDirty(int address) {
		// The tile cache holds eight variants per row: bank or flip combinations at 0x0000-0x3000
		// and vertically flipped ones at 0x4000-0x7000. A VRAM change must invalidate every
		// variant that reads this row.
		tileDirty[address] = true;
		tileDirty[0x1000 | address] = true;
		tileDirty[0x2000 | address] = true;
		tileDirty[0x3000 | address] = true;
		// Vertically flipped entries read row 7 - r. XOR with 7 maps row r to the flipped slot
		// that caches it, e.g. row 2 to row 5.
		tileDirty[0x4000 | address ^ 7] = true;
		tileDirty[0x5000 | address ^ 7] = true;
		tileDirty[0x6000 | address ^ 7] = true;
		tileDirty[0x7000 | address ^ 7] = true;
	}
	
	/**
	 * Updates the cached values of a tile.
	 * Note that the index may need some processing before it is used as an index
	 * for the {@link #tileData} constant.
	 * 
	 * @param index - index of the tile to update in {@link #tileData}
	 */
	private void updateTile(int index) {
		// The index encodes the tile row in bits 0-11, the bank in bit 12 (0x1000), the absence of
		// a horizontal flip in bit 13 (0x2000, checked below), and a vertical flip in bit 14
		// (0x4000).
		if(tileDirty[index]) {
			// Load tile data from VRAM
			int vramAddr = (index & 0xfff) << 1;
			// Handle mode allowing CGB to use both banks
			if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 && (index & 0x1000) != 0)
				vramAddr |= 0x2000;
			// Handle vertical flip
			if((index & 0x4000) != 0)
				vramAddr ^= 0xe;
					
			// Each tile row has two bytes. The even byte holds the low bitplane and the odd byte
			// the high one. The VRAM address is the row index times 2, e.g. index 0x012 reads
			// bytes 0x24 and 0x25.
			int low = vram[vramAddr];
			int high = vram[vramAddr | 1];
			
			// An all-zero row decodes to color 0 for every pixel. Filling directly gives the same
			// result as the full decode below.
			if(low == 0 && high == 0) {
				// No tile data => transparent
				Arrays.fill(tileData[index], 0);
			} else {
				// Bit 13 clear means the row is mirrored here. Without the mirror the pixel at x =
				// 0 would come from bit 0 of the byte, which is the rightmost pixel.
				if((index & 0x2000) == 0) {
					// Handle horizontal flip
					low = MIRRORED_BITS[low];
					high = MIRRORED_BITS[high];							
				}
				// Translate the row data into pixel color indices
				int planes = (STRETCHED_BITPLANE[high] << 1) | STRETCHED_BITPLANE[low];
				// Extract the pixel values from the planes word
				for(int x = 0; x < 8; x++) {
					// Takes two bits per pixel from the low end of the interleaved word. Pixel x
					// is (high bit << 1) | low bit, a value from 0 to 3.
					int pixel = planes & 3;
					planes >>= 2;
					tileData[index][x] = pixel;
				}
			}
			tileDirty[index] = false;		
		}
	}
	
	/**
	 * Returns the tile data. This does not change the internal tile cache.
	 * If the tile is not dirty, the cached array is returned; otherwise a
	 * clone of it is filled with the current data.
	 *  
	 * @param index - index of the tile, derived from its VRAM address and
	 * attributes
	 * @return an array of eight values, one for each pixel. The value is 0, 1, 2
	 * or 3, with 0 indicating transparency.
	 */
	private int[] getTileData(int index) {
		// Unlike updateTile, this leaves tileDirty set and does not write the cache, so viewer
		// reads never change what rendering sees.
		int[] values = tileData[index];
		if(tileDirty[index]) {
			// Only clone rather than returning tileData entry to not corrupt tileData
			values = values.clone();
			// Load tile data from VRAM
			int vramAddr = (index & 0xfff) << 1;
			// Handle mode allowing CGB to use both banks
			if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 && (index & 0x1000) != 0)
				vramAddr |= 0x2000;
			// Handle vertical flip
			if((index & 0x4000) != 0)
				vramAddr ^= 0xe;
					
			int low = vram[vramAddr];
			int high = vram[vramAddr | 1];
			
			if(low == 0 && high == 0) {
				// No tile data => transparent
				Arrays.fill(values, 0);
			} else {
				if((index & 0x2000) == 0) {
					// Handle horizontal flip
					low = MIRRORED_BITS[low];
					high = MIRRORED_BITS[high];							
				}
				// Translate the row data into pixel color indices
				int planes = (STRETCHED_BITPLANE[high] << 1) | STRETCHED_BITPLANE[low];
				// Extract the pixel values from the planes word
				for(int x = 0; x < 8; x++) {
					int pixel = planes & 3;
					planes >>= 2;
					values[x] = pixel;
				}
			}
		}
		return values;
	}
	
	
	/**
	 * Fills the complete viewer with a background color.
	 */
	public void renderBlankScreen() {
		if(displayWindow != null) {
			// CGB uses white for a blank screen regardless of the DMG color override. DMG uses its
			// lightest configured color.
			displayWindow.fill(lcd instanceof GBCLCDController ? DisplayWindow.COLOR_WHITE : DMG_COLORS[0]);
			displayWindow.renderFrame(false);
		}
	}
	
	/**
	 * Fills the complete viewer with a background color for STOP mode.
	 */
	public void renderStopScreen() {
		if(displayWindow != null) {
			displayWindow.fill(lcd instanceof GBCLCDController ? DisplayWindow.COLOR_BLACK : DMG_COLORS[0]);
			displayWindow.renderFrame(false);
		}
	}
	
	/**
	 * Renders the frame as often as necessary until we stop being behind in
	 * rendering frames.
	 */
	public void avoidFrameSkip() {
		if(displayWindow != null) {
			while(displayWindow.shouldSkipFrame())
				displayWindow.renderFrame(false);
		}
	}
	
	
	/**
	 * Renders a complete frame.
	 * Line 0 is rendered first, then the lines after LY and finally the
	 * lines up to LY.
	 */
	public void renderFrame() {
		if(displayWindow != null) {
			// A full redraw must not trust any cached colors or tiles, because VRAM and palettes
			// may have changed since the last scanline render.
			cgbColorsDirty = true;
			Arrays.fill(tileDirty, true);
			
			// Draw the first line to update the per-frame data
			renderLine(0);
			// Now draw the remaining lines
			for(int i = lcd.getRegLY() + 1; i < HEIGHT; i++) {
				// The sprite buffer and the WY state are per-line controller state. They must be
				// rebuilt for line i before renderLine reads them.
				lcd.fillSpriteBuffer(i);
				lcd.updateWySatisfied(i);
				renderLine(i);
			}
			// Draw the lines up to LY
			for(int i = 0; i <= Math.min(HEIGHT - 1, lcd.getRegLY()); i++) {
				lcd.fillSpriteBuffer(i);
				lcd.updateWySatisfied(i);
				renderLine(i);
			}
			// Finally, send the render commands to the display window
			displayWindow.renderFrame(false);
		}
	}
	
	/**
	 * Renders the currently processed line.
	 */
	public void drawCurrentLine() {
		renderLine(lcd.getRegLY());
	}
	
	/**
	 * Renders a scanline to the display window and records the registers
	 * in use for this line.
	 * 
	 * @param y - the line to render
	 */
	private void renderLine(int y) {
		// Skip drawing if the frame is skipped
		if(!displayWindow.shouldSkipFrame()) {
			// Per-frame state is refreshed when the first scanline of a frame is drawn.
			if(y == 0) {
				if(cgbColorsDirty) {
					// Recalculate all CGB colors
					for(int i = 0; i < 64; i++)
						updateColor(i & 3, i >> 2);
					cgbColorsDirty = false;
				}
				
				// Copy SCY values
				for(int i = 0; i < firstLineSCY.length; i++)
					firstLineSCY[i] = lcd.getSCY(i);
				// Infer sprite heights
				for(int i = 0; i < objHeight.length; i++) {
					// Sprites not seen in the sprite buffer last frame get their height from the
					// current global OBJ size. Sprites that were drawn keep the height recorded in
					// drawSprites.
					if(!objHeightSet[i]) {
						objHeight[i] = lcd.getOBJHeight(0) == 16;
					}
				}
				Arrays.fill(objHeightSet, false);
			}

			// Select and clear the buffer of this line
			line = lines[y];
			// Each line entry is a bitfield: bits 0-1 hold the BG color or bits 0-5 the sprite
			// index, bit 6 (0x40) marks window, bit 7 (0x80) marks sprite, bits 8-9 hold the
			// sprite color, bits 10-12 the palette, bit 14 (0x4000) means BG won priority over a
			// sprite, and bit 15 (0x8000) is the CGB BG priority flag.
			Arrays.fill(line, 0);

			// Mode bit 2 set means DMG palettes, which covers a DMG and a CGB running in
			// compatibility mode.
			final boolean dmgPalettes = (lcd.getMode() & 4) != 0;
			
			// Draw the layers from bottom to top
			
			// ---------- BACKGROUND ----------//
			
			int x;
			// Draw the background
			if(layers[0]) {
				// Starts up to 7 pixels left of the screen so the fine scroll is applied. The loop
				// then draws 21 tiles to cover 160 pixels plus the partial tile.
				x = -lcd.getSCXlow();
				displayWindow.setCursorDirect(0, y);
				for(int col = 0; col <= WIDTH / 8 && x < WIDTH; col++, x += 8) {
					// Draw a tile
					int tileRow = (y + lcd.getSCY(x)) / 8;
					// For CGB priority mode 0
					int lowRow = (y + lcd.getSCY(x, 2)) & 7;
					// The two bitplanes may come from different rows when SCY changes mid-tile.
					// lowRow and highRow sample SCY at the points where each plane is fetched.
					int highRow = (y + lcd.getSCY(x, 4)) & 7;
					// Read attributes and tile number indices
					int mapAddr = lcd.getBGTileMapDisplayAddress(col) | ((tileRow & 0x1f) << 5);
					int attr = 0;
					if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
						attr = vram[0x2000 | mapAddr | ((col + (lcd.getSCX(x / 8) >> 3)) & 0x1f)];
					drawBGandWindowTile(vram[mapAddr | ((col + (lcd.getSCX(x / 8) >> 3)) & 0x1f)],
							attr, x, lowRow, highRow, dmgPalettes, false);
				}
			}
			
			// ---------- WINDOW ----------//
			
			// Draw window (if it was enabled at the beginning of line or while it was being drawn)
			if(layers[1] && lcd.getWindowEnabledWX() <= 166 && lcd.isWySatisfied()) {
				// Loop is used to draw multiple window segments (if applicable)
				int windowRow = lcd.getWindowLine() / 8;
				// WX is stored offset by 7, so WX = 7 means screen x = 0.
				int wx = lcd.getWindowEnabledWX() - 7;
				// With WX = 0 the window start depends on the fine scroll. For example, SCX low 3
				// moves it from -7 to -3, while SCX low 7 gives -6.
				if(wx == -7 && lcd.getSCXlow() > 0) {
					// Reduce offset into screen-relative coordinates
					if(lcd.getSCXlow() == 7)
						wx++;
					else
						wx += 7 - lcd.getSCXlow();
				}
				// Non-CGB may have window WX = 166
				int startCol = 0;
				// On a DMG, WX = 166 starts the window at x = 159. With SCX low 0 the first window
				// tile is skipped and drawing starts at column 1.
				if(!(lcd instanceof GBCLCDController) && lcd.getWindowEnabledWX() == 166) {
					if(lcd.getSCXlow() == 0) {
						// Start at second tile
						wx = 0;
						startCol = 1;
					} else {
						wx += (7 - lcd.getSCXlow());
					}
				}
				
				displayWindow.setCursorDirect(Math.max(0, wx), y);
				boolean windowDisplayEnabled = lcd.isWindowDisplayEnabled(wx);
				boolean displayed = false;
				boolean imaginaryWindow = false;
				// Handles partial segments and multiple ones
				for(int col = startCol; col <= WIDTH / 8 && wx < WIDTH; col++) {
					if(windowDisplayEnabled) {
						// When WX is written while the line is being drawn, the new segment is
						// preceded by one pixel of BG color 0. A value of 64 marks that pixel as
						// window color 0 in line.
						if(imaginaryWindow == false && wx >= 0 && wx == lcd.getWX(wx) - 7 && lcd.getWX(wx) != lcd.getWindowEnabledWX()) {
							// WX changed within the line: draw a single pixel of BG color 0 first
							int paletteIndex = dmgPalettes ? lcd.getRegBGP(wx) & 3 : 0;
							displayWindow.setColorDirect(wx, y, getColor(paletteIndex, 0, wx));
							// 64 is the window flag 0x40 with color 0, palette 0 and no priority
							// bit.
							line[wx] = 64;
							wx++;
						}
						// Don't treat next segment as imaginary (except for WX != windowEnabledWX)
						imaginaryWindow = false;
						
						// Draw a tile
						int mapAddr = lcd.getWindowTileMapDisplayAddress(col) | ((windowRow & 0x1f) << 5);
						// Read attributes and tile number indices
						int attr = 0;
						if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
							attr = vram[0x2000 | mapAddr | (col & 0x1f)];
						// The window uses its own line counter, not LY plus SCY, so both bitplanes
						// share one row.
						int row = lcd.getWindowLine() & 7;
						drawBGandWindowTile(vram[mapAddr | (col & 0x1f)], attr, wx, row, row, dmgPalettes, true);
						displayed = true;
						wx += 8;
						// Checks whether the window is still enabled at the start of the next
						// tile. This lets a mid-line disable end the segment.
						windowDisplayEnabled = lcd.isWindowDisplayEnabled(wx);

						// Check if another window segment exists
						if(!windowDisplayEnabled) {
							int nextWx = lcd.getWX(wx) - 7;
							// A WX at or left of the current position cannot start a new segment
							// on this line.
							if(nextWx <= wx)
								break;
							windowDisplayEnabled = lcd.isWindowDisplayEnabled(nextWx);
							if(windowDisplayEnabled) {
								// Fill gap between segments by drawing pixels from background
								for(int bgCol = wx / 8; bgCol <= WIDTH / 8 && wx < nextWx; bgCol++, wx += 8) {
									// Draw a tile
									int bgRowPos = y + lcd.getSCY(wx);
									// For CGB priority mode 0
									int lowRow = (y + lcd.getSCY(wx, 2)) & 7;
									int highRow = (y + lcd.getSCY(wx, 4)) & 7;
									// Read attributes and tile number indices
									int bgMapAddr = lcd.getBGTileMapDisplayAddress(bgCol) | (((bgRowPos / 8) & 0x1f) << 5);
									int bgAttr = 0;
									if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
										bgAttr = vram[0x2000 | bgMapAddr | ((bgCol + (lcd.getSCX(wx / 8) >> 3)) & 0x1f)];
									drawBGandWindowTile(vram[bgMapAddr | ((bgCol + (lcd.getSCX(wx / 8) >> 3)) & 0x1f)],
											bgAttr, wx, lowRow, highRow, dmgPalettes, false);
								}
								// Processing another segment, so increase window line counter
								displayed = false;
								// Each extra segment on a line advances the internal window line
								// counter, as if a new window line had started.
								lcd.incWindowLine();
								imaginaryWindow = true;
								wx = nextWx;
								displayWindow.setCursorDirect(Math.max(0, wx), y);
								// Restart at column 0 after the loop increment
								col = -1;
							}
						}
					}
				}
				// Increase window line counter if we displayed at least one tile
				if(displayed)
					lcd.incWindowLine();
				
				// DMG only: if the window is disabled and WX matches the fine scroll,
				// shift the line right by one pixel and insert a BG color 0 pixel
				if(!windowDisplayEnabled && (lcd.getWindowEnabledWX() & 7) == (7 - lcd.getSCXlow())
						&& !(lcd instanceof GBCLCDController)) {
					// Shifts screen pixels right one step from the right edge down to the window
					// start, overwriting the last pixel.
					for(x = WIDTH - 1; x >= 0 && x > lcd.getWindowEnabledWX() - 7; x--) {
						// Stretch pixel to the right
						displayWindow.setColorDirect(x, y, displayWindow.getColorDirect(x - 1, y));
					}
					if(x >= 0) {
						// Keeps the per-pixel source data shifted the same way as the screen
						// pixels, then inserts the BG color 0 marker at x.
						System.arraycopy(line, x, line, x + 1, line.length - (x + 1));
						line[x] = 64;
						int paletteIndex = dmgPalettes ? (lcd.getRegBGP(x) & 3) : 0;
						displayWindow.setColorDirect(x, y, getColor(paletteIndex, 0, x));		
					}
				}
			}

			// ---------- SPRITES ----------//
			
			// Draw sprites
			if(layers[2])
				drawSprites(y, dmgPalettes);			
		}
		
		// Publish the frame after the last line
		if(y == HEIGHT - 1 && !lcd.isFirstFrame()) {
			// The first frame after the LCD turns on is never published. Its lines are still drawn
			// and recorded.
			displayWindow.renderFrame(true);			
			
			// Copy SCY values for the end of the frame
			for(int i = 0; i < lastLineSCY.length; i++)
				lastLineSCY[i] = lcd.getSCY(i);
		}

		// Record current scroll position etc. for this line
		this.bgAndWindowDataAddress[y] = lcd.getBGandWindowDataAddress(0, 0);
		this.bgTilemapDisplayAddress[y] = lcd.getBGTileMapDisplayAddress(0);
		// Stores coarse SCX bits 3-7 combined with the fine scroll that the controller reports for
		// this line.
		hScrollValues[y] = lcd.getSCX(0) & 0xf8 | lcd.getSCXlow();
		vScrollValues[y] = lcd.getSCY(0);
		// Keep a snapshot of the CGB palettes and registers for this line
		if(lcd instanceof GBCLCDController) {
			// The per-line snapshots let viewers reproduce the palette state of each scanline,
			// e.g. the tilemap viewer for the row that line showed.
			System.arraycopy(cgbColors, 0, cachedCgbColors[y], 0, cgbColors.length);
			regBGP[y] = lcd.getRegBGP();
			regOBP0[y] = lcd.getRegOBP0();
			regOBP1[y] = lcd.getRegOBP1();
		}
	}
	
	/**
	 * Assigns a CPU-defined CGB color value to a color RAM entry.
	 * @param index - color index, 0 to 3
	 * @param paletteIndex - palette index, 0 to 15 ({@code 0} to {@code 7} for backgrounds, the rest for objects)
	 */
	public void updateColor(int index, int paletteIndex) {
		// Indices 0-7 are BG palettes. 8-15 are object palettes, masked with 7 to select OBP 0-7.
		// The cache index is palette * 4 + color, e.g. palette 9, color 2 gives 38.
		cgbColors[(paletteIndex << 2) | index] =
				calcCgbColor(index, paletteIndex >= ENTRIES_PER_PALETTE * 2 ?
						lcd.getOBP(paletteIndex & (ENTRIES_PER_PALETTE * 2 - 1)) :
						lcd.getBGP(0, paletteIndex));
	}
		
	/**
	 * Looks up a color that was set by {@link #updateColor(int, int)}.
	 * Note that the result depends on {@link #lcd}.
	 * 
	 * @param index - color index, 0 to 3
	 * @param paletteIndex - palette index, 0 to 15 ({@code 0} to {@code 7} for backgrounds, the rest for objects)
	 * @param x - screen x-coordinate for mixing sprite priority and palettes
	 * @return the color saved for the color with the indices
	 */
	private int getColor(int index, int paletteIndex, int x) {
		return getColor(index, paletteIndex, x, cgbColors);
	}
	
	/**
	 * Looks up a color that was set by {@link #updateColor(int, int)}.
	 * Note that the result depends on {@link #lcd}.
	 * 
	 * @param index - color index, 0 to 3
	 * @param paletteIndex - palette index, 0 to 15 ({@code 0} to {@code 7} for backgrounds, the rest for objects)
	 * @param x - screen x-coordinate for mixing sprite priority and palettes
	 * @param colors - platform colors for the CGB color RAM
	 * @return the color saved for the color with the indices
	 */
	private int getColor(int index, int paletteIndex, int x, int[] colors) {
		// Look up CGB palette entries
		if(lcd instanceof GBCLCDController)
			return colors[(paletteIndex << 2) | index];

		// Look up DMG palette entries
		long reg;
		// On DMG, palette 9 means OBP1, any other value of 8 or more means OBP0, and below 8 means
		// BGP. The register is read at screen column x to follow mid-line writes.
		if(paletteIndex >= ENTRIES_PER_PALETTE * 2)
			reg = (paletteIndex == ENTRIES_PER_PALETTE * 2 + 1) ? lcd.getRegOBP1(x) : lcd.getRegOBP0(x);
		else
			reg = lcd.getBGP(x, 0);
		// Each DMG palette register holds four 2-bit shades. Color index i selects bits 2i to
		// 2i+1, e.g. BGP 0xE4 maps index 1 to shade 1.
		return DMG_COLORS[((int) reg >> (index * 2)) & 3];
	}
	
	
	/**
	 * Calculates a CPU-defined 5-bit-per-channel BGR value into a platform-dependent RGB value.
	 * If {@link #CGB_COLOR_CORRECTION} is set, colors will be corrected.
	 * 
	 * @param index - color index, 0 to 3
	 * @param palette - the full palette as 64 bit value
	 */
	private static int calcCgbColor(int index, long palette) {
		// Each palette entry is 16 bits wide within the 64-bit palette, entry 0 in the low bits.
		// Within an entry, red is bits 0-4, green 5-9, blue 10-14.
		int rgb = (int) ((palette >> (index * 16)) & 0xffff);
		int r = rgb & 31;
		int g = (rgb >> 5) & 31;
		int b = (rgb >> 10) & 31;
		return DisplayWindow.toPlatformColor(
			calcCorrectedColor(r, g, b, 0), calcCorrectedColor(r, g, b, 1), calcCorrectedColor(r, g, b, 2));
	}
	
	/**
	 * Calculates a color with certain correction.
	 * See {@link #realColor(double)}.
	 * 
	 * @param r - first (!) color component
	 * @param g - second (!) color component
	 * @param b - third (!) color component
	 * @param channel - the channel that shall be calculated
	 * @return the calculated color value, 0 to 255
	 */
	private static int calcCorrectedColor(int r, int g, int b, int channel) {
		// A zero row sum turns correction off for that channel. The value is then scaled linearly,
		// e.g. 31 becomes 255 and 16 becomes 131.
		if(cgbColorCorrectionSums[channel] == 0) {
			if(channel == 0)
				return r * 255 / 31;
			else if(channel == 1)
				return g * 255 / 31;
			return b * 255 / 31;
		}
		
		int matrixOffset = channel * 3;
		// A weighted mix of the non-linear inputs, normalized by the row sum, stays within 0..30.
		// The channel is derived from its distance d to 30 as 255 - 255 * d² / 900, so 30 gives
		// 255 and 0 gives 0.
		double d = 30 - (realColor(r) * CGB_COLOR_CORRECTION[matrixOffset]
				+ realColor(g) * CGB_COLOR_CORRECTION[matrixOffset + 1]
				+ realColor(b) * CGB_COLOR_CORRECTION[matrixOffset + 2]) / cgbColorCorrectionSums[channel];
		return (int) (255 - d * d * 255 / 900);
	}

	/**
	 * Calculates a non-linear color amount.
	 * See {@link #calcCorrectedColor(int, int, int, int)}.
	 */
	private static double realColor(double c) {
		// Inputs 0 and 1 are halved, larger values are lowered by one, so the curve maps 31 to 30
		// and keeps the result within 0..30.
		return c > 1 ? c - 1 : c / 2.;
	}
	
	/**
	 * Draws a BG or window tile to the {@link #line}.
	 * 
	 * Note that this method modifies the tile cache {@link #tileData} for
	 * performance reasons.
	 * 
	 * @param tileNum - tile number from VRAM
	 * @param attr - attribute from CGB VRAM bank 1
	 * @param x - x position in {@code line}
	 * @param lowRow - line to draw from the tile for the first bitplane
	 * @param highRow - line to draw from the tile for the second bitplane
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 * @param windowTile - if {@code true}, the tile is assumed to be a window tile,
	 * otherwise a BG tile
	 */
	private void drawBGandWindowTile(int tileNum, int attr, int x, int lowRow, int highRow, boolean dmgPalettes, boolean windowTile) {
		final int priorityBit = (attr & 0x80) != 0 ? 1 : 0,
				paletteNum = attr & 7;
		// With signed tile addressing, tile numbers 0x00-0x7F map to 0x100-0x17F and 0x80-0xFF
		// stay at 0x80-0xFF. The address is queried for each plane because it can change between
		// plane fetches.
		final int tileLow = lcd.getBGandWindowDataAddress(x, 0) != 0 ? 0x80 + (tileNum ^ 0x80) : tileNum,
				tileHigh = lcd.getBGandWindowDataAddress(x, 2) != 0 ? 0x80 + (tileNum ^ 0x80) : tileNum;

		// PERMUTED_ATTRIBUTES << 9 places the bank in bit 9 and the flips in bits 10-11. After the
		// row shift by 3 these become bits 12, 13 and 14 of the cache index, matching updateTile.
		int baseIndex = (PERMUTED_ATTRIBUTES[attr] << 9) | tileLow;			
		int rowIndex = ((baseIndex & 0xfff) << 3) | lowRow;
		
		// Also draw on SCX pixels left to 0
		int pixelStart = 0;
		final int min = Math.min(8, WIDTH - x);
		
		// Draw from tiles cached data
		updateTile(rowIndex);
		int[] values = tileData[rowIndex];
		// Handle tiles starting left of the screen
		if(x < 0) {
			pixelStart = -x;
			x = 0;
		}
		
		// If the low row is different from the high row,
		// copy the second bitplane from the high row
		if(tileHigh != tileLow) {
			// Combines the low plane of tileLow with the high plane of tileHigh when the data
			// address changed between the two fetches.
			int otherIndex = ((((PERMUTED_ATTRIBUTES[attr] << 9) | tileHigh) & 0xfff) << 3) | highRow;
			int[] otherValues = tileData[otherIndex];
			updateTile(otherIndex);
			for(int k = 0; k < values.length; k++)
				values[k] = (otherValues[k] & 2) | (values[k] & 1);
			tileDirty[rowIndex] = true;
		} else if(highRow != lowRow) { // Same tile, different rows: Only update second bitplane
			int otherIndex = ((baseIndex & 0xfff) << 3) | highRow;
			int[] otherValues = tileData[otherIndex];
			updateTile(otherIndex);
			for(int k = 0; k < values.length; k++)
				values[k] = (otherValues[k] & 2) | (values[k] & 1);
			tileDirty[rowIndex] = true;
		}
		for(int p = pixelStart; p < min; p++, x++) {
			// With BG disabled the pixel is color 0. mixWithTileSelReset may replace the pixel
			// using the tile number bit for this column.
			int index = lcd.isBGDisplayEnabled(x) ? lcd.mixWithTileSelReset(x, (tileNum >> (p ^ 7)) & 1, values[p]) : 0;
			// Mark CGB priority in bit 15
			line[x] = (paletteNum << 10) | (priorityBit != 0 ? 0x8000 | index : index);
			if(windowTile)
				line[x] |= 0x40;
			if(dmgPalettes)
				index = lcd.getRegBGP(x) >> (index * 2) & 3;
			displayWindow.setNextColor(getColor(index, paletteNum, x));
		}
	}
	
	/**
	 * Draws a sprite tile to the {@link #line}.
	 * VRAM is only accessed if the tile cache is not up to date.
	 * 
	 * Note that this method modifies the tile cache {@link #tileData} for
	 * performance reasons.
	 * 
	 * @param oamIndex - linear OAM index of the sprite being drawn (for priority handling)
	 * @param tileNum - tile number from VRAM
	 * @param attr - sprite attribute from OAM
	 * @param x - x position in {@code line}
	 * @param tileY - screen Y coordinate of the top of the tile
	 * @param screenY - screen Y coordinate (scanline)
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 * @param objPriority - whether or not sprite priority is determined by sprite position
	 */
	private void drawSpriteTile(int oamIndex, int tileNum, int attr, int x, int tileY, int screenY,
			boolean dmgPalettes, boolean objPriority) {
		// Sprites taller than 8 pixels are drawn as two calls. Each call covers only the 8 rows of
		// its own tile.
		final int row = screenY - tileY;
		// Only draw if the tile covers the current scanline
		if(row < 0 || row >= 8)
			return;
		// Object palettes are numbered 8 and up. CGB uses attribute bits 0-2, DMG mode uses bit 4
		// to select OBP0 or OBP1.
		int paletteNum = 8 | (lcd instanceof GBCLCDController && !dmgPalettes ? (attr & 7) : (attr & 0x10) >> 4);
		final int bgPriority = (attr & 0x80) != 0 ? 1 : 0,
				objPal = (attr & 0x10) != 0 ? 1 : 0;
		final int rowIndex = (((PERMUTED_ATTRIBUTES[attr] << 9 | tileNum) & 0xfff) << 3) | row;
		
		int pixelStart = 0;
		final int min = Math.min(8, WIDTH - x);
		
		// Draw from tiles cached data
		updateTile(rowIndex);
		int[] values = tileData[rowIndex];
		// Handle sprites starting left of the screen
		if(x < 0) {
			pixelStart = -x;
			x = 0;
		}
		for(int p = pixelStart; p < min; p++, x++) {
			if(lcd.isOBJDisplayEnabled(x)) {
				int index = values[p];
				if(index > 0) {
					// 0 means transparent
					// Skip pixels where the BG/window already has priority
					if((line[x] & 0x4000) != 0)
						continue;
					// Another sprite is already drawn here: with x-based priority,
					// draw over it if this sprite has a smaller x coordinate
					if((line[x] & 0x80) != 0) {
						// With x-based priority a later sprite overrides an earlier one only if
						// its OAM X is strictly smaller. Ties keep the earlier sprite.
						if(objPriority && oam[(oamIndex << 2) | 1] < oam[((line[x] & 0x3f) << 2) | 1]) {
							if(dmgPalettes)
								index = ((objPal != 0 ? lcd.getRegOBP1(x) : lcd.getRegOBP0(x)) >> (index * 2)) & 3;
							displayWindow.setColorDirect(x, screenY, getColor(index, paletteNum, x));
							line[x] = paletteNum << 10 | index << 8 | 0x80 | oamIndex;
						}
					} else if(lcd.isBGPriorityOverride(x) || ((line[x] & 0x8000) == 0 && bgPriority == 0)
							|| (line[x] & 3) == 0) {
						if(dmgPalettes)
							index = (((objPal != 0 ? lcd.getRegOBP1(x) : lcd.getRegOBP0(x)) >> (index * 2)) & 3);
						displayWindow.setColorDirect(x, screenY, getColor(index, paletteNum, x));
						line[x] = paletteNum << 10 | index << 8 | 0x80 | oamIndex;
					} else {
						// BG/window has priority: Set priority marker bit
						line[x] |= 0x4000;
					}
				}
			}
		}
	}
	
	/**
	 * Draws the sprites of a scanline.
	 * 
	 * @param y - scanline Y coordinate
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 */
	private void drawSprites(int y, boolean dmgPalettes) {
		final int spriteCount = lcd.getSpriteCount();
		final boolean obJxBasedPriority = lcd.isOBJxBasedPriority();
		// The object size is read once per line and recorded for every buffered sprite, for the
		// viewers.
		final boolean tall = lcd.getOBJHeight(0) == 16;
		// Draw sprites according to their position in the sprite buffer
		for(int s = 0; s < spriteCount; s++) {
			final int spriteBufferIndex = lcd.getSpriteBufferIndex(s);
			final int spriteY = oam[spriteBufferIndex << 2],
					spriteX = oam[(spriteBufferIndex << 2) | 1];
			objHeight[spriteBufferIndex] = tall;
			objHeightSet[spriteBufferIndex] = true;
			// Don't draw sprites that are off-screen
			if(spriteX < WIDTH + 8) {
				final boolean tallFlag = lcd.getOBJHeight(spriteX) == 16;
				final int spriteTileNumber = lcd.getSpriteTileNumber(spriteBufferIndex, spriteX),
						spriteAttributes = lcd.getSpriteAttributes(spriteBufferIndex, spriteX);
				// Draw one or two tiles depending on sprite size
				if(tall) {
					// Big sprite (two stacked tiles)
					if((spriteAttributes&0x40)!=0) {
						// If y-flipped, draw lower tile first
						drawSpriteTile(spriteBufferIndex, spriteTileNumber&0xfe, spriteAttributes, spriteX - 8, spriteY - 8, y, dmgPalettes, obJxBasedPriority);
						// When the size changes mid-sprite, tallFlag decides whether the second
						// half uses the odd tile or repeats the even one.
						drawSpriteTile(spriteBufferIndex, tallFlag ? (spriteTileNumber | 1) : (spriteTileNumber&0xfe), spriteAttributes, spriteX - 8, spriteY - 16, y, dmgPalettes, obJxBasedPriority);
					} else {
						drawSpriteTile(spriteBufferIndex, spriteTileNumber&0xfe, spriteAttributes, spriteX - 8, spriteY - 16, y, dmgPalettes, obJxBasedPriority);
						drawSpriteTile(spriteBufferIndex, tallFlag ? (spriteTileNumber | 1) : (spriteTileNumber&0xfe), spriteAttributes, spriteX - 8, spriteY - 8, y, dmgPalettes, obJxBasedPriority);
					}
				} else {
					// Normal sprite (only one tile)
					drawSpriteTile(spriteBufferIndex, spriteTileNumber, spriteAttributes, spriteX - 8, spriteY - 16, y, dmgPalettes, obJxBasedPriority);
				}
			}
		}
				
		// Mark the sprite selected in the sprite viewer
		if(spriteToHighlight >= 0 && spriteCount > 0)
			highlightSprite(spriteToHighlight, false);
	}
	
	/**
	 * Marks the screen coordinates of a sprite in the current scanline.
	 * Color: {@link DisplayWindow#COLOR_LIGHT_GRAY}
	 * 
	 * @param index - sprite index to mark
	 * @param cursorOnly - if {@code true}, a selection cursor is placed in the
	 * necessary position rather than painting the sprite immediately
	 */
	private void highlightSprite(int index, boolean cursorOnly) {
		if(index < 0) {
			if(cursorOnly)
				displayWindow.eraseSelectionCursor();
			return;
		}
		// Sprite attributes in OAM
		final int spriteY = oam[index << 2], spriteX = oam[(index << 2) | 1];
		// Y = 0, Y ≥ 160, X = 0 or X ≥ 168 place the sprite entirely off-screen, so there is
		// nothing to highlight.
		if(spriteY == 0 || spriteY >= HEIGHT + 16 || spriteX == 0 || spriteX >= WIDTH + 8)
			return;
		
		if(cursorOnly) {
			displayWindow.setSelectionCursor(spriteX - 8, spriteY - 16, 8, lcd.getOBJHeight(0));
			return;
		} else {
			displayWindow.eraseSelectionCursor();
		}
		
		final boolean tallFlag = lcd.getOBJHeight(0) == 16;
		final int regLY = lcd.getRegLY();
		// Draw highlight marker if the sprite is on the current line
		if(tallFlag && regLY - (spriteY - 16) < 0 || regLY - (spriteY - 16) >= 16
				|| !tallFlag && (regLY - (spriteY - 16) < 0 || regLY - (spriteY - 16) >= 8))
			return;
		
		final int rowInSprite = regLY - (spriteY - 16), lastRow = tallFlag ? 15 : 7;
		if(rowInSprite >= 0 && rowInSprite <= lastRow) {
			// Mark outer boundary
			if(rowInSprite != 0 && rowInSprite != lastRow) {
				if(spriteX - 8 >= 0)
					displayWindow.setColor(spriteX - 8, regLY, DisplayWindow.COLOR_LIGHT_GRAY);
				if(spriteX - 8 + 8 - 1 >= 0 && spriteX - 8 + 8 - 1 < WIDTH)
					displayWindow.setColor(Math.max(0, spriteX - 8 + 8 - 1), regLY, DisplayWindow.COLOR_LIGHT_GRAY);
			} else {
				displayWindow.setColor(Math.max(0, spriteX - 8), regLY, Math.min(8, spriteX), DisplayWindow.COLOR_LIGHT_GRAY);
			}
		}
	}
	
	/**
	 * Initializes the viewer with a LCD controller.
	 * 
	 * @param lcd - the controller to set
	 */
	public void setLCD(GBLCDController lcd) {
		this.lcd = lcd;
		vram = lcd.getVRAM();
		oam = lcd.getOAM();
		displayWindow.init(WIDTH, HEIGHT);
		
		// CGB colors must be computed before the first line uses them. DMG never reads cgbColors.
		cgbColorsDirty = lcd instanceof GBCLCDController;
	}
	
	
	@Override
	public Dimension getPaletteDimension(ViewerWindow window) {
		// Native CGB shows 8 palette rows, DMG mode shows 2 rows (BGP on one, OBP0 and OBP1 on the
		// other).
		final int rows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		final int fontHeight = window.getFontHeight(),
				colX = window.getCharWidth('7') + 4;
		return new Dimension(colX + PALETTE_VIEWER_COLS * (ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES)
				+ PALETTE_VIEWER_SPACING_PALETTES) - PALETTE_VIEWER_SPACING_PALETTES,
				fontHeight + rows * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES));
	}

	@Override
	public boolean hideColorIndex() {
		return true;
	}

	@Override
	public void renderPalettes(ViewerWindow window) {
		if(lcd == null)
			return;
		
		final boolean dmgFlag = (lcd.getMode() & 4) != 0;
		final int rows = lcd instanceof GBCLCDController && !dmgFlag ? 8 : 2;
		final int fontHeight = window.getFontHeight(); 
		final int colX = window.getCharWidth('7') + 4;
		
		for(int pal = 0; pal < rows; pal++) {
			final int y = fontHeight + pal * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
			window.drawString(Integer.toString(pal), 2, y - fontHeight / 2 + 8);
			
			for(int palCol = 0; palCol < PALETTE_VIEWER_COLS; palCol++) {
				final boolean obp = palCol == PALETTE_VIEWER_COLS - 1; 
				// In DMG mode the BG column has only BGP at row 0. Lower BG cells stay empty.
				if(!obp && pal > 0 && !(lcd instanceof GBCLCDController && !dmgFlag))
					continue;
				// Column 1 adds 8, so entries map to palette indices 0-7 for BG and 8-15 for OBP.
				final int colorBase = (palCol << 3) | pal;
				final int x = colX + palCol * PALETTE_VIEWER_SPACING_PALETTES + palCol
						* (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES)
						* ENTRIES_PER_PALETTE;
				
				// Draw palette column description
				if(pal == 0) {
					final String s = obp ? "OBP" : "BGP";
					window.drawString(s, x + 34 - window.getStringWidth(s) / 2, 0);
				}
				
				// Regard DMG fallback for monochrome CGB
				for(int entry = 0; entry < ENTRIES_PER_PALETTE; entry++) {
					for(int k = 0; k < PALETTE_VIEWER_ENTRY_SIZE; k++) {
						final int colorIndex;
						// CGB in DMG mode maps color entries through the DMG registers before the
						// CGB lookup.
						if(lcd instanceof GBCLCDController && dmgFlag) {
							if(obp)
								colorIndex = (pal == 1 ? lcd.getRegOBP1()
										: lcd.getRegOBP0()) >> (entry * 2) & 3;
							else
								colorIndex = lcd.getRegBGP() >> (entry * 2) & 3;
						} else
							colorIndex = entry;
						window.setColor(x + entry * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES), y + k, PALETTE_VIEWER_ENTRY_SIZE, getColor(colorIndex, colorBase, 0));
					}
				}

			}
		}
	}
	
	/**
	 * The current color RAM as 16-bit BGR values (CGB) or color IDs (DMG).
	 * Index assignment depends on the type of GB.
	 * 
	 * @param index - index of the color
	 * @return the color
	 */
	@Override
	public int getColor(int index) {
		if(lcd instanceof GBCLCDController) {
			// In DMG mode the CGB exposes one BG palette, so OBP indices start at 4 instead of 32.
			int palettes = (lcd.getMode() & 4) == 0 ? 8 : 1;
			if(index < palettes * ENTRIES_PER_PALETTE)
				return (int) (lcd.getBGP(0, index / ENTRIES_PER_PALETTE) >> (index * 16) & 0xffff);
			index -= palettes * ENTRIES_PER_PALETTE;
			return (int) (lcd.getOBP(index / ENTRIES_PER_PALETTE) >> (index * 16) & 0xffff);
		}
		// Do the same, but for the monochrome palette
		if(index < 4)
			return ((int) lcd.getBGP(0, 0) >> (index * 2)) & 3;
		index -= 4;
		// DMG indices 4-7 are OBP0 and 8-11 are OBP1. Each 2-bit field holds a shade id.
		return ((int) lcd.getOBP(index / ENTRIES_PER_PALETTE) >> ((index & ENTRIES_PER_PALETTE - 1) * 2)) & 3;
	}
	
	/**
	 * The color palette as 5-bit-per-channel BGR values.
	 * Similar to {@link #getColor(int)}, but mapping the monochrome colors
	 * 0 to 3 to gray levels.
	 * The blue channel occupies the topmost bits.
	 * 
	 * @param index - color index
	 * @return the BGR color, or 0 if invalid index
	 */
	private int getBGR(int index) {
		if(lcd instanceof GBCLCDController)
			return getColor(index);
		// Map the monochrome color IDs to gray levels
		switch(getColor(index)) {
		// Shade ids map to equal-channel gray levels: 31, 20, 10, 0.
		case 0: return 31 | (31 << 5) | (31 << (5 + 5)); 
		case 1: return 20 | (20 << 5) | (20 << (5 + 5));	 
		case 2: return 10 | (10 << 5) | (10 << (5 + 5));
		case 3: return 0;	 
		default: return 0;
		}
	}
	
	@Override
	public int getBlue(int index) {
		return (getBGR(index) >> (5 + 5)) & 31;
	}
	@Override
	public int getGreen(int index) {
		return (getBGR(index) >> 5) & 31;
	}
	@Override
	public int getRed(int index) {
		return getBGR(index) & 31;
	}
	@Override
	public boolean isColorValid(int index) {
		if(index < 0)
			 return false;
		if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0) {
			// Native CGB has 64 valid indices (16 palettes of 4). Otherwise there are 12 (BGP,
			// OBP0, OBP1).
			if(index < 2 * 8 * ENTRIES_PER_PALETTE)
				return true;
		} else if(index < 3 * ENTRIES_PER_PALETTE)
			return true;
		return false;
	}


	@Override
	public int getColorAt(int x, int y, ViewerWindow window) {
		final int rows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		final int fontHeight = window.getFontHeight();
		x -= window.getCharWidth('7') + 4;
		final int row = (y - fontHeight) / (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES),
				col = x / (ENTRIES_PER_PALETTE * PALETTE_VIEWER_ENTRY_SIZE
						+ (ENTRIES_PER_PALETTE - 1) * PALETTE_VIEWER_SPACING_ENTRIES
						+ PALETTE_VIEWER_SPACING_PALETTES);
		int offset = x - col * (ENTRIES_PER_PALETTE * PALETTE_VIEWER_ENTRY_SIZE
				+ (ENTRIES_PER_PALETTE - 1) * PALETTE_VIEWER_SPACING_ENTRIES + PALETTE_VIEWER_SPACING_PALETTES);
		// For gaps between palettes, return invalid value
		if(offset < 0 || y < fontHeight
				|| offset >= ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES) - 1)
			return -1;
		// CGB columns hold 8 palettes each, so a BG entry in row 3 column 0 is index 12 plus
		// offset.
		if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
			return (col * rows + row) * ENTRIES_PER_PALETTE + offset / (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
		// In the DMG layout the cell at row 1 of the BG column is empty. Row 1 of the OBP column
		// maps to OBP1.
		if(row > col)
			return -1;
		return (col + row) * ENTRIES_PER_PALETTE + offset / (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
	}

	
	@Override
	public int getColorX(int index, ViewerWindow window) {
		final int rows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		final int colX = window.getCharWidth('7') + 4;
		if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
			return (index >= rows * ENTRIES_PER_PALETTE ? colX + ENTRIES_PER_PALETTE
					* (PALETTE_VIEWER_SPACING_ENTRIES + PALETTE_VIEWER_ENTRY_SIZE) + PALETTE_VIEWER_SPACING_PALETTES : colX)
					+ index % ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
		return (index >= ENTRIES_PER_PALETTE ? colX + ENTRIES_PER_PALETTE
				* (PALETTE_VIEWER_SPACING_ENTRIES + PALETTE_VIEWER_ENTRY_SIZE) + PALETTE_VIEWER_SPACING_PALETTES : colX)
				+ index % ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
	}

	@Override
	public int getColorY(int index, ViewerWindow window) {
		final int rows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		final int fontHeight = window.getFontHeight();
		return fontHeight + (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0
				? index % (ENTRIES_PER_PALETTE * rows) / ENTRIES_PER_PALETTE * (PALETTE_VIEWER_SPACING_ENTRIES + PALETTE_VIEWER_ENTRY_SIZE)
				: index >= 2 * ENTRIES_PER_PALETTE ? PALETTE_VIEWER_SPACING_ENTRIES + PALETTE_VIEWER_ENTRY_SIZE : 0);
	}

	@Override
	public int getColorEntrySize() {
		return PALETTE_VIEWER_ENTRY_SIZE;
	}
	
	@Override
	public int getBytesPerColor() {
		return lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 2 : 1;
	}
	
	
	@Override
	public Dimension getTilesetDimension(int layoutWidth, boolean newLines, boolean gaps) {
		final int banks = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 2 : 1;
		// 384 tiles per bank. A layout width of 16 gives 24 rows.
		final int rowsOfTiles = 384 / layoutWidth;
		// CGB banks are stacked vertically when the layout is wider than it is tall. Otherwise
		// they are placed side by side.
		final boolean vertical = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0
				&& rowsOfTiles < layoutWidth;
		final int tileW = gaps ? 9 : 8,
				tileH = gaps ? 9 : 8;
		return new Dimension((!vertical && banks > 1 ? tileW * layoutWidth * banks + 1 : tileW * layoutWidth) - (gaps ? 1 : 0),
				(vertical && banks > 1 ? (newLines ? (rowsOfTiles / 2)
						* banks * (gaps ? 17 : 16)
						: rowsOfTiles * banks * tileH) + 3
						: newLines ? (rowsOfTiles / 2) * (gaps ? 17 : 16)
						: rowsOfTiles * tileH) + 2 - (gaps ? 1 : 0));
	}
	
	@Override
	public int getTileWidth(boolean newLines) {
		return 8;
	}

	@Override
	public boolean isLayoutSupported(int layoutWidth) {
		final int banks = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 2 : 1;
		// The layout width must be a power of two that divides the tile count, e.g. 16 or 32.
		if(384 * banks % layoutWidth == 0 && (layoutWidth & (layoutWidth - 1)) == 0)
			return true;
		return false;
	}
	
	@Override
	public boolean is8x16supported() {
		return true;
	}
	
	@Override
	public int getTileAt(int x, int y, int layoutWidth, boolean newLines, boolean gaps) {
		final int tileW = gaps ? 9 : 8;
		final int tileH = newLines ? (gaps ? 17 : 16) : (gaps ? 9 : 8);
		// A one-pixel gap follows each block of 128 tiles. blockRow counts those gaps so they can
		// be removed from y.
		final int blockRow = y / tileH / (128 / layoutWidth),
				blockOffset = x / tileW / layoutWidth + blockRow / 3;
		y -= blockRow % 3;
		if(isTilesetVertical(layoutWidth))
			y -= blockOffset * 3;
		else
			x -= blockOffset;
		int tile = y / tileH * layoutWidth + (x / tileW % layoutWidth);
		if(newLines)
			tile *= 2;
		if(x >= layoutWidth * tileW)
			tile += 0x200; // Second VRAM bank
		else if(tile >= 384)
			tile += 128; // Leave out the free space after 383
		return tile;
	}
	
	@Override
	public boolean isTileValid(int tile) {
		// Valid indices are 0-383 and, on native CGB, 512-895.
		if(tile >= 0 && tile < (lcd instanceof GBCLCDController
				&& (lcd.getMode() & 4) == 0 ? 7 * 128 : 384)
				&& (tile < 384 || tile >= 512))
			return true;
		return false;
	}
	
	@Override
	public int getTileX(int tile, int layoutWidth, boolean newLines, boolean gaps) {
		final int tileW = gaps ? 9 : 8;
		if(tile >= 512) {
			tile -= 512;
			if(isTilesetVertical(layoutWidth))
				return ((newLines ? tile >> 1 : tile) % layoutWidth) * tileW;
			return layoutWidth * tileW + 1 + ((newLines ? tile >> 1 : tile) % layoutWidth) * tileW;
		}
		return ((newLines ? tile >> 1 : tile) % layoutWidth) * tileW;
	}
	
	@Override
	public int getTileY(int tile, int layoutWidth, boolean newLines, boolean gaps) {
		final int tileH = newLines ? (gaps ? 17 : 16) : (gaps ? 9 : 8);
		final int extra = tile >= 512 && isTilesetVertical(layoutWidth) ? 3 : 0;
		if(tile >= 512)
			tile -= !isTilesetVertical(layoutWidth) ? 512 : 128;
		// Adds one pixel for each 128-tile block above, plus the 3-pixel separator before the
		// stacked bank 1.
		return ((newLines ? tile >> 1 : tile) / layoutWidth) * tileH + tile % 384 / 128 + extra;
	}
	
	@Override
	public int getTileVRAMaddress(int tile) {
		return 16 * tile;
	}

	@Override
	public int getTilePixelColor(int tile, int row, int paletteIndex, ViewerCache cache) {
		if(tile < 0 || row < 0)
			return -1;
		// Maps bank 1 indices from 512 down to 384 so that guessed palettes and bank selection
		// line up.
		tile = tile >= 384 ? tile - 128 : tile;
		// Palette menu entries 0 and 1 are Auto and Gray, giving -2 and -1. On DMG, OBP0/OBP1 at
		// menu 3 and 4 become 8 and 9.
		paletteIndex -= 2;
		// CGB palette have been offset by one, monochrome palettes and auto palette by two
		if(!(lcd instanceof GBCLCDController) && paletteIndex > 0)
			paletteIndex += 7;
		final boolean dmgPalettes = (lcd.getMode() & 4) != 0;
		final int[] guessed = paletteIndex < 0 ? guessPalettes(dmgPalettes, cache) : null;
		final int palette = guessed != null ? guessed[tile] : paletteIndex;
		final int tileRow = row / 8,
				pixelInRow = row % 8,
				objFlag = palette >= 8 ? 1 : 0;
		// Sprite palette OBP1 or BGP
		final int attr = (dmgPalettes && (guessed != null && guessed[tile] == 8 + 1 || paletteIndex == 8 + 1)
				? 0x10 : 0) | (tile >= 384 ? 8 : 0);
		// Draw from tiles cached data
		final int rowIndex = (((PERMUTED_ATTRIBUTES[attr] << 9 | tile % 384) & 0xfff) << 3) | tileRow;
		int pixel = getTileData(rowIndex)[pixelInRow];
		// Return DMG color ID
		if(dmgPalettes) {
			if(objFlag != 0)
				pixel = ((attr & 0x10) != 0 ? lcd.getRegOBP1() : lcd.getRegOBP0()) >> (pixel * 2) & 3;
			else
				pixel = lcd.getRegBGP() >> (pixel * 2) & 3;
		}
		return 4 * palette + pixel;
	}

	@Override
	public int getTilePixelOffset(int row) {
		return row / 8 * 2;
	}

	@Override
	public String getTileCPUaddress(int tile) {
		return vramAddressToCPUaddress(getTileVRAMaddress(tile));
	}
	
	/**
	 * Returns a human-readable VRAM address.
	 * @param vramAddress - the VRAM address
	 * @return a hexadecimal representation consisting of the
	 * VRAM bank number and the CPU address. Both parts are two/four-digit hex values.
	 */
	private static String vramAddressToCPUaddress(int vramAddress) {
		int bank = vramAddress / 0x2000;
		return String.format("%02X:%04X", bank, 0x8000 | (vramAddress & 0x1fff));
	}
	
	private boolean isTilesetVertical(int layoutWidth) {
		final int rowsOfTiles = 384 / layoutWidth;
		return lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0
				&& rowsOfTiles < layoutWidth;
	}

	@Override
	public void renderTileset(ViewerWindow window, int paletteIndex, int layoutWidth,
			boolean newLines, boolean gaps, ViewerCache cache) {
		if(lcd == null)
			return;
		paletteIndex -= 2;
		// CGB palette have been offset by one, monochrome palettes and auto palette by two
		if(!(lcd instanceof GBCLCDController) && paletteIndex > 0)
			paletteIndex += 7;
		final boolean dmgPalettes = (lcd.getMode() & 4) != 0;

		final int[] guessed = paletteIndex == -2 ? guessPalettes(dmgPalettes, cache) : null;
		
		// Draw tileset to viewer
		final int tileW = gaps ? 9 : 8,
				tileH = gaps ? 9 : 8;
		for(int t = 0; t < 384; t++) {
			// Sprite palette OBP1 or BGP depending on paletteIndex
			int attr = (dmgPalettes && (guessed != null && guessed[t] == 8 + 1 || paletteIndex == 8 + 1) ? 0x10 : 0); 
			renderTile(window, t, attr, ((newLines ? t >> 1 : t) % layoutWidth) * tileW,
					(newLines ? ((t >> 1) / layoutWidth) * (gaps ? 17 : 16) + (t & 1) * 8 : t / layoutWidth * tileH) + t / 128,
					guessed != null ? guessed[t] : paletteIndex);
		}
		// Handle CGB bank 1 offset
		if(lcd instanceof GBCLCDController && !dmgPalettes) {
			final int rowsOfTiles = 384 / layoutWidth;
			final boolean vertical = lcd instanceof GBCLCDController && !dmgPalettes && rowsOfTiles < layoutWidth;
			for(int t = 0; t < 384; t++) {
				// Bank 1 tiles (attribute bit 3)
				renderTile(window, t, 8, (!vertical ? layoutWidth * tileW + 1 : 0)
						+ ((newLines ? t >> 1 : t) % layoutWidth) * tileW,
						(vertical ? (newLines ? (rowsOfTiles / 2) * (gaps ? 17 : 16) : rowsOfTiles * tileH) + 3 : 0)
								+ (newLines ? ((t >> 1) / layoutWidth) * (gaps ? 17 : 16) + (t & 1) * 8 : t / layoutWidth * tileH) + t / 128,
						guessed != null ? guessed[384 + t] : paletteIndex);
			}
		}
	}
	
	@Override
	public void renderTile(ViewerWindow window, int tile, int paletteIndex, boolean newLines, boolean gaps, ViewerCache cache) {
		if(lcd == null || !isTileValid(tile))
			return;
		paletteIndex -= 2;
		// CGB palette have been offset by one, monochrome palettes and auto palette by two
		if(!(lcd instanceof GBCLCDController) && paletteIndex > 0)
			paletteIndex += 7;
		final boolean dmgPalettes = (lcd.getMode() & 4) != 0;
		final int[] guessed = paletteIndex == -2 ? guessPalettes(dmgPalettes, cache) : null;
		// Sprite palette OBP1 or BGP depending on paletteIndex
		int tileIndex = tile >= 384 ? tile - 128 : tile;
		int attr = (dmgPalettes && (guessed != null && guessed[tileIndex] == 8 + 1 || paletteIndex == 8 + 1) ? 0x10 : 0);
		renderTile(window, newLines ? tile & ~1 : tile, attr, 0, 0, guessed != null ? guessed[tileIndex] : paletteIndex);
		// Render second part in 8x16 mode
		if(newLines)
			renderTile(window, tile | 1, attr, 0, 8, guessed != null ? guessed[tileIndex] : paletteIndex);
	}
	
	
	/**
	 * Guesses the most probable palette values from which each tile in VRAM is
	 * rendered, using the sprites in OAM and the BG tiles mapped on each line.
	 * 
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 * @param cache - cache providing the result array
	 * @return an array of 768 (CGB) or 384 elements, where each element is the
	 * palette number of the tile with the index of the element, or {@code -1}
	 */
	private int[] guessPalettes(boolean dmgPalettes, ViewerCache cache) {
		// The array has one entry per tile across both banks on native CGB, with bank 1 at offset
		// 384. Tiles never seen stay -1.
		final int[] guessedPalettes = cache.getGuessedPalettes(lcd instanceof GBCLCDController && !dmgPalettes ? 384 * 2 : 384);
		Arrays.fill(guessedPalettes, -1);
		// Guess palette for sprite tile
		for(int i = 0; i < 40; i++) {
			// OAM byte 2 is the tile number and byte 3 the attributes of sprite i.
			final int spriteTile = oam[(i << 2) | 2];
			final int spriteAttr = oam[(i << 2) | 3];
			final int palette = 8 + (lcd instanceof GBCLCDController && !dmgPalettes ? (spriteAttr & 7) : ((spriteAttr & 0x10) >> 4));
			final int bank = lcd instanceof GBCLCDController && !dmgPalettes ? (spriteAttr & 8) >> 3 : 0;
			// Set guessed palette number for two consecutive tiles if 8x16 sprite size
			if(objHeight[i]) {
				guessedPalettes[bank * 384 + (spriteTile & 0xfe)] = palette;
				guessedPalettes[bank * 384 + (spriteTile | 1)] = palette;
			} else
				guessedPalettes[bank * 384 + spriteTile] = palette;
		}
		// Guess palette for BG tiles
		for(int i = 0; i < HEIGHT; i++) {
			// Tilemap address without column-related bits
			final int mapAddr = bgTilemapDisplayAddress[i] | ((((i + vScrollValues[i]) & 0xff) / 8 & 0x1f) << 5);
			
			for(int n = 0, col = 0; n < 32; n++, col++) {
				final int attr = lcd instanceof GBCLCDController && !dmgPalettes ? vram[0x2000 | mapAddr | (col & 0x1f)] : 0;
				int tileNum = vram[mapAddr | (col & 0x1f)];
				if(bgAndWindowDataAddress[i] != 0)
					tileNum = 0x80 + (tileNum ^ 0x80);
				// BG guesses are assigned after sprites, so a tile used by both ends up with the
				// BG palette.
				guessedPalettes[(guessedPalettes.length > 384 ? (attr & 8) >> 3 : 0) * 384 + tileNum] = attr & 7;
			}
		}
		return guessedPalettes;
	}
	
	/**
	 * Draws a 8x8 tile from the cached tile data.
	 * 
	 * @param window - the viewer on which the tile shall be drawn
	 * @param tile - tile index to draw
	 * @param attr - attributes
	 * @param x - x position on the viewer
	 * @param y - y position on the viewer
	 * @param paletteIndex - color palette number, or {@code -2} to use the palette from {@code attr}
	 */
	private void renderTile(ViewerWindow window, int tile, int attr, int x, int y, int paletteIndex) {
		if(paletteIndex == -2)
			paletteIndex = attr & 7;
		// Viewers without a scanline use the CGB colors recorded for line 0.
		renderTile(window, tile, attr, x, y, paletteIndex, paletteIndex >= 8,
				(lcd.getMode() & 4) != 0, cachedCgbColors[0]);
	}

	/**
	 * Draws a 8x8 tile from the cached tile data with the viewer's background color.
	 * 
	 * @param window - the viewer on which the tile shall be drawn
	 * @param tile - tile index to draw
	 * @param attr - attributes
	 * @param x - x position on the viewer
	 * @param y - y position on the viewer
	 * @param paletteIndex - color palette number
	 * @param objPalette - if the tile is a sprite, drawing color 0 as background
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 * @param colors - platform colors for the CGB color RAM
	 */
	private void renderTile(ViewerWindow window, int tile, int attr, int x, int y, int paletteIndex,
			boolean objPalette, boolean dmgPalettes, int[] colors) {
		renderTile(window, tile, attr, x, y, 0, paletteIndex, window.getBackgroundRGB(), objPalette, dmgPalettes, colors);
	}

	/**
	 * Draws a 8x8 tile from the cached tile data.
	 * 
	 * @param window - the viewer on which the tile shall be drawn
	 * @param tile - tile index to draw
	 * @param attr - attributes
	 * @param x - x position on the viewer
	 * @param y - y position on the viewer
	 * @param lineStart - scanline of the first tile row, for the recorded DMG registers
	 * @param paletteIndex - color palette number
	 * @param bgRGB - color for transparent pixels of sprites
	 * @param objPalette - if the tile is a sprite, drawing color 0 as {@code bgRGB}
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 * @param colors - platform colors for the CGB color RAM
	 */
	private void renderTile(ViewerWindow window, int tile, int attr, int x, int y, int lineStart, int paletteIndex,
			int bgRGB, boolean objPalette, boolean dmgPalettes, int[] colors) {
		// Bits 3 to 0 are not used in DMG mode
		if(dmgPalettes || !(lcd instanceof GBCLCDController))
			attr &= ~0xf;

		for(int r = 0; r < 8; r++)
			renderTileLine(window, tile, attr, x, y + r, Math.min(HEIGHT - 1, Math.max(0, lineStart + r)),
					r, paletteIndex, bgRGB, objPalette, dmgPalettes, colors);
	}
	
	/**
	 * Draws a row of a 8x8 tile from the cached tile data.
	 * 
	 * @param window - the viewer on which the tile shall be drawn
	 * @param tile - tile index to draw
	 * @param attr - attributes
	 * @param x - x position on the viewer
	 * @param y - y position on the viewer
	 * @param lineIndex - scanline whose recorded DMG registers are used
	 * @param row - row within the tile
	 * @param paletteIndex - color palette number, or a negative value for gray
	 * @param bgRGB - color for transparent pixels of sprites
	 * @param objPalette - if the tile is a sprite, drawing color 0 as {@code bgRGB}
	 * @param dmgPalettes - whether or not DMG palettes shall be used
	 * @param colors - platform colors for the CGB color RAM
	 */
	private void renderTileLine(ViewerWindow window, int tile, int attr, int x, int y, int lineIndex,
			int row, int paletteIndex, int bgRGB, boolean objPalette, boolean dmgPalettes, int[] colors) {
		// Bits 3 to 0 are not used on a DMG
		if(!(lcd instanceof GBCLCDController))
			attr &= ~0xf;
		final int rowIndex = (((PERMUTED_ATTRIBUTES[attr] << 9 | tile) & 0xfff) << 3) | row;
		
		window.setCursor(x, y);
		// Draw from tiles cached data
		final int[] values = getTileData(rowIndex);
		for(int p = 0; p < values.length; p++) {
			// Sprite color 0 is transparent and shown in the viewer background color.
			if(objPalette && values[p] <= 0)
				window.setNextColor(bgRGB);
			else {
				int pixel = values[p];
				// Return DMG color ID
				if(dmgPalettes && paletteIndex >= 0) {
					if(objPalette)
						pixel = ((attr & 0x10) != 0 ? regOBP1[lineIndex]
								: regOBP0[lineIndex]) >> (pixel * 2) & 3;
					else
						pixel = regBGP[lineIndex] >> (pixel * 2) & 3;
				}
				window.setNextColor(paletteIndex >= 0 ? getColor(pixel, paletteIndex, 0, colors) : COLORS_GRAY[pixel]);
			}
		}
	}
	
	@Override
	public String[] getPaletteNames() {
		return lcd instanceof GBCLCDController ? GBC_PALETTE_NAMES
				: GB_PALETTE_NAMES;
	}
	
	
	@Override
	public Dimension getTilemapDimension(boolean gaps) {
		return new Dimension(gaps ? 31 * 9 + 8 : 32 * 8, gaps ? 31 * 9 + 8 : 32 * 8);
	}
	
	@Override
	public String[] getBaseAddressNames() {
		return BASE_ADDRESS_NAMES;
	}
	
	@Override
	public String[] getTileBaseAddressNames() {
		return TILE_BASE_ADDRESS_NAMES;
	}
	
	@Override
	public void renderTilemap(ViewerWindow window, int baseIndex, int tileBaseIndex, boolean gaps, boolean colored,
			ViewerCache cache) {
		if(lcd == null)
			return;
		baseIndex--;
		tileBaseIndex--;

		// Draw background
		final int[][] tilemapAddresses = cache.getTilemapAddresses(3, 256);
		final int[] baseAddrs = tilemapAddresses[0];
		final int[] tileBaseAddrs = tilemapAddresses[1];
		final boolean dmgPalettes = (lcd.getMode() & 4) != 0;
		// Find out used base addresses for each tile line
		collectBaseAddressValues(baseAddrs, tileBaseAddrs);
		// Set up array to map tilemap lines to scanline numbers
		final int[] lineForY = tilemapAddresses[2];
		for(int i = 0; i < HEIGHT; i++)
			lineForY[(i + vScrollValues[i]) & 0xff] = i;
		
		final int tileStep = gaps ? 9 : 8;
		
		for(int i = 0; i < 256; i++) {
			// The base index from the menu is Auto (-1 after the decrement) or a fixed
			// 0x1800/0x1C00 map.
			final int mapAddr = (baseIndex < 0 ? baseAddrs[i] : 0x1800 + baseIndex * 0x400) | (((i / 8) & 0x1f) << 5);
			int xPos = 0;
			int attr = 0, colAttr = 0;
			// Tile data base for this line
			int tileBase = tileBaseIndex < 0 ? tileBaseAddrs[i] : tileBaseIndex;
			for(int col = 0; col < 32; col++, xPos += tileStep, colAttr++) {
				attr = lcd instanceof GBCLCDController && !dmgPalettes ? vram[0x2000 | mapAddr | (colAttr & 0x1f)] : 0;
				int tileNum = vram[mapAddr | (colAttr & 0x1f)];
				if(tileBase != 0)
					tileNum = 0x80 + (tileNum ^ 0x80);
				renderTileLine(window, tileNum, attr, xPos, gaps ? i + (i / 8) : i, lineForY[i], i & 7,
						colored ? attr & 7 : -1, 0, false, dmgPalettes, cachedCgbColors[lineForY[i]]);
			}
		}

		// Draw white pixels at edges of the scroll regions per line
		for(int i = 0; i < HEIGHT; i++) {
			final int scrollY = i + vScrollValues[i],
					scrollX = hScrollValues[i];
			final int wrapX = (scrollX + WIDTH) & 0xff;
			// XOR marks the left and right scroll edges of each line, so the marks stay visible on
			// any color.
			if(scrollX > 0)
				window.xorColor(toTilemapCoord(scrollX - 1, gaps), toTilemapCoord(scrollY & 0xff, gaps), DisplayWindow.COLOR_WHITE);
			if(wrapX > 0)
				window.xorColor(toTilemapCoord(wrapX, gaps), toTilemapCoord(scrollY & 0xff, gaps), DisplayWindow.COLOR_WHITE);
		}	
		// Draw white pixels at edges of initial and final SCY values
		for(int i = 0; i < WIDTH; i++) {
			if(firstLineSCY[i] > 0)
				window.xorColor(toTilemapCoord((hScrollValues[0] + i) & 0xff, gaps),
						toTilemapCoord((firstLineSCY[i] - 1) & 0xff, gaps), DisplayWindow.COLOR_WHITE);
			// The bottom edge lies 144 rows below the final SCY, wrapping at 256.
			window.xorColor(toTilemapCoord((hScrollValues[HEIGHT - 1] + i) & 0xff, gaps),
					toTilemapCoord((lastLineSCY[i] + 144) & 0xff, gaps), DisplayWindow.COLOR_WHITE);
		}
	}
	
	private static int toTilemapCoord(int p, boolean grid) {
		return grid ? p + p / 8 : p;
	}
	
	@Override
	public boolean isDisplayOn(int baseIndex) {
		return lcd.isLCDDisplayEnabled();
	}
	
	/**
	 * Calculates the active base addresses for the tilemap and the tileset
	 * depending on the actual scroll positions.
	 * 
	 * @param baseAddrs - an array of at least 256 elements in which the
	 * calculated tilemap base addresses are stored
	 * @param tileBaseAddrs - an array of at least 256 elements in which the
	 * calculated tile base addresses are stored
	 */
	private void collectBaseAddressValues(int[] baseAddrs, int[] tileBaseAddrs) {
		// Find the base addresses in the array of scan lines
		Arrays.fill(tileBaseAddrs, -1);
		for(int i = 0; i < HEIGHT; i++) {
			baseAddrs[(i + vScrollValues[i]) & 0xff] = bgTilemapDisplayAddress[i];
			tileBaseAddrs[(i + vScrollValues[i]) & 0xff] = bgAndWindowDataAddress[i];
		}
		// Fill unassigned lines from above base addresses, and if not
		// available either, fill from below
		if(baseAddrs[0] == 0 && baseAddrs[baseAddrs.length - 1] == 0)
			baseAddrs[0] = 0x1800;
		// Fills the gaps forward first, then backward for rows before the first recorded one.
		for(int i = 1; i < baseAddrs.length; i++) {
			if(baseAddrs[i] == 0)
				baseAddrs[i] = baseAddrs[i - 1];
			if(tileBaseAddrs[i] < 0)
				tileBaseAddrs[i] = tileBaseAddrs[i - 1];
		}
		for(int i = baseAddrs.length - 2; i >= 0; i--) {
			if(baseAddrs[i] == 0)
				baseAddrs[i] = baseAddrs[i + 1];
			if(tileBaseAddrs[i] < 0)
				tileBaseAddrs[i] = tileBaseAddrs[i + 1];
		}
	}

	/**
	 * Finds the scanline that first uses a given tilemap line.
	 * 
	 * @param index - tilemap entry index
	 * @return line the tilemap row starts, or {@code -1} if not found
	 */
	private int getYforTilemapIndex(int index) {
		for(int y = 0; y < HEIGHT; y++) {
			if(((y + vScrollValues[y]) & 0xff) / 8 == index / 32)
				return y;
		}
		return -1;
	}
	
	@Override
	public int getHorizontalScroll(int index) {
		final int yforTilemapIndex = getYforTilemapIndex(index);
		if(yforTilemapIndex >= 0)
			return hScrollValues[yforTilemapIndex];
		return lcd.getSCX(0);
	}
	
	@Override
	public int getVerticalScroll() {
		return lcd.getRegSCY();
	}
	
	@Override
	public int[] getTilemapData(int baseIndex, int[] out, ViewerCache cache) {
		baseIndex--;
		int[] result = out != null && out.length == 32 * 32 ? out : new int[32 * 32];
		// Copy tilemap addresses
		final int[][] tilemapAddresses = cache.getTilemapAddresses(3, 256);
		final int[] baseAddrs = tilemapAddresses[0];
		collectBaseAddressValues(baseAddrs, tilemapAddresses[1]);
		// Get tile numbers from mapped addresses
		final boolean gbc = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0;
		// CGB: Include the attributes in the upper byte
		if(gbc)
			for(int r = 0; r < 32; r++) {
				// Each map row is 32 bytes. The base address is taken from the first pixel row of
				// tile row r.
				int rowAddr = (baseIndex < 0 ? baseAddrs[r * 8] : 0x1800 + baseIndex * 0x400) + r * 32;
				for(int c = 0; c < 32; c++) {
					int addr = rowAddr | (c & 0x1f);
					result[r * 32 + c] = vram[0x2000 | addr] << 8 | vram[addr];
				}
			}
		else
			for(int r = 0; r < 32; r++) {
				int rowAddr = (baseIndex < 0 ? baseAddrs[r * 8] : 0x1800 + baseIndex * 0x400) + r * 32;
				for(int c = 0; c < 32; c++) {
					result[r * 32 + c] = vram[rowAddr | (c & 0x1f)];
				}
			}
		return result;
	}
	
	
	@Override
	public String getModeName(int timestamp) {
		if(!lcd.isLCDDisplayEnabled())
			return null;
		final int prevTimestamp = prevModeNameTimestamp;
		// A mode name is only returned on two consecutive calls with an unchanged timestamp, i.e.
		// while emulation is paused.
		prevModeNameTimestamp = getTimestamp();
		if(prevTimestamp != prevModeNameTimestamp)
			return null;
		final int mode = lcd.getRegSTAT() & 3;
		final int calcDotsInModeLeft = lcd.calcDotsInModeLeft();
		final int regLY = lcd.getRegLY();
		final String s;
		switch(mode) {
			case 0: s = "0 (HBlank)"; break;
			case 1: s = "1 (VBlank)"; break;
			case 2: s = "2 (OAM Scan)"; break;
			default: s = "3 (Rendering)";
		}
		return "Line " + padTo4chars(regLY) + " | " + padTo4chars(calcDotsInModeLeft) + " dots left in mode " + s;
	}
	
	@Override
	public boolean isModeNameDependsOnIndex() {
		return false;
	}
	
	/**
	 * Pads a number below 10000 by leading whitespace.
	 * @param v - integer to convert to a 4-char string
	 */
	private static String padTo4chars(int v) {
		return v < 10 ? "   " + v : v < 100 ? "  " + v : v < 1000 ? " " + v : Integer.toString(v);
	}
	
	@Override
	public int getVRAMAddressOfTilemapEntry(int entry, int baseIndex, ViewerCache cache) {
		baseIndex--;
		final int[][] tilemapAddresses = cache.getTilemapAddresses(3, 256);
		final int[] baseAddrs = tilemapAddresses[0];
		collectBaseAddressValues(baseAddrs, tilemapAddresses[1]);
		return (baseIndex < 0 ? baseAddrs[(entry / 32) * 8] : 0x1800 + baseIndex * 0x400) + entry;		
	}
	
	@Override
	public int getVRAMAddressOfTilemapEntryAttributes(int entry, int baseIndex, ViewerCache cache) {
		baseIndex--;
		if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
			return 0x2000 | getVRAMAddressOfTilemapEntry(entry, baseIndex + 1, cache);
		return vram.length;
	}

	@Override
	public String getCPUAddressOfTilemapEntry(int entry, int baseIndex, ViewerCache cache) {
		return vramAddressToCPUaddress(getVRAMAddressOfTilemapEntry(entry, baseIndex, cache));
	}

	@Override
	public String getTilemapEntryAttributes(int entry, int[] map) {
		if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
			return String.format("$%02X", map[entry] >> 8) + " (hflip: "
					+ isAttributeHflip(map[entry] >> 8)
					+ " | vflip: " + isAttributeVflip(map[entry] >> 8)
					+ " | palette: BGP" + getPaletteFromAttributes(map[entry] >> 8)
					+ " | priority: " + isAttributePriority(map[entry] >> 8) + ")";
		return "None";
	}
	
	@Override
	public boolean hasTilemapAttributes() {
		return lcd instanceof GBCLCDController;
	}
	
	/**
	 * Determines if a tilemap entry (or sprite) attribute flags a horizontal flip.
	 * @param attr - attribute byte from OAM or VRAM bank 1
	 * @return {@code true} if in horizontal flip
	 */
	private static boolean isAttributeHflip(int attr) {
		return (attr & 0x20) != 0;
	}
	
	/**
	 * Determines if a tilemap entry (or sprite) attribute flags a vertical flip.
	 * @param attr - attribute byte from OAM or VRAM bank 1
	 * @return {@code true} if in vertical flip
	 */
	private static boolean isAttributeVflip(int attr) {
		return (attr & 0x40) != 0;
	}
	
	private int getPaletteFromAttributes(int attr) {
		if(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)
			return attr & 0x07;
		return (attr & 0x10) >> 4;
	}
	
	private static boolean isAttributePriority(int attr) {
		return (attr & 0x80) != 0;
	}
	
	@Override
	public int getTilemapTileWidth(boolean gaps) {
		return gaps ? 9 : 8;
	}
	
	@Override
	public int getTilemapTileHeight(boolean gaps) {
		return gaps ? 9 : 8;
	}

	@Override
	public int getTilemapEntryTile(int entry, int[] map, ViewerCache cache) {
		if(map == null || entry >= map.length)
			return -1;
		// Copy tilemap addresses
		final int[][] tilemapAddresses = cache.getTilemapAddresses(3, 256);
		final int[] baseAddrs = tilemapAddresses[0];
		final int[] tileBaseAddrs = tilemapAddresses[1];
		collectBaseAddressValues(baseAddrs, tileBaseAddrs);
		int tileNum = map[entry] & 0xff;
		if(tileBaseAddrs[entry / 32 * 8] != 0)
			tileNum = 0x80 + (tileNum ^ 0x80);
		// Attribute bit 3 in the upper byte (0x800) selects bank 1, which is numbered from 512 in
		// the tile viewer.
		return ((map[entry] & 0x800) >> 11) * 512 + tileNum;
	}
	

	@Override
	public int getAddressOfSpriteVpos(int index) {
		return index * 4;
	}
	@Override
	public int getAddressOfSpriteHpos(int index) {
		return getAddressOfSpriteVpos(index) + 1;
	}
	@Override
	public int getAddressOfSpriteTile(int index) {
		return getAddressOfSpriteHpos(index) + 1;
	}
	@Override
	public int getAddressOfSpriteAttributes(int index) {
		return getAddressOfSpriteTile(index) + 1;
	}
	@Override
	public String getCPUAddressOfSprite(int index) {
		return Integer.toHexString(0xfe00 | getAddressOfSpriteVpos(index)).toUpperCase();
	}
	@Override
	public boolean hasSpriteAttributes() {
		return true;
	}
	
	
	@Override
	public String getNameOfSpriteLocation() {
		return "OAM";
	}
	
	@Override
	public int getSpriteTile(int index, int[][] sprites) {
		// Apply VRAM bank offset
		return ((sprites[index][3] & 0x8) >> 3) * 512 + sprites[index][2];
	}

	@Override
	public String getSpriteAttributes(int index) {
		final int attr = oam[getAddressOfSpriteAttributes(index)];
		return String.format("$%02X", attr) + " (hflip: "
				+ isAttributeHflip(attr)
				+ " | vflip: " + isAttributeVflip(attr)
				+ " | palette: OBP" + getPaletteFromAttributes(attr)
				+ " | priority: " + isAttributePriority(attr) + ")";
	}
	
	@Override
	public int getSpriteWidth(int index) {
		return 8;
	}
	
	@Override
	public int getSpriteHeight(int index) {
		// Heights are recorded while rendering the frame
		if(index >= 0 && index < objHeight.length)
			return objHeight[index] ? 16 : 8;
		return 0;
	}

	@Override
	public Dimension getSpritesDimension(boolean gaps) {
		return new Dimension(gaps ? 89 : 80, gaps ? 67 : 64);
	}

	@Override
	public void renderSprites(ViewerWindow window, boolean gaps) {
		renderSprites(window, false, 0, gaps);
	}
	
	@Override
	public void renderSprites(ViewerWindow window, int rgbColor0, boolean gaps) {
		renderSprites(window, true, rgbColor0, gaps);
	}

	
	private void renderSprites(ViewerWindow window, boolean customColor0, int rgbColor0, boolean gaps) {
		if(lcd == null)
			return;
		
		// Default to the color 0 of the first object palette
		if(!customColor0)
			rgbColor0 = getColor(0, 8, 0, cachedCgbColors[0]);
		
		final boolean dmgPalettes = (lcd.getMode() & 4) != 0;
		int paletteIndex;
		int[] colors;
		for(int i = 0; i < 40; i++) {
			final int spriteY = oam[i << 2];
			final int spriteTile = oam[(i << 2) | 2];
			final int spriteAttr = oam[(i << 2) | 3];
			// Draw into the layout cell of the sprite
			final int screenY = spriteY - 16;
			final int tileW = gaps ? 9 : 8,
					tileH = gaps ? 16 + 1 : 16;
			if(lcd instanceof GBCLCDController) {
				// CGB sprites use the palette snapshot of the line where the sprite starts,
				// clamped to 0..143.
				colors = cachedCgbColors[Math.min(HEIGHT - 1, Math.max(0, screenY))];
				paletteIndex = 8 | (dmgPalettes ? (spriteAttr & 0x10) >> 4 : spriteAttr & 7);
			} else {
				paletteIndex = 8 | (spriteAttr & 0x10) >> 4;
				colors = null;
			}
			
			if(!objHeight[i]) {
				renderTile(window, spriteTile, spriteAttr, (i % 10) * tileW, (i / 10) * tileH,
						screenY, paletteIndex, rgbColor0, true, dmgPalettes, colors);
				// Fill rest of cell with a color
				for(int k = 0; k < 1 * 8; k++)
				{
					window.setColor(i % 10 * tileW, (i / 10) * tileH + 8 + k, 8, rgbColor0);
				}
			} else if((spriteAttr & 0x40) != 0) {
				renderTile(window, spriteTile & 0xfe, spriteAttr, (i % 10) * tileW, (i / 10) * tileH + 8,
						screenY, paletteIndex, rgbColor0, true, dmgPalettes, colors);
				renderTile(window, spriteTile | 1, spriteAttr, (i % 10) * tileW, (i / 10) * tileH,
						screenY, paletteIndex, rgbColor0, true, dmgPalettes, colors);
			} else {
				renderTile(window, spriteTile & 0xfe, spriteAttr, (i % 10) * tileW, (i / 10) * tileH,
						screenY, paletteIndex, rgbColor0, true, dmgPalettes, colors);
				renderTile(window, spriteTile | 1, spriteAttr, i % 10 * tileW, i / 10 * tileH + 8,
						screenY, paletteIndex, rgbColor0, true, dmgPalettes, colors);
			}
			// Mark out of screen area in red
			if(spriteY == 0 || spriteY >= HEIGHT + 16)
				window.drawLine(i % 10 * tileW, i / 10 * tileH, i % 10 * tileW + 7,
					i / 10 * tileH + 15, Color.RED);
		}
	}

	@Override
	public boolean isWideSprites() {
		return false;
	}
	
	
	@Override
	public int[][] getSpriteData(int[][] sprites) {
		// Gather sprite data
		if(sprites == null || sprites.length != 40 || sprites[0].length != 4)
			sprites = new int[40][4];
		for(int i = 0; i < 40; i++) {
			int v0 = oam[i << 2],
					v1 = oam[(i << 2) | 1],
					v2 = oam[(i << 2) | 2],
					v3 = oam[(i << 2) | 3];
			sprites[i][0] = v0;
			sprites[i][1] = v1;
			sprites[i][2] = v2;
			sprites[i][3] = v3;
		}
		return sprites;
	}
	
	@Override
	public void setSpriteToHighlight(int index) {
		spriteToHighlight = index;
		highlightSprite(index, true);
	}

	
	@Override
	public int getTimestamp() {
		// Packs the frame in bits 24 and up, LY in bits 16-23 and the dot in the low bits. With
		// the LCD off, cycles since the last frame are used instead.
		return getFrame() << 24 | (lcd.isLCDDisplayEnabled() ? lcd.getRegLY() << 16 | lcd.calcCurrentDot()
						: lcd.getCyclesSinceLastFrame());
	}
	
	@Override
	public int getFrame() {
		return displayWindow.getFrameNumber();
	}
	
	
	
	@Override
	public void getPixels(int[] pixels) {
		if(lcd == null)
			return;
		
		// Initial part
		int t = 0;
		Arrays.fill(pixels, 0, 80, 0xffe28c);
		// 456 dots per line: 80 for the OAM scan, then 376 for rendering and HBlank.
		final int rightPad = getDotsPerLine() - 80;
		
		// Display area
		for(int y = 0; y < HEIGHT; y++) {
			// Copies the 80 OAM scan pixels prepared at the start into each line.
			System.arraycopy(pixels, 0, pixels, y * getDotsPerLine(), 80);
			t += 80;
			int mode3cycles = lcd.getMode3cycles(y);
			for(int x = 0; x < rightPad; x++) {
				if(x < mode3cycles) {
					// The top bit of toScreenDot is masked off. Values of 160 or more are delay
					// dots, shown gray.
					int screenX = lcd.toScreenDot(y, x) & 0x7fff_ffff;
					pixels[t++] = screenX < WIDTH ? displayWindow.getColorDirect(screenX, y) : 0x888888;
				}
				else // Mode 0
					pixels[t++] = 0xe3f3dd;
			}
		}
		
		// Final part
		Arrays.fill(pixels, HEIGHT * getDotsPerLine(), pixels.length, 0xbfffff);
	}

	@Override
	public String getMode(int y, int t) {
		if(y >= HEIGHT)
			return "<font bgcolor=#bfffff>1 (VBlank)</font>";
		if(t < 80)
			return "<font bgcolor=#ffe28c>2 (OAM Scan)</font>";
		t -= 80;
		if(t < lcd.getMode3cycles(y)) {
			return (lcd.toScreenDot(y, t) & 0x7fff_ffff) < WIDTH ? "3 (Rendering)"
					: "<font bgcolor=#888888>3 (Delayed)</font>";
		}
		return "<font bgcolor=#e3f3dd>0 (HBlank)</font>";
	}

	@Override
	public String getPixelDescription(int y, int t) {
		t -= 80;
		if(t < 0 || y >= lines.length)
			return null;
		final int screenX = lcd.toScreenDot(y, t) & 0x7fff_ffff;
		if(screenX >= WIDTH)
			return null;
		final int v = lines[y][screenX];
		// Decodes the bitfield described in renderLine: sprite flag first, then window, otherwise
		// background.
		if((v & 0x80) != 0)
			return "OBP" + (v >> 10 & 7) + ":" + (v >> 8 & 3) + " (Sprite "
					+ (v & 0x3f) + ")";
		if((v & 0x40) != 0)
			return "BGP" + (v >> 10 & 7) + ":" + (v & 0x3f) + " ("
					+ ((v & 0x8000) != 0 ? "Priority " : "") + "Window)";
		return "BGP" + (v >> 10 & 7) + ":" + (v & 0x3f) + " ("
				+ ((v & 0x8000) != 0 ? "Priority " : "") + "Background)";
	}

	@Override
	public int getDotsPerLine() {
		return 456;
	}

	@Override
	public int getNumScanlines() {
		return 154;
	}

}
