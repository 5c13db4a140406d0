package sdcc.cdb;

/**
 * "F:": a function, written like a symbol with three more fields: whether it is an interrupt handler, its interrupt
 * number and its register bank.
 */
public class FunctionRecord extends SymbolRecord {

	private FunctionRecord(String s) {
		// The symbol part ends at the first '(', where the type chain starts.
		super(s, s.indexOf('('));
	}

	public static FunctionRecord from(String s) {
		return new FunctionRecord(s);
	}
}
