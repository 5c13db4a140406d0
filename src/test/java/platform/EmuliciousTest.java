package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EmuliciousTest {

	@Test
	void startsWithItsWindowAndSavesTheSettingsOnClose() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		Emulicious.main(new String[0]);
		assertTrue(Emulicious.isReady());
		assertTrue(Emulicious.getFrame().isShowing());
		assertTrue(Emulicious.getDisplayWindow().isShowing());

		Emulicious.getProperties().setProperty("SomeSetting", "42");
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(new WindowEvent(Emulicious.getFrame(), WindowEvent.WINDOW_CLOSING)));
		File ini = new File(Emulicious.getHomeDirectory(), "Emulicious.ini");
		assertTrue(ini.getPath().startsWith(home.getPath()));
		common.Properties saved = new common.Properties();
		try (java.io.InputStream in = new java.io.FileInputStream(ini)) {
			saved.load(in);
		}
		assertEquals(42, saved.getInt("SomeSetting"));
	}
}
