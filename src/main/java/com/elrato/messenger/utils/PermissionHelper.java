/*
 * Shows confirmation, permission-rationale and group-name dialogs, and sends chat actions to the
 * server through MessengerApiClient. One AlertDialog.Builder is shared by every dialog method, so
 * a title, view, buttons or dismiss listener set by one call stay on it until a later call
 * replaces them. performChatAction builds the request URL and params for the chosen action, then
 * either asks for confirmation or sends at once. The server reply comes back to onSuccess or
 * onError, and each of them closes the progress dialog. The action, chatId, apiUrl and params
 * fields carry state from performChatAction to the button handler and to onSuccess, so they hold
 * whatever the latest call stored.
 */
package com.elrato.messenger.utils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.InputTextListener;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.CustomEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** This class handles the dialogs for permissions and chat actions.
 *
 */

public class PermissionHelper implements OnResponseListener {

    public Context context;
    /**
     * apiUrl and action are set by performChatAction and read again by the confirm button, action
     * and chatId by onSuccess; userId is loaded only by the second constructor when isInitApi is
     * true.
     */
    public String userId, apiUrl, action, chatId;
    public ProgressDialog progressDialog;
    /**
     * One map is reused for every request; performChatAction clears it first so keys from an
     * earlier action are not sent again.
     */
    public Map<String, Object> params;
    public AlertDialog.Builder dialogBuilder;
    /**
     * Created only by the second constructor with isInitApi true; its replies arrive at this
     * object's onSuccess and onError.
     */
    public MessengerApiClient apiClient;

    /**
     * Builds dialogs with the Theme_Dialog style but sets up no API client, params map, progress
     * dialog or user id, so performChatAction needs the other constructor.
     */
    public PermissionHelper(Context context) {
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(this.context, R.style.Theme_Dialog);
    }

    /**
     * Uses the default dialog theme; with isInitApi true it also loads the current user id,
     * creates the params map and the API client with this object as listener, and prepares the
     * progress dialog that performChatAction shows.
     */
    public PermissionHelper(Context context, boolean isInitApi) {
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(this.context);
        if (isInitApi) {
            userId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
            params = new HashMap<>();
            apiClient = new MessengerApiClient(this.context);
            apiClient.setListener(this);

            // The back key and an outside touch cannot close the progress dialog, so it stays up
            // until onSuccess or onError closes it.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Builds the dialog and tints its buttons when it is shown.
     */
    private AlertDialog buildDialog() {
        // Each call makes a new dialog from the builder's current settings.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons can be looked up only once the dialog is shown, so tinting happens in
                // onShow; a dialog without a given button gets null there and that button is
                // skipped.
                Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (buttonPositive != null)
                    buttonPositive.setTextColor(context.getResources().getColor(R.color.themeButtonColor));
                Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (buttonNegative != null)
                    buttonNegative.setTextColor(context.getResources().getColor(R.color.themeButtonColor));
            }
        });
        return dialog;
    }

    /**
     * Confirmation dialog for deleting calls.
     *
     * @param listener Called when the user confirms the deletion.
     */
    public void confirmDeleteCalls(DialogInterface.OnClickListener listener) {
        // Get the strings for the dialog
        String okText = context.getResources().getString(R.string.pm_delete);
        String titleText = context.getResources().getString(R.string.pm_delete_calls);
        String messageText = context.getResources().getString(R.string.pm_delete_calls_alert);

        dialogBuilder.setTitle(titleText);
        dialogBuilder.setMessage(messageText);
        dialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog is closed before the caller's listener runs, and a null listener just
                // closes it.
                dialogInterface.dismiss();
                if (listener != null)
                    listener.onClick(dialogInterface, i);
            }
        });

        dialogBuilder.setNegativeButton(context.getResources().getString(R.string.pm_cancel), null);
        // The dialog is created straight from the builder rather than through buildDialog, so its
        // buttons keep the theme's own colours.
        dialogBuilder.create().show();
    }

    /**
     * Explains why an app needs a given permission.
     *
     * @param permission  The permission.
     * @param requestCode The request code.
     */
    public void showPermissionRationale(final String permission, final int requestCode) {
        String messageText;

        // Any permission other than the three named cases gets the external-storage message.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                messageText = context.getResources().getString(R.string.pm_allow_location);
                break;
            case Manifest.permission.CAMERA:
                messageText = context.getResources().getString(R.string.pm_allow_camera_permission);
                break;
            case Manifest.permission.RECORD_AUDIO:
                messageText = context.getResources().getString(R.string.pm_allow_microphone);
                break;
            default:
                messageText = context.getResources().getString(R.string.pm_allow_read_external_storage);
                break;
        }

        // The rationale has no title; one left on the shared builder by an earlier dialog is cleared.
        dialogBuilder.setTitle(null);
        dialogBuilder.setMessage(messageText);
        // Only the OK button asks for the permission, passing the caller's request code so the
        // result can be matched to this request.
        dialogBuilder.setPositiveButton(context.getResources().getString(R.string.pm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Request the permission
                PermissionUtils.requestPermission(context, permission, requestCode);
            }
        });
        // Cancel has no listener, so it just closes the dialog without requesting anything.
        dialogBuilder.setNegativeButton(context.getResources().getString(R.string.pm_cancel), null);

        AlertDialog dialog = buildDialog();
        dialog.show();
    }

    /**
     * Shows the dialog for inserting the group name.
     *
     * @param initialText The initial text for the dialog.
     * @param listener    InputTextListener An convenient interface for when receive the text from dialog.
     */
    public void showGroupNameDialog(String initialText, final InputTextListener listener) {

        try {
            final CustomEditText editText = new CustomEditText(context);
            LinearLayout linearLayout = new LinearLayout(context);
            String title = context.getResources().getString(R.string.pm_change_name);
            TypedValue typedValue = new TypedValue();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // When the theme defines dialogPreferredPadding, it is used left and right, a third of
            // it on top, and 8dp below; for example 72 px gives 72, 24, 72 and the 8dp size.
            // Otherwise fixed 25dp, 15dp, 25dp and 8dp dimensions are used.
            if (context.getTheme().resolveAttribute(android.R.attr.dialogPreferredPadding, typedValue, true)) {
                final int padding = TypedValue.complexToDimensionPixelSize(typedValue.data,
                        context.getResources().getDisplayMetrics());
                // Set the padding around the EditText
                linearLayout.setPadding(padding, padding / 3, padding, context.getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
            } else {
                linearLayout.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp),
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
            }

            linearLayout.addView(editText);
            editText.setLayoutParams(params);
            editText.setHint(context.getResources().getString(R.string.pm_enter_group_name) + "....");

            dialogBuilder.setTitle(title);

            // Null or empty initial text leaves the field blank with only the hint; otherwise the
            // cursor is placed after the last character.
            if (initialText != null && !initialText.isEmpty()) {
                editText.setText(initialText);
                editText.setSelection(initialText.length());
            }

            editText.setBackground(ContextCompat.getDrawable(context, R.drawable.pm_tab_background));

            dialogBuilder.setView(linearLayout);
            dialogBuilder.setPositiveButton(context.getResources().getString(R.string.pm_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // When insert the name
                    // Hide the keyboard and dismiss the dialog
                    dialogInterface.dismiss();
                    // Hides the keyboard that the always-visible input mode opened.
                    CommonUtils.hideKeyboard(context, editText);
                    // The text is passed on as typed, so an empty string reaches the listener too.
                    if (listener != null && editText.getText() != null) {
                        // Update the name
                        listener.onTextEntered(editText.getText().toString());
                    }
                }
            });

            dialogBuilder.setNegativeButton(context.getResources().getString(R.string.pm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Dismiss the dialog
                    dialogInterface.dismiss();
                }
            });

            // Runs for both Save and Cancel; it stays set on the shared builder, so later dialogs
            // created from it also toggle the keyboard when dismissed.
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    CommonUtils.toggleKeyboard(context);
                }
            });

            final AlertDialog dialog = buildDialog();
            // The name field belongs to this dialog alone; later dialogs from the shared builder
            // must not reuse it.
            dialogBuilder.setView(null);
            // Asks for the keyboard to be shown as soon as the dialog appears, so the name can be
            // typed straight away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Perform an user action. (Send the request to the server.)
     *
     * @param action     The action of the method.
     * @param conversation The conversation for the action.
     * @param customer The customer for the action.
     */
    public void performChatAction(String action, Conversation conversation, CustomerModel customer) {
        try {
            // Block, unblock and unknown actions keep this default progress text; the other cases
            // replace it.
            String progressMessage = context.getResources().getString(R.string.pm_please_wait);

            params.clear();
            // Every URL starts from the stored default API address; the cases below append the
            // path.
            apiUrl = MessengerDatabaseUtils.getApiDefaultUrl();
            this.action = action;

            String buttonText = null, titleText = null, messageText = null;
            CustomerModel actionCustomer;
            // Picks the dialog texts, URL and params for the action; delete_chat, clear_chat,
            // left_group, mute and unmute read conversation.getId(), so they need a non-null
            // conversation.
            switch (this.action) {
                case "delete_chat":
                    buttonText = context.getResources().getString(R.string.pm_delete);
                    titleText = context.getResources().getString(R.string.pm_delete_conversation);
                    messageText = context.getResources().getString(R.string.pm_delete_conversation_alert);
                    progressMessage = context.getResources().getString(R.string.pm_delete_conversation_message);
                    // For userId u1 and conversation c9, this gives the base address followed by
                    // customers/u1/deleteConversation/c9.
                    apiUrl = apiUrl + "customers/" + userId + "/deleteConversation/" + conversation.getId();
                    params.put("id", userId);
                    params.put("chatId", conversation.getId());
                    break;
                case "clear_chat":
                    buttonText = context.getResources().getString(R.string.pm_clear);
                    titleText = context.getResources().getString(R.string.pm_clear_conversation);
                    messageText = context.getResources().getString(R.string.pm_clear_conversation_alert);
                    progressMessage = context.getResources().getString(R.string.pm_clear_conversation_message);
                    apiUrl = apiUrl + "customers/" + userId + "/clearConversation/" + conversation.getId();
                    params.put("id", userId);
                    params.put("chatId", conversation.getId());
                    break;
                case "left_group":
                    buttonText = context.getResources().getString(R.string.pm_leave);
                    titleText = context.getResources().getString(R.string.pm_leave_group);
                    messageText = context.getResources().getString(R.string.pm_leave_group_alert);
                    progressMessage = context.getResources().getString(R.string.pm_leaving_group_message);
                    params.clear();
                    params.put("id", userId);
                    params.put("chatId", conversation.getId());
                    // For userId u1 and conversation c9, the path appended to the base address is
                    // customers/u1/chats/c9/leave-chat.
                    apiUrl = apiUrl + "customers/" + userId + "/chats/" + conversation.getId() + "/leave-chat";
                    break;
                case "block":
                    buttonText = context.getResources().getString(R.string.pm_block);
                    titleText = context.getResources().getString(R.string.pm_block_user);
                    messageText = context.getResources().getString(R.string.pm_block_user_alert);
                    apiUrl = apiUrl + "customers/" + userId + "/block";
                    params.put("id", userId);

                    // The blocked user is the conversation's customer when there is one; otherwise
                    // the customer argument is used and must then be non-null.
                    if (conversation != null && conversation.getCustomer() != null) {
                        actionCustomer = conversation.getCustomer();
                        params.put("userId", actionCustomer.getId());
                    } else
                        params.put("userId", customer.getId());
                    break;
                case "unblock":
                    // Unblock sets no message text, so it skips the confirmation dialog and is
                    // posted as soon as this method runs.
                    titleText = context.getResources().getString(R.string.pm_unblock);
                    apiUrl = apiUrl + "customers/" + userId + "/unblock";
                    params.put("id", userId);

                    if (conversation != null && conversation.getCustomer() != null) {
                        actionCustomer = conversation.getCustomer();
                        params.put("userId", actionCustomer.getId());
                    } else
                        params.put("userId", customer.getId());
                    break;
                case "mute":
                    // jsonObject is declared here and, by switch scoping, is also used by the
                    // unmute case, which assigns its own new object.
                    JSONObject jsonObject = null;
                    progressMessage = context.getResources().getString(R.string.pm_please_wait);
                    // chatId is kept in the field so onSuccess can attach it to the server reply.
                    chatId = conversation.getId();
                    apiUrl = apiUrl + "customers/" + userId + "/chats/" + chatId + "/update-chat-settings";
                    jsonObject = new JSONObject();
                    // The request carries settings as a JSON object with mute true; unmute sends
                    // the same shape with false.
                    jsonObject.put("mute", true);
                    params.put("settings", jsonObject);
                    break;
                case "unmute":
                    progressMessage = context.getResources().getString(R.string.pm_please_wait);
                    chatId = conversation.getId();
                    apiUrl = apiUrl + "customers/" + userId + "/chats/" + chatId + "/update-chat-settings";
                    jsonObject = new JSONObject();
                    jsonObject.put("mute", false);
                    params.put("settings", jsonObject);
                    break;
                // An unrecognised action leaves the message null and params empty, so it posts
                // straight to the bare base address.
                default:
                    break;
            }

            progressDialog.setMessage(progressMessage + "...");
            // Only delete_chat, clear_chat, left_group and block set a message text and so ask for
            // confirmation first; the others send at once.
            if (messageText != null) {
                dialogBuilder.setTitle(titleText);
                dialogBuilder.setMessage(messageText);
                dialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The switch reads the action field at click time, as do apiUrl and
                        // params, so a later performChatAction call before the click changes what
                        // this button sends.
                        switch (PermissionHelper.this.action) {
                            case "clear_chat":
                            case "delete_chat":
                                progressDialog.show();
                                // Delete and clear are sent with deleteRequest; every other
                                // confirmed action is posted.
                                apiClient.deleteRequest(apiUrl, params);
                                break;
                            default:
                                progressDialog.show();
                                apiClient.postRequest(apiUrl, params);
                                break;
                        }
                    }
                });
                // Cancel only closes the dialog; nothing is sent and the progress dialog stays
                // hidden.
                dialogBuilder.setNegativeButton(context.getResources().getString(R.string.pm_cancel), null);

                AlertDialog dialog = buildDialog();
                dialog.show();
            } else {
                // With no confirmation, the progress dialog shows and the request goes out
                // immediately.
                progressDialog.show();
                apiClient.postRequest(apiUrl, params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog for every action; only mute and unmute go further and forward the
     * reply to MessengerManager.
     */
    @Override
    public void onSuccess(JSONObject response) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        try {
            if (MessengerManager.getInstance(context) != null) {
                if (action.equals("mute") || action.equals("unmute")) {
                    response.put("chatId", chatId);
                    // The reply gets the stored chatId and a mute flag, true for mute and false
                    // for unmute, before notifyChatMuteUnmute is called.
                    response.put("mute", action.equals("mute"));
                    MessengerManager.getInstance(context).notifyChatMuteUnmute(response);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(String exception) {
        // The error text is ignored; only the progress dialog is closed, so the user gets no
        // message from here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
