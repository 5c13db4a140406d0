package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Zipped programs, IPS patches, cheats, battery saves and the Master Everdrive, opened from the main class
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CartridgeFilesTest {

	/**
	 * A Master System program: sprite 0 at x = (C000) (40 at the start), sprite 1 at x = 16 * (C001) + 8, y 50 and 100,
	 * in the colour at 12A (white). After 10 frames (C001) becomes the byte at 8000 of the battery RAM plus one, and is
	 * written back there.
	 */
	private static final String GAME = "af32fcff3e0132feff3e0232ffff21030106160ebfedb3afd3bf3ec0d3bf21190106200ebeedb33e20d3bf3e40d3bf2139010620edb3"
			+ "3e283200c03eff3201c03ee0d3bf3e81d3bffb060a7610fd3e0832fcff3a00803c3200803201c0af32fcff76afd3bf3e7fd3bf3e32d3be3e64d3be3ed0d3be"
			+ "3e80d3bf3e7fd3bf3a00c0d3be3e01d3be3a01c03c280d3d87878787c608d3be3e01d3be18c60480a081ff82ff83ff84ff85fb86008700880089ff8a"
			+ "10000000000000000000000000000000003f0000000000000000000000000000ff000000ff000000ff000000ff000000ff000000ff000000ff000000ff000000";
	/**
	 * A Master Everdrive menu: loads the cart's font from BC00 as tiles, unlocks the registers (52 45 4E to FFF9) and
	 * reads with CMD17 through the SPI port at 7F00 the boot sector, the root directory, the first sector of the first
	 * file and the directory starting with R (FAT16, one sector a cluster). It shows the short names, the file's first
	 * 8 bytes in hex and the names in that directory after a "-", and logs them from C800, each line ending with "/".
	 */
	private static final String MENU = "21360206160ebfedb3afd3bf3ec0d3bf214c0206200ebeedb3afd3bf3e40d3bf2100bc1100047ed3beafd3bed3bed3be231b7ab320f0"
			+ "afd3bf3e78d3bf110007afd3be1b7ab320f82100382200c02100c82202c03e5232f9ff3e4532f9ff3e4e32f9ff210000cde0013a10c2472a0ec2ed5b16c2"
			+ "1910fd2204c0cde0012100002206c02100002208c0dd2100c2cd43012a08c0cd9101cde0012100c206087e0f0f0f0fcd9d017ecd9d012310f1cdc801"
			+ "2a06c07cb528183e2dcda701cdc8012a06c0cd9101cde001dd2140c2cd43013ee0d3bf3e81d3bffb7618fddd7e00b7c8dd7e0bfe0f2833fe102010dd7e00"
			+ "fe522009dd6e1add661b2206c02a08c07cb52009dd6e1add661b2208c0dde5e1060b7ecda7012310f9cdc801112000dd19dde5e111003c1930b3c92b2b"
			+ "ed5b04c01911200019c9e60fc630fe3a3802c607e52a02c077232202c0d620f52a00c07dd3bf7cf640d3bff1d3be23232200c0e1c92a00c07de6c06f1140"
			+ "00192200c02a02c0362f232202c0c93e51cd3202af2917cd32027ccd32027dcd3202afcd32023effcd32023effcd32023a007ffeff28f43effcd32023a"
			+ "007ffefe20f42100c20100023effcd32023a007f77230b78b120f13effcd3202cd3202c932007fc90480a081ff82ff83ff84ff85fb860087008800"
			+ "89ff8a103f";

	private static File home;

	@BeforeAll
	static void start() throws Exception {
		// user.home must point at the temp folder before main runs, so that settings and saves
		// land there.
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// One emulator is shared by all tests, so their order matters. Test 4 writes game.sms for
		// test 6, and the recent files that test 6 expects come from tests 1, 3 and 5.
		Emulicious.main(new String[0]);
	}

	@AfterAll
	static void stop() throws Exception {
		Emulicious.getProperties().remove("Everdrive");
		// The close is dispatched on the Swing thread, and this waits for it.
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(new WindowEvent(Emulicious.getFrame(), WindowEvent.WINDOW_CLOSING)));
	}

	/** Writes a 32 KB program: the interrupt handlers of sms.s, then the given code from 68 */
	private static byte[] program(String code) {
		// The handler bytes go at 0, 0x38 and 0x66, and the code at 0x68 must fit below 0x8000.
		byte[] rom = new byte[0x8000];
		HexFormat hex = HexFormat.of();
		System.arraycopy(hex.parseHex("f3ed5631f0dfc368"), 0, rom, 0, 8);
		System.arraycopy(hex.parseHex("f5dbbff1fbed4d"), 0, rom, 0x38, 7);
		System.arraycopy(hex.parseHex("ed45"), 0, rom, 0x66, 2);
		byte[] bytes = hex.parseHex(code);
		System.arraycopy(bytes, 0, rom, 0x68, bytes.length);
		return rom;
	}

	private static File write(String name, byte[] data) throws IOException {
		File file = new File(home, name);
		// Creates folders for names such as "ips/patched.sms".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private static File zip(String name, String... entries) throws IOException {
		File file = new File(home, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// .sms entries hold the GAME program; other entries hold a single 'x'.
				out.write(entry.endsWith(".sms") ? program(GAME) : new byte[] { 'x' });
			}
		}
		return file;
	}

	private static int pixel(int x, int y) {
		// Drops the alpha byte.
		return Emulicious.getDisplayWindow().getCurrentImage(1f, true).getRGB(x, y) & 0xffffff;
	}

	private static void open(File file) throws InterruptedException {
		Emulicious.openFile(file, null, false, false);
		// Lets frames run before pixels are read.
		Thread.sleep(700);
	}

	@Test
	@Order(1)
	void opensTheFirstProgramInAZip() throws Exception {
		File zip = zip("games.zip", "readme.txt", "zipped.sms");
		open(zip);
		assertEquals(zip, Emulicious.getROMfile());
		// 4 and 5 pixels into sprite 0 at (40, 50).
		assertEquals(0xffffff, pixel(44, 55), "sprite 0");
		// the battery RAM of an entry goes to a folder named after the zip
		assertTrue(new File(home, "games/zipped.sav").exists());
	}

	@Test
	@Order(2)
	void refusesAZipWithoutAProgramAtItsTop() throws Exception {
		File zip = zip("docs.zip", "readme.txt", "folder/game.sms");
		// The only program sits in a folder, so nothing is found at the top.
		assertThrows(IOException.class, () -> Emulicious.romInZip(zip));
	}

	@Test
	@Order(3)
	void appliesTheIpsPatchBesideTheProgram() throws Exception {
		File rom = write("ips/patched.sms", program(GAME));
		// the sprites' colour at 12A becomes green, through a run-length record
		write("ips/patched.ips", HexFormat.of().parseHex("5041544348" + "00012a000000010c" + "454f46"));
		open(rom);
		assertEquals(0x00ff00, pixel(44, 55));
	}

	@Test
	@Order(4)
	void cheatsWriteRamAndReplaceRom() throws Exception {
		open(write("game.sms", program(GAME)));
		// Each line is address:value in hex, case and spaces allowed. C000 is RAM and 12A is ROM.
		Emulicious.getInstance().setCheats("C000:A0\n12a : 0c\n");
		// Lets the cheats act over some frames.
		Thread.sleep(200);
		assertEquals(0xa0, Emulicious.getSystem().peekByte(0xc000));
		// x = 0xA0 + 4 = 164.
		assertEquals(0xffffff, pixel(0xa0 + 4, 55), "sprite 0 at the cheat's x");
		assertEquals(0x0c, Emulicious.getSystem().peekByte(0x12a));
	}

	@Test
	@Order(5)
	void batteryRamSurvivesARestart() throws Exception {
		File rom = write("saving.sms", program(GAME));
		open(rom);
		// A fresh battery RAM reads 0xFF here. 0xFF + 1 wraps to 0 and is written back, so the
		// second opening counts 1.
		assertEquals(0, Emulicious.getSystem().peekByte(0xc001));
		open(rom);
		assertEquals(1, Emulicious.getSystem().peekByte(0xc001));
		// x = 16 * 1 + 8 + 4 = 28, 5 pixels into sprite 1 at y 100.
		assertEquals(0xffffff, pixel(16 + 8 + 4, 105), "sprite 1 at the count's x");
		Emulicious.unloadROM();
		// Waits for work queued on the Swing thread before the save file is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, Files.readAllBytes(new File(home, "saving.sav").toPath())[0]);
	}

	@Test
	@Order(6)
	void everdriveCardHoldsTheProgramAndTheRecentFiles() throws Exception {
		// With these two settings, opening a file boots the menu ROM instead.
		Emulicious.getProperties().setProperty("Everdrive", "true");
		Emulicious.getProperties().setProperty("EverdriveROM", write("menu.sms", program(MENU)).getPath());
		open(new File(home, "game.sms"));
		// the recently opened files after the one opened: saving.sms, patched.sms, games.zip as a folder
		String expected = "GAME    SMS/RECENT     /SAVE       /F3ED5631F0DFC368/-/SAVING  SMS/PATCHED SMS/GAMES      /";
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < expected.length(); i++)
			log.append((char) Emulicious.getSystem().peekByte(0xc800 + i));
		assertEquals(expected, log.toString());
	}
}
