/*
 * Builds intents that open ConversationActivity for a one-to-one chat, a group chat, a search hit,
 * a push payload or a JSON-described conversation. Each of these conversation builders sets a
 * chatId or destination, an isGroup flag and the current user id as sender, read from
 * MessengerDatabaseUtils at call time. All the customer overloads lead into one method that
 * chooses between startActivity and startActivityForResult. The class also returns the
 * new-conversation intent and the recent-chats fragment, and gives other screens access to static
 * flags of ConversationActivity.
 */
package com.elrato.messenger.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.recentchats.RecentConversationListFragment;
import com.elrato.messenger.search.model.SearchItem;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import org.json.JSONObject;

public class ConversationUtils {


    /**
     * Opens a chat from a push payload only when a non-empty current user id is stored; otherwise
     * it returns without doing anything. The push-redirect extra is always true on this path.
     */
    public static void startConversationActivityWithBundle(Context context, Bundle payload) {
        String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        if (currentUserId != null && !currentUserId.isEmpty()) {
            //start conversation activity

            Intent intent = new Intent(context, ConversationActivity.class);
            // Bundle.getString yields null and getBoolean yields false for absent keys, so a
            // payload without chatId still launches with a null chat id.
            intent.putExtra("chatId", payload.getString("chatId"));
            intent.putExtra("isGroup", payload.getBoolean("isGroup"));
            intent.putExtra("chat_room_title", payload.getString("chat_room_title"));
            intent.putExtra("sender", MessengerDatabaseUtils.getInstance().getCurrentUserId());
            intent.putExtra("is_redirected_from_push_notification", true);
            context.startActivity(intent);
        }
    }

    /**
     * Shorthand for a launch not started from a send-message action, with request code 0, so no
     * result is requested.
     */
    public static void startConversationActivity(Context context, CustomerModel customer) {
        startConversationActivity(context, false, 0, customer);
    }

    public static void startConversationActivity(Context context, boolean isSendMessageClicked, CustomerModel customer) {
        startConversationActivity(context, isSendMessageClicked, 0, customer);
    }

    /**
     * Passes a null fragment, so with a nonzero requestCode the result goes to the calling
     * activity.
     */
    public static void startConversationActivity(Context context, boolean isSendMessageClicked, int requestCode, CustomerModel customer) {
        startConversationActivity(context, isSendMessageClicked, requestCode, null, customer);
    }

    /**
     * customer must not be null, because its profile color and id are read without a check.
     * Nothing happens when no current user id is stored.
     */
    public static void startConversationActivity(Context context,
                                                   boolean isSendMessageClicked,
                                                   int requestCode,
                                                   Fragment fragment,
                                                   CustomerModel customer) {


        String sender = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        if (sender != null && !sender.isEmpty()) {

            Intent intent = new Intent(context, ConversationActivity.class);

            intent.putExtra("sender", sender);
            // Always one-to-one here; the chat is addressed by the customer's id as destination
            // rather than by a chatId.
            intent.putExtra("isGroup", false);
            intent.putExtra("customer_model", customer);
            intent.putExtra("profile_color", customer.getProfileColor());

            intent.putExtra("destination", customer.getId());

            intent.putExtra("is_loaded_from_send_message_option", isSendMessageClicked);

            // A zero requestCode means no result is wanted. Otherwise the fragment receives the
            // result if one is given; without a fragment, context is cast to Activity and must be
            // one, so a non-Activity context with requestCode 5 throws ClassCastException.
            if (requestCode == 0) {
                context.startActivity(intent);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                } else {
                    ((Activity) context).startActivityForResult(intent, requestCode);
                }
            }
        }
    }

    public static Intent getNewConversationScreenIntent(Context context) {
        return new Intent(context, NewConversationActivity.class);
    }

    /**
     * Parses the JSON into a Conversation and only returns the intent, a group chat flagged as a
     * newly created group page. Unlike the customer path, it does not check for a stored user id.
     */
    public static Intent getConversationIntent(Context context, JSONObject jsonObject) {
        Conversation conversation = new Conversation(jsonObject);
        String chatId = conversation.getId();
        //start conversation activity
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("customer_chat_model", conversation);
        intent.putExtra("chatId", chatId);
        intent.putExtra("isGroup", true);
        intent.putExtra("sender", MessengerDatabaseUtils.getInstance().getCurrentUserId());
        intent.putExtra("is_new_group_page", true);
        intent.putExtra("profile_color", conversation.getColor());
        return intent;
    }



    /**
     * Group chat
     */

    public static void startConversationActivityForGroupChat(Context context, Conversation conversation) {
        // Puts in the same extras as getConversationIntent except the new-group flag, and starts
        // the activity at once.
        String chatId = conversation.getId();
        //start conversation activity
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("customer_chat_model", conversation);
        intent.putExtra("chatId", chatId);
        intent.putExtra("isGroup", true);
        intent.putExtra("sender", MessengerDatabaseUtils.getInstance().getCurrentUserId());
        intent.putExtra("profile_color", conversation.getColor());


        context.startActivity(intent);
    }

    public static void startConversationActivity(Context context, SearchItem searchItem) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("chatId", searchItem.getConversationId());
        intent.putExtra("customer_model", searchItem.getCustomer());
        intent.putExtra("customer_chat_model", searchItem.getChat());
        // A search type of 1 is treated as a group; any other value opens a one-to-one chat.
        intent.putExtra("isGroup", searchItem.getType() == 1);
        intent.putExtra("sender", MessengerDatabaseUtils.getInstance().getCurrentUserId());
        intent.putExtra("destination", searchItem.getUserId());
        intent.putExtra("profile_color", searchItem.getColor());
        context.startActivity(intent);
    }

    /**
     * Opens an existing conversation, one-to-one or group.
     */

    public static void startConversationActivity(Context context, Conversation conversation) {
        // Handles both kinds of chat, because isGroup is taken from the conversation itself.
        String chatId = conversation.getId();
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("customer_chat_model", conversation);
        intent.putExtra("chatId", chatId);
        intent.putExtra("isGroup", conversation.isGroup());
        intent.putExtra("sender", MessengerDatabaseUtils.getInstance().getCurrentUserId());
        intent.putExtra("members_list", conversation.getMembers());
        // destination is added only for a one-to-one chat with a customer attached; a group, or a
        // chat without customer data, relies on chatId alone.
        if (!conversation.isGroup() && conversation.getCustomer() != null) {
            intent.putExtra("destination", conversation.getCustomer().getId());
        }
        intent.putExtra("profile_color", conversation.getColor());
        context.startActivity(intent);
    }


    public static Fragment getRecentConversationFragment(Bundle bundle) {
        return RecentConversationListFragment.newInstance(bundle);
    }

    /**
     * These accessors read and write static fields of ConversationActivity, so their values are
     * shared by all instances rather than tied to one screen.
     */
    public static boolean isConversationMultiSelect() {
        return ConversationActivity.isMultiSelectMode;
    }

    public static boolean isConversationVisible() {
        return ConversationActivity.isActivityResumed;
    }

    public static boolean isConversationCacheDataShowing() {
        return ConversationActivity.hasLoadedMessages;
    }

    public static void setCacheDataShowing(boolean status) {
        ConversationActivity.hasLoadedMessages = status;
    }
}
