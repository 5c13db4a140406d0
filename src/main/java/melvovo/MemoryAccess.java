package melvovo;

import expressions.Token;

/**
 * A memory location as the target of a set command, written as <code>[bank:address]</code>.<br>
 * Marks before the closing bracket select the width and byte order like in expressions:
 * no mark writes a byte, one <code>?</code> or <code>!</code> a word and two a double word;
 * the mark nearest to the bracket decides the byte order (<code>?</code> big-endian, <code>!</code> little-endian).
 * A <code>^</code> mark makes the write elevated: it goes to the bank mapped at the address instead of through the CPU.
 */
public class MemoryAccess implements LValue {
	private final AddressExpression address;
	private final int size;
	private final boolean bigEndian;
	private final boolean elevated;

	/**
	 * @param tokens the tokens of the memory access including its brackets
	 * @param address the address
	 */
	public MemoryAccess(Token[] tokens, AddressExpression address) {
		this.address = address;
		int widthMarks = 0;
		boolean bigEndian = false;
		boolean elevated = false;
		// Scans back from the token before the closing bracket while tokens are operators of only
		// ?, ! and ^. Each token's marks are read right to left.
		for (int i = tokens.length - 2; i >= 0 && tokens[i].isOperator() && tokens[i].getToken().matches("[?!^]+"); i--) {
			String marks = tokens[i].getToken();
			for (int j = marks.length() - 1; j >= 0; j--) {
				char mark = marks.charAt(j);
				if (mark == '^') {
					elevated = true;
				} else if (widthMarks++ == 0) {
					// Only the first width mark met, the one nearest the bracket, sets the byte
					// order: [a!?] writes 4 bytes big-endian.
					bigEndian = mark == '?';
				}
			}
		}
		// No width mark writes 1 byte; otherwise two bytes per mark, so one gives 2 and two give
		// 4.
		this.size = widthMarks == 0 ? 1 : widthMarks * 2;
		this.bigEndian = bigEndian;
		this.elevated = elevated;
	}

	public AddressExpression getAddress() {
		return address;
	}

	/**
	 * Returns the number of bytes written.
	 */
	public int getSize() {
		return size;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	public boolean isElevated() {
		return elevated;
	}
}
