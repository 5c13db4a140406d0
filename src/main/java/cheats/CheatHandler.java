package cheats;

import java.util.Arrays;

import system.EmulatableSystem;

/**
 * Holds the cheats of a cartridge: RAM cheats write their value into memory each time the
 * cartridge applies them (when the program reads its interrupt vector), ROM cheats replace the
 * byte the program reads at their address.
 */
public class CheatHandler {

	private final EmulatableSystem system;

	/**
	 * Pairs of address and value
	 */
	private volatile int[] ramCheats = new int[0];
	/**
	 * The replacement value by CPU address, -1 where there is none
	 */
	private volatile int[] romCheats = newRomCheats();

//***** Constructor *****//

	/**
	 * @param system the system whose memory the RAM cheats write to
	 */
	public CheatHandler(EmulatableSystem system) {
		this.system = system;
	}

//***** Public methods *****//

	/**
	 * Adds a cheat that keeps a value at an address of RAM
	 * @param address an address in the CPU memory map
	 * @param value the value
	 */
	public synchronized void addRamCheat(int address, int value) {
		// A new array is built and then published through the volatile field, so applyCheats sees
		// either the old pairs or all of the new ones. Adding an address twice keeps both pairs,
		// and the later one is written last.
		int[] cheats = Arrays.copyOf(ramCheats, ramCheats.length + 2);
		// The address is kept to 16 bits and the value to 8, e.g. 0x1C0DE becomes 0xC0DE.
		cheats[cheats.length - 2] = address & 0xffff;
		cheats[cheats.length - 1] = value & 0xff;
		ramCheats = cheats;
	}

	/**
	 * Adds a cheat that replaces the byte of ROM the program reads at an address
	 * @param address an address in the CPU memory map
	 * @param value the value read instead
	 */
	public synchronized void addRomCheat(int address, int value) {
		// Built the same way as in addRamCheat; a later cheat at the same address replaces the
		// earlier one.
		int[] cheats = romCheats.clone();
		cheats[address & 0xffff] = value & 0xff;
		romCheats = cheats;
	}

	/**
	 * Removes all cheats
	 */
	public synchronized void clear() {
		ramCheats = new int[0];
		romCheats = newRomCheats();
	}

	/**
	 * Writes the values of the RAM cheats into memory
	 */
	public void applyCheats() {
		// The field is read once, so one pass works on a single array even if a cheat is added
		// meanwhile.
		int[] cheats = ramCheats;
		for (int i = 0; i < cheats.length; i += 2) {
			system.pokeByte(cheats[i], cheats[i + 1]);
		}
	}

	/**
	 * Returns the value a ROM cheat puts at an address
	 * @param address an address in the CPU memory map
	 * @param value the byte of ROM at the address
	 * @return the value of the cheat, or -1 if there is no cheat at the address
	 */
	public int readCheat(int address, int value) {
		return romCheats[address & 0xffff];
	}

//***** Private methods *****//

	private static int[] newRomCheats() {
		// One entry for each address of the 64 KB CPU map, so any 16-bit address indexes it.
		int[] cheats = new int[0x10000];
		Arrays.fill(cheats, -1);
		return cheats;
	}
}
