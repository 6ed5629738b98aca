/*
 * Lists blocked contacts and lets the user unblock one. onCreate binds the views, then setupViews
 * embeds a contacts-list fragment in blocked mode and registers this activity as its selection
 * listener. Choosing a contact stores it in selectedCustomer and opens an options dialog that
 * offers unblocking. Choosing any action in that dialog passes "unblock" to PermissionHelper for
 * the stored contact. The dialog's listener is this activity too, so both callbacks share
 * selectedCustomer.
 */
package com.elrato.messenger.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.Constants;
import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.interfaces.ActionSelectListener;
import com.elrato.messenger.interfaces.ContactSelectionListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.ChatOptionsDialog;
import com.elrato.messenger.utils.PermissionHelper;
import com.garlavia.mobiapp.R;

public class BlockedContactsActivity extends AppCompatActivity implements ContactSelectionListener, ActionSelectListener {

    @BindView(R.id.imageTitleView)
    public View imageTitleView;

    @BindView(R.id.toolbar_container)
    public View toolBarContainer;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    public Context context;
    public ContactsListFragment contactsFragment;
    /**
     * Written by onContactSelected and read by onActionSelected, so the dialog always acts on the
     * contact that opened it; null until a contact is tapped.
     */
    public CustomerModel selectedCustomer;
    public ChatOptionsDialog optionsDialog;
    public PermissionHelper contactActions;

    /**
     * Setup views
     */
    private void setupViews() {
        toolBarContainer.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageTitleView.setVisibility(View.GONE);

        // The fragment receives this flag through its arguments, so the same list fragment serves
        // this screen in its blocked-contacts mode.
        Bundle args = new Bundle();
        args.putBoolean("is_blocked_contact", true);
        contactsFragment = ContactsListFragment.newInstance(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, contactsFragment);
        transaction.commit();
        // The listener is set after commit(), which only schedules the transaction. The fragment
        // instance already exists, so the listener is in place before any list row can be tapped.
        contactsFragment.setSelectListener(this);
    }

    @Override
    public void onActionSelected(int position, String action) {
        // Position and action label are ignored, so every choice in the dialog runs an unblock for
        // selectedCustomer.
        contactActions.performChatAction("unblock", null, selectedCustomer);
    }

    @Override
    public void onContactSelected(CustomerModel customer) {
        selectedCustomer = customer;
        optionsDialog.showOptionsForModel(selectedCustomer, Constants.UNBLOCK_MEMBER);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide-in played at the end of onCreate, so the screen leaves toward the
        // side it came from.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_new_conversation);
        // Must run before setupViews, which reads the bound toolbar and container fields; without
        // it those fields are null.
        ButterKnife.bind(this);
        context = this;
        setupViews();
        optionsDialog = new ChatOptionsDialog(context);
        optionsDialog.setListener(this);
        contactActions = new PermissionHelper(context, true);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed so it plays the same exit animation as
        // the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
