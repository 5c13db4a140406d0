package system;

/**
 * A listener for listening to the events of a system
 */

public interface SystemEventListener {

	/**
	 * Notifies the listener that a memory location was modified
	 * @param address an address in the memory map
	 */

	public void memoryChanged(int address);

	/**
	 * Notifies the listener that an error occurred during execution
	 * @param errorCode an error code
	 * @param currentPC the current value of the program counter
	 */

	public void errorOccurred(int errorCode, int currentPC);

	/**
	 * Notifies the listener that the state of the input peripherals has changed
	 * @param changes the changes, as an event flag
	 */

	public void inputStateChanged(long changes);

	/**
	 * Records that a message was sent to the system by game or OS
	 * @param message a message
	 */

	public void messageSent(String message);

	/**
	 * Records that a VRAM memory location was read
	 * @param address the address in the VRAM map that was read
	 * @param value the value that was read
	 */

	public void vramRead(int address, int value);

	/**
	 * Records that a VRAM memory location was written to
	 * @param address the address in the VRAM map that was written
	 * @param value the value that was written
	 */

	public void vramWrite(int index, int address, int value);

	/**
	 * Records that a register was read
	 * @param register the name or description of this memory operation
	 * @param index the index of the byte that was read
	 * @param value the value that was read
	 */

	public void memoryLocationRead(String register, int index, int value);

	/**
	 * Records that a register was written
	 * @param register the name or description of this memory operation
	 * @param index the index of the byte that was written
	 * @param length the length of the register that was written
	 * @param value the value that was written
	 */

	public void memoryLocationWrite(String register, int index, int length, int value);

	/**
	 * Notifies the listener that the VRAM address was set
	 */

	public void vramAddressChanged();

	/**
	 * Notifies the listener that a write operation to VRAM was cancelled
	 */

	public void vramAddressWriteCancelled();
}
