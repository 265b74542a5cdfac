/*
 * Screen that lists the user's invite cards in a horizontal, snapping list. setupViews copies the
 * account's items into cards before it creates the adapter that reads them. When the account
 * reports more items it also asks the API for tips codes, and it queues a task with this fragment
 * on the main executor. saveCardImage runs an export task for a card and first asks for storage
 * permission on older Android versions, keeping the waiting GUID in pendingGuid for the result
 * forwarder.
 */
package app.ui2;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.mindmap.layout.ActionTask;
import app.settings.adapters.GridPagerSnapHelper;
import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import co.renbevio.android.R;

import java.util.ArrayList;

public class InviteFragment extends BaseFragment {
    public TextView titleView;
    public RecyclerView cardList;
    public ArrayList cards;
    public InviteCardAdapter adapter;
    public String pendingGuid = null;
    /**
     * The launcher is registered as a field initializer, so it exists before the fragment starts,
     * which registerForActivityResult requires.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new app.ui2.ActivityResultForwarder(this));

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_invite;
    }

    @Override
    public final void initViews(View view) {
        this.titleView = (TextView) view.findViewById(R.id.title_text);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.card_view);
        this.cardList = recyclerView;
        LinearLayoutManager lm = new LinearLayoutManager(requireContext());
        // 0 is LinearLayoutManager.HORIZONTAL.
        lm.setOrientation(0);
        recyclerView.setLayoutManager(lm);
        GridPagerSnapHelper snapHelper = new GridPagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        snapHelper.snapEnabled = true;
        ((ImageView) view.findViewById(R.id.back_btn)).setOnClickListener(new androidx.navigation.g_2(26, this));
    }

    @Override
    public final void setupViews() {
        if (UserAccount.getInstance().hasMoreItems) {
            ApiClient.getInstance().fetchTipsCode(new SettingsItem(10));
        }
        ArrayList items = UserAccount.getInstance().getItems();
        // cards is a fresh list filled from the account's items, so adding to or clearing it
        // leaves the list returned by getItems unchanged.
        ArrayList temp = new ArrayList();
        this.cards = temp;
        temp.addAll(items);
        ExecutorUtil.execute2("main", new ActionTask(11, this));
        InviteCardAdapter cardAdapter = new InviteCardAdapter(this);
        this.adapter = cardAdapter;
        this.cardList.setAdapter(cardAdapter);
    }

    public final void saveCardImage(String guid) {
        // From API 30 the export runs without asking for WRITE_EXTERNAL_STORAGE; below that the
        // permission is checked first.
        if (Build.VERSION.SDK_INT >= 30) {
            ExecutorUtil.execute2(null, new ExportRunnable(21, this, guid));
            return;
        }
        // 0 is PERMISSION_GRANTED. When the permission is not granted, the guid is stored so the
        // same card is known when the permission result comes back.
        if (ContextCompat.checkSelfPermission(this.requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.pendingGuid = guid;
            this.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            ExecutorUtil.execute2(null, new ExportRunnable(21, this, guid));
        }
    }
}
