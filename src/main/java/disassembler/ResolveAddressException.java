package disassembler;

/**
 * Thrown when an address can't be traced to a place in the ROM, like RAM whose contents are not known.
 */
public class ResolveAddressException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ResolveAddressException(int address) {
		// The address is shown as lowercase hex, with no sign or padding.
		super("Cannot resolve address " + Integer.toHexString(address));
	}
}
