package system;

import util.map.IntBiMap;

/**
 * RamRomMap over a map from RAM addresses to ROM addresses that the system keeps up to date as
 * the program copies ROM to RAM
 */
public class IntBiMapBasedRamRomMap implements RamRomMap {

	/**
	 * Every lookup reads this map, so pairs the system adds while copying show up without
	 * rebuilding anything.
	 */
	private final IntBiMap ramSources;

	public IntBiMapBasedRamRomMap(IntBiMap ramSources) {
		this.ramSources = ramSources;
	}

	@Override
	public int toRomAddress(int ramAddress) {
		return ramSources.get(ramAddress);
	}

	@Override
	public int toRamAddress(int romAddress) {
		return ramSources.getKey(romAddress);
	}
}
