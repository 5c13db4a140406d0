/*
 * Draws the output of a TMS9918A-family video chip, including SMS2VDP and GGVDP, into a
 * DisplayWindow one scanline at a time, and answers palette, tileset, tilemap, sprite and pixel
 * viewer queries. setVDP must run first to bind the chip and its VRAM; setMode then picks the
 * Renderer for the mode bits. Per scanline, prepareSprites fills that line's lineBuffers entry
 * with sprite pixels, then renderLine merges the background with it and records scroll, base
 * address, mode and display state for the viewers. updateColor can give each pixel pair its own
 * palette copy so mid-line writes land in place, and patternData caches decoded tile rows that
 * makePatternDirty invalidates.
 */
package output;

import components.input.InputDevice;
import components.input.SMSLightPhaser;
import components.video.GGVDP;
import components.video.SMS2VDP;
import components.video.TMS9918A;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

public class SMSDisplayWindow implements PaletteRenderer, TilesetRenderer,
		TilemapRenderer, SpriteRenderer, PixelProvider {
	/**
	 * Choices offered by the palette selector. renderTile and renderTileset subtract 2 from the
	 * chosen index in Mode 4, so "Auto" becomes -2 and uses guessPalettes, "TMS" becomes -1 and
	 * draws raw indices in TMS colours, and "0" and "1" pick a palette half.
	 */
	private static final String[] PALETTE_NAMES = { "Auto", "TMS", "0", "1" };
	/**
	 * Base address choices for the tilemap viewer. Callers decrement the index so "Auto" becomes
	 * -1 and uses the VDP's own address; any other entry i maps to (length - 2 - (i - 1)) << 11,
	 * so "3800" at index 1 gives 7 << 11 = 0x3800 and "0" at index 8 gives 0.
	 * TILE_BASE_ADDRESS_NAMES is empty, so no tile base choice is offered.
	 */
	private static final String[] BASE_ADDRESS_NAMES = { "Auto", "3800", "3000",
			"2800", "2000", "1800", "1000", "800", "0" }, TILE_BASE_ADDRESS_NAMES = {};
	/**
	 * Bit flags combined in ggShowOffscreenArea and tested by both renderer constructors when they
	 * size the Game Gear viewport; GG_SHOW_WHOLE_OFFSCREEN_AREA sets both show bits.
	 */
	public final static int GG_HIDE_LEFT_MOST_COLUMN = 1,
			GG_SHOW_HORIZONTAL_OFFSCREEN_AREA = 2,
			GG_SHOW_VERTICAL_OFFSCREEN_AREA = 4,
			GG_SHOW_WHOLE_OFFSCREEN_AREA = GG_SHOW_HORIZONTAL_OFFSCREEN_AREA
					| GG_SHOW_VERTICAL_OFFSCREEN_AREA;
	// Flags stored in the line buffer entries.
	static final int FLAG_SPRITE = 128, FLAG_VISIBLE_PIXEL = 64;
	/**
	 * WIDTH is the active line in pixels and sizes the per-line arrays; CROSSHAIR_RADIUS bounds
	 * both the rows and the horizontal span sampled for a light phaser.
	 */
	private static final int WIDTH = 256, CROSSHAIR_RADIUS = 3;
	protected final DisplayWindow displayWindow;
	protected Renderer renderer;
	/**
	 * One slot per controller port, indexed by port & 1; a null slot means that port has no light
	 * phaser.
	 */
	private final SMSLightPhaser lightPhasers[] = new SMSLightPhaser[2];
	private boolean hasLightPhaser;
	/**
	 * Palette copies of 32 platform colours each. The last copy is the single shared palette that
	 * every colorsPointersUnmodified slot points to; the first 142 back colorsPointersModified.
	 * Every copy loop in updateColor runs to the end of this array, so the shared last copy always
	 * holds the newest palette.
	 */
	protected final int colorsBuffers[][] = new int[171][32];
	/**
	 * One pointer per pair of pixels across a 284-pixel bordered line, (284 + 1) / 2 = 142 slots.
	 * Renderers pick the palette for bordered pixel x with colorsPointers[x / 2], so the
	 * unmodified table gives every pixel the same palette while the modified one lets each pair
	 * differ.
	 */
	protected final int colorsPointersUnmodified[][] = new int[(284 + 1) / 2][], colorsPointersModified[][] = new int[(284 + 1) / 2][];
	/**
	 * colorsPointers is whichever table is live for the current line and colors is the palette row
	 * that getColor reads; vram is the array returned by vdp.getVRAM() in setVDP.
	 */
	protected int colorsPointers[][], colors[], vram[];
	protected TMS9918A vdp;
	protected final int ggShowOffscreenArea;
	protected final boolean smsHideBorders, emulateVDPconstraints;
	/**
	 * spriteBuffer holds the attribute-table indices of the sprites found on the current line;
	 * setMode sizes it to the per-line limit, 4, 8, or 0 for modes without sprites, and
	 * spriteCount says how many entries are filled. spriteToHighlight is -1 when the viewer has no
	 * sprite selected.
	 */
	protected int spriteBuffer[] = new int[4], spriteCount,
			spriteToHighlight = -1;
	protected final int lineBuffers[][] = new int[241][WIDTH];
	protected int lineBuffer[] = lineBuffers[0];
	/**
	 * Decoded tile rows, eight colour indices each, with the pixel from VRAM bit 7 first. The
	 * index is (tile << 3) | row for 512 tiles in bits 0 to 11; bit 0x1000 skips the bit reversal,
	 * which reverses the row, and bit 0x2000 reads row ^ 7. A Mode 4 tilemap entry shifted left by
	 * three lands its hflip bit 0x200 on 0x1000 and its vflip bit 0x400 on 0x2000.
	 */
	protected final int patternData[][] = new int[8192 * 2][8];
	/**
	 * Entries start clean with patternData all zero, so a row is only decoded from VRAM after
	 * makePatternDirty marks it.
	 */
	protected final boolean patternDirty[] = new boolean[8192 * 2];
	/**
	 * colorWrites is a list of (horizontal position, platform colour) pairs ended by -1; its 33
	 * slots hold at most 16 pairs plus the terminator. The other three arrays, with
	 * displayOnValues, are per-scanline snapshots that renderLine records for the viewers.
	 */
	protected final int colorWrites[] = new int[32 + 1], hScrollValues[] = new int[WIDTH], baseAddressValues[] = new int[WIDTH], modeBits[] = new int[WIDTH];
	protected final boolean displayOnValues[] = new boolean[WIDTH];
	/**
	 * Per-sprite size as last drawn, 64 entries to cover Mode 4's sprites. largeSpritesSet marks
	 * the entries written during the current frame; at frame end renderLine gives every unmarked
	 * entry the VDP's current setting.
	 */
	protected final boolean largeSprites[] = new boolean[32 * 2],
			largeSpritesSet[] = new boolean[32 * 2];
	/**
	 * Each byte with its eight bits reversed, filled in the static block.
	 */
	private static final int MIRRORED_BITS[] = new int[256];
	/**
	 * Each byte with bit j moved to bit 4 * j, so four planes ORed at shifts 0 to 3 give one 4-bit
	 * colour index per nibble.
	 */
	private static final int STRETCHED_BITPLANE[] = new int[256];
	private static final int TMS_COLORS[] = new int[16];
	/**
	 * Each entry packs three 2-bit levels; the static block passes bits 0-1, 2-3 and 4-5 as the
	 * three arguments of toPlatformColor, scaled by 255 / 3, so level 2 becomes 170. getColor(int)
	 * also returns these values raw for TMS modes off the Game Gear.
	 */
	private static final int TMS_CROM[] = new int[] { 0, 0, 8, 12, 16, 48, 1,
			60, 2, 3, 5, 15, 4, 51, 21, 63 };
	static {
		// Shifts the low bit of j into the result until j runs out, then shifts by the k places
		// left over so short values still reach the top bits; for i = 1 one pass gives 1 with k =
		// 7, so the entry is 0x80.
		for (int i = 0; i < MIRRORED_BITS.length; i++) {
			// Reverse the bits of the byte.
			int j = i, k = 8;
			for (; j > 0; j >>= 1, k--) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= (j & 1);
			}
			MIRRORED_BITS[i] <<= k;
		}
		// For example 0b101 becomes 0x101: bit 0 stays at bit 0 and bit 2 moves to bit 8.
		for (int i = 0; i < STRETCHED_BITPLANE.length; i++) {
			for (int j = 0; j < Byte.SIZE; j++) {
				if ((i & (1 << j)) != 0)
					STRETCHED_BITPLANE[i] |= (1 << (j << 2)); // Spread the
				// bits with 3 consecutive zeros between them.
			}
		}
		// Starts at 1, so index 0, the transparent colour, stays 0.
		for (int i = 1; i < TMS_CROM.length; i++) {
			TMS_COLORS[i] = DisplayWindow.toPlatformColor(
					(TMS_CROM[i] & 3) * 255 / 3,
					((TMS_CROM[i] & (3 << 2)) >> 2) * 255 / 3,
					((TMS_CROM[i] & (3 << 4)) >> 4) * 255 / 3);
		}
	}

	/**
	 * Public form that always emulates the VDP constraints, so palette writes are also recorded
	 * and drawn as dots.
	 */
	public SMSDisplayWindow(DisplayWindow displayWindow, int ggShowOffscreenArea, boolean smsHideBorders) {
		this(displayWindow, ggShowOffscreenArea, smsHideBorders, true);
	}

	/**
	 * Wires the pointer tables: every unmodified slot shares the last colorsBuffers entry, and
	 * modified slot i gets buffer i. Rendering starts on the unmodified table with an empty
	 * colorWrites list.
	 */
	protected SMSDisplayWindow(DisplayWindow displayWindow, int ggShowOffscreenArea, boolean smsHideBorders,
			boolean emulateVDPconstraints) {
		this.displayWindow = displayWindow;
		this.ggShowOffscreenArea = ggShowOffscreenArea;
		this.smsHideBorders = smsHideBorders;
		this.emulateVDPconstraints = emulateVDPconstraints;
		colorsPointersUnmodified[0] = colorsBuffers[colorsBuffers.length - 1];
		for (int i = 1; i < colorsPointersUnmodified.length; i++) {
			colorsPointersUnmodified[i] = colorsPointersUnmodified[0];
		}
		for (int i = 0; i < colorsPointersModified.length; i++) {
			colorsPointersModified[i] = colorsBuffers[i];
		}
		colors = (colorsPointers = colorsPointersUnmodified)[0];
		Arrays.fill(colorWrites, -1);
	}

	/**
	 * Overwrites the static TMS_COLORS table, so the change reaches every instance and every later
	 * getTmsColor call; entry 0 is black like entry 1.
	 */
	public static void useSGtmsColors() {
		final int colors[] = { DisplayWindow.toPlatformColor(0, 0, 0), // Transparent.
				DisplayWindow.toPlatformColor(0, 0, 0), // Black.
				DisplayWindow.toPlatformColor(0x21, 0xC8, 0x42), // Medium green.
				DisplayWindow.toPlatformColor(0x5E, 0xDC, 0x78), // Light green.
				DisplayWindow.toPlatformColor(0x54, 0x55, 0xED), // Dark blue.
				DisplayWindow.toPlatformColor(0x7D, 0x76, 0xFC), // Light blue.
				DisplayWindow.toPlatformColor(0xD4, 0x52, 0x4D), // Dark red.
				DisplayWindow.toPlatformColor(0x42, 0xEB, 0xF5), // Cyan.
				DisplayWindow.toPlatformColor(0xFC, 0x55, 0x54), // Medium red.
				DisplayWindow.toPlatformColor(0xFF, 0x79, 0x78), // Light red.
				DisplayWindow.toPlatformColor(0xD4, 0xC1, 0x54), // Dark yellow.
				DisplayWindow.toPlatformColor(0xE6, 0xCE, 0x80), // Light yellow.
				DisplayWindow.toPlatformColor(0x21, 0xB0, 0x3B), // Dark green.
				DisplayWindow.toPlatformColor(0xC9, 0x5B, 0xBA), // Magenta.
				DisplayWindow.toPlatformColor(0xCC, 0xCC, 0xCC), // Gray.
				DisplayWindow.toPlatformColor(0xFF, 0xFF, 0xFF) }; // White.
		System.arraycopy(colors, 0, TMS_COLORS, 0, colors.length);
	}

	/**
	 * address indexes one 4-byte tile row, as updatePattern's (patternIndex & 0xfff) << 2 shows.
	 * All four cached variants of that row are marked: plain, 0x1000 with reversed pixel order,
	 * and 0x2000 and 0x3000 under row ^ 7, since a vertically flipped tile reads this VRAM row at
	 * the mirrored row number.
	 */
	public void makePatternDirty(int address) {
		patternDirty[address] = true;
		// Also the unmirrored and vertically flipped variants.
		patternDirty[0x1000 | address] = true;
		patternDirty[0x2000 | address ^ 7] = true;
		patternDirty[0x3000 | address ^ 7] = true;
	}

	/**
	 * Decodes one cached row in place if it is dirty and clears its flag; the live renderer uses
	 * this, while the viewers use getPatternData.
	 */
	void updatePattern(int patternIndex) {
		if (patternDirty[patternIndex]) {
			// One 4-byte VRAM row per index; XOR with 28, which is 7 << 2, flips the row number
			// for the 0x2000 variants, so row 1 of a tile reads row 6.
			int vramIndex = (patternIndex & 0xfff) << 2;
			if ((patternIndex & 0x2000) != 0)
				vramIndex ^= 28;
			int b0 = vram[vramIndex], b1 = vram[vramIndex | 1], b2 = vram[vramIndex | 2], b3 = vram[vramIndex | 3];
			// Four all-zero planes mean every pixel is colour 0, so the table work is skipped.
			if (b0 != 0 || b1 != 0 || b2 != 0 || b3 != 0) {
				// Variants without 0x1000 reverse each plane so VRAM bit 7 ends up in nibble 0,
				// which the loop below emits first.
				if ((patternIndex & 0x1000) == 0) {
					// Mirror the bits.
					b0 = MIRRORED_BITS[b0];
					b1 = MIRRORED_BITS[b1];
					b2 = MIRRORED_BITS[b2];
					b3 = MIRRORED_BITS[b3];
				}
				// Interleaves the four planes into one nibble per pixel, plane 0 as bit 0. For
				// example b0 = 0x80 with the rest 0 gives MIRRORED_BITS 0x01 and
				// STRETCHED_BITPLANE 1, so pixel 0 gets colour 1.
				int cached_buf = STRETCHED_BITPLANE[b3] << 3
						| STRETCHED_BITPLANE[b2] << 2
						| STRETCHED_BITPLANE[b1] << 1
						| STRETCHED_BITPLANE[b0];
				// Peels nibbles off the low end, pixel 0 first.
				for (int i = 0; i < 8; i++) {
					int color1 = cached_buf & 0b1111;
					cached_buf >>= 4;
					patternData[patternIndex][i] = color1;
				}
			} else
				Arrays.fill(patternData[patternIndex], 0);
			patternDirty[patternIndex] = false;
		}
	}

	/**
	 * Same decoding as updatePattern, but a dirty row is decoded into a clone and left dirty, so a
	 * viewer never consumes an update the live renderer still needs. A clean row returns the
	 * cached array itself, which callers must not change.
	 */
	private int[] getPatternData(int patternIndex) {
		int data[] = patternData[patternIndex];
		if (patternDirty[patternIndex]) {
			data = data.clone(); // Leave the cached entry dirty.
			int vramIndex = (patternIndex & 0xfff) << 2;
			if ((patternIndex & 0x2000) != 0)
				vramIndex ^= 28;
			int b0 = vram[vramIndex], b1 = vram[vramIndex | 1], b2 = vram[vramIndex | 2], b3 = vram[vramIndex | 3];
			if (b0 != 0 || b1 != 0 || b2 != 0 || b3 != 0) {
				if ((patternIndex & 0x1000) == 0) {
					b0 = MIRRORED_BITS[b0];
					b1 = MIRRORED_BITS[b1];
					b2 = MIRRORED_BITS[b2];
					b3 = MIRRORED_BITS[b3];
				}
				int cached_buf = STRETCHED_BITPLANE[b3] << 3
						| STRETCHED_BITPLANE[b2] << 2
						| STRETCHED_BITPLANE[b1] << 1
						| STRETCHED_BITPLANE[b0];
				for (int i = 0; i < 8; i++, cached_buf >>= 4)
					data[i] = cached_buf & 0b1111;
			} else
				Arrays.fill(data, 0);
		}
		return data;
	}

	/**
	 * Applies a palette write to the whole line. The new entry comes from the VDP's channel values
	 * scaled by 255 / max, so red 2 with max 3 gives 170; it is copied into every buffer and the
	 * modified table is made live.
	 */
	public void updateColor(int index) {
		// Coming from the unmodified table, the shared palette is the one to edit.
		if (colorsPointers != colorsPointersModified)
			colors = colorsPointers[0];
		int b = vdp.getColorBlue(index), g = vdp.getColorGreen(index), r = vdp
				.getColorRed(index), max = vdp.getColorMaxIntensity();
		colors[index] = DisplayWindow.toPlatformColor(r * 255 / max, g * 255
				/ max, b * 255 / max);
		for (int i = 0; i < colorsBuffers.length; i++)
			System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
		colorsPointers = colorsPointersModified;
	}

	/**
	 * Applies a palette write at a horizontal position given in line. The position is moved back
	 * 18, made odd and, below 254, gets bit 1 set; while the display is on during active lines,
	 * non-Game Gear writes are then snapped to a 32-step slot. With updateNow, pixel pairs before
	 * that point keep the old colours; with constraint emulation the write is also queued in
	 * colorWrites.
	 */
	public void updateColor(int index, int line, boolean updateNow) {
		int i;
		// Worked example: 40 becomes 22, then 23, and 23 | 2 stays 23; on the slot path ((23 + 28)
		// & ~31) + 3 = 35, so first below is (35 - 1) / 2 + 1 = 18 and pixel pairs 0 to 17 keep
		// the old palette.
		line -= 18;
		// Round the write position to the VRAM access slots.
		if ((line = ((~line & 1) + line)) < 254)
			line |= 2;
		// Snapping applies only on non-Game Gear chips with the display on, in the first 192 lines
		// or the last scanline; positions from 259 to 264 keep their rounded value and 265 up
		// become 284.
		if (!(vdp instanceof GGVDP) && vdp.isDisplayOn()
				&& (vdp.getLine() < 192 || vdp.getLine() == vdp.getScanlines() - 1)) {
			if (line < 229)
				line = ((line + 28) & (~0x1f)) + 3;
			else if (line < 259)
				line = ((line + 28) & (~0x1f)) + 3 - 2;
			else if (line >= 265)
				line = 284;
		}
		if (updateNow) {
			// first is the first pixel pair to take the new colour; Math.max keeps it at 0 for
			// negative positions.
			int first = Math.max(0, (line - 1) / 2 + 1);
			// Only when leaving the unmodified table do the earlier pairs need the old palette
			// copied in.
			if (colorsPointers != colorsPointersModified) {
				colors = colorsPointers[0];
				// Keep the old colors for the part of the line already drawn.
				for (i = 0; i < first && i < colorsBuffers.length; i++)
					System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
			}
			int b = vdp.getColorBlue(index), g = vdp.getColorGreen(index), r = vdp
					.getColorRed(index), max = vdp.getColorMaxIntensity();
			colors[index] = DisplayWindow.toPlatformColor(r * 255 / max, g
					* 255 / max, b * 255 / max);
			// Pairs from first to the end, including the shared last buffer, get the new palette.
			for (i = first; i < colorsBuffers.length; i++)
				System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
			colorsPointers = colorsPointersModified;
		}
		// Without constraint emulation the write is not queued as a dot.
		if (!emulateVDPconstraints)
			return;
		// blank is 1 when the bordered 284-pixel line is shown; otherwise the 13-pixel left border
		// is not drawn, so the position moves left by 13 and must stay below 256.
		int blank = (!smsHideBorders && !(vdp instanceof GGVDP)) ? 1 : 0;
		if (blank == 0)
			line -= 13;
		if (line < 0 || (blank != 0 && line >= 284) || (blank == 0 && line >= 256))
			return;
		// Finds the terminator; entries come in pairs, so i stays even.
		for (i = 0; colorWrites[i] >= 0; i += 2)
			;
		// Appends only if the pair and a new terminator fit: at i = 30 the pair goes to 30 and 31
		// and -1 to 32, so a 17th write in one line is dropped.
		if (i + 2 < colorWrites.length) {
			colorWrites[i++] = line;
			colorWrites[i++] = colors[index];
		}
		colorWrites[i] = -1;
	}

	/**
	 * Picks the renderer from the low four mode bits; the length given to spriteBuffer is the
	 * number of sprites allowed per line, 0 for modes that draw none.
	 */
	public void setMode(int value) {
		// Reset first so a count left from the old mode never indexes past a shorter new
		// spriteBuffer.
		spriteCount = 0;
		switch (value & 0xF) {
		case 0x0:
			renderer = new Mode0Renderer();
			spriteBuffer = new int[4];
			break;
		case 0x1:
			renderer = new Mode1Renderer();
			spriteBuffer = new int[0];
			break;
		case 0x2:
			renderer = new Mode2Renderer();
			spriteBuffer = new int[4];
			break;
		case 0x3:
			renderer = new Mode1extRenderer();
			spriteBuffer = new int[0];
			break;
		case 0x4:
			renderer = new Mode3Renderer();
			spriteBuffer = new int[4];
			break;
		case 0x5:
		case 0x7:
			renderer = new ModeInvalidRenderer();
			spriteBuffer = new int[0];
			break;
		case 0x6:
			renderer = new Mode3extRenderer();
			spriteBuffer = new int[4];
			break;
		case 0x9:
		case 0xD:
			renderer = new ModeInvalidTextRenderer();
			spriteBuffer = new int[0];
			break;
		case 0xC:
		case 0xF:
		case 0xB:
		case 0xE:
		case 0x8:
		case 0xA:
			// Mode 4 variants: 28 tile rows, or 32 for 0xB and 0xE, used by the renderer to wrap
			// the scrolled row.
			int rows = 28;
			switch (value & 0xF) {
			case 0xB:
			case 0xE:
				rows = 32;
				break;
			}
			renderer = new Mode4Renderer(rows);
			spriteBuffer = new int[8];
			break;
		default:
			System.err.println("Invalid Mode: " + value);
		}
	}

	/**
	 * The Game Gear maps TMS colour indices to the second half of the live palette,
	 * getColor(value, 8) reading colors[16 | value]; other chips use the fixed TMS_COLORS table.
	 */
	protected int getTmsColor(int value) {
		if (vdp instanceof GGVDP)
			return getColor(value, 8);
		else
			return TMS_COLORS[value];
	}

	/**
	 * Draws the current scanline, relying on prepareSprites having filled lineBuffer for it. With
	 * sync enabled the window is filled with 0 instead; in a skipped frame nothing is drawn but
	 * the bookkeeping below still runs.
	 */
	public void renderLine() {
		if (vdp.isSyncEnabled()) {
			displayWindow.fill(0);
		} else {
			if (!displayWindow.shouldSkipFrame()) {
				renderer.renderLine();
				// The next line starts again on the shared palette, which already holds every
				// write so far.
				colorsPointers = colorsPointersUnmodified;
				// Snapshots are kept only for lines below 256; the viewers map tilemap rows back
				// to these lines.
				if (vdp.getLine() < hScrollValues.length) {
					hScrollValues[vdp.getLine()] = vdp.getHorizontalScroll();
					baseAddressValues[vdp.getLine()] = vdp
							.getScreenMapBaseAddress(0);
					displayOnValues[vdp.getLine()] = vdp.isDisplayOn();
					modeBits[vdp.getLine()] = vdp.getModeBits();
				}
			}
		}
		// Dots queued by updateColor belong to this line only.
		if (emulateVDPconstraints)
			colorWrites[0] = -1;
		if (hasLightPhaser)
			handleLightPhasers();
		// The frame is presented when the line counter reaches the screen height; sprites not
		// drawn this frame take the VDP's current size setting and the marks are cleared for the
		// next frame.
		if (vdp.getLine() == vdp.getScreenHeight()) {
			displayWindow.renderFrame(vdp instanceof GGVDP);
			for (int i = 0; i < largeSprites.length; i++) {
				if (!largeSpritesSet[i])
					largeSprites[i] = vdp.isLargeSpritesEnabled();
			}
			Arrays.fill(largeSpritesSet, false);
		}
	}

	private void handleLightPhasers() {
		handleLightPhaser(lightPhasers[0]);
		handleLightPhaser(lightPhasers[1]);
	}

	/**
	 * Fires the sensor when the crosshair covers the current line and the average colour under it
	 * is bright enough. Pointer y and the line are compared in window coordinates, which include
	 * the top border when borders are shown.
	 */
	private void handleLightPhaser(SMSLightPhaser lightPhaser) {
		if (lightPhaser != null
				&& lightPhaser.getPointerInputProvider().isOnScreen()) {
			int y = lightPhaser.getPointerInputProvider().getY(), line = this.vdp
					.getLine();
			// Both values move down by the top border; the line wraps at the scanline count, so
			// the last scanlines of the frame land in the top border rows.
			if (!smsHideBorders) {
				y += this.vdp.getLinesTopBorder();
				line = (line + this.vdp.getLinesTopBorder())
						% this.vdp.getScanlines();
			}
			// Rows within CROSSHAIR_RADIUS of the pointer count as lit, giving a round crosshair
			// up to 7 rows tall.
			int dy = Math.abs(y - line);
			if (dy <= CROSSHAIR_RADIUS) {
				int color = getAverageRGB(lightPhaser.getPointerInputProvider()
						.getX(), lightPhaser.getPointerInputProvider().getY(),
						dy);
				// Weighted brightness with the green byte counted 3 times, the top byte twice and
				// the low byte once; the maximum is 6 * 255 = 1530, and the threshold of 510 is a
				// third of that.
				int y2 = 3 * ((color >> 8) & 0xFF) + 2 * (color >> 16)
						+ (color & 0xFF);
				// Only bright enough pixels trigger the sensor.
				if (y2 > 255 * 2) {
					// The sensor window is centred on the pointer column plus 24, widened by the
					// crosshair's half-chord dx at this row, so dy = 2 gives dx = round(sqrt(9 -
					// 4)) = 2; the end of the window gets a further 166.
					int cycle = lightPhaser.getPointerInputProvider().getX()
							+ 24;
					int dx = (int) Math
							.round(Math.sqrt(CROSSHAIR_RADIUS * CROSSHAIR_RADIUS - dy * dy));
					// Light phasers are only handled with an SMS2VDP, as the cast here and in
					// setInputDevice requires.
					SMS2VDP _vdp = (SMS2VDP) this.vdp;
					if (lightPhaser == lightPhasers[0])
						_vdp.setTH0cycles(cycle - dx, cycle + dx + 166);
					else
						_vdp.setTH1cycles(cycle - dx, cycle + dx + 166);
				}
			}
		}
	}

	/**
	 * Averages the 2 * dx + 1 window pixels on row y centred on x, dx being the crosshair
	 * half-width at distance dy, so dy = 0 gives dx = 3 and seven samples. Rows below 1 return 0,
	 * which never passes the brightness test.
	 */
	private int getAverageRGB(int x, int y, int dy) {
		if (y < 1)
			return 0;
		int r = 0, g = 0, b = 0, count = 0,
				dx = (int) Math.round(Math.sqrt(CROSSHAIR_RADIUS
						* CROSSHAIR_RADIUS - dy * dy));
		for (int i = -dx; i <= dx; i++) {
			int rgb_colour = displayWindow
					.getColorDirect(x + i, y);
			r += rgb_colour >> 16;
			g += (rgb_colour >> 8) & 0xff;
			b += rgb_colour & 0xff;
			count++;
		}
		// Channels are averaged separately and packed back into the bit positions they were read
		// from.
		return (((r / count) << 16) | ((g / count) << 8) | ((b / count)));
	}

	/**
	 * Selects and clears the current line's buffer before the renderer scans sprites into it, so
	 * the line number must be below 241.
	 */
	public void prepareSprites() {
		lineBuffer = lineBuffers[vdp.getLine()];
		Arrays.fill(lineBuffer, 0);
		renderer.prepareSprites();
	}

	@Override
	public boolean isWideSprites() {
		return renderer instanceof TMSRenderer;
	}

	@Override
	public int[][] getSpriteData(int dest[][]) {
		int[][] spriteData = dest;
		if (renderer instanceof TMSRenderer) {
			if (spriteBuffer.length == 0)
				return dest != null && dest.length == 0 ? dest : new int[0][];
			spriteData = dest != null && dest.length == 32
					&& dest[0].length == 4 ? dest : new int[32][4];
			// TMS attributes are four bytes per sprite at table | i * 4.
			for (int i = 0; i < 32; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | i << 2], x = vram[vdp
						.getSpriteAttributeTableAddress(i) | i << 2 | 1], t = vram[vdp
						.getSpriteAttributeTableAddress(i) | i << 2 | 2];
				// Values from 0xF0 up wrap to negatives so a sprite just above the top shows
				// partly: 0xF8 becomes -8.
				if (y >= 0xF0)
					y -= 256;
				spriteData[i][0] = y;
				spriteData[i][1] = x;
				spriteData[i][2] = t;
				spriteData[i][3] = vram[vdp
						.getSpriteAttributeTableAddress(i) | i << 2 | 3];
			}
		} else if (renderer instanceof Mode4Renderer) {
			// The cast holds because Mode4Renderer's constructor already requires an SMS2VDP. Mode
			// 4 keeps 64 y bytes at table | i and x/tile pairs from table | 0x80, and x is reduced
			// by 8 when sprite shift is on.
			SMS2VDP _vdp = (SMS2VDP) vdp;
			spriteData = dest != null && dest.length == 64
					&& dest[0].length == 3 ? dest : new int[64][3];
			for (int i = 0; i < 64; i++) {
				int y = vram[_vdp.getSpriteAttributeTableAddress(i) | i], x = vram[_vdp
						.getSpriteAttributeTableAddress(i) | 0x80 | i << 1]
						- (_vdp.isSpriteShiftEnabled() ? 8 : 0), t = vram[_vdp
						.getSpriteAttributeTableAddress(i) | 0x80 | i << 1 | 1];
				if (y >= 0xF0)
					y -= 256;
				spriteData[i][0] = y;
				spriteData[i][1] = x;
				spriteData[i][2] = t;
			}
		}
		return spriteData;
	}

	@Override
	public void setSpriteToHighlight(int sprite) {
		highlightSprite(spriteToHighlight = sprite);
	}

	/**
	 * Draws the viewer's selection box around sprite i, or erases it for a negative index. The y
	 * byte is increased by 1 because sprites start one line below their y value, as the dy = line
	 * - (y + 1) tests in the sprite scans show.
	 */
	private void highlightSprite(int i) {
		if (i < 0)
			displayWindow.eraseSelectionCursor();
		else if (renderer instanceof TMSRenderer) {
			int y = vram[vdp.getSpriteAttributeTableAddress(i) | i << 2] + 1, x = vram[vdp
					.getSpriteAttributeTableAddress(i) | i << 2 | 1];
			// Attribute bit 0x80 moves a TMS sprite 32 pixels left; its box is 8 pixels, doubled
			// for magnification and again for large sprites, so both together give 32.
			boolean earlyClock = (((TMSRenderer) renderer).getSpriteAttributes(
					i, 0) & 0x80) != 0;
			if (y >= 192)
				y -= 256;
			if (earlyClock)
				x -= 32;
			if (((TMSRenderer) renderer).isSpriteXdoubled())
				x <<= 1;
			boolean large = vdp.isLargeSpritesEnabled(), emb = vdp
					.isDoubledSpritesEnabled();
			int sizeY = 8, sizeX = 8;
			if (emb) {
				sizeY *= 2;
				sizeX *= 2;
			}
			if (large) {
				sizeY *= 2;
				sizeX *= 2;
			}
			displayWindow.setSelectionCursor(x, y, sizeX, sizeY);
		} else {
			// Mode 4 boxes are 8 wide, 16 when magnified; large sprites double only the height.
			SMS2VDP _vdp = (SMS2VDP) vdp;
			boolean large = _vdp.isLargeSpritesEnabled(), emb = _vdp
					.isDoubledSpritesEnabled();
			int y = vram[_vdp.getSpriteAttributeTableAddress(i) | i] + 1, x = vram[_vdp
					.getSpriteAttributeTableAddress(i) | 0x80 | i << 1]
					- (_vdp.isSpriteShiftEnabled() ? 8 : 0);
			if (y >= _vdp.getScreenHeight())
				y -= 256;
			int sizeY = 8, sizeX = 8;
			if (emb) {
				sizeX *= 2;
				sizeY *= 2;
			}
			if (large)
				sizeY *= 2;
			displayWindow.setSelectionCursor(x, y, sizeX, sizeY);
		}
	}

	@Override
	public int getSpriteTile(int i, int[][] spriteData) {
		// Maps a sprite's pattern number to a tileset tile: Mode 2 puts sprite patterns on page 3,
		// tiles 768 up; otherwise the sprite pattern address over 32 selects the page, so 0x2000
		// >> 5 = 256 and pattern 4 becomes tile 260.
		return isMode2Renderer() ? (768 | spriteData[i][2])
				: ((vdp.getSpritePatternAddress() >> 5) | spriteData[i][2]);
	}

	@Override
	public String getSpriteAttributes(int i) {
		return ""; // Unsupported.
	}

	@Override
	public int getAddressOfSpriteVpos(int i) {
		// Mode 4 layout: the y byte sits at table | i, the x byte at table | 0x80 | i * 2 and the
		// tile byte right after it.
		return vdp.getSpriteAttributeTableAddress(i) | i;
	}

	@Override
	public int getAddressOfSpriteHpos(int i) {
		return vdp.getSpriteAttributeTableAddress(i) | 0x80 | i << 1;
	}

	@Override
	public int getAddressOfSpriteTile(int i) {
		return vdp.getSpriteAttributeTableAddress(i) | 0x80 | i << 1 | 1;
	}

	@Override
	public int getAddressOfSpriteAttributes(int i) {
		return -1; // Unsupported.
	}

	@Override
	public String getCPUAddressOfSprite(int i) {
		return null; // Unsupported.
	}

	@Override
	public boolean hasSpriteAttributes() {
		return false; // Unsupported.
	}

	@Override
	public String getNameOfSpriteLocation() {
		return "VRAM";
	}

	@Override
	public int[] getTilemapData(int address, int[] tilemap,
			ViewerCache viewerCache) {
		int[] tilemapData;
		// Shift the viewer choice so "Auto" becomes -1.
		address--;
		// The result is always 32 by 32 entries; a passed array of that size is reused.
		tilemapData = tilemap != null && tilemap.length == 32 * 32 ? tilemap
				: new int[32 * 32];
		// TMS maps use one byte per entry, copied straight from VRAM and cut short at the end of
		// VRAM.
		if (renderer instanceof TMSRenderer) {
			// Use the selected base address or the VDP one for "Auto".
			int baseAddress = (address < 0) ? vdp.getScreenMapBaseAddress(0)
					: (((getBaseAddressNames().length - 2 - address) << 11));
			System.arraycopy(vram, baseAddress, tilemapData, 0,
					Math.min(vram.length - baseAddress, tilemapData.length));
		} else if (renderer instanceof Mode4Renderer) {
			SMS2VDP _vdp = (SMS2VDP) vdp;
			// For indices 0 to 7, (address ^ 7) << 11 matches the BASE_ADDRESS_NAMES formula:
			// index 0 gives 0x3800.
			int baseAddress = (address < 0) ? _vdp.getScreenMapBaseAddress(0)
					: (address ^ 7) << 11;
			// Mode 4 maps have 32 rows on screens taller than 192 lines and 28 otherwise, with two
			// bytes per entry and 64 bytes per row.
			for (int line = 0; line < (_vdp.getScreenHeight() > 192 ? 32 : 28); line++) {
				int i;
				// Finds the scanline where this row appears under the current vertical scroll,
				// wrapping negatives by the map height in pixels: row 3 with scroll 40 gives 24 -
				// 40 = -16, plus 224 = 208. With "Auto" that line's recorded base address is used.
				for (i = line * 8 - _vdp.getVerticalScroll(); i < 0; i += _vdp.getScreenHeight() > 192 ? 256
						: 224)
					;
				int lineBaseAddress = ((address < 0) ? baseAddressValues[i]
						: baseAddress) + line * 64;
				for (int x = 0; x < 32; x++) {
					// The & 0x3FFE keeps the address inside 16 KB and even; entries are stored low
					// byte first.
					int p = (lineBaseAddress | ((x & 31) << 1))
							& 0x3FFE;
					tilemapData[line * 32
							+ x] = (vram[p | 1] << 8) | vram[p];
				}
			}
		}
		return tilemapData;
	}

	@Override
	public int getVRAMAddressOfTilemapEntry(int x, int address,
			ViewerCache viewerCache) {
		// x is the entry index, row * 32 + column; without a VDP the address is 0.
		if (vdp == null)
			return 0;
		int baseAddress = (--address < 0) ? vdp.getScreenMapBaseAddress(0)
				: (((getBaseAddressNames().length - 2 - address) << 11));
		// Chips other than SMS2VDP, and lines whose recorded mode bits are below 8, use one byte
		// per entry.
		if (!(vdp instanceof SMS2VDP))
			return baseAddress + x;
		SMS2VDP _vdp = (SMS2VDP) vdp;
		int i;
		for (i = x / 32 * 8 - _vdp.getVerticalScroll(); i < 0; i += _vdp.getScreenHeight() > 192 ? 256
				: 224)
			;
		if (modeBits[i] < 8)
			return baseAddress + x;
		int lineBaseAddress = (address < 0) ? baseAddressValues[i]
				: baseAddress;
		// Mode 4 entries are two bytes, so entry x sits at base + 2 * x; the 64-byte row offset is
		// already included, since 32 entries times 2 is 64.
		return lineBaseAddress + (x << 1);
	}

	@Override
	public int getVRAMAddressOfTilemapEntryAttributes(int x, int address,
			ViewerCache viewerCache) {
		// The attribute byte follows the tile byte.
		return getVRAMAddressOfTilemapEntry(x, address, viewerCache) + 1;
	}

	@Override
	public String getCPUAddressOfTilemapEntry(int x, int address,
			ViewerCache viewerCache) {
		return null; // Unsupported.
	}

	@Override
	public String getTilemapEntryAttributes(int index, int[] tilemapData) {
		// Only SMS2VDP lines with mode bits of 8 or more are decoded, their line found as in
		// getVRAMAddressOfTilemapEntry.
		if (!(vdp instanceof SMS2VDP))
			return "None";
		int i;
		for (i = index / 32 * 8 - vdp.getVerticalScroll(); i < 0; i += vdp
				.getScreenHeight() > 192 ? 256 : 224)
			;
		if (modeBits[i] < 8)
			return "None";
		// Shows the high byte and its decoded bits; entry 0x0A05 gives $0A with hflip true, vflip
		// false, palette 1 and priority false.
		return String.format("$%02X", tilemapData[index] >> 8)
				+ " (hflip: " + isTilemapEntryHflip(tilemapData[index])
				+ " | vflip: " + isTilemapEntryVflip(tilemapData[index])
				+ " | palette: " + getTilemapEntryPalette(tilemapData[index])
				+ " | priority: "
				+ isTilemapEntryPriority(tilemapData[index]) + ")";
	}

	/**
	 * Bit 0x200 of a Mode 4 entry; vflip is 0x400, the palette 0x800 and priority 0x1000.
	 */
	private static boolean isTilemapEntryHflip(int tile) {
		return (tile & 0x200) != 0;
	}

	private static boolean isTilemapEntryVflip(int tile) {
		return (tile & 0x400) != 0;
	}

	private static int getTilemapEntryPalette(int tile) {
		return (tile & 0x800) >> 11;
	}

	private static boolean isTilemapEntryPriority(int tile) {
		return (tile & 0x1000) != 0;
	}

	@Override
	public boolean hasTilemapAttributes() {
		return true;
	}

	@Override
	public Dimension getTilemapDimension(boolean gaps) {
		// With gaps, both sizes gain one pixel per 8: 256 becomes 287 and 192 lines become 192 +
		// 23 = 215.
		int lines = getTilemapLines();
		if (lines == 256)
			return new Dimension(gaps ? 287 : 256, gaps ? lines
					+ (lines - 1) / 8 : lines);
		// Only if every recorded line is in text mode 1 does the map use the narrower 240 pixels,
		// 279 with gaps; any other line keeps 256.
		for (int i = 0; i < modeBits.length; i++) {
			if (modeBits[i] != 0x01)
				return new Dimension(gaps ? 287 : 256, gaps ? lines
						+ (lines - 1) / 8 : lines);
		}
		// Mode 1.
		return new Dimension(gaps ? 279 : 240, gaps ? lines + (lines - 1) / 8
				: lines);
	}

	protected int getTilemapLines() {
		// Starts at 256 / 8 * 6 = 192; any line with mode bits of 8 or more raises it to 224, and
		// any line in 0xB or 0xE returns 256 at once.
		int lines = WIDTH / (WIDTH / 32) * 6;
		for (int i = 0; i < modeBits.length; i++) {
			int b = modeBits[i];
			if (b == 0xB || b == 0xE)
				return 256;
			if (b >= 8)
				lines = Math.max(lines, 224);
		}
		return lines;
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
	public void renderTilemap(ViewerWindow viewerWindow, int baseAddressIndex,
			int paletteColumn, boolean revealInvisibleGapTiles,
			boolean analyzeTiles, ViewerCache viewerCache) {
		if (vdp == null)
			return;
		// Shift the viewer choice so "Auto" becomes -1.
		baseAddressIndex--;
		int lines = getTilemapLines();
		for (int line = 0; line < lines; line++)
			renderTilemapLine(viewerWindow, line, modeBits[line], baseAddressIndex,
					revealInvisibleGapTiles, analyzeTiles);
		// Outline the visible area.
		if (vdp instanceof SMS2VDP && (modeBits[0] & 8) != 0) {
			// The outline needs an SMS2VDP whose first recorded line has mode bit 8 set, and is
			// drawn one row of the visible window at a time.
			SMS2VDP _vdp = (SMS2VDP) vdp;
			// A Game Gear outside SMS mode shows a 160 by 144 window centred in the screen.
			boolean gg = _vdp instanceof GGVDP && !((GGVDP) _vdp).isSmsMode();
			int h = gg ? 144 : _vdp.getScreenHeight();
			for (int row = 0; row < h; row++) {
				int y, width, left;
				// The window's map row is the screen row plus vertical scroll and the centring
				// offset, wrapped at 256 or 224; its left edge is 48, half of 256 - 160, minus
				// that line's horizontal scroll, wrapped to 0-255.
				if (gg) {
					y = ((row + getVerticalScroll() + (_vdp
							.getScreenHeight() - h) / 2) % (_vdp
							.getScreenHeight() > 192 ? 256 : 224));
					width = 160;
					left = 48 - hScrollValues[row
							+ (_vdp.getScreenHeight() - h) / 2] & 0xFF;
				} else {
					boolean ggSmsMode = _vdp instanceof GGVDP && ((GGVDP) _vdp)
							.isSmsMode();
					y = ((row + getVerticalScroll()) % (_vdp
							.getScreenHeight() > 192 ? 256 : 224));
					// SMS mode on a Game Gear shows 240 pixels from column 8, a blanked left
					// column shows 248 from column 8, otherwise all 256.
					width = ggSmsMode ? 240 : _vdp.isLeftColumnBlank() ? 248 : 256;
					left = (!_vdp.isLeftColumnBlank() && !ggSmsMode ? 0 : 8)
							- hScrollValues[row] & 0xFF;
				}
				// right can wrap below left, and the edges are then drawn across the map's end.
				// Side columns are marked on every row; the top and bottom edges are drawn only on
				// the first and last rows, one map line outside the window.
				int right = left + width & 0xFF;
				if (left > 0)
					viewerWindow.xorColor(toTilemapCoord(left - 1,
							revealInvisibleGapTiles), toTilemapCoord(y,
							revealInvisibleGapTiles), DisplayWindow.COLOR_WHITE);
				if (right > 0)
					viewerWindow.xorColor(toTilemapCoord(right,
							revealInvisibleGapTiles), toTilemapCoord(y,
							revealInvisibleGapTiles), DisplayWindow.COLOR_WHITE);
				if (row == 0 && y > 0) {
					// A wrapped window needs its top edge in two segments, from left to the map's
					// end and from 0 to right.
					if (right < left) {
						viewerWindow.xorColor(
								toTilemapCoord(left - 1,
										revealInvisibleGapTiles),
								toTilemapCoord(y - 1,
										revealInvisibleGapTiles),
								toTilemapCoord(WIDTH
										- (left - 1),
										revealInvisibleGapTiles),
								DisplayWindow.COLOR_WHITE);
						if (right > 0)
							viewerWindow.xorColor(
									toTilemapCoord(0, revealInvisibleGapTiles),
									toTilemapCoord(y - 1,
											revealInvisibleGapTiles),
									toTilemapCoord(right
											+ 1, revealInvisibleGapTiles),
									DisplayWindow.COLOR_WHITE);
					} else
						viewerWindow.xorColor(toTilemapCoord(
								Math.max(0, left - 1),
								revealInvisibleGapTiles), toTilemapCoord(
								y - 1, revealInvisibleGapTiles),
								toTilemapCoord(Math.min(WIDTH - left,
										width + (left > 0 ? 2 : 1)),
										revealInvisibleGapTiles),
								DisplayWindow.COLOR_WHITE);
				} else if (row == h - 1
						&& y < (_vdp.getScreenHeight() > 192 ? 256 : 224)
								- 1) {
					if (right < left) {
						viewerWindow.xorColor(
								toTilemapCoord(left - 1,
										revealInvisibleGapTiles),
								toTilemapCoord(y + 1,
										revealInvisibleGapTiles),
								toTilemapCoord(
										(WIDTH - 1)
												- (left - 1),
										revealInvisibleGapTiles),
								DisplayWindow.COLOR_WHITE);
						if (right > 0)
							viewerWindow.xorColor(
									toTilemapCoord(0, revealInvisibleGapTiles),
									toTilemapCoord(y + 1,
											revealInvisibleGapTiles),
									toTilemapCoord(right
											+ 1, revealInvisibleGapTiles),
									DisplayWindow.COLOR_WHITE);
					} else
						viewerWindow.xorColor(toTilemapCoord(
								Math.max(0, left - 1),
								revealInvisibleGapTiles), toTilemapCoord(
								y + 1, revealInvisibleGapTiles),
								toTilemapCoord(Math.min(WIDTH - left,
										width + (left > 0 ? 2 : 1)),
										revealInvisibleGapTiles),
								DisplayWindow.COLOR_WHITE);
				}
			}
		}
	}

	protected void renderTilemapLine(ViewerWindow viewerWindow, int line,
			int b, int baseAddressIndex, boolean revealInvisibleGapTiles,
			boolean analyzeTiles) {
		// The base address is the VDP's for "Auto" (index -1) or computed from the chosen entry as
		// in getTilemapData; b is the line's recorded mode bits.
		int baseAddress = (baseAddressIndex < 0) ? vdp.getScreenMapBaseAddress(0)
				: (((getBaseAddressNames().length - 2 - baseAddressIndex) << 11));
		int row, baseAddress2;
		int borderWidth = revealInvisibleGapTiles ? 1 : 0, borderHeight = revealInvisibleGapTiles ? 1
				: 0;
		switch (b) {
		// Mode 0: one name byte per tile, one colour byte per 8 names (T >> 3) and one pattern
		// byte per tile row; bit 7 is the leftmost pixel and colour 0 shows the backdrop.
		case 0: {
			row = (line / 8);
			baseAddress2 = (baseAddress + (row << 5));
			int ctaddr = (vdp.getColorTableAddress());
			int ptaddr = (vdp.getPatternGeneratorTableAddress() + (line & 0x07));
			for (int t = 0; t < 32; t++) {
				int T = vram[baseAddress2 | t],
						F = vram[ctaddr + (T >> 3)], P = vram[ptaddr + (T << 3)];
				viewerWindow.setCursor(t * (8 + borderWidth), row
						* (8 + borderHeight) + (line & 7));
				for (int b2 = 0; b2 < 8; b2++) {
					int c = ((P >> (b2 ^ 7)) & 1) != 0 ? F >> 4 : F & 15;
					viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
							: getTmsColor(vdp.getBackDropColor()));
				}
			}
			break;
		}
		case 1: {
			// Text mode: 40 columns of 6 pixels when b matches the line's recorded bits, which
			// renderTilemap always passes, otherwise 80.
			int width = (b == modeBits[line] ? 40 : 80);
			row = (line / 8);
			baseAddress2 = (baseAddress + row * width);
			int ptaddr = (vdp.getPatternGeneratorTableAddress() + (line & 0x07));
			int ctaddr = (vdp.getColorTableAddress());
			for (int t = 0; t < width; t++) {
				int T = vram[baseAddress2 + t] << 3, P = vram[ptaddr + T];
				viewerWindow.setCursor(t * (6 + borderWidth),
						row * (8 + borderHeight) + (line & 7));
				for (int b2 = 0; b2 < 6; b2++) {
					int c = (((P >> (b2 ^ 7)) & 1) != 0) ? vdp.getTextColor(t, ctaddr) : vdp
							.getBackDropColor(t * 6 + b2, ctaddr);
					viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
							: getTmsColor(vdp.getBackDropColor()));
				}
			}
			break;
		}
		case 2: {
			row = (line / 8);
			baseAddress2 = (baseAddress + (row << 5));
			int band = row / 8 * 256;
			int ctaddr = vdp.getColorTableAddress() + band * 8
					+ (line & 7);
			int ptaddr = vdp.getPatternGeneratorTableAddress() + band * 8
					+ (line & 7);
			for (int t = 0; t < 32; t++) {
				int T = (vram[baseAddress2 | t]) << 3,
						F = vram[(ctaddr + T) & vdp.getColorTableMask()], P = vram[(ptaddr + T)
								& vdp.getPatternGeneratorTableMask()];
				viewerWindow.setCursor(t * (8 + borderWidth), row
						* (8 + borderHeight) + (line & 7));
				for (int b2 = 0; b2 < 8; b2++) {
					int c = ((P >> (b2 ^ 7)) & 1) != 0 ? F >> 4 : F & 15;
					viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
							: getTmsColor(vdp.getBackDropColor()));
				}
			}
			break;
		}
		case 4: {
			row = (line / 8);
			baseAddress2 = (baseAddress + (row << 5));
			int ptaddr = (vdp.getPatternGeneratorTableAddress()
					+ ((row & 3) << 1) + ((line >> 2) & 1));
			for (int t = 0; t < 32; t++) {
				int T = vram[baseAddress2 | t] << 3,
						P = vram[ptaddr + T],
						left = P >> 4,
						c = left > 0 ? getTmsColor(left) : getTmsColor(vdp
								.getBackDropColor()),
						right = (P & 15),
						lineOffset = line + (revealInvisibleGapTiles ? (line / 8)
								: 0);
				viewerWindow
						.setColor(t * (8 + borderWidth), lineOffset, 4, c);
				viewerWindow.setColor(t * (8 + borderWidth)
						+ 4, lineOffset, 4,
						right > 0 ? getTmsColor(right) : getTmsColor(vdp
								.getBackDropColor()));
			}
			break;
		}
		case 8:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
			// Mode 4 lines: with "Auto", each map row is read through the base address recorded
			// for the scanline where it appears.
			if (vdp instanceof SMS2VDP) {
				SMS2VDP _vdp = (SMS2VDP) vdp;
				row = (line / 8);
				for (int t = 0; t < 32; t++) {
					int scrolledLine;
					for (scrolledLine = line - _vdp.getVerticalScroll(); scrolledLine < 0; scrolledLine += (_vdp
							.getScreenHeight() > 192 ? 256 : 224))
						;
					// Rows are 64 bytes and entries 2; entries whose high byte would lie past VRAM
					// are skipped.
					baseAddress2 = (baseAddressIndex < 0 ? baseAddressValues[scrolledLine]
							: baseAddress)
							+ (row << 6) | ((t & 31) << 1);
					if ((baseAddress2 | 1) >= vram.length)
						continue;
					int entry = vram[baseAddress2 | 1] << 8 | vram[baseAddress2];
					// The entry's low 11 bits shifted left by 3 form the pattern index with its
					// flip bits, so flipped tiles show flipped. With analyzeTiles pixels use the
					// entry's palette half; otherwise raw indices are shown in TMS colours.
					int data[] = getPatternData(((entry & 0x07FF) << 3) | (line & 7));
					viewerWindow.setCursor(t * (8 + borderWidth), row
							* (8 + borderHeight) + (line & 7));
					for (int b2 = 0; b2 < data.length; b2++) {
						viewerWindow
								.setNextColor(analyzeTiles ? getColor(data[b2],
										(entry & 0x0800) >> 8)
										: getTmsColor(data[b2]));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds one gap pixel per 8 and caps the result at 287, so 20 becomes 22.
	 */
	protected static int toTilemapCoord(int x, boolean revealInvisibleGapTiles) {
		return revealInvisibleGapTiles ? Math.min(287, x
				+ x / 8) : x;
	}

	/**
	 * Mode 2 has three pattern bands plus a sprite page; other TMS modes have one page, plus one
	 * for sprites when the mode has them; Mode 4 has two pages of 256 tiles.
	 */
	protected int getNumTilesetPages() {
		return renderer instanceof TMSRenderer ? (isMode2Renderer() ? 4
				: (spriteBuffer.length > 0 ? 2 : 1)) : 2;
	}

	@Override
	public Dimension getTilesetDimension(int width, boolean patternPlane,
			boolean revealInvisibleGapTiles) {
		// In the TMS pattern plane tiles are grouped 2 by 2, so rows hold width / 2 groups 16
		// pixels high, and pages are separated by one line. Mode 4 with width 16 and no gaps gives
		// 128 by 8 * 256 * 2 / 16 + 1 = 257.
		int pages = getNumTilesetPages();
		int w = (patternPlane && renderer instanceof TMSRenderer) ? (revealInvisibleGapTiles ? getTileWidth(patternPlane) + 1
				: getTileWidth(patternPlane))
				: (revealInvisibleGapTiles ? getTileWidth(patternPlane) + 1
						: getTileWidth(patternPlane)), h = patternPlane ? (revealInvisibleGapTiles ? 17
				: 16)
				: (revealInvisibleGapTiles ? 9 : 8);
		return new Dimension(w
				* ((patternPlane && renderer instanceof TMSRenderer) ? (width / 2)
						: width)
				- (revealInvisibleGapTiles ? 1 : 0),
				((h * (patternPlane ? 128 : 256)) * pages) / width
						+ (pages - 1) - (revealInvisibleGapTiles ? 1 : 0));
	}

	@Override
	public int getTileWidth(boolean fullPattern) {
		// Text mode 1 tiles are 6 pixels wide and others 8; the TMS pattern plane shows two tiles
		// side by side.
		return (fullPattern && renderer instanceof TMSRenderer) ? getTileWidth(false)
				* 2
				: (renderer instanceof Mode1Renderer ? 6
						: 8);
	}

	@Override
	public boolean isLayoutSupported(int tileLayout) {
		int pages = renderer instanceof TMSRenderer ? 1 : 2;
		// A layout must divide the tile count, 2048 in TMS modes and 4096 in Mode 4.
		return (2048 * pages) % tileLayout == 0;
	}

	@Override
	public boolean is8x16supported() {
		return true;
	}

	@Override
	public int getTileAt(int x, int y, int width, boolean patternPlane,
			boolean revealInvisibleGapTiles) {
		int w = revealInvisibleGapTiles ? getTileWidth(patternPlane) + 1
				: getTileWidth(patternPlane);
		int h;
		if (patternPlane)
			h = revealInvisibleGapTiles ? 17 : 16;
		else
			h = revealInvisibleGapTiles ? 9 : 8;
		// Inverse of getTileX and getTileY; a pattern-plane cell covers 4 tiles in TMS modes and 2
		// in Mode 4, so the cell number is scaled back to its first tile.
		int tile = (y / h) * (patternPlane && renderer instanceof TMSRenderer ? (width / 2)
				: width) + ((x / w) % width);
		return patternPlane ? (tile * (renderer instanceof TMSRenderer ? 4 : 2))
				: tile;
	}

	@Override
	public boolean isTileValid(int tileIndex) {
		// Mode 2 has four pages of 256 tiles; the other modes at most two.
		if (isMode2Renderer())
			return tileIndex >= 0 && tileIndex < 1024;
		return tileIndex >= 0 && tileIndex < 512;
	}

	@Override
	public int getTileX(int index, int width, boolean patternPlane,
			boolean revealInvisibleGapTiles) {
		// In the pattern plane several tiles share one cell, so the index is divided by 4 in TMS
		// modes and by 2 in Mode 4.
		int tile = patternPlane ? index
				>> (renderer instanceof TMSRenderer ? 2 : 1) : index;
		return (tile % (patternPlane && renderer instanceof TMSRenderer ? (width / 2)
				: width))
				* (revealInvisibleGapTiles ? getTileWidth(patternPlane) + 1
						: getTileWidth(patternPlane));
	}

	@Override
	public int getTileY(int index, int width, boolean patternPlane,
			boolean revealInvisibleGapTiles) {
		// index / 256 adds the one-line gap between pages.
		return patternPlane ? ((index >> 1) / width)
				* (revealInvisibleGapTiles ? 17 : 16) + index / 256
				: (index / width) * (revealInvisibleGapTiles ? 9 : 8)
						+ index / 256;
	}

	@Override
	public int getTileVRAMaddress(int tile) {
		// TMS tiles on the sprite page come from the sprite pattern table and others from the
		// pattern generator, 8 bytes each; Mode 4 tiles are 32 bytes, so tile 5 starts 160 bytes
		// into the generator.
		return vdp == null ? 0
				: (renderer instanceof TMSRenderer ? (((tile / 256) == getTilesetSpritesPage()) ? (vdp
						.getSpritePatternAddress() + 8 * (tile % 256))
						: (vdp.getPatternGeneratorTableAddress() + 8 * tile))
						: (vdp.getPatternGeneratorTableAddress() + 32 * tile));
	}

	@Override
	public int getTilePixelColor(int tile, int x, int fullTile,
			ViewerCache viewerCache) {
		// Only Mode 4 tiles report colours; negative arguments and TMS modes give -1.
		if (tile < 0 || x < 0)
			return -1; // Unsupported.
		if (renderer instanceof TMSRenderer)
			return -1; // Unsupported.
		// fullTile is the palette choice offset by 2; "Auto" gives -2 and takes each tile's
		// guessed palette.
		int index = fullTile - 2;
		int palettes[] = index < 0 ? guessPalettes(viewerCache) : null;
		index = palettes != null ? palettes[tile] : index;
		// x counts pixels through the tile row by row, 8 per row: 19 is row 2, column 3.
		int line = x / getTileWidth(false);
		x %= getTileWidth(false);
		int data[] = getPatternData(((((index & 1) << 11) | tile) & 0x07FF) << 3 | line);
		// The result is the palette half times 16 plus the pixel's colour index.
		return (index * 16) + data[x];
	}

	@Override
	public int getTilePixelOffset(int tile) {
		return renderer instanceof Mode4Renderer ? ((tile / 8) * 4) : 0;
	}

	@Override
	public String getTileCPUaddress(int tile) {
		return null; // Unsupported.
	}

	protected boolean isMode2Renderer() {
		return renderer instanceof Mode2Renderer;
	}

	protected int getTilesetSpritesPage() {
		// Page that shows sprite patterns in the tileset: 3 in Mode 2, 1 when the mode has sprites
		// and a second page, otherwise 0.
		return isMode2Renderer() ? 3
				: ((spriteBuffer.length > 0 && getNumTilesetPages() > 1) ? 1
						: 0);
	}

	/**
	 * Draws every tile of every page. In TMS modes index picks the background: 3 pink, 2 TMS
	 * colour 1, 1 the backdrop, otherwise the viewer's, and 4 draws sprite pixels black. In Mode 4
	 * index is the palette choice offset by 2, as for getPaletteNames.
	 */
	@Override
	public void renderTileset(ViewerWindow viewerWindow, int index, int width,
			boolean patternPlane, boolean revealInvisibleGapTiles,
			ViewerCache viewerCache) {
		int h = revealInvisibleGapTiles ? 9 : 8;
		if (renderer instanceof TMSRenderer) {
			int backgroundColor;
			int w = renderer instanceof Mode1Renderer ? 6 : 8;
			if (index == 3)
				backgroundColor = Color.PINK.getRGB();
			else if (index == 2)
				backgroundColor = getTmsColor(1);
			else if (index == 1)
				backgroundColor = getTmsColor(vdp.getBackDropColor());
			else
				backgroundColor = viewerWindow.getBackgroundRGB();
			int p = getTilesetSpritesPage();
			for (int t = 0; t < 256; t++) {
				int x, y;
				if (patternPlane)
					switch (t % 4) {
					case 0:
						x = ((t / 4) * 2) % width / 2
								* (revealInvisibleGapTiles ? w * 2 + 1
										: w * 2);
						y = ((t / 4) * 2) / width * 2 / 2
								* (revealInvisibleGapTiles ? 17 : 16);
						break;
					case 1:
						x = ((t / 4) * 2) % width / 2
								* (revealInvisibleGapTiles ? w * 2 + 1
										: w * 2);
						y = ((t / 4) * 2) / width * 2 / 2
								* (revealInvisibleGapTiles ? 17 : 16) + 8;
						break;
					case 2:
						x = ((t / 4) * 2) % width / 2
								* (revealInvisibleGapTiles ? w * 2 + 1
										: w * 2) + w;
						y = ((t / 4) * 2) / width * 2 / 2
								* (revealInvisibleGapTiles ? 17 : 16);
						break;
					default:// 3
						x = ((t / 4) * 2) % width / 2
								* (revealInvisibleGapTiles ? w * 2 + 1
										: w * 2) + w;
						y = ((t / 4) * 2) / width * 2 / 2
								* (revealInvisibleGapTiles ? 17 : 16) + 8;
						break;
					}
				else {
					x = (t % width) * (revealInvisibleGapTiles ? w + 1 : w);
					y = (t / width) * h;
				}
				// Mode 0 tiles take one colour byte per 8 tiles.
				if (renderer instanceof Mode0Renderer) {
					int ctaddr = (vdp.getColorTableAddress());
					for (int tl = 0; tl < 8; tl++) {
						int ptaddr = (vdp.getPatternGeneratorTableAddress() + tl),
								T = t,
								F = vram[ctaddr + (T >> 3)], P = vram[ptaddr + (T << 3)];
						viewerWindow.setCursor(x, y + tl);
						for (int b = 0; b < w; b++) {
							int c = ((P >> (b ^ 7)) & 1) != 0 ? F >> 4 : F
									& 15;
							viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
									: getTmsColor(vdp.getBackDropColor()));
						}
					}
				} else if (renderer instanceof Mode1Renderer) {
					int ptaddr = (vdp.getPatternGeneratorTableAddress());
					int ctaddr = (vdp.getColorTableAddress());
					int P = t << 3;
					for (int tl = 0; tl < 8; tl++) {
						int T = vram[ptaddr + tl + P];
						viewerWindow.setCursor(x, y + tl);
						for (int b = 0; b < w; b++) {
							int c = ((T >> (b ^ 7)) & 1) != 0 ? vdp
									.getTextColor(tl, ctaddr) : vdp
									.getBackDropColor();
							viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
									: getTmsColor(vdp.getBackDropColor()));
						}
					}
				} else if (isMode2Renderer()) {
					// Each of the three bands is drawn on its own page, one page height plus one
					// gap line further down.
					for (int band = 0; band < 3; band++) {
						int l = band * 256;
						for (int tl = 0; tl < w; tl++) {
							int ctaddr = vdp.getColorTableAddress() + l * 8
									+ tl;
							int ptaddr = vdp.getPatternGeneratorTableAddress() + l * 8
									+ tl,
									T = t << 3,
									F = vram[(ctaddr + T)
											& vdp.getColorTableMask()], P = vram[(ptaddr + T)
											& vdp.getPatternGeneratorTableMask()];
							viewerWindow.setCursor(x,
									band
											* (patternPlane ? 256
													/ width * (h + 8) / 2
													: 256
															/ width * h)
											+ y + tl + band);
							for (int b = 0; b < 8; b++) {
								int c = ((P >> (b ^ 7)) & 1) != 0 ? F >> 4
										: F & 15;
								viewerWindow
										.setNextColor(c > 0 ? getTmsColor(c)
												: getTmsColor(vdp
														.getBackDropColor()));
							}
						}
					}
				}
				// Modes with sprites also draw pattern t on the sprite page, coloured like the
				// first sprite whose pattern number matches; for large sprites the low two bits
				// are ignored, since four patterns make one sprite. With no match, sprite 0's
				// colour is used.
				if (spriteBuffer.length > 0) {
					int spriteIndex = 0;
					for (int chkIndex = 0; chkIndex < 32; chkIndex++) {
						int spriteNumberMask = largeSprites[chkIndex] ? 0xFC
								: 0xFF;
						if ((vram[vdp.getSpriteAttributeTableAddress(chkIndex)
								| chkIndex << 2 | 2]
								& spriteNumberMask) == (t & spriteNumberMask)) {
							spriteIndex = chkIndex;
							break;
						}
					}
					renderSpriteCharacter(viewerWindow,
							(vdp.getSpritePatternAddress() | t << 3),
							spriteIndex, x, p
									* (patternPlane ? 256
											/ width * (h + 8) / 2 : 256
											/ width * h) + y + p, backgroundColor,
							index == 4);
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			int w = revealInvisibleGapTiles ? 9 : 8;
			// Turns the palette choice into -2 for "Auto", -1 for TMS colours, or 0 and 1.
			index -= 2;
			if (index == -2) {
				int palettes[] = guessPalettes(viewerCache);
				for (int t = 0; t < 512; t++) {
					int patData = t | ((palettes[t] & 1) << 11);
					// The pattern plane stacks tiles t and t + 1 as an 8 by 16 pair; t / 256 adds
					// the page gap.
					int x = (patternPlane ? (t >> 1) : t) % width * w,
							y = (patternPlane ? (((t >> 1) / width)
									* (revealInvisibleGapTiles ? 17 : 16) + (t & 1)
									* 8) : ((t / width) * h)) + (t / 256);
					renderCharacter(viewerWindow, patData, x, y, false);
				}
			} else {
				for (int t = 0; t < 512; t++) {
					int patData = t | ((index & 1) << 11);
					int x = (patternPlane ? (t >> 1) : t) % width * w,
							y = (patternPlane ? (((t >> 1) / width)
									* (revealInvisibleGapTiles ? 17 : 16) + (t & 1)
									* 8) : ((t / width) * h)) + (t / 256);
					renderCharacter(viewerWindow, patData, x, y, index < 0);
				}
			}
		}
	}

	/**
	 * Draws one tile at the viewer's origin in the current mode; with revealInvisibleGapTiles,
	 * Mode 2 pattern and sprite tiles show as a 2 by 2 group and Mode 4 tiles as an 8 by 16 pair.
	 */
	@Override
	public void renderTile(ViewerWindow viewerWindow, int tile, int fullTile,
			boolean patternPlane, boolean revealInvisibleGapTiles,
			ViewerCache viewerCache) {
		if (renderer instanceof Mode0Renderer) {
			int ctaddr = (vdp.getColorTableAddress());
			for (int tl = 0; tl < 8; tl++) {
				int ptaddr = (vdp.getPatternGeneratorTableAddress() + tl),
						T = tile,
						F = vram[ctaddr + (T >> 3)], P = vram[ptaddr + (T << 3)];
				viewerWindow.setCursor(0, tl);
				for (int b = 0; b < 8; b++) {
					int c = ((P >> (b ^ 7)) & 1) != 0 ? F >> 4 : F & 15;
					viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
							: getTmsColor(vdp.getBackDropColor()));
				}
			}
		} else if (renderer instanceof Mode1Renderer) {
			int ptaddr = (vdp.getPatternGeneratorTableAddress());
			int ctaddr = (vdp.getColorTableAddress());
			int P = tile << 3;
			for (int tl = 0; tl < 8; tl++) {
				int T = vram[ptaddr + tl + P];
				viewerWindow.setCursor(0, tl);
				for (int b = 0; b < 6; b++) {
					int c = ((T >> (b ^ 7)) & 1) != 0 ? vdp.getTextColor(tl,
							ctaddr) : vdp.getBackDropColor();
					viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
							: getTmsColor(vdp.getBackDropColor()));
				}
			}
		} else if (isMode2Renderer()) {
			// Tiles below 768 are pattern bands; tile & ~0xFF picks the band, and l * 8 its table
			// offset.
			if (tile < 256 * 3) {
				int l = tile & ~0xFF;
				// With gaps the group starts at a multiple of 4, and the other three tiles fill
				// (0, 8), (8, 0) and (8, 8).
				int tile1 = tile & (revealInvisibleGapTiles ? 0xFC : 0xFF);
				for (int tl = 0; tl < 8; tl++) {
					int ctaddr = vdp.getColorTableAddress() + l * 8 + tl;
					int ptaddr = vdp.getPatternGeneratorTableAddress() + l * 8
							+ tl, T = tile1 << 3,
							F = vram[(ctaddr + T) & vdp.getColorTableMask()], P = vram[(ptaddr + T)
									& vdp.getPatternGeneratorTableMask()];
					viewerWindow.setCursor(0, tl);
					for (int b = 0; b < 8; b++) {
						int c = ((P >> (b ^ 7)) & 1) != 0 ? F >> 4 : F & 15;
						viewerWindow.setNextColor(c > 0 ? getTmsColor(c)
								: getTmsColor(vdp.getBackDropColor()));
					}
				}
				if (revealInvisibleGapTiles) {
					for (int band = 1 /* Already done. */; band < 4; band++) {
						for (int tl = 0; tl < 8; tl++) {
							int ctaddr = vdp.getColorTableAddress() + l * 8
									+ tl;
							int ptaddr = vdp.getPatternGeneratorTableAddress() + l * 8
									+ tl,
									T = (tile1 | band) << 3,
									F = vram[(ctaddr + T)
											& vdp.getColorTableMask()], P = vram[(ptaddr + T)
											& vdp.getPatternGeneratorTableMask()];
							viewerWindow.setCursor(8 * (band / 2), 8
									* (band % 2) + tl);
							for (int b = 0; b < 8; b++) {
								int c = ((P >> (b ^ 7)) & 1) != 0 ? F >> 4
										: F & 15;
								viewerWindow
										.setNextColor(c > 0 ? getTmsColor(c)
												: getTmsColor(vdp
														.getBackDropColor()));
							}
						}
					}
				}
			} else {
				// Tiles from 768 up are sprite patterns, coloured by the first sprite that uses
				// them.
				int spriteIndex = 0;
				for (int chkIndex = 0; chkIndex < 32; chkIndex++) {
					int spriteNumberMask = largeSprites[chkIndex] ? 0xFC : 0xFF;
					if ((vram[vdp.getSpriteAttributeTableAddress(chkIndex)
							| chkIndex << 2 | 2]
							& spriteNumberMask) == (tile & spriteNumberMask)) {
						spriteIndex = chkIndex;
						break;
					}
				}
				renderSpriteCharacter(viewerWindow,
						vdp.getSpritePatternAddress() | tile << 3, spriteIndex, 0, 0,
						viewerWindow.getBackgroundRGB(), fullTile == 4);
				if (revealInvisibleGapTiles) {
					renderSpriteCharacter(viewerWindow,
							(vdp.getSpritePatternAddress() | (tile | 1) << 3),
							spriteIndex, 0, 8,
							viewerWindow.getBackgroundRGB(), fullTile == 4);
					renderSpriteCharacter(viewerWindow,
							(vdp.getSpritePatternAddress() | (tile | 2) << 3),
							spriteIndex, 8, 0,
							viewerWindow.getBackgroundRGB(), fullTile == 4);
					renderSpriteCharacter(viewerWindow,
							(vdp.getSpritePatternAddress() | (tile | 3) << 3),
							spriteIndex, 8, 8,
							viewerWindow.getBackgroundRGB(), fullTile == 4);
				}
			}
		} else if (renderer instanceof Mode3Renderer) {
			// Not rendered.
		} else if (renderer instanceof Mode4Renderer) {
			// fullTile becomes the palette choice: -2 guessed, -1 TMS colours, otherwise the
			// palette half.
			fullTile -= 2;
			if (fullTile == -2) {
				int palettes[] = guessPalettes(viewerCache);
				renderCharacter(viewerWindow,
						((palettes[tile] & 1) << 11) | (revealInvisibleGapTiles ? tile & ~1 : tile),
						0, 0, false);
				if (revealInvisibleGapTiles)
					renderCharacter(viewerWindow,
							((palettes[tile] & 1) << 11)
									| (tile | 1), 0, 8, false);
			} else {
				renderCharacter(viewerWindow,
						((fullTile & 1) << 11) | (revealInvisibleGapTiles ? tile & ~1 : tile), 0, 0,
						fullTile < 0);
				if (revealInvisibleGapTiles)
					renderCharacter(viewerWindow,
							((fullTile & 1) << 11)
									| (tile | 1), 0, 8, fullTile < 0);
			}
		} else if (spriteBuffer.length > 0
				&& renderer instanceof TMSRenderer) {
			int spriteIndex = 0;
			for (int chkIndex = 0; chkIndex < 32; chkIndex++) {
				int spriteNumberMask = largeSprites[chkIndex] ? 0xFC : 0xFF;
				if ((vram[vdp.getSpriteAttributeTableAddress(chkIndex)
						| chkIndex << 2 | 2]
						& spriteNumberMask) == (tile & spriteNumberMask)) {
					spriteIndex = chkIndex;
					break;
				}
			}
			renderSpriteCharacter(viewerWindow,
					vdp.getSpritePatternAddress() | tile << 3, spriteIndex, 0, 0,
					viewerWindow.getBackgroundRGB(), fullTile == 4);
			if (revealInvisibleGapTiles) {
				renderSpriteCharacter(viewerWindow, (vdp
						.getSpritePatternAddress() | (tile | 1) << 3),
						spriteIndex, 0, 8, viewerWindow.getBackgroundRGB(),
						fullTile == 4);
				renderSpriteCharacter(viewerWindow, (vdp
						.getSpritePatternAddress() | (tile | 2) << 3),
						spriteIndex, 8, 0, viewerWindow.getBackgroundRGB(),
						fullTile == 4);
				renderSpriteCharacter(viewerWindow, (vdp
						.getSpritePatternAddress() | (tile | 3) << 3),
						spriteIndex, 8, 8, viewerWindow.getBackgroundRGB(),
						fullTile == 4);
			}
		}
	}

	// Guesses the palette of each tile from its use in the tilemap.
	private int[] guessPalettes(ViewerCache viewerCache) {
		// Every entry is overwritten on each call. Tiles first get the sprite palette when they
		// lie in the half the sprite pattern address selects, so address 0x2000 gives palette 1
		// for tiles 256 to 511 and 0 for tiles 0 to 255; every tile used by the tilemap then takes
		// its entry's palette bit, the last use found winning.
		int palettes[] = viewerCache.getGuessedPalettes(512);
		int spritePalette = (vdp.getSpritePatternAddress() >> 13);
		for (int i = 256; i < 256 * 2; i++)
			palettes[i] = spritePalette;
		spritePalette ^= 1;
		for (int i = 0; i < 256; i++)
			palettes[i] = spritePalette;
		// Each map row is read through the base address recorded for each of its 8 scanlines, so a
		// base change within the frame is taken into account.
		for (int line = 0; line < (vdp.getScreenHeight() > 192 ? 32 : 28); line++) {
			for (int x = 0; x < 32; x++) {
				for (int line_tile = 0; line_tile < 8; line_tile++) {
					int i = line * 8 + line_tile
							- vdp.getVerticalScroll();
					for (; i < 0; i += vdp.getScreenHeight() > 192 ? 256 : 224)
						;
					int address = baseAddressValues[i] + (line << 6)
							| ((x & 0x1F) << 1);
					if ((address | 1) >= vram.length)
						continue;
					int tile = (vram[address | 1] << 8) | vram[address];
					// Entry bit 0x800 is the palette; the low 9 bits are the tile.
					palettes[tile & 0x01FF] = (tile & 0x0800) >> 11;
				}
			}
		}
		return palettes;
	}

	/**
	 * Draws one 8 by 8 tile from a Mode 4 style entry: the low 11 bits are tile and flip bits,
	 * 0x800 picks the palette half, and tmsPalettes shows raw indices in TMS colours.
	 */
	private void renderCharacter(ViewerWindow viewerWindow, int patData,
			int x, int y, boolean tmsPalettes) {
		int palette = (patData & 0x0800) >> 8, P = (patData & 0x07FF) << 3;
		for (int tl = 0; tl < 8; tl++) {
			int data[] = getPatternData(P++);
			viewerWindow.setCursor(x, y + tl);
			for (int b2 = 0; b2 < data.length; b2++) {
				viewerWindow.setNextColor(tmsPalettes ? getTmsColor(data[b2])
						: getColor(data[b2], palette));
			}
		}
	}

	@Override
	public String[] getPaletteNames() {
		return PALETTE_NAMES;
	}

	@Override
	public Dimension getSpritesDimension(boolean gaps) {
		// TMS sprites sit 16 per row in 16-pixel cells over two rows; Mode 4 sprites 16 per row in
		// 8 by 16 cells over four rows; gaps add one pixel between cells.
		return renderer instanceof TMSRenderer ? new Dimension(gaps ? 271
				: 256, gaps ? 33 : 32) : new Dimension(gaps ? 143 : 128,
				gaps ? 67 : 64);
	}

	@Override
	public int getSpriteWidth(int sprite) {
		// TMS sprites are square; Mode 4 sprites are always 8 wide.
		return renderer instanceof TMSRenderer ? getSpriteHeight(sprite)
				: 8;
	}

	@Override
	public int getSpriteHeight(int sprite) {
		return sprite >= 0 && sprite < largeSprites.length ? (largeSprites[sprite] ? 16
				: 8)
				: 0;
	}

	@Override
	public void renderSprites(ViewerWindow viewerWindow, boolean revealInvisibleGapTiles) {
		renderSprites(viewerWindow, false, 0, revealInvisibleGapTiles);
	}

	@Override
	public void renderSprites(ViewerWindow viewerWindow, int background,
			boolean revealInvisibleGapTiles) {
		renderSprites(viewerWindow, true, background, revealInvisibleGapTiles);
	}

	private void renderSprites(ViewerWindow viewerWindow, boolean auto,
			int background, boolean revealInvisibleGapTiles) {
		// Without a chosen background, colour 0 of the sprite palette half is used.
		if (!auto)
			background = getColor(0, 8);
		// Cells are 16 pixels square for TMS and 8 by 16 for Mode 4, plus one gap pixel each way
		// when requested.
		int tileW = renderer instanceof TMSRenderer ? (revealInvisibleGapTiles ? 17
				: 16)
				: (revealInvisibleGapTiles ? 9 : 8);
		int tileH = revealInvisibleGapTiles ? 17 : 16;
		if (renderer instanceof TMSRenderer) {
			if (spriteBuffer.length == 0)
				return;
			for (int index = 0; index < 32; index++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(index) | index << 2], p = vram[vdp
						.getSpriteAttributeTableAddress(index) | index << 2 | 2];
				// The list ends at the VDP's terminator y; a one-pixel line, 16 tall, marks where,
				// and no later sprite is drawn.
				if (y == vdp.getSpritesDoneY()) {
					// Mark the end of the sprite list.
					for (int line = 0; line < 16; line++) {
						viewerWindow.setColor((index % 16) * tileW, (index / 16) * tileH
								+ line, 1, background
								^ DisplayWindow.COLOR_WHITE);
					}
					return;
				}
				// Small sprites fill the unused lower-left and right quadrants with the
				// background.
				if (!largeSprites[index]) {
					for (int line = 0; line < 8; line++)
						viewerWindow.setColor((index % 16) * tileW, (index / 16) * tileH
								+ 8 + line, 8, background);
					renderSpriteCharacter(viewerWindow, (vdp
							.getSpritePatternAddress() | p << 3), index,
							(index % 16) * tileW, (index / 16) * tileH,
							background, false);
					for (int line = 0; line < 16; line++)
						viewerWindow.setColor((index % 16) * tileW + 8,
								(index / 16) * tileH + line, 8,
								background);
				} else {
					// A large sprite uses its pattern number with the low two bits cleared; 8
					// bytes on is the lower-left tile, 0x10 the upper right and 0x18 the lower
					// right.
					int tl = (vdp.getSpritePatternAddress() | ((p & 0xFC) << 3));
					renderSpriteCharacter(viewerWindow, tl, index,
							(index % 16) * tileW, (index / 16) * tileH,
							background, false);
					renderSpriteCharacter(viewerWindow, tl | 0x10,
							index, (index % 16) * tileW + 8,
							(index / 16) * tileH, background, false);
					renderSpriteCharacter(viewerWindow, tl | 8,
							index, (index % 16) * tileW,
							(index / 16) * tileH + 8, background,
							false);
					renderSpriteCharacter(viewerWindow, tl | 0x18, index,
							(index % 16) * tileW + 8,
							(index / 16) * tileH + 8, background,
							false);
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			for (int index = 0; index < 64; index++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(index) | index], t = vram[vdp
						.getSpriteAttributeTableAddress(index) | 0x80 | index << 1 | 1];
				if (y == vdp.getSpritesDoneY()) {
					// Mark the end of the sprite list.
					for (int line = 0; line < 16; line++) {
						viewerWindow.setColor((index % 16) * tileW, (index / 16) * tileH
								+ line, 1, background
								^ DisplayWindow.COLOR_WHITE);
					}
					return;
				}
				// Mode 4 large sprites stack tile & 0xFE above tile | 1.
				if (!largeSprites[index]) {
					renderSpriteCharacter(viewerWindow, t, (index % 16) * tileW,
							(index / 16) * tileH, background);
					for (int line = 0; line < 8; line++)
						viewerWindow.setColor((index % 16) * tileW, (index / 16) * tileH
								+ 8 + line, 8, background);
				} else {
					renderSpriteCharacter(viewerWindow, t & 0xFE,
							(index % 16) * tileW, (index / 16) * tileH,
							background);
					renderSpriteCharacter(viewerWindow, t | 1,
							(index % 16) * tileW, (index / 16) * tileH
									+ 8, background);
				}
			}
		}
	}

	/**
	 * Draws a Mode 4 sprite tile: 32 bytes per tile from the sprite pattern address, four plane
	 * bytes per row, decoded as in updatePattern. Colour 0 shows the background; the rest come
	 * from the sprite palette half.
	 */
	private void renderSpriteCharacter(ViewerWindow viewerWindow, int tile,
			int tileX, int tileY, int background) {
		for (int line = 0; line < 8; line++) {
			int planeAddress = vdp.getSpritePatternAddress() | (tile << 5)
					| (line << 2);
			int color1 = MIRRORED_BITS[vram[planeAddress]], color2 = MIRRORED_BITS[vram[planeAddress | 1]], color3 = MIRRORED_BITS[vram[planeAddress | 2]], color4 = MIRRORED_BITS[vram[planeAddress | 3]], cached_buf = STRETCHED_BITPLANE[color4] << 3
					| STRETCHED_BITPLANE[color3] << 2
					| STRETCHED_BITPLANE[color2] << 1
					| STRETCHED_BITPLANE[color1];
			viewerWindow.setCursor(tileX, tileY + line);
			for (int pixel = 0; pixel < 8; pixel++) {
				if ((color1 = (cached_buf & 0b1111)) > 0) {
					viewerWindow
							.setNextColor(getColor(color1, 8));
				} else {
					viewerWindow.setNextColor(background);
				}
				cached_buf = (cached_buf >> 4);
			}
		}
	}

	/**
	 * Draws eight 1-bit TMS sprite rows from planeAddress; set bits take the colour in the low
	 * nibble of sprite index's attribute byte, or black when transparentTMS, and clear bits the
	 * background.
	 */
	private void renderSpriteCharacter(ViewerWindow viewerWindow,
			int planeAddress, int index, int tileX, int tileY,
			int background, boolean transparentTMS) {
		for (int line = 0; line < 8; line++) {
			int pattern = vram[planeAddress | line], color = getTmsSpriteAttributes(
					index, line);
			color = transparentTMS ? Color.BLACK.getRGB() : getTmsColor(color
					& 0xF);
			viewerWindow.setCursor(tileX, tileY + line);
			for (int px = 0; px < 8; px++) {
				viewerWindow.setNextColor(((pattern >> (px ^ 7)) & 1) != 0 ? color
						: background);
			}
		}
	}

	/**
	 * The attribute byte is the last of the sprite's four; line plays no part here.
	 */
	protected int getTmsSpriteAttributes(int index, int line) {
		return vram[vdp.getSpriteAttributeTableAddress(index) | index << 2 | 3];
	}

	@Override
	public Dimension getPaletteDimension(ViewerWindow viewerWindow) {
		// 16 swatches 8 pixels wide per row: one row in TMS modes, two for Mode 4's 32 colours.
		return new Dimension(128, renderer instanceof TMSRenderer ? 8
				: 16);
	}

	@Override
	public boolean hideColorIndex() {
		return false;
	}

	@Override
	public void renderPalettes(ViewerWindow viewerWindow) {
		if (renderer instanceof TMSRenderer) {
			for (int palette = 0; palette < 16; palette++) {
				for (int line = 0; line < 8; line++) {
					viewerWindow.setColor(palette * 8, line, 8,
							getTmsColor(palette));
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			// Mode 4 shows the current colors row, background half above sprite half.
			for (int paletteIndex = 0; paletteIndex < 16 * 2; paletteIndex++) {
				for (int line = 0; line < 8; line++) {
					viewerWindow.setColor((paletteIndex % 16) * 8,
							(paletteIndex / 16) * 8 + line, 8,
							colors[paletteIndex]);
				}
			}
		}
	}

	@Override
	public int getBlue(int color) {
		return vdp != null ? vdp.getColorBlue(color) : 0;
	}

	@Override
	public int getGreen(int color) {
		return vdp != null ? vdp.getColorGreen(color) : 0;
	}

	@Override
	public int getRed(int color) {
		return vdp != null ? vdp.getColorRed(color) : 0;
	}

	@Override
	public boolean isColorValid(int color) {
		// TMS modes have 16 colours; Mode 4 accepts any index into colors, which is 32 wide.
		return renderer instanceof TMSRenderer ? color >= 0
				&& color < 16 : color >= 0 && color < colors.length;
	}

	@Override
	public int getColorAt(int x, int y, ViewerWindow viewerWindow) {
		// Inverse of getColorX and getColorY for 8-pixel swatches, 16 per row: (20, 9) gives 1 *
		// 16 + 2 = 18.
		return y / 8 * 16 + x / 8;
	}

	@Override
	public int getColorX(int color, ViewerWindow viewerWindow) {
		return color % 16 * 8;
	}

	@Override
	public int getColorY(int color, ViewerWindow viewerWindow) {
		return color / 16 * 8;
	}

	@Override
	public int getColorEntrySize() {
		return 8;
	}

	@Override
	public int getBytesPerColor() {
		// Game Gear colour entries take two bytes.
		return vdp instanceof GGVDP ? 2 : 1;
	}

	@Override
	public int getColor(int index) {
		// Raw colour values: in TMS modes the Game Gear reads the second half of its palette and
		// other chips report TMS_CROM, with indices past the table giving 0; Mode 4 reads the
		// VDP's entry, or 0 without a VDP.
		if (renderer instanceof TMSRenderer)
			return vdp instanceof GGVDP ? vdp.getColor(0x10 | index) : (index < TMS_CROM.length ? TMS_CROM[index]
					: 0);
		else
			return vdp != null ? vdp.getColor(index) : 0;
	}

	@Override
	public boolean isDisplayOn(int tile) {
		if (vdp == null)
			return false;
		int i;
		// Maps the tile index to the first scanline of its row under the current vertical scroll,
		// wrapping negatives by 256 or 224, and returns that line's recorded state.
		for (i = tile / 32 * 8 - vdp.getVerticalScroll(); i < 0; i += vdp
				.getScreenHeight() > 192 ? 256 : 224)
			;
		return displayOnValues[i];
	}

	@Override
	public String getModeName(int index) {
		if (vdp == null)
			return "";
		int i;
		for (i = index / 32 * 8 - vdp.getVerticalScroll(); i < 0; i += vdp
				.getScreenHeight() > 192 ? 256 : 224)
			;
		// The clamp keeps the line inside modeBits.
		return vdp.getModeName(modeBits[Math.min(modeBits.length - 1, i)]);
	}

	@Override
	public boolean isModeNameDependsOnIndex() {
		return true;
	}

	@Override
	public int getHorizontalScroll(int tile) {
		if (vdp == null)
			return 0;
		int i;
		for (i = tile / 32 * 8 - vdp.getVerticalScroll(); i < 0; i += vdp
				.getScreenHeight() > 192 ? 256 : 224)
			;
		return hScrollValues[i];
	}

	@Override
	public int getVerticalScroll() {
		if (vdp == null)
			return 0;
		return vdp.getVerticalScroll();
	}

	@Override
	public int getTilemapTileWidth(boolean revealInvisibleGapTiles) {
		return renderer instanceof Mode1Renderer ? (revealInvisibleGapTiles ? 7
				: 6) : (revealInvisibleGapTiles ? 9 : 8);
	}

	@Override
	public int getTilemapTileHeight(boolean revealInvisibleGapTiles) {
		return revealInvisibleGapTiles ? 9 : 8;
	}

	@Override
	public int getTilemapEntryTile(int index, int[] tilemapData,
			ViewerCache viewerCache) {
		// The tile number is the entry's low 9 bits, 0 to 511; an index outside the data gives 0.
		return tilemapData != null && index < tilemapData.length ? (tilemapData[index] & 0b111111111)
				: 0;
	}

	@Override
	public int getTimestamp() {
		// Packs the frame from bit 24, the line from bit 8 and the timer in the low byte; the
		// fields stay apart while the timer is below 256 and the line below 65536.
		return (getFrame() << Byte.SIZE * 3) | (vdp.getLine() << Byte.SIZE)
				| vdp.getTimer();
	}

	@Override
	public int getFrame() {
		return displayWindow.getFrameNumber();
	}

	/**
	 * Fills pixels, which must hold getNumScanlines() * 342 values, with one colour per dot of the
	 * whole frame: drawn border and active pixels, one fill colour for horizontal blanking and
	 * another for vertical blanking, the same two values getMode uses in its labels.
	 */
	@Override
	public void getPixels(int pixels[]) {
		int i = 0;
		int background = getColor(vdp.getBackDropColor(), 8), active = vdp
				.getScreenHeight();
		// Border widths follow the VDP's horizontal adjustment; at 0 they are 13 and 15, so x from
		// 0 to 283 is drawn.
		int leftBorder = 13 - vdp.getDisplayAdjustHorizontal(),
				rightBorder = 15 + vdp.getDisplayAdjustHorizontal();
		int topBorder = vdp.getLinesTopBorder()
				+ vdp.getDisplayAdjustVertical();
		// Top border lines are the last topBorder scanlines of the frame; vblankStart is where the
		// bottom border ends.
		int topBorderStart = vdp.getScanlines() - topBorder;
		int vblankStart = active + vdp.getLinesBottomBorder()
				- vdp.getDisplayAdjustVertical();
		for (int line = 0; line < getNumScanlines(); line++) {
			// Lines in neither range are vertical blanking.
			if (line >= topBorderStart || line < vblankStart) {
				for (int dot = 0; dot < getDotsPerLine(); dot++) {
					// Dot 18 is pixel 0 of the bordered line: x = (dot + 324) % 342, so dot 0 maps
					// to 324, past 284, and counts as blanking.
					int x = (dot + 342 - 18) % 342;
					if (x >= WIDTH + leftBorder + rightBorder)
						pixels[i++] = 0xE3F3DD;
					else if (line >= topBorderStart) {
						// With borders drawn the window holds them, so top border rows are read
						// from window row 0 on; otherwise the backdrop colour is reported.
						if (!smsHideBorders && !(vdp instanceof GGVDP))
							pixels[i++] = displayWindow.getColorDirect(x,
									line - topBorderStart);
						else
							pixels[i++] = background;
					} else if (!smsHideBorders && !(vdp instanceof GGVDP))
						pixels[i++] = displayWindow.getColorDirect(x,
								topBorder + line);
					else if (line < active && x >= leftBorder
							&& x - leftBorder < WIDTH)
						pixels[i++] = displayWindow.getColorDirect(
								x - leftBorder, line);
					else
						pixels[i++] = background;
				}
			} else {
				Arrays.fill(pixels, i, i + getDotsPerLine(), 0xBFFFFF);
				i += getDotsPerLine();
			}
		}
	}

	/**
	 * Names the region under a dot with the same mapping as getPixels; y is first shifted by the
	 * vertical adjustment and wrapped into the frame.
	 */
	@Override
	public String getMode(int y, int x) {
		int leftBorder = 13 - vdp.getDisplayAdjustHorizontal();
		int rightBorder = 15 + vdp.getDisplayAdjustHorizontal();
		int dot = (x + 342 - 18) % 342;
		y += vdp.getDisplayAdjustVertical();
		y += getNumScanlines();
		y %= getNumScanlines();
		if (y >= vdp.getScanlines() - vdp.getLinesTopBorder())
			return (dot >= WIDTH + leftBorder + rightBorder) ? "<font bgcolor=#e3f3dd>HBlank</font>"
					: "Border";
		if (y >= vdp.getScreenHeight() + vdp.getLinesBottomBorder())
			return "<font bgcolor=#bfffff>VBlank</font>";
		return (dot >= WIDTH + leftBorder + rightBorder) ? "<font bgcolor=#e3f3dd>HBlank</font>"
				: ((y < vdp.getScreenHeight()
						&& dot >= leftBorder
						&& dot - leftBorder < WIDTH ? vdp
						.getModeName(modeBits[y]) : "Border"));
	}

	/**
	 * Describes an active-area pixel from the frame's line buffers; positions outside the 256 by
	 * screen-height area give null.
	 */
	@Override
	public String getPixelDescription(int y, int x) {
		int leftBorder = 13 - vdp.getDisplayAdjustHorizontal();
		x = ((x + 342 - 18) % 342) - leftBorder;
		y += vdp.getDisplayAdjustVertical();
		y += getNumScanlines();
		y %= getNumScanlines();
		if (x < 0 || x >= WIDTH || y >= vdp.getScreenHeight())
			return null;
		// Sprite pixels report their colour value and sprite number; Mode 4 sprites carry 0x1000,
		// so colour 5 shows as 21. Mode 4 background pixels report palette << 4 | colour, so
		// colour 3 of palette 1 shows as 131.
		int sample = lineBuffers[y][x];
		if ((sample & (FLAG_SPRITE | FLAG_VISIBLE_PIXEL)) == (FLAG_SPRITE | FLAG_VISIBLE_PIXEL))
			return (sample >> 8) + " (Sprite " + (sample & 63) + ")";
		return ((renderer instanceof Mode4Renderer)) ? ((sample >> 8)
				+ " (Background)") : "Unsupported";
	}

	@Override
	public int getDotsPerLine() {
		return 342;
	}

	@Override
	public int getNumScanlines() {
		return vdp.getScanlines();
	}

	/**
	 * palette is 0 or 8, so the shift gives a row offset of 0 or 16: getColor(5, 8) reads
	 * colors[21].
	 */
	int getColor(int index, int palette) {
		return colors[(palette << 1) | index];
	}

	/**
	 * Only light phasers are kept; any other device clears the port's slot. Both slots are
	 * registered with the window on every call, and hasLightPhaser lets renderLine skip the phaser
	 * check when neither is set.
	 */
	public void setInputDevice(int port, InputDevice input) {
		lightPhasers[port & 1] = (input instanceof SMSLightPhaser) ? (SMSLightPhaser) input
				: null;
		// Binds the phaser to the current VDP, which must be an SMS2VDP for the cast.
		if (lightPhasers[(port & 1)] != null)
			lightPhasers[(port & 1)].setVDP((SMS2VDP) this.vdp);
		displayWindow.setLightPhaser(0, lightPhasers[0], 3);
		displayWindow.setLightPhaser(1, lightPhasers[1], 3);
		this.hasLightPhaser = (this.lightPhasers[0] != null)
				|| (this.lightPhasers[1] != null);
	}

	/**
	 * Must run before any rendering: binds the chip and its VRAM, sizes the window to 256 pixels
	 * wide without borders or 284 with them, adding top and bottom borders to the height, and
	 * starts in Mode 0.
	 */
	public void setVDP(TMS9918A vdp) {
		this.vdp = vdp;
		this.vram = vdp.getVRAM();
		if (smsHideBorders || (vdp instanceof GGVDP))
			this.displayWindow.init(WIDTH, vdp.getScreenHeight());
		else
			this.displayWindow.init(284, vdp.getScreenHeight()
					+ vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
		// Created only after vdp is set, since renderer constructors read it.
		renderer = new Mode0Renderer();
	}

	public TMS9918A getVDP() {
		return this.vdp;
	}

	/**
	 * One mode's per-line drawing: prepareSprites fills lineBuffer, and renderLine draws the line.
	 */
	private interface Renderer {
		void renderLine();

		void prepareSprites();
	}

	/**
	 * Shared base of the TMS-family modes: sprite scanning and merging into lineBuffer, border and
	 * blank-line drawing, and colours taken through getTmsColor.
	 */
	protected abstract class TMSRenderer implements Renderer {
		protected final int HEIGHT;

		/**
		 * Captures the screen height and sets the window's height or borders; on the Game Gear it
		 * also sets the visible viewport.
		 */
		protected TMSRenderer() {
			HEIGHT = vdp.getScreenHeight();
			if (smsHideBorders || (vdp instanceof GGVDP))
				displayWindow.setHeight(HEIGHT);
			else
				displayWindow.setBorders(13, vdp.getLinesTopBorder(), 15,
						vdp.getLinesBottomBorder());
			// Only part of the display is visible on the Game Gear.
			if ((vdp instanceof GGVDP)) {
				GGVDP _vdp = (GGVDP) vdp;
				// The default Game Gear view is 160 by 144, centred: x = (256 - 160) / 2 = 48 and,
				// for 192 lines, y = 24. The offscreen flags widen it to the full width or height,
				// and hiding the left column trims 8 pixels.
				int width = 160, height = 144, x = 0;
				if (_vdp.isSmsMode() || ((ggShowOffscreenArea
						& GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) != 0)) {
					width = WIDTH;
					if ((ggShowOffscreenArea & GG_HIDE_LEFT_MOST_COLUMN) != 0)
						x = 8;
				}
				if (_vdp.isSmsMode() || ((ggShowOffscreenArea
						& GG_SHOW_VERTICAL_OFFSCREEN_AREA) != 0))
					height = HEIGHT;
				displayWindow.setViewport(x + (WIDTH - width) / 2,
						(HEIGHT - height) / 2, width - x, height);
			}
		}

		/**
		 * Fills the whole current line, borders included when drawn, with the backdrop colour.
		 */
		protected void renderDisabledLine() {
			int w = ((smsHideBorders || (vdp instanceof GGVDP)) ? WIDTH
					: 284), firstLine = ((smsHideBorders || (vdp instanceof GGVDP)) ? 0
					: vdp.getLinesTopBorder());
			displayWindow.setColorDirect(0,
					firstLine + vdp.getLine(), w,
					getColor(vdp.getBackDropColor()));
		}

		/**
		 * Finds the sprites on the current line in table order, up to spriteBuffer.length; the
		 * next match reports overflow to the VDP with the count and ends the scan.
		 */
		protected void parseSpriteAttributeTable() {
			spriteCount = 0;
			if (vdp.isSpritesDisabled())
				return;
			boolean large = vdp.isLargeSpritesEnabled();
			int line = vdp.getLine();
			for (int i = 0; i < 32; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i)
						| i << 2];
				if (y >= 0xF0)
					y -= 256;
				// The terminator y ends the list.
				if (y == vdp.getSpritesDoneY())
					break;
				int dy = ((line + vdp.getDisplayOffset()) & 0xFF);
				dy -= (y + 1);
				dy &= 0xFF;
				if (vdp.isDoubledSpritesEnabled())
					dy /= 2;
				if (!((large && dy >= 0 && dy < 16) || (!large && dy >= 0 && dy < 8)))
					continue;
				if (spriteCount < spriteBuffer.length)
					spriteBuffer[spriteCount++] = i;
				else {
					vdp.setSpriteOverflowFlag(spriteCount);
					break;
				}
			}
		}

		protected int getColor(int index) {
			return getTmsColor(index);
		}

		/**
		 * Draws the left and right border pixels of an active line when borders are shown, each
		 * with the palette of its pixel pair; at adjustment 0 these are pixels 0 to 12 and 269 to
		 * 283.
		 */
		protected void renderVerticalBorders() {
			if (smsHideBorders || (vdp instanceof GGVDP))
				return;
			int ctbase = vdp.getColorTableAddress();
			int y = vdp.getLinesTopBorder() + vdp.getLine();
			int firstPixel = 13 - vdp.getDisplayAdjustHorizontal(),
					pixelCount = 15 + vdp.getDisplayAdjustHorizontal();
			for (int i2 = 0; i2 < pixelCount; i2++) {
				colors = colorsPointers[(WIDTH + firstPixel + i2) / 2];
				displayWindow.setColorDirect((WIDTH + firstPixel + i2),
						y, getColor(vdp.getBackDropColor(
								WIDTH + firstPixel + i2, ctbase)));
			}
			for (int i2 = 0; i2 < firstPixel; i2++) {
				colors = colorsPointers[i2 / 2];
				displayWindow.setColorDirect(i2, y,
						getColor(vdp.getBackDropColor(WIDTH + i2, ctbase)));
			}
		}

		/**
		 * Fills a whole border line, two pixels per palette pointer; with hidden borders 269
		 * pixels are walked and those from 13 up shift left by 13.
		 */
		protected void renderBlankLine(int line) {
			int ctbase = vdp.getColorTableAddress();
			int pixel_count = smsHideBorders ? 269 : 284;
			int count = 0;
			for (int pattern = 0; pattern < colorsPointers.length
					&& count < pixel_count; pattern++) {
				colors = colorsPointers[pattern];
				for (int i3 = 0; i3 < 2 && count < pixel_count; i3++, count++) {
					if (smsHideBorders && (count >= 13)) {
						displayWindow.setColorDirect((count - 13),
								line, getColor(vdp.getBackDropColor(count,
										ctbase)));
					} else
						displayWindow.setColorDirect(
								count,
								line,
								getColor(vdp.getBackDropColor(count,
										ctbase)));
				}
			}
			// Leaves colors on the last pointer.
			colors = colorsPointers[colorsPointers.length - 1];
		}

		/**
		 * Copies this line's visible sprite pixels from lineBuffer into the window, skipping
		 * everything else, then redraws the highlighted sprite's outline.
		 */
		protected void renderSprites() {
			if (spriteCount > 0) {
				displayWindow.setCursor(0, vdp.getLine());
				for (int pixel = 0; pixel < lineBuffer.length; pixel++) {
					int v = lineBuffer[pixel];
					if ((v & FLAG_SPRITE) != 0)
						if ((v & FLAG_VISIBLE_PIXEL) != 0)
							displayWindow.setNextColor(getSpriteColor(v >> 8));
						else
							displayWindow.skipNextColor();
					else {
						displayWindow.skipNextColor();
						// With X-doubled sprites a non-sprite entry advances two pixels.
						if (isSpriteXdoubled())
							displayWindow.skipNextColor();
					}
				}
				if (spriteToHighlight >= 0) {
					highlightSprite(spriteToHighlight);
				}
			}
		}

		protected int getSpriteColor(int paletteValue) {
			return getColor(paletteValue);
		}

		/**
		 * Returns the attribute byte; line plays no part here.
		 */
		protected int getSpriteAttributes(int i, int line) {
			return vram[vdp.getSpriteAttributeTableAddress(i) | i << 2
					| 3];
		}

		/**
		 * Marks the highlighted sprite's outline on the current line: full edges on its first and
		 * last rows, one pixel on each side in between.
		 */
		private void highlightSprite(int i) {
			int y = vram[vdp.getSpriteAttributeTableAddress(i) | i << 2], x = vram[vdp
					.getSpriteAttributeTableAddress(i) | i << 2 | 1];
			if (y >= 240)
				y -= 256;
			boolean large = vdp.isLargeSpritesEnabled(), emb = vdp
					.isDoubledSpritesEnabled();
			int y2 = (vdp.getLine() + vdp.getDisplayOffset()) & 0xFF;
			y2 -= (y + 1);
			y2 &= 0xFF;
			boolean earlyClock = (getSpriteAttributes(i, y2) & 0x80) != 0;
			if (earlyClock)
				x -= 32;
			if (isSpriteXdoubled())
				x <<= 1;
			if (emb)
				y2 /= 2;
			int h = large ? 16 : 8;
			displayWindow.eraseSelectionCursor();
			int v = large ? 15 : 7;
			if (y2 >= 0 && y2 <= v) {
				int h2 = emb ? 2 : 1;
				if (y2 == 0 || y2 == v) {
					displayWindow.setColor(x, vdp.getLine(), h * h2,
							DisplayWindow.COLOR_WHITE);
				} else {
					displayWindow.setColor(x, vdp.getLine(),
							DisplayWindow.COLOR_WHITE);
					displayWindow.setColor(x + h * h2 - 1, vdp.getLine(),
							DisplayWindow.COLOR_WHITE);
				}
			}
		}

		/**
		 * Scans the current line's sprites and writes their pixels into lineBuffer from the last
		 * found to the first, so lower-numbered sprites are written last and stay on top.
		 */
		@Override
		public void prepareSprites() {
			parseSpriteAttributeTable();
			if (!vdp.isDisplayOn())
				return;
			boolean large = vdp.isLargeSpritesEnabled();
			int line = vdp.getLine();
			for (int i = (spriteCount - 1); i >= 0; i--) {
				int index = spriteBuffer[i];
				int y = vram[vdp.getSpriteAttributeTableAddress(index)
						| index << 2], x = vram[vdp
						.getSpriteAttributeTableAddress(index) | index << 2 | 1], t = vram[vdp
						.getSpriteAttributeTableAddress(index) | index << 2 | 2];
				if (y >= 240)
					y -= 256;
				int dy = (line + vdp.getDisplayOffset()) & 0xFF;
				dy -= (y + 1);
				dy &= 0xFF;
				if (vdp.isDoubledSpritesEnabled())
					dy /= 2;
				// The attribute's low nibble is the colour; bit 0x80 shifts the sprite 32 pixels
				// left.
				int c = getSpriteAttributes(index, dy) & 0xF;
				boolean early_clock = (getSpriteAttributes(index, dy) & 0x80) != 0;
				if (early_clock)
					x -= 32;
				largeSprites[index] = large;
				largeSpritesSet[index] = true;
				// Colour 0 sprites are skipped when the VDP treats colour 0 as transparent.
				if (c != 0 || !vdp.hasTransparency()) {
					if (large) {
						// Large sprites are four 8-byte patterns from the number with its low two
						// bits cleared: rows 0 to 7 from the top pattern, rows 8 to 15 eight bytes
						// on, and the right half 0x10 bytes further.
						if (dy >= 0 && dy < 8)
							t = vdp.getSpritePatternAddress() | ((t & 0xFC) << 3) | (dy & 7);
						else if (dy >= 8 && dy < 16)
							t = vdp.getSpritePatternAddress() | ((t & 0xFC) << 3) | 8 | (dy & 7);
						else
							continue;
						// Magnified halves are 16 pixels apart, normal ones 8.
						if (vdp.isDoubledSpritesEnabled()) {
							processSpriteCharacterDouble(index,
									vram[t], x, dy, c);
							processSpriteCharacterDouble(index,
									vram[t | 0x10], x + 16, dy, c);
						} else {
							processSpriteCharacter(index, vram[t],
									x, dy, c);
							processSpriteCharacter(index, vram[t
									| 0x10], x + 8, dy, c);
						}
					} else {
						if (dy >= 0 && dy < 8) {
							if (vdp.isDoubledSpritesEnabled()) {
								processSpriteCharacterDouble(index,
										vram[vdp.getSpritePatternAddress() | (t << 3)
												| (dy & 7)], x, dy, c);
							} else {
								int sprite = vram[vdp.getSpritePatternAddress() | (t << 3)
										| (dy & 7)];
								processSpriteCharacter(index, sprite,
										x, dy, c);
							}
						}
					}
				}
			}
		}

		/**
		 * Writes one 8-pixel row, bit 7 leftmost, stopping at the right edge.
		 */
		private void processSpriteCharacter(int i, int sprite, int x, int dy,
				int c) {
			for (int px = 0; px < 8; px++) {
				if ((x + px) >= WIDTH)
					break;
				setSpritePixel(i, x + px, dy, c,
						(sprite >> (px ^ 7) & 1) != 0);
			}
		}

		/**
		 * Same, with each bit covering two pixels; the loop stops once a pair would start past
		 * pixel 255.
		 */
		private void processSpriteCharacterDouble(int i, int sprite, int x,
				int dy, int c) {
			for (int px = 0; px < 8; px++) {
				if ((x + px * 2) >= WIDTH)
					break;
				boolean visible = ((sprite >> (px ^ 7)) & 1) != 0;
				setSpritePixel(i, x + px * 2, dy, c,
						visible);
				setSpritePixel(i, x + px * 2 + 1, dy, c,
						visible);
			}
		}

		/**
		 * Pixels off either edge are dropped. A pixel already owned by a sprite goes to collision
		 * handling; otherwise a visible pixel stores colour, flags and index, and a transparent
		 * one only marks FLAG_SPRITE.
		 */
		private void setSpritePixel(int spriteIndex, int x, int dy, int c,
				boolean visible) {
			if (x >= 0 && x < lineBuffer.length) {
				if ((lineBuffer[x] & FLAG_SPRITE) != 0) {
					handleSpriteCollision(spriteIndex,
							lineBuffer[x] & 0x3F, x, dy, c,
							visible);
				} else if (visible)
					lineBuffer[x] = (c << 8) | FLAG_SPRITE
							| FLAG_VISIBLE_PIXEL
							| spriteIndex;
				else
					lineBuffer[x] = FLAG_SPRITE;
			}
		}

		protected boolean isSpriteXdoubled() {
			return false;
		}

		protected boolean isIgnoreSpriteCollisions(int i, int spriteIndex2) {
			return false;
		}

		/**
		 * A collision is reported only where both pixels are visible; the newer visible pixel
		 * replaces the old one.
		 */
		protected void handleSpriteCollision(int spriteIndex1,
				int spriteIndex2, int px, int dy, int c, boolean v) {
			if (v) {
				if ((lineBuffer[px] & FLAG_VISIBLE_PIXEL) != 0)
					vdp.setSpriteCollisionX(px);
				lineBuffer[px] = (c << 8) | FLAG_SPRITE
						| FLAG_VISIBLE_PIXEL
						| spriteIndex1;
			}
		}
	}

	/**
	 * Shows an invalid mode as 40 columns of 4 text-colour pixels and 2 backdrop pixels between
	 * 8-pixel margins: 8 + 40 * 6 + 8 = 256.
	 */
	class ModeInvalidRenderer extends TMSRenderer {
		private final int columns;

		public ModeInvalidRenderer() {
			this(40);
		}

		protected ModeInvalidRenderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int ctbase = vdp.getColorTableAddress();
					displayWindow.setColor(0,
							vdp.getLine(), 8, getColor(vdp
									.getBackDropColor(0, ctbase)));
					for (int x = 0; x < columns; x++) {
						for (int i2 = 0; i2 < 4; i2++) {
							int fg = vdp.getTextColor(x, ctbase);
							if (fg > 0)
								displayWindow.setNextColor(getColor(fg));
							else
								displayWindow.setNextColor(DisplayWindow.COLOR_BLACK);
						}
						for (int i2 = 4; i2 < 6; i2++) {
							int bg = vdp.getBackDropColor(columns * 6 + x,
									ctbase);
							if (bg > 0)
								displayWindow.setNextColor(getColor(bg));
							else
								displayWindow.setNextColor(DisplayWindow.COLOR_BLACK);
						}
					}
					for (int x = 0; x < 8; x++) {
						displayWindow.setNextColor(getColor(vdp
								.getBackDropColor(columns * 6 + x, ctbase)));
					}
					renderVerticalBorders();
				}
				renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				// Bottom border lines follow the active area; top border lines are the last
				// scanlines of the frame, mapped to window rows 0 onward.
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}
	}

	/**
	 * Invalid text mode drawn as 40 six-pixel characters from the pattern table, coloured from the
	 * second palette half through getColor(c, 8); with the display on, the margins and colour-0
	 * pixels use index 0 of that half.
	 */
	class ModeInvalidTextRenderer extends TMSRenderer {
		private final int columns;

		public ModeInvalidTextRenderer() {
			this(40);
		}

		protected ModeInvalidTextRenderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				int y = (vdp.getLine() / 8);
				int patternBaseAddress = (vdp.getPatternGeneratorTableAddress() + (vdp.getLine() & 7));
				int ctbase = vdp.getColorTableAddress();
				displayWindow.setColor(0, vdp.getLine(), 8,
						SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ? 0
								: vdp.getBackDropColor(0, ctbase), 8));
				for (int x = 0; x < columns; x++) {
					// The map base is queried per column, scaled from 40 columns to 32.
					int baseAddress2 = vdp.getScreenMapBaseAddress(x * 32 / columns)
							+ y * columns;
					int data = vram[patternBaseAddress + (vram[baseAddress2 + x] << 3)];
					for (int i2 = 0; i2 < 6; i2++) {
						int c = ((data >> (i2 ^ 7)) & 1) != 0 ? vdp.getTextColor(x, ctbase)
								: vdp.getBackDropColor(columns * 6 + i2, ctbase);
						if (c > 0)
							displayWindow.setNextColor(SMSDisplayWindow.this.getColor(c, 8));
						else
							displayWindow.setNextColor(SMSDisplayWindow.this.getColor(vdp
									.isDisplayOn() ? 0 : vdp.getBackDropColor(columns * 6 + i2,
									ctbase), 8));
					}
				}
				for (int i = 0; i < 8; i++) {
					displayWindow.setNextColor(SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ? 0
							: vdp.getBackDropColor(0, ctbase), 8));
				}
				renderVerticalBorders();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}
	}

	/**
	 * Graphics mode 0: 32 tiles per line with one colour byte per 8 tiles; colour 0 shows the
	 * backdrop.
	 */
	class Mode0Renderer extends TMSRenderer {
		Mode0Renderer() {
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int y = (vdp.getLine() / 8);
					int ctbase = vdp.getColorTableAddress();
					int ptbase = (vdp.getPatternGeneratorTableAddress() + (vdp
							.getLine() & 7));
					for (int x = 0; x < 32; x++) {
						// The base is queried per column, so each column can use its own map
						// address.
						int baseAddress = (vdp.getScreenMapBaseAddress(x) + (y * 32));
						int T = vram[baseAddress | x];
						int F = vram[ctbase + (T >> 3)];
						int P = vram[ptbase + (T << 3)];
						for (int i2 = 0; i2 < 8; i2++) {
							int c = ((P >> (i2 ^ 7)) & 1) != 0 ? F >> 4 : F
									& 15;
							if (c > 0) {
								displayWindow.setColor(
										(x * 8 + i2),
										vdp.getLine(), getColor(c));
							} else {
								displayWindow.setColor(
										(x * 8 + i2),
										vdp.getLine(),
										getColor(vdp.getBackDropColor()));
							}
						}
					}
					renderVerticalBorders();
					renderSprites();
				} else
					renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}

	}

	/**
	 * Text mode: 40 characters of 6 pixels between 8-pixel margins, drawn with setNextColor after
	 * the left margin; this mode draws no sprites.
	 */
	class Mode1Renderer extends TMSRenderer {
		private final int columns;

		public Mode1Renderer() {
			this(40);
		}

		protected Mode1Renderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int y = (vdp.getLine() / 8);
					int ptbase = (vdp.getPatternGeneratorTableAddress() + (vdp
							.getLine() & 7));
					int ctbase = vdp.getColorTableAddress();
					displayWindow.setColor(0, vdp.getLine(), 8,
							getColor(vdp.getBackDropColor(0, ctbase)));
					for (int x = 0; x < columns; x++) {
						int baseAddress = vdp
								.getScreenMapBaseAddress(x * 32 / columns) + (y * columns);
						int P = vram[ptbase + ((vram[baseAddress + x]) << 3)];
						int F = vdp.getTextColor(x, ctbase);
						for (int i2 = 0; i2 < 6; i2++) {
							// A zero text colour shows the backdrop even for set bits.
							int c = F > 0 && ((P >> (i2 ^ 7)) & 1) != 0 ? F
									: vdp.getBackDropColor(x * 6
											+ i2, ctbase);
							displayWindow.setNextColor(getColor(c));
						}
					}
					for (int x = 0; x < 8; x++) {
						displayWindow.setNextColor(getColor(vdp
								.getBackDropColor(columns * 6 + x, ctbase)));
					}
					renderVerticalBorders();
				} else
					renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}
	}

	/**
	 * Text mode whose pattern table is split by band and masked as in Mode 2.
	 */
	class Mode1extRenderer extends TMSRenderer {
		private final int columns;

		public Mode1extRenderer() {
			this(40);
		}

		protected Mode1extRenderer(int columns) {
			this.columns = columns;
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int y = (vdp.getLine() / 8);
					int band = y / 8 * 256;
					int ptbase = (vdp.getPatternGeneratorTableAddress()
							+ band * 8 + (vdp.getLine() & 7));
					int ctbase = vdp.getColorTableAddress();
					displayWindow.setColor(0, vdp.getLine(), 8,
							getColor(vdp.getBackDropColor(0, ctbase)));
					for (int x = 0; x < columns; x++) {
						int baseAddress = vdp
								.getScreenMapBaseAddress(x * 32 / columns) + (y * columns);
						int P = vram[(ptbase + ((vram[baseAddress + x]) << 3))
								& vdp.getPatternGeneratorTableMask()];
						int F = vdp.getTextColor(x, ctbase);
						for (int i2 = 0; i2 < 6; i2++) {
							int c = F > 0 && ((P >> (i2 ^ 7)) & 1) != 0 ? F
									: vdp.getBackDropColor(x * 6
											+ i2, ctbase);
							displayWindow.setNextColor(getColor(c));
						}
					}
					for (int x = 0; x < 8; x++) {
						displayWindow.setNextColor(getColor(vdp
								.getBackDropColor(columns * 6 + x, ctbase)));
					}
					renderVerticalBorders();
				} else
					renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}
	}

	/**
	 * Mode 2: three bands of 8 tile rows, each with its own pattern and colour tables, with the
	 * display offset added to the line.
	 */
	class Mode2Renderer extends TMSRenderer {
		Mode2Renderer() {
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int line = (vdp.getLine() + vdp.getDisplayOffset()) & 0xFF;
					boolean hasTransparency = vdp.hasTransparency();
					int y = (line / 8);
					int band = y / 8, l = band * 256;
					int ctbase = vdp.getColorTableAddress() + l * 8
							+ (line & 7), ptbase = vdp
							.getPatternGeneratorTableAddress() + l * 8
							+ (line & 7);
					for (int x = 0; x < 32; x++) {
						int baseAddress = (vdp
								.getScreenMapBaseAddress(x) + (y * 32));
						int data = vram[baseAddress | x] << 3;
						int F = vram[(ctbase + data) & vdp.getColorTableMask()];
						int P = vram[(ptbase + data) & vdp.getPatternGeneratorTableMask()];
						for (int i2 = 0; i2 < 8; i2++) {
							int c = ((P >> (i2 ^ 7)) & 1) != 0 ? F >> 4 : F
									& 15;
							// Colour 0 is drawn as-is when the VDP has no transparency, otherwise
							// as the backdrop.
							if (!hasTransparency || c > 0)
								displayWindow.setColor(
										(x * 8 + i2),
										vdp.getLine(), getColor(c));
							else {
								displayWindow.setColor(
										(x * 8 + i2),
										vdp.getLine(),
										getColor(vdp.getBackDropColor()));
							}
						}
					}
					renderVerticalBorders();
					renderSprites();
				} else
					renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}

	}

	/**
	 * Multicolour mode: each name gives one pattern byte per 4-line block, whose nibbles colour
	 * two 4-pixel blocks.
	 */
	class Mode3Renderer extends TMSRenderer {
		Mode3Renderer() {
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int y = (vdp.getLine() / 8);
					int ptbase = (vdp.getPatternGeneratorTableAddress()
							+ ((y & 3) << 1) + ((vdp.getLine() / 4) & 1));
					for (int x = 0; x < 32; x++) {
						int baseAddress = (vdp
								.getScreenMapBaseAddress(x) + (y * 32));
						int data = vram[baseAddress | x] << 3;
						int P = vram[ptbase + data];
						int c;
						c = P >> 4;
						if (c > 0) {
							displayWindow.setColor((x * 8),
									vdp.getLine(), 4, getColor(c));
						} else
							displayWindow.setColor((x * 8),
									vdp.getLine(), 4,
									getColor(vdp.getBackDropColor()));
						c = (P & 15);
						if (c > 0) {
							displayWindow.setColor(
									(x * 8) + 4,
									vdp.getLine(), 4, getColor(c));
						} else
							displayWindow.setColor(
									(x * 8) + 4,
									vdp.getLine(), 4,
									getColor(vdp.getBackDropColor()));
					}
					renderVerticalBorders();
					renderSprites();
				} else
					renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}

	}

	/**
	 * Multicolour with Mode 2 style bands and a masked pattern address.
	 */
	class Mode3extRenderer extends TMSRenderer {
		Mode3extRenderer() {
		}

		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int y = (vdp.getLine() / 8);
					int band = y / 8 * 256;
					int ptbase = (vdp.getPatternGeneratorTableAddress()
							+ band * 8 + ((y & 3) << 1) + ((vdp.getLine() / 4) & 1));
					for (int x = 0; x < 32; x++) {
						int baseAddress = (vdp
								.getScreenMapBaseAddress(x) + (y * 32));
						int data = vram[baseAddress | x] << 3;
						int P = vram[(ptbase + data) & vdp.getPatternGeneratorTableMask()];
						int c;
						c = P >> 4;
						if (c > 0) {
							displayWindow.setColor((x * 8),
									vdp.getLine(), 4, getColor(c));
						} else
							displayWindow.setColor((x * 8),
									vdp.getLine(), 4,
									getColor(vdp.getBackDropColor()));
						c = (P & 15);
						if (c > 0) {
							displayWindow.setColor(
									(x * 8) + 4,
									vdp.getLine(), 4, getColor(c));
						} else
							displayWindow.setColor(
									(x * 8) + 4,
									vdp.getLine(), 4,
									getColor(vdp.getBackDropColor()));
					}
					renderVerticalBorders();
					renderSprites();
				} else
					renderDisabledLine();
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder())
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
				else if (vdp.getLine() >= (vdp.getScanlines() - vdp
						.getLinesTopBorder()))
					renderBlankLine(vdp.getLine() - vdp.getScanlines()
							+ vdp.getLinesTopBorder());
			}
		}

	}

	/**
	 * Mode 4 renderer: 4-bit tiles from patternData, two palette halves, per-pixel palette slots
	 * for mid-line writes and up to 8 sprites per line, reading the VDP as an SMS2VDP.
	 */
	private class Mode4Renderer implements Renderer {
		private final int ROWS;
		private final int HEIGHT;
		private final int LINES_TOP_BORDER;
		private final SMS2VDP vdp;

		/**
		 * rows is 28 or 32, the map height in tiles used to wrap the scrolled row.
		 */
		public Mode4Renderer(int rows) {
			vdp = (SMS2VDP) SMSDisplayWindow.this.vdp;
			ROWS = rows;
			HEIGHT = vdp.getScreenHeight();
			if (smsHideBorders || (vdp instanceof GGVDP)) {
				LINES_TOP_BORDER = 0;
				displayWindow.setHeight(HEIGHT);
			} else {
				LINES_TOP_BORDER = vdp.getLinesTopBorder();
				displayWindow.setBorders(13, LINES_TOP_BORDER, 15,
						vdp.getLinesBottomBorder());
			}
			// Game Gear viewport: in SMS mode without the horizontal flag the width drops to 240
			// starting at 8; with that flag and a hidden left column it is 248 from 8; with
			// neither it is 160 by 144, centred.
			if ((vdp instanceof GGVDP)) {
				GGVDP _vdp = (GGVDP) vdp;
				int width = 160, height = 144, x = 0;
				if (_vdp.isSmsMode() || ((ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) != 0)) {
					width = WIDTH;
					if ((ggShowOffscreenArea & GG_HIDE_LEFT_MOST_COLUMN) != 0)
						x = 8;
					if ((ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) == 0) {
						x = 0;
						width -= 16;
					}
				}
				if (_vdp.isSmsMode() || ((ggShowOffscreenArea & GG_SHOW_VERTICAL_OFFSCREEN_AREA) != 0))
					height = HEIGHT;
				displayWindow.setViewport(x + (WIDTH - width) / 2,
						(HEIGHT - height) / 2, width - x, height);
			}
			// Starts with no pending colour dots.
			colorWrites[0] = -1;
		}

		/**
		 * Draws an active line: fine-scroll pixels, 32 tile columns with sprite priority, borders,
		 * the optional blanked left column and finally the queued colour dots, which overwrite
		 * everything else. Border lines get the same dots after their blank fill.
		 */
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				colors = colorsPointers[0];
				int vcolb = vdp.getVerticalScroll();
				// row is the scrolled tile row, wrapped by ROWS below; x is the fine scroll in
				// pixels and hcol the first map column: scroll 13 gives x = 5 and hcol = -1, which
				// & 31 reads as column 31.
				int row = (vdp.getLine() + vcolb) / 8;
				int x = vdp.getHorizontalScroll() & 7;
				int line = (vdp.getLine() + vcolb) & 7;
				int hcol = -vdp.getHorizontalScroll() / 8;
				// The pixels left of the scrolled first column.
				for (int i = 0; i < x; i++) {
					// Pixels not covered by a sprite take getLeftMostColumnPatternColor; sprite
					// pixels use the sprite palette half.
					if ((lineBuffer[i] & FLAG_SPRITE) == 0) {
						displayWindow.setColor(i, vdp.getLine(),
								getLeftMostColumnPatternColor(i));
					} else
						displayWindow.setColor(i, vdp.getLine(),
								getColor(lineBuffer[i] >> 8, 8));
				}
				if (x == 0)
					displayWindow.setCursor(0, vdp.getLine());
				// Columns 0 to 23 always scroll vertically; the last column may start past 248 and
				// is clipped in renderBackgroundCharacter.
				for (int c = 0; c < 24; c++, x += 8, hcol++) {
					int baseAddress = vdp.getScreenMapBaseAddress(c)
							+ (row % ROWS) * 64 | ((hcol & 31) << 1);
					renderBackgroundCharacter(vram[baseAddress | 1] << 8 | vram[baseAddress],
							x, line);
				}
				// With vertical scroll inhibited, the rightmost 8 columns use the unscrolled row
				// and line.
				if (vdp.isVertScrollInhibited()) {
					row = vdp.getLine() / 8;
					line = vdp.getLine() & 7;
				}
				for (int c = 24; c < 32; c++, x += 8, hcol++) {
					int baseAddress = vdp.getScreenMapBaseAddress(c)
							+ (row % ROWS) * 64 | ((hcol & 31) << 1);
					renderBackgroundCharacter(vram[baseAddress | 1] << 8 | vram[baseAddress],
							x, line);
				}
				if (spriteToHighlight >= 0 && spriteCount > 0)
					highlightSprite(spriteToHighlight);
				// Borders: 15 right pixels from 269 and 13 left pixels, each on its own pair's
				// palette.
				if (!(smsHideBorders || (vdp instanceof GGVDP))) {
					int finalLine = LINES_TOP_BORDER + vdp.getLine();
					for (int i = 0; i < 15; i++) {
						colors = colorsPointers[(269 + i) / 2];
						displayWindow.setColorDirect(269 + i, finalLine,
								getColor(vdp.getBackDropColor(269 + i), 8));
					}
					for (int i = 0; i < 13; i++) {
						colors = colorsPointers[i / 2];
						displayWindow.setColorDirect(i, finalLine,
								getColor(vdp.getBackDropColor(i), 8));
					}
				}
				// A blanked left column paints the first 8 pixels with the backdrop from the first
				// palette slot.
				if (vdp.isLeftColumnBlank()) {
					colors = colorsPointers[0];
					for (int i = 0; i < 8; i++) {
						displayWindow.setColor(i,
								vdp.getLine(), getColor(vdp
										.getBackDropColor(i), 8));
					}
				}
				// Queued palette writes are drawn last as single dots in window coordinates,
				// offset by the top border when borders are shown.
				if (emulateVDPconstraints) {
					if (!(smsHideBorders || (vdp instanceof GGVDP))) {
						int finalLine = LINES_TOP_BORDER + vdp.getLine();
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i],
									finalLine, colorWrites[i + 1]);
						}
					} else {
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i],
									vdp.getLine(), colorWrites[i + 1]);
						}
					}
				}
			} else if (!((smsHideBorders || (vdp instanceof GGVDP)))) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					int finalLine = LINES_TOP_BORDER + vdp.getLine();
					renderBlankLine(finalLine);
					if (emulateVDPconstraints) {
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i],
									finalLine, colorWrites[i + 1]);
						}
					}
				} else if (vdp.getLine() >= (vdp.getScanlines() - LINES_TOP_BORDER)) {
					// Top border lines are the last LINES_TOP_BORDER scanlines of the frame,
					// mapped to window rows 0 onward.
					int finalLine = vdp.getLine() - vdp.getScanlines()
							+ LINES_TOP_BORDER;
					renderBlankLine(finalLine);
					if (emulateVDPconstraints) {
						for (int i = 0; colorWrites[i] >= 0; i += 2) {
							displayWindow.setColorDirect(colorWrites[i],
									finalLine, colorWrites[i + 1]);
						}
					}
				}
			}
		}

		/**
		 * Outlines the highlighted sprite on this line: full width on its first and last rows,
		 * single side pixels in between.
		 */
		private void highlightSprite(int i) {
			boolean large = vdp.isLargeSpritesEnabled(), emb = vdp
					.isDoubledSpritesEnabled();
			int py = vram[vdp.getSpriteAttributeTableAddress(i) | i] + 1, px = vram[vdp
					.getSpriteAttributeTableAddress(i) | 0x80 | i << 1]
					- (vdp.isSpriteShiftEnabled() ? 8 : 0);
			// Row within the sprite, modulo 256 and halved when magnified; py already includes the
			// +1.
			int attrs = (vdp.getLine() - py) & 0xFF;
			if (emb)
				attrs /= 2;
			displayWindow.eraseSelectionCursor();
			int d = large ? 15 : 7;
			if (attrs >= 0 && attrs <= d) {
				int h2 = emb ? 2 : 1;
				if (attrs == 0 || attrs == d) {
					displayWindow.setColor(px, vdp.getLine(), 8
							* h2, DisplayWindow.COLOR_WHITE);
				} else {
					displayWindow.setColor(px, vdp.getLine(),
							DisplayWindow.COLOR_WHITE);
					displayWindow.setColor(px + 8 * h2 - 1,
							vdp.getLine(), DisplayWindow.COLOR_WHITE);
				}
			}
		}

		/**
		 * Like the base renderer's blank line, with Mode 4 backdrop colours from the sprite
		 * palette half.
		 */
		private void renderBlankLine(int line) {
			int pixel_count = smsHideBorders ? 269 : 284;
			int count = 0;
			for (int pattern = 0; pattern < colorsPointers.length
					&& count < pixel_count; pattern++) {
				colors = colorsPointers[pattern];
				for (int i3 = 0; i3 < 2 && count < pixel_count; i3++, count++) {
					if ((smsHideBorders) && (count >= 13)) {
						displayWindow.setColorDirect((count - 13), line,
								getColor(vdp.getBackDropColor(count), 8));
					} else
						displayWindow.setColorDirect(count, line,
								getColor(vdp.getBackDropColor(count), 8));
				}
			}
		}

		/**
		 * Scans all 64 sprites at the previous attribute table address for those on this line,
		 * stopping at the terminator; when more match than spriteBuffer holds, an overflow value
		 * derived from i is reported and the scan ends.
		 */
		private void parseSpriteAttributeTable() {
			boolean large = vdp.isLargeSpritesEnabled();
			int line = vdp.getLine();
			spriteCount = 0;
			for (int i = 0; i < 64; i++) {
				int py = vram[vdp.getPrevSpriteAttributeTableAddress(i)
						| i];
				if (py >= 240)
					py -= 256;
				if (py == vdp.getSpritesDoneY())
					break;
				int attributes = line - (py + 1) & 0xFF;
				if (vdp.isDoubledSpritesEnabled())
					attributes /= 2;
				if (!((large && attributes >= 0 && attributes < 16) || (!large && attributes >= 0 && attributes < 8)))
					continue;
				if (spriteCount < spriteBuffer.length)
					spriteBuffer[spriteCount++] = i;
				else {
					if (i < 14)
						vdp.setSpriteOverflowFlag((i + 1) >> 1);
					else
						vdp.setSpriteOverflowFlag(i >> 1);
					return;
				}
			}
		}

		/**
		 * Draws one 8-pixel tile row from a Mode 4 entry: 0x1000 is priority, 0x800 the palette
		 * half, and the low 11 bits with Y form the pattern index, flip bits included.
		 */
		private void renderBackgroundCharacter(int patData, int x, int Y) {
			boolean priority = (patData & 0x1000) != 0;
			int palette = (patData & 0x0800) >> 8, p = (patData & 0x07FF) << 3 | Y;
			// The last column can start beyond 248; count clips it at the line end.
			int count = Math.min(8, (WIDTH - x));
			// The row is drawn normally only if vdp.isDisplayOn holds at both x - 8 and x - 11;
			// otherwise each pixel gets colour 0 of palette 0 where the display is on and the
			// backdrop where it is off.
			boolean displayOn = vdp.isDisplayOn(x - 8) && vdp.isDisplayOn(x - 11);
			// The row is decoded before patternData is read below.
			updatePattern(p);
			if (!displayOn) {
				for (int px = 0; px < count; px++, x++) {
					colors = colorsPointers[(x + 13) / 2];
					if (vdp.isDisplayOn(x))
						displayWindow.setNextColor(getColor(0, 0));
					else
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(x),
								8));
				}
				return;
			}
			for (int px = 0; px < count; px++, x++) {
				// x is in active-area pixels, so adding 13 converts to bordered coordinates before
				// halving: x = 0 uses slot 6.
				colors = colorsPointers[(x + 13) / 2];
				if (vdp.isDisplayOn(x)) {
					// Sprites win unless the tile has priority and an opaque
					// pixel.
					if ((lineBuffer[x] & FLAG_SPRITE) != 0
							&& (!priority || patternData[p][px] <= 0)) {
						displayWindow.setNextColor(getColor(lineBuffer[x] >> 8, 8));
					} else {
						// The background pixel replaces the buffer entry and clears its sprite
						// flags, so getPixelDescription reports it.
						int c = patternData[p][px];
						displayWindow.setNextColor(getColor(c, palette));
						lineBuffer[x] = palette << 12 | c << 8;
					}
				} else
					displayWindow.setNextColor(getColor(vdp.getBackDropColor(x),
							8));
			}
		}

		/**
		 * Colour for fine-scroll pixels left of the first column, built from sprite attribute
		 * table bytes. With sprites on this line entry 0 is used; otherwise py comes from scanning
		 * y bytes up to the value 208 or entry 62, then rounded up to even, so 5 becomes 6.
		 */
		private int getLeftMostColumnPatternColor(int px) {
			int py = 0;
			if (spriteCount <= 0) {
				for (; py + 1 < 63
						&& vram[vdp.getSpriteAttributeTableAddress(py) + py] != 208; py++)
					;
				py = (py + 1) & 0x3E;
			}
			int ax = vram[vdp.getSpriteAttributeTableAddress(py) | 0x80 | py << 1];
			int tile = vram[vdp.getSpriteAttributeTableAddress(py) | 0x80 | py << 1 | 1];
			int pattern = vram[vdp.getSpritePatternAddress() | tile << 5
					| ((vdp.getLine() - ax) & 7) << 2 | 1];
			// Bit 1 of the pattern byte picks the bit order for px; the four bytes at table
			// offsets 12 to 15 give colour bits 0 to 3, and bit 3 of the pattern byte picks the
			// palette half.
			int bit = (pattern & 2) != 0 ? px + 1 : 6 - px;
			int b1 = vram[vdp.getSpriteAttributeTableAddress(py) + 12] >> bit & 1
					| (vram[vdp.getSpriteAttributeTableAddress(py) + 13] >> bit & 1) << 1
					| (vram[vdp.getSpriteAttributeTableAddress(py) + 14] >> bit & 1) << 2
					| (vram[vdp.getSpriteAttributeTableAddress(py) + 15] >> bit & 1) << 3;
			return getColor(b1, pattern & 8);
		}

		/**
		 * Scans sprites, then writes their pixels into lineBuffer from the last found to the
		 * first; collisions are reported to the VDP and the lower sprite index keeps the pixel.
		 */
		@Override
		public void prepareSprites() {
			parseSpriteAttributeTable();
			if (!vdp.isDisplayOn())
				return;
			if (vdp.getLine() == 0) {
				if (vram[vdp
						.getSpriteAttributeTableAddress(0)] == 240
						&& vram[vdp.getSpriteAttributeTableAddress(0)
								| 1] == 240
						&& vram[vdp.getSpriteAttributeTableAddress(0)
								| 2] == 208
						&& vram[vdp
								.getSpriteAttributeTableAddress(0)
								| 0x80] == 124
						&& vram[vdp.getSpriteAttributeTableAddress(0)
								| 0x80 | 2] == 124
						&& vram[vdp.getSpriteAttributeTableAddress(0)
								| 0x80 | 1] == 65
						&& vram[vdp.getSpriteAttributeTableAddress(0)
								| 0x80 | 2 | 1] == 65)
					vdp.setSpriteCollisionX(124);
			}
			boolean large = vdp.isLargeSpritesEnabled();
			for (int i = (spriteCount - 1); i >= 0; i--) {
				int index = spriteBuffer[i];
				int py = vram[vdp.getSpriteAttributeTableAddress(index)
						| index];
				int ax = vram[vdp.getSpriteAttributeTableAddress(index)
						| 0x80 | index << 1];
				int tile = vram[vdp.getSpriteAttributeTableAddress(index)
						| 0x80 | index << 1 | 1];
				// Row within the sprite, modulo 256 and halved when magnified; x moves 8 left with
				// sprite shift on.
				int line = ((vdp.getLine() - (py + 1)) & 0xFF);
				if (vdp.isDoubledSpritesEnabled())
					line /= 2;
				ax -= vdp.isSpriteShiftEnabled() ? 8 : 0;
				largeSprites[index] = large;
				largeSpritesSet[index] = true;
				// Large sprites use tile & 0xFE for rows 0 to 7 and tile | 1 for rows 8 to 15. Row
				// 9 ORed into the index overlaps bit 3, which tile | 1 already sets, so it reads
				// row 1 of tile | 1.
				if (large) {
					if (line >= 0 && line < 8)
						prepareSpriteCharacter(index, tile & 0xFE, ax, line);
					else if (line >= 8 && line < 16)
						prepareSpriteCharacter(index, tile | 1, ax, line);
				} else
					prepareSpriteCharacter(index, tile, ax, line);
			}
		}

		/**
		 * Merges one sprite row into lineBuffer. The pattern index is (sprite pattern address / 32
		 * | t) * 8 + line, so 0x2000 with t = 3 gives 259 * 8 = 2072 plus line; stored entries
		 * carry 0x1000, so getColor(v >> 8, 8) reads the sprite half.
		 */
		private void prepareSpriteCharacter(int index, int t, int ax, int line) {
			int patternIndex = ((vdp.getSpritePatternAddress() >> 5) | t) << 3 | line;
			updatePattern(patternIndex);
			int data[] = patternData[patternIndex];
			if (vdp.isDoubledSpritesEnabled()) {
				// count limits pairs so the last stays inside the line: x = 250 allows 3.
				int count = Math.min(8, (WIDTH - ax) / 2);
				// A negative x starts at the first on-screen pixel: x = -3 begins at px 3.
				for (int px = ax < 0 ? -ax : 0; px < count; px++) {
					if (data[px] <= 0)
						continue;
					// Right pixel of the doubled pair first, then the left one.
					for (int pos = ax + px * 2 + 1; pos >= ax + px * 2; pos--) {
						if ((lineBuffer[pos] & FLAG_SPRITE) != 0) {
							if ((lineBuffer[pos] & FLAG_VISIBLE_PIXEL) != 0)
								vdp.setSpriteCollisionX(pos);
							// Where a sprite pixel already sits, a visible one reports a collision
							// and the lower index keeps the pixel.
							if ((lineBuffer[pos] & 0x3F) > index)
								lineBuffer[pos] = 0x1000 | data[px] << 8
										| FLAG_SPRITE | FLAG_VISIBLE_PIXEL | index;
						} else if ((lineBuffer[pos] & FLAG_VISIBLE_PIXEL) == 0)
							lineBuffer[pos] = 0x1000 | data[px] << 8
									| FLAG_SPRITE | FLAG_VISIBLE_PIXEL | index;
						else
							lineBuffer[pos] |= FLAG_SPRITE;
					}
				}
				return;
			}
			// Unmagnified sprites: one pixel per bit, under the same rules.
			int count = Math.min(8, (WIDTH - ax));
			for (int px = ax < 0 ? -ax : 0; px < count; px++) {
				if (data[px] <= 0)
					continue;
				int pos = ax + px;
				if ((lineBuffer[pos] & FLAG_SPRITE) != 0) {
					if ((lineBuffer[pos] & FLAG_VISIBLE_PIXEL) != 0)
						vdp.setSpriteCollisionX(pos);
					if ((lineBuffer[pos] & 0x3F) > index)
						lineBuffer[pos] = 0x1000 | data[px] << 8
								| FLAG_SPRITE | FLAG_VISIBLE_PIXEL | index;
				} else if ((lineBuffer[pos] & FLAG_VISIBLE_PIXEL) == 0)
					lineBuffer[pos] = 0x1000 | data[px] << 8
							| FLAG_SPRITE | FLAG_VISIBLE_PIXEL | index;
				else
					lineBuffer[pos] |= FLAG_SPRITE;
			}
		}

	}
}
