package melvovo;

/**
 * An address of a debug file, optionally in a bank.
 */
public class Address {
	private final int bank;
	private final int address;

	/**
	 * @param bank the bank or -1 for any bank
	 * @param address the address
	 */
	public Address(int bank, int address) {
		this.bank = bank;
		this.address = address;
	}

	public int getBank() {
		return bank;
	}

	public int getAddress() {
		return address;
	}

	/**
	 * Returns the address as "$bank:$address", or "$address" when it has no bank.
	 */
	@Override
	public String toString() {
		// E.g. bank 2 and address 0x1F0 give "$02:$01F0". The widths are minimums, so larger
		// values print in full.
		return bank >= 0 ? String.format("$%02X:$%04X", bank, address) : String.format("$%04X", address);
	}
}
