package events.systems;

import events.EventType;

/**
 * The kinds of events of the Master System and Game Gear; VDP0 to VDP10 are the writes to the VDP
 * registers 0 to 10.
 */
public enum MasterSystemEventTypes implements EventType {
	VDP0, VDP1, VDP2, VDP3, VDP4, VDP5, VDP6, VDP7, VDP8, VDP9, VDP10,
	RAM, SRAM, VRAM, CRAM, HALT, NMI, IRQ, VDP_STATUS, BREAKPOINT, EXCEPTION;

	/**
	 * Cached because values() returns a new copy of the array on each call.
	 */
	private static final MasterSystemEventTypes[] VALUES = values();

	/**
	 * Returns the kind of the writes to a VDP register
	 * @param reg a VDP register
	 * @return the kind of the writes to the register, or null if it has none
	 */
	public static MasterSystemEventTypes get(int reg) {
		// This works because VDP0 to VDP10 come first, so a register's ordinal equals its number;
		// registers below 0 or above 10 give null.
		return reg >= 0 && reg <= VDP10.ordinal() ? VALUES[reg] : null;
	}
}
