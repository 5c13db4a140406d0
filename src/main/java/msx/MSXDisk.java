package msx;

import components.cartridge.MSXCartridge;

import filesystem.FAT;
import filesystem.FATUtilities;
import filesystem.MemoryFAT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import system.MSX;

import util.io.IOUtilities;

/**
 * A 720 KB MSX disk image with a FAT12 file system. Its bytes are the cartridge's ROM, and the
 * disk BIOS calls that MSX traps are answered from them. Writes change the image in memory and
 * are saved to the image file.
 */
public class MSXDisk extends MSXCartridge {

	/**
	 * The size of a physical sector of an MSX disk.
	 */
	private static final int SECTOR_SIZE = 512;

	private final File file;
	private final FAT fat;
	/**
	 * Set while the disk has not been checked since it was inserted.
	 */
	private boolean diskChanged = true;
	/**
	 * Set by the first write after a save and cleared only by a successful save, so it stays set
	 * after a failed save.
	 */
	private boolean imageChanged;

	/**
	 * Loads a disk image.
	 * @param file the image
	 * @throws IOException if the image can't be read
	 */
	public MSXDisk(File file) throws IOException {
		// readImage is static because it must run before the superclass constructor, which needs
		// the bytes.
		super(readImage(file));
		this.file = file;
		// The FAT reads the same rom array that writeFilesystem changes.
		fat = new MemoryFAT(12, rom);
	}

	/**
	 * Uses the bytes of a disk image, which has no file to save changes to.
	 * @param image the bytes of the image
	 */
	public MSXDisk(int[] image) {
		super(image);
		this.file = null;
		fat = new MemoryFAT(12, rom);
	}

	/**
	 * Widens each signed byte to 0-255, the range that writeFilesystem also keeps.
	 */
	private static int[] readImage(File file) throws IOException {
		final byte[] data = IOUtilities.toByteArray(new FileInputStream(file));
		final int[] image = new int[data.length];
		for (int i = 0; i < data.length; i++)
			image[i] = data[i] & 0xFF;
		return image;
	}

	/**
	 * Returns the folder of the image, where MSX2 system ROMs may be kept beside it.
	 * @return the folder, or null for an image without a file
	 */
	public File getMSX2parent() {
		return file != null ? file.getAbsoluteFile().getParentFile() : null;
	}

	/**
	 * Returns the bytes per logical sector from the boot sector, or those of a physical sector for
	 * an image that isn't formatted.
	 * @return the number of bytes
	 */
	public int getBytesPerLogicalSector() {
		try {
			final int bytesPerLogicalSector = fat.getBytesPerLogicalSector();
			// An unformatted boot sector holds 0 here; 512 is returned then, and also when the
			// boot sector can't be read.
			return bytesPerLogicalSector > 0 ? bytesPerLogicalSector : SECTOR_SIZE;
		}
		catch (IOException e) {
			return SECTOR_SIZE;
		}
	}

	/**
	 * Reads a byte of the image.
	 * @param address the offset into the image
	 * @return the byte
	 */
	public int readFilesystem(int address) {
		// The address is an offset into the image, not a CPU address. Entries are already 0-255,
		// so no mask is needed.
		return rom[address];
	}

	/**
	 * Writes a byte of the image. The image is saved when the disk is ejected, when the system
	 * resets and when the program ends.
	 * @param address the offset into the image
	 * @param value the byte
	 */
	public void writeFilesystem(int address, int value) {
		rom[address] = value & 0xFF;
		// Only the first change after a save enables the shutdown hook, not every write.
		if (!imageChanged) {
			imageChanged = true;
			enableShutdownHook();
		}
	}

	/**
	 * Answers the disk BIOS call DSKCHG.
	 * @param drive the drive (A register)
	 * @param b the B register
	 * @param c the media descriptor (C register)
	 * @param hl the address of the drive parameter block (HL register)
	 * @param dot the cycles since the start of the current CPU run
	 * @return -1 if the disk has changed since the last call, else 1 (unchanged)
	 */
	public int handleDSKCHG(int drive, int b, int c, int hl, int dot) {
		// Only the first call on this object sees a change; nothing here sets diskChanged again.
		if (diskChanged) {
			diskChanged = false;
			return -1;
		}
		return 1;
	}

	/**
	 * Answers the disk BIOS call GETDPB: writes the drive parameter block of this disk to the
	 * MSX's memory from HL+1 on, as the boot sector describes the disk.
	 * @param msx the system whose memory receives the block
	 * @param drive the drive (A register)
	 * @param b the first byte of the FAT (B register)
	 * @param c the media descriptor (C register)
	 * @param hl the address of the drive parameter block (HL register)
	 * @param dot the cycles since the start of the current CPU run
	 * @throws IOException if the boot sector can't be read
	 */
	public void handleGETDBP(MSX msx, int drive, int b, int c, int hl, int dot) throws IOException {
		final int bytesPerSector = fat.getBytesPerLogicalSector();
		final int sectorsPerCluster = fat.getLogicalSectorsPerCluster();
		final int firstDataSector = FATUtilities.getLogicalSectorOfDataArea(fat);
		// A 720K disk with 1440 sectors, data from sector 14 and 2 sectors per cluster has 713
		// clusters. The block stores 714, the highest cluster number, since clusters are numbered
		// from 2.
		final int clusters = (fat.getTotalLogicalSectors() - firstDataSector) / sectorsPerCluster;
		// With 512-byte sectors and 32-byte entries, the mask is 15 and its shift is 4.
		final int dirMask = bytesPerSector / FAT.SIZE_DIRECTORY_ENTRY - 1;
		// Word values go low byte first. For 2 sectors per cluster, the mask is 1 and the shift is
		// bitCount(1)+1 = 2. Root entry counts over 255 are capped to one byte.
		final int[] dpb = {
			fat.getMediaDescriptor(),
			bytesPerSector & 0xFF, bytesPerSector >> 8,
			dirMask, Integer.bitCount(dirMask),
			sectorsPerCluster - 1, Integer.bitCount(sectorsPerCluster - 1) + 1,
			fat.getNumberOfReservedLogicalSectors() & 0xFF, fat.getNumberOfReservedLogicalSectors() >> 8,
			fat.getNumberOfFileAllocationTables(),
			Math.min(0xFF, fat.getMaxNumberOfRootDirectories()),
			firstDataSector & 0xFF, firstDataSector >> 8,
			(clusters + 1) & 0xFF, (clusters + 1) >> 8,
			fat.getLogicalSectorsPerFileAllocationTable(),
			FATUtilities.getLogicalSectorOfRootDirectory(fat) & 0xFF, FATUtilities.getLogicalSectorOfRootDirectory(fat) >> 8
		};
		// The block starts at HL+1; the byte at HL isn't written.
		for (int i = 0; i < dpb.length; i++)
			msx.pokeByte(hl + 1 + i, dpb[i]);
	}

	/**
	 * A disk is read as its image.
	 */
	@Override
	public int readByte(int address, int dot) {
		return readFilesystem(address);
	}

	@Override
	public int getByte(int address) {
		return readFilesystem(address);
	}

	/**
	 * A disk keeps its changes in its image file, so there is no save RAM file to read.
	 */
	@Override
	protected boolean readRAMfromFile() {
		return false;
	}

	/**
	 * Saves the image to its file if it has changed.
	 */
	@Override
	protected void writeRAMtoFile() {
		// An image without a file is never saved; its changes stay in memory only.
		if (!imageChanged || file == null)
			return;
		final byte[] data = new byte[rom.length];
		// The cast keeps the low 8 bits, the inverse of readImage.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) rom[i];
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			imageChanged = false;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
