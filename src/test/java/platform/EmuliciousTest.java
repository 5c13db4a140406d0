package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HexFormat;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmuliciousTest {

	private static File home;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		Emulicious.main(new String[0]);
	}

	/**
	 * A hand-assembled Master System program: mode 4 with a red/green checkerboard of tiles 1 and 2,
	 * a white sprite at x=120, y=91 that moves right while the pad's Right is held, a PSG tone.
	 */
	private static File smsProgram() throws Exception {
		byte[] rom = new byte[0x8000];
		HexFormat hex = HexFormat.of();
		System.arraycopy(hex.parseHex("f3ed5631f0dfc368"), 0, rom, 0, 8);
		System.arraycopy(hex.parseHex("f5dbbff1fbed4d"), 0, rom, 0x38, 7);
		byte[] code = hex.parseHex("ed4521fd0006160ebfedb3afd3bf3ec0d3bf21130106200ebeedb33e20d3bf3e40d3bf2133010640edb3afd3bf3e78d3bf061c0e2078a9e6013c"
				+ "d3beafd3be0d20f310efafd3bf3e7fd3bf3e5ad3be3ed0d3be3e80d3bf3e7fd3bf3e783200c0d3be3e01d3be3e8ed37f3e0fd37f3e90d37f3ee0d3bf3e81d3bffb"
				+ "76dbdccb5f20f93a00c03c3200c0473e80d3bf3e7fd3bf78d3be18e40480a081ff82ff83ff84ff85fb86008700880089ff8a"
				+ "00030c30000000000000000000000000003f");
		System.arraycopy(code, 0, rom, 0x66, code.length);
		for (int row = 0; row < 8; row++) {
			rom[0x133 + row * 4] = (byte) 0xff;
			rom[0x153 + row * 4 + 1] = (byte) 0xff;
		}
		File file = new File(home, "test.sms");
		Files.write(file.toPath(), rom);
		return file;
	}

	private static int pixel(int x, int y) {
		BufferedImage image = Emulicious.getDisplayWindow().getCurrentImage(1f, true);
		return image.getRGB(x, y) & 0xffffff;
	}

	private static void key(int id, int keyCode) throws Exception {
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(
				new KeyEvent(Emulicious.getFrame(), id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	@Order(1)
	void runsAMasterSystemProgramWithPictureAndPad() throws Exception {
		assertTrue(Emulicious.isReady());
		assertTrue(Emulicious.getFrame().isShowing());
		File rom = smsProgram();
		Emulicious.openFile(rom, null, false, false);
		assertEquals(rom, Emulicious.getROMfile());
		Thread.sleep(500);
		// tile (0,0) is red, its right neighbour green, the sprite white
		assertEquals(0xff0000, pixel(4, 4));
		assertEquals(0x00ff00, pixel(12, 4));
		assertEquals(0xffffff, pixel(124, 95));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		Thread.sleep(300);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
		Thread.sleep(100);
		assertTrue(pixel(124, 95) != 0xffffff, "the sprite moved right");
	}

	@Test
	@Order(2)
	void savesTheSettingsOnClose() throws Exception {
		Emulicious.getProperties().setProperty("SomeSetting", "42");
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(new WindowEvent(Emulicious.getFrame(), WindowEvent.WINDOW_CLOSING)));
		File ini = new File(Emulicious.getHomeDirectory(), "Emulicious.ini");
		assertTrue(ini.getPath().startsWith(home.getPath()));
		common.Properties saved = new common.Properties();
		try (InputStream in = new FileInputStream(ini)) {
			saved.load(in);
		}
		assertEquals(42, saved.getInt("SomeSetting"));
	}
}
