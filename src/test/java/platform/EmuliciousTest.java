/*
 * Drives the whole emulator through its static entry points in one JVM, with user.home pointed at
 * a temporary folder so that settings, screenshots and recordings land there. The tests run in a
 * fixed order and share the running instance: the Master System program opened first is what the
 * screenshot and video tests capture, and the last test closes the window. Input and menu actions
 * are sent on the Swing event thread. Results are read back after short sleeps from pixels of the
 * display image, from emulated memory, or from files written by the recorders and the settings
 * store.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static platform.SwingTestHelper.menuItem;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Order matters: tests 2 and 3 reuse the program loaded by test 1, and test 100 closes the window
 * that the others need.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EmuliciousTest {

	private static File home;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// Set before main so that the settings file and output folders resolve under the temporary
		// home, which test 100 checks.
		System.setProperty("user.home", home.getPath());
		Emulicious.main(new String[0]);
	}

	/**
	 * A hand-assembled Master System program: mode 4 with a red/green checkerboard of tiles 1 and 2,
	 * a white sprite at x=120, y=91 that moves right while the pad's Right is held, a PSG tone.
	 */
	public static File smsProgram(File home) throws Exception {
		byte[] rom = new byte[0x8000];
		HexFormat hex = HexFormat.of();
		// Code goes at the Z80's reset address 0 and at 0x38, the interrupt address in interrupt
		// mode 1; the rest of the ROM stays zero.
		System.arraycopy(hex.parseHex("f3ed5631f0dfc368"), 0, rom, 0, 8);
		System.arraycopy(hex.parseHex("f5dbbff1fbed4d"), 0, rom, 0x38, 7);
		byte[] code = hex.parseHex("ed4521fd0006160ebfedb3afd3bf3ec0d3bf21130106200ebeedb33e20d3bf3e40d3bf2133010640edb3afd3bf3e78d3bf061c0e2078a9e6013c"
				+ "d3beafd3be0d20f310efafd3bf3e7fd3bf3e5ad3be3ed0d3be3e80d3bf3e7fd3bf3e783200c0d3be3e01d3be3e8ed37f3e0fd37f3e90d37f3ee0d3bf3e81d3bffb"
				+ "76dbdccb5f20f93a00c03c3200c0473e80d3bf3e7fd3bf78d3be18e40480a081ff82ff83ff84ff85fb86008700880089ff8a"
				+ "00030c30000000000000000000000000003f");
		// The main code starts at 0x66, the Z80's NMI address, and runs on from there.
		System.arraycopy(code, 0, rom, 0x66, code.length);
		// Fills two 32-byte blocks 0x20 apart, four bytes a row as in mode 4 tiles: byte 0 of each
		// row in the first and byte 1 in the second, so their pixels take colours 1 and 2.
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
		// The mask drops the alpha byte, so the checks compare plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xffffff;
	}

	private static void key(int id, int keyCode) throws Exception {
		// invokeAndWait returns only after the frame's key listeners have handled the event on the
		// event thread.
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(
				new KeyEvent(Emulicious.getFrame(), id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	@Order(1)
	void runsAMasterSystemProgramWithPictureAndPad() throws Exception {
		assertTrue(Emulicious.isReady());
		assertTrue(Emulicious.getFrame().isShowing());
		File rom = smsProgram(home);
		Emulicious.openFile(rom, null, false, false);
		assertEquals(rom, Emulicious.getROMfile());
		// Gives the emulator time to draw frames before any pixel is read.
		Thread.sleep(500);
		// tile (0,0) is red, its right neighbour green, the sprite white
		assertEquals(0xff0000, pixel(4, 4));
		assertEquals(0x00ff00, pixel(12, 4));
		// (124, 95) lies 4 pixels inside the 8×8 sprite placed at x=120, y=91.
		assertEquals(0xffffff, pixel(124, 95));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		Thread.sleep(300);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
		Thread.sleep(100);
		// After 300 ms with Right held, the sprite has left this pixel, which now shows the
		// background.
		assertTrue(pixel(124, 95) != 0xffffff, "the sprite moved right");
	}

	private static void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> menuItem(Emulicious.getFrame().getJMenuBar(), text).doClick());
	}

	private static byte[] run(String... command) throws Exception {
		// stderr is discarded and stdout is read to the end before waitFor, so a full pipe cannot
		// stall the process.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = process.getInputStream().readAllBytes();
		// A non-zero exit code fails the test, with the command line as the message.
		assertEquals(0, process.waitFor(), String.join(" ", command));
		return out;
	}

	@Test
	@Order(2)
	void savesAScreenshotAsPNG() throws Exception {
		click("Save Screenshot");
		// The screenshot is named after the ROM file, plus ".png", in the recordings folder.
		BufferedImage png = ImageIO.read(new File(Emulicious.getVideoRecordingsDirectory(), "test.sms.png"));
		BufferedImage screen = Emulicious.getDisplayWindow().getCurrentImage(1f, false);
		assertEquals(screen.getWidth(), png.getWidth());
		assertEquals(screen.getHeight(), png.getHeight());
		// Every pixel must match exactly, because PNG is lossless.
		for (int y = 0; y < png.getHeight(); y++)
			for (int x = 0; x < png.getWidth(); x++)
				assertEquals(screen.getRGB(x, y), png.getRGB(x, y));
		assertEquals(0xff0000, pixel(4, 4));
	}

	@Test
	@Order(3)
	void recordsAVideoOfThePictureAndTheSound() throws Exception {
		File folder = Emulicious.getVideoRecordingsDirectory();
		// Skips the test where ffmpeg is not at this path; ffprobe is also run below.
		Assumptions.assumeTrue(new File("/usr/bin/ffmpeg").canExecute(), "ffmpeg is not installed");
		click("Start/Stop Video Recording");
		assertTrue(VideoRecorder.isRecording());
		Thread.sleep(1000);
		click("Start/Stop Video Recording");
		// Encoding continues after recording stops; the file is read only once it has finished.
		while (VideoRecorder.isEncoding())
			Thread.sleep(50);
		int frames = Emulicious.getDisplayWindow().getRecordedScreens();
		File mp4 = new File(folder, "test.sms.mp4");
		String video = new String(run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v", "-show_entries",
				"stream=width,height,nb_read_frames", "-of", "csv=p=0", mp4.getPath())).trim();
		Dimension size = Emulicious.getDisplayWindow().getScreenSize(1f, false);
		// With csv=p=0, ffprobe prints "width,height,frames", and the frame count must equal the
		// screens the display window recorded.
		assertEquals(size.width + "," + size.height + "," + frames, video);
		assertTrue(frames > 10, frames + " frames in a second");
		assertFalse(VideoRecorder.hasTempFiles(folder));

		File frame = new File(folder, "frame.png");
		run("ffmpeg", "-v", "error", "-i", mp4.getPath(), "-frames:v", "1", frame.getPath());
		BufferedImage first = ImageIO.read(frame);
		BufferedImage screen = Emulicious.getDisplayWindow().getCurrentImage(1f, false);
		// Samples every fourth pixel and allows each colour channel to differ by up to 8, since
		// the video encoding is lossy.
		for (int y = 0; y < first.getHeight(); y += 4)
			for (int x = 0; x < first.getWidth(); x += 4)
				for (int shift = 0; shift < 24; shift += 8)
					assertEquals(screen.getRGB(x, y) >> shift & 0xff, first.getRGB(x, y) >> shift & 0xff, 8, x + "," + y);

		// the PSG tone: period 0xfe, 3579545 / 32 / 254 = 440 Hz
		byte[] pcm = run("ffmpeg", "-v", "error", "-i", mp4.getPath(), "-map", "0:a", "-ac", "1", "-ar", "44100", "-f", "s16le", "-");
		// s16le output has two bytes a sample; it is mono at 44100 Hz.
		short[] wave = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(wave);
		int high = 0, rises = 0;
		for (short sample : wave)
			high = Math.max(high, sample);
		// Counts upward crossings of half the peak, one for each period of the square wave. For
		// example, 220 rises in 22050 samples give 220 * 44100 / 22050 = 440 Hz.
		for (int i = 1; i < wave.length; i++)
			if (wave[i - 1] < high / 2 && wave[i] >= high / 2)
				rises++;
		assertEquals(440, rises * 44100 / wave.length, 10);
	}

	private static JDialog showingDialog() throws Exception {
		// Polls up to 100 × 50 ms = 5 s for any showing JDialog.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JDialog) window;
		}
		throw new AssertionError("no dialog");
	}

	@Test
	@Order(4)
	void tellsWhenTheFFMPEGPathSetIsWrong() throws Exception {
		// invokeLater is used because the dialog is modal: invokeAndWait would block until it
		// closes.
		SwingUtilities.invokeLater(() -> menuItem(Emulicious.getFrame().getJMenuBar(), "Video Recording Settings...").doClick());
		JDialog settings = showingDialog();
		String wrong = new File(home, "no-ffmpeg").getPath();
		SwingUtilities.invokeAndWait(() -> {
			// Reaches the path field as the first component of the first component of the content
			// pane's first component.
			JTextField ffmpegPath = (JTextField) ((Container) ((Container) settings.getContentPane().getComponent(0)).getComponent(0)).getComponent(0);
			assertEquals("ffmpeg", ffmpegPath.getText());
			ffmpegPath.setText(wrong);
			// Pressing the default button applies the path and closes the dialog, as the next two
			// assertions check.
			settings.getRootPane().getDefaultButton().doClick();
		});
		assertFalse(settings.isShowing());
		assertEquals(wrong, Emulicious.getProperties().getProperty("FFMPEGPath"));

		// The error message is a modal dialog, so the click is queued rather than waited on.
		SwingUtilities.invokeLater(() -> menuItem(Emulicious.getFrame().getJMenuBar(), "Start/Stop Video Recording").doClick());
		JDialog error = showingDialog();
		JOptionPane pane = (JOptionPane) error.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().startsWith("Could not start the video recording"), pane.getMessage().toString());
		SwingUtilities.invokeAndWait(error::dispose);
		assertFalse(VideoRecorder.isRecording());
	}

	@Test
	@Order(5)
	void runsAGameBoyProgramAndReturnsToASavedState() throws Exception {
		File file = system.GBTestPrograms.write(system.GBTestPrograms.picture(), new File(home, "test.gb"));
		Emulicious.openFile(file, null, false, false);
		Thread.sleep(500);
		// the tile at (0,0) is black, the background white
		assertEquals(0x000000, pixel(2, 2));
		assertEquals(0xffffff, pixel(100, 100));

		Emulicious emulicious = Emulicious.getInstance();
		File state = new File(home, "test.sna");
		int frames;
		synchronized (emulicious) {
			emulicious.gameBoyState(true, state);
			// RAM byte 0 serves as a value the program changes over time. It must differ after 300
			// ms and equal the saved value right after the load, with both read inside the
			// synchronized blocks.
			frames = Emulicious.getSystem().getRAM()[0];
		}
		Thread.sleep(300);
		synchronized (emulicious) {
			assertTrue(Emulicious.getSystem().getRAM()[0] != frames);
			emulicious.gameBoyState(false, state);
			assertEquals(frames, Emulicious.getSystem().getRAM()[0]);
		}
		// channel 1's tone goes on after the load
		byte[] wav = record("loaded");
		// Only the second half of the recording must hold a non-zero byte.
		assertTrue(IntStream.range(wav.length / 2, wav.length).anyMatch(i -> wav[i] != 0));
	}

	@Test
	@Order(6)
	void switchesToMode4LateInTheFrame() throws Exception {
		// The program waits for line 150 (V counter) before its register writes, so its first mode 4
		// line shows tile row 18 of the name table at 0x3800 (register 2 is 0xff).
		File file = smsProgram(home);
		byte[] rom = Files.readAllBytes(file.toPath());
		rom[7] = 0x10;
		System.arraycopy(HexFormat.of().parseHex("db7efe9620fac36800"), 0, rom, 0x10, 9);
		Files.write(file.toPath(), rom);
		Emulicious.openFile(file, null, false, false);
		Thread.sleep(500);
		// The red tile at (4, 4) shows that the late switch still gives the expected first row.
		assertEquals(0xff0000, pixel(4, 4));
	}

	@Test
	@Order(7)
	void doublesTheWindowAtScale2FromTheViewMenu() throws Exception {
		// The height at scale 1, against which the doubled window is checked.
		int height = Emulicious.getDisplayWindow().getHeight();
		// a choice that keeps the window's size (the ticked scale) leaves the next one resizing it
		SwingUtilities.invokeAndWait(() -> menuItem(menuItem(Emulicious.getFrame().getJMenuBar(), "Scale"), "1").doClick());
		SwingUtilities.invokeAndWait(() -> menuItem(menuItem(Emulicious.getFrame().getJMenuBar(), "Scale"), "2").doClick());
		// The height doubles and the chosen scale is stored as the "Scale" property.
		assertEquals(2 * height, Emulicious.getDisplayWindow().getHeight());
		assertEquals("2", Emulicious.getProperties().getProperty("Scale"));
		// the later tests' windows open at scale 1
		SwingUtilities.invokeAndWait(() -> menuItem(menuItem(Emulicious.getFrame().getJMenuBar(), "Scale"), "1").doClick());
	}

	@Test
	@Order(8)
	void leavesAMutedChannelOutOfTheSound() throws Exception {
		// the Master System program's tone on the first square wave channel
		Emulicious.openFile(smsProgram(home), null, false, false);
		SwingUtilities.invokeAndWait(() -> {
			JMenu sound = (JMenu) menuItem(Emulicious.getFrame().getJMenuBar(), "Sound");
			sound.setSelected(true);
			// The menu is selected only around the click and deselected right after it.
			menuItem(sound, "Mute Square Wave Channel 1").doClick();
			sound.setSelected(false);
		});
		// the samples mixed before the mute are played out at the end of their frame
		Thread.sleep(100);
		byte[] wav = record("muted");
		// A WAV file has a 44-byte header; more than 10000 data bytes follow, and all of them must
		// be zero.
		assertTrue(wav.length > 44 + 10000);
		for (int i = 44; i < wav.length; i++)
			assertEquals(0, wav[i]);
	}

	private static byte[] record(String name) throws Exception {
		// Records for 500 ms into name + ".wav" in the temporary home, which the caller reads
		// back.
		SoundRecorder.getInstance().startRecording(home, new File(name), new boolean[] { true }, true);
		Thread.sleep(500);
		SoundRecorder.getInstance().stopRecording();
		return Files.readAllBytes(new File(home, name + ".wav").toPath());
	}

	@Test
	@Order(100)
	void savesTheSettingsOnClose() throws Exception {
		Emulicious.getProperties().setProperty("SomeSetting", "42");
		// Closing the window writes the settings, including the value set just before.
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(new WindowEvent(Emulicious.getFrame(), WindowEvent.WINDOW_CLOSING)));
		File ini = new File(Emulicious.getHomeDirectory(), "Emulicious.ini");
		// The settings file lies under the temporary home, because user.home was redirected before
		// the start.
		assertTrue(ini.getPath().startsWith(home.getPath()));
		common.Properties saved = new common.Properties();
		try (InputStream in = new FileInputStream(ini)) {
			saved.load(in);
		}
		// The stored "42" is read back as an int.
		assertEquals(42, saved.getInt("SomeSetting"));
	}
}
