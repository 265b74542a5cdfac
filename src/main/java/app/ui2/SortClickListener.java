/*
 * A click listener that switches the theme fragment behind a ThemeAdapter to tab 0, 1 or 2 through
 * the static ThemeFragment.selectThemeTab.
 */
package app.ui2;

import android.view.View;

/**
 * Consolidated OnClickListener that selects tab 0, 1 or 2 in the owning theme fragment.
 */
public final class SortClickListener implements View.OnClickListener {
    public final ThemeAdapter owner;
    public final int kind;

    public SortClickListener(ThemeAdapter targetAdapter, int item) {
        this.kind = item;
        this.owner = targetAdapter;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ThemeFragment.selectThemeTab(owner.fragment, 0);
                break;
            }
            case 1: {
                ThemeFragment.selectThemeTab(owner.fragment, 1);
                break;
            }
            // Any kind other than 0 or 1 selects tab 2.
            default:
                ThemeFragment.selectThemeTab(owner.fragment, 2);
                break;
        }
    }
}
