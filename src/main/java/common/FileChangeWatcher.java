package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

/**
 * Tells a listener when a file changes, by looking at its modification time at a fixed interval.
 * The listener runs on the event dispatch thread.
 */
public class FileChangeWatcher {
	private final File file;
	private Timer timer;
	private long lastModified;

	public FileChangeWatcher(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Starts looking every millis milliseconds; changes made before this call are not reported.
	 */
	public void startWatching(int millis, final ActionListener listener) {
		// Stops any earlier timer first, so a second call never leaves two timers firing.
		stopWatching();
		// Taken before the timer starts, so the first tick compares against the time at this call.
		lastModified = file.lastModified();
		timer = new Timer(millis, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				long modified = file.lastModified();
				// Any difference counts as a change, including an older time, or 0 when the file
				// is gone.
				if (modified != lastModified) {
					lastModified = modified;
					listener.actionPerformed(new ActionEvent(FileChangeWatcher.this, ActionEvent.ACTION_PERFORMED, file.getPath()));
				}
			}
		});
		timer.start();
	}

	public void stopWatching() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}
}
