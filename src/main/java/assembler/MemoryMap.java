package assembler;

/**
 * The slots of the CPU's address space that banks are seen in.
 */
public interface MemoryMap {

	/** Adds a slot at the given address with the given size; slots are numbered in the order they are added. */
	void addSlot(int address, int size);

	/**
	 * A slot number, in the numbering given by the order of addSlot.
	 */
	int getDefaultSlot();

	void setDefaultSlot(int slot);

	/** Returns the offset in its bank of an address seen in the given slot. */
	int resolveAddress(int slot, int address);

	/** Returns the slot the given address lies in. */
	int findSlotForAddress(int address);
}
