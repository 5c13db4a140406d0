package sdcc.cdb;

import java.util.Arrays;

/**
 * The type of a symbol, written "({size}declarator,...,specifier:sign)". Declarators go from the outside in: DA3d
 * an array of 3, DF a function, DG, DC, DX, DD, DI and DP pointers (DC to code). The specifier is SC char, SI int,
 * SL long, SS short, SV void, SF float, SQ fixed16x16, STname a struct, SB bits, SX an sbit, or nothing for a bool;
 * the sign is S or U.
 */
public class TypeChainRecord extends Record {

	/**
	 * Only a bare DA matches here. A sized array such as DA3d is not in the list.
	 */
	private static final String[] POINTERS = { "DG", "DC", "DX", "DD", "DI", "DP", "DA" };

	private final int size;
	private final String[] declarators;
	private final String specifier;
	private final boolean signed;

	private TypeChainRecord(int size, String[] declarators, String specifier, boolean signed) {
		this.size = size;
		this.declarators = declarators;
		this.specifier = specifier;
		this.signed = signed;
	}

	/**
	 * Reads a type chain with or without its parentheses.
	 */
	public static TypeChainRecord from(String s) {
		if (s.startsWith("(")) {
			// Text after the matching ')' is dropped.
			s = s.substring(1, Record.closingParenthesis(s, 0));
		}
		int sizeEnd = s.indexOf('}');
		if (!s.startsWith("{") || sizeEnd < 0) {
			throw new IllegalArgumentException("Type without size: " + s);
		}
		int size = Integer.parseInt(s.substring(1, sizeEnd));
		// A ':' must be present. The character after it is the sign.
		int sign = s.lastIndexOf(':');
		// The -1 keeps a trailing empty part, so a bool's empty specifier is not lost. "DG,"
		// splits into DG and "", not DG alone.
		String[] parts = s.substring(sizeEnd + 1, sign).split(",", -1);
		// The last part is the specifier, and those before it are the declarators, outermost
		// first. "{6}DA3d,SI:S" gives size 6, declarators DA3d, specifier SI and signed.
		return new TypeChainRecord(size, Arrays.copyOf(parts, parts.length - 1), parts[parts.length - 1], s.charAt(sign + 1) == 'S');
	}

	public int getSize() {
		return size;
	}

	private String outermost() {
		return declarators.length > 0 ? declarators[0] : "";
	}

	private static boolean isArray(String declarator) {
		// Needs at least one digit between DA and d, as in DA1d.
		return declarator.length() > 3 && declarator.startsWith("DA") && declarator.endsWith("d");
	}

	private static boolean isPointer(String declarator) {
		return Arrays.asList(POINTERS).contains(declarator);
	}

	public boolean isFunction() {
		return outermost().equals("DF");
	}

	public boolean isArray() {
		return isArray(outermost());
	}

	public boolean isPointer() {
		return isPointer(outermost());
	}

	public boolean isCodePointer() {
		return outermost().equals("DC");
	}

	/**
	 * Whether this is a struct or a pointer to one.
	 */
	public boolean isStruct() {
		// Only a struct or a single pointer to one. An array of structs or a pointer to a pointer
		// does not count.
		return specifier.startsWith("ST") && (declarators.length == 0 || declarators.length == 1 && isPointer());
	}

	public boolean isSigned() {
		return signed;
	}

	/**
	 * Returns the number of elements of an array.
	 */
	public int getNumberOfElements() {
		// "DA3d" gives 3. Anything that is not an array counts as 1.
		return isArray() ? Integer.parseInt(outermost().substring(2, outermost().length() - 1)) : 1;
	}

	/**
	 * Returns the type of the elements of an array.
	 */
	public TypeChainRecord getElementType() {
		// Divides the total size: {6}DA3d,SI gives {2}SI. The max keeps DA0d from dividing by
		// zero.
		return new TypeChainRecord(size / Math.max(1, getNumberOfElements()), Arrays.copyOfRange(declarators, 1, declarators.length), specifier, signed);
	}

	/**
	 * Returns the size of what is not an array any more: for int[3][2] the size of an int.
	 */
	public int getElementSize() {
		// Recurses through nested arrays: {12}DA3d,DA2d,SI goes to {4}DA2d,SI, then to {2}SI,
		// giving 2.
		return isArray() ? getElementType().getElementSize() : size;
	}

	public String arrayDimensionsToString() {
		StringBuilder sb = new StringBuilder();
		for (String declarator : declarators) {
			if (!isArray(declarator)) {
				break;
			}
			// Only the leading array declarators are used, giving "[3][2]". It stops at the first
			// one that is not an array.
			sb.append('[').append(declarator, 2, declarator.length() - 1).append(']');
		}
		return sb.toString();
	}

	/**
	 * Returns the name of the type without its arrays: the tag of a struct, followed by a '*' for each pointer.
	 */
	public String getName() {
		StringBuilder sb = new StringBuilder(specifier.startsWith("ST") ? specifier.substring(2) : baseName());
		// Goes from the inside out. For DG,DF,SC, DF adds "()" first and DG then adds '*', giving
		// "char()*". Array declarators add nothing.
		for (int i = declarators.length - 1; i >= 0; i--) {
			if (isPointer(declarators[i])) {
				sb.append('*');
			} else if (declarators[i].equals("DF")) {
				sb.append("()");
			}
		}
		return sb.toString();
	}

	private String baseName() {
		String name;
		if (specifier.isEmpty()) {
			// A bool has no sign, and void, float, fixed16x16 and sbit below return before
			// "unsigned" is added.
			return "_Bool";
		} else if (specifier.startsWith("SB")) {
			name = "bitfield";
		} else {
			switch (specifier) {
			case "SC": name = "char"; break;
			// Only an 8-byte SI with no declarators is long long. For a pointer or an array, the
			// size is not that of the int.
			case "SI": name = size == 8 && declarators.length == 0 ? "long long" : "int"; break;
			case "SL": name = "long"; break;
			case "SS": name = "short"; break;
			case "SV": return "void";
			case "SF": return "float";
			case "SQ": return "fixed16x16";
			case "SX": return "sbit";
			default: name = specifier;
			}
		}
		return signed ? name : "unsigned " + name;
	}

	@Override
	public String toString() {
		return (specifier.startsWith("ST") ? "struct " : "") + getName() + arrayDimensionsToString();
	}
}
