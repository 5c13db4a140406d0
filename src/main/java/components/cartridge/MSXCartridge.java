/*
 * Emulates an MSX cartridge: it holds the ROM image and an optional battery RAM, picks a
 * bank-switching scheme from the ROM header, size and contents, and sends every CPU read and write
 * through the chosen mapper object. All mappers are inner classes that share the outer frame bank
 * numbers, the RAM array and MASK_BANK, so the getters, setBank and state views show whatever the
 * active mapper last set. AutoDetectMapper can replace itself at run time by watching the first
 * register writes and reads, and it passes the write that decided the choice on to the new mapper.
 * RAM goes to its file on reset, on shutdown and when an SRAM mapper leaves SRAM mode, and only
 * after a write has changed a byte.
 */
package components.cartridge;

import components.sound.SCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

import msx.MSXDevice;

import patching.IPS;

import util.io.IOUtilities;

/**
 * Frame numbers are bank indices in the active mapper's bank size: 8kB mappers shift them left by
 * 13 and 16kB mappers by 14.
 */
public class MSXCartridge extends Cartridge implements MSXDevice {
	
	/**
	 * Read-only view of the bank and SRAM state that a snapshot can hold; frames 4 and 5 are not
	 * part of it, so restoring a state leaves them as they are.
	 */
	public interface State {
		/**
		 * Copies another state into this one; views that must stay fixed throw
		 * UnmodifiableClassException instead.
		 */
		void setState(State s) throws UnmodifiableClassException;
		State clone();
		int getFrame3ROMPageNumber();
		int getFrame2ROMPageNumber();
		int getFrame1ROMPageNumber();
		int getFrame0ROMPageNumber();
		int getRamPageNumber();
		boolean isRamWriteProtect();
		boolean isRamEnabled();
		int[] getRAM();
	}
	/**
	 * Detached snapshot that copies every value and the RAM contents, so later cartridge activity
	 * does not change it.
	 */
	private static class StateClone implements State {
		private int frame3ROMPageNumber;
		private int frame2ROMPageNumber;
		private int frame1ROMPageNumber;
		private int frame0ROMPageNumber;
		private int ramPageNumber;
		private boolean ramWriteProtect;
		private boolean ramEnabled;
		/**
		 * Sized once from the source's RAM; each setState copies exactly this many entries, so a
		 * source with a shorter RAM array makes System.arraycopy throw IndexOutOfBoundsException.
		 */
		private final int [] ram; 
		public StateClone(State s) {
			// Must be allocated before setState runs, because setState copies into it.
			ram = new int[s.getRAM().length];
			setState(s);
		}
		public void setState(State s) {
			frame3ROMPageNumber = s.getFrame3ROMPageNumber();
			frame2ROMPageNumber = s.getFrame2ROMPageNumber();
			frame1ROMPageNumber = s.getFrame1ROMPageNumber();
			frame0ROMPageNumber = s.getFrame0ROMPageNumber();
			ramPageNumber = s.getRamPageNumber();
			ramWriteProtect = s.isRamWriteProtect();
			ramEnabled = s.isRamEnabled();
			System.arraycopy(s.getRAM(), 0, ram, 0, ram.length);
		}

		public State clone() {
			// A clone of a snapshot is another independent snapshot with its own RAM copy.
			return new StateClone(this);
		}
		public int getFrame3ROMPageNumber()     { return frame3ROMPageNumber; }
		public int getFrame2ROMPageNumber()     { return frame2ROMPageNumber; }
		public int getFrame1ROMPageNumber()     { return frame1ROMPageNumber; }
		public int getFrame0ROMPageNumber()     { return frame0ROMPageNumber; }
		public int getRamPageNumber()           { return ramPageNumber;       }
		public boolean isRamWriteProtect()      { return ramWriteProtect;     }
		public boolean isRamEnabled()           { return ramEnabled;          }
		public int[] getRAM()                   { return ram;                 }
	}
	/**
	 * Base for live views such as the one getState returns; any attempt to write through it
	 * throws.
	 */
	public abstract static class UnmodifiableState implements State {
		public abstract State clone();
		public void setState(State s) throws UnmodifiableClassException { 
			throw new UnmodifiableClassException(); 
		}
	}
	
	
	/**
	 * Battery RAM as 0..255 values. It stays empty until a RAM file is read or a mapper enables
	 * SRAM, and it is replaced by a larger array when more is needed, so code holding the old
	 * reference stops seeing updates.
	 */
	private int[] ram = new int[0];
	/**
	 * Bank-number mask in 8kB units, always of the form 2^n-1 and covering the whole image; 16kB
	 * mappers shift it right by one.
	 */
	private final int MASK_BANK;
	
	/**
	 * Banks for $0000 and $2000; Neo8Mapper is the only mapper that reads them.
	 */
	private int frame5ROMPageNumber;
	private int frame4ROMPageNumber;
	/**
	 * Switchable windows; each mapper decides which CPU range each frame covers and whether it
	 * counts 8kB or 16kB banks.
	 */
	private int frame3ROMPageNumber;
	private int frame2ROMPageNumber;
	private int frame1ROMPageNumber;
	private int frame0ROMPageNumber;
	/**
	 * SRAM page, stored as given without masking; setState uses it to size the RAM array.
	 */
	private int ramPageNumber;
	private boolean ramWriteProtect;
	private boolean ramEnabled;
	/**
	 * Set by the SRAM mappers only when a write changes a byte; writeRAMtoFile clears it after a
	 * successful save.
	 */
	private boolean ramChanged;
	/**
	 * May stay null; mappers then read 255 from the SCC area and skip SCC writes.
	 */
	private SCC scc;

	/**
	 * Created by the field initializer right after the superclass constructor, so AutoDetectMapper
	 * computes its offset from the ROM as the superclass left it; the constructors may replace it.
	 */
	protected Mapper mapper = new AutoDetectMapper();
	/**
	 * Time of the last save made when a mapper leaves SRAM mode; limits those saves to one every 5
	 * seconds.
	 */
	protected long lastWriteMillis;

	
	/**
	 * Builds a cartridge from a ROM image already in memory, padded to at least 8kB by
	 * ensureMinimumRomSize, then chooses the mapper and resets it.
	 */
	public MSXCartridge(int [] rom) {
		super(ensureMinimumRomSize(rom, 8 * 1024));
		
		// The NEO signature sits 16 bytes past the AB header; with no header getHeaderAddress
		// returns -1, and this looks at offset 15.
		final int headerAddress = getHeaderAddress() + 16;
		boolean neoOK = true;
		// All eight signature bytes must lie inside the image.
		if (headerAddress + "ROM_NEO8".length() < rom.length) {
			// Compares the six shared bytes from back to front and stops at the first mismatch;
			// the last two bytes then pick Neo8Mapper or Neo16Mapper, and anything else falls back
			// to the other rules.
			for (int i = "ROM_NE".length() - 1; neoOK && i >= 0; i--) {
				if (rom[headerAddress + i] != "ROM_NE".charAt(i))
					neoOK = false;
			}
			if (neoOK) {
				if (rom[headerAddress + 6] == 'O' && rom[headerAddress + 7] == '8')
					mapper = new Neo8Mapper();
				else if (rom[headerAddress + 6] == '1' && rom[headerAddress + 7] == '6')
					mapper = new Neo16Mapper();
				else
					neoOK = false;
			}
		}
		// Without a NEO signature the rules run in order and a later match overrides an earlier
		// one: size first, then the leading byte signature, then the CRC-32 list.
		if (!neoOK) {
			// Images up to 32kB get NoMapper and up to 48kB get NoMapper64; larger ones keep
			// AutoDetectMapper unless the header is at $5C000.
			if (rom.length <= 16*1024*2) {
				mapper = new NoMapper();
			} else if (rom.length <= 16*1024*3) {
				mapper = new NoMapper64();
			} else if (getHeaderAddress() == 0x5c000) {
				mapper = new RtypeMapper();
			}
			
			// An exact match of these eleven leading bytes selects Total128mapper, overriding the
			// size rule.
			if (rom.length > 10
			&& rom[0] == 0x41 && rom[1] == 0x42 && rom[2] == 0x34 && rom[3] == 0x46 // "AB4F"
			&& rom[4] == 0x00 && rom[5] == 0x1c && rom[6] == 0xbe && rom[7] == 0xbe
			&& rom[8] == 0xc3 && rom[9] == 0x62 && rom[10] == 0x06 // JP $0662
			) {
				mapper = new Total128mapper();
			}

			// Images found in this CRC-32 list get Ascii16Mapper, whatever the rules above chose.
			int crc32 = calcCRC32();
			if (crc32 == 0xa9a66075) {
				mapper = new Ascii16Mapper();		
			} else if (crc32 == 0x5f354e65) {
				mapper = new Ascii16Mapper();		
			} else if (crc32 == 0xf35df283 || crc32 == 0x4708bdd1) {
				mapper = new Ascii16Mapper();		
			}
		}
		
		// make bank mask 2^n-1 
		int mask = ((rom.length - 1) / (8 * 1024));
		// Rounds the highest 8kB bank index up to 2^n-1: a 48kB image gives (49152-1)/8192 = 5,
		// then 6, then 7, so the mask is 7; 32kB gives 3 at once and 8kB gives 0.
		while ((mask & (mask + 1)) != 0)
			mask++;
		MASK_BANK = mask;
		
		// Runs the chosen mapper's reset so the frames start at its power-on banks; the call to
		// writeRAMtoFile inside reset does nothing while ramChanged is false.
		reset();
	}

	/**
	 * Loads a ROM file, applies the IPS patch through the superclass and reads any saved RAM
	 * before padding the image and choosing the mapper.
	 */
	public MSXCartridge(String filename, IPS patch) throws IOException {
		super(filename, patch);
		readRAMfromFile();
		
		// Note: mapper is selected *after* the RAM is read from
		//       file and the ensure minimum rom size step is executed.
		rom = ensureMinimumRomSize(rom, 8 * 1024);

		// make bank mask 2^n-1 
		int mask = ((rom.length - 1) / (8 * 1024));
		while ((mask & (mask + 1)) != 0)
			mask++;
		MASK_BANK = mask;
		// Pads the image to the full power-of-two size with 255 (48kB grows to 64kB), so any bank
		// number masked with MASK_BANK stays inside the array.
		if(rom.length != (mask + 1) * (8 * 1024)) {
			int[] newRom = new int[(mask + 1) * (8 * 1024)];
			Arrays.fill(newRom, 255);
			System.arraycopy(rom, 0, newRom, 0, rom.length);
			rom = newRom;
		}

		// Same mapper selection as the array constructor, now run on the padded image.
		final int headerAddress = getHeaderAddress() + 16;
		boolean neoOK = true;
		if (headerAddress + "ROM_NEO8".length() < rom.length) {
			for (int i = "ROM_NE".length() - 1; neoOK && i >= 0; i--) {
				if (rom[headerAddress + i] != "ROM_NE".charAt(i))
					neoOK = false;
			}
			if (neoOK) {
				if (rom[headerAddress + 6] == 'O' && rom[headerAddress + 7] == '8')
					mapper = new Neo8Mapper();
				else if (rom[headerAddress + 6] == '1' && rom[headerAddress + 7] == '6')
					mapper = new Neo16Mapper();
				else
					neoOK = false;
			}
		}
		if (!neoOK) {
			if (rom.length <= 16*1024*2) {
				mapper = new NoMapper();
			} else if (rom.length <= 16*1024*3) {
				mapper = new NoMapper64();
			} else if (getHeaderAddress() == 0x5c000) {
				mapper = new RtypeMapper();
			}
			
			if (rom.length > 10
			&& rom[0] == 0x41 && rom[1] == 0x42 && rom[2] == 0x34 && rom[3] == 0x46 // "AB4F"
			&& rom[4] == 0x00 && rom[5] == 0x1c && rom[6] == 0xbe && rom[7] == 0xbe
			&& rom[8] == 0xc3 && rom[9] == 0x62 && rom[10] == 0x06 // JP $0662
			) {
				mapper = new Total128mapper();
			}

			int crc32 = calcCRC32();
			if (crc32 == 0xa9a66075) {
				mapper = new Ascii16Mapper();		
			} else if (crc32 == 0x5f354e65) {
				mapper = new Ascii16Mapper();		
			} else if (crc32 == 0xf35df283 || crc32 == 0x4708bdd1) {
				mapper = new Ascii16Mapper();		
			}
		}

		reset();
	}
	
	/**
	 * Returns the 16kB page where the code starts: the lowest non-zero address among init,
	 * statement, device and text, shifted right by 14. A value of 0 counts as unset, so any
	 * non-zero address replaces it. Example: init $8010 and text $4020 give $4020, which is page
	 * 1. A 32kB image whose lowest address is in page 2 reports page 1.
	 */
	public int getFirstPage() {
		int addr = getInitAddress();
		if (addr == 0 || getStatementAddress() > 0 && getStatementAddress() < addr) addr = getStatementAddress();
		if (addr == 0 || getDeviceAddress()    > 0 && getDeviceAddress()    < addr) addr = getDeviceAddress();
		if (addr == 0 || getTextAddress()      > 0 && getTextAddress()      < addr) addr = getTextAddress();
		if (addr >> 14 == 2 && rom.length == 32 * 1024)
		    return 1;
		else
		    return addr >> 14;
	}

	/**
	 * Looks for the AB header at image offsets $0000, $4000 and $5C000 in that order, each only
	 * when at least 10 bytes follow; -1 means none was found.
	 */
	public int getHeaderAddress()
	{
		if (rom.length < 10) {
		    return -1;
		}
		if (rom[0x0000]=='A' && rom[0x0001]=='B') {
			return 0x0000;
		}
		if (rom.length < 0x4000 + 10) {
			return -1;
		}
		if (rom[0x4000]=='A' && rom[0x4001]=='B') {
			return 0x4000;
		}
		if (rom.length >= 0x5c000 + 10 && rom[0x5c000]=='A' && rom[0x5c001]=='B') {
			return 0x5c000;
		}

		return -1;
	}
	
	/** Gets the two AB characters in the header.
	  * Returns an empty string if the cartridge doesn't have a header.
	  */
	public String getID()
	{
		int headerAddress = getHeaderAddress();
		if (headerAddress < 0) {
			return "";
		}
	    return Character.toString((char) rom[headerAddress + 0]) +
	           Character.toString((char) rom[headerAddress + 1]);
	}
	
	public int getInitAddress()
	{
		int headerAddress = getHeaderAddress();
		if (headerAddress < 0) {
			return 0;
		}
		// Low byte first, so header bytes $10 and $40 give $4010; a missing header gives 0, which
		// getFirstPage treats as unset.
		return rom[headerAddress + 3] << 8 | rom[headerAddress + 2];
	}
	
	public int getStatementAddress()
	{
		int headerAddress = getHeaderAddress();
		if (headerAddress < 0) {
			return 0;
		}
		return rom[headerAddress + 5] << 8 | rom[headerAddress + 4];
	}
	
	public int getDeviceAddress()
	{
		int headerAddress = getHeaderAddress();
		if (headerAddress < 0) {
			return 0;
		}
		return rom[headerAddress + 7] << 8 | rom[headerAddress + 6];
	}
	
	public int getTextAddress()
	{
		int headerAddress = getHeaderAddress();
		if (headerAddress < 0) {
			return 0;
		}
		return rom[headerAddress + 9] << 8 | rom[headerAddress + 8];
	}

	/**
	 * Address queries and translation go to the active mapper, so their results change when
	 * auto-detection swaps it.
	 */
	public boolean isROMaddress(int addr) {
		return mapper.isROMaddress(addr);
	}

	public boolean isSRAMaddress(int addr) {
		return mapper.isSRAMaddress(addr);
	}

	public int mapAddress(int addr) {
		return mapper.mapAddress(addr);
	}

	public int mapAddress(int addr, int romPage) {
		return mapper.mapAddress(addr, romPage);
	}

	/**
	 * The bank setters mask to the image's 8kB bank range: with a 128kB image, bank 20 becomes 20
	 * & 15 = 4.
	 */
	public void setBank0(int bank) {
		frame0ROMPageNumber = bank & MASK_BANK;
	}

	public void setBank1(int bank) {
		frame1ROMPageNumber = bank & MASK_BANK;
	}

	public void setBank2(int bank) {
		frame2ROMPageNumber = bank & MASK_BANK;
	}

	public void setBank3(int bank) {
		frame3ROMPageNumber = bank & MASK_BANK;
	}

	public void setSRAMenabled(boolean enabled) {
		ramEnabled = enabled;
	}

	/**
	 * Stored unmasked; setState later grows RAM to 16kB for each page up to this one.
	 */
	public void setSRAMbank(int bank) {
		ramPageNumber = bank;
	}

	public int getBank0() {
		return frame0ROMPageNumber;
	}

	public int getBank1() {
		return frame1ROMPageNumber;
	}

	public int getBank2() {
		return frame2ROMPageNumber;
	}

	public int getBank3() {
		return frame3ROMPageNumber;
	}

	public int getBank(int addr) {
		return mapper.getBank(addr);
	}

	/**
	 * Only addresses $4000-$BFFF are accepted. Frames count in the current bank size from $4000,
	 * except on R-Type, whose $8000 window is frame 2.
	 */
	public void setBank(int addr, int romPage) {
		if (addr < 0x4000 || addr >= 0xC000) return;
		// Example: Ascii8Mapper at $A000 gives ($A000-$4000)/$2000 = 3, frame 3; Ascii16Mapper at
		// $8000 gives 1; RtypeMapper at $8000 gives $8000/$4000 = 2.
		int romFrame = (addr - (mapper instanceof RtypeMapper ? 0 : 0x4000)) / getBankSize();
		// Values are stored as given, without MASK_BANK; frame numbers outside 0-5 are ignored.
		switch (romFrame) {
			case 0: frame0ROMPageNumber = romPage; break;
			case 1: frame1ROMPageNumber = romPage; break;
			case 2: frame2ROMPageNumber = romPage; break;
			case 3: frame3ROMPageNumber = romPage; break;
			case 4: frame4ROMPageNumber = romPage; break;
			case 5: frame5ROMPageNumber = romPage; break;
		}
	}

	/**
	 * 16kB for the listed mappers and 8kB for every other one, AutoDetectMapper included; setBank
	 * divides by this.
	 */
	public int getBankSize() {
		return
			(   mapper instanceof Ascii16Mapper
			 || mapper instanceof Neo16Mapper
			 || mapper instanceof NoMapper
			 || mapper instanceof NoMapper64
			 || mapper instanceof RtypeMapper
			) ? 0x4000 : 0x2000;
	}

	public boolean isSRAMenabled() {
		return ramEnabled;
	}

	public int getSRAMbank() {
		return ramPageNumber;
	}

	/**
	 * Saves RAM only if a write has changed it since the last save.
	 */
	public void shutdown() {
		writeRAMtoFile();
	}

	/**
	 * Can be set after construction; the mappers check for null on each access.
	 */
	public void setSCC(SCC scc) {
		this.scc = scc;
	}

	/** Returns the type of mapper chip used in this cartridge.
	  *   0: unknown
	  *   1: standard konami
	  *   2: standard konami with scc
	  *   3: ASCII 16kB
	  *   4: ASCII 8kB
	  */
	public int getMapper() {
		// The codes beyond the list above are: 7 RtypeMapper, 9 Total128mapper, 10-12 NoMapper by
		// start address, 13 NoMapper64 and 20 YamanootoMapper. Neo8Mapper, Neo16Mapper,
		// Ascii16XMapper and AutoDetectMapper all give 0.
		if (mapper instanceof NoMapper64) {
			return 13;  // No Mapper, ROM 64KB
		}
		if (mapper instanceof NoMapper) {
			if (((NoMapper)mapper).offset8000) {
				return 11;  // No Mapper,ROM 32KB,$8000-$FFFF
			}
			if (((NoMapper)mapper).offset0) {
				return 12;  // No Mapper,ROM 32KB,$0000-$7FFF
			}
			return 10;  // No Mapper,ROM 32KB,$4000-$BFFF
		}
		if (mapper instanceof YamanootoMapper) {
			return 20;  // Yamanooto
		}
		if (mapper instanceof Total128mapper) {
			return 9; // Total 128kB cart
		}
		if (mapper instanceof RtypeMapper) {
			return 7; // R-Type
		}
		if (mapper instanceof Konami8Mapper) {
			return 1; // standard konami
		}
		if (mapper instanceof Konami8sccMapper) {
			return 2; // standard konami with scc
		}
		if (mapper instanceof Ascii16Mapper) {
			return 3; // ASCII 16kB
		}
		if (mapper instanceof Ascii8Mapper) {
			return 4; // ASCII 8kB
		}
		return 0; // unknown
	}

	/** Gets user readable descriptive string of the mapper
	  *
	  */
	public String getMapperName() {
		// Empty while AutoDetectMapper is still active.
		if (mapper instanceof AutoDetectMapper) {
			return "";
		}
		if (mapper instanceof NoMapper64) {
			return "No Mapper 64K";
		}
		if (mapper instanceof NoMapper) {
			return "No Mapper "
			     + "(" + (((NoMapper)mapper).offset0 ? "$0000" : (((NoMapper)mapper).offset8000 ? "$8000" : "$4000")) + ")";
		}
		String name = mapper.getClass().getSimpleName();
		// Drops the six-character suffix: Ascii8Mapper gives "Ascii8 Mapper", and Total128mapper,
		// whose suffix differs only in case, gives "Total128 Mapper".
		name = name.substring(0, name.length() - "Mapper".length());
		return name + " Mapper";
	}

	/**
	 * Reads the whole file and reallocates RAM only when the size differs, so an array of the
	 * right size is reused and everyone holding it sees the new contents.
	 */
	public void readRAMfromFile(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] tmp = IOUtilities.toByteArray(in);
		if (ram == null || ram.length != tmp.length) {
			ram = new int[tmp.length];
		}
		// convert 2-complement bytes to 0..255 integers
		for (int i = 0; i < ram.length; i++) {
			ram[i] = tmp[i] & 255;
		}
	}

	// write RAM to file only when it has actually changed
	// (this is detected in the ASCII16 mappers' processWrite() methods)
	protected void writeRAMtoFile() {
		if (!ramChanged) {
			return;
		}
		// Without a RAM file name nothing is written. The changed flag is cleared only once the
		// file is written.
		if (ramFilename != null) {
			try {
				File file = makeRAMfile();
				// Parent folders are created only when the file does not exist yet.
				if(!file.exists()) {
					file.getParentFile().mkdirs();
				}
				final FileOutputStream out = new FileOutputStream(file);
				// convert 0..255 integers to 2-complement bytes
				byte [] tmp = new byte[ram.length];
				for (int i = 0; i < tmp.length; i++) {
					tmp[i] = (byte) ram[i];
				}
				out.write(tmp);
				out.close();
				ramChanged = false;
			} catch (FileNotFoundException e) {
				// On any failure the flag stays set, so the next call tries the save again.
				System.err.println(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	// MSXDevice interface

	public boolean hasSRAM() {
		// False for a null or empty array, which is the case until RAM is read from a file or
		// grown by a mapper or by setState.
		if (ram == null || ram.length <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public int[] getSRAM() {
		return ram;
	}

	/**
	 * Saves changed RAM before the SRAM flags drop, so unsaved writes reach the file first; then
	 * the mapper sets its own power-on banks.
	 */
	public void reset() {
		writeRAMtoFile();
		
		ramEnabled = false;
		ramWriteProtect = false;
		mapper.reset();
	}

	/**
	 * With cheats active, a read of $0038 first applies them; then the mapper's byte goes to
	 * readCheat, and a non-negative result replaces it.
	 */
	public int readByte(int port, int time) {
		if(cheatHandler != null) {
			if(port == 0x0038) cheatHandler.applyCheats();
			int val = mapper.readByte(port);
			int cheat = cheatHandler.readCheat(port, val);
			if(cheat >= 0) return cheat;
			return val;
		}
		return getByte(port);
	}

	/**
	 * Plain mapper read without cheats; AutoDetectMapper uses it to look at the current byte at
	 * $8000.
	 */
	public int getByte(int port) {
		return mapper.readByte(port);
	}


	/**
	 * Every write goes to the active mapper, which may swap itself for a detected one and pass the
	 * write on.
	 */
	public void processWrite(int port, int data, int time) {

		mapper.processWrite(port, data);
	}

	/**
	 * Returns a live view whose getters read the current fields on every call, so it changes as
	 * the cartridge runs; clone() turns it into a fixed snapshot, and setState on the view throws.
	 */
	public State getState() {
		return new UnmodifiableState() {
			public State clone() {
				return new StateClone(this);
			}
			public int getFrame3ROMPageNumber()     { return frame3ROMPageNumber; }
			public int getFrame2ROMPageNumber()     { return frame2ROMPageNumber; }
			public int getFrame1ROMPageNumber()     { return frame1ROMPageNumber; }
			public int getFrame0ROMPageNumber()     { return frame0ROMPageNumber; }
			public int getRamPageNumber()           { return ramPageNumber;       }
			public boolean isRamWriteProtect()      { return ramWriteProtect;     }
			public boolean isRamEnabled()           { return ramEnabled;          }
			public int[] getRAM()                   { return ram;                 }
		};
	}

	/**
	 * Restores frames 0-3, the SRAM page and both SRAM flags from a state; frames 4 and 5 are left
	 * unchanged.
	 */
	public void setState(State s, boolean notifyGUI) {
		frame3ROMPageNumber = s.getFrame3ROMPageNumber();
		frame2ROMPageNumber = s.getFrame2ROMPageNumber();
		frame1ROMPageNumber = s.getFrame1ROMPageNumber();
		frame0ROMPageNumber = s.getFrame0ROMPageNumber();
		ramPageNumber = s.getRamPageNumber();
		ramWriteProtect = s.isRamWriteProtect();
		ramEnabled = s.isRamEnabled();

		// only if RAM is enabled or forced, copy the RAM arrays
		if (ramEnabled) {
			enableShutdownHook();
		}
		// With SRAM on, RAM grows to 16kB for each page up to ramPageNumber, new space filled with
		// 255: page 1 needs $8000 entries.
		if (ramEnabled && ram.length < 0x4000 * (ramPageNumber + 1)) {
			int[] smallerRAM = ram;
			ram = new int[0x4000 * (ramPageNumber + 1)];
			Arrays.fill(ram, 255);
			System.arraycopy(smallerRAM, 0, ram, 0, smallerRAM.length);
			if (smallerRAM.length > 0) {
				System.out.println(smallerRAM.length + " bytes of RAM copied.");
			}
		}
		// The RAM contents are copied up to the shorter of the two lengths, unless notifyGUI is
		// set and SRAM is off.
		if (!notifyGUI || ramEnabled) {
			System.arraycopy(s.getRAM(), 0, ram, 0,
					Math.min(ram.length, s.getRAM().length));
		}
	}

	/**
	 * Same path as processWrite.
	 */
	public void writeByte(int port, int data, int time) {
		processWrite(port, data, time);
	}


    // Mappers:

	/** Plain ROM of up to 32kB without bank switching, placed at $0000, $4000
	 * or $8000 depending on the addresses in the header. */
	public class NoMapper implements Mapper {
		/**
		 * Start-page flags fixed at construction from the header addresses; at most one is set,
		 * and with neither set the ROM sits at $4000.
		 */
		private final boolean offset0;
		private final boolean offset8000;
		private final int MASK;
		public NoMapper() {
			offset0    = getFirstPage() == 0;
			offset8000 = getFirstPage() == 2;
			// Index mask that mirrors small images: a 16kB image has MASK $3FFF and shows the same
			// bytes at $4000 and $8000.
			MASK       = rom.length - 1;
		}
		public boolean isROMaddress(int addr) {
			return addr >= (offset0 ? 0 : 0x4000) && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			return 0;
		}
		/**
		 * Page 1 falls into page 2's case unless the ROM starts at $8000, and both subtract $4000:
		 * a 16kB ROM at $8000 maps $8123 to $4123 & $3FFF = $0123. Page 3, and page 0 without
		 * offset0, map to 0.
		 */
		public int mapAddress(int addr) {
			switch(addr / 0x4000) {
				case 0: return offset0    ? (addr &  MASK) : 0;
				case 1: if(offset8000) return 0;
				case 2: return (addr - (1 << 14)) & MASK;
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			switch(addr / 0x4000) {
				case 0: return offset0    ? (addr &  MASK) : 0;
				case 1: if(offset8000) return 0;
				case 2: return (addr - (1 << 14)) & MASK;
			}
			return 0;
		}
		/**
		 * Sets frames 0 and 1 to the two 16kB halves; the reads here don't use them.
		 */
		public void reset() {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x01;
		}
		/**
		 * Same layout as mapAddress, returning 255 where mapAddress returns 0.
		 */
		public int readByte(int addr) {
			switch(addr / 0x4000) {
				case 0: return offset0    ?  rom[addr & MASK] : 255;
				case 1: if(offset8000) return 255;
				case 2: return rom[(addr - (1 << 14)) & MASK];
			}
			return 255;
		}

		/**
		 * A ROM at $4000 that writes into an SCC bank-register block switches to Konami8sccMapper,
		 * and the write is passed on so it sets that bank; masking with $F800 keeps the 2kB block,
		 * so $97FF counts as $9000.
		 */
		public void processWrite(int addr, int value) {
			if (!(offset0 || offset8000)) {
				switch (addr & 0xF800) {
					case 0x5000: // SCC Cartridges
					case 0x9000:
					case 0xB000:
						System.out.println("Konami 8K with SCC detected");
						mapper = new Konami8sccMapper();
						mapper.processWrite(addr, value);
				}
			}
		}
	}

	/**
	 * Maps CPU addresses straight to image offsets across all 64kB and reads 255 past the end of
	 * the image.
	 */
	public class NoMapper64 implements Mapper {
		public boolean isROMaddress(int addr) {
			return addr < rom.length;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			return 0;
		}
		public int mapAddress(int addr) {
			return addr;
		}
		public int mapAddress(int addr, int romPage) {
			return addr;
		}
		public void reset() {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x01;
			frame2ROMPageNumber = 0x02;
			frame3ROMPageNumber = 0x03;
		}
		public int readByte(int addr) {
			return addr >= rom.length ? 255 : rom[addr];
		}

		public void processWrite(int addr, int value) {
			switch (addr & 0xF800) {
				case 0x5000: // SCC Cartridges
				case 0x9000:
				case 0xB000:
					System.out.println("Konami 8K with SCC detected");
					mapper = new Konami8sccMapper();
					// The new mapper is reset first, so its frames start at 0 before the forwarded
					// write sets one of them.
					mapper.reset();
					mapper.processWrite(addr, value);
			}
		}
	}

	/**
	 * Linear mapping that watches bank-register writes and a few reads and replaces itself with
	 * the matching mapper once the pattern is clear.
	 */
	public class AutoDetectMapper implements Mapper {
		/**
		 * CPU address minus image offset.
		 */
		private final int offset;
		/**
		 * Set when a non-zero bank is written to $6000-$67FF.
		 */
		private boolean pageRegisterAt6000written;
		/**
		 * Set on any write to $7000-$77FF.
		 */
		private boolean pageRegisterAt7000written;
		/**
		 * Set once $8000 has been read; reset does not clear it.
		 */
		private boolean address8000read;
		/**
		 * Last $8000 write accepted as a non-register write; -1 after reset.
		 */
		private int prev8000write;

		public AutoDetectMapper() {
			// Rounded to 16kB: a header at image offset $4000 gives 0, and a header at $0000 or no
			// header gives $4000.
			offset = ((1 << 14) - (getHeaderAddress())) & ~((1 << 14) -1);
		}

		public boolean isROMaddress(int addr) {
			// Accepts addresses from offset up to $BFFF.
			return addr - offset >= 0 && addr < ((1 << 14) * 3);
		}

		public boolean isSRAMaddress(int addr) {
			return false;
		}

		public int getBank(int addr) {
			return 0;
		}

		public int mapAddress(int addr) {
			return addr - offset;
		}

		public int mapAddress(int addr, int romPage) {
			// Bank 0 at $4000 and above uses the linear map; every other bank is read as an 8kB
			// bank.
			return (romPage == 0 && addr >= 0x4000) ? (addr - offset) : ((romPage << 13) | (addr & 0x1FFF));
		}

		public void reset() {
			// Frames 1 and 2 get default banks only when the image reaches that far; frame 3 is
			// left alone.
			if (rom.length > 0x08000) frame2ROMPageNumber = 0x02;
			if (rom.length > 0x04000) frame1ROMPageNumber = 0x01;
			frame0ROMPageNumber = 0x00;
			ramPageNumber = 0x00;

			pageRegisterAt6000written = false;
			pageRegisterAt7000written = false;
			prev8000write = -1;
		}

		/**
		 * For page 0, an image starting at $0000 switches to NoMapper64 and falls through to the
		 * linear read; pages 0 and 3 return 255 when the image starts elsewhere.
		 */
		public int readByte(int addr1) {
			switch (addr1 / 0x4000) {
			case 0:
				// a ROM that starts at $0000 also covers page 0:
				// switch to the 64K mapper
				if (offset == 0) {
					System.out.println("No Mapper 64K detected");
					mapper = new NoMapper64();
				}
			case 3:
				if (offset != 0) {
					break;
				}
			case 1:
			case 2:
				if (addr1 == 0x8000)
					address8000read = true;
				// After a $7000 write, a read from $6000-$7FFF with frame 1 below the top bank on
				// an image over 2MB means YamanootoMapper, and a read from $8000-$BFFF with frame
				// 1 inside the 16kB range means Ascii16Mapper; the new mapper serves this read.
				if(pageRegisterAt7000written) {
					if(addr1 >= 0x6000 && addr1 < 0x8000
					&& frame1ROMPageNumber < MASK_BANK && MASK_BANK >= 0x0100
					) {
						System.out.println("Yamanooto detected");
						mapper = new YamanootoMapper();
						return mapper.readByte(addr1);
					} else
					if(addr1 >= 0x8000 && addr1 < 0xC000 && frame1ROMPageNumber < MASK_BANK >> 1) {
						System.out.println("ASCII 16KB detected");
						mapper = new Ascii16Mapper();
						return mapper.readByte(addr1);
					}
				}
				// A non-zero $6000 write with no $7000 write, followed by a read from $6000-$7FFF,
				// means Konami8Mapper.
				if(pageRegisterAt6000written && !pageRegisterAt7000written) {
					if(addr1 >= 0x6000 && addr1 < 0x8000) {
						System.out.println("Konami 8K without SCC detected");
						mapper = new Konami8Mapper();
						return mapper.readByte(addr1);
					}
				}
				// Linear read, 255 past the end of the image.
				return addr1 - offset < rom.length ? rom[addr1 - offset] : 255;
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// Each case either records a bank and a flag or replaces the mapper; a new mapper then
			// receives this same write.
			switch (addr & 0xF800) {
			case 0x5000: // SCC Cartridges
			case 0x9000:
			case 0xB000:
				System.out.println("Konami 8K with SCC detected");
				mapper = new Konami8sccMapper();
				break;
			case 0x6000:
				frame0ROMPageNumber = value & MASK_BANK;
				// Bank 0 leaves the flag clear, so writing 0 to $6000 decides nothing.
				pageRegisterAt6000written = frame0ROMPageNumber > 0;
				// More than 256 16kB banks (over 4MB) means Ascii16XMapper; otherwise a $6000
				// write after a $7000 write means Ascii16Mapper.
				if (rom.length / 0x4000 > 256) {
					System.out.println("ASCII16-X detected");
					mapper = new Ascii16XMapper();
				} else if(pageRegisterAt7000written) {
					System.out.println("ASCII 16KB detected");
					mapper = new Ascii16Mapper();
				}
				break;
			case 0x7000:
				// $10 at $7000 decides Ascii16Mapper on its own; any other value is kept as frame
				// 1.
				if (value == 0x10) {
					System.out.println("ASCII 16KB detected");
					mapper = new Ascii16Mapper();
				} else {
					frame1ROMPageNumber = value & MASK_BANK;
				}
				pageRegisterAt7000written = true;
				break;
			case 0x8000:
			case 0xA000:
				// Writes to exactly $8000 after $8000 was read are ignored when they write the
				// inverse of the current byte, or write it back right after such an inverse.
				// Example: current byte $5A, writing $A5 is ignored and remembered, then writing
				// $5A is ignored too. Any other write here, or any write to $A000-$A7FF, means
				// Konami8Mapper.
				if(addr == 0x8000) if(address8000read) {
					int currentAddress8000   = getByte(0x8000);
					int invertedCurrentBF3F  = currentAddress8000 ^ 0xFF;
					if((value == currentAddress8000 && prev8000write == invertedCurrentBF3F)
					|| (value == invertedCurrentBF3F)
					) {
						prev8000write = value;
						break;
					}
				}
				System.out.println("Konami 8K without SCC detected");
				mapper = new Konami8Mapper();
				break;
			case 0x6800:
			case 0x7800:
				// A write to $7FFF with bit 0 set means YamanootoMapper; any other write to
				// $6800-$6FFF or $7800-$7FFF means Ascii8Mapper.
				if (addr == 0x7FFF && (value & 0x01) != 0) {
					System.out.println("Yamanooto detected");
					mapper = new YamanootoMapper();
				} else {
				    System.out.println("ASCII 8KB detected");
					// An earlier $7000 value is the Ascii8Mapper bank for $8000, so it moves to
					// frame 2, and frame 1 gets bank 1 before the forwarded write sets its own
					// register.
					if(pageRegisterAt7000written) {
					    frame2ROMPageNumber = frame1ROMPageNumber;
					}
				    mapper = new Ascii8Mapper();
				    frame1ROMPageNumber = 1;
				}
				break;
			}
			// The deciding write is replayed on the new mapper, with no reset first, so its bank
			// register takes effect.
			if(!(mapper instanceof AutoDetectMapper)) {
				mapper.processWrite(addr, value);
			}
		}
	}

	/** Konami 8K mapper with SCC: bank registers at $5000, $7000, $9000 and $B000.
	 * The SCC shows up at $9800-$9FFF when the low 6 bits written to $9000 are all set. */
	public class Konami8sccMapper implements Mapper {
		/**
		 * Follows the low 6 bits of the last write to the $9000 block.
		 */
		private boolean sccEnabled;
		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			// Frames 0-3 cover $4000, $6000, $8000 and $A000, found as addr >> 13 = 2..5.
			switch (addr >> 13) {
				case 2: return frame0ROMPageNumber;
				case 3: return frame1ROMPageNumber;
				case 4: return frame2ROMPageNumber;
				case 5: return frame3ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 13) {
				// Example: with frame 1 = 5, $6123 maps to (5 << 13) | $0123 = $A123.
				case 2: return (frame0ROMPageNumber << 13) | (addr & 0x1FFF);
				case 3: return (frame1ROMPageNumber << 13) | (addr & 0x1FFF);
				case 4: return (frame2ROMPageNumber << 13) | (addr & 0x1FFF);
				case 5: return (frame3ROMPageNumber << 13) | (addr & 0x1FFF);
				default: return 0;
			}
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 13) | (addr & 0x1FFF);
		}
		public void reset() {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x00;
			frame2ROMPageNumber = 0x00;
			frame3ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 13) {
				case 2: return rom[(frame0ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 3: return rom[(frame1ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 4:
						// With the SCC on, $9800-$9FFF reads the SCC, or 255 when none is
						// attached.
						if(sccEnabled && addr >= 0x9800)
							return scc == null ? 255 : scc.readByte(addr, 0);
						return rom[(frame2ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 5: return rom[(frame3ROMPageNumber << 13) | (addr & 0x1FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// While it is enabled, the SCC sees every write, including a bank write that may turn
			// it off.
			if (sccEnabled && scc != null) {
				scc.writeByte(addr, value, 0);
			}

			// Each register answers across a whole 2kB block, so $57FF is the $5000 register.
			switch (addr & 0xF800) {
			case 0x5000: frame0ROMPageNumber = value & MASK_BANK; break;
			case 0x7000: frame1ROMPageNumber = value & MASK_BANK; break;
			case 0x9000:
				frame2ROMPageNumber = value & MASK_BANK;
				sccEnabled = (value & 0x3F) == 0x3F;
				break;
			case 0xB000: frame3ROMPageNumber = value & MASK_BANK; break;
			}
		}
	}

	/**
	 * Six 8kB frames over $0000-$BFFF with 16-bit bank registers; frames 4 and 5 cover $0000 and
	 * $2000, and addresses $C000 and above read 255.
	 */
	public class Neo8Mapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return true;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			switch (addr >> 13) {
				case 0: return frame4ROMPageNumber;
				case 1: return frame5ROMPageNumber;
				case 2: return frame0ROMPageNumber;
				case 3: return frame1ROMPageNumber;
				case 4: return frame2ROMPageNumber;
				case 5: return frame3ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 13) {
				case 0: return (frame4ROMPageNumber << 13) | (addr & 0x1FFF);
				case 1: return (frame5ROMPageNumber << 13) | (addr & 0x1FFF);
				case 2: return (frame0ROMPageNumber << 13) | (addr & 0x1FFF);
				case 3: return (frame1ROMPageNumber << 13) | (addr & 0x1FFF);
				case 4: return (frame2ROMPageNumber << 13) | (addr & 0x1FFF);
				case 5: return (frame3ROMPageNumber << 13) | (addr & 0x1FFF);
				default: return 0;
			}
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 13) | (addr & 0x1FFF);
		}
		public void reset() {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x00;
			frame2ROMPageNumber = 0x00;
			frame3ROMPageNumber = 0x00;
			frame4ROMPageNumber = 0x00;
			frame5ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 13) {
				case 0: return rom[(frame4ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 1: return rom[(frame5ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 2: return rom[(frame0ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 3: return rom[(frame1ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 4: return rom[(frame2ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 5: return rom[(frame3ROMPageNumber << 13) | (addr & 0x1FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// Only address bits 11-13 pick the register, so the registers repeat every 16kB; bit 0
			// picks the byte.
			switch (addr & 0x3800) {
			case 0x1000:
				// Odd addresses set the high byte and even ones the low byte before MASK_BANK
				// trims the result: with frame 4 = $0012, writing $03 to $5001 gives $0312.
				frame4ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame4ROMPageNumber & 0x00FF) : (frame4ROMPageNumber & 0xFF00) | (value);
				frame4ROMPageNumber &= MASK_BANK;
				break;
			case 0x1800:
				frame5ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame5ROMPageNumber & 0x00FF) : (frame5ROMPageNumber & 0xFF00) | (value);
				frame5ROMPageNumber &= MASK_BANK;
				break;
			case 0x2000:
				frame0ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame0ROMPageNumber & 0x00FF) : (frame0ROMPageNumber & 0xFF00) | (value);
				frame0ROMPageNumber &= MASK_BANK;
				break;
			case 0x2800:
				frame1ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame1ROMPageNumber & 0x00FF) : (frame1ROMPageNumber & 0xFF00) | (value);
				frame1ROMPageNumber &= MASK_BANK;
				break;
			case 0x3000:
				frame2ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame2ROMPageNumber & 0x00FF) : (frame2ROMPageNumber & 0xFF00) | (value);
				frame2ROMPageNumber &= MASK_BANK;
				break;
			case 0x3800:
				frame3ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame3ROMPageNumber & 0x00FF) : (frame3ROMPageNumber & 0xFF00) | (value);
				frame3ROMPageNumber &= MASK_BANK;
				break;
			}
		}
	}

	/** NEO-16 mapper: 16kB banks with 16 bit bank registers, covering $0000-$BFFF. */
	public class Neo16Mapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return true;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		/**
		 * Page 0 uses frame 2, page 1 frame 0 and page 2 frame 1; page 3 reads 255.
		 */
		public int getBank(int addr) {
			switch (addr >> 14) {
				case 0: return frame2ROMPageNumber;
				case 1: return frame0ROMPageNumber;
				case 2: return frame1ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 14) {
				case 0: return (frame2ROMPageNumber << 14) | (addr & 0x3FFF);
				case 1: return (frame0ROMPageNumber << 14) | (addr & 0x3FFF);
				case 2: return (frame1ROMPageNumber << 14) | (addr & 0x3FFF);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 14) | (addr & 0x3FFF);
		}
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
		}
		public int readByte(int addr) {
			switch (addr >> 14) {
				case 0: return rom[(frame2ROMPageNumber << 14) | (addr & 0x3FFF)];
				case 1: return rom[(frame0ROMPageNumber << 14) | (addr & 0x3FFF)];
				case 2: return rom[(frame1ROMPageNumber << 14) | (addr & 0x3FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// Address bits 12-13 pick the register, so the $1000, $2000 and $3000 registers repeat
			// every 16kB; odd and even addresses set the high and low byte.
			switch (addr & 0x3000) {
			case 0x1000:
				frame2ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame2ROMPageNumber & 0x00FF) : (frame2ROMPageNumber & 0xFF00) | (value);
				// MASK_BANK >> 1 turns the 8kB mask into a 16kB one: a 128kB image has MASK_BANK
				// 15, giving 16kB banks 0-7.
				frame2ROMPageNumber &= MASK_BANK >> 1;
				break;
			case 0x2000:
				frame0ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame0ROMPageNumber & 0x00FF) : (frame0ROMPageNumber & 0xFF00) | (value);
				frame0ROMPageNumber &= MASK_BANK >> 1;
				break;
			case 0x3000:
				frame1ROMPageNumber = (addr & 0x0001) != 0 ? (value << 8) | (frame1ROMPageNumber & 0x00FF) : (frame1ROMPageNumber & 0xFF00) | (value);
				frame1ROMPageNumber &= MASK_BANK >> 1;
				break;
			}
		}
	}

	/** ASCII 16kB mapper: bank registers at $6000 and $7000. Writing $10 to $7000
	 * maps the 2kB SRAM into $8000-$BFFF. */
	public class Ascii16Mapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		/**
		 * SRAM covers $8000-$BFFF only while it is enabled.
		 */
		public boolean isSRAMaddress(int addr) {
			return ramEnabled && addr >= 0x8000 && addr < 0xC000;
		}
		public int getBank(int addr) {
			switch (addr >> 14) {
			case 1: return frame0ROMPageNumber;
			case 2: return frame1ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 14) {
			case 1: return (frame0ROMPageNumber << 14) | (addr & 0x3FFF);
			case 2: return (frame1ROMPageNumber << 14) | (addr & 0x3FFF);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 14) | (addr & 0x3FFF);
		}
		public void reset() {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 14) {
			case 1:
				return rom [(frame0ROMPageNumber << 14) | (addr & 0x3FFF)];
			case 2:
				if (ramEnabled) {
					// The 2kB SRAM repeats through the 16kB page, so $8800 reads the same byte as
					// $8000.
					return ram [addr & 0x07FF];
				} else {
					return rom [(frame1ROMPageNumber << 14) | (addr & 0x3FFF)];
				}
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// SRAM writes are stored before register decoding, and ramChanged is set only when a
			// byte actually changes.
			if (ramEnabled && (addr >> 14) == 2) {
				if (ram[addr & 0x07FF] != value) {
					ramChanged = true;
				}
				ram[addr & 0x07FF] = value;
			}

			switch (addr & 0xF800) {
			case 0x6000:
				frame0ROMPageNumber = value & (MASK_BANK >> 1);
				break;
			case 0x7000:
				frame1ROMPageNumber = value & (MASK_BANK >> 1);

				// a plain ROM bank selected while SRAM is off needs nothing more
				if (!ramEnabled && frame1ROMPageNumber >= value) {
					// The masked bank equals value only when value fits the image: with a 128kB
					// image the mask is 7, so $10 gives 0 and goes on to enable SRAM.
					break;
				}
				if (ramEnabled && value != 0x10) {
					// leaving SRAM: save it, at most once every 5 seconds
					long newMillis = System.currentTimeMillis();
					// A skipped save leaves ramChanged set, so a later reset or shutdown still
					// writes the file.
					if (newMillis - lastWriteMillis >= 5000) {
						writeRAMtoFile();
						lastWriteMillis = newMillis;
					}
				}

				// Any other value written here turns SRAM off again.
				ramEnabled = (value == 0x10);
				if (ramEnabled) {
					enableShutdownHook();
				}
				// Grows RAM to 2kB, filled with 255 and keeping any loaded bytes, before an SRAM
				// access indexes it.
				if (ramEnabled && ram.length < 0x800) {
					int[] smallerRAM = ram;
					ram = new int[0x0800];
					Arrays.fill(ram, 255);
					System.arraycopy(smallerRAM, 0, ram, 0, smallerRAM.length);
					if (smallerRAM.length > 0) {
						System.out.println(
								smallerRAM.length + " bytes of RAM copied.");
					}
				}
				break;
			}
		}
	}

	/** ASCII 8kB mapper: bank registers at $6000, $6800, $7000 and $7800
	 * for $4000, $6000, $8000 and $A000.
	*/
	public class Ascii8Mapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		/**
		 * Frames 0-3 cover $4000, $6000, $8000 and $A000 in 8kB steps.
		 */
		public int getBank(int addr) {
			switch (addr >> 13) {
				case 2: return frame0ROMPageNumber;
				case 3: return frame1ROMPageNumber;
				case 4: return frame2ROMPageNumber;
				case 5: return frame3ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 13) {
				case 2: return (frame0ROMPageNumber << 13) | (addr & 0x1FFF);
				case 3: return (frame1ROMPageNumber << 13) | (addr & 0x1FFF);
				case 4: return (frame2ROMPageNumber << 13) | (addr & 0x1FFF);
				case 5: return (frame3ROMPageNumber << 13) | (addr & 0x1FFF);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 13) | (addr & 0x1FFF);
		}
		public void reset () {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x00;
			frame2ROMPageNumber = 0x00;
			frame3ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 13) {
			case 2: return rom [(frame0ROMPageNumber << 13) | (addr & 0x1FFF)];
			case 3: return rom [(frame1ROMPageNumber << 13) | (addr & 0x1FFF)];
			case 4: return rom [(frame2ROMPageNumber << 13) | (addr & 0x1FFF)];
			case 5: return rom [(frame3ROMPageNumber << 13) | (addr & 0x1FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// Each register is a 2kB block; values are masked to the image's 8kB bank range.
			switch (addr & 0xF800) {
			case 0x6000:
				frame0ROMPageNumber = value & MASK_BANK;
				break;
			case 0x6800:
				frame1ROMPageNumber = value & MASK_BANK;
				break;
			case 0x7000:
				frame2ROMPageNumber = value & MASK_BANK;
				break;
			case 0x7800:
				frame3ROMPageNumber = value & MASK_BANK;
				break;
			}
		}
	}

	/** ASCII16-X mapper: address bits 8-11 of a register write extend the bank number.
	 * Pages 0 and 2 show the second bank, pages 1 and 3 the first. */
	public class Ascii16XMapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return ramEnabled && addr >= 0x8000 && addr < 0xC000;
		}
		/**
		 * Pages 0 and 2 follow frame 1 and pages 1 and 3 follow frame 0, so $0000 mirrors $8000
		 * and $C000 mirrors $4000.
		 */
		public int getBank(int addr) {
			switch (addr >> 14) {
			case 0: return frame1ROMPageNumber;
			case 1: return frame0ROMPageNumber;
			case 2: return frame1ROMPageNumber;
			case 3: return frame0ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 14) {
			case 0: return (frame1ROMPageNumber << 14) | (addr & 0x3FFF);
			case 1: return (frame0ROMPageNumber << 14) | (addr & 0x3FFF);
			case 2: return (frame1ROMPageNumber << 14) | (addr & 0x3FFF);
			case 3: return (frame0ROMPageNumber << 14) | (addr & 0x3FFF);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 14) | (addr & 0x3FFF);
		}
		public void reset() {
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 14) {
			// When enabled, SRAM shows in page 0 as well as page 2, but only page 2 takes writes.
			case 0: if (ramEnabled) return ram [addr & 0x07FF]; else return rom [(frame1ROMPageNumber << 14) | (addr & 0x3FFF)];
			case 1: return rom [(frame0ROMPageNumber << 14) | (addr & 0x3FFF)];
			case 2: if (ramEnabled) return ram [addr & 0x07FF]; else return rom [(frame1ROMPageNumber << 14) | (addr & 0x3FFF)];
			case 3: return rom [(frame0ROMPageNumber << 14) | (addr & 0x3FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			if (ramEnabled && (addr >> 14) == 2) {
				if (ram[addr & 0x07FF] != value) {
					ramChanged = true;
				}
				ram[addr & 0x07FF] = value;
			}

			// Address bits 11-13 pick the register, so the $2000 and $3000 registers repeat every
			// 16kB.
			switch (addr & 0x3800) {
			case 0x2000:
				// Example: writing $34 at $6500 gives bank ($0500 | $34) = $534 before the 16kB
				// mask.
				frame0ROMPageNumber = ((addr & 0x0f00) | value) & (MASK_BANK >> 1);
				break;
			case 0x3000:
				frame1ROMPageNumber = ((addr & 0x0f00) | value) & (MASK_BANK >> 1);

				if (ramEnabled && value != 0x10) {
					// leaving SRAM: save it, at most once every 5 seconds
					long newMillis = System.currentTimeMillis();
					if (newMillis - lastWriteMillis >= 5000) {
						writeRAMtoFile();
						lastWriteMillis = newMillis;
					}
				}

				// Every write to this register sets the SRAM flag, whatever bank it selects.
				ramEnabled = (value == 0x10);
				if (ramEnabled) {
					enableShutdownHook();
				}
				if (ramEnabled && ram.length < 0x800) {
					int[] smallerRAM = ram;
					ram = new int[0x0800];
					Arrays.fill(ram, 255);
					System.arraycopy(smallerRAM, 0, ram, 0, smallerRAM.length);
					if (smallerRAM.length > 0) {
						System.out.println(
								smallerRAM.length + " bytes of RAM copied.");
					}
				}
				break;
			}
		}
	}

	/**
	 * $4000-$5FFF is fixed to the first 8kB, and only exact writes to $6000, $8000 and $A000
	 * switch the other three frames.
	 */
	public class Konami8Mapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			switch (addr >> 13) {
				case 2: return 0;
				case 3: return frame1ROMPageNumber;
				case 4: return frame2ROMPageNumber;
				case 5: return frame3ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 13) {
				// Fixed page: $4123 maps to $0123.
				case 2: return addr - (1 << 14);
				case 3: return (frame1ROMPageNumber << 13) | (addr & 0x1FFF);
				case 4: return (frame2ROMPageNumber << 13) | (addr & 0x1FFF);
				case 5: return (frame3ROMPageNumber << 13) | (addr & 0x1FFF);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 13) | (addr & 0x1FFF);
		}
		/**
		 * Frame 0 is left as it was, since the fixed page does not use it.
		 */
		public void reset() {
			frame1ROMPageNumber = 0x00;
			frame2ROMPageNumber = 0x00;
			frame3ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 13) {
			case 2: return rom [addr - (1 << 14)];
			case 3: return rom [(frame1ROMPageNumber << 13) | (addr & 0x1FFF)];
			case 4: return rom [(frame2ROMPageNumber << 13) | (addr & 0x1FFF)];
			case 5: return rom [(frame3ROMPageNumber << 13) | (addr & 0x1FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			switch (addr) {
			case 0x6000:
				frame1ROMPageNumber = value & MASK_BANK;
				break;
			case 0x8000:
				frame2ROMPageNumber = value & MASK_BANK;
				break;
			case 0xA000:
				frame3ROMPageNumber = value & MASK_BANK;
				break;
			}
		}
	}

	/**
	 * $0000-$3FFF is fixed to the start of the image, and $4000-$BFFF ORs pageNumber << 13 with
	 * the distance from $4000.
	 */
	public class Total128mapper implements Mapper {
		/**
		 * Window position in 8kB units.
		 */
		private int pageNumber;
		public boolean isROMaddress(int addr) {
			return addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			switch (addr >> 14) {
			case 0: return 0;
			case 1: // fall through
			case 2: return pageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch (addr >> 14) {
			case 0: return (addr & 0x3FFF);
			case 1: // fall through
			// Example: pageNumber 4 maps $4000 to $8000 and $9000 to $8000 | $5000 = $D000.
			case 2: return (pageNumber << 13) | (addr - 0x4000);
			}
			return addr;
		}
		public int mapAddress(int addr, int romPage) {
			switch (addr >> 14) {
			case 0: return (addr & 0x3FFF);
			case 1: // fall through
			case 2: return (romPage << 13) | (addr - 0x4000);
			}
			return addr;
		}
		public void reset() {
			frame0ROMPageNumber = 0x00;
			pageNumber = 0x00;
			// Frames 1 and 2 are derived as pageNumber/2 and the bank after it; reads use
			// pageNumber alone.
			frame1ROMPageNumber = (pageNumber / 2) & MASK_BANK;
			frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
		}
		public int readByte(int addr) {
			switch (addr >> 14) {
			case 0: return rom [addr];
			case 1: // fall through
			case 2: return rom [(pageNumber << 13) | (addr - 0x4000)];
			}
			// Addresses from $C000 up read 0 here.
			return 0;
		}
		public void processWrite(int addr, int value) {
			// Only address bits 13-15 matter: any write in $2000-$3FFF sets the window from value
			// ^ $1F, and any in $6000-$7FFF from value; $1B written at $2000 gives page 4.
			switch (addr & 0xE000) {
			case 0x2000:
				pageNumber = value ^ 0x1F;
				frame1ROMPageNumber = (pageNumber / 2) & MASK_BANK;
				frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
				break;
			case 0x6000:
				pageNumber = value;
				frame1ROMPageNumber = (pageNumber / 2) & MASK_BANK;
				frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
				break;
			}
		}
	}

	/**
	 * $4000-$7FFF is fixed to image offset $5C000, and any write there selects the 16kB bank shown
	 * at $8000-$BFFF.
	 */
	public class RtypeMapper implements Mapper {
		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			switch (addr >> 14) {
			// The fixed page as a 16kB bank: $17 * $4000 = $5C000.
			case 1: return 0x17;
			case 2: return frame2ROMPageNumber;
			default: return 0x00;
			}
		}
		public int mapAddress(int addr) {
			switch (addr >> 14) {
			case 1: return 0x5C000 | (addr & 0x3fff);
			case 2: return frame2ROMPageNumber * 0x4000 | (addr & 0x3fff);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			switch (addr >> 14) {
			case 1: return 0x5C000 | (addr & 0x3fff);
			case 2: return romPage * 0x4000 | (addr & 0x3fff);
			}
			return 0;
		}
		public void reset() {
			frame2ROMPageNumber = 0x00;
		}
		public int readByte(int addr) {
			switch (addr >> 14) {
			case 1: return rom[0x5C000 | (addr&0x3fff)];
			case 2: return rom[frame2ROMPageNumber * 0x4000 | (addr&0x3fff)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			if (addr >> 14 == 1) {
				// With bit 4 set, bit 3 is cleared: $1F gives $1F & $17 = $17, while $0A keeps all
				// its bits.
				frame2ROMPageNumber = (value & (0x1f ^ ((value&0x10) >> 1)));
			}
		}
	}


	/**
	 * 8kB frames switched by registers in the $5000, $7000, $9000 and $B000 blocks, whose bank
	 * numbers add a base, plus control registers at $7FFD-$7FFF that read back while regen is set.
	 */
	public class YamanootoMapper implements Mapper {
		private boolean sccEnabled;
		/**
		 * regen allows writes to $7FFD and $7FFE and makes $7FFC-$7FFF read back; wren is only
		 * reported and read back.
		 */
		private boolean regen;
		private boolean wren;
		/**
		 * Bank base: each bank is ((offset << 2) | suboff) + value.
		 */
		private int offset;
		private int suboff;
		/**
		 * k4 blocks the SCC: setting it clears sccEnabled and stops $9000 and $BFFE writes from
		 * enabling it.
		 */
		private boolean k4;
		/**
		 * romdis makes every read except $7FFC-$7FFF return $FF.
		 */
		private boolean romdis;
		private boolean echo;
		private boolean mdis;

		public boolean isROMaddress(int addr) {
			return addr >= 0x4000 && addr < 0xC000;
		}
		public boolean isSRAMaddress(int addr) {
			return false;
		}
		public int getBank(int addr) {
			switch(addr >> 13) {
				case 2: return frame0ROMPageNumber;
				case 3: return frame1ROMPageNumber;
				case 4: return frame2ROMPageNumber;
				case 5: return frame3ROMPageNumber;
			}
			return 0;
		}
		public int mapAddress(int addr) {
			switch(addr >> 13) {
				case 2: return (frame0ROMPageNumber << 13) | (addr & 0x1FFF);
				case 3: return (frame1ROMPageNumber << 13) | (addr & 0x1FFF);
				case 4: return (frame2ROMPageNumber << 13) | (addr & 0x1FFF);
				case 5: return (frame3ROMPageNumber << 13) | (addr & 0x1FFF);
			}
			return 0;
		}
		public int mapAddress(int addr, int romPage) {
			return (romPage << 13) | (addr & 0x1FFF);
		}
		public void reset() {
			// The order matters: $7FFD and $7FFE take effect only while regen is still set, and
			// the $7FFF write then clears regen. If regen was already off, the mode bits and
			// offset keep their values.
			processWrite(0x7FFD, 0);
			processWrite(0x7FFE, 0);
			processWrite(0x7FFF, 0);
			frame0ROMPageNumber = 0x00;
			frame1ROMPageNumber = 0x01;
			frame2ROMPageNumber = 0x02;
			frame3ROMPageNumber = 0x03;
		}
		public int readByte(int addr) {
			if(romdis && (addr < 0x7ffc || addr >= 0x8000)) { return 0xff; }
			switch(addr >> 13) {
				case 2: return rom[(frame0ROMPageNumber << 13) | (addr & 0x1FFF)];
				// With regen set, $7FFC-$7FFF return the registers instead of ROM.
				case 3: if(regen) switch(addr) {
					case 0x7FFC: return 255;
					// suboff goes to bits 4-5 and k4, romdis, echo and mdis to bits 3 down to 0,
					// the same layout that $7FFD takes on write.
					case 0x7FFD: return
						(suboff << 4) |
						(k4     ? 8 : 0) |
						(romdis ? 4 : 0) |
						(echo   ? 2 : 0) |
						(mdis   ? 1 : 0);
					case 0x7FFE: return offset;
					case 0x7FFF: return (wren ? 16 : 0) | (regen ? 1 : 0);
				}
				return rom[(frame1ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 4: if(sccEnabled && addr >= 0x9800)
						return scc == null ? 255 : scc.readByte(addr, 0);
						return rom[(frame2ROMPageNumber << 13) | (addr & 0x1FFF)];
				case 5: if(sccEnabled && addr >= 0xB800)
					return scc == null ? 255 : scc.readByte(addr, 0);
					return rom[(frame3ROMPageNumber << 13) | (addr & 0x1FFF)];
			}
			return 255;
		}
		public void processWrite(int addr, int value) {
			// Every write except to $BFFE and $BFFF goes to an attached SCC, whether or not
			// sccEnabled is set.
			if (scc != null && (addr | 1) != 0xBFFF) {
				scc.writeByte(addr, value, 0);
			}
			// Without k4, bit 5 written to $BFFE or $BFFF sets sccEnabled and sets the SCC plus
			// mode to that bit; a clear bit does not turn sccEnabled off.
			if(!k4 && addr >= 0xBFFE && addr < 0xC000) {
				if((value & 32) != 0) { sccEnabled = true; }
				if (scc != null) {
					scc.setSccPlusMode((value & 32) != 0);
				}
			}
			switch(addr & 0xF800) {
				// Example: offset 1, suboff 2 and value 3 give ((1 << 2) | 2) + 3 = 9, which is
				// then masked.
				case 0x5000: frame0ROMPageNumber = ((offset << 2) | suboff) + value; frame0ROMPageNumber &= MASK_BANK; break;
				case 0x7000: frame1ROMPageNumber = ((offset << 2) | suboff) + value; frame1ROMPageNumber &= MASK_BANK; break;
				// The $7800 block holds only the control registers, matched by exact address.
				case 0x7800: switch(addr) {
					case 0x7FFD: if(regen) {
						mdis    = (value &      1) != 0;
						echo    = (value &      2) != 0;
						romdis  = (value &      4) != 0;
						k4      = (value &      8) != 0;
						suboff  = (value >>   4) &  3;
						if(k4) { sccEnabled = false; }
					}
					break;
					case 0x7FFE: if(regen) {
						offset  =  value;
					}
					break;
					case 0x7FFF: {
						regen   = (value & 0x01 ) != 0;
						wren    = (value & 0x10 ) != 0;
						if(wren) { System.out.println("Yamanooto: wren enabled"); }
					}
				} break;
				case 0x9000: frame2ROMPageNumber = ((offset << 2) | suboff) + value; frame2ROMPageNumber &= MASK_BANK;
					// Without k4, a value with all low 6 bits set enables the SCC and any other
					// value disables it.
					if(!k4) sccEnabled = (value & 63) == 63;
					break;
				case 0xB000: frame3ROMPageNumber = ((offset << 2) | suboff) + value; frame3ROMPageNumber &= MASK_BANK; break;
			}
		}
    }
}
