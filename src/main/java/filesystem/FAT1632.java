package filesystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import util.map.HashMap;

/**
 * Emulates a FAT16/FAT32 file system.
 */
public class FAT1632 extends AbstractFAT {
	
	private final ArrayList<File> allFiles = new ArrayList<File>();
	private final RootDirectory rootDir = new RootDirectory();
	final Map<File, File> parents = new IdentityHashMap<File, File>();
	private final HashMap<MemoryMappedFile> memoryMappedFiles = new HashMap<MemoryMappedFile>();
	private boolean supportVFAT = true;
	/**
	 * This returns the number of bytes in each logical sector, also referred to 
	 * as “blocks”. 
	 * 
	 * When a file system abstraction driver reads from and writes to the file 
	 * system it may do so in units of this size. Additionally a file system 
	 * abstraction driver for FAT12/16/32 must always round up the number of 
	 * bytes read or written to a multiple of this.
	 */
	@Override
	public int getBytesPerLogicalSector() {
		return 512;
	}

	/**
	 * The number of logical sectors per disk cluster allows the choosing of a number which may be better suited to some devices.
	 * (BPB_SecPerClus, offset 0xD, 1 byte)
	 */
	@Override
	public int getLogicalSectorsPerCluster() {
		return 1;
	}

	/**
	 * The size of the reserved area specifies its length or size in logical sectors. Must not be zero.
	 * (BPB_RsvdSecCnt, offset 0xE, 2 bytes)
	 * @return the value read from the BIOS parameter block.
	 */
	@Override
	public int getNumberOfReservedLogicalSectors() {
		return 32;
	}

	/**
	 * The count of file allocation tables. Nominally this value is 2, but there are indications based on field usage in DOS that some  
	 * FAT32 drivers may just expect a count of 1. For maximal compatibility this value may be 2. Must not be zero. 
	 * (BPB_NumFATs, offset 0x10, 1 byte)
	 */
	@Override
	public int getNumberOfFileAllocationTables() {
		return 2;
	}

	/**
	 * A 16-bit count of logical sectors. If this count is zero then the count is instead specified via a 32-bit field. 
	 * (BPB_TotSec16, offset 0x13, 2 bytes)
	 */
	@Override
	public int getTotalLogicalSectors() {
		// FAT entries are 4 bytes here, so the volume has as many sectors as one FAT has entries:
		// 96 * 512 / 4 = 12288.
		return getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector() / 4;
	}

	/**
	 * Defines the media type. This is the value reported to INT 13h, calls AH=08h, AH=15h and AH=16h,  
	 * and is used by some drivers. Allowed values are 0F0h, 0F8h through 0FFh.
	 * 
	 * (BPB_Media, offset 0x15, 1 byte)
	 */
	@Override
	public int getMediaDescriptor() {
		return (int) 0xF8;
	}

	/**
	 * The FAT12/16 count of logical sectors occupied by a single FAT.
	 * (BPB_FATSz16, offset 0x16, 2 bytes)
	 */
	@Override
	public int getLogicalSectorsPerFileAllocationTable() {
		return 96;
	}
	
	/**
	 * The absolute cluster number of the start of the root directory.
	 * (BPB_RootClus, offset 0x2C, 4 bytes)
	 */
	private static int getClusterNumberOfRootDirectoryStart() {
		return 2;
	}
	
	/**
	 * The logical sector number of the FSINFO sector. 
	 * (BPB_FSInfo, offset 0x30, 2 bytes)
	 */
	private static int getLogicalSectorNumberOfFSinformationSector() {
		return 1;
	}
	
	@Override
	protected int getAddressOfFirstFileAllocationTable() {
		return getNumberOfReservedLogicalSectors() * getBytesPerLogicalSector();
	}
	
	@Override
	protected int getAddressOfRootDirectory() {
		return (getNumberOfReservedLogicalSectors() + getNumberOfFileAllocationTables() * getLogicalSectorsPerFileAllocationTable()) * getBytesPerLogicalSector();
	}

	@Override
	protected int getSizeOfRootDirectory() {
		// In FAT16 the root directory is a fixed area before the data area; in FAT32 it is one
		// cluster of the data area.
		if (fat16) {
			return 16 * 1024;
		} else {
			return 512;
		}
	}
	
	private int getAddressOfDataArea() {
		return getAddressOfRootDirectory() + getSizeOfRootDirectory();
	}

	/**
	 * The number of known free clusters in the volume. This is only a hint, and the value could be incorrect. Initialize to 0xFFFFFFFF if no hint. 
	 * (FSI_Free_Count, offset 0x1E8, 4 bytes, FAT32 only)
	 */
	private static int getLastKnownNumberOfFreeDataClusters() {
		return 0xFFFFFFFF;
	}
	
	/**
	 * The number of the most recently known to be allocated data cluster.
	 */
	private static int getNumberOfMostRecentlyKnownToBeAllocatedCluster() {
		return 0xFFFFFFFF;
	}
	
	private boolean fat16;
	
	public void setFAT16(boolean fat16) {
		this.fat16 = fat16;
	}
	
	/**
	 * Adds a file to the FAT table.
	 * @param file
	 */
	public void addFile(File file) {
		addFileToFiles(file, rootDir);
	}
	
	/**
	 * Registers the file and its whole subtree, with each file recorded against its parent. The
	 * parent must be a directory, otherwise an IllegalArgumentException is thrown, after the file
	 * is already recorded.
	 */
	private void addFileToFiles(File file, File parent) {
		allFiles.add(file);
		parents.put(file, parent);
		if (parent instanceof AbstractDirectory) {
			((AbstractDirectory)parent).addFile(file);
			if (file.isDirectory()) {
				for (File subfile : file.listFiles()) {
					addFileToFiles(subfile, file);
				}
			}
		} else {
			throw new IllegalArgumentException("Cannot add files to " + parent);
		}
	}
	
	/**
	 * Finds the file with the specified name. If there isn't a single such file, null is returned.
	 * @param name
	 * @return the first file with that name, or null
	 */
	public File findFile(String name) {
		if (name == null) { return null; }
		for (File file : allFiles) { // May be slow, consider to use a map instead
			if (name.equals(file.getName())) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Returns the 1-based number used in the ~N suffix of the short name, counting earlier files
	 * whose base name also exceeds 8 characters and shares the same prefix; -1 when the name fits
	 * in 8 characters and needs no suffix.
	 */
	private static int indexOfSameShortName(File[] files, File file) {
		int dotIndex = file.getName().lastIndexOf('.');
		String f = dotIndex >= 0 ? file.getName().substring(0, dotIndex).replace(" ", "") : file.getName().replace(" ", "");
		if (f.length() <= 8) { return -1; }
		
		int index = 0;
		for (File candidate : files) {
			dotIndex = candidate.getName().lastIndexOf('.');
			String n = dotIndex >= 0 ? candidate.getName().substring(0, dotIndex).replace(" ", "") : candidate.getName().replace(" ", "");
			// The compared prefix shrinks by one character once the number reaches two digits,
			// matching the space the suffix takes.
			if (n.length() > 8 && n.substring(0, 6 - ((index + 1) / 10)).equalsIgnoreCase(f.substring(0, 6 - ((index + 1) / 10)))) { 
				index++;
			}
			if (candidate == file) {
				break;
			}
		}
			
		return index;
	}
	
	private static char getVFATFilenameCharacter(File file, int index, char fill) {
		return getCharacterAt(file.getName() + '\0', index, fill); // NUL-terminated
	}

	/**
	 * A number >= 0 replaces the tail of the 8-character base with "~" and the digits. For number
	 * 1 the base is 6 characters, '~' at index 6 and '1' at index 7.
	 */
	private static char getFilenameWithoutExtensionCharacter(File file, int index, char fill, int number) { 
		if (number >= 0) {
			int n = index - (6 - (number / 10) + 1);
			if (n == -1) {
				return '~';
			}
			if (n >= 0) {
				if (n <= number / 10) {
					return Integer.toString(number).charAt(n);
				}
				return fill; 
			}
		}
		int lastIndexOfDot = file.getName().lastIndexOf('.');
		if (lastIndexOfDot < 0) {
			return getCharacterAt(file.getName().replace(" ", ""), index, fill);
		}
		return getCharacterAt(file.getName().substring(0, lastIndexOfDot).replace(" ", ""), index, fill);
	}
	
	private static char getFileExtensionCharacter(File file, int index, char fill) {
		int lastIndexOfDot = file.getName().lastIndexOf('.');
		if (lastIndexOfDot < 0) {
			return fill;
		}
		return getCharacterAt(file.getName().substring(lastIndexOfDot + 1), index, fill);
	}
	
	private static char getFileSystemTypeCharacter(int index) {
		return getCharacterAt("FAT32", index, ' ');
	}

	private static char getCharacterAt(String string, int index, char fill) {
		return index >= string.length() ? fill : string.charAt(index); 
	}
	
	/**
	 * The checksum is calculated by algorithm:
	 * 
	 * Checksum = 0;
	 * For (i = 0; i < 11; i++) {
	 *     // NOTE: The operation is an unsigned char rotate right
	 *     Checksum = ((Checksum & 1) ? 0x80 : 0) + (Checksum >> 1) + ShortFileNameIncludingDotAndExtension[i];
	 * }
	 * @param file
	 * @return the checksum of the short file name
	 */
	private static int calcFilenameChecksum(File file) {
		int sum = 0;
		int i;
		File parent = file.getParent();
		int number = parent == null ? -1 : indexOfSameShortName(parent.listFiles(), file);
		for (i = 0; i < 8; i++) {
			// Rotate right of an 8-bit value, then add the next short-name character, as described
			// above.
			sum = ((sum & 1) << 7) + ((sum & 0xFF) >>> 1) + Character.toUpperCase(getFilenameWithoutExtensionCharacter(file, i, ' ', number));
		}
		for (i = 8; i < 11; i++) {
			// Index & 3 maps 8, 9, 10 to extension characters 0, 1, 2.
			sum = ((sum & 1) << 7) + ((sum & 0xFF) >>> 1) + Character.toUpperCase(getFileExtensionCharacter(file, i & 3, ' '));
		}
		return sum & 0xFF;
	}
	
	private static int getByteOfValue(int value, int index) {
		return value >> 8 * index & 0xFF;
	}

	@Override
	protected int getBitsPerFATentry() {
		return fat16 ? 16 : 32; 
	}
	
	@Override
	public int readByte(int address) {
		switch (address) {
			// Single bytes of the multi-byte fields are stored little-endian.
			case 0x00B:	return getByteOfValue(getBytesPerLogicalSector(), (address & 1) ^ 1);
			case 0x00C:	return getByteOfValue(getBytesPerLogicalSector(), (address & 1) ^ 1);
			case 0x00D:	return getLogicalSectorsPerCluster();
			case 0x00E:	return getNumberOfReservedLogicalSectors();
			case 0x011:
			case 0x012:	if (!fat16) { break; }
				return getByteOfValue(getSizeOfRootDirectory() / 32, (address & 1) ^ 1);
			case 0x010:	return getNumberOfFileAllocationTables();
			// FAT16 keeps the sector count in the 16-bit field; FAT32 leaves it zero and uses the
			// 32-bit field at 0x20.
			case 0x013:	if (!fat16) { break; }
			case 0x014:	if (!fat16) { break; }
				return getByteOfValue(getTotalLogicalSectors(), (address & 1) ^ 1);
			case 0x015:	return getMediaDescriptor();
			case 0x016:
			// FAT32 leaves the 16-bit FAT size zero and uses the 32-bit field at 0x24.
			case 0x017:	if (!fat16) { return 0; }
				return getByteOfValue(getLogicalSectorsPerFileAllocationTable(), address & 1);
			case 0x020:
			case 0x021:
			case 0x022:
			case 0x023:	return getByteOfValue(getTotalLogicalSectors(), address & 3);
			case 0x024:
			case 0x025:	return getByteOfValue(getLogicalSectorsPerFileAllocationTable(), address & 1);
			case 0x02C:	return getClusterNumberOfRootDirectoryStart();
			case 0x030:	return getLogicalSectorNumberOfFSinformationSector();
			case 0x052:
			case 0x053:
			case 0x054:
			case 0x055:
			case 0x056:
			case 0x057:
			case 0x058:
			case 0x059:	return getFileSystemTypeCharacter(address - 0x52);
			case 0x1FE:	return 0x55;
			case 0x1FF:	return 0xAA;
			default:	break;
		}
		
		if (!fat16) {
			// FAT32 mode puts the FSINFO sector in sector 1, right after the boot sector.
			switch (address - (0x200)) {
				case 0x000:	return 'R'; // signature
				case 0x001:	return 'R';
				case 0x002:	return 'a';
				case 0x003:	return 'A';
				case 0x1E4:	return 'r'; // signature
				case 0x1E5:	return 'r';
				case 0x1E6:	return 'A';
				case 0x1E7:	return 'a';
				// The index maps 0x1E8..0x1EB to bytes 0..3, little-endian.
				case 0x1E8:	return getByteOfValue(getLastKnownNumberOfFreeDataClusters(), (address & (512 - 1)) - 0x1E8); // FSI_Free_Count
				case 0x1E9:	return getByteOfValue(getLastKnownNumberOfFreeDataClusters(), (address & (512 - 1)) - 0x1E8); 
				case 0x1EA:	return getByteOfValue(getLastKnownNumberOfFreeDataClusters(), (address & (512 - 1)) - 0x1E8); 
				case 0x1EB:	return getByteOfValue(getLastKnownNumberOfFreeDataClusters(), (address & (512 - 1)) - 0x1E8); 
				case 0x1EC:	return getByteOfValue(getNumberOfMostRecentlyKnownToBeAllocatedCluster(), (address & (512 - 1)) - 0x1EC); // FSI_Nxt_Free
				case 0x1ED:	return getByteOfValue(getNumberOfMostRecentlyKnownToBeAllocatedCluster(), (address & (512 - 1)) - 0x1EC); 
				case 0x1EE:	return getByteOfValue(getNumberOfMostRecentlyKnownToBeAllocatedCluster(), (address & (512 - 1)) - 0x1EC); 
				case 0x1EF:	return getByteOfValue(getNumberOfMostRecentlyKnownToBeAllocatedCluster(), (address & (512 - 1)) - 0x1EC); 
				case 0x1FC:	return 0; // reserved
				case 0x1FD:	return 0; // reserved
				case 0x1FE:	return 0x55;
				case 0x1FF:	return 0xAA;
				default:	break;
			}
		}
		
		int index = address - getAddressOfFirstFileAllocationTable();
		if (index < 0) {
			return 0;
		}
		int sizeOfFAT = getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
		// Both FAT copies are served from the same data: offsets into any later copy are folded
		// back onto the first. With 2 FATs of 96 * 512 = 49152 bytes, offset 49153 reads as 1.
		for (int i = getNumberOfFileAllocationTables() - 1; i > 0; i--) {
			if (index >= sizeOfFAT) {
				index -= sizeOfFAT;
			}
		}
		// Offsets past the last FAT copy fall through to the root directory and then to the data
		// area, in that order.
		if (index < sizeOfFAT) {
			return readFAT(index);
		}
		index -= sizeOfFAT;
		int directorySize = getSizeOfRootDirectory();
		if (index < directorySize) {
			return readDirectoryEntry(rootDir, index);
		}
		index -= directorySize;
		return readDataArea(index);
	}

	private int readFAT(int index) {
		int bitsPerFATentry = getBitsPerFATentry();
		
		int fatEntry = index * 8 / bitsPerFATentry;
		
		if (bitsPerFATentry == 12) {
			// TODO: can you even just read one byte from a FAT file, as there are only "half-bytes" of data?
			switch (index % 3) {
				case 0:	return readNextCluster(fatEntry) & 0xFF;
				// In FAT12 three bytes hold two 12-bit entries, so the middle byte mixes the high
				// nibble of one entry with the low nibble of the next.
				case 1:	return (readNextCluster(fatEntry + 1) & 0xF) << 4 | (readNextCluster(fatEntry) & 0xF00) >> 8; 
				default:	return (readNextCluster(fatEntry) & 0xFF0) >> 4 ;
			}
		} else {
			// Each FAT entry covers several image bytes; shift to the byte of the entry this
			// offset falls in. With 32-bit entries, offset 5 is entry 1, shifted right 8 bits.
			int value = readNextCluster(fatEntry); 
			value >>= index * 8 % bitsPerFATentry;
			value &= 0xFF;
			return value;
		}
	}
	
	private int readNextCluster(int cluster) {
		switch (cluster) {
			// Entries 0 and 1 are reserved; entry 0 carries the media byte 0xF8 in its low byte.
			case 0x00000000: return 0x0FFFFFF9;
			case 0x00000001: return 0x0FFFFFFF;
		}
			
		// Data clusters are numbered from 2. In FAT32 mode the root directory occupies the first
		// clusters, so files start after it.
		int currentCluster = 2;
		if (!fat16) {
			currentCluster += getSizeInClusters(rootDir); // TODO: IS THIS CORRECT??!?!??
			if (cluster < currentCluster) {
				return cluster == currentCluster - 1 ? 0x0FFFFFFF : cluster + 1;
			}
		}
		
		// Files are laid out back to back in the order of allFiles, each in consecutive clusters,
		// so the chain is simply the next cluster until the file's last one.
		for (File file : allFiles) {
			int size = getSizeInClusters(file);
			int endCluster = currentCluster + size - 1;
			if (cluster == endCluster) {
				return 0x0FFFFFFF;
			} else if (cluster < endCluster) {
				return cluster + 1;
			} else {
				currentCluster += size;
			}
		}
		// Clusters beyond every file read as free.
		return 0;
	}
	
	private int getSizeOnDisk(File file) {
		return getSizeInClusters(file) * getBytesPerCluster();
	}

	private int getSizeInClusters(File file) {
		// Rounds up to whole clusters, with at least one cluster even for an empty file. A
		// 513-byte file with 512-byte clusters takes 2.
		return (file.getSize() - 1) / getBytesPerCluster() + 1; 
	}

	@Override
	protected int getBytesPerCluster() {
		try {
			// Falls back to 512 bytes when the cluster size cannot be determined.
			return super.getBytesPerCluster();
		} catch (IOException ioException) {
			return 512;
		}
	}
	
	@Override
	public void writeByte(int address, int value) {
		// FAT (linked list of sectors belonging to each file)
		int sizeOfFAT = getLogicalSectorsPerFileAllocationTable() * getBytesPerLogicalSector();
		int index = address;
		if (address >= getAddressOfFirstFileAllocationTable() + sizeOfFAT 
				&& address - (getAddressOfFirstFileAllocationTable() + sizeOfFAT) < sizeOfFAT) {
			index -= sizeOfFAT; // there are two FATs next to each other, adjust for that
		}
		if (index >= getAddressOfFirstFileAllocationTable() && index < getAddressOfFirstFileAllocationTable() + sizeOfFAT) {
			index = index - getAddressOfFirstFileAllocationTable();
			// TODO: allocate more clusters
		}
		
		// Root directory
		if (index >= getAddressOfRootDirectory() && index < getAddressOfRootDirectory() + getSizeOfRootDirectory()) {
			index = index - getAddressOfRootDirectory(); 
			// Skip the entries of the files that were added directly; bytes past them belong to
			// entries written through the image, keyed by their 32-byte slot.
			for (File file : rootDir.listFiles()) {
				if (!(file instanceof MemoryMappedFile)) {
					index -= (file.getName().length() / 13 + 2) * 32;
				}
			}
			if (index < 0) {
				return;
			}
			MemoryMappedFile memoryFile = memoryMappedFiles.get(index / 32);
			MemoryMappedFile possibleParent = null;
			int baseIndex = index / 32;
			// Walk back to the nearest slot that already holds a written entry, since a long file
			// name spans several slots before its short entry.
			while (baseIndex >= 0 && possibleParent == null) {
				possibleParent = memoryMappedFiles.get(baseIndex);
				baseIndex--;
			}
			baseIndex++;
			// The slot belongs to that earlier entry while it lies within its long-name slots.
			if (possibleParent != null && index / 32 - baseIndex <= possibleParent.getDirectoryEntryOffset() / 32) {
				memoryFile = possibleParent;
			}
			if (memoryFile == null) {
				// A new entry starts only at a slot's first byte, and not with 0x00 (end of
				// directory) or '.' (the dot entries).
				if ((index & 0x1F) == 0 && value != 0x00 && value != '.') {
					memoryFile = new MemoryMappedFile();
					memoryMappedFiles.put(index / 32, memoryFile);
					addFile(memoryFile);
					baseIndex = index / 32;
				} else {
					return; // it isn't the start of a directory entry
				}
			} 
			// The entry buffer is addressed relative to the entry's first slot.
			memoryFile.writeEntry((index / 32 - baseIndex) * 32 | (index & 0x1F), value);
		}
		
		// Data area
		index = index - getAddressOfDataArea();
		if (index < 0) {
			return;
		}
		// The data area is walked in the same order as readDataArea and readNextCluster, so writes
		// land in the file the cluster chain points to.
		for (File file : allFiles) {
			if (index < getSizeOnDisk(file)) {
				file.writeByte(index, value);
				// Offsets are made relative to the start of the file's allocation, in the same
				// order readDataArea walks.
				return;
			}
			index -= getSizeOnDisk(file);
		}
	}

	private int readDataArea(int index) {
		for (File file : allFiles) {
			if (index < getSizeOnDisk(file)) {
				return file.readByte(index); 
			}
			index -= getSizeOnDisk(file);
		}
		return 0;
	}
	
	private int getClusterNumber(File file) {
		int index = 2;
		if (file == rootDir) { return index; }
		if (!fat16) {
			index += getSizeInClusters(rootDir);
		}
		for (File f : allFiles) {
			if (f == file) { 
				return index; 
			}
			index += getSizeInClusters(f);
		}
		throw new IllegalArgumentException(file + " is not part of this FAT.");
	}

	int getSizeOfDirectoryEntry(File file) {
		if (supportVFAT) {
			// 13 name characters per long-name entry, plus one more long entry and the short
			// entry. A 20-character name takes (1 + 2) * 32 = 96 bytes.
			return (file.getName().length() / 13 + 2) * 32; // one directory entry for each 13 character part of the filename, then two directory entries for the filename and attributes/cluster number/filesize  
		} else {
			return 32; // one directory entry for the 11 character file name, attributes, cluster number and filesize
		}
	}
	
	private int readDirectoryEntry(File directory, int index) {
		File[] files;
		if (directory == rootDir) {
			files = directory.listFiles();
		} else {
			// Subdirectories start with the "." and ".." entries: byte 0 is '.' in both, byte 1 is
			// '.' only in the second.
			if (index < 64) {	// base .
				if ((index & 0x1F) <= (index / 32)) {
					return '.';
				}
				if ((index & 0x1F) < 11) {
					return 0x20;
				}
				if ((index & 0x1F) == 11) {
					return 0x10; // indicate this is a directory
				}
				if ((index & 0x1E) == 26) { // byte 26 and 27
					if (index / 32 == 0) {
						return getByteOfValue(getClusterNumber(directory), index & 1);
					}
					// A ".." entry points at cluster 0 when the parent is the root directory.
					if (directory.getParent() == rootDir) { // FAT has a special case to let the parent directory be the root directory, even though it normally would have cluster number 0...
						return 0;
					}
					return getByteOfValue(getClusterNumber(directory.getParent()), index & 1);
				}
				return 0; 
			}
			index -= 64; // a directory always starts with two entries (the "." directory and the ".."), the files start after that (but the offsets are still counted relative to the actual start of the directory)
			files = directory.listFiles();
		}
		for (File file : files) {
			// Counts down the long-name entries still before this file's short entry; 0 means the
			// current slot is the short entry.
			int entriesLeft = getSizeOfDirectoryEntry(file) / 32 - 1 - ((index & ~0x1F) >> 5);  
			if (entriesLeft == 0) {
				switch (index & 0x1F) {
					case 0:	case 1:	case 2:	case 3: case 4:	case 5:	case 6:	case 7:
						int number = indexOfSameShortName(files, file);
						return Character.toUpperCase(getFilenameWithoutExtensionCharacter(file, index & (8 - 1), ' ', number));
					case 8:	case 9:	case 10:
						return Character.toUpperCase(getFileExtensionCharacter(file, index & (4 - 1), ' '));
					case  11:	return file.isDirectory() ? 0x10 : 0x20;
					case  12:	return 0; 
					case  13:	return 0; 
					case  14:	return 0; 
					case  15:	return 0; 
					case  16:	return 0; 
					case  17:	return 0; 
					case  18:	return 0; 
					case  19:	return 0; 
					case  20:	return 0; 
					case  21:	return 0; 
					case  22:	return 0; 
					case  23:	return 0; 
					case  24:	return 0; 
					case  25:	return 0; 
					case  26:	case 27:	return getByteOfValue(getClusterNumber(file), index & 1);
					case  28:	case 29:	case 30:	case 31:
						if (file.isDirectory()) {
							return 0x00;
						}
						return getByteOfValue(file.getSize(), index & (4 - 1));
				}
			} else if (supportVFAT && entriesLeft >= 0) {
				switch (index & 0x1F) {
					// The first long-name entry carries the 0x40 "last part" flag; parts are
					// written in reverse order.
					case  0:	return ((index & ~0x1F) == 0 ? 0x40 | entriesLeft : entriesLeft);
					case  1:	case  2:	case  3:
					case  4:	case  5:	case  6:
					case  7:	case  8:	case  9:
					// Name characters are UTF-16 little-endian; unused places are 0xFFFF after the
					// NUL terminator.
					case  10:	return getByteOfValue(getVFATFilenameCharacter(file, 13 * (entriesLeft - 1) + (((index - 1) & (32 - 1)) >> 1), (char) 0xFFFF), ((index - 1) & 1));
					case  11:	return 0xF; // LFN
					case  12:	return 0;
					case  13:	return calcFilenameChecksum(file); // Checksum
					case  14:	case  15:	case  16:
					case  17:	case  18:	case  19:
					case  20:	case  21:	case  22:
					case  23:	case  24:	case  25:
						return getByteOfValue(getVFATFilenameCharacter(file, 13 * (entriesLeft - 1) + (((index & (32 - 1)) >> 1) - 2), (char) 0xFFFF), index & 1);
					case 26:	return 0; // Not normally used, must be zero
					case 27:	return 0;
					case 28:	case 29:	case 30:
					case 31:	return getByteOfValue(getVFATFilenameCharacter(file, 13 * (entriesLeft - 1) + (((index & (32 - 1)) >> 1) - 3), (char) 0xFFFF), index & 1);
				}
			}
			index -= getSizeOfDirectoryEntry(file);
		}
		
		return 0;
	}

	public void writeToFile(java.io.File diskImageFile) throws IOException {
		OutputStream output = new FileOutputStream(diskImageFile);
		writeToStream(output);
		output.close();
	}
	
	@Override
	public void writeToStream(OutputStream output) throws IOException {

		// The image is the total sector count times 512 bytes, read through readByte byte by byte.
		byte[] bytes = new byte[getTotalLogicalSectors() * getBytesPerLogicalSector()];
		
		for (int i = 0; i < bytes.length; i++) {
			// In FAT32 mode the 16-bit FAT size field is written as zero in the image.
			if (fat16 || i != 0x16) { // the 16-bit FAT size field is left zero in FAT32 mode
				bytes[i] = (byte) readByte(i);
			}
		}
		
		output.write(bytes);
		
	}

	private class MemoryMappedFile implements File {

		private final int[] entry = new int[512];
		private int[] bytes;
		private final HashMap<MemoryMappedFile> memoryMappedFiles = new HashMap<MemoryMappedFile>();
		private final ArrayList<File> files = new ArrayList<File>();
		
		@Override
		public String getName() {
			String fileName = "";
			if (entry[11] == 0xF) { // long file name
				int i = 0;
				int partsLeft = entry[0] & 0x3F;
				while (partsLeft > 0) {
					String partName = "";
					int j;
					for (j = 1; j < 11; j += 2) {
						// 0xFFFF marks the unused tail of a long-name part.
						if ((entry[i + j + 1] << 8 | entry[i + j]) == 0xFFFF) { // unused part of the filename
							break;
						}
						partName += (char) (entry[i + j + 1] << 8 | entry[i + j]);
					}
					for (j = 14; j < 26; j += 2) {
						if ((entry[i + j + 1] << 8 | entry[i + j]) == 0xFFFF) {
							break;
						}
						partName += (char) (entry[i + j + 1] << 8 | entry[i + j]);
					}
					for (j = 28; j < 32; j += 2) {
						if ((entry[i + j + 1] << 8 | entry[i + j]) == 0xFFFF) {
							break;
						}
						partName += (char) (entry[i + j + 1] << 8 | entry[i + j]);
					}
					// Parts are stored last first, so each part is prepended.
					fileName = partName + fileName;
					i += 32;
					partsLeft--;
				}
			} else {
				for (int i = 0; i < 11; i++) {
					fileName += (char) entry[i];
				}
			}
			return fileName.trim();
		}

		@Override
		public int getSize() {
			if (isDirectory()) {
				int size = 64;
				for (File file : listFiles()) {
					size += (file.getName().length() / 13 + 2) * 32; // one entry for attributes etc, the rest (one ore more) for the filename
				}
				// Rounds up to a whole sector. 96 becomes 512 and 512 becomes 1024.
				return (size | getBytesPerLogicalSector() - 1) + 1; // round up to the next multiple of sector size
			} else {
				int i = getDirectoryEntryOffset();
				return entry[i | 31] << 24 | entry[i | 30] << 16 | entry[i | 29] << 8 | entry[i | 28];
			}
		}

		@Override
		public int readByte(int index) {
			if (isDirectory()) {
				return readDirectoryEntry(this, index);
			}
			if (bytes == null || index >= bytes.length) {
				return 0;
			}
			return bytes[index];
		}

		@Override
		public void writeByte(int index, int value) {
			if (isDirectory()) {
				MemoryMappedFile memoryFile = memoryMappedFiles.get(index / 32);
				MemoryMappedFile possibleParent = null;
				int baseIndex = index / 32;
				while (baseIndex >= 0 && possibleParent == null) {
					possibleParent = memoryMappedFiles.get(baseIndex);
					baseIndex--;
				}
				baseIndex++;
				if (possibleParent != null && index / 32 - baseIndex <= possibleParent.getDirectoryEntryOffset() / 32) {
					memoryFile = possibleParent;
				}
				if (memoryFile == null) {
					if ((index & 0x1F) == 0 && value != 0x00 && value != '.') {
						memoryFile = new MemoryMappedFile();
						memoryMappedFiles.put(index / 32, memoryFile);
						this.files.add(memoryFile);
						allFiles.add(memoryFile);
						parents.put(memoryFile, this);
						baseIndex = index / 32;
					} else {
						return; // it isn't the start of a directory entry
					}
				} 
				memoryFile.writeEntry((index / 32 - baseIndex) * 32 | (index & 0x1F), value);
			} else {
				if (bytes == null) {
					// The buffer is sized from the size field in the directory entry, so that
					// field must be written before data.
					bytes = new int[getSizeOnDisk(this)]; // TODO: should this be more than than "just enough"?
				}
				bytes[index] = value;
			}
		}

		private int getDirectoryEntryOffset() {
			if (entry[11] != 0xF) { // no "long file name" attribute
				return 0;
			}
			// The short entry follows the long-name entries, whose count is in the low 6 bits of
			// the first byte.
			return (entry[0] & 0x3F) * 32; // location may vary because filename may take up more than one directory entry
		}

		public void writeEntry(int index, int value) {
			// Writes wrap around the 512-byte buffer; that fits up to 16 slots.
			entry[index & (entry.length - 1)] = value;
		}

		@Override
		public boolean isDirectory() {
			if (entry[getDirectoryEntryOffset() | 0xB] == 0x10) { 
				return true;
			}
			return false;
		}

		@Override
		public File[] listFiles() {
			return files.toArray(new File[files.size()]);
		}

		@Override
		public File getParent() {
			return parents.get(this);
		}
		
		@Override
		public String toString() {
			if (isDirectory()) {
				return getName() + "/";
			}
			return getName();
		}
		
	}
	
	public interface File {
		
		public String getName();
		
		public int getSize();
		
		public int readByte(int index);
		
		public void writeByte(int index, int value);
		
		public boolean isDirectory();
		
		public File[] listFiles();
		
		public File getParent();
		
	}

	public abstract class AbstractFile implements File {
		
		@Override
		public final boolean isDirectory() {
			return false;
		}

		@Override
		public final File[] listFiles() {
			return new File[0];
		}
		
		@Override
		public File getParent() {
			return parents.get(this);
		}
		
		@Override
		public String toString() {
			return getName();
		}

	}

	public abstract class AbstractDirectory implements File {
		
		private final HashMap<MemoryMappedFile> memoryMappedFiles = new HashMap<MemoryMappedFile>();
		private final ArrayList<File> files = new ArrayList<File>();
		
		public void addFile(File file) {
			// Adding the same file twice keeps one entry.
			if (!files.contains(file)) {
				files.add(file);
			}
		}
		
		@Override
		public final int readByte(int index) {
			return readDirectoryEntry(this, index);
		}

		@Override
		public void writeByte(int index, int value) {
			// Offsets count from the start of the directory, which begins with the "." and ".."
			// entries.
			index -= 64; // a directory always starts with two entries (the "." directory and the ".."), the files start after that (but the offsets are still counted relative to the actual start of the directory)
			for (File file : listFiles()) {
				if (!(file instanceof MemoryMappedFile)) {
					index -= (file.getName().length() / 13 + 2) * 32;
				}
			}
			if (index < 0) {
				return;
			}
			MemoryMappedFile memoryFile = memoryMappedFiles.get(index / 32);
			MemoryMappedFile possibleParent = null;
			int baseIndex = index / 32;
			while (baseIndex >= 0 && possibleParent == null) {
				possibleParent = memoryMappedFiles.get(baseIndex);
				baseIndex--;
			}
			baseIndex++;
			if (possibleParent != null && index / 32 - baseIndex <= possibleParent.getDirectoryEntryOffset() / 32) {
				memoryFile = possibleParent;
			}
			if (memoryFile == null) {
				if ((index & 0x1F) == 0 && value != 0x00 && value != '.') {
					memoryFile = new MemoryMappedFile();
					memoryMappedFiles.put(index / 32, memoryFile);
					files.add(memoryFile);
					allFiles.add(memoryFile);
					parents.put(memoryFile, this);
					baseIndex = index / 32;
				} else {
					return; // it isn't the start of a directory entry
				}
			} 
			memoryFile.writeEntry((index / 32 - baseIndex) * 32 | (index & 0x1F), value);
		}

		@Override
		public int getSize() {
			if (supportVFAT) {
				int size = 64;
				for (File file : listFiles()) {
					size += getSizeOfDirectoryEntry(file);
				}
				return size;
			}
			return 64 + listFiles().length * 32;
		}
		
		@Override
		public File[] listFiles() {
			return files.toArray(new File[files.size()]);
		}

		@Override
		public final boolean isDirectory() {
			return true;
		}
		
		@Override
		public File getParent() {
			return parents.get(this);
		}
		
		@Override
		public String toString() {
			return getName() + "/";
		}
		
	}

	class RootDirectory extends AbstractDirectory {

		@Override
		public String getName() {
			return "";
		}

	}

}
