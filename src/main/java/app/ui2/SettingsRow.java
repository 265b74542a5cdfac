/*
 * Pairs a row kind with the ShowFragment it belongs to and has no behavior of its own.
 */
package app.ui2;

public final class SettingsRow {

    public final int kind;

    public final ShowFragment owner;

    public SettingsRow(ShowFragment fragment, int mode) {
        this.kind = mode;
        this.owner = fragment;
    }
}
