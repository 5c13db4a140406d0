package sdcc.cdb;

/**
 * "S:scope$name$level$block(type),space,onStack,stack[,[reg,...]]": a variable or function with its type. The address
 * space R means the value is kept in the listed registers (none when the optimizer removed it).
 */
public class SymbolRecord extends SymbolicRecord {

	private final TypeChainRecord typeRecord;
	private final boolean onStack;
	private final int stack;
	private final String[] registers;

	SymbolRecord(String s, int typeStart) {
		super(s.substring(0, typeStart));
		// The type chain runs from the '(' to its matching ')', so parentheses nested inside it
		// are kept.
		int typeEnd = closingParenthesis(s, typeStart);
		typeRecord = TypeChainRecord.from(s.substring(typeStart, typeEnd + 1));
		String rest = s.substring(typeEnd + 1);
		int registerList = rest.indexOf('[');
		// The register list is cut off before splitting, so its commas do not make fields.
		// ",E,0,0" splits into "", "E", "0", "0".
		String[] fields = (registerList >= 0 ? rest.substring(0, registerList) : rest).split(",");
		// fields[0] is the empty text before the first comma, fields[1] the address space
		onStack = Integer.parseInt(fields[2]) != 0;
		stack = Integer.parseInt(fields[3]);
		if (registerList >= 0) {
			// "[]" gives an empty array, meaning the optimizer removed the value.
			String list = rest.substring(registerList + 1, rest.indexOf(']', registerList)).trim();
			registers = list.isEmpty() ? new String[0] : list.split(",");
		} else {
			// Without a list, space R still means registers, but none are given. Any other space
			// gives null, meaning the value is in memory.
			registers = fields[1].equals("R") ? new String[0] : null;
		}
	}

	public static SymbolRecord from(String s) {
		return new SymbolRecord(s, s.indexOf('('));
	}

	public TypeChainRecord getTypeRecord() {
		return typeRecord;
	}

	/**
	 * Returns the registers holding the value: null if it is in memory, none if it was optimized away.
	 */
	public String[] getRegisters() {
		return registers;
	}

	public boolean isOnStack() {
		return onStack;
	}

	/**
	 * Returns the offset of a stack variable from the frame pointer.
	 */
	public int getStack() {
		return stack;
	}
}
