/*
 * Keeps the slots of a memory map in two parallel arrays, each grown by one per addSlot, so a
 * slot's number is the order it was added in; the default slot is 0 until it is set.
 */
package assembler.wladx;

import assembler.MemoryMap;

import java.util.Arrays;

/**
 * The slots of a WLA-DX .MEMORYMAP.
 */
public class WLAMemoryMap implements MemoryMap {

	private int[] addresses = new int[0];
	private int[] sizes = new int[0];
	private int defaultSlot;

	@Override
	public void addSlot(int address, int size) {
		addresses = Arrays.copyOf(addresses, addresses.length + 1);
		sizes = Arrays.copyOf(sizes, sizes.length + 1);
		addresses[addresses.length - 1] = address;
		sizes[sizes.length - 1] = size;
	}

	@Override
	public int getDefaultSlot() {
		return defaultSlot;
	}

	@Override
	public void setDefaultSlot(int slot) {
		defaultSlot = slot;
	}

	@Override
	public int resolveAddress(int slot, int address) {
		// Gives the offset within the slot: a slot at $4000 and address $4123 yield $123.
		return address - addresses[slot];
	}

	@Override
	public int findSlotForAddress(int address) {
		// The first slot that holds the address wins; an address outside every slot gets the
		// default slot.
		for (int i = 0; i < addresses.length; i++)
			if (address >= addresses[i] && address < addresses[i] + sizes[i])
				return i;
		return defaultSlot;
	}
}
