package msx;

import system.MSX;

/**
 * A primary slot expanded into up to four secondary slots. The secondary slot register at 0xFFFF
 * holds 2 bits per 16K page, like the primary slot register, and reads back inverted.
 * An expanded slot without devices is an empty primary slot: it has no secondary slot register
 * and reads as 0xFF everywhere.
 */
public class ExpandedSlot implements MSXDevice {

	/**
	 * An empty primary slot.
	 */
	public static final ExpandedSlot EMPTY = new ExpandedSlot();

	private final MSXDevice[] devices;
	/**
	 * Bits 2n and 2n+1 select the secondary slot of page n. It is 0 after reset, so every page
	 * starts at secondary slot 0.
	 */
	private int secondarySlotRegister;

	/**
	 * @param devices the devices in secondary slots 0-3; null for an empty secondary slot
	 */
	public ExpandedSlot(MSXDevice... devices) {
		if (devices.length > 4)
			throw new IllegalArgumentException("An expanded slot holds at most 4 devices");
		this.devices = devices;
	}

	/**
	 * Returns the secondary slot selected for a 16K page.
	 * @param page the page (0-3)
	 * @return the secondary slot (0-3)
	 */
	public int getSlot(int page) {
		// For example, a register of 0x24 selects slot 0 for page 0, slot 1 for page 1, slot 2 for
		// page 2 and slot 0 for page 3.
		return (secondarySlotRegister >> (2 * page)) & 3;
	}

	/**
	 * Returns the device in the secondary slot selected for the page of an address.
	 * @param address an address in the CPU memory map
	 * @return the device, or null if that secondary slot is empty
	 */
	public MSXDevice getDevice(int address) {
		final int slot = getSlot((address >> 14) & 3);
		// Fewer than four devices may be given; a slot past the end of the array counts as empty.
		return slot < devices.length ? devices[slot] : null;
	}

	/**
	 * Tells whether the secondary slot selected for the page of an address holds the RAM.
	 * @param address an address in the CPU memory map
	 * @return whether the address is RAM
	 */
	public boolean isRAMaddress(int address) {
		return getDevice(address) instanceof MSX.RamMapper;
	}

	private boolean isSlotRegister(int address) {
		// Only with devices: in the empty slot, 0xFFFF falls through and reads 0xFF.
		return address == 0xFFFF && devices.length > 0;
	}

	@Override
	public int readByte(int address, int dot) {
		// Checked before the device lookup, so the device in page 3 never sees 0xFFFF. A register
		// of 0x24 reads back as 0xDB.
		if (isSlotRegister(address))
			return ~secondarySlotRegister & 0xFF;
		final MSXDevice device = getDevice(address);
		return device != null ? device.readByte(address, dot) : 0xFF;
	}

	@Override
	public void writeByte(int address, int value, int dot) {
		if (isSlotRegister(address)) {
			secondarySlotRegister = value & 0xFF;
			return;
		}
		final MSXDevice device = getDevice(address);
		if (device != null)
			device.writeByte(address, value, dot);
	}

	@Override
	public int getByte(int address) {
		if (isSlotRegister(address))
			return ~secondarySlotRegister & 0xFF;
		final MSXDevice device = getDevice(address);
		return device != null ? device.getByte(address) : 0xFF;
	}

	@Override
	public void reset() {
		secondarySlotRegister = 0;
		for (MSXDevice device : devices)
			if (device != null)
				device.reset();
	}
}
