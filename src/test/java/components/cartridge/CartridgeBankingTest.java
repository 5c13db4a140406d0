package components.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bank switching as a program drives it: writes to the mapper registers, then reads through the
 * cartridge, on ROM files loaded the way the program loads them.
 */
class CartridgeBankingTest {

	@TempDir
	File dir;

	/** A ROM whose every byte is the number of the bank (of the given size) it lies in */
	static byte[] banks(int count, int bankSize) {
		byte[] rom = new byte[count * bankSize];
		for (int i = 0; i < rom.length; i++)
			rom[i] = (byte) (i / bankSize);
		return rom;
	}

	File write(String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	static void put(byte[] rom, int offset, String text) {
		for (int i = 0; i < text.length(); i++)
			rom[offset + i] = (byte) text.charAt(i);
	}

	@Test
	void smsSegaMapper() throws IOException {
		byte[] data = banks(8, 0x4000);
		// The header the Sega mapper test relies on.
		put(data, 0x7ff0, "TMR SEGA");
		SMSCartridge c = new SMSCartridge(write("game.sms", data).getPath(), null);
		// power-on: slots 0, 1, 2 hold banks 0, 1, 2
		assertEquals(1, c.readByte(0x4000, 0));
		assertEquals(2, c.readByte(0x8000, 0));
		c.processWrite(0xffff, 5, 0);
		c.processWrite(0xfffe, 3, 0);
		// 7 | 0x18 is 0x1F; with 8 banks only 7 is kept.
		c.processWrite(0xfffd, 7 | 0x18, 0); // bits above the bank mask are dropped
		assertEquals(5, c.readByte(0x8000, 0));
		assertEquals(3, c.readByte(0x4000, 0));
		assertEquals(7, c.readByte(0x0400, 0));
		assertEquals(0, c.readByte(0x03ff, 0)); // the first 1 KiB stays on bank 0
		assertEquals(5, c.getBank(0x8000));
		// 5 * 0x4000 + 0x123 is 0x14123.
		assertEquals(5 * 0x4000 + 0x123, c.mapAddress(0x8123));
		// cartridge RAM in slot 2
		c.processWrite(0xfffc, 0x08, 0);
		assertTrue(c.isSRAMaddress(0x8000));
		c.processWrite(0x8010, 0x42, 0);
		assertEquals(0x42, c.readByte(0x8010, 0));
		c.processWrite(0xfffc, 0x00, 0);
		assertFalse(c.isSRAMaddress(0x8000));
		// Turning RAM off shows bank 5 again, and turning it back on shows the RAM contents kept.
		assertEquals(5, c.readByte(0x8010, 0));
		c.processWrite(0xfffc, 0x08, 0);
		assertEquals(0x42, c.readByte(0x8010, 0));
	}

	@Test
	void smsCodemastersMapper() throws IOException {
		byte[] data = banks(8, 0x4000);
		// Without "TMR SEGA", this header selects the Codemasters mapper.
		data[0x7fe0] = 8; // Codemasters header: bank count, BCD date, zeros
		for (int i = 0x7fe1; i < 0x7ff0; i++)
			data[i] = 0;
		SMSCartridge c = new SMSCartridge(write("cm.sms", data).getPath(), null);
		c.processWrite(0x8000, 6, 0);
		c.processWrite(0x4000, 3, 0);
		c.processWrite(0x0000, 5, 0);
		assertEquals(6, c.readByte(0x8000, 0));
		assertEquals(3, c.readByte(0x4000, 0));
		assertEquals(5, c.readByte(0x0000, 0)); // no fixed first 1 KiB on this mapper
		// bit 7 of 0x4000 puts 8 KiB of RAM at 0xA000, 0x8000-0x9FFF stays ROM
		c.processWrite(0x4000, 0x80, 0);
		c.processWrite(0xa000, 0x99, 0);
		assertEquals(0x99, c.readByte(0xa000, 0));
		assertEquals(6, c.readByte(0x8000, 0));
		assertEquals(3, c.readByte(0x4000, 0));
	}

	static byte[] gbRom(int banks, int type, int ramSize) {
		byte[] data = banks(banks, 0x4000);
		data[0x147] = (byte) type;
		data[0x149] = (byte) ramSize;
		return data;
	}

	@Test
	void gbMBC1() throws IOException {
		GBCartridge c = new GBCartridge(write("mbc1.gb", gbRom(64, 0x02, 0x03)).getPath(), null);
		assertEquals(1, c.readByte(0x4000, 0));
		c.processWrite(0x2000, 0x00, 0); // bank 0 reads as bank 1
		assertEquals(1, c.readByte(0x4000, 0));
		c.processWrite(0x2000, 0x25, 0); // 5 low bits
		assertEquals(5, c.readByte(0x4000, 0));
		// Upper bits 1 and low bits 5 give bank 0x20 | 0x05 = 0x25.
		c.processWrite(0x4000, 0x01, 0); // upper bits: bank 0x25
		assertEquals(0x25, c.readByte(0x4000, 0));
		assertEquals(0, c.readByte(0x0000, 0));
		// mode 1: 0x0000-0x3FFF follows the upper bits, and RAM is banked by them
		c.processWrite(0x6000, 0x01, 0);
		assertEquals(0x20, c.readByte(0x0000, 0));
		assertEquals(-1, c.readByte(0xa000, 0)); // RAM disabled
		// 0x0A written below 0x2000 enables RAM.
		c.processWrite(0x0000, 0x0a, 0);
		c.processWrite(0xa000, 0x11, 0);
		c.processWrite(0x4000, 0x02, 0);
		c.processWrite(0xa000, 0x22, 0);
		assertEquals(0x22, c.readByte(0xa000, 0));
		// Upper bits 2 give bank 0x45, and 0x45 % 64 is 5.
		assertEquals(0x05, c.readByte(0x4000, 0)); // bank 0x45 wraps to 5 on a 64-bank ROM
		c.processWrite(0x4000, 0x01, 0);
		// RAM bank 1 still holds the 0x11 written before.
		assertEquals(0x11, c.readByte(0xa000, 0));
	}

	@Test
	void gbMBC1MulticartKeepsBit4OutOfTheGameBits() throws IOException {
		byte[] data = gbRom(64, 0x01, 0x00);
		// Games lie 0x40000 apart, 16 banks of 0x4000 each.
		for (int game = 1; game < 4; game++) // each game repeats the header logo: a multicart
			System.arraycopy(data, 0x104, data, game * 0x40000 + 0x104, 0x30);
		GBCartridge c = new GBCartridge(write("multi.gb", data).getPath(), null);
		c.processWrite(0x4000, 0x02, 0); // game 2: banks 0x20-0x2f
		c.processWrite(0x2000, 0x12, 0); // only 4 bits select the bank within the game
		// Game 2 with 4 bank bits: 0x20 | (0x12 & 0x0F) is 0x22.
		assertEquals(0x22, c.readByte(0x4000, 0));
	}

	@Test
	void gbSaveThatFailedIsWrittenAtTheNextFlush() throws IOException {
		File rom = write("bat.gb", gbRom(4, 0x03, 0x02)), save = new File(dir, "bat.sav");
		// A folder at the save path makes the first shutdown fail to write.
		save.mkdir(); // a folder in the way: the first write fails
		GBCartridge c = new GBCartridge(rom.getPath(), null);
		c.processWrite(0x0000, 0x0a, 0);
		c.processWrite(0xa000, 0x42, 0);
		c.shutdown();
		save.delete();
		// With the folder gone, the second shutdown writes the kept RAM.
		c.shutdown();
		assertEquals(0x42, Files.readAllBytes(save.toPath())[0]);
	}

	@Test
	void gbMBC3WithClock() throws IOException {
		GBCartridge c = new GBCartridge(write("mbc3.gb", gbRom(16, 0x10, 0x03)).getPath(), null);
		c.processWrite(0x2000, 0x00, 0);
		assertEquals(1, c.readByte(0x4000, 0));
		c.processWrite(0x2000, 0x0b, 0);
		assertEquals(0x0b, c.readByte(0x4000, 0));
		c.processWrite(0x0000, 0x0a, 0);
		c.processWrite(0x4000, 0x02, 0); // RAM bank 2
		c.processWrite(0xa000, 0x5a, 0);
		c.processWrite(0x4000, 0x00, 0);
		// RAM bank 0 was never written and reads 0xFF.
		assertEquals(0xff, c.readByte(0xa000, 0));
		c.processWrite(0x4000, 0x02, 0);
		assertEquals(0x5a, c.readByte(0xa000, 0));
		// set the clock to 00:59:58 through its registers
		c.processWrite(0x4000, 0x08, 0);
		c.processWrite(0xa000, 58, 0);
		c.processWrite(0x4000, 0x09, 0);
		c.processWrite(0xa000, 59, 0);
		// 00:59:58 plus two seconds is 01:00:00, so the reads below give seconds 0, hours 1 and
		// minutes 0.
		c.update(4194304); // one second each
		c.update(4194304);
		c.processWrite(0x6000, 0x00, 0);
		// The latch needs 0 and then 1 written to 0x6000.
		c.processWrite(0x6000, 0x01, 0); // latch
		c.processWrite(0x4000, 0x08, 0);
		assertEquals(0, c.readByte(0xa000, 0));
		c.processWrite(0x4000, 0x0a, 0);
		assertEquals(1, c.readByte(0xa000, 0));
		c.processWrite(0x4000, 0x09, 0);
		assertEquals(0, c.readByte(0xa000, 0));
		// the latched values stay until the next latch; bit 6 of the control register halts the clock
		c.processWrite(0x4000, 0x0c, 0);
		c.processWrite(0xa000, 0x40, 0);
		// With the clock halted, five seconds pass without the seconds register changing.
		c.update(4194304 * 5);
		c.processWrite(0x6000, 0x00, 0);
		c.processWrite(0x6000, 0x01, 0);
		c.processWrite(0x4000, 0x08, 0);
		assertEquals(0, c.readByte(0xa000, 0));
		c.processWrite(0x4000, 0x0c, 0);
		assertEquals(0x40, c.readByte(0xa000, 0));
	}

	@Test
	void msxAscii8Mapper() throws IOException {
		byte[] data = banks(16, 0x2000);
		put(data, 0, "AB");
		MSXCartridge c = new MSXCartridge(write("game.rom", data).getPath(), null);
		// Registers 0x6000, 0x6800, 0x7000 and 0x7800 select the windows at 0x4000, 0x6000, 0x8000
		// and 0xA000.
		c.processWrite(0x6000, 3, 0);
		c.processWrite(0x6800, 5, 0); // a write to 0x6800 tells the ASCII 8K mapper
		c.processWrite(0x7000, 7, 0);
		// 0x11 in a 16-bank ROM keeps only bank 1.
		c.processWrite(0x7800, 0x11, 0); // bits above the bank mask are dropped
		assertEquals(3, c.readByte(0x4000, 0));
		assertEquals(5, c.readByte(0x6000, 0));
		assertEquals(7, c.readByte(0x8000, 0));
		assertEquals(1, c.readByte(0xa000, 0));
		// 0x9FFF lies in the 0x8000 window.
		assertEquals(7, c.getBank(0x9fff));
	}

	@Test
	void msxSetBankSelectsTheWindowAtThatAddress() throws IOException {
		byte[] data = banks(16, 0x2000);
		put(data, 0, "AB");
		MSXCartridge c = new MSXCartridge(write("game.rom", data).getPath(), null);
		c.processWrite(0x6800, 5, 0); // ASCII 8K
		// setBank changes only the window that holds the given address.
		c.setBank(0x4000, 9);
		assertEquals(9, c.readByte(0x4000, 0));
		byte[] rtype = banks(24, 0x4000);
		// 24 banks of 0x4000 make 0x60000 bytes; 0x5C000 is the start of bank 23.
		put(rtype, 0x5c000, "AB"); // R-Type: its $8000 window is frame 2
		MSXCartridge r = new MSXCartridge(write("rtype.rom", rtype).getPath(), null);
		r.setBank(0x8000, 5);
		assertEquals(5, r.readByte(0x8000, 0));
	}
}
