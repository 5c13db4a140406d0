/*
 * Renders the MSX2 screen modes of a V9938 on top of the parent display window and supplies the
 * tilemap, palette and sprite data that the viewers show. setMode swaps bits 1 and 2 of the raw
 * mode bits into a compact number, then picks one of the inner renderers and sizes the window;
 * modes below 8 go to the parent. Each renderer's renderLine draws one scanline from VRAM, then
 * its borders and sprites, reading sprite attributes from the V9938 table layout. Palette writes
 * go through updateColor into paletteOverride, which getTmsColor checks before the fixed
 * TMS_COLORS table.
 */
package output;

import components.input.InputDevice;
import components.video.V9938;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

public class MSXDisplayWindow extends SMSDisplayWindow {
	/**
	 * Visible width in output pixels. The 512-pixel modes are halved to fit it, and 28 border
	 * pixels (13 left plus 15 right before display adjust) are added around it.
	 */
	private static final int MAX_WIDTH = 256;
	private static final String[] PALETTE_NAMES = {
			"Transparent", "Backdrop Color", "Color 1", "Pink", "Black on Transparent" };
	/**
	 * Entry 0 selects the current screen base. Entry k (1 to 64) names (64 - k) * 0x800, which
	 * getTilemapData turns back into an address with a shift by 11.
	 */
	private static final String[] BASE_ADDRESS_NAMES = {
			"Auto", "1F800", "1F000", "1E800", "1E000", "1D800", "1D000", "1C800", "1C000", "1B800", "1B000", "1A800", "1A000", "19800", "19000", "18800", "18000", "17800", "17000", "16800", "16000", "15800", "15000", "14800", "14000", "13800", "13000", "12800", "12000", "11800", "11000", "10800", "10000", "F800", "F000", "E800", "E000", "D800", "D000", "C800", "C000", "B800", "B000", "A800", "A000", "9800", "9000", "8800", "8000", "7800", "7000", "6800", "6000", "5800", "5000", "4800", "4000", "3800", "3000", "2800", "2000", "1800", "1000", "800", "0" };
	/**
	 * Entry 0 selects the current base. Entry k names (k - 1) * 0x8000, matching the shift by 15
	 * in the bitmap tilemap methods.
	 */
	private static final String[] BASE_ADDRESS_NAMES_BITMAP = {
			"Auto", "0", "8000", "10000", "18000" };
	/**
	 * Default colors for the 16 palette indices, used while paletteOverride holds -1 for an index.
	 * Index 0 is black here; bitmap renderers substitute the backdrop color for it when
	 * transparency is on.
	 */
	private static final int[] TMS_COLORS = new int[] {
			/* 0: Transparent */ DisplayWindow.toPlatformColor(  0,   0,   0),
			/* 1: Black */       DisplayWindow.toPlatformColor(  0,   0,   0),
			/* 2: Green */       DisplayWindow.toPlatformColor( 33, 200,  66),
			/* 3: Light green */ DisplayWindow.toPlatformColor( 94, 220, 120),
			/* 4: Blue */        DisplayWindow.toPlatformColor( 84,  85, 237),
			/* 5: Light blue */  DisplayWindow.toPlatformColor(125, 118, 252),
			/* 6: Dark red */    DisplayWindow.toPlatformColor(212,  82,  77),
			/* 7: Cyan */        DisplayWindow.toPlatformColor( 66, 235, 245),
			/* 8: Red */         DisplayWindow.toPlatformColor(252,  85,  84),
			/* 9: Light red */   DisplayWindow.toPlatformColor(255, 121, 120),
			/* 10: Yellow */     DisplayWindow.toPlatformColor(212, 193,  84),
			/* 11: Light yel */  DisplayWindow.toPlatformColor(230, 206, 128),
			/* 12: Dark green */ DisplayWindow.toPlatformColor( 33, 176,  59),
			/* 13: Magenta */    DisplayWindow.toPlatformColor(201,  91, 186),
			/* 14: Gray */       DisplayWindow.toPlatformColor(204, 204, 204),
			/* 15: White */      DisplayWindow.toPlatformColor(255, 255, 255) };

	/**
	 * One platform color per palette index, set from CRAM by updateColor, or -1 while that index
	 * still uses TMS_COLORS.
	 */
	private int[] paletteOverride;


	/**
	 * Shared scanline renderer for the bitmap modes. Subclasses fix only the pixel depth and
	 * source width, and GRAPHIC 7 also replaces the color decoding.
	 */
	abstract class BitmapRenderer extends TMSRenderer {
		/**
		 * For each sprite with the mixSpriteColors flag set, the sprite
		 * it was mixed with on the current line, or -1 if none.
		 */
		private final int[] mixedSprites = new int[64];


		protected abstract int getBitsPerPixel();
		protected abstract int getWidth();
		protected boolean hasTransparency() {
			return vdp.hasTransparency();
		}


		/**
		 * Lines at or past HEIGHT are borders. Those within the bottom border count go below the
		 * image. The last top-border-count scanlines of the frame go to the window top, so
		 * scanline getScanlines() - 1 lands on row topBorder - 1.
		 */
		@Override
		public void renderLine() {
			if (vdp.getLine() >= HEIGHT) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder())
					// Top border lines at the end of the frame
					renderBlankLine(vdp.getLine() - vdp.getScanlines() +
							vdp.getLinesTopBorder());
				return;
			}
			// Resets the per-line mix pairing that handleSpriteCollision and prepareSprites read
			// for this line.
			Arrays.fill(mixedSprites, -1);
			if (!vdp.isDisplayOn()) {
				renderDisabledLine();
				return;
			}
			int screenY = vdp.getLine();
			int width = getWidth();
			int bpp = getBitsPerPixel();
			boolean trans = hasTransparency();
			int pxPerByte = 8 / bpp;
			int pxMask = (1 << bpp) - 1;
			int addr = vdp.getScreenMapBaseAddress() +
					(screenY + vdp.getDisplayOffset() & 0xFF) * width * bpp / 8;
			for (int x = 0; x < width; addr++, x += pxPerByte) {
				int pixels = vram[addr];
				// The lowest bits of each byte are the rightmost pixel. At 4 bpp the low nibble
				// goes to x + 1 and the high nibble goes to x.
				for (int i = 0; i < pxPerByte; i++) {
					// In 512-wide modes two source pixels become one output pixel. At 2 bpp with x
					// = 0, i = 0 writes output column 1 and i = 2 writes column 0, because the
					// extra increment skips odd i.
					if (width > MAX_WIDTH) {
						// Render two pixels of MSX2 line of 512
						// at once by averaging colors
						int col1 = pixels & pxMask;
						int rgb1 = getColor(col1 <= 0 && trans ?
								vdp.getBackDropColor() & pxMask : col1);
						pixels >>= bpp;
						int col2 = (pixels & pxMask);
						int rgb2 = getColor(col2 <= 0 && trans ?
								vdp.getBackDropColor() & pxMask : col2);
						// Averages each 8-bit channel on its own. Masking after the shift stops
						// the low bit of one channel's sum from spilling into the channel below.
						rgb1 = ((rgb1 & 0xFF0000) + (rgb2 & 0xFF0000) >> 1 & 0xFF0000) |
								((rgb1 & 0xFF00) + (rgb2 & 0xFF00) >> 1 & 0xFF00) |
								((rgb1 & 0xFF) + (rgb2 & 0xFF) >> 1);
						displayWindow.setColor((x + pxPerByte - 1 - i) / 2, screenY, rgb1);
						i++;  // Extra increment
					} else {
						int col = pixels & pxMask;
						displayWindow.setColor(x + pxPerByte - 1 - i, screenY, getColor(
								col <= 0 && trans ? vdp.getBackDropColor() & pxMask : col));
					}
					pixels >>= bpp;
				}
			}
			// Sprites are drawn last so they cover the bitmap pixels of this row.
			renderVerticalBorders();
			renderSprites();
		}


		@Override
		protected void renderBlankLine(int y) {
			// Covers the image plus 28 border pixels, which is 284 for every bitmap mode because
			// the width is capped at 256. The mask keeps the low bpp bits of (text color << 4 |
			// backdrop). At 2 or 4 bpp only backdrop bits survive; at 8 bpp both nibbles form the
			// color.
			int width = Math.min(MAX_WIDTH, getWidth()) + 13 + 15;
			int colorAddr = vdp.getColorTableAddress();
			int mask = (1 << getBitsPerPixel()) - 1;
			for (int x = 0; x < width; x++)
				displayWindow.setColorDirect(x, y, getColor((vdp.getTextColor() << 4 |
						vdp.getBackDropColor(x, colorAddr)) & mask));
		}


		@Override
		protected void renderVerticalBorders() {
			int screenY = vdp.getLinesTopBorder() + vdp.getLine();
			// Both border widths shift with the horizontal display adjust but always sum to 28,
			// matching displayAdjustUpdated.
			int borderWidth = 13 - vdp.getDisplayAdjustHorizontal();
			int borderWidth2 = 15 + vdp.getDisplayAdjustHorizontal();
			int colorAddr = vdp.getColorTableAddress();
			int mask = (1 << getBitsPerPixel()) - 1;
			// The right border starts just past the image, at 256 plus the left border width.
			for (int x = Math.min(MAX_WIDTH, getWidth()) + borderWidth,
					i = 0; i < borderWidth2; x++, i++)
				displayWindow.setColorDirect(x, screenY, getColor((vdp.getTextColor() << 4 |
						vdp.getBackDropColor(x, colorAddr)) & mask));
			for (int x = 0; x < borderWidth; x++)
				displayWindow.setColorDirect(x, screenY, getColor((vdp.getTextColor() << 4 |
						vdp.getBackDropColor(x, colorAddr)) & mask));
		}


		@Override
		protected int getSpriteAttributes(int spriteIndex, int offset) {
			// Each sprite owns a 16-byte slot, one byte per sprite line given by offset. Bit 0x200
			// of the table address is cleared, and the sprite index, limited by the VDP's index
			// mask, selects the slot.
			return vram[vdp.getSpriteAttributeTableAddress(spriteIndex) & ~0x200 |
					(spriteIndex & ((V9938)vdp).getSpriteAttributeIndexMask()) << 4 | offset];
		}


		@Override
		protected boolean isIgnoreSpriteCollisions(int spriteIndex, int y) {
			// Bit 0x20 of this line's attribute byte marks the sprite line as ignored for
			// collisions.
			return (getSpriteAttributes(spriteIndex, y) & 0x20) != 0;
		}


		/**
		 * Returns whether the sprites on this line are rendered horizontally doubled.
		 * @return  True if rendered doubled
		 */
		@Override
		protected boolean isSpriteXdoubled() {
			return Math.min(MAX_WIDTH, getWidth()) == 2 * MAX_WIDTH;
		}


		/**
		 * Returns whether the sprite indicated has the MixSpriteColors
		 * flag set in its sprite attributes.
		 * @param spriteIndex  The index for which to get the attributes
		 * @param y  The line in the sprite that was hit
		 * @return   True if the flag is set
		 */
		private boolean isMixSpriteColors(int spriteIndex, int y) {
			return (getSpriteAttributes(spriteIndex, y) & 0x40) != 0;
		}


		/**
		 * A sprite with the mix flag on this line pairs with the first sprite it overlaps and
		 * keeps only that partner; an overlap with any other sprite goes to the parent handling.
		 * When t is set, color << 8 and 0x40 are ORed into the pixel, and its low six bits are
		 * replaced by the partner index.
		 */
		@Override
		protected void handleSpriteCollision(int otherSprite, int spriteIndex, int x, int y, int color, boolean t) {
			if (isMixSpriteColors(spriteIndex, y) &&
					(mixedSprites[spriteIndex] < 0 || mixedSprites[spriteIndex] == otherSprite)) {
				if (t)
					lineBuffer[x] = color << 8 | 0x40 | lineBuffer[x] & ~0x3F | otherSprite;
				mixedSprites[spriteIndex] = otherSprite;
			} else {
				super.handleSpriteCollision(otherSprite, spriteIndex, x, y, color, t);
			}
		}


		@Override
		public void prepareSprites() {
			super.prepareSprites();
			// Clear pixels of MixSpriteColors sprites that were not mixed with another sprite
			for (int i = 0; i < lineBuffer.length; i++)
				if ((lineBuffer[i] & 0x80) != 0 &&
						mixedSprites[lineBuffer[i] & 0x3F] < 0)
					for (int j = 0; j < 8; j++)
						if (isMixSpriteColors(lineBuffer[i] & 0x3F, j)) {
							lineBuffer[i] = 0;
							break;
						}
		}

	}


	/**
	 * TEXT 2 (80 column) renderer.
	 */
	class Mode1wideRenderer extends Mode1Renderer {

		public Mode1wideRenderer() {
			super(80);
		}


		@Override
		protected void renderBlankLine(int y) {
			// Fills 540 pixels: 512 for the 80-column image plus the 28 border pixels.
			displayWindow.setColorDirect(0, y, MAX_WIDTH * 2 + 28,
					getColor(vdp.getBackDropColor()));
		}


		@Override
		protected void renderVerticalBorders() {
			int color = getColor(vdp.getBackDropColor());
			// Sixteen backdrop pixels go to the window's current write position before the two
			// borders are placed by coordinate.
			for (int i = 0; i < 16; i++)
				displayWindow.setNextColor(color);
			int screenY = vdp.getLinesTopBorder() + vdp.getLine();
			int borderWidth = 13 - vdp.getDisplayAdjustHorizontal();
			int borderWidth2 = 15 + vdp.getDisplayAdjustHorizontal();
			// The right border starts at 512 plus the left border width.
			displayWindow.setColorDirect(MAX_WIDTH * 2 + borderWidth, screenY,
					borderWidth2, color);
			displayWindow.setColorDirect(0, screenY, borderWidth, color);
		}

	}


	/**
	 * GRAPHIC 3 renderer.
	 */
	class Mode4Renderer extends Mode2Renderer {
		/**
		 * For each sprite with the mixSpriteColors flag set, the sprite
		 * it was mixed with on the current line, or -1 if none.
		 */
		private final int[] mixedSprites = new int[64];


		@Override
		public void renderLine() {
			// Mix pairing is reset only on visible lines; border lines leave it untouched.
			if (vdp.getLine() < HEIGHT)
				Arrays.fill(mixedSprites, -1);
			super.renderLine();
		}


		@Override
		protected int getSpriteAttributes(int spriteIndex, int offset) {
			return vram[vdp.getSpriteAttributeTableAddress(spriteIndex) & ~0x200 |
					(spriteIndex & ((V9938)vdp).getSpriteAttributeIndexMask()) << 4 | offset];
		}


		@Override
		protected boolean isIgnoreSpriteCollisions(int spriteIndex, int y) {
			return (getSpriteAttributes(spriteIndex, y) & 0x20) != 0;
		}


		/**
		 * Returns whether the sprite indicated has the MixSpriteColors
		 * flag set in its sprite attributes.
		 * @param spriteIndex  The index for which to get the attributes
		 * @param y  The line in the sprite that was hit
		 * @return   True if the flag is set
		 */
		private boolean isMixSpriteColors(int spriteIndex, int y) {
			return (getSpriteAttributes(spriteIndex, y) & 0x40) != 0;
		}


		@Override
		protected void handleSpriteCollision(int otherSprite, int spriteIndex, int x, int y, int color, boolean t) {
			if (isMixSpriteColors(spriteIndex, y) &&
					(mixedSprites[spriteIndex] < 0 || mixedSprites[spriteIndex] == otherSprite)) {
				if (t)
					lineBuffer[x] = color << 8 | 0x40 | lineBuffer[x] & ~0x3F | otherSprite;
				mixedSprites[spriteIndex] = otherSprite;
			} else {
				super.handleSpriteCollision(otherSprite, spriteIndex, x, y, color, t);
			}
		}


		@Override
		public void prepareSprites() {
			super.prepareSprites();
			// Clear pixels of MixSpriteColors sprites that were not mixed with another sprite
			for (int i = 0; i < lineBuffer.length; i++)
				if ((lineBuffer[i] & 0x80) != 0 &&
						mixedSprites[lineBuffer[i] & 0x3F] < 0)
					for (int j = 0; j < 8; j++)
						if (isMixSpriteColors(lineBuffer[i] & 0x3F, j)) {
							lineBuffer[i] = 0;
							break;
						}
		}

	}


	/**
	 * GRAPHIC 4 renderer.
	 */
	class Mode5Renderer extends BitmapRenderer {
		@Override
		protected int getBitsPerPixel() {
			return 4;
		}
		@Override
		protected int getWidth() {
			return 256;
		}
	}


	/**
	 * GRAPHIC 5 renderer.
	 */
	class Mode6Renderer extends BitmapRenderer {
		@Override
		protected int getBitsPerPixel() {
			return 2;
		}
		@Override
		protected int getWidth() {
			// The 512 source pixels are averaged in pairs down to 256 output columns.
			return 512;
		}
	}


	/**
	 * GRAPHIC 6 renderer.
	 */
	class Mode7Renderer extends BitmapRenderer {
		@Override
		protected int getBitsPerPixel() {
			return 4;
		}
		@Override
		protected int getWidth() {
			return 512;
		}
	}


	/**
	 * GRAPHIC 7 renderer.
	 */
	class Mode8Renderer extends BitmapRenderer {
		@Override
		protected int getBitsPerPixel() {
			return 8;
		}
		@Override
		protected int getWidth() {
			return 256;
		}
		/**
		 * Color 0 is an ordinary color in this mode, so the backdrop is never substituted for it.
		 */
		@Override
		protected boolean hasTransparency() {
			return false;
		}
		/**
		 * Each byte is a direct color: bits 5-7 are green, bits 2-4 red and bits 0-1 blue. For
		 * example, 0x1C gives red 7, which is (255, 0, 0), and 0xFF gives white.
		 */
		@Override
		protected int getColor(int index) {
			return DisplayWindow.toPlatformColor(
					(index >> 2 & 7) * 255 / 7,
					(index >> 5) * 255 / 7,
					(index & 3) * 255 / 3);
		}

		// Entries are stored as { G, R, B }
		private final int[][] SPRITE_COLORS = new int[][] {
			new int[] { 0, 0, 0 },
			new int[] { 0, 0, 2 }, new int[] { 0, 3, 0 }, new int[] { 0, 3, 2 },
			new int[] { 3, 0, 0 }, new int[] { 3, 0, 2 }, new int[] { 3, 3, 0 },
			new int[] { 3, 3, 2 }, new int[] { 4, 7, 2 },
			new int[] { 0, 0, 7 }, new int[] { 0, 7, 0 }, new int[] { 0, 7, 7 },
			new int[] { 7, 0, 0 }, new int[] { 7, 0, 7 }, new int[] { 7, 7, 0 },
			new int[] { 7, 7, 7 }
		};
		/**
		 * Sprite colors here come from the fixed 16-entry table rather than the bitmap byte
		 * decoding. Entry 8, { 4, 7, 2 }, becomes red 255, green 145 and blue 72.
		 */
		@Override
		protected int getSpriteColor(int index) {
			int[] rgb = SPRITE_COLORS[index];
			return DisplayWindow.toPlatformColor(
					rgb[1] * 255 / 7,
					rgb[0] * 255 / 7,
					rgb[2] * 255 / 7);
		}
	}


	/**
	 * All 16 slots start at -1, so getTmsColor returns TMS_COLORS until CRAM is written.
	 */
	public MSXDisplayWindow(DisplayWindow displayWindow) {
		super(displayWindow, 0, false, false);
		paletteOverride = new int[TMS_COLORS.length];
		Arrays.fill(paletteOverride, -1);
	}


	@Override
	public Dimension getTilemapDimension(boolean grid) {
		// The TEXT 2 map is 480 pixels wide, and the grid adds one separator per gap between the
		// 80 columns, giving 559. The height gains one separator row per 8 lines, so 212 lines
		// become 212 + 26 = 238.
		if (renderer instanceof Mode1wideRenderer)
			return new Dimension(
					grid ? 559 : 480,
					vdp.getScreenHeight() + (grid ? (vdp.getScreenHeight() - 1) / 8 : 0));
		return super.getTilemapDimension(grid);
	}


	@Override
	protected int getNumTilesetPages() {
		// A bitmap renderer offers a single tileset page unless isMode2Renderer reports a GRAPHIC
		// 3 line.
		if (renderer instanceof BitmapRenderer && !(isMode2Renderer()))
			return 1;
		return super.getNumTilesetPages();
	}


	@Override
	protected boolean isMode2Renderer() {
		if (renderer instanceof BitmapRenderer) {
			// Returns true when any entry of modeBits compacts to 8 (GRAPHIC 3). This is checked
			// only while a bitmap renderer is active.
			for (int modeBit : modeBits)
				if (((modeBit & ~6) | (modeBit & 2) << 1 | (modeBit & 4) >> 1) == 8)
					return true;
		}
		return super.isMode2Renderer();
	}


	@Override
	protected int getTilemapLines() {
		// MSX2 modes wrap vertically at 256 lines
		if (modeBits[0] >= 8)
			return 256;
		return super.getTilemapLines();
	}


	@Override
	public String[] getBaseAddressNames() {
		if (vdp == null)
			return super.getBaseAddressNames();
		int mode = modeBits[0];
		// Swaps bits 1 and 2 of the mode. For example, raw 0xA becomes 0xC, and raw 0x12 becomes
		// 0x14.
		mode = ((mode & ~6) | (mode & 2) << 1 | (mode & 4) >> 1);  // compact mode
		if (mode == 0xC ||  // MSX2 GRAPHIC 4
				mode == 0x10 ||  // MSX2 GRAPHIC 5
				mode == 0x14 ||  // MSX2 GRAPHIC 6
				mode == 0x1C)  // MSX2 GRAPHIC 7
			return BASE_ADDRESS_NAMES_BITMAP;
		// Any other screen in V9938 mode gets the 64 base addresses in 0x800 steps.
		if (((V9938)vdp).isV9938mode())
			return BASE_ADDRESS_NAMES;
		return super.getBaseAddressNames();
	}


	@Override
	public boolean isDisplayOn(int y) {
		return super.isDisplayOn(Math.min(1023, y));
	}


	@Override
	public int getHorizontalScroll(int y) {
		return super.getHorizontalScroll(Math.min(1023, y));
	}


	/**
	 * Returns whether tilemap attributes data is present
	 * and thus a tilemap attributes data export option should be offered.
	 * @return  False
	 */
	@Override
	public boolean hasTilemapAttributes() {
		return false;
	}


	@Override
	public int[] getTilemapData(int baseAddress, int[] tilemap, ViewerCache cache) {
		if (renderer instanceof Mode1wideRenderer) {
			int[] vram = vdp.getVRAM();
			// The map is 1920 bytes, which is 80 x 24 name bytes. A caller's array is reused only
			// if it already has that size.
			int[] tilemap2 = (tilemap == null || tilemap.length != 1920) ?
					new int[1920] : tilemap;
			int base = --baseAddress < 0 ?
					vdp.getScreenMapBaseAddress(0) :
					getBaseAddressNames().length - 2 - baseAddress << 11;
			// The copy length is clamped, so a base near the end of VRAM copies a shorter block.
			System.arraycopy(vram, base, tilemap2, 0,
					Math.min(vram.length - base, tilemap2.length));
			return tilemap2;
		}
		return super.getTilemapData(baseAddress, tilemap, cache);
	}


	@Override
	public int getVRAMAddressOfTilemapEntry(int index, int baseAddress, ViewerCache cache) {
		int mode = modeBits[0];
		mode = ((mode & ~6) | (mode & 2) << 1 | (mode & 4) >> 1);  // compact mode
		if (mode == 0xC ||  // MSX2 GRAPHIC 4
				mode == 0x10 ||  // MSX2 GRAPHIC 5
				mode == 0x14 ||  // MSX2 GRAPHIC 6
				mode == 0x1C) {  // MSX2 GRAPHIC 7
			// Choice 1 maps to 0 and choice 2 to 0x8000; -1 after the decrement means Auto.
			int base = --baseAddress < 0 ?
					vdp.getScreenMapBaseAddress(0) : baseAddress << 15;
			int w = (mode == 0x10 || mode == 0x14) ? 512 : 256;
			int bpp = mode == 0xC || mode == 0x14 ? 4 :
					mode == 0x10 ? 2 : 8;
			int bytes = w * bpp / 8;
			// Entries form a grid of cells 8 pixels wide and 8 lines tall, 32 per row. Row index /
			// 32 skips 8 lines of bytes, and column index % 32 adds bpp bytes per cell. GRAPHIC 4
			// entry 33 is 8 * 128 + 4 = 1028 bytes past the base. In Auto the base comes from
			// baseAddressValues for the row's first line.
			return (baseAddress < 0 ? baseAddressValues[8 * (index / 32)] : base) + 
					8 * (index / 32) * bytes + index % 32 * bpp;
		}
		return super.getVRAMAddressOfTilemapEntry(index, baseAddress, cache);
	}


	@Override
	public void renderTilemap(ViewerWindow window, int baseAddress, int size,
			boolean grid, boolean vertical, ViewerCache cache) {
		// After the parent draws the map, white XOR lines mark the rows just above and below the
		// visible window.
		super.renderTilemap(window, baseAddress, size, grid, vertical, cache);
		int height = vdp.getScreenHeight();
		int totalLines = getTilemapLines();
		for (int y = 0; y < height; y++) {
			// Visible line y maps to tilemap row (y + scroll) & 0xFF. With scroll 10 and height
			// 212, the top marker lands on row 9 and the bottom marker on row 222. A window
			// starting at row 0 gets no top marker.
			int yl = y + getVerticalScroll() & 0xFF;
			if (y == 0 && yl > 0 && yl < totalLines)
				window.xorColor(
						toTilemapCoord(Math.max(0, -1), grid),
						toTilemapCoord(yl - 1, grid),
						toTilemapCoord(Math.min(MAX_WIDTH, 1 + MAX_WIDTH), grid),
						DisplayWindow.COLOR_WHITE);
			else if (y == height - 1 && yl < totalLines - 1)
				window.xorColor(
						toTilemapCoord(Math.max(0, -1), grid),
						toTilemapCoord(yl + 1, grid),
						toTilemapCoord(Math.min(MAX_WIDTH, 1 + MAX_WIDTH), grid),
						DisplayWindow.COLOR_WHITE);
		}
	}


	@Override
	protected void renderTilemapLine(ViewerWindow window, int y,
			int mode, int baseAddress, boolean grid, boolean vertical) {
		int compactMode = ((mode & ~6) | (mode & 2) << 1 | (mode & 4) >> 1);
		if (compactMode == 0xC ||  // MSX2 GRAPHIC 4
				compactMode == 0x10 ||  // MSX2 GRAPHIC 5
				compactMode == 0x14 ||  // MSX2 GRAPHIC 6
				compactMode == 0x1C) {  // MSX2 GRAPHIC 7
			int base = baseAddress < 0 ?
					vdp.getScreenMapBaseAddress(0) : baseAddress << 15;
			int width = (compactMode == 0x10 || compactMode == 0x14) ? MAX_WIDTH * 2 : MAX_WIDTH;
			int bpp = compactMode == 0xC || compactMode == 0x14 ? 4 :
					compactMode == 0x10 ? 2 : 8;
			boolean trans = compactMode != 0x1C && vdp.hasTransparency();
			int pxPerByte = 8 / bpp;
			int pxMask = (1 << bpp) - 1;
			// Rows are read straight from the chosen base with no scroll wrap, unlike renderLine.
			int index = base + y * width * bpp / 8;
			for (int x = 0; x < width; index++, x += pxPerByte) {
				int pixels = vram[index];
				for (int i = 0; i < pxPerByte; i++) {
					if (width > MAX_WIDTH) {
						// Render two pixels of MSX2 line of 512
						// at once by averaging colors
						int col1 = pixels & pxMask;
						int rgb1 = getTmsColor(col1 <= 0 && trans ?
								vdp.getBackDropColor() & pxMask : col1);
						pixels >>= bpp;
						int col2 = pixels & pxMask;
						int rgb2 = getTmsColor(col2 <= 0 && trans ?
								vdp.getBackDropColor() & pxMask : col2);
						rgb1 = ((rgb1 & 0xFF0000) + (rgb2 & 0xFF0000) >> 1 & 0xFF0000) |
								((rgb1 & 0xFF00) + (rgb2 & 0xFF00) >> 1 & 0xFF00) |
								((rgb1 & 0xFF) + (rgb2 & 0xFF) >> 1);
						// The 512-wide modes insert a grid column every 16 source pixels, because
						// those 16 pixels become 8 output columns.
						window.setColor((x + pxPerByte - 1 - i) / 2 + (grid ? x / 16 : 0),
								y + (grid ? y / 8 : 0), rgb1);
						i++;  // Extra increment
					} else {
						int col = pixels & pxMask;
						// GRAPHIC 7 bytes decode to RGB directly, as in Mode8Renderer, and bypass
						// the palette.
						int rgb = (compactMode == 0x1C) ?
								DisplayWindow.toPlatformColor(
										(col >> 2 & 7) * 255 / 7,
										(col >> 5) * 255 / 7,
										(col & 3) * 255 / 3)
								:
								getTmsColor(col <= 0 && trans ?
										vdp.getBackDropColor() & pxMask : col);
						window.setColor(x + pxPerByte - 1 - i + (grid ? x / 8 : 0),
								y + (grid ? y / 8 : 0), rgb);
					}
					pixels >>= bpp;
				}
			}
		}
		else {
			if (mode == 9)
				mode = 1;  // Render TEXT 2 as text mode
			else if (mode == 8)
				mode = 2;  // Render GRAPHIC 3 as mode 2
			super.renderTilemapLine(window, y, mode, baseAddress, grid, vertical);
		}
	}


	@Override
	public void setMode(int mode) {
		// Modes 8 and up never reach the parent setMode. A compact value not listed below leaves
		// the renderer and window unchanged.
		if (mode >= 8) {
			// MSX2 modes -- more colors, different resolutions
			mode = ((mode & ~6) | (mode & 2) << 1 | (mode & 4) >> 1);  // compact mode
			switch (mode) {
			case 0x8:  // MSX2 GRAPHIC 3
				renderer = new Mode4Renderer();
				displayWindow.setDimensions(MAX_WIDTH + 28,
						vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[8];
				break;
			case 0x9:  // MSX2 TEXT 2
				renderer = new Mode1wideRenderer();
				// The window is 540 wide: 512 image pixels plus 28 border pixels. TEXT 2 gets an
				// empty spriteBuffer.
				displayWindow.setDimensions(MAX_WIDTH * 2 + 28,
						vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[0];
				break;

			case 0xC:  // MSX2 GRAPHIC 4
				renderer = new Mode5Renderer();
				displayWindow.setDimensions(MAX_WIDTH + 28,
						vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[8];
				break;
			case 0x10:  // MSX2 GRAPHIC 5
				renderer = new Mode6Renderer();
				displayWindow.setDimensions(MAX_WIDTH + 28,
						vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[8];
				break;
			case 0x14:  // MSX2 GRAPHIC 6
				renderer = new Mode7Renderer();
				displayWindow.setDimensions(MAX_WIDTH + 28,
						vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[8];
				break;
			case 0x1C:  // MSX2 GRAPHIC 7
				renderer = new Mode8Renderer();
				displayWindow.setDimensions(MAX_WIDTH + 28,
						vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
				spriteBuffer = new int[8];
				break;
			}
			return;
		}
		// Earlier modes get the 284-wide window before the parent picks their renderer.
		displayWindow.setDimensions(MAX_WIDTH + 28,
				vdp.getScreenHeight() + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
		super.setMode(mode);
	}


	/**
	 * Updates the window borders from the horizontal display adjust value.
	 */
	public void displayAdjustUpdated() {
		// For example, an adjust of 3 gives borders of 10 and 18 pixels; the total of 28 stays
		// fixed.
		displayWindow.setBorders(
				13 - vdp.getDisplayAdjustHorizontal(),
				vdp.getLinesTopBorder(),
				15 + vdp.getDisplayAdjustHorizontal(),
				vdp.getLinesBottomBorder());
	}


	/**
	 * Keeps the mouse cursor visible regardless of the input device.
	 * @param slot  The slot in which the input device is plugged
	 * @param inp   The input device to plug in the indicated slot
	 */
	@Override
	public void setInputDevice(int slot, InputDevice inp) {
		// The device argument is neither stored nor passed on; the cursor is only un-hidden.
		displayWindow.setHideCursor(false);
	}


	@Override
	public String[] getPaletteNames() {
		return PALETTE_NAMES;
	}


	@Override
	public void updateColor(int index) {
		updateColor(index, 0, true);
	}


	@Override
	public void updateColor(int index, int data, boolean writeToMemory) {
		// Outside V9938 mode CRAM writes change nothing, so any overrides set earlier stay in
		// effect.
		if (!((V9938)vdp).isV9938mode())
			return;
		// The color comes from CRAM, not from data; writeToMemory is not used either. The CRAM
		// word holds red in bits 4-6, green in bits 8-10 and blue in bits 0-2, each scaled from
		// 0-7 to 0-255. For example, 0x0077 gives (255, 0, 255).
		int col = vdp.getCRAM()[index];
		int r = (col >> 4 & 7) * 255 / 7;
		int g = (col >> 8 & 7) * 255 / 7;
		int b = (col & 7) * 255 / 7;
		paletteOverride[index] = DisplayWindow.toPlatformColor(r, g, b);
	}


	@Override
	protected int getTmsColor(int index) {
		// A value of -1 falls back to the fixed default for that index.
		int col = paletteOverride[index];
		if (col < 0)
			col = TMS_COLORS[index];
		return col;
	}


	@Override
	protected int getTmsSpriteAttributes(int index, int y) {
		// MSX2 modes read the V9938 attribute slot with the same address formula the renderers
		// use.
		if (modeBits[0] >= 8) {
			return vram[vdp.getSpriteAttributeTableAddress(index) & ~0x200 |
					(index & ((V9938)vdp).getSpriteAttributeIndexMask()) << 4 | y];
		}
		return super.getTmsSpriteAttributes(index, y);
	}


	/**
	 * Returns the 24-bit color value of the indicated palette entry.
	 * Color depends on the active screen mode.
	 * @param index  The palette entry index
	 * @return       The 24-bit RGB color
	 */
	@Override
	public int getColor(int index) {
		return vdp.getColor(index);
	}


	@Override
	public int getVerticalScroll() {
		// Returns zero until a VDP is attached.
		if (vdp == null)
			return 0;
		return vdp.getDisplayOffset();
	}


	/**
	 * Returns whether sprite attribute data is present
	 * and thus a sprite attributes data export option should be offered.
	 * @return  True
	 */
	@Override
	public boolean hasSpriteAttributes() {
		return true;
	}


	@Override
	public String getSpriteAttributes(int spriteIndex) {
		if (modeBits[0] >= 8) {
			int attr = getTmsSpriteAttributes(spriteIndex, 0);
			return String.format("$%02X", Integer.valueOf(attr)) + " | IC: " +
					((attr & 0x20) != 0) + " | CC: " + ((attr & 0x40) != 0) + " | EC: " +
					((attr & 0x80) != 0);
		}
		return super.getSpriteAttributes(spriteIndex);
	}


	/**
	 * Returns the VRAM address of sprite attributes
	 * for the sprite of index <code>spriteIndex</code>.
	 */
	@Override
	public int getAddressOfSpriteAttributes(int spriteIndex) {
		// This is offset 0 of the sprite's 16-byte slot; adding the sprite line reaches that
		// line's attribute byte.
		return vdp.getSpriteAttributeTableAddress(spriteIndex) & ~0x200 |
				(spriteIndex & ((V9938)vdp).getSpriteAttributeIndexMask()) << 4;
	}

}
