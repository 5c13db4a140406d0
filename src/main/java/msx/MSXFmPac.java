package msx;

import components.sound.YM2413;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import util.io.IOUtilities;

/**
 * The FM-PAC cartridge: a YM2413 (MSX-MUSIC), a ROM of 16K banks at 0x4000-0x7FFF and 8K of
 * battery-backed SRAM.
 * Registers: 0x7FF4/0x7FF5 write the YM2413's address and data, bit 0 of 0x7FF6 enables its I/O
 * ports 0x7C/0x7D, 0x7FF7 picks the ROM bank. Writing 0x4D to 0x5FFE and 0x69 to 0x5FFF shows the
 * SRAM at 0x4000-0x5FFD instead of the ROM.
 */
public class MSXFmPac implements MSXDevice {

	private static final int BANK_SIZE = 0x4000;
	private static final int SRAM_SIZE = 0x2000;
	/**
	 * The SRAM below the two unlock registers.
	 */
	private static final int SRAM_END = 0x5FFE;

	private final byte[] rom;
	private final YM2413 fm;
	private final String ramFilename;
	/**
	 * 8K, but only the first 0x1FFE bytes are reachable; the last two addresses are the unlock
	 * registers.
	 */
	private final int[] ram = new int[SRAM_SIZE];
	private boolean ramChanged;
	private int bank;
	private int enable;
	private int unlock1;
	private int unlock2;

	/**
	 * @param romFile the FM-PAC ROM
	 * @param fm the YM2413 that the cartridge drives
	 * @param ramFilename the file that keeps the SRAM, or null to keep it only while running
	 */
	public MSXFmPac(File romFile, YM2413 fm, String ramFilename) throws IOException {
		rom = IOUtilities.toByteArray(new FileInputStream(romFile));
		this.fm = fm;
		this.ramFilename = ramFilename;
		if (ramFilename != null)
			readRAMfromFile();
	}

	private void readRAMfromFile() throws IOException {
		try {
			// FileNotFoundException is caught below; other read errors reach the constructor's
			// caller.
			final byte[] data = IOUtilities.toByteArray(new FileInputStream(ramFilename));
			// A shorter file leaves the rest of the SRAM at 0; bytes beyond 8K are ignored.
			for (int i = 0; i < ram.length && i < data.length; i++)
				ram[i] = data[i] & 0xFF;
		}
		catch (FileNotFoundException e) {
			// No SRAM has been saved yet.
		}
	}

	private boolean isRAMenabled() {
		return unlock1 == 0x4D && unlock2 == 0x69;
	}

	@Override
	public int readByte(int address, int dot) {
		return getByte(address);
	}

	@Override
	public int getByte(int address) {
		if (address < 0x4000 || address >= 0x8000)
			return 0xFF;
		// Registers are checked first, so they read as themselves even while the SRAM is shown.
		switch (address) {
		case 0x5FFE:
			return unlock1;
		case 0x5FFF:
			return unlock2;
		case 0x7FF6:
			return enable;
		case 0x7FF7:
			return bank;
		}
		// 0x4000-0x5FFD map to SRAM offsets 0x0000-0x1FFD.
		if (address < SRAM_END && isRAMenabled())
			return ram[address & (SRAM_SIZE - 1)];
		// bank is 0-3; a ROM smaller than four banks is mirrored by the modulo.
		return rom[(bank * BANK_SIZE + (address & (BANK_SIZE - 1))) % rom.length] & 0xFF;
	}

	@Override
	public void writeByte(int address, int value, int dot) {
		switch (address) {
		case 0x5FFE:
			unlock1 = value;
			return;
		case 0x5FFF:
			unlock2 = value;
			return;
		case 0x7FF4:
			fm.processInput(0, value, dot);
			return;
		case 0x7FF5:
			fm.processInput(1, value, dot);
			return;
		case 0x7FF6:
			// Keeps bits 0 and 4 only; bit 0 enables the YM2413's ports.
			enable = value & 0x11;
			return;
		case 0x7FF7:
			bank = value & 3;
			return;
		}
		// Locked SRAM and the ROM area take no writes.
		if (address >= 0x4000 && address < SRAM_END && isRAMenabled()) {
			ram[address & (SRAM_SIZE - 1)] = value;
			ramChanged = true;
		}
	}

	@Override
	public void reset() {
		bank = 0;
		enable = 0;
		// A reset locks the SRAM again but keeps its contents.
		unlock1 = 0;
		unlock2 = 0;
	}

	public int[] getRAM() {
		// Returns the array itself, not a copy.
		return ram;
	}

	/**
	 * Saves the SRAM to its file if it has changed.
	 */
	public void shutdown() {
		// ramChanged is cleared only after a successful write, so it stays set after a failed
		// save.
		if (ramFilename == null || !ramChanged)
			return;
		final byte[] data = new byte[ram.length];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ram[i];
		try (FileOutputStream out = new FileOutputStream(ramFilename)) {
			out.write(data);
			ramChanged = false;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
