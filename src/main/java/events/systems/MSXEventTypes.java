package events.systems;

/**
 * The kinds of events of the MSX1; VDP0 to VDP7 are the writes to the VDP registers 0 to 7.
 * MSX2EventTypes starts with the same kinds in the same order.
 */
public enum MSXEventTypes implements MSXEventType {
	/**
	 * MSX2EventTypes repeats this order, so new kinds must go at the same place in both enums.
	 */
	VDP0, VDP1, VDP2, VDP3, VDP4, VDP5, VDP6, VDP7, VDP_STATUS0,
	RAM, SRAM, VRAM, CRAM, HALT, IRQ, BREAKPOINT, EXCEPTION
}
