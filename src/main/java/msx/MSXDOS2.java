package msx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import util.io.IOUtilities;

/**
 * The MSX-DOS2 cartridge: a ROM of 16K banks shown at 0x4000-0x7FFF. Writing to 0x6000 picks
 * the bank.
 */
public class MSXDOS2 implements MSXDevice {

	private static final int BANK_SIZE = 0x4000;
	private static final int BANK_REGISTER = 0x6000;

	private final byte[] rom;
	private int bank;

	public MSXDOS2(File romFile) throws IOException {
		rom = IOUtilities.toByteArray(new FileInputStream(romFile));
	}

	@Override
	public int readByte(int address, int dot) {
		return getByte(address);
	}

	@Override
	public void writeByte(int address, int value, int dot) {
		// Only this exact address is a register; other writes change nothing, since the ROM is
		// read-only.
		if (address == BANK_REGISTER)
			bank = value;
	}

	@Override
	public int getByte(int address) {
		// Bank 1 at address 0x4005 reads ROM offset 0x4005. With a 32K ROM, bank 3 reads the same
		// bytes as bank 1.
		if (address < 0x4000 || address >= 0x8000)
			return 0xFF;
		// Banks beyond the end of the ROM mirror it.
		return rom[(bank * BANK_SIZE + (address & (BANK_SIZE - 1))) % rom.length] & 0xFF;
	}

	@Override
	public void reset() {
		bank = 0;
	}
}
