package sdcc.cdb;

/**
 * A record that names a symbol as "scope$name$level$block". The scope is "G" for globals, "F" and the module for
 * file statics and "L" and the function for locals; the level is "level_sublevel" for symbols and a plain number for
 * the functions the linker places.
 */
public abstract class SymbolicRecord extends Record {

	private final String scope;
	private final String name;
	private final String level;
	private final int block;

	/**
	 * Reads "scope$name$level$block" from the right, since a scope may be a file name.
	 */
	protected SymbolicRecord(String s) {
		// For example, "G$count$0_0$0" gives scope G, name count, level 0_0 and block 0.
		// Everything before the third '$' from the right is the scope.
		int blockStart = s.lastIndexOf('$');
		int levelStart = s.lastIndexOf('$', blockStart - 1);
		int nameStart = s.lastIndexOf('$', levelStart - 1);
		// A missing '$' makes the later lastIndexOf calls start below 0 and return -1, so any
		// shortfall ends up here.
		if (nameStart < 0) {
			throw new IllegalArgumentException("Expected scope$name$level$block: " + s);
		}
		scope = s.substring(0, nameStart);
		name = s.substring(nameStart + 1, levelStart);
		level = s.substring(levelStart + 1, blockStart);
		// The block must be a decimal int, or NumberFormatException is thrown.
		block = Integer.parseInt(s.substring(blockStart + 1));
	}

	public String getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	public String getLevel() {
		return level;
	}

	public int getBlock() {
		return block;
	}
}
