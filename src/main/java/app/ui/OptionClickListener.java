package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SyncRecord;
import app.settings.adapters.AccountAdapter;
import app.settings.adapters.AccountViewHolder;
import app.settings.adapters.ChoiceClickListener;
import app.settings.adapters.EditClickListener;
import app.settings.adapters.InputValidationListener;
import app.settings.adapters.NonBlankTextWatcher;
import app.settings.adapters.ShowActivityTarget;
import app.settings.adapters.ShowDialogClickListener;
import app.settings.adapters.ShowListItem;
import app.settings.adapters.GroupsFragment;
import app.sync.DisplaySettings;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui2.ChoiceOptionClickListener;
import app.ui2.DialogButtonColorizer;
import app.ui2.GroupItemViewHolder;
import app.ui2.GroupSelectorDialogFragment;
import app.ui2.HistoryPreviewFragment;
import app.ui2.SettingsItem2;
import app.ui2.SettingsItemViewHolder;
import app.ui2.SettingsRow;
import app.ui2.ShowFragment;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_HistoryActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import androidx.fragment.app.FragmentTransaction;

/**
 * Click handler shared by several list rows; {@code action} selects which behaviour runs.
 */
public final class OptionClickListener implements View.OnClickListener
{
    public final int action;
    public final Object owner;
    public final int position;
    public final Object payload;

    public OptionClickListener(int position, Object owner, int action, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
        this.position = position;
    }

    /**
     * The adapters pass the owner first and the row's holder or item before the action.
     */
    public OptionClickListener(Object owner, int position, Object payload, int action) {
        this(position, owner, action, payload);
    }

    @Override
    public final void onClick(final View view) {
        final int action = this.action;
        int checkedItem = 2;
        final int position = this.position;
        final Object payload = this.payload;
        final Object owner = this.owner;
        int imageType = 0;
        switch (action) {
            case 0:
            {
                final GroupSelectorAdapter groupSelectorAdapter = (GroupSelectorAdapter) owner;
                final View moreIcon = ((GroupViewHolder) payload).moreIcon;
                final wm_GroupSelectorActivity activity = groupSelectorAdapter.activity;
                final GroupManager instance = GroupManager.getInstance();
                final Group group = instance.getVisibleAt(position);
                final ArrayList children = group.children;
                // Only groups with children can be expanded or collapsed
                if (children != null && children.size() > 0) {
                    if (group.expanded) {
                        moreIcon.animate().rotation(-90.0f).setDuration(100L);
                    }
                    else {
                        moreIcon.animate().rotation(90.0f).setDuration(100L);
                    }
                    group.setExpanded(!group.expanded);
                    activity.groupAdapter.notifyItemChanged(position);
                    GroupManager.getInstance().applyTreeChanges();
                    activity.requestGroups();
                }
                return;
            }
            case 1:
            {
                final GroupListAdapter2 groupListAdapter2 = (GroupListAdapter2) owner;
                final View moreView = ((GroupViewHolder) payload).moreIcon;
                final GroupSelectorSheet fragment = groupListAdapter2.fragment;
                final GroupManager instance = GroupManager.getInstance();
                final Group group = instance.getVisibleAt(position);
                final ArrayList children = group.children;
                if (children != null && children.size() > 0) {
                    if (group.expanded) {
                        moreView.animate().rotation(-90.0f).setDuration(100L);
                    }
                    else {
                        moreView.animate().rotation(90.0f).setDuration(100L);
                    }
                    group.setExpanded(!group.expanded);
                    fragment.adapter.notifyItemChanged(position);
                    GroupManager.getInstance().applyTreeChanges();
                    fragment.reloadGroups();
                }
                return;
            }
            case 2: {
                final HistoryAdapter historyAdapter = (HistoryAdapter) owner;
                final SyncRecord syncRecord = (SyncRecord) payload;
                final wm_HistoryActivity activity = historyAdapter.activity;
                // Without a subscription only the most recent versions can be opened
                if (!UserAccount.getInstance().isSubscribed() && position > 4) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    alertDialog.setMessage(R.string.version_history_sub);
                    alertDialog.setPositiveButton((CharSequence)activity.getString(R.string.sub_now), (DialogInterface.OnClickListener)new DialogClickListener3(0, historyAdapter));
                    alertDialog.setNegativeButton((CharSequence)activity.getString(R.string.sub_not_now), (DialogInterface.OnClickListener)new DialogDismissListener(10));
                    alertDialog.show();
                    return;
                }
                final Bundle bundle = new Bundle();
                bundle.putString("date_title", activity.dateFormat.format(syncRecord.date));
                bundle.putString("sheet_guid", syncRecord.path);
                bundle.putString("guid", syncRecord.key);
                bundle.putBoolean("can_be_restored", syncRecord.deleted);
                bundle.putBoolean("restore_allowed", !activity.readOnly);
                activity.launchActivityWithExtras(activity, wm_HistoryPreviewActivity.class, bundle, 1);
                return;
            }
            case 3: {
                final AccountAdapter accountAdapter = (AccountAdapter)owner;
                final int bindingAdapterPosition = ((AccountViewHolder)(payload)).getBindingAdapterPosition();
                final wm_AccountActivity activity = accountAdapter.activity;
                int adapterIndex = -1;
                if (bindingAdapterPosition >= 0) {
                    adapterIndex = bindingAdapterPosition;
                }
                else{
                    adapterIndex = position;
                }
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.alert_dialog_theme);
                builder.setTitle(R.string.editname);
                final View contentView = activity.getLayoutInflater().inflate(R.layout.wm_layout_new_group, (ViewGroup)null);
                final EditText editText = (EditText)contentView.findViewById(R.id.new_group_value);
                editText.setPadding(10, 0, 10, 0);
                contentView.findViewById(R.id.new_group_icon_btn).setVisibility(View.GONE);
                builder.setView(contentView);
                editText.setSingleLine();
                editText.setTextSize(14.0f);
                editText.setText(UserAccount.getInstance().getName());
                builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)new EditClickListener(activity, editText, adapterIndex, 0));
                builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)new DialogDismissListener2(7));
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener((DialogInterface.OnShowListener)new InputValidationListener((EditText)editText, dialog, 0));
                editText.addTextChangedListener((TextWatcher) new NonBlankTextWatcher(dialog, 0));
                dialog.getWindow().setWindowAnimations(R.style.dialog);
                dialog.getWindow().setGravity(48);
                final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.y = 300;
                dialog.getWindow().setAttributes(attributes);
                dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                dialog.show();
                activity.show_keyboard(editText);
                return;
            }
            case 4: {
                final ShowListItem showListItem = (ShowListItem)payload;
                final GroupsFragment showSettingsViewHolder = (GroupsFragment)owner;
                final int bindingAdapterPosition = showSettingsViewHolder.getBindingAdapterPosition();
                final ShowActivityTarget activityTarget = showListItem.activityTarget;
                int adapterIndex;
                if (bindingAdapterPosition >= 0) {
                    adapterIndex = bindingAdapterPosition;
                }
                else {
                    adapterIndex = position;
                }
                switch (activityTarget.index) {
                    case 0: {
                        final wm_ShowActivity activity = activityTarget.activity;
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((Context)activity, R.style.alert_dialog_theme);
                        builder.setTitle((CharSequence)activity.getResources().getString(R.string.reading_speed));
                        final NumberPicker numberPicker = new NumberPicker((Context)activity);
                        numberPicker.setMaxValue(1000);
                        numberPicker.setMinValue(10);
                        final FrameLayout container = new FrameLayout(activity);
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                        layoutParams.leftMargin = 50;
                        layoutParams.rightMargin = 50;
                        numberPicker.setLayoutParams((ViewGroup.LayoutParams) layoutParams);
                        numberPicker.setValue(DisplaySettings.getInstance().readingSpeed);
                        container.addView((View) numberPicker);
                        builder.setView((View)container);
                        builder.setPositiveButton((CharSequence)activity.getResources().getString(R.string.ok), (DialogInterface.OnClickListener)new EditClickListener(activity, numberPicker, adapterIndex, 2));
                        builder.setNegativeButton((CharSequence)activity.getResources().getString(R.string.cancel), (DialogInterface.OnClickListener)new DialogDismissListener2(15));
                        final AlertDialog dialog = builder.create();
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        break;
                    }
                    case 1: {
                        final String[] items = new String[4];
                        final wm_ShowActivity activity = activityTarget.activity;
                        items[0] = activity.getResources().getString(R.string.setting_image_as_small);
                        items[1] = activity.getResources().getString(R.string.setting_image_as_medium);
                        items[2] = activity.getResources().getString(R.string.setting_image_as_medium_plus);
                        items[3] = activity.getResources().getString(R.string.setting_image_as_large);
                        final String imageSize = DisplaySettings.getInstance().getImageSize();
                        final char checkedSize = imageSize.equals("large") ? '\u0003' : (imageSize.equals("medium") ? '\u0001' : (imageSize.equals("medium+") ? '\u0002' : '\0'));
                        final AtomicInteger selection = new AtomicInteger();
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((Context)activity);
                        builder.setTitle((CharSequence)activity.getResources().getString(R.string.setting_image_as));
                        builder.setSingleChoiceItems((CharSequence[])items, (int)checkedSize, (DialogInterface.OnClickListener)new ChoiceClickListener(selection, 0));
                        builder.setPositiveButton((CharSequence)activity.getResources().getString(R.string.ok), (DialogInterface.OnClickListener)new ShowDialogClickListener(activity, selection, (int)checkedSize, adapterIndex, 0));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogShowListener(dialog, 23));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        break;
                    }
                    case 2: {
                        final String[] items = new String[3];
                        final wm_ShowActivity activity = activityTarget.activity;
                        items[0] = activity.getResources().getString(R.string.setting_image_compress);
                        items[1] = activity.getResources().getString(R.string.setting_image_original);
                        items[2] = activity.getResources().getString(R.string.setting_image_ask);
                        if (DisplaySettings.getInstance().imageType != 0) {
                            if (DisplaySettings.getInstance().imageType < 0) {
                                checkedItem = 1;
                            }
                            else {
                                checkedItem = 0;
                            }
                        }
                        final AtomicInteger selection = new AtomicInteger();
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((Context)activity);
                        builder.setTitle((CharSequence)activity.getResources().getString(R.string.setting_image_addtype));
                        builder.setSingleChoiceItems((CharSequence[])items, checkedItem, (DialogInterface.OnClickListener)new ChoiceClickListener(selection, 1));
                        builder.setPositiveButton((CharSequence)activity.getResources().getString(R.string.ok), (DialogInterface.OnClickListener)new ShowDialogClickListener(activity, selection, checkedItem, adapterIndex, 1));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogShowListener(dialog, 22));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        break;
                    }
                    default: {
                        final wm_ShowActivity activity = activityTarget.activity;
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((Context)activity);
                        builder.setTitle((CharSequence)activity.getResources().getString(R.string.export_footer));
                        final View contentView = activity.getLayoutInflater().inflate(R.layout.wm_layout_new_group, (ViewGroup)null);
                        final EditText editText = (EditText)contentView.findViewById(R.id.new_group_value);
                        editText.setPadding(10, 0, 10, 0);
                        contentView.findViewById(R.id.new_group_icon_btn).setVisibility(View.GONE);
                        builder.setView(contentView);
                        editText.setSingleLine();
                        editText.setTextSize(14.0f);
                        editText.setText(DisplaySettings.getInstance().customFooter);
                        builder.setPositiveButton((CharSequence)activity.getResources().getString(R.string.ok), (DialogInterface.OnClickListener)new EditClickListener(activity, editText, adapterIndex, 1));
                        builder.setNegativeButton((CharSequence)activity.getResources().getString(R.string.cancel), (DialogInterface.OnClickListener)new DialogDismissListener2(14));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogShowListener(dialog, 24));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        activity.show_keyboard(editText);
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        dialog.getWindow().setGravity(48);
                        final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                        attributes.y = 300;
                        dialog.getWindow().setAttributes(attributes);
                        dialog.show();
                        break;
                    }
                }
                return;
            }
            case 6: {
                final app.ui2.GroupSelectorAdapter groupSelectorAdapter = (app.ui2.GroupSelectorAdapter)owner;
                final View moreButton = ((GroupItemViewHolder)payload).moreButton;
                final GroupSelectorDialogFragment fragment = groupSelectorAdapter.fragment;
                final GroupManager instance = GroupManager.getInstance();
                final Group group = instance.getVisibleAt(position);
                final ArrayList children = group.children;
                if (children != null && !children.isEmpty()) {
                    if (group.expanded) {
                        moreButton.animate().rotation(-90.0f).setDuration(100L);
                    }
                    else {
                        moreButton.animate().rotation(90.0f).setDuration(100L);
                    }
                    group.setExpanded(!group.expanded);
                    fragment.adapter.notifyItemChanged(position);
                    GroupManager.getInstance().applyTreeChanges();
                    fragment.loadGroups();
                }
                return;
            }
            case 7: {
                final app.ui2.HistoryAdapter historyAdapter = (app.ui2.HistoryAdapter)owner;
                final SyncRecord syncRecord = (SyncRecord)payload;
                final String path = syncRecord.path;
                final Fragment fragment = historyAdapter.fragment;
                if (UserAccount.getInstance().isSubscribed() || position <= 4) {
                    if (!fragment.isAdded()) {
                        return;
                    }
                    final wm_Tablet_HistoryActivity wmTabletHistoryActivity = (wm_Tablet_HistoryActivity)fragment.requireActivity();
                    final String key = syncRecord.key;
                    if (!path.equals(wmTabletHistoryActivity.sheetGuid)) {
                        return;
                    }
                    // Reuse the preview fragment for this version if it was already added
                    HistoryPreviewFragment historyPreviewFragment = (HistoryPreviewFragment) wmTabletHistoryActivity.fragmentManager.findFragmentByTag(key);
                    if (historyPreviewFragment == null) {
                        final boolean readOnly = wmTabletHistoryActivity.readOnly;
                        historyPreviewFragment = new HistoryPreviewFragment();
                        final Bundle arguments = new Bundle();
                        arguments.putString("sheet_guid", path);
                        arguments.putString("guid", key);
                        arguments.putBoolean("can_be_restored", syncRecord.deleted);
                        arguments.putBoolean("restore_allowed", !readOnly);
                        arguments.putString("date_title", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(syncRecord.date));
                        ((Fragment)historyPreviewFragment).setArguments(arguments);
                        wmTabletHistoryActivity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_layout, (Fragment)historyPreviewFragment, key).addToBackStack(key).commit();
                        return;
                    }
                    wmTabletHistoryActivity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(historyPreviewFragment).commit();
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.alert_dialog_theme);
                builder.setMessage(R.string.version_history_sub);
                builder.setPositiveButton(R.string.sub_now, (DialogInterface.OnClickListener)new DialogClickListener3(9, historyAdapter));
                builder.setNegativeButton((CharSequence)fragment.getString(R.string.sub_not_now), (DialogInterface.OnClickListener)new DialogDismissListener(10));
                builder.show();
                return;
            }
            default: {
                final int holderPosition = ((SettingsItemViewHolder)owner).getBindingAdapterPosition();
                final SettingsItem2 settingsItem2 = (SettingsItem2) payload;
                final int itemPosition = (holderPosition >= 0) ? holderPosition : position;
                final SettingsRow valueSource = settingsItem2.valueSource;
                switch (valueSource.kind) {
                    case 0: {
                        final ShowFragment fragment = valueSource.owner;
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                        builder.setTitle(R.string.export_footer);
                        final View contentView = fragment.getLayoutInflater().inflate(R.layout.wm_layout_new_group, (ViewGroup)null);
                        final EditText editText = (EditText)contentView.findViewById(R.id.new_group_value);
                        editText.setPadding(10, 0, 10, 0);
                        contentView.findViewById(R.id.new_group_icon_btn).setVisibility(View.GONE);
                        builder.setView(contentView);
                        editText.setSingleLine();
                        editText.setTextSize(14.0f);
                        editText.setText(DisplaySettings.getInstance().customFooter);
                        builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)new EditClickListener(fragment, editText, itemPosition, 5));
                        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)new DialogDismissListener(23));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogButtonColorizer(dialog, 23));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        fragment.focusViewDelayed(editText);
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        dialog.getWindow().setGravity(48);
                        final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                        attributes.y = 300;
                        dialog.getWindow().setAttributes(attributes);
                        dialog.show();
                        return;
                    }
                    case 1: {
                        final ShowFragment fragment = valueSource.owner;
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                        builder.setTitle(R.string.reading_speed);
                        final NumberPicker numberPicker = new NumberPicker(fragment.requireContext());
                        numberPicker.setMaxValue(1000);
                        numberPicker.setMinValue(10);
                        final FrameLayout container = new FrameLayout(fragment.requireContext());
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                        layoutParams.leftMargin = 50;
                        layoutParams.rightMargin = 50;
                        numberPicker.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
                        numberPicker.setValue(DisplaySettings.getInstance().readingSpeed);
                        container.addView((View)numberPicker);
                        builder.setView((View)container);
                        builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)new EditClickListener(fragment, numberPicker, itemPosition, 4));
                        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)new DialogDismissListener(22));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogButtonColorizer(dialog, 22));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        return;
                    }
                    case 2: {
                        final String[] options = new String[2];
                        final ShowFragment fragment = valueSource.owner;
                        options[0] = fragment.getString(R.string.muse);
                        options[1] = fragment.getString(R.string.other_folder);
                        if (DisplaySettings.getInstance().launchFolder.equals("other_folder")) {
                            checkedItem = 1;
                        }
                        else {
                            checkedItem = 0;
                        }
                        final AtomicInteger selection = new AtomicInteger();
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext(), R.style.alert_dialog_theme);
                        builder.setTitle(R.string.show);
                        builder.setSingleChoiceItems(options, checkedItem, (DialogInterface.OnClickListener)new ChoiceClickListener(selection, 4));
                        builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)new ChoiceOptionClickListener(fragment, selection, checkedItem, itemPosition, 2));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogButtonColorizer(dialog, 25));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        return;
                    }
                    case 3: {
                        final String[] options = new String[4];
                        final ShowFragment fragment = valueSource.owner;
                        options[0] = fragment.getString(R.string.setting_image_as_small);
                        options[1] = fragment.getString(R.string.setting_image_as_medium);
                        options[2] = fragment.getString(R.string.setting_image_as_medium_plus);
                        options[3] = fragment.getString(R.string.setting_image_as_large);
                        final String imageSize = DisplaySettings.getInstance().getImageSize();
                        if (imageSize.equals("large")) {
                            checkedItem = 3;
                        }
                        else if (imageSize.equals("medium")) {
                            checkedItem = 1;
                        }
                        else if (!imageSize.equals("medium+")) {
                            checkedItem = 0;
                        }
                        final AtomicInteger selection = new AtomicInteger();
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext(), R.style.alert_dialog_theme);
                        builder.setTitle(R.string.setting_image_as);
                        builder.setSingleChoiceItems(options, checkedItem, (DialogInterface.OnClickListener)new ChoiceClickListener(selection, 3));
                        builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)new ChoiceOptionClickListener(fragment, selection, checkedItem, itemPosition, 1));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogButtonColorizer(dialog, 24));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        return;
                    }
                    default: {
                        final String[] options = new String[3];
                        final ShowFragment fragment = valueSource.owner;
                        options[0] = fragment.getString(R.string.setting_image_compress);
                        options[1] = fragment.getString(R.string.setting_image_original);
                        options[2] = fragment.getString(R.string.setting_image_ask);
                        if (DisplaySettings.getInstance().imageType == 0) {
                            imageType = 2;
                        }
                        else if (DisplaySettings.getInstance().imageType < 0) {
                            imageType = 1;
                        }
                        final AtomicInteger selection = new AtomicInteger();
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                        builder.setTitle(R.string.setting_image_addtype);
                        builder.setSingleChoiceItems(options, imageType, (DialogInterface.OnClickListener)new ChoiceClickListener(selection, 2));
                        builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)new ChoiceOptionClickListener(fragment, selection, imageType, itemPosition, 0));
                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener((DialogInterface.OnShowListener)new DialogButtonColorizer(dialog, 21));
                        dialog.getWindow().setBackgroundDrawable((Drawable)new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        dialog.show();
                        dialog.getWindow().setWindowAnimations(R.style.dialog);
                        return;
                    }
                }
            }
        }
    }

    public OptionClickListener(RecyclerView.Adapter adapter, int position, Object payload, int action) {
        this.action = action;
        this.owner = adapter;
        this.position = position;
        this.payload = payload;
    }
}
