/*
 * Mutable int box used as an out-parameter, as readImageSize does.
 */
package app.sync;

public final class IntRef {
    public int value;

    public IntRef(int n) {
        value = n;
    }

    public IntRef() {
        value = 0;
    }
}
