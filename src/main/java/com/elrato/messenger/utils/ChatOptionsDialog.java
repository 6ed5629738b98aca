/*
 * Shows a list of chat actions in one reusable dialog and reports the chosen action key to a
 * listener. The constructor builds the dialog once, around an empty adapter and a hidden custom
 * title. Each call to showOptions or showOptionsForModel replaces the stored keys, refills the
 * adapter with localized labels in the same order, and shows the dialog. The click handler maps
 * the tapped position back to the stored key, so options and the adapter must stay index-aligned.
 */
package com.elrato.messenger.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ActionSelectListener;
import com.elrato.messenger.model.CustomerModel;

import java.util.List;

public class ChatOptionsDialog {

    public AlertDialog dialog;
    public ListView listView;
    public ArrayAdapter<String> adapter;
    /**
     * Raw action keys in display order; the click handler reads position N from here, so this list
     * must match the adapter entries built from it.
     */
    public List<String> options;
    public Context context;
    /**
     * May stay null, in which case a tap only closes the dialog.
     */
    public ActionSelectListener listener;
    public TextView titleView;
    /**
     * Id passed back with every selection; only showOptions assigns it, so showOptionsForModel
     * reports whatever was last set, or 0 if nothing was.
     */
    public int targetId;

    public ChatOptionsDialog(Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Starts empty; labels are added on each show call, and this same adapter instance stays
        // attached to the dialog for its whole life.
        adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Closes the dialog first, then reports the key (not the label) at the tapped
                // position, using the options and targetId current at tap time.
                dialog.cancel();

                if (listener != null)
                    listener.onActionSelected(targetId, options.get(item));

                //unselect already selected Item by default
                listView.setSelection(-1);
            }
        });
        // titleView must exist before setCustomTitle is called, and it stays hidden until setTitle
        // runs.
        setupTitleView();
        builder.setCustomTitle(titleView);
        dialog = builder.create();
        // The list view only exists after create(); the click handler uses this field.
        listView = dialog.getListView();
    }

    /**
     * Maps an action key to its localized label, and unknown keys are shown as-is. Only
     * 'unblock_user' reads customerModel, to put the display name into the formatted string, so
     * null is fine for every other key.
     */
    public String getOptionLabel(String option, CustomerModel customerModel) {
        switch (option) {
            case "view_profile":
                return context.getResources().getString(R.string.pm_view_profile);
            case "send_message":
                return context.getResources().getString(R.string.pm_new_message);
            case "make_admin":
                return context.getResources().getString(R.string.pm_make_group_admin_text);
            case "remove_member":
                return context.getResources().getString(R.string.pm_remove_user);
            case "left_group":
                return context.getResources().getString(R.string.pm_leave_group);
            case "unblock_user":
                return String.format(context.getResources().getString(R.string.pm_unblock_user), context.getResources().getString(R.string.pm_unblock), customerModel.getDisplayName());
            case "block":
                return context.getResources().getString(R.string.pm_block);
            case "unblock":
                return context.getResources().getString(R.string.pm_unblock);
            case "mute":
                return context.getResources().getString(R.string.pm_mute_conversation);
            case "unmute":
                return context.getResources().getString(R.string.pm_unmute_conversation);
            case "clear_chat":
                return context.getResources().getString(R.string.pm_clear);
            // Both delete keys share one label, but the listener still receives the distinct key.
            case "delete_chat":
            case "delete_call_log":
                return context.getResources().getString(R.string.pm_delete);
            default:
                return option;
        }
    }

    /**
     * Like showOptions, but labels are resolved with the given customer, and targetId is left
     * untouched.
     */
    public void showOptionsForModel(CustomerModel customerModel, List<String> options) {
        this.options = options;
        // Clearing before adding means repeated calls never keep entries from an earlier show; an
        // empty list yields an empty dialog.
        adapter.clear();
        for (int i = 0; i < this.options.size(); i++)
            adapter.add(getOptionLabel(this.options.get(i), customerModel));

        // Refresh the adapter
        adapter.notifyDataSetChanged();
        dialog.show();
    }

    /**
     * Stores the target id and keys, then builds labels with no customer, so the list must not
     * contain 'unblock_user'.
     */
    public void showOptions(int targetId, List<String> options) {
        this.targetId = targetId;
        this.options = options;
        adapter.clear();
        for (int i = 0; i < this.options.size(); i++)
            adapter.add(getOptionLabel(this.options.get(i), null));

        // Refresh the adapter
        adapter.notifyDataSetChanged();
        dialog.show();
    }

    private void setupTitleView() {
        titleView = new TextView(context);
        // The size is given in raw pixels because getDimensionPixelSize has already converted the
        // dimen.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.pm_body_large_font_size));
        titleView.setTextColor(ContextCompat.getColor(context, R.color.pm_black));
        titleView.setTypeface(null, Typeface.BOLD);

        TypedValue lpv = new TypedValue();
        // Uses the theme's list item left padding so the title lines up with the item text; the
        // top gets the same value and the bottom none. If the theme lacks the attribute, the title
        // has no padding.
        if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemPaddingLeft, lpv, true)) {
            int padding = TypedValue.complexToDimensionPixelSize(lpv.data, context.getResources().getDisplayMetrics());
            titleView.setPadding(padding, padding, padding, 0);
        }

        titleView.setVisibility(View.GONE);
    }

    /**
     * Nothing in this class hides the title again, so it remains visible for later shows.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setListener(ActionSelectListener listener) {
        this.listener = listener;
    }
}
