/*
 * Holds two newline-separated byte tables read from a gzip resource and looks up dotted domain
 * names in them by binary search. load reads each table as an int length followed by that many
 * bytes. It then publishes both arrays together under the instance monitor and only after that
 * releases loadedLatch, so a caller can wait on the latch before passing either array to search.
 * search uses no instance state: it takes a table and a domain already split into byte labels.
 */
package app.net.suffix;

import common.IoUtil;

import java.io.EOFException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import stream.DataReader;
import stream.GunzipSource;
import stream.InputSource;
import stream.Logging;
import stream.StreamTimeout;

public final class PublicSuffixList {
    public static final String[] EMPTY_RULES = new String[0];
    /**
     * Single-byte label for '*', matching the one rule in WILDCARD_RULES.
     */
    public static final byte[] WILDCARD_LABEL = {42};
    public static final String[] WILDCARD_RULES = new String[]{"*"};
    public static final PublicSuffixList INSTANCE = new PublicSuffixList();
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public byte[] publicSuffixes;
    public byte[] publicSuffixExceptions;
    /**
     * Counted down once, only after both arrays are assigned; a missing resource or a read failure
     * leaves it at 1.
     */
    public final CountDownLatch loadedLatch = new CountDownLatch(1);

    /**
     * Binary search over newline-separated entries in {@code encoded} for the entry that equals
     * the labels from {@code labelIndex} on, joined with dots.
     */
    public static String search(byte[] encoded, byte[][] labels, int labelIndex) {
        // Entries must be sorted by unsigned byte value, and each one, the last included, must end
        // with '\n'. lo is always the start of an entry. hi is either encoded.length or the
        // newline (or -1) just before an entry.
        int hi = encoded.length;
        int lo = 0;
        while (lo < hi) {
            int mid;
            // Move back to the start of the entry containing the midpoint.
            for (mid = (lo + hi) / 2; mid > -1 && encoded[mid] != '\n'; mid--) {
            }
            int start = mid + 1;
            int offset = 1;
            int end;
            // Move forward to the newline terminating the entry.
            while (true) {
                end = start + offset;
                if (encoded[end] == '\n') {
                    break;
                }
                offset++;
            }
            int lineLength = end - start;

            // Walks the labels from labelIndex and the entry byte by byte, feeding a '.' between
            // labels. It stops when a byte differs, when the entry runs out or when the last label
            // runs out.
            int pos = labelIndex;
            int expectDot = 0;
            int byteInLabel = 0;
            int matched = 0;
            int comparison;
            while (true) {
                int value;
                if (expectDot != 0) {
                    value = '.';
                    expectDot = 0;
                } else {
                    value = labels[pos][byteInLabel] & 0xFF;
                }
                comparison = value - (encoded[start + matched] & 0xFF);
                if (comparison != 0) {
                    break;
                }
                matched++;
                byteInLabel++;
                if (matched == lineLength) {
                    break;
                }
                if (labels[pos].length != byteInLabel) {
                    continue;
                }
                if (pos == labels.length - 1) {
                    break;
                }
                pos++;
                // Set to -1 because the '.' step also increments byteInLabel, so the next label is
                // read from index 0.
                byteInLabel = -1;
                expectDot = 1;
            }

            if (comparison >= 0) {
                if (comparison > 0) {
                    lo = end + 1;
                    continue;
                }
                // The prefixes are equal, so the lengths decide. rem counts unmatched entry bytes
                // and labelBytesLeft counts unmatched domain bytes, without dots; the loop stops
                // only when one side is used up. Example: labels co, uk against entry "co" give
                // rem 0 and labelBytesLeft 2, so the domain sorts later and the search moves
                // right. Against "co.uk" both are 0, and the entry is returned.
                int rem = lineLength - matched;
                int labelBytesLeft = labels[pos].length - byteInLabel;
                while (true) {
                    pos++;
                    if (pos >= labels.length) {
                        break;
                    }
                    labelBytesLeft += labels[pos].length;
                }
                if (labelBytesLeft >= rem) {
                    if (labelBytesLeft <= rem) {
                        return new String(encoded, start, lineLength, IoUtil.CHARSET);
                    }
                    lo = end + 1;
                    continue;
                }
            }
            // The domain sorts before this entry, either by a smaller byte or by being shorter, so
            // only the part before the entry's leading newline is kept.
            hi = mid;
        }

        return null;
    }

    public final void load() throws EOFException {
        InputStream resource = PublicSuffixList.class.getResourceAsStream("publicsuffixes.gz");

        // Without the resource both arrays stay null and loadedLatch is not released.
        if (resource == null) {
            return;
        }

        StreamTimeout timeout = new StreamTimeout();
        Logger logger = Logging.LOGGER;

        InputSource source = new InputSource(timeout, resource);
        GunzipSource gzip = new GunzipSource(source);

        DataReader reader = new DataReader(gzip);
        byte[] suffixes;
        byte[] exceptions;

        try {
            int suffixesSize = reader.readInt();
            suffixes = new byte[suffixesSize];
            reader.readFully(suffixes);

            int exceptionsSize = reader.readInt();
            exceptions = new byte[exceptionsSize];
            reader.readFully(exceptions);
        } finally {
            // Closes the reader whether or not reading fails; a failure propagates before any
            // field is set.
            IoUtil.closeQuietly(reader);
        }

        // Assigns both tables under one lock so a reader synchronizing on this instance sees them
        // together.
        synchronized (this) {
            publicSuffixes = suffixes;
            publicSuffixExceptions = exceptions;
        }

        loadedLatch.countDown();
    }
}
