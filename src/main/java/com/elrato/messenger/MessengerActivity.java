/*
 * Runs the messenger's main screen. onCreate binds the views, registers with the shared
 * MessengerManager and the database utils, subscribes to the user's call-invite topic, builds a
 * four-page pager driven by a bottom navigation bar, and starts the background service if it is
 * not running. Taps on the header, the profile picture and the floating buttons open search, the
 * new-conversation screen or a popup menu. MessengerManager reads IS_MESSENGER_ACTIVE to decide
 * whether it handles a call invite itself or leaves it to this activity's onMessageArrived. The
 * listeners added in onCreate are removed in onDestroy.
 */
package com.elrato.messenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.contacts.ContactsListFragment;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.groups.GroupsListFragment;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.OnMissedCallUpdateListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.SearchContactsActivity;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.CustomViewPager;
import com.elrato.messenger.ui.bottomNavigationBar.BottomNavigationBadge;
import com.elrato.messenger.ui.bottomNavigationBar.BottomNavigationBar;
import com.elrato.messenger.ui.bottomNavigationBar.BottomNavigationTab;
import com.elrato.messenger.ui.fab.CustomFloatingActionButton;
import com.elrato.messenger.ui.fab.FloatingActionMenu;
import com.elrato.messenger.adapter.TabFragmentAdapter;
import com.elrato.messenger.utils.ChatPopupMenu;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.CallListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the four messenger tabs (recent, contacts, groups, calls) and listens on the shared
 * MessengerManager for call invites and reconnects. It is registered as a MessageListener for
 * onMessageArrived and as a ConnectionListener for onConnecting.
 */
public class MessengerActivity extends AppCompatActivity implements
		View.OnClickListener,
		OnMissedCallUpdateListener,
		MessageListener,
		ConnectionListener,
		BottomNavigationBar.OnTabChangeListener {
	
	@BindView(R.id.searchViewLayout)
	public View headerView;
	@BindView(R.id.home_button)
	public TextView tvHome;
	@BindView(R.id.userProfile)
	public CircularImageView ivUserProfile;


	@BindView(R.id.newChat)
	public CustomFloatingActionButton fabNewChat;
	@BindView(R.id.createGroup)
	public CustomFloatingActionButton fabNewGroup;
	@BindView(R.id.call)
	public CustomFloatingActionButton fabMakeCall;
	@BindView(R.id.fab_menu)
	public FloatingActionMenu fabMenu;
	@BindView(R.id.bottom_navigation)
	public BottomNavigationBar mBottomNavigationView;
	@BindView(R.id.view_pager)
	public CustomViewPager viewPager;

	/**
	 * Holds the four tab fragments in bottom-bar order. Tab index i is used directly as page i, so
	 * both orders must stay the same.
	 */
	public TabFragmentAdapter pagerAdapter;

	/**
	 * These process-wide flags are read by other classes. IS_MESSENGER_ACTIVE becomes true in
	 * onCreate, onNewIntent and onResume and becomes false only in onDestroy, so it stays true
	 * while the screen is paused or stopped. IS_RECENT_CHAT_VISIBLE also drops in onPause and
	 * onStop.
	 */
	public static boolean IS_RECENT_CHAT_VISIBLE = true, IS_MESSENGER_ACTIVE;
	
	public Context context;
	public int selectedTab = 0;
	public MessengerManager mqttClient;
	public GlideImageLoader imageLoader;
	public ChatPopupMenu optionsMenuHelper;
	public CustomerApi userRepository;
	public MessengerDatabaseUtils databaseUtils;
	/**
	 * Kept after setupViews has set the header's scroll flags.
	 */
	public AppBarLayout.LayoutParams headerLayoutParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.d(MessengerActivity.class, "onCreate: " + String.valueOf(savedInstanceState));
		setContentView(R.layout.pm_activity_messenger);
		// This must be set before the helpers and setupViews below, because they read this field.
		context = this;
		ButterKnife.bind(this);
		CommonUtils.hideCurrentKeyboard(context);
		databaseUtils = MessengerDatabaseUtils.getInstance();
		// Writes an empty string under the per-user key made of "current_chat_room_id" plus the
		// user id. onResume writes the same value again whenever the screen returns to the
		// foreground.
		databaseUtils.getCacheManagerInstance().putAsync("current_chat_room_id" + databaseUtils.getCurrentUserId(), "", String.class, null);
		
		imageLoader = new GlideImageLoader(context);
		optionsMenuHelper = new ChatPopupMenu(context);
		userRepository = new CustomerApi(context);
		// Registered before findMissedCallCount is called further down, so a count reported by
		// that call reaches updateMissedCallCount.
		databaseUtils.setOnMissedCallUpdateListener(this);
		mqttClient = MessengerManager.getInstance(context);
		// The first call to getInstance creates the shared client and starts connecting it. The
		// two listeners added here are removed in onDestroy so the singleton stops calling into
		// this activity.
		mqttClient.addMessageListener(this);
		mqttClient.addConnectionListener(this);
		// subscribeTopic returns without subscribing while the client is not yet connected.
		// onConnecting subscribes again once the connection is up.
		mqttClient.subscribeTopic("users/" + databaseUtils.getCurrentUserId() + "/call/invite");
		IS_MESSENGER_ACTIVE = true;
		IS_RECENT_CHAT_VISIBLE = true;
		
		setupViews();
		
		if (getIntent().getExtras() != null) {
			// A launch carrying a chatId with isSingleChat true opens that conversation directly,
			// and any other extras count as a notification click. Unlike onNewIntent, the raw
			// extras are used here without going through getPushNotificationData.
			if (getIntent().getExtras().containsKey("chatId") && getIntent().getBooleanExtra("isSingleChat", false)) {
				ConversationUtils.startConversationActivityWithBundle(context, getIntent().getExtras());
			} else {
				databaseUtils.pushNotificationsClicked();
			}
		}
		
		databaseUtils.findMissedCallCount();
		databaseUtils.setUserOnline(context);
		databaseUtils.setFirebaseToken();
		
		// Written only the first time the value is missing, as two-digit day, two-digit month and
		// four-digit year separated by slashes, always in the English locale.
		if (UserPrefs.getCacheDate(context) == null) {
			UserPrefs.setCacheDate(context, new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date()));
		}

		startMessengerService();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		IS_MESSENGER_ACTIVE = true;
		if (bundle != null) {
			Bundle chatInfo = databaseUtils.getPushNotificationData(context, bundle);
			Logcat.d(MessengerActivity.class, "chatInfo: " + String.valueOf(chatInfo));
			if (chatInfo.containsKey("chatId") && chatInfo.getBoolean("isSingleChat", false)) {
				ConversationUtils.startConversationActivityWithBundle(context, chatInfo);
			} else if (chatInfo.getBoolean("is_redirected_from_push_notification")) {
				databaseUtils.pushNotificationsClicked();
			}
			if (mBottomNavigationView != null) {
				mBottomNavigationView.selectTab(0);
			}
		}
	}
	
	@Override
	public void onTabSelected(int position) {
		viewPager.setCurrentItem(position);
	}
	
	@Override
	public void onTabReselected(int position) {
	}
	
	@Override
	public void onTabPreload(int position) {
		// Calls onAttach on the fragment for the upcoming tab only when the adapter has pages and
		// position is in range. For example, position 4 with four pages is ignored.
		if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
			if (position < pagerAdapter.getCount() && pagerAdapter.getItem(position) != null) {
				pagerAdapter.getItem(position).onAttach(context);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Result code 39 reaches any caller that started this screen for a result. The toolbar
		// home item and the home_button view both come through here.
		setResult(39);
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps this write from running before onCreate has assigned databaseUtils.
		if (databaseUtils != null) {
			databaseUtils.getCacheManagerInstance().putAsync("current_chat_room_id" + databaseUtils.getCurrentUserId(), "", String.class, null);
		}
		IS_RECENT_CHAT_VISIBLE = true;
		IS_MESSENGER_ACTIVE = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		IS_RECENT_CHAT_VISIBLE = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		IS_RECENT_CHAT_VISIBLE = false;
	}
	
	@Override
	public void onDestroy() {
		// Once IS_MESSENGER_ACTIVE is false, MessengerManager starts handling call invites itself
		// instead of relying on this listener.
		super.onDestroy();
		IS_MESSENGER_ACTIVE = false;
		IS_RECENT_CHAT_VISIBLE = false;
		mqttClient.removeMessageListener(this);
		mqttClient.removeConnectionListener(this);
		databaseUtils.removeMissedCallUpdateListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Wires the floating menu, the header, the profile picture, the pager and the bottom bar. It
	 * must run after ButterKnife.bind and after context, imageLoader, userRepository and
	 * databaseUtils are set, because fetchUserProfile and loadProfileImage use them.
	 */
	private void setupViews() {
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setVisibility(View.VISIBLE);
		fabMakeCall.setVisibility(View.VISIBLE);
		fabMenu.showMenuButton(false);
		fabNewChat.setOnClickListener(this);
		fabNewGroup.setOnClickListener(this);
		fabMakeCall.setOnClickListener(this);
		Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pm_ic_voice_call);
		// mutate gives this drawable its own state, so the white tint does not spread to other
		// uses of the same drawable resource.
		drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_white), PorterDuff.Mode.SRC_ATOP));
		fabMakeCall.setImageDrawable(drawable);
		
		headerLayoutParams = (AppBarLayout.LayoutParams) headerView.getLayoutParams();
		// SCROLL with ENTER_ALWAYS makes the header scroll away with the content and come back as
		// soon as the user scrolls back up.
		headerLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		headerView.setOnClickListener(this);
		tvHome.setOnClickListener(this);
		ivUserProfile.setOnClickListener(this);
		// loadProfileImage shows the URL already stored in preferences right away, and
		// fetchUserProfile stores a fresh one and reloads it once the server answers.
		fetchUserProfile();
		loadProfileImage();
		
		viewPager.setPagingEnabled(false);
		// An offscreen limit of 3 with four pages keeps every fragment alive, so switching tabs
		// never recreates one.
		viewPager.setOffscreenPageLimit(3);
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager());
		// The page order is recent, contacts, groups, calls, and it must match
		// setupBottomNavigation. updateMissedCallCount relies on the calls page being index 3.
		pagerAdapter.addFragment(ConversationUtils.getRecentConversationFragment(null), "");
		pagerAdapter.addFragment(ContactsListFragment.newInstance(null), "");
		pagerAdapter.addFragment(GroupsListFragment.newInstance(null), "");
		pagerAdapter.addFragment(CallListFragment.newInstance(null), "");
		viewPager.setAdapter(pagerAdapter);
		
		mBottomNavigationView.setTabSelectedListener(this);
		mBottomNavigationView.setMode(BottomNavigationBar.MODE_FIXED);
		mBottomNavigationView.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
		mBottomNavigationView.setFabActionMenu(fabMenu);
		setupBottomNavigation();
	}

	/**
	 * Starts the messenger service if it is not already running
	 */
	private void startMessengerService() {
		Intent serviceIntent = new Intent(context, PrimeMessengerManagerService.class);
		if(!isServiceRunning(PrimeMessengerManagerService.class))
			startService(serviceIntent);
	}

	/*
	This method checks whether service is running or not
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		// Compares the fully qualified class name with each service that ActivityManager reports.
		// Returns false when the manager is unavailable or no entry matches.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}

		return false;
	}

	
	private void setupBottomNavigation() {
		// Tabs are added in the same order as the pager pages, and index 3 is the calls tab whose
		// badge updateMissedCallCount sets. setFirstSelectedPosition must come before initialise.
		mBottomNavigationView
				.addItem(new BottomNavigationTab(R.drawable.pm_ic_recent_tab, getResources().getString(R.string.pm_recent)).setActiveColorResource(R.color.themeButtonColor).setInActiveColorResource(R.color.pm_icon_color))
				.addItem(new BottomNavigationTab(R.drawable.pm_ic_contact_tab, getResources().getString(R.string.pm_contacts)).setActiveColorResource(R.color.themeButtonColor).setInActiveColorResource(R.color.pm_icon_color))
				.addItem(new BottomNavigationTab(R.drawable.pm_ic_group_tab, getResources().getString(R.string.pm_groups)).setActiveColorResource(R.color.themeButtonColor).setInActiveColorResource(R.color.pm_icon_color))
				.addItem(new BottomNavigationTab(R.drawable.pm_ic_voice_call, getResources().getString(R.string.pm_calls)).setActiveColorResource(R.color.themeButtonColor).setInActiveColorResource(R.color.pm_icon_color))
				.setFirstSelectedPosition(0)
				.initialise();
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		Intent intent;
		if (viewId == R.id.newChat) {
			intent = new Intent(context, SearchContactsActivity.class);
			intent.putExtra("show_only_contacts", true);
			startActivity(intent);
		} else if (viewId == R.id.createGroup) {
			intent = ConversationUtils.getNewConversationScreenIntent(context);
			startActivity(intent);
		} else if (viewId == R.id.userProfile) {
			optionsMenuHelper.showMenu(view, Constants.USER_OPTION_MENUS);
		} else if (viewId == R.id.home_button) {
			onBackPressed();
		} else if (viewId == R.id.searchViewLayout) {
			intent = new Intent(context, SearchContactsActivity.class);
			startActivity(intent);
		} else if (viewId == R.id.call) {
			intent = new Intent(context, SearchContactsActivity.class);
			intent.putExtra("show_only_contacts", true);
			intent.putExtra("show_call_options", true);
			startActivity(intent);
		}
		fabMenu.close(true);
	}

	private void fetchUserProfile() {
		// Fetches the current user's record asynchronously. On success the image URL is saved
		// before the reload, because loadProfileImage reads the URL from preferences and not from
		// the response. Errors are ignored, which leaves the previously stored image in place.
		userRepository.getCustomer(databaseUtils.getCurrentUserId(), new ItemCallback<CustomerModel>() {
			@Override
			public void onSuccess(CustomerModel customer) {
				UserPrefs.setProfileImage(getContext(MessengerActivity.this), customer.getProfileImageUrl());
				refreshProfileImage(MessengerActivity.this);
				cacheUser(MessengerActivity.this, customer);
			}
			
			@Override
			public void onError(Throwable throwable) {
			}
		});
	}
	
	/**
	 * These static helpers let the anonymous callbacks reach instance members through an explicit
	 * activity reference.
	 */
	public static void refreshProfileImage(MessengerActivity activity) {
		activity.loadProfileImage();
	}
	
	public static Context getContext(MessengerActivity activity) {
		return activity.context;
	}
	
	private void loadProfileImage() {
		// Skipped once the activity is finishing. The load is posted to the UI thread, so callers
		// on any thread can use this method.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getImageLoader(MessengerActivity.this).loadPersonImage(UserPrefs.getProfileImage(getContext(MessengerActivity.this)), ivUserProfile);
				}
			});
		}
	}

	public static void cacheUser(MessengerActivity activity, CustomerModel customerModel) {
		activity.cacheUser(customerModel);
	}

	private void cacheUser(CustomerModel customerModel) {
		// Stores the customer under "logged_in_user_cache" plus the user id, following the same
		// per-user key pattern as the chat room entry.
		databaseUtils.getCacheManagerInstance().putAsync("logged_in_user_cache" + databaseUtils.getCurrentUserId(), customerModel, CustomerModel.class, null);
	}

	public static GlideImageLoader getImageLoader(MessengerActivity activity) {
		return activity.imageLoader;
	}

	@Override
	public void onConnecting() {
		try {
			mqttClient.subscribeTopic("users/" + databaseUtils.getCurrentUserId() + "/call/invite");
			databaseUtils.findMissedCallCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateMissedCallCount(final int count) {
		UserPrefs.setMissedCallCount(context, count);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BottomNavigationTab badgeTab = mBottomNavigationView.getTab(3);
				BottomNavigationBadge badge = badgeTab.getBadgeItem();
				badge.setText(String.valueOf(count >= 99 ? 99 : count));
				badgeTab.setBadgeItem(badge);
				if (count != 0) {
					badge.show();
				} else {
					badge.hide(false);
				}
			}
		});
	}

	@Override
	public void onMessageArrived(String topic, String message) {
		if (topic.equals("users/" + databaseUtils.getCurrentUserId() + "/call/invite")) {
			try {
				mqttClient.handleCallInvite(new JSONObject(message));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
