/*
 * Shows a searchable list of contacts and group chats, used either to open a conversation or, in
 * share mode, to pick up to ten recipients and send or forward messages to them. onCreate reads
 * the intent extras, registers with the MessengerManager and creates the SearchPresenter. It then
 * fills the lists from the items already cached by ContactsListFragment and GroupsListFragment, or
 * asks the presenter to load them. The presenter reports back through the SearchView methods, and
 * most of those callbacks switch to the UI thread before touching views. A submitted query is
 * answered from a per-query cache, by filtering the local list, or by remote contact and group
 * searches, and two completion flags decide when those results are final. Selections are kept in
 * selectedItems, selectedCustomers and selectedGroups, which onSendClick turns into either one
 * text message per recipient or a single forward request.
 */
package com.elrato.messenger.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.adapter.OnlineContactAdapter;
import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.groups.GroupsListFragment;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ContactActionListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.model.SearchItem;
import com.elrato.messenger.search.presenter.SearchPresenter;
import com.elrato.messenger.search.presenter.SearchPresenterContract;
import com.elrato.messenger.search.view.SearchView;
import com.elrato.messenger.ui.SpaceItemDecoration;
import com.elrato.messenger.ui.search.MaterialSearchView;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.SearchHistoryUtils;
import com.elrato.messenger.utils.SnackbarHelper;
import com.garlavia.mobiapp.R;
import com.elrato.messenger.R2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchContactsActivity extends AppCompatActivity implements MessageListener, ContactActionListener, ConnectionListener, SearchView, MaterialSearchView.OnQueryTextListener {

    /**
     * Static cache from a query string to a snapshot copy of the results shown for it. onCreate
     * replaces it with a new empty map, so entries from an earlier instance are dropped, and
     * onQueryTextSubmit reuses an entry only when it is non-empty.
     */
    public static HashMap<String, List<SearchItem>> resultsByQuery;
    /**
     * Rows shown by contactsAdapter once showResults binds them, and the list handed to the
     * presenter by getResults. The selection code finds items in it with indexOf, so matching
     * depends on SearchItem equality.
     */
    public List<SearchItem> contactList = new ArrayList<>();

    @BindView(R2.id.toolbar)
    public Toolbar toolbar;
    @BindView(R.id.search_view)
    public MaterialSearchView searchView;
    @BindView(R2.id.recycler_view)
    public RecyclerView recyclerView;
    @BindView(R2.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R2.id.toolbar_container)
    public View toolbarContainer;
    @BindView(R.id.shimmer_view_container)
    public ShimmerFrameLayout shimmerViewContainer;
    @BindView(R2.id.message_layout)
    public View errorView;
    @BindView(R2.id.error_icon)
    public ImageView ivErrorIcon;
    @BindView(R2.id.error_message)
    public TextView tvError;
    @BindView(R2.id.selected_view)
    public View selectedChatView;
    @BindView(R2.id.selected_recycler_view)
    public RecyclerView selectedRecyclerView;
    @BindView(R2.id.top_divider)
    public View divider;
    @BindView(R2.id.send_btn)
    public ImageView ivSentIcon;

    /**
     * Set by the mere presence of the extra, whatever its value. When true, groups are neither
     * loaded nor searched.
     */
    public boolean showOnlyContacts = false;
    /**
     * In share mode a tap on a row toggles its selection instead of opening a conversation.
     */
    public boolean isShareOption = false;

    public Context context;
    public MessengerManager messengerManager;
    public MessengerDatabaseUtils databaseUtils;
    /**
     * contactsLoaded turns false after a load error or an empty contact list, and showEmptyView
     * then shows the error view. The two search flags are reset on every submitted query.
     */
    public boolean contactsLoaded = true, contactSearchDone = false, groupSearchDone = false, showCallOptions = false;

    public List<SearchItem> searchResults = new ArrayList<>();
    public SearchListAdapter contactsAdapter;
    public SearchListAdapter searchResultsAdapter;
    public List<SearchItem> selectedItems = new ArrayList<>();
    public OnlineContactAdapter selectedAdapter;
    public List<CustomerModel> selectedCustomers = new ArrayList<>();
    public List<Conversation> selectedGroups = new ArrayList<>();
    /**
     * Parsed from the "forward_messages" extra. When it has entries, onSendClick forwards these
     * messages instead of sending messageBody.
     */
    public JSONArray forwardMessages;
    public SearchPresenterContract presenter;
    public List<SearchItem> allResults = new ArrayList<>();
    /**
     * Raw customer and group objects read by the presenter through getCustomerItems and
     * getGroupItems, filled either from the fragment caches or from showContacts and showGroups.
     */
    public List<Object> customerItems = new ArrayList<>();
    public List<Object> groupItems = new ArrayList<>();
    public String messageBody;
    /**
     * Index of the trailing null placeholder added to searchResults to draw a loading row while
     * the other half of a search runs; 0 means no placeholder. For example, with 3 results the
     * null goes at index 3 and resultCount becomes 3.
     */
    public int resultCount = 0;
    /**
     * Ids of the form "contact_search" or "group_search" plus the query, handed to
     * SearchHistoryUtils.cancelRequests when the query text is cleared.
     */
    public List<String> pendingSearchIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_search);
        context = this;
        // Must follow setContentView and precede initViews, because initViews uses the bound
        // views.
        ButterKnife.bind(this);

        initViews();

        resultsByQuery = new HashMap<>();

        // hasExtra is true even for an extra set to false, so any value turns on contacts-only
        // mode.
        showOnlyContacts = getIntent().hasExtra("show_only_contacts");
        isShareOption = getIntent().getBooleanExtra("is_share_option", false);
        messageBody = getIntent().getStringExtra("message_body");
        showCallOptions = getIntent().getBooleanExtra("show_call_options", false);
        String messages = getIntent().getStringExtra("forward_messages");
        // If parsing fails, forwardMessages stays null and onSendClick sends messageBody as a text
        // message instead.
        if (messages != null && !messages.isEmpty()) {
            try {
                forwardMessages = new JSONArray(messages);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        messengerManager = MessengerManager.getInstance(context);
        // Both listeners are removed again in onBackPressed and onDestroy.
        messengerManager.addMessageListener(this);
        messengerManager.addConnectionListener(this);

        presenter = new SearchPresenter(this);
        presenter.subscribe();


        databaseUtils = MessengerDatabaseUtils.getInstance();
        // The two list adapters share the same click logic, and the isSearch flag tells the
        // handlers whose items the position refers to.
        contactsAdapter = new SearchListAdapter(context, showCallOptions, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (SearchContactsActivity.this.isShareOption) {
                    toggleSelection(position, false);
                } else {
                    openConversation(position, false);
                }
            }
        });

        contactsAdapter.setContactActionListener(this);
        recyclerView.setAdapter(contactsAdapter);
        searchResultsAdapter = new SearchListAdapter(context, showCallOptions, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (SearchContactsActivity.this.isShareOption) {
                    toggleSelection(position, true);
                } else {
                    openConversation(position, true);
                }
            }
        });
        searchResultsAdapter.setContactActionListener(this);

        // Shares the selectedItems list itself. Tapping a chip removes it and clears the selected
        // flag on the matching item in contactList and in searchResults, whichever holds it.
        selectedAdapter = new OnlineContactAdapter(context, true, selectedItems, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A negative position is ignored, so a click reported with no valid adapter
                // position does nothing.
                if (position >= 0) {
                    SearchItem item = selectedItems.get(position);
                    selectedItems.remove(position);
                    selectedAdapter.notifyItemRemoved(position);
                    int idx = contactList.indexOf(item);
                    if (idx >= 0) {
                        contactList.get(idx).setSelected(false);
                        contactsAdapter.notifyItemChanged(idx);
                    }
                    idx = searchResults.indexOf(item);
                    if (idx >= 0) {
                        searchResults.get(idx).setSelected(false);
                        searchResultsAdapter.notifyItemChanged(idx);
                    }
                    updateSelectedVisibility();
                }
            }
        });
        selectedRecyclerView.setAdapter(selectedAdapter);

        // Use the contacts already loaded by ContactsListFragment when available
        if (ContactsListFragment.contactItems == null || ContactsListFragment.contactItems.size() == 0) {
            // A null or empty cache makes the presenter fetch the contacts; otherwise the cached
            // items are copied and shown at once.
            presenter.loadCustomers();
        } else {
            customerItems.addAll(ContactsListFragment.contactItems);
            presenter.showCustomers();
        }

        // Groups are skipped entirely in contacts-only mode and follow the same cache-or-load rule
        // otherwise.
        if (!showOnlyContacts) {
            if (GroupsListFragment.items == null || GroupsListFragment.items.size() == 0) {
                presenter.loadChats();
            } else {
                groupItems.addAll(GroupsListFragment.items);
                presenter.showChats();
            }
        }
        // Zero resource ids turn off the opening transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Looks up the item in the adapter chosen by isSearch. If the item is already in selectedItems
     * it is unselected and removed from the selection lists. Otherwise it is added only while
     * fewer than 10 are selected; with 10 selected, an 11th tap just shows the limit snackbar and
     * changes no flags.
     */
    private void toggleSelection(int position, boolean isSearch) {
        SearchItem m = isSearch ? searchResultsAdapter.getItems().get(position) : contactsAdapter.getItems().get(position);
        // Keeps the divider and send button drawn above the selected strip.
        divider.bringToFront();
        ivSentIcon.bringToFront();
        int idx = selectedItems.indexOf(m);
        if (idx >= 0) {
            m.setSelected(!m.isSelected());
            selectedItems.remove(idx);
            selectedAdapter.notifyItemRemoved(idx);
            searchResultsAdapter.notifyItemChanged(position);
            contactsAdapter.notifyItemChanged(position);
            if (m.getChat() != null)
                selectedGroups.remove(m.getChat());
            else
                selectedCustomers.remove(m.getCustomer());
        } else if (selectedItems.size() < 10) {
            m.setSelected(!m.isSelected());
            selectedItems.add(m);
            selectedAdapter.notifyDataSetChanged();
            searchResultsAdapter.notifyItemChanged(position);
            idx = contactList.indexOf(m);
            if (idx >= 0) {
                // Writes back the same object so that the contacts row at that index redraws with
                // its new selected state.
                contactList.set(idx, m);
                contactsAdapter.notifyItemChanged(idx);
            }
            // Scrolls the strip to the newest chip, which is always last.
            selectedRecyclerView.smoothScrollToPosition(selectedItems.size() - 1);
            if (m.getChat() != null)
                selectedGroups.add(m.getChat());
            else
                selectedCustomers.add(m.getCustomer());
        } else {
            SnackbarHelper.showSimpleSnackbar(recyclerView, context.getResources().getString(R.string.pm_max_share_limit));
        }
        // Runs on every path, including the limit case, so the strip and send button always match
        // the selection count.
        updateSelectedVisibility();
    }

    private void openConversation(int position, boolean isSearch) {
        ConversationUtils.startConversationActivity(context, isSearch ? searchResultsAdapter.getItems().get(position) : contactsAdapter.getItems().get(position));
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    private void initViews() {
        toolbarContainer.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initSearchView();
        // Loading shows until the first data or error arrives; showResults, onSearchResults,
        // showMessage and the error callbacks hide it.
        setLoading(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpaceItemDecoration(8));
        swipeRefreshLayout.setRefreshing(false);
        // Pull-to-refresh is turned off; the layout is used only as a container.
        swipeRefreshLayout.setEnabled(false);

        ivErrorIcon.setImageResource(R.drawable.pm_ic_no_search_result);
        tvError.setText(getResources().getString(R.string.pm_no_data_msg));
        // The cast requires the send button background to be a GradientDrawable and throws
        // ClassCastException otherwise.
        GradientDrawable sendBackground = (GradientDrawable) ivSentIcon.getBackground();
        // The same applies to dividerBackground and to the other drawables mutated below: without mutate, the
        // tint would reach every other user of the same drawable resource.
        sendBackground.mutate(); // Mutate the drawable only for this instance
        sendBackground.setColor(ContextCompat.getColor(context, R.color.themeButtonColor));
        GradientDrawable dividerBackground = (GradientDrawable) divider.getBackground();
        dividerBackground.mutate();
        dividerBackground.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        divider.setBackground(dividerBackground);
        selectedRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = selectedRecyclerView.getItemAnimator();
        // Turning off change animations stops chip rows from cross-fading when they are updated.
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        selectedRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    private void initSearchView() {
        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.pm_custom_cursor);
        searchView.setEllipsize(true);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_clear_black_24dp);
        drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_grey), android.graphics.PorterDuff.Mode.SRC_ATOP));
        searchView.setCloseIcon(drawable);
        searchView.setOnQueryTextListener(this);
        // Closing the search view finishes the activity, so dismissing the search also leaves the
        // screen.
        searchView.setOnSearchViewListener(new MaterialSearchView.OnSearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                finish();
            }
        });
    }

    /**
     * The strip and send button are visible only while at least one item is selected. The empty
     * case also refreshes the strip so that no stale chips remain.
     */
    private void updateSelectedVisibility() {
        int visibility;
        if (selectedItems.size() > 0) {
            visibility = View.VISIBLE;
        } else {
            selectedAdapter.notifyDataSetChanged();
            visibility = View.GONE;
        }
        selectedChatView.setVisibility(visibility);
        ivSentIcon.setVisibility(visibility);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onContactSearchDone(final String query) {
        // Marks the contact half of a search as done before posting to the UI thread. onSearchResults
        // treats the search as complete only once this flag and groupSearchDone are both set.
        contactSearchDone = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSearchResults(query);
            }
        });
    }

    /**
     * Runs after each half of a search completes. After the first half, the else branch shows the
     * partial results and adds a null loading row at index resultCount if there are any. After the
     * second half, the first branch removes that row. The error view appears only when both halves
     * are done and nothing was found.
     */
    private void onSearchResults(String query) {
        setLoading(false);
        if (contactSearchDone && groupSearchDone) {
            if (resultCount > 0) {
                // resultCount is an int, so this removes by index and takes out the placeholder
                // itself.
                searchResults.remove(resultCount);
                searchResultsAdapter.notifyItemRemoved(resultCount);
                resultCount = 0;
            }
            searchResultsAdapter.setItems(searchResults);
            recyclerView.setAdapter(searchResultsAdapter);
        } else {
            searchResultsAdapter.setItems(searchResults);
            recyclerView.setAdapter(searchResultsAdapter);
            resultCount = searchResults.size();
            if (resultCount > 0) {
                searchResults.add(null);
                searchResultsAdapter.notifyItemInserted(resultCount - 1);
            }
        }
        // Stores a copy, so clearing searchResults on a later search leaves the cached entry
        // intact.
        List<SearchItem> lst = new ArrayList<>();
        lst.addAll(searchResults);
        resultsByQuery.put(query, lst);
        if (searchResults.size() > 0) {
            hideError();
        } else if (contactSearchDone && groupSearchDone) {
            showError();
        }
    }

    /**
     * The lists are copied on the calling thread, then the error view is hidden and the presenter
     * asked to display them on the UI thread.
     */
    @Override
    public void showContacts(List<CustomerModel> customers) {
        customerItems.clear();
        customerItems.addAll(customers);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideError();
                presenter.showCustomers();
            }
        });
    }

    @Override
    public void showGroups(List<Conversation> groups) {
        groupItems.clear();
        groupItems.addAll(groups);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideError();
                presenter.showChats();
            }
        });
    }

    @Override
    public List<Object> getGroupItems() {
        return groupItems;
    }

    /**
     * Only stops the loading animation; the string itself is not displayed.
     */
    @Override
    public void showMessage(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        });
    }

    @Override
    public void onGroupSearchDone(final String query) {
        // Marks the group half of a search as done. The error view is shown only once both
        // halves are done and nothing was found.
        groupSearchDone = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSearchResults(query);
            }
        });
    }

    @Override
    public MessengerManager getSocket() {
        return messengerManager;
    }

    @Override
    public List<Object> getCustomerItems() {
        return customerItems;
    }

    /**
     * Returns the live contactList rather than a copy, so changes the caller makes show up in
     * contactsAdapter.
     */
    @Override
    public List<SearchItem> getResults() {
        return contactList;
    }

    /**
     * Takes one of three paths. A non-empty cached entry is shown at once. If fewer customers are
     * loaded than ContactsListFragment.totalContactCount (for example 150 of 200), both halves are
     * searched remotely. Otherwise contacts are filtered locally and only groups are searched
     * remotely. Always returns false.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Logcat.d(SearchContactsActivity.class, "onQueryTextSubmit called, query: " + query);
        if (query != null && !query.isEmpty()) {
            // Lower-casing means "Ann" and "ann" share one cache entry and one search id.
            String lowerQuery = query.toLowerCase();
            contactSearchDone = false;
            groupSearchDone = false;
            hideError();
            if ((resultsByQuery.get(lowerQuery) != null && !resultsByQuery.get(lowerQuery).isEmpty())) {
                // The cached path shows the stored list directly and leaves searchResults
                // unchanged.
                searchResultsAdapter.setItems(resultsByQuery.get(lowerQuery));
                recyclerView.setAdapter(searchResultsAdapter);
            } else if (customerItems.size() < (ContactsListFragment.totalContactCount)) {
                setLoading(true);
                searchResults.clear();
                recyclerView.setAdapter(searchResultsAdapter);
                String searchID = "contact_search" + lowerQuery;
                pendingSearchIds.add(searchID);
                presenter.searchCustomers(lowerQuery, selectedCustomers);
                if (showOnlyContacts) {
                    // In contacts-only mode the group half is marked done up front, so the contact
                    // result alone finishes the search.
                    groupSearchDone = true;
                    return false;
                }
                searchID = "group_search" + lowerQuery;
                pendingSearchIds.add(searchID);
                presenter.searchChats(lowerQuery, selectedGroups);
            } else {
                // Filters a copy of the contact rows, so the list restored when the query is
                // cleared keeps all its items.
                searchResultsAdapter.setItems(new ArrayList<>(contactsAdapter.getItems()));
                searchResultsAdapter.filter(lowerQuery, selectedItems);
                recyclerView.setAdapter(searchResultsAdapter);
                searchResults.clear();
                searchResults.addAll(new ArrayList<>(searchResultsAdapter.getItems()));
                // The contact half is finished locally, so only the group search remains pending.
                contactSearchDone = true;
                if (showOnlyContacts) {
                    if (searchResults.isEmpty()) {
                        showError();
                    } else {
                        hideError();
                    }
                    return false;
                }
                // Records the placeholder index, as onSearchResults does, so that index can be
                // removed once groups arrive.
                resultCount = searchResults.size();
                String searchID = "group_search" + lowerQuery;
                pendingSearchIds.add(searchID);
                if (resultCount > 0) {
                    // add this to show loading at the bottom
                    searchResults.add(null);
                    searchResultsAdapter.setItems(searchResults);
                } else {
                    // With no local matches there is no row to show a footer under, so the
                    // full-screen loader is used instead.
                    setLoading(true);
                }
                presenter.searchChats(lowerQuery, selectedGroups);
            }
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only an empty query does anything here: it restores the full contact list and cancels
        // any pending remote searches. Other text changes wait for a submit.
        if (newText.equals("")) {
            if (contactsAdapter.getItemCount() != 0) {
                hideError();
            }
            setLoading(false);
            recyclerView.setAdapter(contactsAdapter);
            SearchHistoryUtils.cancelRequests(pendingSearchIds);
        }
        return false;
    }

    @Override
    public List<SearchItem> getSearchResults() {
        return searchResults;
    }

    /**
     * Also stops the loader so the error view is not hidden behind the shimmer.
     */
    public void showError() {
        setLoading(false);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onContactsLoadError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactsLoaded = false;
                setLoading(false);
            }
        });
    }

    /**
     * Asks the presenter to resubscribe while the connection is being re-established.
     */
    @Override
    public void onConnecting() {
        presenter.resubscribe();
    }

    /**
     * Touches views without switching threads, so it must be called on the UI thread.
     */
    @Override
    public void showResults() {
        setLoading(false);
        contactsAdapter.setItems(contactList);
    }

    @Override
    public void showNoContacts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactsLoaded = false;
                showError();
            }
        });
    }

    /**
     * Shows the error view only after a failed or empty contact load has cleared contactsLoaded.
     */
    @Override
    public void showEmptyView() {
        if (!contactsLoaded)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError();
                }
            });
    }

    /**
     * Posting to the recycler view runs the change notification on the UI thread.
     */
    @Override
    public void updateResult(final int position, SearchItem contactItem) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                contactsAdapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Unlike updateResult this notifies directly, so it must be called on the UI thread.
     */
    @Override
    public void notifyResultRemoved(int position) {
        contactsAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onVideoCallClick(SearchItem contactItem) {
        // The "video" or "voice" string selects the call type for the call screen.
        databaseUtils.startVoiceVideoCallActivity("video", contactItem.getCustomer());
    }

    @Override
    public void onVoiceCallClick(SearchItem contactItem) {
        databaseUtils.startVoiceVideoCallActivity("voice", contactItem.getCustomer());
    }

    /**
     * Socket messages go straight to the presenter, which decides how they affect the lists.
     */
    @Override
    public void onMessageArrived(String topic, String message) {
        presenter.onSocketMessage(topic, message);
    }

    /**
     * Unregisters the listeners as soon as the user leaves, then plays the slide-out transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (messengerManager != null) {
            messengerManager.removeMessageListener(this);
            messengerManager.removeConnectionListener(this);
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messengerManager != null) {
            messengerManager.removeMessageListener(this);
            messengerManager.removeConnectionListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a shared menu: it hides the submit item, shows the search item and hands it to
        // the search view.
        getMenuInflater().inflate(R.menu.pm_menu_create, menu);
        menu.findItem(R.id.submit).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setIcon(R.drawable.pm_ic_search_black_24dp);
        searchItem.setVisible(true);
        searchView.setMenuItem(searchItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through onBackPressed so it gets the same listener removal and
        // transition.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            Drawable drawable = searchItem.getIcon();
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing when no item is selected. When forwardMessages has entries, it collects chat
     * and user ids and sends one forward request. Otherwise it sends one text message per selected
     * item. Either way it shows a toast and finishes right after issuing the requests.
     */
    @OnClick(R2.id.send_btn)
    public void onSendClick() {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        String loggedinUserId = databaseUtils.getCurrentUserId();
        JSONArray userIds, chatIds;
        userIds = new JSONArray();
        chatIds = new JSONArray();
        for (SearchItem contactItem : selectedItems) {
            if (forwardMessages != null && forwardMessages.length() > 0) {
                if (contactItem.getChat() != null)
                    chatIds.put(contactItem.getChat().getId());
                else
                    userIds.put(contactItem.getCustomer().getId());
            } else {
                MessengerApiClient apiClient = new MessengerApiClient(context);
                String id;
                Map<String, Object> map = new HashMap<>();
                map.put("ownerId", loggedinUserId);
                // The body is HTML-encoded before sending, so characters such as < and & are
                // escaped.
                map.put("body", TextUtils.htmlEncode(messageBody));
                // A fresh UUID gives each recipient's copy of the message its own id.
                map.put("id", UUID.randomUUID().toString());
                if (contactItem.getChat() != null) {
                    id = contactItem.getChat().getId();
                    map.put("chatId", id);
                } else {
                    id = contactItem.getCustomer().getId();
                    map.put("userId", id);
                }
                apiClient.sendTextMessage(map);
            }
        }
        // The id arrays are filled only in forward mode, so the text-message path never sends a
        // forward request.
        if (chatIds.length() > 0 || userIds.length() > 0) {
            MessengerApiClient apiClient = new MessengerApiClient(context);
            Map<String, Object> map = new HashMap<>();
            map.put("ownerId", loggedinUserId);
            map.put("userIds", userIds);
            map.put("chatIds", chatIds);
            map.put("messageIds", forwardMessages);
            apiClient.forwardMessage(map);
        }
        Toast.makeText(context, context.getResources().getString(R.string.pm_sending_message) + "...", Toast.LENGTH_SHORT).show();
        finish();
    }
}
