package assembler.mastersystem;

import assembler.ROMBankMap;

/**
 * A ROM of banks of one size. An address in bank 0 is its ROM address; in another bank, an address is taken modulo the
 * bank size, so it may be given as seen in any slot.
 */
public class DefaultROMBankMap implements ROMBankMap {

	private final int banks;
	private final int bankSize;

	public DefaultROMBankMap(int banks, int bankSize) {
		this.banks = banks;
		this.bankSize = bankSize;
	}

	@Override
	public int resolveAddress(int bank, int address) {
		// E.g. bank size 0x4000: bank 2 with 0x4123 or 0x0123 gives 0x8123, while bank 0 keeps
		// 0x4123 as it is.
		return bank == 0 ? address : bank * bankSize + address % bankSize;
	}

	@Override
	public int getBankAddress(int bank) {
		return bank * bankSize;
	}

	@Override
	public int getBankSize(int bank) {
		// All banks have one size, so the bank does not matter here.
		return bankSize;
	}

	@Override
	public int getNumberOfROMBanks() {
		return banks;
	}
}
