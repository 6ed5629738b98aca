/*
 * Shows the signed-in user's settings for language, notifications and online status in a list, and
 * keeps them in step with the server, a local cache and pushed messages. onCreate starts a cache
 * read and a server fetch together, and both end in updateCustomer, which rebuilds the three rows
 * and hands them to the adapter. Tapping a row changes the shared customer object, and
 * syncCustomer writes it to the cache and sends it to the server. Messages on the user's topic
 * replace the customer. Reconnecting while the retry banner shows starts a new fetch.
 */
package com.elrato.messenger.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.settings.adapter.SettingsListAdapter;
import com.elrato.messenger.settings.item.SettingItem;
import com.elrato.messenger.ui.ItemDivider;
import com.elrato.messenger.ui.WrapContentLinearLayoutManager;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserSettings extends AppCompatActivity implements MessageListener,
		ConnectionListener {

	@BindView(R2.id.toolbar)
	public Toolbar toolbar;
	@BindView(R2.id.recycler_view)
	public RecyclerView mRecyclerView;
	@BindView(R2.id.progressBar)
	public ProgressBar progressBar;
	@BindView(R2.id.update_progress)
	public ProgressBar pbUpdate;
	@BindView(R2.id.retry)
	public TextView tvRetry;
	@BindView(R2.id.swipe_refresh_layout)
	public SwipeRefreshLayout swipeRefreshLayout;
	public String userId;
	public Context context;
	public SettingsListAdapter adapter;
	public CustomerModel customer;
	public MessengerManager socketClient;
	public MessengerDatabaseUtils databaseUtils;
	public CacheManager cacheManager;
	/**
	 * Rebuilt by updateCustomer in a fixed order: index 0 is language, 1 is notifications and 2 is
	 * online status. syncCustomer relies on that order.
	 */
	public List<SettingItem> items;
	// Set once the server answered, so a late cache result no longer overwrites fresh data
	public boolean serverLoaded = false;
	public MessengerApiClient httpClient;
	/**
	 * Reused for every PUT body; each sender clears it first so keys from an earlier request are
	 * not sent again.
	 */
	public Map<String, Object> params;
	/**
	 * Mirrors the customer's visibility; it preselects the status dialog and is updated when a
	 * choice is made.
	 */
	public boolean online;
	public String apiUrl;
	public CustomerApi customerApi;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the slide set in onCreate, so the screen leaves to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listeners added in onCreate from the shared MessengerManager.
		socketClient.removeMessageListener(this);
		socketClient.removeConnectionListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pm_recycler_view);
		context = this;
		// Views must be bound before initViews touches the toolbar, list and progress bars.
		ButterKnife.bind(this);

		initViews();
		items = new ArrayList<>();
		params = new HashMap<>();
		httpClient = new MessengerApiClient(context);
		databaseUtils = MessengerDatabaseUtils.getInstance();
		cacheManager = databaseUtils.getCacheManagerInstance();
		userId = databaseUtils.getCurrentUserId();
		apiUrl = MessengerDatabaseUtils.getApiDefaultUrl();
		customerApi = new CustomerApi(context);

		socketClient = MessengerManager.getInstance(context);
		socketClient.addMessageListener(this);
		socketClient.addConnectionListener(this);
		// Subscribes to the user's own topic so onMessageArrived receives changes pushed for this
		// user.
		socketClient.subscribeTopic("users/" + userId);

		adapter = new SettingsListAdapter(context, new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Ignores clicks on positions the adapter may still show while items is empty
				// between a clear and a refill.
				if (position < items.size()) {
					String key = items.get(position).getKey();
					switch (key){
						case "setting_language":

							break;
						case "setting_online_status":
							showStatusDialog();
							break;
						case "setting_notifications":
							// Flips the flag on the shared customer; syncCustomer then refreshes
							// the row and sends both flags.
							customer.setNotification(!customer.isNotification());
							syncCustomer();
							break;
					}
				}
			}
		});

		mRecyclerView.setAdapter(adapter);
		// The cache read starts before the server fetch, but either may finish first. The serverLoaded
		// flag stops a late cache result from replacing server data.
		loadCachedCustomer();
		fetchCustomer();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void initViews() {
		toolbar.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		progressBar.setVisibility(View.VISIBLE);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context));
		mRecyclerView.addItemDecoration(new ItemDivider(context));
		tvRetry.setText(context.getResources().getString(R.string.pm_tap_retry));
		swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
		// Starts with the retry banner hidden and pull-to-refresh off, so only the central
		// progress bar shows until data arrives.
		showLoading(false, false);
	}

	/**
	 * refreshing drives both the spinner and whether the swipe gesture is enabled, so the layout
	 * can only be pulled while a refresh already runs; show toggles the retry banner. The swipe
	 * change is posted to the view's queue rather than applied at once.
	 */
	private void showLoading(final boolean refreshing, boolean show) {
		tvRetry.setVisibility(show ?  View.VISIBLE :  View.GONE);
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(refreshing);
				swipeRefreshLayout.setEnabled(refreshing);
			}
		});
	}

	private void loadCachedCustomer() {
		try {
			// The key is per user and is the same key cacheCustomer writes.
			cacheManager.getAsync("logged_in_user_cache" + userId, CustomerModel.class, new CacheCallback<CustomerModel>() {
				@Override
				public void onResult(Result<CustomerModel> result) {
					// A cached copy is shown with the small update bar on top, because fresh data
					// is still on its way; updateCustomer leaves that bar up since fromCache is
					// true.
					if (!serverLoaded && result.getCachedObject() != null) {
						pbUpdate.bringToFront();
						pbUpdate.setVisibility(View.VISIBLE);
						updateCustomer(result.getCachedObject(), true);
					}
				}

				@Override
				public void onError(Exception error) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fetchCustomer() {
		customerApi.getCustomer(userId, new ItemCallback<CustomerModel>() {
			@Override
			public void onSuccess(CustomerModel result) {
				// Set before updateCustomer, so a cache callback that arrives afterwards skips its
				// update.
				serverLoaded = true;
				UserPrefs.setProfileImage(context, result.getProfileImageUrl());
				updateCustomer(result, false);
				// Caches this.customer, which updateCustomer has just set to result.
				cacheCustomer();
			}

			@Override
			public void onError(Throwable error) {
				// On failure both spinners are hidden and the retry banner is made visible and
				// clickable, so a tap or a reconnection can fetch again.
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							pbUpdate.setVisibility(View.GONE);
							tvRetry.setBackgroundResource(R.color.pm_black_translucent);
							tvRetry.setText(context.getResources().getString(R.string.pm_tap_retry));
							tvRetry.bringToFront();
							tvRetry.setClickable(true);
							showLoading(false, true);
						}
					});
				}
			}
		});
	}

	/**
	 * Called from the cache callback, the server callback and the message handler, so all view
	 * changes go through runOnUiThread. The adapter receives the same list object that is cleared
	 * and refilled here.
	 */
	private void updateCustomer(CustomerModel customer, final boolean fromCache) {
		this.customer = customer;
		items.clear();
		online = this.customer.isVisibility();

		items.add(new SettingItem("setting_language",
				context.getResources().getString(R.string.pm_default_language), this.customer));
		items.add(new SettingItem("setting_notifications",
				context.getResources().getString(R.string.pm_notifications), this.customer));
		items.add(new SettingItem("setting_online_status",
				context.getResources().getString(R.string.pm_im), this.customer));

		if (!isFinishing()) {
			// Each update, cached or fresh, reports the user online when visibility is on; when
			// visibility is off sendOnlineStatus sends nothing.
			sendOnlineStatus();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					adapter.setItems(items);
					// For cached data the update bar stays visible until server data arrives or
					// the fetch fails.
					if (!fromCache) {
						pbUpdate.setVisibility(View.GONE);
						showLoading(false, false);
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// The home arrow behaves like back, including the exit animation.
		if (i == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@OnClick(R2.id.retry)
	public void onRetryClick() {
		refresh(false);
	}

	/**
	 * showRetry decides whether the retry banner stays visible. onConnecting passes true, the retry
	 * tap passes false. Without network nothing happens and retry stays clickable.
	 */
	private void refresh(boolean showRetry) {
		if (CommonUtils.isNetworkAvailable(context)) {
			// The banner stays unclickable while the fetch runs; fetchCustomer's error path makes
			// it clickable again.
			tvRetry.setClickable(false);
			showLoading(true, showRetry);
			fetchCustomer();
		}
	}

	private void cacheCustomer() {
		// A null callback means the outcome of the write is not observed.
		cacheManager.putAsync("logged_in_user_cache" + userId, customer
				, CustomerModel.class, null);
	}

	private void sendOnlineStatus() {
		if (customer != null && customer.isVisibility()) {
			params.clear();
			params.put("isOnline", true);
			httpClient.putRequest(apiUrl + "customers/" + userId, params);
		}
	}

	private void syncCustomer() {
		cacheCustomer();
		// Rows 1 and 2 reread notification and visibility from the model; row 0, the language row,
		// is left as it is.
		items.get(1).loadFromModel(customer);
		items.get(2).loadFromModel(customer);

		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		// Both flags go in one PUT, whichever one changed.
		params.clear();
		params.put("visibility", customer.isVisibility());
		params.put("notification", customer.isNotification());
		httpClient.putRequest(apiUrl + "customers/" + userId, params);
	}

	private void showStatusDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextView titleView = new TextView(context);
		titleView.setText(getResources().getString(R.string.pm_select_status));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimensionPixelSize(R.dimen.pm_body_large_font_size));
		titleView.setTextColor(ContextCompat.getColor(context, R.color.pm_black));
		titleView.setTypeface(null, Typeface.BOLD);

		TypedValue typedValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemPaddingLeft,
				typedValue, true)) {

			// Converts the theme's dimension into pixels using the display density; for example
			// 16dp at density 2.0 becomes 32px. The bottom padding is 0 so the list sits right
			// under the title.
			int padding = TypedValue.complexToDimensionPixelSize(typedValue.data,
					context.getResources().getDisplayMetrics());
			titleView.setPadding(padding, padding, padding, 0);
		}

		builder.setCustomTitle(titleView);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
				android.R.layout.select_dialog_singlechoice);

		arrayAdapter.add(context.getResources().getString(R.string.pm_online));
		arrayAdapter.add(context.getResources().getString(R.string.pm_offline));

		// Index 0 is online and 1 is offline, matching the order added above; for example online
		// false preselects 1.
		builder.setSingleChoiceItems(arrayAdapter, !online ? 1 : 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 means online; any other index means offline.
						online = which == 0;
						customer.setVisibility(online);
						syncCustomer();
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	@Override
	public void onConnecting() {
		try {
			// Subscribes again on each connection attempt so pushed updates keep arriving after a
			// reconnect.
			socketClient.subscribeTopic("users/" + userId);

			// Only reacts while the retry banner is up, which is after a failed fetch; it relabels
			// the banner as connecting and fetches again with the banner kept visible.
			if (!isFinishing() && tvRetry.getVisibility() == View.VISIBLE) {
				tvRetry.setText(context.getResources().getString(R.string.pm_connecting) + "...");
				tvRetry.setBackgroundResource(R.color.pm_connected);
				refresh(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A pushed payload replaces the whole customer. It is shown and cached; the server already
	 * holds it, so it is not sent back.
	 */
	@Override
	public void onMessageArrived(String topic, String payload) {
		try {
			// Messages on other topics are ignored.
			if (topic.equals("users/" + userId)) {
				// Malformed JSON throws, is caught below and only printed, so the settings already
				// shown stay in place.
				updateCustomer(new CustomerModel(new JSONObject(payload)), false);
				cacheCustomer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
