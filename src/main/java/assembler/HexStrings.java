package assembler;

/**
 * Two-digit upper-case hex texts of all byte values, for writing bytes without formatting them each time.
 */
public final class HexStrings {

	/** "00" to "FF" */
	public static final String[] HEX_STRINGS = new String[256];

	/** "$00" to "$FF" */
	public static final String[] PREFIXED_HEX_STRINGS = new String[256];

	static {
		// Index with an unsigned byte, 0 to 255; a negative value throws.
		for (int i = 0; i < 256; i++) {
			HEX_STRINGS[i] = String.format("%02X", i);
			PREFIXED_HEX_STRINGS[i] = "$" + HEX_STRINGS[i];
		}
	}

	private HexStrings() {
	}
}
