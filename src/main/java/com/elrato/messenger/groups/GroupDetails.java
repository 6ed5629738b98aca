/*
 * Shows one group chat's header and its list of active members, and lets the user search that
 * list, act on a member through an options dialog, rename the group, change its photo, add members
 * or leave. On create, a Conversation passed in the intent builds the list at once; without one, a
 * progress bar shows while the presenter loads the chat and hands it back through showChat.
 * loadGroupMembers resets the membership flags and admin count and rebuilds memberList, and those
 * flags then drive view visibility and the menu built in onPrepareOptionsMenu. Socket messages
 * from MessengerManager go to the presenter, which reports back through the GroupView callbacks.
 * Server requests go through MessengerApiClient, and each one shows the shared progress dialog
 * until onSuccess or onError closes it.
 */
package com.elrato.messenger.groups;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrato.messenger.Constants;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.adapter.RecyclerViewAdapter;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.conversation.NewConversationActivity;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.groups.socket.UserListContract;
import com.elrato.messenger.groups.socket.UserListPresenter;
import com.elrato.messenger.groups.view.GroupView;
import com.elrato.messenger.interfaces.ActionSelectListener;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.InputTextListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.model.ChatMember;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.multiimageselector.MultiImageSelectorFragment;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.SpaceItemDecoration;
import com.elrato.messenger.ui.search.MaterialSearchView;
import com.elrato.messenger.utils.ChatOptionsDialog;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MediaPicker;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionHelper;
import com.elrato.messenger.utils.PermissionUtils;
import com.elrato.messenger.utils.SnackbarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDetails extends AppCompatActivity implements GroupView, OnResponseListener,
        ConnectionListener, MessageListener, ActionSelectListener {

    /**
     * Members shown in the main list, rebuilt by loadGroupMembers: other active members in the
     * map's iteration order, deleted users included, then the current user last. The presenter
     * reads the same list through getCustomers.
     */
    public List<Object> memberList = new ArrayList<>();
    /**
     * Id-only copies of the other active, non-deleted members, passed to the add-members screen;
     * the current user and deleted users are left out.
     */
    public List<CustomerModel> participantModels = new ArrayList<>();
    public Context context;

    public String currentUserId;
    public String apiBaseUrl;

    /**
     * Both are reset to false on each rebuild and set only from the current user's own active
     * member entry; the presenter can also change isAdmin through setAdminState.
     */
    public boolean isAdmin = false, isMember = false;
    public String groupTitle, chatId;

    @BindView(R.id.iv_group)
    public CircularImageView ivGroup;

    @BindView(R.id.tv_title)
    public TextView tvTitle;

    @BindView(R.id.tv_last_active_time)
    public TextView tvLastActiveTime;

    @BindView(R.id.view_layout)
    public View rootView;

    @BindView(R.id.cv_group_details)
    public CardView cvGroupDetails;


    @BindView(R.id.ll_add_members_block)
    public LinearLayout llAddMembersBlock;

    @BindView(R.id.iv_add_members_icon)
    public ImageView ivAddMembersIcon;

    @BindView(R.id.rv_member_list)
    public RecyclerView recyclerView;

    @BindView(R.id.member_block)
    public View memberBlock;

    @BindView(R.id.error_view)
    public View errorView;

    @BindView(R.id.iv_error_icon)
    public ImageView ivErrorIcon;

    @BindView(R.id.tv_error_message)
    public TextView tvErrorMessage;

    @BindView(R.id.search_view)
    public MaterialSearchView searchView;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @BindView(R.id.toolbar_container)
    public View toolbarContainer;

    @BindView(R.id.tv_not_group_member)
    public TextView tvNotGroupMember;

    @BindView(R.id.separator)
    public View separatorView;

    @BindView(R.id.pb_loading)
    public ProgressBar pbLoading;

    /**
     * memberAdapter wraps memberList itself, so changes to that list show after a notify call;
     * searchAdapter holds a filtered copy of the member items while a search is open.
     */
    public RecyclerViewAdapter searchAdapter, memberAdapter;
    public MessengerApiClient requestSender;
    public PermissionHelper chatActionSender;
    public Conversation chatModel;
    public UserListContract presenter;

    public ArrayList<String> selectedImagePaths = new ArrayList<>();
    /**
     * One map is shared by every request; each action clears it before filling it, so it only ever
     * holds the parameters of the latest request.
     */
    public Map<String, Object> requestParams = new HashMap<>();
    public ProgressDialog progressDialog;
    public GlideImageLoader imageLoader;
    public ChatOptionsDialog optionsDialog;
    /**
     * Built in loadGroupMembers from the conversation's id, so it stays null until the members
     * have been loaded once.
     */
    public String addAdminUrl;
    public MessengerManager chatManager;
    /**
     * Count of active admins, recounted from zero on each rebuild and raised by the presenter
     * through incrementAdminCount; leaveGroup reads it.
     */
    public int adminCount = 0;

    /**
     * Binds views, builds the helpers, registers for connection and message events, reads the
     * title, Conversation and chat id from the intent, and sets up both adapters before choosing
     * how to load members.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_group_details);
        ButterKnife.bind(this);

        // Must be set before setupToolbar, which reads colors and drawables through context, as
        // does setupSearchView.
        context = this;
        setupToolbar();

        MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();

        imageLoader = new GlideImageLoader(getApplicationContext());
        chatActionSender = new PermissionHelper(context, true);
        requestSender = new MessengerApiClient(context);
        apiBaseUrl = MessengerDatabaseUtils.getApiDefaultUrl();
        currentUserId = databaseUtils.getCurrentUserId();
        optionsDialog = new ChatOptionsDialog(context);
        optionsDialog.setListener(this);
        requestSender.setListener(this);

        chatManager = MessengerManager.getInstance(context);
        // These two registrations are undone in onBackPressed and onDestroy.
        chatManager.addConnectionListener(this);
        chatManager.addMessageListener(this);

        groupTitle = getIntent().getStringExtra("chat_room_title");
        chatModel = getIntent().getParcelableExtra("customer_chat_model");
        chatId = getIntent().getStringExtra("chatId");

        presenter = new UserListPresenter(this);
        // The presenter gets the chat id before any subscribe or load call that follows.
        presenter.setChatId(chatId);

        // Search clicks resolve the position against searchAdapter's own filtered items, so the
        // index refers to the filtered list, not memberList.
        searchAdapter = new RecyclerViewAdapter(context, true, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {

                CustomerModel customerModel = (CustomerModel) searchAdapter.getItems().get(position);
                showMemberOptions(position, customerModel);
            }
        });

        memberAdapter = new RecyclerViewAdapter(context, true, memberList, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Clicks in the normal list index memberList directly, which is the list
                // memberAdapter wraps.
                CustomerModel customerModel = (CustomerModel) memberList.get(position);
                showMemberOptions(position, customerModel);
            }
        });

        recyclerView.setAdapter(memberAdapter);

        // With a chat model passed in, members are built at once. Without one, the presenter loads
        // the chat and the result arrives in showChat.
        if (chatModel != null) {

            presenter.subscribeToEvents();
            showContent(true);
            // loadGroupMembers dereferences chatModel, so it is called only on this branch; the
            // other branch reaches it later through showChat.
            loadGroupMembers();
        }

        else {

            // Hides the header and member block and shows the progress bar until the chat arrives.
            showContent(false);
            presenter.loadChat();
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @OnClick(R.id.iv_add_members_icon)
    public void onAddMembersClick() {

        // Opens the new-conversation screen in add-members mode, handing it the chat id and the
        // id-only list of current participants. The raw ArrayList cast holds because
        // participantModels is created as an ArrayList and never reassigned.
        Intent intent = ConversationUtils.getNewConversationScreenIntent(context);
        intent.putExtra("is_add_members", true);
        intent.putExtra("chatId", chatId);
        intent.putParcelableArrayListExtra("group_participants", (ArrayList) participantModels);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void setupSearchView() {

        // Voice search is turned off, and the cursor, ellipsizing and a grey clear icon are set.
        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.pm_custom_cursor);
        searchView.setEllipsize(true);

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_clear_black_24dp);
        // mutate gives this drawable its own state, so the grey tint does not spread to other
        // drawables loaded from the same resource.
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_grey), PorterDuff.Mode.SRC_ATOP));
        searchView.setCloseIcon(drawable);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                Logcat.d(NewConversationActivity.class, "onQueryTextSubmit: " + query);
                // Only a non-empty submitted query filters; the search adapter is swapped in and
                // the error view shows when nothing matches.
                if (query != null && !query.isEmpty()) {

                    // Copies the member items so filtering works on the search adapter's own list
                    // and leaves memberList as it was.
                    searchAdapter.setItems(new ArrayList<>(memberAdapter.getItems()));
                    searchAdapter.filter(query, null);
                    recyclerView.setAdapter(searchAdapter);

                    if (searchAdapter.getItems().isEmpty())
                        errorView.setVisibility(View.VISIBLE);
                    else
                        errorView.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Clearing the query text restores the full member adapter and hides any
                // no-results view.
                if (newText != null && TextUtils.isEmpty(newText)) {

                    errorView.setVisibility(View.GONE);
                    recyclerView.setAdapter(memberAdapter);
                }
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.OnSearchViewListener() {
            @Override
            public void onSearchViewShown() {

                // While search is open the header, add-members row and separator are hidden;
                // onActionSelected relies on the header's visibility to know which list a position
                // belongs to.
                cvGroupDetails.setVisibility(View.GONE);
                llAddMembersBlock.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
            }

            @Override
            public void onSearchViewClosed() {

                cvGroupDetails.setVisibility(View.VISIBLE);
                // On close, the add-members row and separator come back only for admins.
                llAddMembersBlock.setVisibility(isGroupAdmin() ? View.VISIBLE : View.GONE);
                separatorView.setVisibility((isGroupAdmin()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Picks an options profile by testing, in order: the current user; an admin viewing the owner;
     * an admin viewing another admin; an admin viewing any member with an id; a non-admin viewing
     * any member with an id. Example: an admin taps the owner, who is also an admin; the owner
     * test comes first, so the normal profile is shown, not the admin-to-admin one. For a deleted
     * user only admins get a dialog, with the deleted profile; non-admins get none.
     */
    private void showMemberOptions(final int position, final CustomerModel model) {

        if (!model.isDeletedUser()) {

            if (model.getId().equals(currentUserId))
                optionsDialog.showOptions(position, Constants.SELF_MEMBER_GROUP_PROFILE);

            else if (isAdmin && model.getId().equals(chatModel.getOwnerId())) {
                optionsDialog.showOptions(position, Constants.NORMAL_MEMBER_GROUP_PROFILE);
            }

            else if (isAdmin && model.isAdmin()) {
                optionsDialog.showOptions(position, Constants.SELF_ADMIN_NORMAL_MEMBER_GROUP_PROFILE);
            }

            else if (isAdmin && (model.getId() != null && !model.getId().isEmpty()))
                optionsDialog.showOptions(position, Constants.SELF_ADMIN_OTHER_NORMAL_MEMBER_GROUP_PROFILE);

            else if (model.getId() != null && !model.getId().isEmpty())
                optionsDialog.showOptions(position, Constants.NORMAL_MEMBER_GROUP_PROFILE);
        }

        else if (model.isDeletedUser() && (model.getId() != null && !model.getId().isEmpty())) {

            if (isAdmin)
                optionsDialog.showOptions(position, Constants.DELETED_MEMBER_GROUP_PROFILE);
        }
    }

    @Override
    public void onActionSelected(int position, String accessTag) {

        // With the header visible the search is closed, so the position indexes memberList;
        // otherwise it indexes the filtered search items.
        List<?> itemList = (cvGroupDetails.getVisibility() == View.VISIBLE) ? memberList : searchAdapter.getItems();
        final CustomerModel customerModel = (CustomerModel) itemList.get(position);

        switch (accessTag) {

            case "view_profile":

                Intent profileIntent = new Intent(context, UserProfile.class);
                profileIntent.putExtra("user_id", customerModel.getId());
                profileIntent.putExtra("profile_color", customerModel.getProfileColor());
                profileIntent.putExtra("customer_model", customerModel);
                startActivity(profileIntent);
                break;

            case "send_message":

                ConversationUtils.startConversationActivity(context, true, customerModel);
                // The new chat takes the place of the group's: result 15 closes that one too.
                setResult(15);
                onBackPressed();
                break;

            case "make_admin":

                // Sends a PUT to addAdminUrl with the caller's id, the chat id and the chosen
                // user's id; the dialog is closed in onSuccess or onError.
                requestParams.clear();
                requestParams.put("id", currentUserId);
                requestParams.put("chatId", chatId);
                requestParams.put("userId", customerModel.getId());

                progressDialog.setTitle(context.getResources().getString(R.string.pm_updating));
                progressDialog.setMessage(context.getResources().getString(R.string.pm_please_wait) + "...");
                progressDialog.show();
                requestSender.putRequest(addAdminUrl, requestParams);
                break;

            case "remove_member":

                requestParams.clear();
                requestParams.put("id", currentUserId);
                requestParams.put("chatId", chatId);
                // The member to remove travels as a JSON array holding just that one id.
                requestParams.put("members", new JSONArray().put(customerModel.getId()));

                progressDialog.setTitle(context.getResources().getString(R.string.pm_removing));
                progressDialog.setMessage(context.getResources().getString(R.string.pm_please_wait) + "...");
                progressDialog.show();
                requestSender.postRequest(apiBaseUrl + "customers/" + currentUserId + "/chats/" + chatId + "/remove-chat-members", requestParams);
                break;

            case "left_group":
                leaveGroup();
                break;
        }
    }

    /**
     * Example: an admin with adminCount 1 and memberList size 3 gets the alert; with adminCount 2,
     * or with only themselves listed (size 1), the leave goes ahead. memberList includes the
     * current user and any deleted users, so size greater than 1 means at least one other listed
     * entry.
     */
    public void leaveGroup() {

        // The only admin may not leave while other members remain
        if (isAdmin && adminCount == 1 && memberList.size() > 1) {
            SnackbarHelper.showSimpleSnackbar(rootView, context.getResources().getString(R.string.pm_admin_leave_group_alert_message));
        } else {
            PermissionHelper chatActionSender = new PermissionHelper(context, true);
            // Hands the leave action to PermissionHelper.performChatAction with the current
            // Conversation.
            chatActionSender.performChatAction("left_group", chatModel, null);
        }
    }

    /**
     * Needs chatModel to be set. Clearing both lists and resetting the flags and count first keeps
     * repeated calls from showChat from piling up entries.
     */
    private void loadGroupMembers() {

        memberList.clear();
        participantModels.clear();
        isMember = false;
        isAdmin = false;

        adminCount = 0;

        bindGroupHeader();
        // Uses chatModel.getId(), not the chatId field read from the intent.
        addAdminUrl = apiBaseUrl + "customers/" + currentUserId + "/addGroupAdmin/" + chatModel.getId();
        CustomerModel selfCustomerModel = null;

        for (Map.Entry<String, ChatMember> entry : chatModel.getMembers().entrySet()) {

            ChatMember chatMember = entry.getValue();
            // Inactive members are skipped entirely: not counted, listed or subscribed.
            if (!chatMember.isActive())
                continue;

            CustomerModel model = chatMember.getCustomer();
            // Copies the member's admin flag onto the customer model so showMemberOptions can read
            // it from model.isAdmin().
            model.setAdmin(chatMember.isAdmin());

            if (chatMember.isAdmin())
                ++adminCount;

            // A null customer id is treated as a deleted user. Those entries take the member's
            // user id, the deleted flag and a localized name, and are listed but not subscribed or
            // added to participantModels.
            if (model.getId() != null) {

                // Every active member with an id is subscribed, the current user included.
                presenter.subscribeToUser(model.getId());

                if (chatMember.getUserId().equals(currentUserId)) {

                    // isActive() is true here because inactive entries were skipped, so isMember
                    // becomes true whenever the current user has an active entry.
                    isMember = chatMember.isActive();
                    isAdmin = chatMember.isAdmin();
                    llAddMembersBlock.setVisibility(chatMember.isAdmin() ? View.VISIBLE : View.GONE);
                    separatorView.setVisibility(chatMember.isAdmin() ? View.VISIBLE : View.GONE);
                    selfCustomerModel = model;
                }

                else {
                    memberList.add(model);
                    participantModels.add(new CustomerModel(model.getId()));
                }
            }

            else {

                model.setId(chatMember.getUserId());
                model.setDeletedUser(true);
                model.setDisplayName(context.getResources().getString(R.string.pm_deleted_user));
                memberList.add(model);
            }
        }

        // The current user is listed last
        if (selfCustomerModel != null)
            memberList.add(selfCustomerModel);

        // Applies the flags just computed to the header, the add-members row and the not-a-member
        // notice.
        updateViewVisibility();

        // Makes the system call onPrepareOptionsMenu again, so the menu matches the new isMember
        // and isAdmin values.
        invalidateOptionsMenu();
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * The header and group image accept clicks only for an active admin. The member block shows
     * while memberList is non-empty; since the current user is included, an active member always
     * sees at least their own entry.
     */
    private void updateViewVisibility() {

        cvGroupDetails.setClickable(isMember && isAdmin);
        ivGroup.setClickable(isMember && isAdmin);

        llAddMembersBlock.setVisibility(isAdmin && isMember ? View.VISIBLE : View.GONE);

        tvNotGroupMember.setVisibility(isMember ? View.GONE : View.VISIBLE);
        memberBlock.setVisibility((memberList.size() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * The image URL must be non-null, non-empty and not the literal text "null" to be loaded;
     * otherwise initials from the title and the chat color are drawn. The subtitle uses the same
     * test, and without one the title is centered vertically.
     */
    private void bindGroupHeader() {

        groupTitle = chatModel.getTitle();

        if (chatModel.getProfileImageUrl() != null && !chatModel.getProfileImageUrl().isEmpty() && !chatModel.getProfileImageUrl().equals("null")) {

            ivGroup.clearInitials();
            imageLoader.loadGroupImage(chatModel.getProfileImageUrl(), ivGroup);
        }

        else {
            ivGroup.setInitials(groupTitle, chatModel.getColor());
        }

        tvTitle.setText(groupTitle);
        if (chatModel.getSubtitle() != null && !chatModel.getSubtitle().isEmpty() && !chatModel.getSubtitle().equals("null")) {
            setTitleCentered(false);
            tvLastActiveTime.setVisibility(View.VISIBLE);
            tvLastActiveTime.setText(chatModel.getSubtitle());
        } else {
            setTitleCentered(true);
            tvLastActiveTime.setVisibility(View.GONE);
        }
    }

    public boolean isGroupAdmin() {
        return isAdmin;
    }


    @Override
    public void onConnecting() {
        // Subscribes the presenter's events again after each (re)connect.
        presenter.subscribeToEvents();
    }

    @Override
    public void updateCustomerItem(final int position,  CustomerModel customerModel) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                memberAdapter.notifyItemChanged(position);
            }
        });

    }

    @Override
    public void showChat(final Conversation chatModel) {
        // Runs on the UI thread because loadGroupMembers changes views; the incoming Conversation
        // replaces the field before the rebuild.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GroupDetails.this.chatModel = chatModel;
                loadGroupMembers();
            }
        });
    }

    @Override
    public void onMessageArrived(String eventType, String json) {
        // Socket events are passed to the presenter unparsed.
        presenter.handleEvent(eventType, json);
    }

    @Override
    public void setAdminState(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void showContent(final boolean show) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cvGroupDetails.setVisibility(show ? View.VISIBLE : View.GONE);
                memberBlock.setVisibility(show ? View.VISIBLE : View.GONE);
                pbLoading.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public MessengerManager getSocket() {
        return chatManager;
    }

    @Override
    public List<Object> getCustomers() {
        return memberList;
    }

    @Override
    public Conversation getChat() {
        return chatModel;
    }

    @Override
    public void incrementAdminCount() {
        ++adminCount;
    }

    @Override
    public void onError(String errorString) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onSuccess(JSONObject resultObject) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Besides the toolbar, it styles the add-members icon, configures the RecyclerView, fills the
     * no-results view, creates the shared progress dialog and sets up search. It runs in onCreate
     * before any content is loaded.
     */
    private void setupToolbar() {

        toolbarContainer.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        GradientDrawable gradientDrawable = (GradientDrawable) ivAddMembersIcon.getBackground();
        // Mutating keeps the new background color on this icon's drawable only.
        gradientDrawable.mutate();
        gradientDrawable.setColor(ContextCompat.getColor(context, R.color.pm_bg_msg_from));
        ivAddMembersIcon.setBackground(gradientDrawable);
        ivAddMembersIcon.setColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP);

        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are off so that per-item refreshes from updateCustomerItem redraw in
        // place rather than cross-fading.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Zero add and remove durations make list changes appear at once.
        itemAnimator.setAddDuration(0);
        itemAnimator.setRemoveDuration(0);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpaceItemDecoration(8));

        ivErrorIcon.setImageResource(R.drawable.pm_ic_no_search_result);
        tvErrorMessage.setText(context.getResources().getString(R.string.pm_no_data_msg));

        // One dialog is reused by every request. It cannot be cancelled by back or an outside
        // touch, so it stays until onSuccess or onError closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(getResources().getString(R.string.pm_saving));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        setupSearchView();
    }

    /**
     * Passing 0 as the rule's anchor removes CENTER_VERTICAL; TRUE adds it.
     */
    private void setTitleCentered(boolean isCentered) {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, isCentered ? RelativeLayout.TRUE : 0);
        tvTitle.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pm_menu_default_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1, 2 and 3 match the photo, name and leave items added in onPrepareOptionsMenu; the
        // search item, id 0, has no case here.
        switch (item.getItemId()) {

            case 1:

                onGroupImageClick();
                break;

            case 2:

                onChangeGroupNameClick();
                break;

            case 3:

                leaveGroup();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Without storage permission it asks with request code 3 and stops; onRequestPermissionsResult
     * then opens the picker once it is granted.
     */
    @OnClick(R.id.iv_group)
    public void onGroupImageClick() {

        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
            return;
        }

        MediaPicker.openImagePicker(this, MultiImageSelectorFragment.MODE_SINGLE, true, 1, false);
    }

    @OnClick(R.id.tv_change_group_name)
    public void onChangeGroupNameClick() {

        // Sends a rename only when the text is non-empty and differs from the current title.
        // Example: the title is "Team" and "Team" is entered, so no request is made. groupTitle
        // itself is not changed here.
        chatActionSender.showGroupNameDialog(groupTitle, new InputTextListener() {
            @Override
            public void onTextEntered(String editGroupName) {

                if (!editGroupName.isEmpty() && !editGroupName.equals(groupTitle)) {

                    requestParams.clear();
                    requestParams.put("title", editGroupName);
                    requestParams.put("id", chatId);
                    progressDialog.setTitle(context.getResources().getString(R.string.pm_saving));
                    progressDialog.setMessage(context.getResources().getString(R.string.pm_please_wait) + "...");
                    progressDialog.show();

                    requestSender.postRequest(apiBaseUrl + "customers/" + currentUserId + "/changeChatTitle/" + chatId, requestParams);
                }
            }
        });
    }


    /**
     * The menu is cleared and rebuilt on each call: non-members get no items; members get search
     * (id 0, shown always), then photo and name for admins, and leave for all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();
        if (isMember) {

            Drawable iconDrawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_search_black_24dp);
            iconDrawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
            menu.add(0, 0, 1, context.getResources().getString(R.string.pm_search)).setIcon(iconDrawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Ties the search view to the new menu item so the item opens it.
            searchView.setMenuItem(menu.findItem(0));

            if (isAdmin) {

                menu.add(0, 1, 0, context.getResources().getString(R.string.pm_change_group_photo));
                menu.add(0, 2, 0, context.getResources().getString(R.string.pm_change_name));
            }

            menu.add(0, 3, 0, context.getResources().getString(R.string.pm_leave_group));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 carries the picked image paths and leads to the preview screen with code 11;
        // code 11 carries the preview's result.
        switch (requestCode) {

            case 10:
                if (resultCode == RESULT_OK) {

                    if (selectedImagePaths != null)
                        selectedImagePaths.clear();

                    // The extra can be missing, which leaves the list null, so the preview opens
                    // only when paths were returned.
                    selectedImagePaths = data.getStringArrayListExtra("select_result");
                    if (selectedImagePaths != null) {

                        Intent imagePreviewIntent = new Intent(this, PhotoPreviewActivity.class);
                        imagePreviewIntent.putStringArrayListExtra("image", selectedImagePaths);
                        startActivityForResult(imagePreviewIntent, 11);
                    }
                }
                break;

            case 11:
                // The preview screen signals a chosen image with result code 11 rather than
                // RESULT_OK.
                if (resultCode == 11)
                    updateGroupImage(data.getStringExtra("imageUri"));

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Granted opens the picker. Denied with a rationale available shows an explanation.
        // Otherwise the user has ticked never ask again, so a snackbar points to the app settings.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaPicker.openImagePicker(this, MultiImageSelectorFragment.MODE_SINGLE, true, 1, false);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    chatActionSender.showPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                } else {
                    SnackbarHelper.showPermissionSettingsSnackbar(this, rootView, 3);
                }
                break;
        }
    }

    /**
     * Uploads the chosen image as the "profile" part with no other parameters, after clearing the
     * shared map.
     */
    private void updateGroupImage(String imageUri) {

        progressDialog.setTitle(context.getResources().getString(R.string.pm_saving));
        progressDialog.setMessage(context.getResources().getString(R.string.pm_please_wait) + "...");
        progressDialog.show();

        requestParams.clear();
        requestSender.uploadAttachment(apiBaseUrl + "customers/" + currentUserId + "/changeChatProfile/" + chatId, requestParams, imageUri, "profile");
    }

    @Override
    public void onBackPressed() {

        // Listeners are removed after the base class handles back, so this activity stops getting
        // socket events once it is leaving.
        super.onBackPressed();

        if (chatManager != null) {
            chatManager.removeMessageListener(this);
            chatManager.removeConnectionListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatManager != null) {
            chatManager.removeMessageListener(this);
            chatManager.removeConnectionListener(this);
        }
    }
}
