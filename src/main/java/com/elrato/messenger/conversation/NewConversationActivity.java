/*
 * Lets the user pick contacts to form a new group chat or, when launched with the "is_add_members"
 * extra, to add members to an existing chat. Selections arrive from ContactsListFragment through
 * onContactSelected or chip taps. They are kept in two structures that must change together:
 * selectedContacts, the ordered list shown as a horizontal chip row, and selectedMembers, whose
 * keys become the member ids sent to the server. A toolbar item posts chatParams through
 * MessengerApiClient, and its onSuccess or onError callback closes the progress dialog and then
 * finishes the activity, opens the new conversation, or shows the error. An optional group photo
 * is picked after a storage-permission check, previewed, and passed on to the conversation screen
 * as a file path.
 */
package com.elrato.messenger.conversation;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.adapter.OnlineContactAdapter;
import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.interfaces.ContactSelectionListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.CustomEditText;
import com.elrato.messenger.ui.search.MaterialSearchView;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionHelper;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.MediaPicker;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.SnackbarHelper;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, API-response and contact-selection listener, so the callbacks
 * below are entered from the views, apiClient and contactsFragment respectively.
 */
public class NewConversationActivity extends AppCompatActivity implements View.OnClickListener, OnResponseListener, ContactSelectionListener {

    /**
     * Configured as non-cancelable in setupViews, so it stays up until onSuccess or onError
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    @BindView(R2.id.activity_new_conversation)
    View rootView;

    @BindView(R2.id.toolbar_container)
    View toolbarContainer;

    @BindView(R2.id.imageTitleView)
    View imageTitleView;

    @BindView(R2.id.toolbar)
    Toolbar toolbar;

    @BindView(R2.id.groupTitle)
    CustomEditText etGroupTitle;

    @BindView(R2.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R2.id.group_image)
    CircularImageView ivGroupIcon;

    @BindView(R2.id.upload_image)
    ImageView ivUpload;

    @BindView(R2.id.search_view)
    MaterialSearchView searchView;

    private ContactsListFragment contactsFragment;
    Context context;

    OnlineContactAdapter contactAdapter;
    MessengerApiClient apiClient;
    MessengerDatabaseUtils databaseUtils;

    GlideImageLoader imageLoader;

    /**
     * Maps contact id to display name; only the keys are sent in requests. Every add or remove
     * here is mirrored on selectedContacts, and the reverse.
     */
    private Map<String, String> selectedMembers;
    /**
     * Shared request body for both API calls; addMembersToChat clears it before filling, while
     * group creation overwrites title, isGroup, ownerId and members.
     */
    private Map<String, Object> chatParams = new HashMap<>();
    private List<CustomerModel> selectedContacts;

    String chatId;
    String ownerId;
    String apiUrl;

    /**
     * True only when the launching intent's "is_add_members" extra is true; it switches the title,
     * which menu items are shown and what onSuccess does.
     */
    private boolean addMembersMode;
    /**
     * Paths returned by the image picker; only element 0 is used, as the group icon and the
     * "group_image_upload" extra. It is replaced wholesale in onActivityResult and can become
     * null.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<>();
    PermissionHelper permissionRequester;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_new_conversation);
        // context is assigned before setupViews because that method reads it for colours,
        // drawables and the dialog.
        context = this;
        // Must run before setupViews, which touches the bound views.
        ButterKnife.bind(this);
        setupViews();

        // Created before the adapter and the chip click handler that read them.
        selectedMembers = new HashMap<>();
        selectedContacts = new ArrayList<>();
        databaseUtils = MessengerDatabaseUtils.getInstance();
        permissionRequester = new PermissionHelper(context);
        apiClient = new MessengerApiClient(context);
        apiClient.setListener(this);
        ownerId = databaseUtils.getCurrentUserId();
        apiUrl = MessengerDatabaseUtils.getApiDefaultUrl();

        imageLoader = new GlideImageLoader(context);

        Bundle args = new Bundle();

        // Any intent carrying the "is_add_members" key, even with false, forwards all its extras
        // to the fragment and hides the title and photo block; only a true value also changes the
        // title.
        if (getIntent() != null && getIntent().hasExtra("is_add_members")) {
            args.putAll(getIntent().getExtras());
            addMembersMode = getIntent().getBooleanExtra("is_add_members", false);
            chatId = getIntent().getStringExtra("chatId");
            imageTitleView.setVisibility(View.GONE);
            if (addMembersMode) {
                setTitle(context.getResources().getString(R.string.pm_add_members));
            }
        }

        // Set in both modes and passed to the fragment along with any forwarded extras.
        args.putBoolean("is_new_group_page", true);
        contactsFragment = ContactsListFragment.newInstance(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, contactsFragment);
        transaction.commit();
        // commit() is asynchronous, so the fragment may not be attached yet when this listener is
        // set.
        contactsFragment.setSelectListener(this);
        // Tapping a chip removes that contact: the list entry and map entry are dropped together,
        // the fragment is told to deselect it, and updateRecyclerView(false) hides the row once it
        // is empty.
        contactAdapter = new OnlineContactAdapter(context, selectedContacts, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Negative positions are ignored.
                if (position >= 0) {
                    // The model is read before removal so its id and the model itself are still
                    // available for the map and the fragment.
                    CustomerModel customerModel = selectedContacts.get(position);
                    selectedContacts.remove(position);
                    contactAdapter.notifyItemRemoved(position);
                    selectedMembers.remove(customerModel.getId());
                    contactsFragment.deselectContact(customerModel);
                    updateRecyclerView(false);
                }
            }
        });
        recyclerView.setAdapter(contactAdapter);
        // Passing 0, 0 suppresses the enter animation; onBackPressed applies slide animations on
        // exit.
        overridePendingTransition(0, 0);
    }

    private void setupViews() {
        toolbarContainer.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupSearchView();

        ivUpload.setColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor),
                PorterDuff.Mode.SRC_ATOP);

        ivGroupIcon.setOnClickListener(this);
        ivUpload.setOnClickListener(this);

        // A fixed size lets RecyclerView skip re-measuring itself when chips are inserted or
        // removed.
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off only when the animator is a SimpleItemAnimator.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // The message starts as the group-creation text; addMembersToChat swaps it before showing
        // the dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.pm_creating_group));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the chip row while at least one contact is selected, optionally scrolling to the
     * newest chip (with 3 selected it scrolls to position 2). When the list is empty the row is
     * hidden.
     */
    private void updateRecyclerView(boolean scroll) {
        if (selectedContacts.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            if (scroll) {
                recyclerView.smoothScrollToPosition(selectedContacts.size() - 1);
            }
        } else {
            selectedContacts.clear();
            contactAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void setupSearchView() {
        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.pm_custom_cursor);
        searchView.setEllipsize(true);
        Drawable closeIcon = ContextCompat.getDrawable(context, R.drawable.pm_ic_clear_black_24dp);
        // mutate() keeps the grey tint from changing the drawable state shared with other uses of
        // this resource.
        closeIcon.mutate();
        closeIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_grey), PorterDuff.Mode.SRC_ATOP));
        searchView.setCloseIcon(closeIcon);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Non-empty submits search through the fragment, passing the current selections;
                // returning false leaves default handling to the search view.
                Logcat.d(NewConversationActivity.class, "onQueryTextSubmit: " + query);
                if (query != null && !query.isEmpty()) {
                    contactsFragment.search(query, selectedContacts);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only empty text resets the fragment's search with "" and null, so typing alone
                // does not filter.
                if (newText != null && TextUtils.isEmpty(newText)) {
                    contactsFragment.search("", null);
                }
                return false;
            }
        });
    }

    @Override
    public void onContactSelected(CustomerModel customerModel) {
        // The index is taken before removal so notifyItemRemoved receives the old position;
        // indexOf and contains depend on CustomerModel equality.
        int index = selectedContacts.indexOf(customerModel);
        if (selectedContacts.contains(customerModel)) {
            customerModel.setContactSelected(customerModel.isContactSelected());
            selectedContacts.remove(customerModel);
            contactAdapter.notifyItemRemoved(index);
            selectedMembers.remove(customerModel.getId());
        } else {
            // The contact is appended at the end, so the inserted position is size - 1; for
            // example, the third pick inserts at 2.
            selectedContacts.add(customerModel);
            selectedMembers.put(customerModel.getId(), customerModel.getDisplayName());
            contactAdapter.notifyItemInserted(selectedContacts.size() - 1);
        }
        // The model's own selected flag decides whether the row scrolls to the last chip.
        updateRecyclerView(customerModel.isContactSelected());
    }

    /**
     * Sends chatId, ownerId and the selected ids to the add-chat-members endpoint, without
     * appending the owner as group creation does; with nothing selected only a snackbar appears.
     */
    private void addMembersToChat() {
        if (selectedMembers.size() == 0) {
            SnackbarHelper.showSimpleSnackbar(rootView, context.getResources().getString(R.string.pm_select_members_to_add_in_group));
        } else {
            CommonUtils.hideCurrentKeyboard(context);
            chatParams.clear();
            chatParams.put("chatId", chatId);
            chatParams.put("ownerId", ownerId);
            JSONArray jsonArray = new JSONArray();
            // Ids come out in HashMap key order, not in the order they were selected.
            for (String member : selectedMembers.keySet()) {
                jsonArray.put(member);
            }
            chatParams.put("members", jsonArray);
            progressDialog.setMessage(getResources().getString(R.string.pm_adding_chat_members));
            progressDialog.show();
            // The URL has the form apiUrl + "customers/{ownerId}/chats/{chatId}/add-chat-members";
            // the outcome arrives through onSuccess or onError.
            apiClient.postRequest(apiUrl + "customers/" + ownerId + "/chats/" + chatId + "/add-chat-members", chatParams);
        }
    }

    private void uploadPhoto() {
        // Request code 3 links this request to onRequestPermissionsResult; the picker opens
        // immediately only if the permission is already held.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
        } else {
            MediaPicker.openImagePicker(this, 0, true, 1, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the group icon and the upload button open the photo flow.
        if (v.getId() == R.id.group_image || v.getId() == R.id.upload_image) {
            uploadPhoto();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pm_menu_create, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setIcon(R.drawable.pm_ic_search_black_24dp);
        item.setVisible(true);
        // Attaching the item lets the search view open from the toolbar's search action.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        MenuItem doneMenu = menu.findItem(R.id.submit);
        if (searchMenu != null) {
            Drawable drawable = searchMenu.getIcon();
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        }
        if (doneMenu != null) {
            Drawable drawable = doneMenu.getIcon();
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        }

        // In add-members mode the create item is hidden and add-to-group is shown; otherwise
        // add-to-group is hidden. Both findItem calls expect these ids in pm_menu_create.
        if (addMembersMode) {
            menu.findItem(R.id.submit).setVisible(false);
        }
        menu.findItem(R.id.add_to_group).setVisible(addMembersMode);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.submit) {
            // A non-blank name is required first, then at least one selected contact.
            if (etGroupTitle.getText() == null || etGroupTitle.getText().toString().trim().isEmpty()) {
                SnackbarHelper.showSimpleSnackbar(rootView, context.getResources().getString(R.string.pm_enter_group_name));
            } else if (selectedMembers.size() >= 1) {
                CommonUtils.hideCurrentKeyboard(context);
                progressDialog.show();
                // The title is sent as typed, untrimmed, and isGroup is the string "true".
                chatParams.put("title", etGroupTitle.getText().toString());
                chatParams.put("isGroup", "true");
                chatParams.put("ownerId", ownerId);
                JSONArray jsonArray = new JSONArray();
                for (String member : selectedMembers.keySet()) {
                    jsonArray.put(member);
                }
                // The owner is appended after the selected ids, so two picks produce three
                // members.
                jsonArray.put(ownerId);
                chatParams.put("members", jsonArray);
                apiClient.postRequest(apiUrl + "chats", chatParams);
            } else {
                SnackbarHelper.showSimpleSnackbar(rootView, context.getResources().getString(R.string.pm_group_member_count_error_msg));
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.add_to_group) {
            addMembersToChat();
        }

        // super's result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * In add-members mode the activity just closes. Otherwise it builds the conversation intent
     * from the response, attaches the first chosen image path, finishes and starts that intent.
     */
    @Override
    public void onSuccess(JSONObject response) {
        progressDialog.dismiss();
        if (addMembersMode) {
            finish();
        } else {
            Intent intent = ConversationUtils.getConversationIntent(context, response);
            if (selectedImagePaths != null && selectedImagePaths.size() > 0 &&
                    selectedImagePaths.get(0) != null) {
                intent.putExtra("group_image_upload", selectedImagePaths.get(0));
            }
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onError(String errorMessage) {
        progressDialog.dismiss();
        SnackbarHelper.showSimpleSnackbar(rootView, errorMessage);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two-step photo flow: request 10 delivers the picked paths and opens PhotoPreviewActivity
        // as request 11; request 11 with result code 11 shows the first path as the group icon.
        switch (requestCode) {
            case 10:
                if (resultCode != RESULT_OK) return;
                if (selectedImagePaths != null) {
                    // The old list is cleared and then replaced by the returned one; if no list
                    // comes back the field is null and no preview starts.
                    selectedImagePaths.clear();
                }
                selectedImagePaths = data.getStringArrayListExtra("select_result");
                if (selectedImagePaths != null) {
                    Intent intent = new Intent(NewConversationActivity.this, PhotoPreviewActivity.class);
                    intent.putStringArrayListExtra("image", selectedImagePaths);
                    startActivityForResult(intent, 11);
                }
                break;
            case 11:
                // Only result code 11 applies the picture; any other result leaves the current
                // icon and upload button as they are.
                if (resultCode == 11) {
                    imageLoader.loadFileImageWithPlaceholder(selectedImagePaths.get(0),
                            R.drawable.pm_group_default_image, ivGroupIcon);
                    ivGroupIcon.setVisibility(View.VISIBLE);
                    ivUpload.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permission is granted the picker opens; if it is denied and a rationale is due,
        // permissionRequester shows one with code 3; otherwise a snackbar points the user to
        // settings.
        if (requestCode == 3) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaPicker.openImagePicker(this, 0, true, 1, false);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionRequester.showPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
            } else {
                SnackbarHelper.showPermissionSettingsSnackbar(context, rootView, 3);
            }
        }
    }
}
