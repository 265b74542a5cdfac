/*
 * Shows the group list in a bottom sheet that fills most of the screen, with a close button, and
 * refreshes the list when a GroupEvent arrives. The sheet reads an optional file URI and import
 * type from its arguments. It registers with the default EventBus when its view is created and
 * unregisters in onDestroy. Events that arrive between onStop and onStart are held in
 * pendingEvents and flushed by onStart, so the list is rebuilt only while the sheet is started.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.GroupManager;

import co.renbevio.android.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;


import app.events.GroupEvent;

import java.util.ArrayList;
import java.util.Iterator;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GroupSelectorSheet extends BottomSheetDialogFragment {
    public final GroupListAdapter2 adapter = new GroupListAdapter2(this);
    /**
     * Set from the "file_uri" and "import_type" arguments in onCreateView. Both stay null when the
     * sheet has no arguments.
     */
    public String fileUri;
    public String importType;
    /**
     * Shared by onEvent and onStart. It holds events received while stopped is true, and both
     * methods clear it after flushing.
     */
    public final ArrayList pendingEvents = new ArrayList();
    /**
     * True from onStop until the next onStart.
     */
    public boolean stopped = false;

    /**
     * The single refresh path: onCreateView, onEvent and onStart all rebuild the adapter's
     * contents through GroupManager here.
     */
    public final void reloadGroups() {
        GroupManager.getInstance().buildVisibleList(new androidx.fragment.app.i_2(11, this.adapter));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wm_fragment_group_selector, container, false);
        RecyclerView groupListView = (RecyclerView) view.findViewById(R.id.group_list_view);
        View closeBtn = (ImageView) view.findViewById(R.id.close_btn);
        groupListView.setHasFixedSize(true);
        groupListView.setLayoutManager(new LinearLayoutManager(requireContext()));
        groupListView.setAdapter(this.adapter);
        closeBtn.setOnClickListener(new androidx.navigation.g_2(4, this));
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.fileUri = bundle.getString("file_uri");
            this.importType = bundle.getString("import_type");
        }
        // The list is loaded before registering, so the first fill does not wait for an event.
        reloadGroups();
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public final void onDestroy() {
        // Unregisters only if this instance was actually registered in onCreateView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    // Events received while stopped are queued and handled in onStart.
    @Subscribe
    public void onEvent(GroupEvent event) {
        this.pendingEvents.add(event);
        if (!this.stopped) {
            // However many events are queued, at most one reload runs and the event objects are
            // not read. The list is rebuilt from GroupManager, so one pass covers them all.
            Iterator it = this.pendingEvents.iterator();
            if (it.hasNext()) {
                GroupEvent ev = (GroupEvent) it.next();
                reloadGroups();
            }
            this.pendingEvents.clear();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.stopped = false;
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            View bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Size and expand the sheet to 95% of the screen height.
                ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // Worked example: with 2010 pixels, the margin is 2010 / 20 = 100 by integer
                // division, so both the height and the peek height below are 1910.
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int margin = screenHeight / 20;
                params.height = screenHeight - margin;
                bottomSheet.setLayoutParams(params);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                int screenHeight2 = getResources().getDisplayMetrics().heightPixels;
                behavior.setPeekHeight(screenHeight2 - (screenHeight2 / 20));
                behavior.setState(3);
            }
        }
        // Flushes events queued while stopped, using the same single reload as onEvent.
        Iterator it = this.pendingEvents.iterator();
        if (it.hasNext()) {
            GroupEvent ev = (GroupEvent) it.next();
            reloadGroups();
        }
        this.pendingEvents.clear();
    }

    @Override
    public final void onStop() {
        this.stopped = true;
        super.onStop();
    }
}
