package disassembler;

/**
 * A named part of the ROM of a disassembly: its bank, the address it is seen at, and its size.
 */
public class Section {

	private final String name;
	private final int bank;
	/**
	 * This is the address the section is seen at within its slot, not its place in the ROM. The
	 * bank gives that place.
	 */
	private final int org;
	private final int size;

	public Section(String name, int bank, int org, int size) {
		this.name = name;
		this.bank = bank;
		this.org = org;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getBank() {
		return bank;
	}

	/**
	 * Returns the address the section is seen at when its bank is mapped.
	 */
	public int getOrg() {
		return org;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Returns the comment line that names the section in a source.
	 */
	@Override
	public String toString() {
		// WlaSmsDialect writes this comment line just before the bank and origin of a section.
		return "; Section " + name;
	}
}
