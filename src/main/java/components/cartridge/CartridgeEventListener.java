package components.cartridge;

/**
 * Listens to the events of a cartridge
 */
public interface CartridgeEventListener {

	/**
	 * Notifies the listener that the program wrote to an address that the mapper's usual
	 * registers don't use
	 * @param address the address written to
	 */
	public void nonStandardAddressWrite(int address);
}
