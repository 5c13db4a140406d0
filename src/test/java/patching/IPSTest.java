package patching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory editor saves the edits of a ROM as a patch of the original ROM file.
 */
class IPSTest {

	@TempDir
	File dir;

	static int[] toInts(byte[] data) {
		int[] ints = new int[data.length];
		for (int i = 0; i < data.length; i++)
			ints[i] = data[i] & 0xff;
		return ints;
	}

	/**
	 * Builds a patch from edited against the original file, applies it to the original, and
	 * requires the result to equal edited.
	 */
	File roundTrip(byte[] original, int[] edited) throws IOException {
		File originalFile = new File(dir, "original.gb");
		Files.write(originalFile.toPath(), original);
		File patchFile = new File(dir, "edits.ips");
		new IPS(edited, originalFile).writeToFile(patchFile);
		assertArrayEquals(edited, new IPS(patchFile).apply(toInts(original)));
		return patchFile;
	}

	@Test
	void patchOfEditsRecreatesTheEditedRom() throws IOException {
		// 0x454F46 ("EOF") is the largest offset here, so the ROM must reach beyond it
		byte[] original = new byte[0x460000];
		for (int i = 0; i < original.length; i++)
			original[i] = (byte) (i * 7);
		int[] edited = toInts(original);
		edited[0] ^= 0xff;
		// Two adjacent changes.
		edited[5] ^= 1;
		edited[6] ^= 1;
		edited[0x454f46] ^= 0x80;
		// The ROM's last byte.
		edited[edited.length - 1] = 0x00;
		roundTrip(original, edited);
		// a longer ROM, with a run of changes longer than one record holds
		int[] longer = Arrays.copyOf(toInts(original), original.length + 0x12345);
		for (int i = 0x1000; i < 0x30000; i++)
			longer[i] ^= 0x55;
		roundTrip(original, longer);
		// a shorter ROM
		roundTrip(original, Arrays.copyOf(toInts(original), 0x8000));
	}

	@Test
	void fileWithoutHeaderOrEndIsRefused() throws IOException {
		File notIps = new File(dir, "rom.ips");
		// The header is wrong, even though the file ends with "EOF".
		Files.write(notIps.toPath(), new byte[] { 'P', 'A', 'T', 'C', 'X', 'E', 'O', 'F' });
		assertThrows(IOException.class, () -> new IPS(notIps));
		File cut = new File(dir, "cut.ips");
		// The record announces 4 bytes but only 2 follow, and there is no end marker.
		Files.write(cut.toPath(), new byte[] { 'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 4, 1, 2 });
		assertThrows(IOException.class, () -> new IPS(cut));
	}
}
