package disassembler.dialects;

/**
 * The dialect of RGBDS, the Game Boy assembler.
 */
public class RgbdsDialect implements AssemblerDialect {

	private static final RgbdsDialect INSTANCE = new RgbdsDialect();

	public static RgbdsDialect getInstance() {
		return INSTANCE;
	}

	@Override
	public String getDataPrefix(int bytes) {
		return bytes == 8 ? "ds" : bytes == 4 ? "dl" : bytes == 2 ? "dw" : "db";
	}

	@Override
	public String getIncBinLine(String fileName) {
		return "INCBIN \"" + (fileName != null ? fileName : "") + "\"";
	}

	@Override
	public String getLowByte(String expression) {
		return "LOW(" + expression + ")";
	}

	@Override
	public String getHighByte(String expression) {
		return "HIGH(" + expression + ")";
	}

	@Override
	public char getChildLabelChar() {
		return '.';
	}

	@Override
	public String getCurrentAddressSymbol() {
		return "@";
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return true;
	}

	@Override
	public boolean requiresAbsoluteAddressesForRelativeBranches() {
		return true;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return false;
	}
}
