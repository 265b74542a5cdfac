package app.ui2;

/**
 * Supplies an int each time it is asked. MenuRowItem keeps one per row.
 */
public interface ValueSupplier {
    int get();
}
