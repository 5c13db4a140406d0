package events.systems;

import events.EventType;

/**
 * The kinds of events of the Game Boy Color: those of GameBoyEventTypes with the same ordinals,
 * so both index one list, then the colour registers.
 */
public enum GameBoyColorEventTypes implements EventType {
	LCDC, STAT, SCY, SCX, LY, LYC, DMA, BGP, OBP0, OBP1, WY, WX,
	WRAM, HRAM, VRAM, OAM, SRAM,
	CHANNEL1, CHANNEL2, CHANNEL3, CHANNEL4, APU_CONTROL, WAVE,
	HALT, VBLANK_IRQ, STAT_IRQ, TIMER_IRQ, SERIAL_IRQ, JOYPAD_IRQ,
	BREAKPOINT, EXCEPTION,
	/**
	 * The colour-only kinds come after EXCEPTION so the shared ordinals stay equal; a new shared
	 * kind must be added to both enums at the same place.
	 */
	BCPS, BCPD, OCPS, OCPD, VBK, HDMA1, HDMA2, HDMA3, HDMA4, HDMA5
}
