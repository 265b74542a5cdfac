package app.export;

/** An index paired with an enabled flag. */
public final class ExportOption {
	public final int index;
	public final boolean enabled;


	/**
	 * Both values are stored as given, with no checks.
	 */
	public ExportOption(int index, boolean enabled) {
		this.index = index;
		this.enabled = enabled;
	}
}
