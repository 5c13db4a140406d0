package disassembler.dialects;

/**
 * The dialect of WLA-DX for the Master System, Game Gear and MSX.
 */
public class WlaSmsDialect implements AssemblerDialect {

	private static final WlaSmsDialect INSTANCE = new WlaSmsDialect();

	public static WlaSmsDialect getInstance() {
		return INSTANCE;
	}

	@Override
	public String getDataPrefix(int bytes) {
		return bytes == 8 ? ".dsb" : bytes == 4 ? ".dd" : bytes == 2 ? ".dw" : ".db";
	}

	@Override
	public String getIncBinLine(String fileName) {
		return ".incbin \"" + (fileName != null ? fileName : "") + "\"";
	}

	@Override
	public String getLowByte(String expression) {
		return "<" + expression;
	}

	@Override
	public String getHighByte(String expression) {
		return ">" + expression;
	}

	@Override
	public char getChildLabelChar() {
		return '@';
	}

	@Override
	public String getCurrentAddressSymbol() {
		return null;
	}

	@Override
	public boolean requiresDataCommas() {
		return false;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return false;
	}

	@Override
	public boolean requiresAbsoluteAddressesForRelativeBranches() {
		return false;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return true;
	}
}
