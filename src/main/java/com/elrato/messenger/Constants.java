/*
 * Fixed option-key lists, one per situation a menu can open in, plus one process-wide registry of
 * cancellable API requests. Choosing the right list is left to the callers named beside each
 * group. The lists are Arrays.asList views: keys can be replaced in place, but adding or removing
 * keys throws.
 */
package com.elrato.messenger;

import com.elrato.messenger.utils.MessengerApiClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Option lists hold action keys, not labels: ChatOptionsDialog and ChatPopupMenu turn each key
 * into its label, and the listener gets the key back.
 */
public class Constants {

    // Avatar menu on the home screen (ChatPopupMenu).
    public static final List<String> USER_OPTION_MENUS = Arrays.asList("setting", "blocked_users");

    // Long-press options of a recent chat (PermissionHelper.performChatAction). GROUP_CHAT_OPTIONS
    // is also what a left group or a chat with a deleted user gets.
    public static final List<String> GROUP_CHAT_OPTIONS = Arrays.asList("clear_chat", "delete_chat");
    /**
     * Group chats offer leaving instead of deleting. The first key is mute or unmute, matching the
     * chat's current mute state, and that is all that splits each pair of lists.
     */
    public static final List<String> GROUP_CHAT_WITH_MUTE_OPTIONS = Arrays.asList("mute", "clear_chat", "left_group");
    public static final List<String> GROUP_CHAT_WITH_UNMUTE_OPTIONS = Arrays.asList("unmute", "clear_chat", "left_group");
    /**
     * One-to-one chats end with block, or with unblock in the BLOCKED lists, after the same mute,
     * clear and delete keys.
     */
    public static final List<String> ONE_TO_ONE_CHAT_WITH_MUTE = Arrays.asList("mute", "clear_chat", "delete_chat", "block");
    public static final List<String> ONE_TO_ONE_CHAT_WITH_UNMUTE = Arrays.asList("unmute", "clear_chat", "delete_chat", "block");
    public static final List<String> ONE_TO_ONE_CHAT_BLOCKED_WITH_MUTE = Arrays.asList("mute", "clear_chat", "delete_chat", "unblock");
    public static final List<String> ONE_TO_ONE_CHAT_BLOCKED_WITH_UNMUTE = Arrays.asList("unmute", "clear_chat", "delete_chat", "unblock");

    // Long-press options of a call log row (CallListFragment).
    public static final List<String> RECENT_CALL_OPTIONS = Arrays.asList("delete_call_log");

    // Options for a tapped group member (GroupDetails.onActionSelected): the user's own row, a
    // member seen by a non-admin or the owner seen by an admin, another admin seen by an admin, a
    // plain member seen by an admin, and a deleted user seen by an admin.
    public static final List<String> SELF_MEMBER_GROUP_PROFILE = Arrays.asList("left_group");
    public static final List<String> NORMAL_MEMBER_GROUP_PROFILE = Arrays.asList("view_profile", "send_message");
    public static final List<String> SELF_ADMIN_NORMAL_MEMBER_GROUP_PROFILE = Arrays.asList("view_profile", "send_message", "remove_member");
    /**
     * Only a plain member seen by an admin gets make_admin. The list for an admin looking at
     * another admin has no such key.
     */
    public static final List<String> SELF_ADMIN_OTHER_NORMAL_MEMBER_GROUP_PROFILE = Arrays.asList("view_profile", "send_message", "make_admin", "remove_member");
    public static final List<String> DELETED_MEMBER_GROUP_PROFILE = Arrays.asList("remove_member");

    // Option for a tapped blocked contact (BlockedContactsActivity).
    public static final List<String> UNBLOCK_MEMBER = Arrays.asList("unblock_user");

    // Requests that can still be cancelled, by message id or search tag. Written from OkHttp's
    // threads as well as the main thread.
    public static final Map<String, MessengerApiClient> RUNNING_API_REQUEST = new ConcurrentHashMap<>();
}
