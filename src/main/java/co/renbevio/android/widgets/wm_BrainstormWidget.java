/*
 * Widget provider that gives each widget instance a click that opens the main activity with the
 * "new_sheet_brainstorm" action, choosing the tablet activity or the phone activity by device
 * type. On each update it builds the same launch intent and sets it on the layout's root view for
 * every widget ID.
 */
package co.renbevio.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.sync.DownloadState;
import app.sync.DisplayUtils;
import app.sync.UserAccount;

public class wm_BrainstormWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            // The method returns as soon as the user is logged out and loginShown is set, which
            // leaves the whole batch untouched.
            if(!UserAccount.getInstance().isLoggedIn() && DownloadState.getInstance().loginShown) {
                return;
            }
            Intent intent;
            if (DisplayUtils.isTablet()) {
                intent = new Intent(context, wm_Tablet_MainActivity.class);
                intent.setAction("tablet_renbevio.widget.new_sheet_brainstorm");
            } else {
                intent = new Intent(context, wm_MainActivity.class);
                intent.setAction("renbevio.widget.new_sheet_brainstorm");
            }
            // Launching from a widget needs NEW_TASK, and CLEAR_TASK makes the activity start in a
            // fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A different action from the other widgets keeps this PendingIntent distinct despite
            // the shared request code 2025; FLAG_UPDATE_CURRENT reuses the one already registered
            // for this action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2025, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wm_widget_layout_brainstorm);
            rv.setOnClickPendingIntent(R.id.root, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
    }
}
