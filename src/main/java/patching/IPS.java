package patching;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An IPS patch: "PATCH", then records of a 3-byte offset, a 2-byte size and the bytes (or, with
 * size 0, a 2-byte run length and the byte to repeat), then "EOF", optionally followed by the
 * 3-byte size to truncate the file to. All numbers are big-endian.
 */
public class IPS {

//***** Constants *****//

	private static final byte[] HEADER = { 'P', 'A', 'T', 'C', 'H' };
	/**
	 * "EOF" read as an offset; a record can't start there.
	 */
	private static final int EOF = 0x454f46;
	private static final int MAX_OFFSET = 0xffffff;
	private static final int MAX_RECORD_SIZE = 0xffff;

//***** Instance variables *****//

	private final List<Record> records = new ArrayList<>();
	/**
	 * The size to truncate to, -1 for none
	 */
	private int truncateSize = -1;

//***** Constructors *****//

	/**
	 * Reads a patch from an .ips file
	 * @param ipsFile an .ips file
	 * @throws IOException if the file can't be read or is no IPS patch
	 */
	public IPS(File ipsFile) throws IOException {
		byte[] data = Files.readAllBytes(ipsFile.toPath());
		// A file shorter than the header, or with any other first five bytes, is rejected.
		if (data.length < HEADER.length || !Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER))
			throw new IOException(ipsFile + " is no IPS patch.");
		int pos = HEADER.length;
		while (true) {
			if (pos + 3 > data.length)
				throw new IOException(ipsFile + " ends before its EOF mark.");
			int offset = read(data, pos, 3);
			pos += 3;
			if (offset == EOF) {
				// The truncate size is read only when three whole bytes follow EOF; anything
				// shorter after EOF is ignored.
				if (pos + 3 <= data.length)
					truncateSize = read(data, pos, 3);
				break;
			}
			if (pos + 2 > data.length)
				throw new IOException(ipsFile + " ends within a record.");
			int size = read(data, pos, 2);
			pos += 2;
			int[] bytes;
			if (size == 0) {
				// RLE record: run length and the byte to repeat.
				if (pos + 3 > data.length)
					throw new IOException(ipsFile + " ends within a record.");
				// A run length of 0 gives an empty record.
				bytes = new int[read(data, pos, 2)];
				Arrays.fill(bytes, data[pos + 2] & 0xff);
				// Skips the 2-byte run length and the value byte.
				pos += 3;
			}
			else {
				if (pos + size > data.length)
					throw new IOException(ipsFile + " ends within a record.");
				bytes = new int[size];
				for (int i = 0; i < size; i++)
					bytes[i] = data[pos + i] & 0xff;
				pos += size;
			}
			records.add(new Record(offset, bytes));
		}
	}

	/**
	 * Makes the patch that turns the original ROM file into an edited ROM
	 * @param modifiedRom the edited ROM, one byte per entry
	 * @param originalRom the original ROM file
	 * @throws IOException if the original ROM file can't be read, or the edited ROM is too large
	 *         for a patch
	 */
	public IPS(int[] modifiedRom, File originalRom) throws IOException {
		byte[] original = Files.readAllBytes(originalRom.toPath());
		// Offsets have 3 bytes, so the ROM may be at most 0x1000000 bytes (16 MiB).
		if (modifiedRom.length > MAX_OFFSET + 1)
			throw new IOException("The ROM is too large for an IPS patch.");
		int pos = 0;
		while (pos < modifiedRom.length) {
			if (pos < original.length && (modifiedRom[pos] & 0xff) == (original[pos] & 0xff)) {
				pos++;
				continue;
			}
			// A run of changed bytes (bytes past the end of the original count as changed).
			int start = pos == EOF ? pos - 1 : pos;
			int end = pos;
			// At least one byte is always taken, so the size is never 0, which would read as a
			// run-length record. Runs stop at 0xFFFF bytes, the most that 2 bytes can hold, and
			// the rest continues in the next record.
			while (end < modifiedRom.length && end - start < MAX_RECORD_SIZE
					&& (end >= original.length || (modifiedRom[end] & 0xff) != (original[end] & 0xff)))
				end++;
			int[] bytes = new int[end - start];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = modifiedRom[start + i] & 0xff;
			records.add(new Record(start, bytes));
			pos = end;
		}
		// A shorter edited ROM is cut back through the truncate size after EOF.
		if (modifiedRom.length < original.length)
			truncateSize = modifiedRom.length;
	}

//***** Public methods *****//

	/**
	 * Applies the patch to a ROM
	 * @param rom a ROM, one byte per entry; it is left unchanged
	 * @return the patched ROM, longer if the patch writes past its end
	 */
	public int[] apply(int[] rom) {
		int length = rom.length;
		// The result grows to cover the furthest byte that any record writes.
		for (Record record : records)
			length = Math.max(length, record.offset + record.bytes.length);
		int[] patched = Arrays.copyOf(rom, length);
		// Records apply in file order, so a later record overwrites an earlier one where they
		// overlap.
		for (Record record : records)
			System.arraycopy(record.bytes, 0, patched, record.offset, record.bytes.length);
		// A truncate size at or past the length leaves the ROM as it is.
		if (truncateSize >= 0 && truncateSize < patched.length)
			patched = Arrays.copyOf(patched, truncateSize);
		return patched;
	}

	/**
	 * Writes the patch to an .ips file
	 * @param file the file to write
	 * @throws IOException if the file can't be written
	 */
	public void writeToFile(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(HEADER);
			for (Record record : records) {
				write(out, record.offset, 3);
				// Every record is written as plain bytes, never as a run.
				write(out, record.bytes.length, 2);
				for (int b : record.bytes)
					out.write(b);
			}
			write(out, EOF, 3);
			if (truncateSize >= 0)
				write(out, truncateSize, 3);
		}
	}

//***** Private methods *****//

	private static int read(byte[] data, int pos, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = value << 8 | data[pos + i] & 0xff;
		return value;
	}

	private static void write(OutputStream out, int value, int length) throws IOException {
		for (int i = length - 1; i >= 0; i--)
			out.write(value >> 8 * i);
	}

	private static class Record {

		final int offset;
		final int[] bytes;

		Record(int offset, int[] bytes) {
			this.offset = offset;
			this.bytes = bytes;
		}
	}
}
