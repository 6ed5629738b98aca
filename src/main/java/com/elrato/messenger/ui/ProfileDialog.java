/*
 * Shows a small profile card for a conversation or a customer. The constructor sizes and dims the
 * window, inflates the layout and binds its views; showProfile then fills the card and shows it.
 * The card uses the conversation's image URL if it has one, then the customer's, and otherwise
 * draws initials on a coloured placeholder. The chosen URL stays in imageUrl so a tap on the
 * picture can open a full preview. The two models stored by showProfile are read later by the
 * click handlers, which open group details, a user profile or a conversation and then dismiss the
 * dialog, so showProfile must run before any click.
 */
package com.elrato.messenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.conversation.view.PhotoPreviewActivity;
import com.elrato.messenger.groups.GroupDetails;
import com.elrato.messenger.interfaces.ImageLoadCallback;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.settings.UserProfile;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

public class ProfileDialog extends Dialog {
    @BindView(R2.id.profile_image)
    public ImageView ivPreview;

    @BindView(R2.id.placeholder)
    public ImageView ivPlaceHolder;

    @BindView(R2.id.message_icon)
    public ImageView ivMessage;

    @BindView(R2.id.info_icon)
    public ImageView ivInfo;

    @BindView(R2.id.title)
    public TextView tvTitle;

    @BindView(R2.id.progressBar)
    public ProgressBar pbPreview;

    public Context context;
    public GlideImageLoader imageLoader;
    /**
     * May be null, in which case customerModel describes who the card is for.
     */
    public Conversation chatModel;
    public CustomerModel customerModel;
    /**
     * Null whenever the initials placeholder is shown, which also turns off the tap-to-preview.
     */
    public String imageUrl;
    /**
     * The message icon's LinearLayout params; its weight is 1 beside a visible info icon and 2
     * when that icon is gone, so the message button takes up the freed space.
     */
    public LinearLayout.LayoutParams buttonLayoutParams;

    public ProfileDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        setupWindow();
    }

    /**
     * Returns null for a null, empty or blank title. Takes each word's first letter, keeping two; a
     * one-word title uses its first two characters. "john ronald smith" gives "JR", "alice" gives
     * "AL", "a" gives "A".
     */
    private String initials(String title) {
        if (title == null || title.trim().isEmpty()) return null;
        StringBuilder initialName = new StringBuilder();
        // Splitting the trimmed title on runs of whitespace yields no empty words, so charAt(0)
        // below always has a character to read.
        String[] words = title.trim().split("\\s+");
        for (String s : words) {
            initialName.append(s.trim().charAt(0));
        }
        //display max of first two initials
        if (initialName.length() > 2)
            initialName = new StringBuilder(initialName.substring(0, 2));
        else if (initialName.length() == 1 && title.trim().length() >= 2)
            initialName = new StringBuilder(title.trim().substring(0, 2));
        return initialName.toString().toUpperCase();
    }

    private void loadProfileImage() {
        // Keeps the spinner drawn above the image view while the image is loading.
        pbPreview.bringToFront();
        pbPreview.setVisibility(View.VISIBLE);
        ivPreview.setVisibility(View.VISIBLE);
        ivPlaceHolder.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);

        // Pure white fills the image while it loads; both callbacks hide the spinner, so it never
        // stays up after a success or a failure.
        imageLoader.loadUrlImageWithPlaceholderCallback(imageUrl, R.color.pm_white, ivPreview, new ImageLoadCallback() {
            @Override
            public void onLoadSuccess() {
                pbPreview.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed() {
                pbPreview.setVisibility(View.GONE);
            }
        });
    }

    private void updateInfoVisibility() {
        // The info button is hidden for a group conversation that is not all active, for a deleted
        // conversation, or, when there is no conversation, for a deleted customer; in that last
        // case customerModel must not be null.
        if (chatModel != null && ((chatModel.isGroup() && !chatModel.isAllActive()) || chatModel.isDeleted()) ||
                (chatModel == null && customerModel.isDeletedUser())) {
            hideInfoButton();
        } else {
            showInfoButton();
        }
    }

    private void showInfoButton() {
        ivInfo.setVisibility(View.VISIBLE);
        buttonLayoutParams.weight = 1;
    }

    private void hideInfoButton() {
        ivInfo.setVisibility(View.GONE);
        buttonLayoutParams.weight = 2;
    }

    public void setupWindow() {
        // Width and height both take the keyboard_height dimension, so the window is square.
        getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.keyboard_height), context.getResources().getDimensionPixelSize(R.dimen.keyboard_height));
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // A dim amount of 1 makes everything behind the dialog fully dark.
        windowParams.dimAmount = 1f;
        getWindow().setAttributes(windowParams);

        // The layout must be set before binding, because ButterKnife looks up the annotated views
        // in it.
        setContentView(R.layout.pm_profile_window);
        ButterKnife.bind(this);
        imageLoader = new GlideImageLoader(context);
        ivMessage.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
        ivInfo.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.themeButtonColor), PorterDuff.Mode.SRC_ATOP));
        // This cast needs the message icon's parent to be a LinearLayout.
        buttonLayoutParams = (LinearLayout.LayoutParams) ivMessage.getLayoutParams();
    }

    public void showProfile(String title, int color, Conversation chatModel, CustomerModel customer) {
        this.chatModel = chatModel;
        this.customerModel = customer;

        // The literal text "null" counts as no URL, and an inactive conversation skips its own
        // image. For example, a conversation whose URL is "null" falls through to the customer,
        // and if that customer is blocked by the receiver, initials are shown.
        if (chatModel == null || chatModel.getProfileImageUrl() == null || chatModel.getProfileImageUrl().isEmpty() ||
                chatModel.getProfileImageUrl().equals("null") || chatModel.isInactive()) {
            if (customer == null || customer.getProfileImageUrl() == null || customer.getProfileImageUrl().isEmpty() || customer.getProfileImageUrl().equals("null") || customer.isBlockedByReceiver()) {
                imageUrl = null;
                pbPreview.setVisibility(View.GONE);
                ivPreview.setVisibility(View.GONE);
                ivPlaceHolder.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(initials(title));
                ivPlaceHolder.setBackgroundColor(color);
            } else {
                imageUrl = customer.getProfileImageUrl();
                loadProfileImage();
            }
        } else {
            imageUrl = chatModel.getProfileImageUrl();
            loadProfileImage();
        }
        // Runs on every path, so the info button always matches the models just passed in.
        updateInfoVisibility();
        show();
    }

    @OnClick(R2.id.info_icon)
    public void onInfoClick() {
        Intent intent;
        // Group details open only when no customer was given and the conversation is a group;
        // every other case opens the user profile.
        if (customerModel == null && chatModel.isGroup()) {
            intent = new Intent(context, GroupDetails.class);
            intent.putExtra("chatId", chatModel.getId());
            intent.putExtra("customer_chat_model", chatModel);
            intent.putExtra("isGroup", true);
            intent.putExtra("chat_room_title", chatModel.getTitle());
            intent.putExtra("sender", MessengerDatabaseUtils.getInstance().getCurrentUserId());
            intent.putExtra("profile_color", chatModel.getColor());
        } else {
            intent = new Intent(context, UserProfile.class);
            CustomerModel customer = customerModel == null ? chatModel.getCustomer() : customerModel;
            intent.putExtra("user_id", customer.getId());
            // A customer passed in directly supplies its own profile colour; otherwise the
            // conversation's colour is used.
            intent.putExtra("profile_color", customerModel != null ? customerModel.getProfileColor() : chatModel.getColor());
            // Without a passed customer, the block and mute states of the conversation are set on
            // the conversation's customer before it is put into the intent.
            if (customerModel == null) {
                customer = chatModel.getCustomer();
                customer.setBlockedByReceiver(chatModel.isInactive());
                customer.setBlockedBySender(chatModel.isMuted());
            }
            intent.putExtra("customer_model", customer);
        }
        context.startActivity(intent);
        dismiss();
    }

    @OnClick(R2.id.message_icon)
    public void onMessageClick() {
        if (chatModel != null) {
            ConversationUtils.startConversationActivity(context, chatModel);
        } else {
            ConversationUtils.startConversationActivity(context, customerModel);
        }
        dismiss();
    }

    @OnClick(R2.id.profile_image)
    public void onProfileImageClick() {
        // Does nothing while the placeholder is shown, because imageUrl is null then.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Intent intent = new Intent(context, PhotoPreviewActivity.class);
            intent.putExtra("imageUrl", imageUrl);
            context.startActivity(intent);
        }
    }
}
