package common;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that starts in a given directory.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {

	public FileChooser(File currentDirectory) {
		// A null directory makes JFileChooser start in its default directory.
		super(currentDirectory);
	}
}
