/*
 * Emulates a Master System or Game Gear flash cartridge with SD card access, answering CPU reads
 * in readByte and CPU writes in processWrite. Reads in each 16 KB frame come from the flashed game
 * image, from 32 KB of cartridge RAM, or from the menu ROM loaded from romPath, depending on the
 * bank configuration registers and the current page numbers. Writing three key bytes in order to
 * KEY_REG unlocks the bank registers and the I/O ports. SPI port writes assemble SD commands that
 * handleSPIcommand answers from a FAT1632 card image holding the game, RECENT and SAVE. The flash
 * image, the RAM and changed save files are written back to disk on reset and shutdown.
 */
package components.cartridge;

import filesystem.FAT1632;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import patching.IPS;

import util.io.IOUtilities;

/**
 * The Master Everdrive mapper.
 */
public class MasterEverdrive extends SMSCartridge {
	// registers
	private static final int CFG_REG = 0xFFF8;
	/**
	 * Each write here advances or resets ramRegsMagicSequence; at 3 the I/O ports and bank
	 * registers are live, and the next write locks them again.
	 */
	private static final int KEY_REG = 0xFFF9;
	/**
	 * Per-frame bank configuration: the ROM bit routes the frame to flashedROM, the NROM bit
	 * routes it to ram, and the RAM bit then picks the upper 16 KB of ram. 0xFFFC is also the SEGA
	 * RAM control address and is used as that while the registers are locked.
	 */
	private static final int BANK_CFG0_REG = 0xFFFA;
	private static final int BANK_CFG1_REG = 0xFFFB;
	private static final int BANK_CFG2_REG = 0xFFFC;

	// I/O registers

	private static final int SPI_PORT = 0x7F00;
	/**
	 * These addresses are treated as ports by readByte only while unlocked and only for a nonzero
	 * device; otherwise they read as plain memory.
	 */
	private static final int STATE_PORT = 0x7F01;
	private static final int FIFO_PORT = 0x7F02;
	private static final int FIRM_VERSION = 0x7F03;

	/**
	 * Bit positions within regBankCFG0..2, tested by the isBankN* predicates.
	 */
	private static final int _BCFG_ROM_BANK = 1;
	private static final int _BCFG_RAM_BANK = 2;
	private static final int _BCFG_RAM_NROM = 3;

	/**
	 * Bit positions within regCFG; isCDMmap, isROMwriteEnableOff and isSmsMode test them.
	 */
	private static final int _CFG_ROM_REGS_ON = 0;
	private static final int _CFG_SPI_SS = 1;
	private static final int _CFG_SPI_FULL_SPEED = 2;
	private static final int _CFG_CDM_MAP = 3;
	private static final int _CFG_AUTO_BUSY = 4;
	private static final int _CFG_ROM_WE_OFF = 5;
	private static final int _CFG_SMS_MODE = 6;

	/**
	 * Bit positions composed by readStatePort.
	 */
	private static final int _ST_SPI_BUSY = 7;
	private static final int _ST_ROM_BUSY = 6;
	private static final int _ST_FIFO_RD_BUSY = 5;
	private static final int _ST_FIFO_WR_BUSY = 4;
	private static final int _ST_DEV_GG = 3;

	/**
	 * Written through CFG_REG on every write to it, whether or not the registers are unlocked.
	 */
	private int regCFG;
	private int regBankCFG0;
	private int regBankCFG1;
	private int regBankCFG2;

	// special sequence that enables writing and reading the registers
	private int ramRegsMagicSequence;

	// special sequence to erase slot 2
	private int rom2eraseMagicSequence;
	/**
	 * Set by the 0x20 command in the flash command sequence; while true, frame-2 writes land in
	 * flashedROM.
	 */
	private boolean rom2writeEnabled;
	/**
	 * Counts stored frame-2 writes so the 0x90 exit command is recognised only at a multiple of
	 * 512 writes.
	 */
	private int writeCounter;
	/**
	 * Makes the first erase clear the entire flash image; reset does not clear it.
	 */
	private boolean romErased;

	/**
	 * font holds 8 bytes per glyph row-by-row and is served at 0xBC00 and above when frame 2 is
	 * page 0; about holds 256 bytes served when frame 2 is page 3.
	 */
	private int[] font;
	private int[] about;

	/**
	 * spiCounter counts down the bytes of a command frame: command byte, four argument bytes, CRC
	 * byte, then handling.
	 */
	private int spiCmd;
	private int spiArg;
	private int spiCrc;
	private int spiCounter;
	/**
	 * Response bytes with spiResponseCounter as read cursor; an empty or exhausted array reads as
	 * 0xFF.
	 */
	private int [] spiResponse = new int[0];
	private int spiResponseCounter;
	/**
	 * Byte offset of the block being streamed by CMD18, or -1 when no multi-block read runs.
	 */
	private int spiContinuousRead;
	/**
	 * Next card byte offset for an SD write, or -1 when no write is in progress.
	 */
	private int spiWriteAddress;
	private boolean spiSingleBlockWrite;
	/**
	 * Countdown per written block: 515 awaits the token, 514 down to 3 are the 512 data bytes, 2
	 * and 1 are CRC, 0 sends the data response.
	 */
	private int spiBytesToWrite;

	/**
	 * rom is the menu ROM from romPath; the game image lives in flashedROM.
	 */
	private int[] rom;
	private int[] flashedROM = new int[0];
	private int[] ram;
	/**
	 * Set from bit 4 of a SEGA-mode write to 0xFFFC; blocks writes to the RAM page in frame 2.
	 */
	private boolean ramWriteProtect;
	private boolean ramEnabled;

	/**
	 * Dirty flags so writeROMtoFile and writeRAMtoFile only touch disk after a real change.
	 */
	private boolean romChanged;
	private boolean ramChanged;

	/**
	 * Full paths of save files whose card copy has been written through SD writes.
	 */
	private HashSet<String> ramFileChanged = new HashSet<>();

	/**
	 * Limits page numbers from mapper writes to 0..63, that is up to 1 MB of ROM.
	 */
	private final int MASK_BANK = 0x3F;

	/**
	 * Page numbers for the three 16 KB frames; page n starts at byte n << 14 of flashedROM.
	 */
	private int frame2ROMPageNumber;
	private int frame1ROMPageNumber;
	private int frame0ROMPageNumber;
	private int ramPageNumber;

	private boolean debug;

	private final boolean noSdCard;
	private final boolean deviceGG;
	
	/**
	 * Status bits and FIFO value reported by readStatePort and readFifoPort.
	 */
	private boolean spiBusy;
	private boolean fifoRdBusy;
	private boolean fifoWrBusy;
	private int fifoPort;
	private boolean romBusy;
	private int firmVersion = 0x3A;

	/**
	 * The first element is skipped when the card is built; the rest fill RECENT and SAVE.
	 */
	private final Iterable<File> selectableFiles;
	/**
	 * Supplies the value of reads from a ROM frame that lies past the end of flashedROM.
	 */
	private final Random random = new Random();

	private final FAT1632 sdCard = new FAT1632();
	/**
	 * Set by CMD18; once set, a later CMD17 no longer switches the card to FAT16.
	 */
	private boolean fat32;

	public MasterEverdrive(String romPath, String fontPath, String fullFileName, Iterable<File> selectableFiles, IPS ips, boolean noSdCard, boolean deviceGG) throws IOException {
		super(fullFileName,ips);
		this.noSdCard = noSdCard;
		this.deviceGG = deviceGG;
		// The superclass constructor read the RAM before deviceGG was set, so from the Master System's file.
		if (deviceGG && !readRAMfromFile())
			this.ram = null;
		this.selectableFiles = selectableFiles;

		// The card root holds the current game, which is a directory of its entries when the path
		// contains ".zip".
		sdCard.addFile(createFile(fullFileName));
		ArrayList<FAT1632.File> recentFiles = new ArrayList<>();
		ArrayList<FAT1632.File> saveFiles = new ArrayList<>();
		// Running card total, started with the game size and used for the 5 MB limit.
		int fileSize = super.rom.length;
		boolean skipFirstElement = true;
		// ramFilename is the inherited save path of the current game; its save is placed in SAVE.
		if (new File(ramFilename).exists()) {
			FAT1632.File file = createRAMfile(ramFilename);
			saveFiles.add(file);
			fileSize += file.getSize();
		}
		for (java.io.File selectableFile : selectableFiles) {
			if (skipFirstElement) {
				skipFirstElement = false;
				continue;
			}

			if (!selectableFile.exists())
				continue;

			FAT1632.File selectedFile = createFile(selectableFile.getAbsolutePath());
			// Example: with 4.5 MB used, a 600 KB file is skipped, but later smaller files may
			// still fit.
			if ((fileSize + selectedFile.getSize()) >= 5 * 1024 * 1024) // keep the total size of the card below 5 MB
				continue;

			// This local shadows the inherited ramFilename, so the constructor's own save path is
			// untouched.
			String ramFilename = makeRamFilename(selectableFile.getAbsolutePath());
			if (new java.io.File(ramFilename).exists()) {
				FAT1632.File saveFile = createRAMfile(ramFilename);
				saveFiles.add(saveFile);
				fileSize += saveFile.getSize();
			}

			recentFiles.add(selectedFile);
			fileSize += selectedFile.getSize();
		}

		// Empty directories are left off the card.
		if (!recentFiles.isEmpty())
			sdCard.addFile(createDirectory("RECENT", recentFiles.toArray(new FAT1632.File[recentFiles.size()])));
		if (!saveFiles.isEmpty())
			sdCard.addFile(createDirectory("SAVE", saveFiles.toArray(new FAT1632.File[saveFiles.size()])));

		// Loads the flash image before this.rom is replaced; on failure it copies super.rom, the
		// game, so a first run starts with the game flashed.
		readROMfromFile();

		// The menu ROM must be at least 32 KB, since header bytes up to 0x7FFF are written below.
		byte [] data = IOUtilities.toByteArray(new FileInputStream(romPath));
		this.rom = new int[data.length];
		for (int i = 0; i < data.length; i++)
			this.rom[i] = data[i] & 0xFF;

		// The about page is 256 bytes, with text at offsets 16, 32 and 64 and zeros elsewhere.
		this.about = new int[256];
		for (int i = 0; i < "11.05.2013".length(); i++)
			this.about[16 + i] = "11.05.2013".charAt(i);
		for (int i = 0; i < "Jane Roe".length(); i++)
			this.about[32 + i] = "Jane Roe".charAt(i);
		for (int i = 0; i < "https://emulator.example".length(); i++)
			this.about[64 + i] = "https://emulator.example".charAt(i);

		// Writes header text at 0x7FF0 and a checksum over 0x0000–0x7FEF stored little-endian; a
		// sum of 0x12345 stores 0x45 at 0x7FFA and 0x23 at 0x7FFB.
		final String headerForGDK = "TMR SEGA  ";
		for (int i = 0; i < headerForGDK.length(); i++)
			rom[0x7FF0 + i] = headerForGDK.charAt(i);
		int checksum = 0;
		for (int i = 0; i < 0x7FF0; i++)
			checksum += rom[i];
		rom[0x7FFA] = checksum & 0xFF; // checksum low byte
		rom[0x7FFB] = (checksum >> 8) & 0xFF; // checksum high byte
		for (int i = 0x7FFC; i < 0x8000; i++)
			rom[i] = 0; // product code, version, region and size
		rom[0x7FFF] = 0x4C; // region and ROM size

		if (fontPath != null) {
			byte [] data2 = IOUtilities.toByteArray(new FileInputStream(fontPath));
			this.font = new int[data2.length];
			for (int i = 0; i < data2.length; i++)
				this.font[i] = data2[i] & 0xFF;
		} else {
			// Renders 128 glyphs of 8×8 pixels when no font file is given, one byte per row.
			this.font = new int[8 * 128];
			int offset = 0;
			BufferedImage charImage = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = charImage.createGraphics();
			g2.setFont(g2.getFont().deriveFont(9f));
			for (int i = 0x0; i < 0x80; i++) {
				final char c;
				// Codes from 'a' upwards are folded with & 0x5F, so i = 0x41 gives 0x61 and
				// renders 'A'.
				if ((0x20 + i) >= 'a')
					c = (char) ((0x20 + i) & 0x5F);
				else
					c = (char) (0x20 + i);
				final String s = Character.toString(c);
				Composite oldComposite = g2.getComposite();
				// Clears to transparent so the previous glyph's pixels do not remain in the image.
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, charImage.getWidth(), charImage.getHeight());
				g2.setComposite(oldComposite);
				// Centres the glyph horizontally with its baseline at row 7.
				g2.drawString(s, (8 - (float) g2.getFontMetrics().getStringBounds(s, g2).getWidth()) / 2f, 7f);
				for (int v = 0 ; v < 8; v++) {
					int byteVal = 0;
					for (int h = 0; h < 8; h++) {
						byteVal <<= 1;
						// A negative ARGB value means alpha of at least 0x80, so the pixel is set;
						// the leftmost pixel ends in bit 7.
						if (charImage.getRGB(h, v) < 0)
							byteVal |= 1;
					}
					this.font[offset++] = byteVal;
				}
			}
			g2.dispose();
		}

		// Without a RAM file, 32 KB of zeroed RAM is used.
		if (this.ram == null)
			this.ram = new int [32 * 1024];

		enableShutdownHook();
	}

	/**
	 * Opens everything up to and including ".zip" as an archive and turns all its entries into a
	 * directory named after the archive. For "/games/pack.zip/x.sms" it opens "/games/pack.zip"
	 * and names the directory "pack". Other paths become one read-only file.
	 */
	private FAT1632.File createFile(String fullFileName) throws IOException {
		String lowercaseName = fullFileName.toLowerCase();
		final int zipIndex = lowercaseName.indexOf(".zip");
		final int nameStart = fullFileName.lastIndexOf(File.separatorChar, Math.min(fullFileName.length() - 1, zipIndex)) + 1;
		if (zipIndex >= 0) {
			return sdCard.new AbstractDirectory() {
				private final FAT1632.File[] files;
				{
					// Every entry is read into memory before the archive is closed, so the
					// returned files do not depend on the ZipFile.
					final ZipFile zipFile = new ZipFile(fullFileName.substring(0, zipIndex + 4));
					final Enumeration<? extends ZipEntry> entries = zipFile.entries();
					final Map<String, List<FAT1632.File>> directories = new HashMap<>();
					final List<FAT1632.File> rootFiles = new ArrayList<>();

					while (entries.hasMoreElements()) {
						final ZipEntry entry = entries.nextElement();
						if (entry.isDirectory())
							continue;

						// Entries are grouped by their full parent path, giving one flat directory
						// per distinct parent such as "a/b"; directory entries themselves are
						// skipped.
						final java.io.File file = new java.io.File(entry.getName());
						if (file.getParent() != null) {
							List<FAT1632.File> files = directories.get(file.getParent());
							if (files == null) {
								files = new ArrayList<>();
								directories.put(file.getParent(), files);
							}
							files.add(createFile(file.getName(), zipFile.getInputStream(entry)));
						} else {
							rootFiles.add(createFile(entry.getName(), zipFile.getInputStream(entry)));
						}
					}
					zipFile.close();

					for (Map.Entry<String, List<FAT1632.File>> pair : directories.entrySet())
						rootFiles.add(createDirectory(pair.getKey(), pair.getValue().toArray(new FAT1632.File[pair.getValue().size()])));

					files = rootFiles.toArray(new FAT1632.File[rootFiles.size()]);
				}

				@Override
				public String getName() {
					return fullFileName.substring(nameStart, zipIndex);
				}

				@Override
				public FAT1632.File[] listFiles() {
					return files;
				}
			};
		} else {
			return createFile(new java.io.File(fullFileName).getName(), new FileInputStream(fullFileName));
		}
	}

	/**
	 * Reads the stream fully into unsigned ints; reads past the end give 0xFF and writes are
	 * ignored.
	 */
	private FAT1632.File createFile(String filename, InputStream inputStream) throws IOException {
		return sdCard.new AbstractFile() {
			private final int[] bytes;
			{
				final byte[] data = IOUtilities.toByteArray(inputStream);
				this.bytes = new int[data.length];
				for (int i = 0; i < bytes.length; i++)
					this.bytes[i] = data[i] & 0xFF;
			}

			@Override
			public String getName() {
				return filename;
			}

			@Override
			public int getSize() {
				return bytes.length;
			}

			@Override
			public int readByte(int offset) {
				return (offset < bytes.length) ? bytes[offset] : 0xFF;
			}

			@Override
			public void writeByte(int offset, int value) {
				// read only
			}
		};
	}

	/**
	 * Exposes a save file on the card with .sav renamed to .srm. If the file cannot be read, the
	 * contents stay 32 KB of zeros. Offsets must be below getSize.
	 */
	private FAT1632.File createRAMfile(String fullFileName) {
		final int nameStart = fullFileName.lastIndexOf(File.separatorChar) + 1;
		return sdCard.new AbstractFile() {
			private final String name;
			private final int[] bytes;

			{
				this.name = fullFileName.substring(nameStart).replace(".sav", ".srm");
				int[] tempBytes = new int[32 * 1024];
				try {
					byte[] data = IOUtilities.toByteArray(new FileInputStream(fullFileName));
					tempBytes = new int[data.length];
					for (int i = 0; (i < tempBytes.length) && (i < data.length); i++)
						tempBytes[i] = data[i] & 0xFF;
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.bytes = tempBytes;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public int getSize() {
				return bytes.length;
			}

			@Override
			public int readByte(int offset) {
				return bytes[offset];
			}

			@Override
			public void writeByte(int offset, int value) {
				bytes[offset] = value;
				// Records the path so shutdown writes this save back to disk.
				ramFileChanged.add(fullFileName);
			}
		};
	}
	
	private FAT1632.File createDirectory(String name, FAT1632.File[] children) {
		FAT1632.AbstractDirectory fileSystemDirectory = sdCard.new AbstractDirectory() {
			@Override
			public String getName() {
				return name;
			}
		};
		for (FAT1632.File file : children)
			fileSystemDirectory.addFile(file);
		return fileSystemDirectory;
	}

	@Override
	public String getMapperName() {
		// Any frame in ROM or RAM-overlay mode reports the ED names, chosen by the Codemasters
		// bit.
		if (isBank0rom() || isBank1rom() || isBank2rom() || isBank0nrom() || isBank1nrom() || isBank2nrom())
			return isCDMmap() ? "ED Codemasters" : "ED SEGA";
		else
			return "Everdrive";
	}

	@Override
	public boolean hasSRAM() {
		return (ram != null) && (ram.length > 0);
	}

	@Override
	public int[] getSRAM() {
		return ram;
	}

	@Override
	public void reset() {
		// Flushes the flash image and RAM before the mapping state is cleared. regCFG, the frame
		// pages and the flash command state survive.
		writeROMtoFile();
		writeRAMtoFile();
		this.ramEnabled = false;
		this.ramWriteProtect = false;
		this.ramPageNumber = 0;
		this.regBankCFG0 = 0;
		this.regBankCFG1 = 0;
		this.regBankCFG2 = 0;
		this.ramRegsMagicSequence = 0;
		this.spiResponse = new int[0];
		this.spiContinuousRead = -1;
		this.spiWriteAddress = -1;
		this.fat32 = false;

		if (sdCard != null)
			sdCard.setFAT16(false);
	}

	@Override
	public int readByte(int address, int device) {
		// Port reads take priority over every mapping below once the registers are unlocked.
		if (this.ramRegsMagicSequence >= 3 && device != 0) {
			switch (address) {
				case SPI_PORT : return readSPIport();
				case STATE_PORT : return readStatePort();
				case FIFO_PORT : return readFifoPort();
                case FIRM_VERSION : return readFirmVersion();
			}
		}

		if (address < 0x4000) {
			if (isBank0rom()) {
				// In SEGA mode only the first 1 KB follows the frame-0 page. With page 2, address
				// 0x0100 reads 0x8100 but 0x1000 reads 0x1000. Codemasters mode pages the whole
				// frame.
				if ((address < 0x0400) || isCDMmap())
					if (((this.frame0ROMPageNumber << 14) | address) < this.flashedROM.length)
						return this.flashedROM[(this.frame0ROMPageNumber << 14) | address];
					else
						return this.random.nextInt(0x100);
				else
					return this.flashedROM[address];
			} else if (isBank0nrom()) {
				// The RAM bit selects the upper 16 KB of ram for the overlay.
				if (isBank0ram())
					return this.ram[0x4000 | address];
				else
					return this.ram[address];
			}
		} else if (address < 0x8000) {
			if (isBank1rom()) {
				if (((this.frame1ROMPageNumber << 14) | (address & 0x3FFF)) < this.flashedROM.length) 
					return this.flashedROM[(this.frame1ROMPageNumber << 14) | (address & 0x3FFF)];
				else
					return this.random.nextInt(0x100);
			} else if (isBank1nrom()) {
				if (isBank1ram())
					return this.ram[0x4000 | (address & 0x3FFF)];
				else
					return this.ram[address & 0x3FFF];
			}
		} else if (address < 0xC000) {
			if (isBank2rom()) {
				// An enabled RAM page overrides the frame-2 ROM; page 1 reads ram 0x4000–0x7FFF.
				if (this.ramEnabled) {
					return this.ram[this.ramPageNumber * 0x4000 | (address & 0x3FFF)];
				} else {
					if (((this.frame2ROMPageNumber << 14) | (address & 0x3FFF)) < this.flashedROM.length)
						return this.flashedROM[(this.frame2ROMPageNumber << 14) | (address & 0x3FFF)];
					else
						return this.random.nextInt(0x100);
				}
			} else if (isBank2nrom()) {
				if (isBank2ram())
					return this.ram[0x4000 | (address & 0x3FFF)];
				else
					return this.ram[address & 0x3FFF];
			}
		}
		// Reached only when no bank mode answered. Example: with page 0, 0xBC41 reads font[0x41],
		// row 1 of glyph 8.
		if (address >= 0xBC00) {
			if (this.frame2ROMPageNumber == 0)
				return this.font[address & 0x03FF];
			else if (this.frame2ROMPageNumber == 3)
				return this.about[address & 0xFF];
		}

		// Otherwise the menu ROM answers, with 0xFF past its end.
		if (this.ramRegsMagicSequence < 3) { // registers not unlocked yet
			return (address < this.rom.length) ? this.rom[address] : 0x000000FF;
		} else if (address < this.rom.length) {
			return this.rom[address];
		} else {
			if (debug) System.out.println("Read from: " + Integer.toHexString(address));
			return 0x000000FF;
		}
	}

	/**
	 * A written 0xFF clocks the response cursor forward. When a CMD18 read has used its block, the
	 * next 512 bytes are loaded with the cursor at 1, past the R1 slot. The same byte is then
	 * handled as write data or as command input.
	 */
	private void writeSPIport(int data) {
		if (data == 0xFF) {
			if (spiResponseCounter < spiResponse.length)
				spiResponseCounter++;
			else if (spiContinuousRead >= 0) {
				spiContinuousRead += 512;
				spiResponse = readDataBlock(0, spiContinuousRead, 512);
				spiResponseCounter = 1;
			}
		}
		if (spiWriteAddress >= 0) {
			// The post-decrement means each case sees the value from before this byte; see
			// spiBytesToWrite for the phases.
			switch (spiBytesToWrite--) {
			case 2:
			case 1:
				break;
			case 0:
				spiResponse = createDataResponse(2);
				spiResponseCounter = 0;
				if (spiSingleBlockWrite) {
					spiWriteAddress = -1;
				} else {
					// The countdown is already -1 here, so it is reset for the next block of a
					// multi-block write.
					spiBytesToWrite = 515;
				}
				break;
			case 515:
				if ((data & 0xFC) != 0xFC)
					System.out.println("WARNING: Invalid data token received.");
				// Token low bits: 1 (0xFD) ends the write and 3 (0xFF) is idle filler that keeps
				// waiting for the token; 0xFE and 0xFC start data.
				switch (data & 0x03) {
				case 1:
					spiWriteAddress = -1;
					spiResponse = createDataResponse(2);
					return;
				case 3:
					spiBytesToWrite++;
					break;
				}
				break;
			default:
				writeFAT(spiWriteAddress++, data);
				break;
			}
		} else {
			if (debug) {
				if ((data != 0xFF) || (spiCounter > 0))
					System.out.println("writeSPI: " + Integer.toHexString(data));
			}
			// The four argument bytes arrive while spiCounter is 5 down to 2 and are shifted in
			// big-endian.
			if (spiCounter > 1) {
				spiArg <<= 8;
				spiArg |= data;
			}
			// The byte at counter 0 is the CRC; the command runs on the second byte after it, so
			// the host clocks two filler bytes before reading. A byte of the form 01xxxxxx that
			// reaches the last test starts a new frame.
			if (--spiCounter <= 0) {
				if (spiCounter == -2) {
					handleSPIcommand();
					spiArg = 0;
				} else if (spiCounter == 0) {
					spiCrc = data;
				} else if ((data & 0xC0) == 0x40) {
					spiCmd = data & 0x3F;
					spiArg = 0;
					spiCounter = 5;
				}
			}
		}
	}

	/**
	 * Builds the response for the assembled command and rewinds the read cursor. The argument is
	 * used directly as a byte offset into the card. With noSdCard, every command gets an empty
	 * response, which reads as 0xFF.
	 */
	private void handleSPIcommand() {
		if (debug) System.out.println("HANDLING SPI CMD" + spiCmd + " with ARG " + Integer.toHexString(spiArg));
		if (noSdCard) {
			this.spiResponse = new int[0];
		} else {
			switch (spiCmd) {
				// CMD0 answers 0x01 only when the CRC byte was 0x95 and 0x08 otherwise.
				case 0: spiResponse = createResponseR1((spiCrc == 0x95) ? 0x01 : 0x08); break;
				case 8: spiResponse = createResponseR7(0x01); break;
				case 12: spiContinuousRead = -1; spiResponse = createResponseR1(0x01); break;
				case 17:
					spiContinuousRead = -1;
					// A single-block read switches the card to FAT16 unless a CMD18 has already
					// been seen.
					if (!fat32)
						sdCard.setFAT16(true);
					spiResponse = readDataBlock(0x00, spiArg, 512);
					break;
				case 18: fat32 = true; spiContinuousRead = spiArg; spiResponse = readDataBlock(0x00, spiContinuousRead, 512); break;
				case 24:
					spiWriteAddress = spiArg;
					spiResponse = createResponseR1(0x00);
					spiBytesToWrite = 515;
					spiSingleBlockWrite = true;
					break;
				case 25:
					spiWriteAddress = spiArg;
					spiResponse = createResponseR1(0x00);
					spiBytesToWrite = 515;
					spiSingleBlockWrite = false;
					break;
				case 55: spiResponse = createResponseR1(0x01); break;
				case 58: spiResponse = createResponseR3(0x00); break;
				default: this.spiResponse = createResponseR1(0x00); break;
			}
		}
		this.spiResponseCounter = 0;
	}

	/**
	 * Each create* response begins with the R1 byte followed by its fixed bytes.
	 */
	private static int[] createResponseR1(final int r1data) {
		return new int[]{r1data};
	}

	private static int[] createResponseR3(final int r1data) {
		return new int[]{r1data, 0x80, 0xFF, 0x80, 0x00};
	}

	private static int[] createResponseR7(final int r1data) {
		return new int[]{r1data, 0x00, 0x00, 0x01, 0xAA};
	}

	/**
	 * For status 2 this gives 0xE0 | 0x04 | 0x01 = 0xE5, followed by 0xFF.
	 */
	private static int[] createDataResponse(final int status) {
		return new int[]{0xE0 | ((status & 0x07) << 1) | 0x01, 0xFF};
	}

	/**
	 * Layout: token slot, 0xFE, blockSize card bytes, then two CRC bytes left at 0.
	 */
	private int[] readDataBlock(int token, int base, int blockSize) {
		int[] result = new int[2 + blockSize + 2];
		result[0] = token;
		result[1] = 0xFE;
		for (int i = 0; i < blockSize; i++) {
			result[2 + i] = readFAT(base + i);
		}
		return result;
	}

	private void writeFAT(int offset, int data) {
		sdCard.writeByte(offset, data);
	}

	private int readFAT(int offset) {
		return sdCard.readByte(offset);
	}

	/**
	 * Reading does not advance the cursor; only a written 0xFF does, in writeSPIport.
	 */
	private int readSPIport() {
		int result = (spiResponseCounter < spiResponse.length) ? spiResponse[spiResponseCounter] : 0xFF;
		if (debug) {
			if (result > 0)
				System.out.println("readSPI: " + Integer.toHexString(result));
		}
		return result;
	}

	private boolean isSPIbusy() {
		return this.spiBusy;
	}

	private boolean isROMbusy() {
		return this.romBusy;
	}

	private boolean isFifoRdBusy() {
		return this.fifoRdBusy;
	}

	private boolean isFifoWrBusy() {
		return this.fifoWrBusy;
	}

	private boolean isDeviceGG() {
		return this.deviceGG;
	}

	/**
	 * Example: on a Game Gear with no busy flags this returns 1 << 3 = 0x08.
	 */
	private int readStatePort() {
		int value = 0;
		if (isSPIbusy())
			value |= 1 << _ST_SPI_BUSY;
		if (isROMbusy())
			value |= 1 << _ST_ROM_BUSY;
		if (isFifoRdBusy())
			value |= 1 << _ST_FIFO_RD_BUSY;
		if (isFifoWrBusy())
			value |= 1 << _ST_FIFO_WR_BUSY;
		if (isDeviceGG())
			value |= 1 << _ST_DEV_GG;
		return value;
	}

	private int readFifoPort() {
		return this.fifoPort;
	}
		
    private int readFirmVersion() {
        return this.firmVersion;
    }

	private boolean isCDMmap() {
		return (this.regCFG & (1 << _CFG_CDM_MAP)) != 0;
	}

	private boolean isROMregsOn() {
		return (this.regCFG & (1 << _CFG_ROM_REGS_ON)) != 0;
	}

	private boolean isROMwriteEnableOff() {
		return (this.regCFG & (1 << _CFG_ROM_WE_OFF)) != 0;
	}

	@Override
	public boolean isSmsMode() {
		return (this.regCFG & (1 << _CFG_SMS_MODE)) != 0;
	}

	/**
	 * The nine bank predicates below test one bit of one bank register each.
	 */
	private boolean isBank0rom() {
		return (this.regBankCFG0 & (1 << _BCFG_ROM_BANK)) != 0;
	}

	private boolean isBank1rom() {
		return (this.regBankCFG1 & (1 << _BCFG_ROM_BANK)) != 0;
	}

	private boolean isBank2rom() {
		return (this.regBankCFG2 & (1 << _BCFG_ROM_BANK)) != 0;
	}

	private boolean isBank0ram() {
		return (this.regBankCFG0 & (1 << _BCFG_RAM_BANK)) != 0;
	}

	private boolean isBank1ram() {
		return (this.regBankCFG1 & (1 << _BCFG_RAM_BANK)) != 0;
	}

	private boolean isBank2ram() {
		return (this.regBankCFG2 & (1 << _BCFG_RAM_BANK)) != 0;
	}

	private boolean isBank0nrom() {
		return (this.regBankCFG0 & (1 << _BCFG_RAM_NROM)) != 0;
	}

	private boolean isBank1nrom() {
		return (this.regBankCFG1 & (1 << _BCFG_RAM_NROM)) != 0;
	}

	private boolean isBank2nrom() {
		return (this.regBankCFG2 & (1 << _BCFG_RAM_NROM)) != 0;
	}

	/**
	 * Handles, in order: the special registers, which return early; frame-2 flash commands unless
	 * ROM_WE_OFF; RAM overlay writes; the RAM page in frame 2; then mapper paging.
	 */
	@Override
	public void processWrite(int address, int data, int device) {
		switch (address) {
		// SPI writes are taken whether or not the registers are unlocked.
		case SPI_PORT:
			writeSPIport(data);
			return;
		case CFG_REG:
			this.regCFG = data;
			if (debug) {
				System.out.print("CFG:");
				if (isROMregsOn())
					System.out.print(" ROM_REGS_ON");
				if ((data & ( 1 << _CFG_SPI_SS)) != 0)
					System.out.print(" SPI_SLAVE_SELECT");
				if ((data & ( 1 << _CFG_SPI_FULL_SPEED)) != 0)
					System.out.print(" SPI_FULL_SPEED");
				if (isCDMmap())
					System.out.print(" CDM_MAP");
				if ((data & ( 1 << _CFG_AUTO_BUSY)) != 0)
					System.out.print(" AUTO_BUSY");
				if ((data & ( 1 << _CFG_ROM_WE_OFF)) != 0)
					System.out.print(" ROM_WE_OFF");
				if (isSmsMode())
					System.out.print(" SMS_MODE");
				System.out.println();
			}
			if (isCDMmap())
				System.out.println("Codemasters mapper enabled");
			return;
		case BANK_CFG0_REG:
			if (this.ramRegsMagicSequence < 3) // registers locked: handle as an ordinary write
				break;
			this.regBankCFG0 = data;
			if (debug) {
				System.out.print("BANK_CFG0_REG:");
				if (isBank0rom())
					System.out.print(" ROM");
				if (isBank0ram())
					System.out.print(" RAM");
				if (isBank0nrom())
					System.out.print(" NROM");
				System.out.println();
			}
			return;
		case BANK_CFG1_REG:
			if (this.ramRegsMagicSequence < 3) // registers locked: handle as an ordinary write
				break;
			this.regBankCFG1 = data;
			if (debug) {
				System.out.print("BANK_CFG1_REG:");
				if (isBank1rom())
					System.out.print(" ROM");
				if (isBank1ram())
					System.out.print(" RAM");
				if (isBank1nrom())
					System.out.print(" NROM");
				System.out.println();
			}
			return;
		case BANK_CFG2_REG:
			if (this.ramRegsMagicSequence < 3) // registers locked: handle as an ordinary write
				break;
			this.regBankCFG2 = data;
			if (debug) {
				System.out.print("BANK_CFG2_REG:");
				if (isBank2rom())
					System.out.print(" ROM");
				if (isBank2ram())
					System.out.print(" RAM");
				if (isBank2nrom())
					System.out.print(" NROM");
				System.out.println();
			}
			return;
		case KEY_REG:
			switch (this.ramRegsMagicSequence) {
			case 0:
				if (data == 0x52)
					this.ramRegsMagicSequence++;
				else {
					if (debug) System.out.println("Magic sequence for RAM_REGS_ON interrupted at " + this.ramRegsMagicSequence + " with " + Integer.toHexString(data));
					this.ramRegsMagicSequence = 0;
				}
				break;
			case 1:
				if (data == 0x45)
					this.ramRegsMagicSequence++;
				else {
					if (debug) System.out.println("Magic sequence for RAM_REGS_ON interrupted at " + this.ramRegsMagicSequence + " with " + Integer.toHexString(data));
					this.ramRegsMagicSequence = 0;
				}
				break;
			case 2:
				if (data == 0x4E) {
					this.ramRegsMagicSequence++;
					if (debug) System.out.println("RAM_REGS_ON (magic sequence)");
				} else {
					if (debug) System.out.println("Magic sequence for RAM_REGS_ON interrupted at " + this.ramRegsMagicSequence + " with " + Integer.toHexString(data));
					this.ramRegsMagicSequence = 0;
				}
				break;
			case 3:
				this.ramRegsMagicSequence = 0; // any write while enabled resets the sequence
				break;
			}
			// Leaving the unlocked state, or staying locked, cancels any SPI response, continuous
			// read and pending write.
			if (this.ramRegsMagicSequence <= 0) { // just deactivated or already inactive
				this.spiResponse = new int[0];
				this.spiContinuousRead = -1;
				this.spiWriteAddress = -1;
			}
			return;
		}

		if (!isROMwriteEnableOff()) {
			// Only writes to 0x8000–0xBFFF, frame 2, are flash writes; the offsets below are
			// relative to that frame.
			switch (address >> 14) {
				case 2:
					if (this.rom2writeEnabled) {
						if (((this.frame2ROMPageNumber << 14 ) | (address & 0x3FFF)) < this.flashedROM.length) { // writes beyond the flashed ROM are ignored
							// writeCounter advances on every in-range write while writing is
							// enabled.
							if (((writeCounter++ & 0x01FF) == 0) && (address == 0x8000) && (data == 0x90)) { // 0x90 written to 0x8000 at a 512-write boundary leaves write mode
								this.rom2writeEnabled = false;
							} else {
								if (this.flashedROM[(this.frame2ROMPageNumber << 14 ) | (address & 0x3FFF)] != data)
									romChanged = true;
								if (debug) System.out.println("Writing " + String.format("%02X", data) + " to " + Integer.toHexString(address) + " of flash rom");
								this.flashedROM[(this.frame2ROMPageNumber << 14) | (address & 0x3FFF)] = data;
							}
						}
					}
					// Command sequence: 0xAA at 0x0AAA, 0x55 at 0x0555, 0x80 at 0x0AAA, 0xAA at
					// 0x0AAA, 0x55 at 0x0555, 0x30 at 0x0000, 0x30 at 0x2000. After 0xAA and 0x55,
					// a 0x20 at 0x0AAA enables writing instead.
					switch (address & 0x3FFF) {
						case 0x0000:
							if ((this.rom2eraseMagicSequence == 5) && (data == 0x30))
								this.rom2eraseMagicSequence++;
							else {
								if (debug && (this.rom2eraseMagicSequence > 0)) System.out.println("Magic sequence for erase of slot 2 interrupted at " + this.rom2eraseMagicSequence + " with " + Integer.toHexString(data));
								this.rom2eraseMagicSequence = 0; 
							}
							break;
						case 0x0555:
							if ((data == 0x55) && ((this.rom2eraseMagicSequence == 1) || (this.rom2eraseMagicSequence == 4)))
								this.rom2eraseMagicSequence++;
							else {
								if (debug && (this.rom2eraseMagicSequence > 0)) System.out.println("Magic sequence for erase of slot 2 interrupted at " + this.rom2eraseMagicSequence + " with " + Integer.toHexString(data));
								this.rom2eraseMagicSequence = 0; 
							}
							break;
						case 0x0AAA:
							if (((data == 0xAA) && ((this.rom2eraseMagicSequence == 0) || (this.rom2eraseMagicSequence == 3))) || ((data == 0x80) && (this.rom2eraseMagicSequence == 2))) {
								this.rom2eraseMagicSequence++;
								break;
							} else if ((data == 0x20) && (this.rom2eraseMagicSequence == 2)) {
								this.rom2writeEnabled = true;
								writeCounter = 0;
							} else {
								if (debug && (this.rom2eraseMagicSequence > 0)) System.out.println("Magic sequence for erase of slot 2 interrupted at " + this.rom2eraseMagicSequence + " with " + Integer.toHexString(data));
							}
							// A stray 0xAA at 0x0AAA restarts the sequence at step 1, not 0.
							if (data == 0xAA)
								this.rom2eraseMagicSequence = 1;
							else
								this.rom2eraseMagicSequence = 0; 
							break;
						case 0x2000:
							if ((this.rom2eraseMagicSequence == 6) && (data == 0x30)) {
								// The step drops back to 5, so each further pair of 0x30 writes to
								// 0x0000 and 0x2000 erases again.
								this.rom2eraseMagicSequence--;
								if (debug) System.out.println("Erasing bank " + this.frame2ROMPageNumber);
								if (!romErased) {
									Arrays.fill(flashedROM, 0);
									romChanged = true;
									romErased = true;
								}
								// Pages beyond the image are not cleared; example: page 3 clears
								// bytes 0xC000–0xFFFF.
								if (this.frame2ROMPageNumber < (this.flashedROM.length / 0x4000))
									Arrays.fill(this.flashedROM, (this.frame2ROMPageNumber << 14), (this.frame2ROMPageNumber + 1) << 14, 0);
							} else {
								if (debug && (this.rom2eraseMagicSequence > 0)) System.out.println("Magic sequence for erase of slot 2 interrupted at " + this.rom2eraseMagicSequence + " with " + Integer.toHexString(data));
								this.rom2eraseMagicSequence = 0;
							}
							break;
					}
					break;
			}
		}

		// The RAM-overlay frames take writes with the same offsets readByte uses.
		if (address < 0x4000) {
			if (isBank0nrom()) {
				if (isBank0ram()) {
					if (this.ram[0x4000 | address] != data)
						ramChanged = true;
					this.ram[0x4000 | address] = data;
				} else {
					if (this.ram[address] != data)
						ramChanged = true;
					this.ram[address] = data;
				}
			}
		} else if (address < 0x8000) {
			if (isBank1nrom()) {
				if (isBank1ram()) {
					if (this.ram[0x4000 | (address & 0x3FFF)] != data)
						ramChanged = true;
					this.ram[0x4000 | (address & 0x3FFF)] = data;
				} else {
					if (this.ram[address & 0x3FFF] != data)
						ramChanged = true;
					this.ram[address & 0x3FFF] = data;
				}
			}
		} else if (address < 0xC000) {
			if (isBank2nrom()) {
				if (isBank2ram()) {
					if (this.ram[0x4000 | (address & 0x3FFF)] != data)
						ramChanged = true;
					this.ram[0x4000 | (address & 0x3FFF)] = data;
				} else {
					if (this.ram[address & 0x3FFF] != data)
						ramChanged = true;
					this.ram[address & 0x3FFF] = data;
				}
			}
		}

		// Writes go to the enabled RAM page unless write-protected, even when frame 2 is also an
		// overlay.
		if (this.ramEnabled && !this.ramWriteProtect && (address >= 0x8000) && (address < 0xC000)) {
			if (this.ram[this.ramPageNumber * 0x4000 | (address & 0x3FFF)] != data)
				ramChanged = true;
			this.ram[this.ramPageNumber * 0x4000 | (address & 0x3FFF)] = data;
		}

		if (isCDMmap()) {
			// Only 0x0000, 0x4000 and 0x8000 select pages in Codemasters mode; writing 0x45 to
			// 0x8000 selects page 5.
			if ((address <= 0x8000) && ((address & 0x3FFF) == 0))
				switch (address) {
				case 0x0000:
					this.frame0ROMPageNumber = data & MASK_BANK;
					break;
				case 0x4000:
					if (this.frame1ROMPageNumber == data)
						return;
					if ((data & 0x80) != 0)
						System.out.println("Map external RAM to upper 8k of frame 2");
					this.frame1ROMPageNumber = data & MASK_BANK;
					break;
				case 0x8000:
					if (this.frame2ROMPageNumber == (data & 0x3F))
						return;
					this.frame2ROMPageNumber = data & MASK_BANK;
					break;
				}
		} else {
			// Unlocked writes to 0xFFFA–0xFFFC have already returned, so only locked writes to
			// 0xFFFC and 0xFFFD–0xFFFF reach here.
			if (address >= 0xFFFC) {
				switch (address & 3) {
				case 0:
					// Disabling RAM flushes it to disk, at most once per 5 s, using the inherited
					// lastWriteMillis.
					if (this.ramEnabled && ((data & 0x8) == 0)) { // going to be disabled
						final long now = System.currentTimeMillis();
						if ((now - lastWriteMillis) >= 5000L) {
							writeRAMtoFile();
							lastWriteMillis = now;
						}
					}
					this.ramWriteProtect = (data & 0x10) != 0;
					this.ramEnabled = (data & 0x8) != 0;
					if (ramEnabled)
						enableShutdownHook();
					// Bit 2 picks the RAM page; 0x0C enables page 1, which is ram 0x4000–0x7FFF.
					this.ramPageNumber = (data & 4) >> 2;
					// Bits outside 0x8C are printed, including write-protect, so 0x18 is printed.
					if ((data & ~0x8C) != 0)
						System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));
					break;
				case 1:
					this.frame0ROMPageNumber = data & MASK_BANK;
					break;
				case 2:
					this.frame1ROMPageNumber = data & MASK_BANK;
					break;
				case 3:
					this.frame2ROMPageNumber = data & MASK_BANK;
					break;
				default:
					System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));
					break;
				}
			}
		}
	}

	@Override
	public boolean isROMaddress(int address) {
		if (address < 0x4000) {
			return isBank0rom();
		} else if (address < 0x8000) {
			return isBank1rom();
		} else if (address < 0xC000) {
			return isBank2rom() && !this.ramEnabled;
		} else
			return false;
	}

	@Override
	public int mapAddress(int address) {
		if (address < 0x4000) {
			if (isBank0rom())
				return (address < 0x0400) || isCDMmap() ? ((this.frame0ROMPageNumber << 14) | address) : address;
		} else if (address < 0x8000) {
			if (isBank1rom()) {
				return (this.frame1ROMPageNumber << 14) | (address & 0x3FFF);
			}
		} else if (address < 0xC000) {
			if (isBank2rom()) {
				return this.ramEnabled ? (this.ramPageNumber * 0x4000 | (address & 0x3FFF)) : ((this.frame2ROMPageNumber << 14) | (address & 0x3FFF));
			}
		}
		return -2;
	}

	@Override
	public void setBank0(int page) {
		this.frame0ROMPageNumber = page;
	}

	@Override
	public void setBank1(int page) {
		this.frame1ROMPageNumber = page;
	}

	@Override
	public void setBank2(int page) {
		this.frame2ROMPageNumber = page;
	}

	@Override
	public int getBank0() {
		return this.frame0ROMPageNumber;
	}

	@Override
	public int getBank1() {
		return this.frame1ROMPageNumber;
	}

	@Override
	public int getBank2() {
		return this.frame2ROMPageNumber;
	}

	@Override
	public void shutdown() {
		writeRAMtoFile();
		writeROMtoFile();
		FAT1632.File saveDirectory = sdCard.findFile("SAVE");
		if (saveDirectory == null)
			return;
		for (FAT1632.File file : saveDirectory.listFiles()) {
			String name = file.getName();
			for (java.io.File selectableFile : selectableFiles) {
				// The save name must equal the card name of a selectable file's save path, built
				// as in createRAMfile. That file's save path is then written. Without a match it
				// is written under its bare name.
				String savePath = makeRamFilename(selectableFile.getAbsolutePath());
				if (savePath.substring(savePath.lastIndexOf(File.separatorChar) + 1).replace(".sav", ".srm").equals(file.getName())) {
					name = savePath;
					break;
				}
			}
			writeSavedRAMtoFile(name, file);
		}
	}

	private void writeSavedRAMtoFile(String filename, FAT1632.File file) {
		// Only card files whose path is in ramFileChanged are written; the recorded path is the
		// full one given to createRAMfile.
		if ((file instanceof FAT1632.AbstractFile) && !ramFileChanged.contains(filename))
			return;

		// Copies the card bytes out one by one; each file is written at its own size, which may
		// differ from 32 KB.
		int[] ram = new int[file.getSize()];
		for (int i = 0; i < ram.length; i++)
			ram[i] = file.readByte(i);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filename);
			byte[] bytes = new byte[ram.length];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) ram[i];
			fos.write(bytes);
			fos.close();
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		ramFileChanged.remove(filename);
	}

	@Override
	protected boolean readRAMfromFile() {
		try {
			byte[] data = IOUtilities.toByteArray(new FileInputStream(this.deviceGG ? "EverdriveRAM.gg" : "EverdriveRAM.sms"));
			this.ram = new int[32 * 1024];
			for (int i = 0; (i < this.ram.length) && (i < data.length); i++)
				ram[i] = data[i] & 0xFF;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void writeRAMtoFile() {
		// ramChanged is cleared only after a successful write, so a failed write is retried on the
		// next flush.
		if (!ramChanged)
			return;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(this.deviceGG ? "EverdriveRAM.gg" : "EverdriveRAM.sms");
			byte[] bytes = new byte[ram.length];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) this.ram[i];
			fos.write(bytes);
			fos.close();
			ramChanged = false;
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the patch to the original ROM only; the flashed ROM is left unchanged.
	 * @param patch the patch to be applied
	 * @return always false
	 */
	@Override
	public boolean applyPatch(IPS patch, boolean revert) {
		// flashedROM is untouched, so only menu reads see the patch.
		super.applyPatch(patch,revert);
		return false;
	}

	private boolean readROMfromFile() {
		// The image only grows to fit the file; a file shorter than the image overwrites its start
		// only.
		try {
			byte[] data = IOUtilities.toByteArray(new FileInputStream(this.deviceGG ? "EverdriveROM.gg" : "EverdriveROM.sms"));
			if (data.length > flashedROM.length)
				flashedROM = new int[data.length];
			for (int i = 0; (i < flashedROM.length) && (i < data.length); i++)
				flashedROM[i] = data[i] & 0xFF;
			return true;
		} catch (IOException e) {
			if (!(e instanceof FileNotFoundException))
				e.printStackTrace();
			flashedROM = new int[super.rom.length];
			System.arraycopy(super.rom, 0, flashedROM, 0, super.rom.length);
			return false;
		}
	}

	private void writeROMtoFile() {
		// romChanged is cleared even when the write fails.
		if (!romChanged)
			return;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(this.deviceGG ? "EverdriveROM.gg" : "EverdriveROM.sms");
			byte[] bytes = new byte[flashedROM.length];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) this.flashedROM[i];
			fos.write(bytes);
			fos.close();
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
		romChanged = false;
	}
}
