package assembler.rgbds;

import assembler.mastersystem.DefaultROMBankMap;

/**
 * The banks of a Game Boy ROM built by RGBDS: ROM0 and the ROMX banks of 16 KB, seen at $4000.
 */
public class RGBDSROMBankMap extends DefaultROMBankMap {

	public RGBDSROMBankMap(int banks) {
		// Every bank is 0x4000 bytes, so bank n starts at n * 0x4000.
		super(banks, 0x4000);
	}
}
