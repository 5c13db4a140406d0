package events.systems;

/**
 * The kinds of events of the MSX2: those of MSXEventTypes with the same ordinals, then the writes
 * to the V9938 registers 8 to 46 (in register order, so a register's kind is VDP8's ordinal plus
 * the register minus 8), then the reads of the status registers 1 to 15.
 */
public enum MSX2EventTypes implements MSXEventType {
	VDP0, VDP1, VDP2, VDP3, VDP4, VDP5, VDP6, VDP7, VDP_STATUS0,
	RAM, SRAM, VRAM, CRAM, HALT, IRQ, BREAKPOINT, EXCEPTION,
	/**
	 * VDP8 follows EXCEPTION so the MSX1 ordinals stay the same. For example, VDP8 has ordinal 17,
	 * so register 10 is 17 + 2 = 19.
	 */
	VDP8, VDP9, VDP10, VDP11, VDP12, VDP13, VDP14, VDP15, VDP16, VDP17, VDP18, VDP19,
	VDP20, VDP21, VDP22, VDP23, VDP24, VDP25, VDP26, VDP27, VDP28, VDP29, VDP30, VDP31,
	VDP32, VDP33, VDP34, VDP35, VDP36, VDP37, VDP38, VDP39, VDP40, VDP41, VDP42, VDP43,
	VDP44, VDP45, VDP46,
	VDP_STATUS1, VDP_STATUS2, VDP_STATUS3, VDP_STATUS4, VDP_STATUS5, VDP_STATUS6, VDP_STATUS7,
	VDP_STATUS8, VDP_STATUS9, VDP_STATUS10, VDP_STATUS11, VDP_STATUS12, VDP_STATUS13,
	VDP_STATUS14, VDP_STATUS15;

	/**
	 * Cached because values() returns a new copy of the array on each call.
	 */
	private static final MSX2EventTypes[] VALUES = values();

	/**
	 * Returns the kind with the given ordinal
	 * @param ordinal an ordinal
	 * @return the kind with the ordinal, or null if there is none
	 */
	public static MSX2EventTypes get(int ordinal) {
		// An ordinal out of range gives null instead of an exception.
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
	}
}
