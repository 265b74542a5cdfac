/*
 * Click listener whose branch is picked by a type code set at construction. In onClick as written,
 * no type does more than read a constant into a local variable, and handleClick has an empty body.
 */
package app.ui;

import android.view.View;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class ScreenClickListener implements View.OnClickListener {
    public final int type;

    public ScreenClickListener(int i) {
        this.type = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.type) {
            case 0: {
                int flag = wm_EditorActivity.NO_REQUEST_CODE;
                return;
            }
            case 1:
                break;
            default: {
                int flag = wm_Tablet_MainActivity.NO_PERMISSION_ACTION;
                break;
            }
        }
    }

    private void handleClick(View v) {
    }
}
