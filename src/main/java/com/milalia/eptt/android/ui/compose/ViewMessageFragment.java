/*
 * Shows one message in a fragment and turns its buttons into callbacks on the host activity, which
 * must implement `Listener`. A message arrives through `onViewCreated` (when the header is hidden
 * and the call has ended), `showMessage` or `refresh`. `bindMessage` copies it into fields and
 * `setupView` fills the views from those fields. Save and share need WRITE_EXTERNAL_STORAGE; a
 * grant in `onRequestPermissionsResult` only sets a static pending flag, and
 * `checkPendingPermissionTasks` runs the task on the next resume or bind. The image data and
 * pending flags are static, so they outlive one instance and are shared by all.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources.DrawableRes;
import com.milalia.eptt.android.map.AppResources.Id;
import com.milalia.eptt.android.map.AppResources.Layout;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.android.ui.BitmapUtils;
import com.milalia.eptt.android.ui.PermissionAwareActivity;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

/**
 * Fragment for viewing a message
 */
public class ViewMessageFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "VMF";

    /**
     * Values of `receiverType`, chosen in `bindMessage`: group when the message names a receiver
     * group, contacts otherwise.
     */
    private static final int RECEIVER_CONTACTS = 0;
    private static final int RECEIVER_GROUP = 1;

    /**
     * Request codes passed to `requestPermissions` and matched in `onRequestPermissionsResult` to
     * decide which pending task to set.
     */
    private static final int CR_SAVE_IMAGE_RESULT = 11;
    private static final int CR_SHARE_IMAGE_RESULT = 12;

    private Listener listener;

    private ImageButton replyButton;
    private ImageButton deleteButton;
    private ImageButton replyAllButton;
    private ImageButton saveButton;
    private ImageButton shareButton;

    private TextView senderView;
    private TextView recipientsView;
    private TextView timestampView;
    private TextView messageView;

    private ImageView imageView;

    private int messageId;
    private int senderUid;
    private String senderName;
    private String timestampText;
    /**
     * Holds the message text with backslashes removed; it is only rendered when bit 1 of
     * `messageType` is set.
     */
    String messageText;
    private int messageType;

    private int receiverType;
    private MessageReceiver[] receivers;
    private int receiverGid;
    private String receiverGroup;

    /**
     * Static, so the last bound image stays available after this instance is gone; each bind
     * overwrites it, even with null.
     */
    static String imageMessage;

    /**
     * Set to true only when the matching permission request is fully granted, and cleared just
     * before the task runs.
     */
    private static boolean pendingSaveImage;
    private static boolean pendingShareImage;

    public interface Listener {
        void replyToGroup(int messageType, int groupId, String groupName, int contactId, String contact);

        void sendReply(int messageType, final MessageReceiver[] receivers);

        void forwardPermissionResult(int reqCode, String[] permissions, int[] grantResults);

        void onRegisterFragment(Fragment fragment);

        Message getPendingMessage();

        Configuration getConfiguration();

        String getLocalNumber();

        boolean isHeaderHidden();

        boolean isCallEnded();

        void setLoading(boolean loading);

        void showError(int resId);

        void deleteMessage(int messageId);
    }

    public ViewMessageFragment() {
        Debugger.i(TAG, "ViewMessageFragment: " + this + ", " + System.identityHashCode(this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Listener fails here with a message naming the
            // required interface.
            this.listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ViewMessageFragment.Listener");
        }
        Debugger.i(TAG, "onAttach: " + listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreateView: " + listener + ", " + this + ", " + System.identityHashCode(this));
        return inflater.inflate(Layout.view_message_frag, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Binds at once only when both conditions hold; otherwise the view stays empty until
        // `showMessage` or `refresh` supplies a message.
        boolean initNow = (listener.isHeaderHidden() && listener.isCallEnded());
        Debugger.i(TAG, "onViewCreated: " + initNow + ", " + v + ", " + savedInstanceState);
        super.onViewCreated(v, savedInstanceState);
        if (initNow) {
            bindMessage(listener.getPendingMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Debugger.i(TAG, "onResume: " + listener);
        super.onResume();
        // The host learns of this fragment on every resume, then any save or share granted while
        // paused is carried out.
        listener.onRegisterFragment(this);

        checkPendingPermissionTasks();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Debugger.i(TAG, "onDestroyView: " + listener);
    }

    @Override
    public void onDetach() {
        Debugger.i(TAG, "onDetach: " + listener);
        super.onDetach();
        // After detach `refresh` does nothing, because it checks for a null listener.
        listener = null;

        // Clear the base fragment's private field "D" by reflection
        try {
            // Reflection on the platform Fragment sets its `mChildFragmentManager` to null after
            // detach; if the field is missing or not accessible, detach ends with a
            // RuntimeException.
            Field childFMField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFMField.setAccessible(true);
            childFMField.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Id.vmessage_reply_btn) {
            // Type 0 reply addressed only to the sender.
            listener.sendReply(0, new MessageReceiver[]{new MessageReceiver(senderUid, senderName)});
        } else if (v.getId() == Id.vmessage_delete_btn) {
            listener.deleteMessage(messageId);
            listener.setLoading(false);
        } else if (v.getId() == Id.vmessage_reply_all_btn) {
            // Both reply-all branches need the local user's identity from the configuration, so a
            // missing configuration stops here with an error.
            if (listener.getConfiguration() == null) {
                listener.showError(ResourceStrings.msg_fail);
                return;
            }
            if (receiverType == RECEIVER_CONTACTS) {
                MessageReceiver[] receivers = getReceiversExcludingSelf();
                if (receivers != null && receivers.length > 0) {
                    listener.sendReply(0, receivers);
                } else {
                    listener.showError(ResourceStrings.msg_no_recipients);
                }
            } else if (receiverType == RECEIVER_GROUP) {
                // Stays 0 and null when there is no sender or the sender is the local user, so the
                // group reply then names no contact.
                int replyToUid = 0;
                String replyToName = null;
                if (hasSender() && !UserHelper.isSameUser(listener.getConfiguration().userId, listener.getConfiguration().username, senderUid, senderName)) {
                    replyToUid = senderUid;
                    replyToName = senderName;
                }
                listener.replyToGroup(1, receiverGid, receiverGroup, replyToUid, replyToName);
            }
        } else if (v.getId() == Id.vmessage_save_btn) {
            checkAndSaveImage();
        } else if (v.getId() == Id.vmessage_share_btn) {
            checkAndShareImage();
        }
    }

    public void showMessage(Message message) {
        Debugger.i(TAG, "showMessage: " + message);

        bindMessage(message);
    }

    private void bindMessage(Message message) {
        Debugger.i(TAG, "init: " + message + ", " + listener + ", " + this + ", " + System.identityHashCode(this));

        if (message != null) {
            // Unpack here
            senderUid = message.senderUid;
            // A null sender becomes an empty string, so `hasSender` then depends on `senderUid`
            // alone.
            senderName = (message.sender != null) ? message.sender : "";

            // Format timestamp: hours are not prefixed by 0
            String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM dd k:mm");
            timestampText = (message.timestamp != null) ? DateFormat.format(datePattern, message.timestamp).toString() : getActivity().getString(ResourceStrings.unknown);
            messageText = message.message;
            if (messageText != null) {
                // The regex matches one literal backslash, so every backslash is removed: a\"b
                // becomes a"b.
                messageText = messageText.replaceAll("\\\\", ""); // unescape
            }
            messageType = message.type;

            // Classify receiver: either user or group
            if (message.receiverGroup != null) {
                this.receiverType = RECEIVER_GROUP;
                this.receiverGid = message.receiverGid;
                this.receiverGroup = message.receiverGroup;
            } else {
                this.receiverType = RECEIVER_CONTACTS;
                receivers = null;
                if (message.receiverContacts != null) {
                    // A new array is made, but its elements are the same MessageReceiver objects
                    // as the message's.
                    receivers = new MessageReceiver[message.receiverContacts.length];
                    System.arraycopy(message.receiverContacts, 0, this.receivers, 0, message.receiverContacts.length);
                }
            }
            imageMessage = message.imageMessage;

            messageId = message.mid;
            Debugger.i(TAG, "init: messageType: " + this.messageType + ", " + this.receiverType);

            // Runs before pending tasks so a granted save or share works on the image just bound.
            setupView();

            checkPendingPermissionTasks();
        } else {
            listener.showError(ResourceStrings.msg_load_fail);
            // A null message leaves the previous fields in place and only reports a load failure.
            listener.setLoading(true);
        }
    }

    private void setupView() {
        View v = getView();
        Debugger.i(TAG, "setupView: " + v);
        if (v == null) {
            // Without a view the bound fields are kept but nothing is shown; a later bind is
            // needed to fill the views.
            return;
        }
        replyButton = (ImageButton) v.findViewById(Id.vmessage_reply_btn);
        deleteButton = (ImageButton) v.findViewById(Id.vmessage_delete_btn);
        replyAllButton = (ImageButton) v.findViewById(Id.vmessage_reply_all_btn);
        saveButton = (ImageButton) v.findViewById(Id.vmessage_save_btn);
        shareButton = (ImageButton) v.findViewById(Id.vmessage_share_btn);

        senderView = (TextView) v.findViewById(Id.vmessage_sender);
        recipientsView = (TextView) v.findViewById(Id.vmessage_recipients);
        timestampView = (TextView) v.findViewById(Id.vmessage_timestamp);
        messageView = (TextView) v.findViewById(Id.vmessage_message);
        imageView = (ImageView) v.findViewById(Id.vmessage_image);
        // Image, save and share stay hidden unless `getImageBitmap` below returns a bitmap.
        imageView.setVisibility(View.GONE);

        replyButton.setImageDrawable(UserHelper.getMirroredDrawable(getContext(), DrawableRes.reply));
        replyAllButton.setImageDrawable(UserHelper.getMirroredDrawable(getContext(), DrawableRes.reply_all));

        replyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        replyAllButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.GONE);

        senderView.setText(hasSender() ? senderName : getString(ResourceStrings.unknown));
        timestampView.setText(timestampText);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        if (messageText != null) {
            // Bit 1 of the type marks text, parsed as HTML; e.g. type 3 shows text and image, type
            // 2 only the image with empty text.
            if ((messageType & 1) == 1) {
                messageView.setText(Html.fromHtml(messageText));
                UserHelper.addLinks(messageView);
            } else {
                messageView.setText("");
            }
        } else {
            messageView.setText("");
        }

        // Image handling TODO async?
        Bitmap bitmap = getImageBitmap();
        if (bitmap != null) {
            Debugger.i(TAG, "bitmap size: " + bitmap.getWidth() + " x " + bitmap.getHeight());
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        }

        Configuration config = listener.getConfiguration();
        int userId = (config != null) ? config.userId : 0;
        String username = (config != null) ? config.username : null;
        // The local identity counts as known when the user id is positive or the username is
        // non-empty.
        boolean isContactIdValid = (userId > 0 || username != null && username.length() > 0);
        // Reply shows only when the local identity is known, a sender exists and the sender is not
        // the local user.
        replyButton.setVisibility((isContactIdValid && !UserHelper.isSameUser(userId, username, senderUid, senderName) && hasSender()) ? View.VISIBLE : View.GONE);

        // "Reply All" is only visible if there is a receiver other than this user
        if (receiverType == RECEIVER_CONTACTS) {
            // Reply All hides when there are no receivers, or when the single receiver is the
            // local user.
            if (receivers == null || receivers.length <= 0 || (receivers.length == 1 && isContactIdValid && UserHelper.isSameMessageSender(receivers[0], userId, username))) {
                replyAllButton.setVisibility(View.GONE);
            } else if (receivers != null && receivers.length > 0) {
                replyAllButton.setVisibility(View.VISIBLE);
            }
            recipientsView.setText(getRecipientsText());

        } else if (receiverType == RECEIVER_GROUP) {
            ListHelper.EntryInfo info = ListHelper.parseName(receiverGroup, 0);
            recipientsView.setText(info.name);
            // For a group message Reply All is always visible.
            replyAllButton.setVisibility(View.VISIBLE);
        }
    }

    private String getRecipientsText() {
        // Falls back to the "unknown" string; otherwise joins usernames, e.g. receivers ann and
        // bob give "ann, bob".
        String text = getString(ResourceStrings.unknown);
        if (receivers != null && receivers.length > 0) {
            text = receivers[0].username; // TODO buffer
            for (int n = 1; n < receivers.length; n++) {
                text += ", " + receivers[n].username;
            }
        }
        return text;
    }

    /**
     * Return list of recievers for 'Reply all' excluding this user
     */
    private MessageReceiver[] getReceiversExcludingSelf() {
        MessageReceiver[] outReceivers = null; // excluding self
        if (receivers != null && receivers.length > 0) {
            // One spare slot holds the sender; e.g. receivers [self, A] with sender B fill A and
            // B, and `copyOf` trims the array to length 2.
            outReceivers = new MessageReceiver[receivers.length + 1]; // +1 for message sender

            int userId = listener.getConfiguration().userId;
            String username = listener.getConfiguration().username;

            // Add all except self
            int outi = 0;
            for (MessageReceiver cur: receivers) {
                // Null entries and the local user are skipped.
                if (cur != null && !UserHelper.isSameMessageSender(cur, userId, username)) {
                    outReceivers[outi++] = cur;
                }
            }

            // Make sure message sender is added
            if (hasSender() && !UserHelper.isSameUser(userId, username, senderUid, senderName)) {
                outReceivers[outi++] = new MessageReceiver(senderUid, senderName);
            }
            outReceivers = Arrays.copyOf(outReceivers, outi);
        }

        return outReceivers;
    }

    private Bitmap getImageBitmap() {
        Bitmap lBitmap = null;
        // Bit 2 of the type marks an image; a type without it shows no image even when image data
        // is present.
        if (imageMessage != null & (messageType & 2) == 2) {
            try {
                byte[] imageBytes = Base64.decode(imageMessage, Base64.URL_SAFE);
                // The data is URL-safe Base64; the bitmap is decoded with 1000 passed for both
                // width and height.
                lBitmap = BitmapUtils.decodeBitmap(imageBytes, 0, imageBytes.length, 1000, 1000);
            } catch (IllegalArgumentException ex) {
                Debugger.w(TAG, "Fail getImageBitmap: " + ex);
                listener.showError(ResourceStrings.msg_load_fail);
            }
        }
        return lBitmap;
    }

    private Uri insertImageToGallery(Bitmap bitmap) {
        if (bitmap != null) {
            String appName = getResources().getString(ResourceStrings.app_name);
            // `insertImage` returns the new content URI as a string, or null when the insert
            // fails.
            String path = MediaStore.Images.Media.insertImage(
                    getActivity().getContentResolver(), bitmap, appName + " Image", appName + " image description");

            if (path != null) return Uri.parse(path);
        }

        return null;
    }

    private Intent createShareIntent(Bitmap shareBitmap) {
        Intent shareIntent = null;
        if (shareBitmap != null) {
            Uri imageUri = insertImageToGallery(shareBitmap);
            if (imageUri != null) {
                String localNumber = listener.getLocalNumber();
                // Missing values become "N/A" for the number and the `na` string for the username.
                if (localNumber == null) localNumber = "N/A";
                String username = listener.getConfiguration() != null ? listener.getConfiguration().username : getString(ResourceStrings.na);
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Intent.EXTRA_STREAM, imageUri)
                        .putExtra(Intent.EXTRA_SUBJECT, String.format(getString(ResourceStrings.share_image_subject), getString(ResourceStrings.app_name)) + " from " + username + "@" + localNumber)
                        .putExtra(Intent.EXTRA_TEXT, String.format(getString(ResourceStrings.share_image_msg), getString(ResourceStrings.app_name)))
                        .setType("image/png");
            }
        }
        return shareIntent;
    }

    public void refresh(Message message) {
        Debugger.i(TAG, "refresh: " + message + ", " + listener);
        if (listener != null) {
            showMessage(message);
        }
    }

    private boolean hasSender() {
        return (this.senderUid > 0 || this.senderName != null && senderName.length() > 0);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Success requires every requested permission to be granted.
        boolean reqSucceeded = PermissionChecker.allGranted(grantResults);
        Debugger.w(TAG, "onRequestPermissionsResult: " + reqCode + ", " + permissions.length + ", " + grantResults.length + ", " + reqSucceeded);
        for (int n = 0; n < grantResults.length; n++) {
            // Logs each permission with its result, indexing both arrays by the length of
            // `grantResults`.
            Debugger.w(TAG, "onRequestPermissionsResult: p: " + permissions[n] + ", " + (grantResults.length > 0 ? grantResults[n] : "null"));
        }

        // Save pending permissions task(s)
        switch (reqCode) {
            // A grant only marks the task as pending; it runs in `checkPendingPermissionTasks`,
            // not here.
            case CR_SAVE_IMAGE_RESULT:
                if (reqSucceeded) {
                    pendingSaveImage = true;
                }
                break;

            case CR_SHARE_IMAGE_RESULT:
                if (reqSucceeded) {
                    pendingShareImage = true;
                }
                break;
        }

        // Forward a denied result only when none of the permissions can be asked again
        String[] askablePermissions = PermissionAwareActivity.filterAskablePermissions(permissions, getActivity());
        // Postponed when at least one permission can still be asked for again.
        boolean postpone = (askablePermissions != null && askablePermissions.length > 0);
        if (!reqSucceeded && listener != null && !postpone) {
            listener.forwardPermissionResult(reqCode, permissions, grantResults);
        }
    }

    /**
     * Save the image to the device by permission check
     */
    private void checkAndSaveImage() {
        Activity activity = getActivity();
        // With the permission the work runs now; without it, a request is made only while a
        // listener is attached.
        if (activity != null && PermissionChecker.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Bitmap bitmap = getImageBitmap();
            if (bitmap != null) {
                // `showError` also shows this progress message.
                listener.showError(ResourceStrings.save_image_progress);
                Uri uri = insertImageToGallery(bitmap);
                // Only failure is reported; a successful save shows no further message.
                if (uri == null) {
                    listener.showError(ResourceStrings.save_image_failure);
                }
            }
        } else {
            if (listener != null) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, CR_SAVE_IMAGE_RESULT);
            }
        }
    }

    /**
     * Share the image by permission check
     */
    private void checkAndShareImage() {
        Activity activity = getActivity();
        if (activity != null && PermissionChecker.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Bitmap bitmap = getImageBitmap();
            if (bitmap != null) {
                listener.showError(ResourceStrings.share_image_progress);
                Intent shareIntent = createShareIntent(bitmap);
                if (shareIntent != null) {
                    // The intent carries FLAG_ACTIVITY_NEW_TASK and a PNG stream URI from the
                    // gallery insert.
                    startActivity(shareIntent);
                } else {
                    listener.showError(ResourceStrings.share_image_failure);
                }
            }
        } else {
            if (listener != null) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, CR_SHARE_IMAGE_RESULT);
            }
        }
    }

    private void checkPendingPermissionTasks() {
        Debugger.w(TAG, "checkPermissionTasks: " + pendingSaveImage + ", " + pendingShareImage + ", " + getActivity());
        // Without an activity both flags stay set for a later call.
        if (getActivity() != null) {
            // Execute pending permissions task(s)
            if (pendingSaveImage) {
                // Each flag is cleared before its task runs, so one grant runs the task at most
                // once; if the permission is missing again, the task asks for it anew.
                pendingSaveImage = false;
                checkAndSaveImage();
            }
            if (pendingShareImage) {
                pendingShareImage = false;
                checkAndShareImage();
            }
        }
    }

}
