package sdcc.cdb;

/**
 * "M:name": the start of the records of one compiled module (its source file without the extension).
 */
public class ModuleRecord extends Record {

	private final String filename;

	private ModuleRecord(String filename) {
		this.filename = filename;
	}

	public static ModuleRecord from(String s) {
		// Only an empty name is rejected. Any other text is kept as the module name.
		if (s.isEmpty()) {
			throw new IllegalArgumentException("Module record without a name");
		}
		return new ModuleRecord(s);
	}

	public String getFilename() {
		return filename;
	}
}
