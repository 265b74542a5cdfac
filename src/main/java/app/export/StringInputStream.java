/*
 * Reads a string as bytes by keeping only the low eight bits of each char, so a char 0x141 reads
 * as 0x41.
 */
package app.export;

import java.io.InputStream;

/** Streams the low byte of each character of a string, starting at a given index. */
public final class StringInputStream extends InputStream {
	public final String text;
	public int position;


	public StringInputStream(String data, int start) {
		this.text = data;
		// The start is clamped into 0..length. For example, -3 becomes 0, and 99 on a 10-char
		// string becomes 10, so the first read returns -1.
		this.position = Math.max(0, Math.min(start, data.length()));
	}

	@Override
	public final int read() {
		if (this.position < this.text.length()) {
			return this.text.charAt(this.position++) & 0xFF;
		}

		return -1;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) {
		if (this.position >= this.text.length()) {
			return -1;
		}

		int count = Math.min(length, this.text.length() - this.position);

		for (int i = 0; i < count; ++i) {
			// The byte cast keeps the same low eight bits that read() returns, but stores them
			// signed in the buffer.
			buffer[offset + i] = (byte) this.text.charAt(this.position++);
		}

		return count;
	}
}
