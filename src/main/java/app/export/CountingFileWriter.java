/*
 * Writes strings to a file through a buffered stream and keeps a running total of the bytes
 * written, which callers can read from bytesWritten.
 */
package app.export;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CountingFileWriter implements Closeable {

    public final BufferedOutputStream stream;
    public long bytesWritten;

    public CountingFileWriter(File file) throws FileNotFoundException {
        this.stream = new BufferedOutputStream(new FileOutputStream(file));
    }

    public final void writeText(String value) throws IOException {
        if (value == null || value.isEmpty()) {
            return;
        }
        // ISO-8859-1 encodes each char as exactly one byte, so bytesWritten grows by the string
        // length. For example, "abc" adds 3, and chars outside that charset become one replacement
        // byte each.
        byte[] data = value.getBytes(StandardCharsets.ISO_8859_1);
        this.stream.write(data);
        this.bytesWritten += (long) data.length;
    }

    @Override
    public final void close() throws IOException {
        this.stream.close();
    }
}
