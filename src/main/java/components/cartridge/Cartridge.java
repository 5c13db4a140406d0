/*
 * Base class for cartridges. It holds the ROM as an int array of unsigned byte values, loaded from
 * a zip entry, a classpath resource or a plain file, with an optional IPS patch applied. It
 * derives a .sav file name for battery RAM, resolves that file against an optional RAM folder, and
 * keeps the last read failure. It also provides CRC32/MD5 checksums, a JVM shutdown hook that
 * calls shutdown(), and listeners told of non-standard address writes. Bank mapping and RAM
 * handling are left to subclasses.
 */
package components.cartridge;

import cheats.CheatHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import patching.IPS;

import util.io.IOUtilities;

public abstract class Cartridge {

//***** Constants *****//

	protected static final long WRITE_TO_FILE_THROTTLE = 5000L;

//***** Instance variables *****//

	protected int[] rom;

	/**
	 * Registered at most once by enableShutdownHook and removed again by eject.
	 */
	private Thread shutdownHook;
	/**
	 * Master list of listeners; each add or remove rebuilds the listeners array below, which is
	 * what fireNonStandardAddressWrite walks.
	 */
	private final LinkedList<CartridgeEventListener> listenerList = new LinkedList<>();
	private CartridgeEventListener[] listeners = new CartridgeEventListener[0];

	/**
	 * Null when the cartridge is built from an int array.
	 */
	protected final String ramFilename;
	protected CheatHandler cheatHandler;
	/**
	 * Fallback directory, used by makeRAMfile only when no file exists at ramFilename.
	 */
	private File ramFolder;
	/**
	 * Set by readRAMfromFile() on a real read failure; cleared at the start of each read, so null
	 * means the last read succeeded or no save file existed.
	 */
	private Exception readRamException;

//**** Constructor *****//

	protected Cartridge(final int[] rom) {
		this.rom = rom;
		this.ramFilename = null;
	}

	protected Cartridge(final String filename, final IPS ips) throws IOException {
		InputStream in;
		byte[] romData;
		ZipFile zip = null;
		// A name containing ".zip" anywhere, in any case, is split at the last separator into zip
		// path and entry name. For example, /roms/set.zip/game.rom opens entry game.rom of
		// /roms/set.zip and gives the save name /roms/set/game.sav.
		if (filename.toLowerCase().contains(".zip")) {
			int sepIndex = filename.lastIndexOf(File.separatorChar);
			if (sepIndex < 0) throw new FileNotFoundException("File within zip file is unspecified.");
			String zipPath = filename.substring(0, sepIndex);
			String zipEntryName = filename.substring(sepIndex+1);
			zip = new ZipFile(zipPath);
			in = zip.getInputStream(zip.getEntry(zipEntryName));

			// Strip the extension for the RAM filename.
			int dotIndex = zipEntryName.lastIndexOf('.');
			String zipEntryRoot = (dotIndex > 0) ? zipEntryName.substring(0, dotIndex) : zipEntryName;
			this.ramFilename = zipPath.substring(0, zipPath.lastIndexOf('.')) + File.separatorChar + zipEntryRoot + ".sav";
		}
		else if (filename.startsWith("resource:")) {
			// The resource name, not a file path, becomes the base of the save file name, so that
			// name is relative.
			String resourceName = filename.substring("resource:".length());
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			in = cl.getResourceAsStream(resourceName);
			if (in == null) throw new FileNotFoundException("The resource " + resourceName + " could not be found.");
			this.ramFilename = makeRamFilename(resourceName);
		}
		else {
			in = new FileInputStream(new File(filename));
			this.ramFilename = makeRamFilename(filename);
		}
		romData = IOUtilities.toByteArray(in);
		// Closing the ZipFile also closes the entry stream, so this must wait until all bytes have
		// been read.
		if (zip != null) zip.close();
		this.rom = new int[romData.length];
		for (int i = 0; i < romData.length; i++) {
			// Masking turns Java's signed bytes into 0..255; for example, byte -1 becomes 0xff.
			this.rom[i] = romData[i] & 0xff;
		}
		if (ips != null) {
			// Not quiet, so rom is replaced by the patched array whatever its length.
			this.applyPatch(ips, false);
		}
	}

//***** Public methods *****//

	protected static int[] ensureMinimumRomSize(int[] rom, int minSize) {
		// Grows a short ROM to minSize by repeating it at the next power-of-two stride, leaving
		// the gaps as 0xff. For example, 24576 bytes with minSize 65536 gives stride 32768 and
		// copies at 0 and 32768, with 0xff at 24576..32767 and 57344..65535. A ROM already at
		// least minSize is returned unchanged.
		if (rom.length < minSize) {
			int[] mirror = new int[minSize];
			Arrays.fill(mirror, 0xff);
			int mirrorSize = 1;
			while (mirrorSize < rom.length) mirrorSize <<= 1;
			// Only copies that fit completely are made; a remainder shorter than the stride stays
			// 0xff.
			for (int ofs = 0; ofs + mirrorSize <= mirror.length; ofs += mirrorSize) {
				System.arraycopy(rom, 0, mirror, ofs, rom.length);
			}
			rom = mirror;
		}
		return rom;
	}

	/**
	 * Replaces the text after the last dot with .sav, or appends .sav if there is none. For
	 * example, game.rom becomes game.sav. A dot at index 0 is not treated as an extension, so .rom
	 * becomes .rom.sav.
	 */
	public static final String makeRamFilename(final String romFilename) {
		// Find last '.' in the filename.
		int dotIndex = romFilename.lastIndexOf('.');
		// Strip extension.
		String strippedFilename = (dotIndex > 0) ? romFilename.substring(0, dotIndex) : romFilename;
		// Add .sav extension.
		return strippedFilename + ".sav";
	}

	/**
	 * A save file at the derived path wins. Otherwise, the same file name inside ramFolder is used
	 * when a folder is set, else the derived path.
	 */
	protected File makeRAMfile() {
		File ramFile = new File(ramFilename);
		if (ramFile.exists()) return ramFile;
		return ramFolder != null ? new File(ramFolder, ramFile.getName()) : ramFile;
	}

	public void setRamFolder(final File ramFolder) {
		this.ramFolder = ramFolder;
		// Re-reads at once, so a save found in the new folder is loaded straight away.
		this.readRAMfromFile();
	}

	public boolean applyPatch(final IPS ips, boolean quiet) {
		int[] newRom = ips.apply(this.rom);
		// Copying in place keeps the array that getRom returned earlier valid, so holders see the
		// patched bytes.
		if (quiet && newRom.length == this.rom.length) {
			System.arraycopy(newRom, 0, this.rom, 0, newRom.length);
		}
		else {
			this.rom = newRom;
		}
		// Always true when not quiet. When quiet, true only if rom now refers to the array
		// ips.apply returned, which a length change forces.
		return !quiet || newRom == this.rom;
	}

	public int calcCRC32() {
		CRC32 crc32 = new CRC32();
		for (int b : rom) {
			// Each value is 0..255, and update(int) feeds one byte per value.
			crc32.update(b);
		}
		// The unsigned 32-bit CRC is narrowed to int, so values at or above 0x80000000 come out
		// negative.
		return (int)crc32.getValue();
	}

	/**
	 * Returns the 16-byte digest, or null after printing the stack trace if MD5 is unavailable.
	 */
	public byte[] calcMD5() {
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int b : rom) {
				md5.update((byte)(b));
			}
			return md5.digest();
		}
		catch (final NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public int[] getRom() {
		// The internal array itself, so writes through it change the cartridge's ROM.
		return this.rom;
	}

	protected void enableShutdownHook() {
		if (this.shutdownHook == null) {
			this.shutdownHook = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any Throwable from shutdown() is swallowed so the rest of JVM exit
						// proceeds.
						shutdown();
					}
					catch (final Throwable t) {
						// ignore
					}
				}
			});
			Runtime.getRuntime().addShutdownHook(this.shutdownHook);
		}
	}

	public void eject() {
		// Runs shutdown() before dropping listeners, the cheat handler and the hook. The hook is
		// removed so shutdown() is not run a second time at exit.
		this.shutdown();
		this.listenerList.clear();
		this.listeners = new CartridgeEventListener[0];
		this.cheatHandler = null;
		if (this.shutdownHook != null) {
			try {
				Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
			}
			catch (IllegalStateException ex) {
				// ignore
			}
			this.shutdownHook = null;
		}
	}

	protected boolean readRAMfromFile() {
		this.readRamException = null;
		File ramFile = this.makeRAMfile();
		try {
			this.readRAMfromFile(ramFile);
			return true;
		}
		catch (final FileNotFoundException ex) {
			// A missing save is not an error; FileNotFoundException is recorded only when the file
			// exists but could not be opened.
			if (ramFile.exists()) {
				this.readRamException = ex;
			}
		}
		catch (final IOException ex) {
			this.readRamException = ex;
		}
		return false;
	}

//***** Getters *****//

	public abstract boolean hasSRAM();

	public abstract int[] getSRAM();

	public abstract void reset();

	public abstract int readByte(int addr, int tick);

	public abstract void processWrite(int addr, int value, int tick);

	public abstract boolean isROMaddress(int addr);

	public abstract boolean isSRAMaddress(int addr);

	public abstract int mapAddress(int address);

	public abstract int mapAddress(int address, int bank);

	/**
	 * Called by readRAMfromFile() with the file makeRAMfile resolves; an absent file is expected
	 * to show up as FileNotFoundException.
	 */
	public abstract void readRAMfromFile(final File file) throws IOException;

	public Exception getReadRamException() {
		return this.readRamException;
	}

	/**
	 * Default per-tick hook; it does nothing here.
	 */
	public void update(int tick) {
		// do nothing
	}

	/**
	 * Called by eject and by the shutdown hook, so it may run when the JVM exits.
	 */
	protected abstract void shutdown();

	public abstract int getBank0();

	public abstract int getBank1();

	public abstract int getBank2();

	public abstract int getBank3();

	public abstract int getBank(int index);

	public abstract int getBankSize();

	public abstract boolean isSRAMenabled();

	public abstract int getSRAMbank();

//***** Setters *****//

	public abstract void setBank0(int bank);

	public abstract void setBank1(int bank);

	public abstract void setBank2(int bank);

	public abstract void setBank3(int bank);

	public abstract void setBank(int index, int bank);

	public abstract void setSRAMenabled(boolean sram_on);

	public abstract void setSRAMbank(int bank);

	public void setCheatHandler(final CheatHandler cheatHandler) {
		this.cheatHandler = cheatHandler;
	}

	/**
	 * Walks the array snapshot, so listeners added or removed during dispatch only take effect on
	 * the next call.
	 */
	protected final void fireNonStandardAddressWrite(final int address) {
		for (final CartridgeEventListener listener : this.listeners) {
			listener.nonStandardAddressWrite(address);
		}
	}

	public final void addCartridgeEventListener(final CartridgeEventListener listener) {
		// Duplicates, judged by equals, are ignored; new listeners go first and are notified
		// before older ones.
		if (!this.listenerList.contains(listener)) {
			this.listenerList.addFirst(listener);
			this.listeners = this.listenerList.toArray(new CartridgeEventListener[this.listenerList.size()]);
		}
	}

	public final void removeCartridgeEventListener(final CartridgeEventListener listener) {
		// The snapshot is rebuilt only when something was actually removed.
		if (this.listenerList.remove(listener)) {
			this.listeners = this.listenerList.toArray(new CartridgeEventListener[this.listenerList.size()]);
		}
	}
}
