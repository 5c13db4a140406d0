package assembler;

/**
 * A structure of assembly source code: its name and its fields.
 */
public class Struct {

	private final String name;
	/**
	 * Fields in the given order; the array is kept, not copied.
	 */
	private final Field[] fields;

	public Struct(String name, Field[] fields) {
		this.name = name;
		this.fields = fields;
	}

	/** A field of a structure with its size in bytes */
	public static class Field {
		private final String name;
		private final int size;

		public Field(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}
}
