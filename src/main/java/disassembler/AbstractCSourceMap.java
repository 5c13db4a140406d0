package disassembler;

import java.io.File;

/**
 * A C source map that finds the files it names below a root folder.
 */
public abstract class AbstractCSourceMap implements CSourceMap {

	private final File rootFolder;

	public AbstractCSourceMap(File rootFolder) {
		this.rootFolder = rootFolder;
	}

	/**
	 * Returns the file of the given name or path: as given if it exists, else in the root folder, else in a folder
	 * below it; null if there is none.
	 */
	protected File findFile(String name) {
		if (name == null) {
			return null;
		}
		// A relative name is tried first against the working directory.
		File file = new File(name);
		if (file.isFile()) {
			return file;
		}
		// Without a root, only the name as given can match.
		if (rootFolder == null) {
			return null;
		}
		file = new File(rootFolder, name);
		if (file.isFile()) {
			return file;
		}
		return find(rootFolder, file.getName());
	}

	/**
	 * Files in a folder win over those in its subfolders. The first subfolder that holds a match
	 * wins, in listFiles order, which is unsorted.
	 */
	private static File find(File folder, String name) {
		File[] files = folder.listFiles();
		// listFiles gives null for a folder that can't be read.
		if (files == null) {
			return null;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().equals(name)) {
				return file;
			}
		}
		for (File file : files) {
			if (file.isDirectory()) {
				File found = find(file, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
