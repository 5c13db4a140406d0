package filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The image the Master Everdrive's SD card shows: a long-named file of two clusters and the directory RECENT with one file
 */
class FAT1632Test {

	/**
	 * JUnit makes a new instance per test, so setFAT16 in one test leaves the others on FAT32.
	 */
	private final FAT1632 fat = new FAT1632();

	FAT1632Test() {
		fat.addFile(file("A long name.sms", 600));
		FAT1632.AbstractDirectory recent = fat.new AbstractDirectory() {
			@Override
			public String getName() {
				return "RECENT";
			}
		};
		recent.addFile(file("b.gg", 10));
		fat.addFile(recent);
	}

	/** A file whose byte i is i * 3 */
	private FAT1632.File file(String name, int size) {
		return fat.new AbstractFile() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public int getSize() {
				return size;
			}

			@Override
			public int readByte(int index) {
				return index * 3 & 0xff;
			}

			@Override
			public void writeByte(int index, int value) {
			}
		};
	}

	@Test
	void listsTheRootAndReadsAFileAcrossItsClusters() throws IOException {
		// FAT32, as the card starts: the root directory is cluster 2, the files follow
		List<File> files = fat.listFiles();
		assertEquals(2, files.size());
		File file = files.get(0);
		assertEquals("alongn~1.sms", file.getName());
		assertFalse(file.isDirectory());
		assertEquals(600, file.getSize());
		// With 512-byte clusters, 0 and 511 are in the first cluster, and 512 and 599 in the
		// second.
		for (int i : new int[] { 0, 511, 512, 599 })
			assertEquals(i * 3 & 0xff, file.readByte(i));
		assertEquals("recent", files.get(1).getName());
		assertTrue(files.get(1).isDirectory());
	}

	@Test
	void readsASubdirectoryInFAT16() throws IOException {
		fat.setFAT16(true);
		// Offset $16 holds the sectors per FAT.
		assertEquals(96, fat.readBytes(0x16, 2));
		// reserved sectors and two FATs before the root directory, 16 KB of root directory before the data area
		int root = (32 + 2 * 96) * 512, data = root + 16 * 1024;
		// the root: the long name's two entries and the short one, then the directory's long and short entry
		int entry = root + 4 * 32;
		assertEquals('R', fat.readByte(entry));
		assertEquals(FAT.FA_SUBDIRECTORY, fat.readByte(entry + 11));
		// Data clusters are numbered from 2.
		int directory = data + (fat.readBytes(entry + 26, 2) - 2) * 512;
		assertEquals('.', fat.readByte(directory));
		assertEquals(fat.readBytes(entry + 26, 2), fat.readBytes(directory + 26, 2));
		// The second dot of the .. entry.
		assertEquals('.', fat.readByte(directory + 33));
		assertEquals(0, fat.readBytes(directory + 32 + 26, 2), ".. of a directory in the root");
		// $40 marks the last long-name entry, ORed with sequence number 1.
		assertEquals(0x41, fat.readByte(directory + 64), "the last (only) long-name entry");
		assertEquals('b', fat.readByte(directory + 64 + 1));
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 11; i++)
			name.append((char) fat.readByte(directory + 96 + i));
		assertEquals("B       GG ", name.toString());
		// The file size is the 4 bytes at offset 28.
		assertEquals(10, fat.readBytes(directory + 96 + 28, 4));
		int content = data + (fat.readBytes(directory + 96 + 26, 2) - 2) * 512;
		// Byte 3 of b.gg is 3 × 3.
		assertEquals(9, fat.readByte(content + 3));
	}

	@Test
	void theFAT32ImageHoldsWhatHostsCheck() throws IOException {
		int root = (32 + 2 * 96) * 512, sum = 0;
		// each long-name entry carries the checksum of the short name ALONGN~1SMS that follows them
		for (int i = 0; i < 11; i++)
			sum = (((sum & 1) << 7) + ((sum & 0xff) >> 1) + fat.readByte(root + 64 + i)) & 0xff;
		// Byte 13 of each long-name entry holds the checksum.
		assertEquals(sum, fat.readByte(root + 13));
		assertEquals(sum, fat.readByte(root + 32 + 13));
		// 12288 sectors of 512 bytes make 6 MB.
		assertEquals(12288, fat.readBytes(0x20, 4), "total sectors, little-endian");
		// The FAT follows the 32 reserved sectors at 4 bytes per entry, so cluster 2's entry is at
		// byte 8.
		assertEquals(0x0FFFFFFF, fat.readBytes(32 * 512 + 2 * 4, 4), "the root's one cluster ends its chain");
	}

	@Test
	void aFileWrittenThroughTheImageTakesWholeSectorsAndIsExported() throws IOException {
		FAT1632 fat = new FAT1632();
		// The root takes one cluster, so cluster 3 starts one sector after it.
		int root = (32 + 2 * 96) * 512, data = root + 512;
		byte[] entry = "DATA    BIN".getBytes();
		for (int i = 0; i < 11; i++)
			fat.writeByte(root + i, entry[i]);
		// $20 is the archive attribute.
		fat.writeByte(root + 11, 0x20);
		fat.writeByte(root + 28, 600 & 0xff);
		fat.writeByte(root + 29, 600 >> 8);
		for (int i = 0; i < 1024; i++) // two whole sectors, the second only partly used
			fat.writeByte(data + i, i * 3 & 0xff);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		fat.writeToStream(image);
		// 599 × 3 = 1797, which as a byte is 5.
		assertEquals((byte) (599 * 3), image.toByteArray()[data + 599]);
	}
}
