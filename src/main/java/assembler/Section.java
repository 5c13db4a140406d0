package assembler;

/**
 * A section of assembly source code: the lines from its beginning to its end (as indexes into the parsed lines), the
 * number of bytes they take, and where it is to be placed.
 */
public class Section {

	/** How the place of a section is chosen */
	public enum Mode {
		/** anywhere in its bank */
		FREE,
		/** anywhere in any bank */
		SUPERFREE,
		/** exactly at its address */
		FORCE,
		/** at its address, over whatever is there */
		OVERWRITE
	}

	private final CharSequence name;
	private final Mode mode;
	private final int size;
	private final int org;
	private final int bank;
	private final int begin;
	private final int end;

	public Section(CharSequence name, Mode mode, int size, int org, int bank, int begin, int end) {
		this.name = name;
		this.mode = mode;
		this.size = size;
		this.org = org;
		this.bank = bank;
		this.begin = begin;
		this.end = end;
	}

	public CharSequence getName() {
		return name;
	}

	public Mode getMode() {
		return mode;
	}

	public int getSize() {
		return size;
	}

	public int getOrg() {
		return org;
	}

	public int getBank() {
		return bank;
	}

	/** Returns the index of the first line. */
	public int getBegin() {
		return begin;
	}

	/** Returns the index after the last line. */
	public int getEnd() {
		return end;
	}
}
