/*
 * Parses the body of a struct record into the struct's tag and its members. from walks the
 * parenthesized groups after '[' in turn, reads each "{offset}S:" prefix itself and passes the
 * rest to SymbolRecord.from, so every member carries a full symbol with its type chain.
 */
package sdcc.cdb;

import java.util.ArrayList;
import java.util.List;

/**
 * "T:Fmodule$tag[({offset}S:member)...]": a struct with its members, each a symbol record at an offset.
 */
public class TypeRecord extends Record {

	/**
	 * A member of a struct.
	 */
	public static class TypeMember {

		private final int offset;
		private final SymbolRecord record;

		TypeMember(int offset, SymbolRecord record) {
			this.offset = offset;
			this.record = record;
		}

		public int getOffset() {
			return offset;
		}

		public SymbolRecord getRecord() {
			return record;
		}
	}

	private final String name;
	private final List<TypeMember> members;

	private TypeRecord(String name, List<TypeMember> members) {
		this.name = name;
		this.members = members;
	}

	public static TypeRecord from(String s) {
		int open = s.indexOf('[');
		if (open < 0 || !s.endsWith("]")) {
			throw new IllegalArgumentException("Type record without members: " + s);
		}
		List<TypeMember> members = new ArrayList<>();
		// Stops at the first character that is not '(', normally the final ']'; "[]" gives no
		// members.
		for (int i = open + 1; s.charAt(i) == '('; ) {
			int end = closingParenthesis(s, i);
			String member = s.substring(i + 1, end);
			int offsetEnd = member.indexOf('}');
			if (!member.startsWith("{") || !member.startsWith("S:", offsetEnd + 1)) {
				throw new IllegalArgumentException("Invalid member " + member);
			}
			// offsetEnd + 3 skips "}S:"; for "{2}S:..." the offset is 2.
			members.add(new TypeMember(Integer.parseInt(member.substring(1, offsetEnd)), SymbolRecord.from(member.substring(offsetEnd + 3))));
			i = end + 1;
		}
		// For "Fmain$point[...]" the tag is "point"; with no '$' the whole text before '[' is
		// taken.
		return new TypeRecord(s.substring(s.lastIndexOf('$', open) + 1, open), members);
	}

	/**
	 * Returns the tag of the struct.
	 */
	public String getName() {
		return name;
	}

	public List<TypeMember> getMembers() {
		return members;
	}
}
