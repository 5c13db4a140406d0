package melvovo;

import disassembler.Symbols;

/**
 * A symbol defined by the "@sym" or "@local" directive of a debug file.
 */
public class Symbol extends Symbols.Symbol {
	/**
	 * @param name the name of the symbol
	 * @param bank the bank or -1 for none
	 * @param address the address
	 */
	public Symbol(String name, int bank, int address) {
		// The superclass takes the bank first and the name third; the last argument is null.
		super(bank, address, name, null);
	}
}
