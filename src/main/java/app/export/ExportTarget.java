package app.export;

import java.io.File;

/** A directory paired with a file name. */
public final class ExportTarget {
	public final File directory;
	public final String fileName;


	/**
	 * Both values are stored as given, with no checks.
	 */
	public ExportTarget(File directory, String fileName) {
		this.directory = directory;
		this.fileName = fileName;
	}
}
