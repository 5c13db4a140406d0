package sdcc.cdb;

/**
 * "L:...:address": an address the linker gave. "A$module$line" is a line of assembly, "C$file$line$level$block" a
 * line of C, "X" and a symbol the end of a function, and any other text a symbol. The address is hex, with the bank
 * above bit 16.
 */
public interface LinkerRecord {

	static Record from(String s) {
		// The address is whatever follows the last ':'.
		int colon = s.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("Linker record without address: " + s);
		}
		String name = s.substring(0, colon);
		// Hex with the bank above bit 16. For example, "1A3F0" is bank 1, address 0xA3F0. Text
		// that is not hex throws NumberFormatException.
		int address = Integer.parseInt(s.substring(colon + 1), 16);
		if (name.startsWith("A$")) {
			return new LinkerAsmRecord(name.substring(2), address);
		} else if (name.startsWith("C$")) {
			return new LinkerCRecord(name.substring(2), address);
		} else if (name.startsWith("X")) {
			return new LinkerSymbolEndRecord(name.substring(1), address);
		}
		return new LinkerSymbolRecord(name, address);
	}
}
