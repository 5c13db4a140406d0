package sdcc.cdb;

/**
 * "L:Xscope$name$level$block:address": where a function ends.
 */
public class LinkerSymbolEndRecord extends SymbolicRecord implements LinkerRecord {

	private final int address;

	LinkerSymbolEndRecord(String symbol, int address) {
		// The text after the X must hold three '$' separators, or the superclass throws.
		super(symbol);
		this.address = address;
	}

	/**
	 * Returns the address, with the bank above bit 16.
	 */
	public int getAddress() {
		return address;
	}
}
