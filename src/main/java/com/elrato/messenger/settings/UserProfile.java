/*
 * Shows one customer's profile with a photo or coloured initials, name, online or last-seen
 * status, and buttons for viewing, messaging and calling. onCreate binds views, runs initViews,
 * and then reads the intent. A parcelled customer is bound at once; otherwise CustomerApi fetches
 * it by id and bindProfile runs on the UI thread when the fetch succeeds. initViews must run
 * before bindProfile because bindProfile changes the layoutParams it captures, and profileColor
 * must be set first because the initials use it. The click handlers all act on the shared customer
 * field, handing off to MessengerDatabaseUtils or ConversationUtils.
 */
package com.elrato.messenger.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.SnackbarHelper;
import com.garlavia.mobiapp.R;

import java.util.Random;

public class UserProfile extends AppCompatActivity {

    @BindView(R.id.view_profile)
    public View profileView;

    @BindView(R.id.send_message)
    public View messageView;

    @BindView(R.id.voice_call_view)
    public View voiceCallView;

    @BindView(R.id.video_call_view)
    public View videoCallView;

    @BindView(R.id.user_image_view)
    public CircularImageView ivUserImage;


    @BindView(R.id.image_view_profile)
    public ImageView ivViewProfile;

    @BindView(R.id.image_view_message)
    public ImageView ivSendMessage;

    @BindView(R.id.voice_call_icon)
    public ImageView ivVoiceCall;

    @BindView(R.id.video_call_icon)
    public ImageView ivVideoCall;

    @BindView(R.id.btnBack)
    public ImageView ivBack;


    @BindView(R.id.user_name_view)
    public TextView tvUserName;

    @BindView(R.id.user_status)
    public TextView tvUserStatus;

    @BindView(R.id.progressBar)
    public ProgressBar pbLoading;


    public Context context;
    public MessengerDatabaseUtils databaseUtils;
    public String customerId;
    /**
     * Comes from the "customer_model" intent extra, or is replaced by the fetched model in
     * loadCustomer's onSuccess.
     */
    public CustomerModel customer;
    public CustomerApi customerRepository;
    public GlideImageLoader imageLoader;
    /**
     * Background colour for the initials avatar: taken from the intent, or a random opaque colour
     * when the extra is absent or 0.
     */
    public int profileColor;
    /**
     * The profile button's own params object, captured once; bindProfile changes its margins in
     * place depending on block state.
     */
    public LinearLayout.LayoutParams layoutParams;

    /**
     * Initialize view elements
     */
    private void initViews() {
        // The cast holds only while the profile button's parent is a LinearLayout; any other
        // parent type throws ClassCastException here.
        layoutParams = (LinearLayout.LayoutParams) profileView.getLayoutParams();

        // The progress bar stays visible until bindProfile, or a failed fetch, hides it.
        pbLoading.bringToFront();
        pbLoading.setVisibility(View.VISIBLE);

        // SRC_ATOP keeps each icon's shape and alpha but replaces its colour, so all five icons
        // share the title colour.
        ivViewProfile.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivSendMessage.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivVoiceCall.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivVideoCall.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));
        ivBack.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.pm_title_color), PorterDuff.Mode.SRC_ATOP));

        ivViewProfile.setVisibility(View.VISIBLE);
        ivSendMessage.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.send_message)
    public void onSendMessageClick() {
        // Copies this screen's initials colour onto the model before handing it to the
        // conversation screen.
        customer.setProfileColor(profileColor);
        ConversationUtils.startConversationActivity(context, customer);
    }

    @OnClick(R.id.view_profile)
    public void onViewProfileClick() {
        databaseUtils.onRedirectToUserProfile(customer.getId());
    }

    @OnClick(R.id.user_image_view)
    public void onProfileImageClick() {
        // Same test bindProfile uses to show the photo, so the preview opens only when a real
        // photo is on screen. A URL equal to the text "null" counts as no photo, and a tap on
        // initials does nothing.
        if (customer != null && customer.getProfileImageUrl() != null &&
                !customer.getProfileImageUrl().isEmpty() && !customer.getProfileImageUrl().equals("null") && !customer.isBlockedByReceiver()) {
            Intent intent = new Intent(context, PhotoPreviewActivity.class);
            intent.putExtra("imageUrl", customer.getProfileImageUrl());
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.voice_call_view)
    public void onVoiceCallClick() {
        // The string "voice" or "video" selects the call type; the video handler passes "video"
        // for the same customer.
        databaseUtils.startVoiceVideoCallActivity("voice", customer);
    }

    @OnClick(R.id.video_call_view)
    public void onVideoCallClick() {
        databaseUtils.startVoiceVideoCallActivity("video", customer);
    }

    @OnClick(R.id.btnBack)
    public void onBackButtonClick() {
        onBackPressed();
    }

    /**
     * Bind customer data
     */
    private void bindProfile() {
        pbLoading.setVisibility(View.GONE);
        ivUserImage.setVisibility(View.VISIBLE);

        profileView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);

        // Photo only when the URL is present, non-empty, not the literal "null", and the receiver
        // has not blocked; for example URL "null" falls through to initials.
        if (customer.getProfileImageUrl() != null && !customer.getProfileImageUrl().isEmpty() &&
                !customer.getProfileImageUrl().equals("null") && !customer.isBlockedByReceiver()) {
            // Removes any initials from the circular view before the photo is loaded into it.
            ivUserImage.clearInitials();
            imageLoader.loadPersonImage(customer.getProfileImageUrl(), ivUserImage);
        } else {
            ivUserImage.setInitials(customer.getDisplayName(), profileColor);
        }

        // A block in either direction hides the status and both call buttons, and gives the
        // profile button a 10dp end margin. Otherwise all three are shown and the margins reset to
        // 0.
        if (customer.isBlockedByReceiver() || customer.isBlockedBySender()) {
            tvUserStatus.setVisibility(View.GONE);
            tvUserStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            voiceCallView.setVisibility(View.GONE);
            videoCallView.setVisibility(View.GONE);
            // setMargins sets the right margin; on API 17+ setMarginEnd also sets the end margin,
            // so right-to-left layouts get the same 10dp.
            layoutParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_10dp), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.dimen_10dp));
            }
        } else {
            tvUserStatus.setVisibility(View.VISIBLE);
            voiceCallView.setVisibility(View.VISIBLE);
            videoCallView.setVisibility(View.VISIBLE);
            layoutParams.setMargins(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginEnd(0);
            }
            // Online shows a dot drawable beside the "online" string; offline removes the dot and
            // shows the model's last-seen text as given.
            if (customer.isOnline()) {
                tvUserStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pm_ic_circle, 0, 0, 0);
                tvUserStatus.setText(context.getResources().getString(R.string.pm_online));
            } else {
                tvUserStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvUserStatus.setText(customer.getLastSeen());
            }
        }

        tvUserName.setVisibility(View.VISIBLE);
        tvUserName.setText(customer.getDisplayName());
    }

    /**
     * Fetch customer details
     */
    private void loadCustomer() {
        // On error nothing is bound; the progress bar gives way to an error message.
        customerRepository.getCustomer(customerId, new ItemCallback<CustomerModel>() {
            @Override
            public void onError(Throwable throwable) {
                // Both callbacks skip UI work once the activity is finishing, and use
                // runOnUiThread so the views are touched on the main thread whichever thread calls
                // back.
                if (!isFinishing()) {
                    runOnUiThread(() -> {
                        pbLoading.setVisibility(View.GONE);
                        SnackbarHelper.showSimpleSnackbar(pbLoading, context.getResources().getString(R.string.pm_something_went_wrong));
                    });
                }
            }

            @Override
            public void onSuccess(CustomerModel customerModel) {
                // Assigned before the isFinishing check, so the field holds the fetched model even
                // when binding is skipped.
                customer = customerModel;
                if (!isFinishing()) {
                    runOnUiThread(() -> bindProfile());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_user_profile_layout);
        ButterKnife.bind(this);
        context = this;
        initViews();
        databaseUtils = MessengerDatabaseUtils.getInstance();
        customerRepository = new CustomerApi(context);
        imageLoader = new GlideImageLoader(getApplicationContext());
        // The parcelled model wins: "user_id" is used only when no model was passed, through
        // loadCustomer.
        customer = getIntent().getParcelableExtra("customer_model");
        customerId = getIntent().getStringExtra("user_id");
        // 0 is both the default for a missing extra and the value treated as "no colour", so a
        // passed 0 is also replaced.
        profileColor = getIntent().getIntExtra("profile_color", 0);
        if (profileColor == 0) {
            Random random = new Random();
            // Each channel is nextInt(256), giving 0 to 255 with alpha fixed at 255, e.g.
            // argb(255, 12, 200, 90) for an opaque green.
            profileColor = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        }

        if (customer != null) {
            bindProfile();
        } else {
            loadCustomer();
        }
        // Enter animation; onBackPressed plays the mirrored pair on exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
