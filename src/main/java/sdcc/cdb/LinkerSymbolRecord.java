package sdcc.cdb;

/**
 * "L:scope$name$level$block:address": where a symbol was placed.
 */
public class LinkerSymbolRecord extends SymbolicRecord implements LinkerRecord {

	private final int address;

	LinkerSymbolRecord(String symbol, int address) {
		// A name without three '$' separators throws from the superclass.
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
