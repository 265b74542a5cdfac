package app.ui2;

/**
 * Supplies a row's icon resource each time it is asked. MenuRowItem keeps one per row.
 */
public interface ValueSupplier {
    int getIconRes();
}
