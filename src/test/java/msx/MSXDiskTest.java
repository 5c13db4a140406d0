package msx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import filesystem.File;
import filesystem.MemoryFAT;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MSXDiskTest {

	/**
	 * 720 * 1024 bytes.
	 */
	static final int DISK_SIZE = 737280;
	/**
	 * The data area of a 720 KB disk starts at sector 14; clusters are 2 sectors.
	 */
	static final int CLUSTER_2 = 14 * 512;
	static final int FILE_SIZE = 1500;

	/**
	 * A formatted 720 KB disk with the file HELLO.TXT of FILE_SIZE bytes in clusters 2 and 3; byte i
	 * of the file is i & 0xFF.
	 */
	public static int[] makeImage() {
		final int[] image = new int[DISK_SIZE];
		final int[] bootSector = {0xEB, 0xFE, 0x90, 'M', 'S', 'X', '_', '0', '4', ' ', ' ',
				0x00, 0x02, 0x02, 0x01, 0x00, 0x02, 0x70, 0x00, 0xA0, 0x05, 0xF9, 0x03, 0x00};
		System.arraycopy(bootSector, 0, image, 0, bootSector.length);
		// Both FATs: media byte, then cluster 2 -> 3 and cluster 3 -> end of chain
		for (int fat = 512; fat < 7 * 512; fat += 3 * 512)
			System.arraycopy(new int[] {0xF9, 0xFF, 0xFF, 0x03, 0xF0, 0xFF}, 0, image, fat, 6);
		final int entry = 7 * 512;
		for (int i = 0; i < 11; i++)
			image[entry + i] = "HELLO   TXT".charAt(i);
		// Directory entry fields: attribute at 11, first cluster at 26, little-endian size at 28.
		// 1500 = 0x05DC, so the size bytes are 0xDC, 0x05.
		image[entry + 11] = 0x20;
		image[entry + 26] = 2;
		image[entry + 28] = FILE_SIZE & 0xFF;
		image[entry + 29] = FILE_SIZE >> 8;
		// Clusters 2 and 3 are adjacent, so the file's 1500 bytes are stored contiguously across
		// two 1024-byte clusters.
		for (int i = 0; i < FILE_SIZE; i++)
			image[CLUSTER_2 + i] = i & 0xFF;
		return image;
	}

	@Test
	void filesOfTheImageAreFoundThroughItsFAT() throws Exception {
		final MSXDisk disk = new MSXDisk(makeImage());
		final List<File> files = new MemoryFAT(12, disk.getRom()).listFiles();
		assertEquals(1, files.size());
		final File file = files.get(0);
		assertEquals("hello.txt", file.getName());
		assertEquals(FILE_SIZE, file.getSize());
		// The second cluster follows the chain in the FAT
		assertEquals(CLUSTER_2 + 1024 + 5, file.mapAddress(1024 + 5));
		// A step of 97 samples both clusters.
		for (int i = 0; i < FILE_SIZE; i += 97)
			assertEquals(i & 0xFF, disk.readFilesystem(file.mapAddress(i)));
		assertEquals(512, disk.getBytesPerLogicalSector());
	}

	@Test
	void aDiskReportsItsChangeOnceAndSavesWritesToItsFile(@TempDir Path dir) throws Exception {
		final Path path = dir.resolve("disk.dsk");
		final byte[] bytes = new byte[DISK_SIZE];
		final int[] image = makeImage();
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) image[i];
		Files.write(path, bytes);

		final MSXDisk disk = new MSXDisk(path.toFile());
		assertEquals(dir.toFile().getAbsoluteFile(), disk.getMSX2parent());
		// The first call reports a change (-1) and the next one 1, so a change is reported only
		// once.
		assertEquals(-1, disk.handleDSKCHG(0, 0, 0xF9, 0xE000, 0));
		assertEquals(1, disk.handleDSKCHG(0, 0, 0xF9, 0xE000, 0));

		// A write reaches the file only when the disk is ejected.
		disk.writeFilesystem(CLUSTER_2, 0xAB);
		assertArrayEquals(bytes, Files.readAllBytes(path));
		disk.eject();
		bytes[CLUSTER_2] = (byte) 0xAB;
		assertArrayEquals(bytes, Files.readAllBytes(path));
	}
}
