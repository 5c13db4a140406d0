package assembler.wladx;

import assembler.ROMBankMap;

/**
 * The ROM banks of a WLA-DX source, as given by .ROMBANKMAP or .ROMBANKS and .ROMBANKSIZE: banks follow each other
 * in the ROM, each with its own size.
 */
public class WLAROMBankMap implements ROMBankMap {

	private final int[] addresses;
	private final int[] sizes;
	private int banks;

	/**
	 * Creates an empty map for the given number of banks.
	 */
	public WLAROMBankMap(int totalBanks) {
		// Sized once, so at most totalBanks banks can be added.
		addresses = new int[totalBanks];
		sizes = new int[totalBanks];
	}

	/** Adds the next bank. */
	public void addBank(int size) {
		// Each bank starts where the one before ends, e.g. sizes 0x4000 and 0x2000 put the third
		// bank at 0x6000.
		addresses[banks] = banks > 0 ? addresses[banks - 1] + sizes[banks - 1] : 0;
		sizes[banks++] = size;
	}

	@Override
	public int resolveAddress(int bank, int address) {
		return addresses[bank] + address;
	}

	@Override
	public int getBankAddress(int bank) {
		return addresses[bank];
	}

	@Override
	public int getBankSize(int bank) {
		return sizes[bank];
	}

	@Override
	public int getNumberOfROMBanks() {
		// Counts the banks added so far, which may be fewer than totalBanks.
		return banks;
	}
}
