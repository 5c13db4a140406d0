package assembler;

/**
 * The memory map of a source that defines none: one slot covering the whole address space.
 */
public class NoMemoryMap implements MemoryMap {

	/**
	 * Ignored: there is always the one slot 0.
	 */
	@Override
	public void addSlot(int address, int size) {
	}

	@Override
	public int getDefaultSlot() {
		return 0;
	}

	@Override
	public void setDefaultSlot(int slot) {
	}

	@Override
	public int resolveAddress(int slot, int address) {
		// With one slot at 0, the offset in the bank is the address itself.
		return address;
	}

	@Override
	public int findSlotForAddress(int address) {
		return 0;
	}
}
