package assembler;

import java.util.ArrayList;
import java.util.List;

import util.string.StringUtilities;

/**
 * A macro of assembly source code: its name, its named parameters and the lines of its body, kept unparsed. The name
 * may be given with the whitespace around it.
 */
public class Macro {

	private final CharSequence name;
	private final CharSequence[] params;
	private final List<Z80SourceLine> lines = new ArrayList<Z80SourceLine>();

	public Macro(CharSequence name, CharSequence[] params) {
		// Only the name is trimmed; the parameters are kept as given.
		this.name = StringUtilities.trim(name);
		this.params = params;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence[] getParams() {
		return params;
	}

	public List<Z80SourceLine> getLines() {
		// The list itself, not a copy; addLine appends to it.
		return lines;
	}

	public void addLine(Z80SourceLine line) {
		lines.add(line);
	}
}
