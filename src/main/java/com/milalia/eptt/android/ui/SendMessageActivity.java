/*
 * Composes and sends one message, either direct to a list of contacts (type 0) or to a group with
 * an optional caller (type 1), carrying HTML text, a base64 JPEG image, or both. The starting
 * intent fills the recipients and body, from content shared by another app or from app extras, and
 * a saved bundle can restore a whole draft. The core service is bound on resume and again on
 * demand. Whichever connectedListener was set last decides what runs once the service connects:
 * the length filters and template spinner, recipient selection, or sending. Image picking and
 * camera capture both end in one temporary file that attachImageUri loads into the preview bitmap
 * and its encoded bytes. Group message templates insert placeholder runs, which the keyboard
 * actions, D-pad keys and cursor callbacks step through before sendMessageNow hands a Message to
 * the service's message store and finishes.
 */
package com.milalia.eptt.android.ui;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.language.LanguageHelper;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click, touch, spinner-selection, editor-action and BodyEditText cursor callbacks
 * itself, so each handler below decides by view, view id or action what to do.
 */
public class SendMessageActivity extends PermissionAwareActivity
    implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener,
        BodyEditText.Listener {
    private static final String TAG = "SMA";
    /**
     * Null until known; 0 means a direct message to the contacts in recipients, 1 means a group
     * message addressed by groupId and groupName plus an optional caller. Recipient text, send
     * validation and applyRecipients all branch on it.
     */
    private Integer messageType;
    private EditText recipientsView;
    private BodyEditText bodyView;
    private MessageBodyListener bodyListener;
    /**
     * Source of the current image, kept so saveStateToBundle can write it and a restored draft can
     * attach it again; cleared by the remove button.
     */
    private Uri attachedImageUri;
    private ImageButton addRecipientButton;
    private ImageView messageImageView;
    private ImageButton attachImageButton;
    private ImageButton removeImageButton;
    private ImageButton rotateCwButton;
    private ImageButton rotateCcwButton;
    private ImageButton takePictureButton;
    /**
     * Preview bitmap; rotation replaces it with a new rotated bitmap.
     */
    private Bitmap attachedBitmap = null;
    /**
     * The data actually sent: base64 of the bitmap as JPEG. Every change to attachedBitmap
     * re-encodes it so the preview and the sent image stay the same.
     */
    private byte[] imageBytes = null;
    // Recipient of the message
    private ArrayList<MessageReceiver> recipients;
    /**
     * Set to -1 by processIntent when no group is chosen; used to look up the group entry whose
     * templates feed the spinner.
     */
    private int groupId;
    private String groupName;
    // The caller in the Group message
    private MessageReceiver caller;
    /**
     * Templates of the selected group; spinner position p maps to index p - 1, because position 0
     * is the prompt row.
     */
    private MessageTemplate[] messageTemplates = null;
    private Spinner templateSpinner;
    /**
     * Set once the user picks a template; from then on cursorMoved switches the keyboard action to
     * send when no placeholder is left at or after the cursor.
     */
    private boolean templateSelected;
    /**
     * Index into messageTemplates of the chosen template, or -1 for none; saved in the bundle and
     * copied into the sent message as templateId.
     */
    private int selectedTemplateIndex = -1;
    /**
     * Set when the spinner is set to a restored template index, so the onItemSelected call that
     * follows is swallowed once and does not overwrite the restored body with fresh template text.
     */
    private boolean suppressSelection;
    /**
     * Created while the activity is constructed, so posted runnables such as bindRunnable run on
     * that thread's looper, the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Ten underscores that stand in for each "<x-string>" of a template; all tag search and
     * selection helpers look for exactly this string.
     */
    private final String placeholderTag = "__________";
    // The keyboard's action sends the message once the template has no tag left.
    private boolean allowImeSend = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are wired first because processIntent and restoreStateFromBundle write into
        // bodyView and bodyListener. The restore runs after processIntent, so on recreation the
        // saved draft overrides values read from the intent.
        Debugger.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        homeFinishEnabled = true;

        setContentView(R.layout.send_message);
        displayUpIcon(getString(R.string.message_compose));

        Button sendButton = (Button)findViewById(R.id.SendMessage);
        sendButton.setOnClickListener(this);

        // When hasDeviceFeatureW is set, each button gets an alternative colour state list or
        // drawable selector; the same pattern repeats for every button below.
        if (hasDeviceFeatureW) {
            sendButton.setTextColor(getResources().getColorStateList(R.color.sswkp_button_color));
        }

        Button cancelButton = (Button)findViewById(R.id.CancelMessage);
        cancelButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            cancelButton.setTextColor(getResources().getColorStateList(R.color.sswkp_button_color));
        }

        attachImageButton = (ImageButton)findViewById(R.id.AttachImage);
        attachImageButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            attachImageButton.setImageDrawable(getResources().getDrawable(R.drawable.sswkp_clip_button_selector));
        }

        takePictureButton = (ImageButton)findViewById(R.id.TakePicture);
        takePictureButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            takePictureButton.setImageDrawable(getResources().getDrawable(R.drawable.sswkp_camera_button_selector));
        }

        removeImageButton = (ImageButton)findViewById(R.id.RemoveImage);
        removeImageButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            removeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.sswkp_close_button_selector));
        }

        rotateCwButton = (ImageButton)findViewById(R.id.RotateImageCW);
        rotateCwButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            rotateCwButton.setImageDrawable(getResources().getDrawable(R.drawable.sswkp_cw_button_selector));
        }

        rotateCcwButton = (ImageButton)findViewById(R.id.RotateImageCCW);
        rotateCcwButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            rotateCcwButton.setImageDrawable(getResources().getDrawable(R.drawable.sswkp_ccw_button_selector));
        }

        // The add button to more recipients to this message
        addRecipientButton = (ImageButton)findViewById(R.id.AddRecipient);
        addRecipientButton.setOnClickListener(this);

        if (hasDeviceFeatureW) {
            addRecipientButton.setImageDrawable(getResources().getDrawable(R.drawable.sswkp_add_button_selector));
        }

        // The text view that shows all the recipients
        recipientsView = (EditText)findViewById(R.id.MessageRecipients);

        // not focusable; touching it opens the recipient selection
        recipientsView.setFocusable(false);
        // Because the field cannot take focus, it is never edited directly; onTouch turns a touch
        // on it into opening the recipient selection.
        recipientsView.setOnTouchListener(this);

        // the message body
        bodyView = (BodyEditText)findViewById(R.id.MessageContent);

        if (bodyView != null) {
            // Starts as multi-line text. Template navigation later switches to plain
            // TYPE_CLASS_TEXT so the keyboard shows the IME action (next or send) instead of a
            // newline key.
            bodyView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_CLASS_TEXT);
            bodyView.setHorizontallyScrolling(false);
            bodyView.setOnEditorActionListener(this);
            bodyView.setListener(this);

            // One MessageBodyListener serves as the key, focus and click listener and keeps a
            // saved copy of the body text (saveText/getSavedText). sendMessageNow and
            // saveStateToBundle read that copy, so every programmatic setText below is followed by
            // saveText.
            bodyListener = new MessageBodyListener(this, bodyView);
            bodyView.setKeyListener(bodyListener);
            bodyView.setOnFocusChangeListener(bodyListener);
            bodyView.setOnClickListener(bodyListener);
        }

        messageImageView = (ImageView)findViewById(R.id.MessageImage);

        // The preview and its remove and rotate buttons are shown or hidden together;
        // attachImageUri shows them once an image is loaded and encoded.
        if (attachedBitmap != null) {
            Debugger.i(TAG, "bitmap not null. show image");
            messageImageView.setVisibility(View.VISIBLE);
            messageImageView.setImageBitmap(attachedBitmap);
            removeImageButton.setVisibility(View.VISIBLE);
            rotateCwButton.setVisibility(View.VISIBLE);
            rotateCcwButton.setVisibility(View.VISIBLE);
        } else {
            Debugger.i(TAG, "bitmap null. hide image");
            messageImageView.setVisibility(View.GONE);
            removeImageButton.setVisibility(View.GONE);
            rotateCwButton.setVisibility(View.GONE);
            rotateCcwButton.setVisibility(View.GONE);
        }

        processIntent(getIntent());
        restoreStateFromBundle(savedInstanceState);
        updateRecipientsText();
        hideCameraIfUnavailable();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Returns true without changing the menu, so the menu is shown as prepared.
        return true;
    }

    /**
     * Runs from the connection listener because both the text encoding and the group list that
     * holds templates come from the bound service. Without a service the encoding is null and the
     * non-UTF-8 branch is taken.
     */
    private void applyLengthFilters() {
        templateSpinner = (Spinner)findViewById(R.id.messageTemplates);
        setupTemplateSpinner(true);
        if (bodyView != null) {
            String encoding = (service != null && service.getConfiguration() != null) ? service.getConfiguration().encoding : null;
            // For any encoding other than "utf8", the byte limit is applied as a plain character
            // count and non-Latin input is blocked by UserHelper.NON_LATIN_FILTER; for UTF-8,
            // Utf8LengthFilter enforces the limit on encoded bytes. setFilters replaces any
            // filters set before.
            if (!"utf8".equalsIgnoreCase(encoding)) {
                bodyView.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)),
                    UserHelper.NON_LATIN_FILTER
                });
            } else {
                bodyView.setFilters(new InputFilter[]{
                    new Utf8LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding))
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //saving the data.
        Debugger.i(TAG, "ima save stuff");
        // Writes the same draft keys that onPause passes to the service and that
        // restoreStateFromBundle reads.
        saveStateToBundle(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Debugger.i(TAG, "onDestroy: " + bound + ", " + service);

        // Checked so unbindService is never called without a live binding.
        if (bound) {
            unbindCoreService();
        }

        super.onDestroy();
    }

    /**
     * unbind from Core Service. Typically when going to the background
     * from this activity.
     */
    private void unbindCoreService() {
        if (bound) {
            Debugger.i(TAG, "Unbind from core service");
            unbindService(serviceConnection);

            // Clearing service and bound makes later sends and recipient picks take the
            // bind-then-continue path instead of using a stale service.
            service = null;
            bound = false;
        }
    }

    @Override
    public void onPause() {
        Debugger.i(TAG, "onPause: " + bound + ", " + service);

        if (bound) {
            if (service != null) {
                // The draft is snapshotted into the service before unbinding, because service is
                // null afterwards.
                service.setUiState(saveStateToBundle(new Bundle()));
            }

            unbindCoreService();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Debugger.i(TAG, "onResume");
        super.onResume();

        if (!bound) {
            // Binding is posted with a short delay instead of done inline. bindRunnable installs a
            // listener so that connecting applies the length filters and sets up the template
            // spinner.
            handler.postDelayed(bindRunnable, 10L);
        }
    }

    final Runnable bindRunnable = new Runnable() {
        @Override
        public void run() {
            // Replaces connectedListener on every run; pickRecipients and trySendMessage also
            // replace it, so the listener set last before the connection completes is the one that
            // runs.
            connectedListener = new ServiceBoundActivity.ConnectedListener() {
                @Override
                public void onConnected() {
                    applyLengthFilters();
                }
            };
            Intent intent = new Intent(SendMessageActivity.this, CoreService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    @Override
    public void onBackPressed() {
        // intercept back press
        Debugger.i(TAG, "back");
        showToast(this, R.string.cancelled_msg);
        // Drops the image data but, unlike the cancel button, leaves the service's compose context
        // as it is.
        attachedBitmap = null;
        imageBytes = null;
        finish();
    }

    @Override
    public void finish() {
        Debugger.i(TAG, "finish");

        // Funnels every exit, including the finish calls inside processIntent, through the unbind,
        // so the binding is released whichever way the activity closes.
        if (bound) {
            unbindCoreService();
        }

        super.finish();
    }

    private void processIntent(Intent intent) {
        Debugger.i(TAG, "processIntent " + intent);

        String action = intent.getAction();
        String type = intent.getType();

        // Recipient state is reset first so values from an earlier intent or draft are not mixed
        // with the new one.
        recipients = null;
        groupId = -1;
        groupName = null;
        caller = null;
        messageType = null;

        // content shared by other apps
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultiple(intent);
            }
        } else {
            Bundle extras = getIntent().getExtras();
            Debugger.i(TAG, "processIntent: ACTION_SEND_MSG: " + bound + ", " + service + ", " + extras);

            if (extras != null) {
                // The optional requestCode extra is used as a notification id, so opening the
                // composer from a notification dismisses that notification.
                final Integer requestCode = extras.containsKey("requestCode") ? extras.getInt("requestCode") : null;

                if (requestCode != null) {
                    final NotificationManager manager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
                    manager.cancel(requestCode);
                }

                messageType = extras.getInt("type");
                Bundle bundle = extras.getBundle("bundle");

                // A nested "bundle" holds a saved draft; it is restored first and the intent's own
                // text and stream extras are applied on top of it.
                if (bundle != null) {
                    restoreStateFromBundle(bundle);
                    handleSendText(intent);
                    handleSendImage(intent);
                } else if (messageType == null) {
                    Debugger.e(TAG, "failed to get message type: " + service);
                    if (service != null) {
                        service.clearComposeMessageContext();
                    }
                    finish();
                } else if (messageType == 0) {
                    recipients = new ArrayList<>();
                    ArrayList<MessageReceiver> contactList = (ArrayList<MessageReceiver>)extras.getSerializable("contacts");

                    if (contactList != null) {
                        for (MessageReceiver contact : contactList) {
                            if (contact != null) {
                                recipients.add(contact);
                            }
                        }
                    }

                    handleSendText(intent);
                    handleSendImage(intent);
                } else if (messageType == 1) {
                    groupId = extras.getInt("groupId");
                    groupName = extras.getString("group");
                    caller = (MessageReceiver)extras.getSerializable("caller");
                    handleSendText(intent);
                    handleSendImage(intent);
                    // A group message is bound to one group, so adding recipients is disabled and
                    // the button hidden.
                    addRecipientButton.setEnabled(false);
                    addRecipientButton.setVisibility(View.GONE);
                }
            } else {
                Debugger.e(TAG, "failed to get extras");
                finish();
            }
        }
    }

    private void handleSendMultiple(Intent intent) { }

    private void hideCameraIfUnavailable() {
        // Hides the camera button when DeviceChecks reports no camera; the null check covers a
        // layout without the button.
        if (takePictureButton != null && !DeviceChecks.hasCamera(this)) {
            takePictureButton.setVisibility(View.GONE);
        }
    }

    private void handleSendImage(Intent intent) {
        Uri imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
        intent.getStringExtra(Intent.EXTRA_SUBJECT);

        if (imageUri != null) {
            Debugger.i(TAG, "handleSendImage, imageUri: " + imageUri);

            // URIs pointing into the app's own storage are rejected before loading, so a shared or
            // restored URI cannot make this screen read the app's private files.
            if (isAppPrivateUri(imageUri)) {
                Debugger.w(TAG, "handleSendImage: ignoring app private uri: " + imageUri);
                return;
            }

            attachImageUri(imageUri);
        }
    }

    /**
     * For content URIs, an authority equal to the package name or starting with the package name
     * plus "." counts as private; for example, an authority of the package name followed by
     * ".fileprovider" matches. For file URIs, the canonical path is compared with the canonical
     * data directory, so paths through ".." or symlinks are resolved before the check. A null path
     * or a failure to resolve counts as private; all other schemes count as not private.
     */
    private boolean isAppPrivateUri(Uri uri) {
        String scheme = uri.getScheme();

        if ("content".equals(scheme)) {
            String authority = uri.getAuthority();
            String packageName = getPackageName();
            return authority != null && (authority.equals(packageName) || authority.startsWith(packageName + "."));
        } else if ("file".equals(scheme)) {
            String path = uri.getPath();

            if (path == null) {
                return true;
            }

            try {
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                // Appending the separator keeps a sibling directory whose name only starts with
                // the data directory name, such as the same path plus "2", from matching.
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }

        return false;
    }

    /**
     * http and https images are not downloaded; the body becomes an HTML img element with the
     * encoded URL. content and file URIs are decoded into a bitmap bounded by the 1000 and 1000
     * arguments, encoded, and shown. For any other scheme only attachedImageUri is recorded.
     */
    private void attachImageUri(Uri imageUri) {
        Debugger.i(TAG, "attachImageUri: " + imageUri);
        attachedImageUri = imageUri;

        if (imageUri.getScheme().equals("http") || imageUri.getScheme().equals("https")) {
            // htmlEncode escapes quotes and angle brackets in the URL so it cannot break out of
            // the src attribute.
            String content = "<img src=\"" + TextUtils.htmlEncode(imageUri.toString()) + "\" />";
            bodyView.setText(Html.fromHtml(content));
            bodyListener.saveText();
        } else if (imageUri.getScheme().equals("content") || imageUri.getScheme().equals("file")) {
            attachedBitmap = BitmapUtils.loadBitmap(getContentResolver(), imageUri, 1000, 1000);

            if (attachedBitmap != null) {
                Debugger.i(TAG, "attach image " + attachedBitmap.getWidth() + "w x " + attachedBitmap.getHeight() + "h");
                // Encode as base64
                imageBytes = encodeBitmapBase64(attachedBitmap);

                // The preview and its buttons appear only when encoding succeeded, so a visible
                // image always has bytes to send.
                if (imageBytes != null) {
                    if (messageImageView != null) {
                        messageImageView.setVisibility(View.VISIBLE);
                        messageImageView.setImageBitmap(attachedBitmap);
                    }

                    if (removeImageButton != null) {
                        removeImageButton.setVisibility(View.VISIBLE);
                    }

                    if (rotateCwButton != null) {
                        rotateCwButton.setVisibility(View.VISIBLE);
                    }

                    if (rotateCcwButton != null) {
                        rotateCcwButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    Debugger.w(TAG, "Failed to convert bitmap to base64");
                }
            } else {
                Debugger.e(TAG, "Failed to load image");
            }
        }
    }

    /**
     * Copies the picked content into the fixed "tmp-capture-image" file in the pictures root, the
     * same file the camera writes to, so loadCapturedImage can load either. Returns that file's
     * URI, or null when the source cannot be opened, no directory is available or the copy fails.
     */
    private Uri storeImageUri(Uri imageUri) {
        Debugger.i(TAG, "storeImageUri: " + imageUri);

        attachedImageUri = imageUri;

        ParcelFileDescriptor parcelFileDescriptor;

        try {
            parcelFileDescriptor = getContentResolver().openFileDescriptor(imageUri, "r");
        } catch (FileNotFoundException e) {
            Debugger.e(TAG, "storeImageUri: File not found: " + e);
            return null;
        }

        FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
        // Null when AlarmTimers finds no usable pictures directory; the copy is then skipped and
        // null returned.
        File dest = AlarmTimers.getRootDirectory(this, Environment.DIRECTORY_PICTURES);
        File capturedImageFile;
        Uri storedUri = null;

        // copy the picked image data into temporary file
        if (dest != null) {
            capturedImageFile = new File(dest + "/tmp-capture-image");

            if (capturedImageFile != null && BitmapUtils.copyFile(fd, capturedImageFile)) {
                // On success attachedImageUri switches from the picked URI to the local file, so a
                // saved draft points at the copy.
                attachedImageUri = Uri.fromFile(capturedImageFile);
                storedUri = attachedImageUri;
            }
        }

        try {
            // The descriptor is closed on every path once opening succeeded; a close failure is
            // only logged and does not change the result.
            parcelFileDescriptor.close();
        } catch (IOException e) {
            Debugger.w(TAG, "storeImageUri: close failed: " + e);
        }

        return storedUri;
    }

    /**
     * Compresses as JPEG at quality 50 and encodes with Base64.URL_SAFE, which uses "-" and "_" in
     * place of "+" and "/"; without NO_WRAP the output also contains line breaks. Any exception
     * yields null, which callers treat as failure.
     */
    private byte[] encodeBitmapBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            return Base64.encode(stream.toByteArray(), Base64.URL_SAFE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        Debugger.i(TAG, "handleSendText, subject: " + subject);

        if (sharedText != null) {
            if (sharedText.startsWith("http://") || sharedText.startsWith("https://")) {
                String content = "<a href=\"" + TextUtils.htmlEncode(sharedText) + "\">"
                    + ((subject == null) ? "Link" : TextUtils.htmlEncode(subject)) + "</a>";
                bodyView.setText(Html.fromHtml(content));
                bodyListener.saveText();
            } else {
                bodyView.setText(sharedText);
                bodyListener.saveText();
            }
        }
    }

    /**
     * Type 0 joins usernames with ", ", so recipients "a" and "b" give "a, b". Type 1 shows the
     * group's display name from ListHelper.parseName followed by ", " and the caller. An unknown
     * type leaves the field empty.
     */
    private void updateRecipientsText() {
        String text = "";

        if (messageType != null) {
            if (messageType == 0) {
                if (recipients != null && recipients.size() > 0) {
                    text = text + recipients.get(0).username;

                    for (int i = 1; i < recipients.size(); i++) {
                        text = text + ", " + recipients.get(i).username;
                    }
                }
            } else if (messageType == 1) {
                if (groupName != null) {
                    text = ListHelper.parseName(groupName, 0).name;
                }

                if (caller != null) {
                    text = text + ", " + caller.username;
                }
            }
        }

        recipientsView.setText(text);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View view) {
        int id = view.getId();

        // configureRotation builds the rotate (and possibly shrink) matrix, createBitmap with
        // filtering makes the rotated copy, and the bytes are re-encoded so the sent image matches
        // the preview.
        if (id == R.id.RotateImageCW) {
            Matrix matrix = new Matrix();
            configureRotation(matrix, attachedBitmap, 90.0f);
            attachedBitmap = Bitmap.createBitmap(attachedBitmap, 0, 0, attachedBitmap.getWidth(), attachedBitmap.getHeight(), matrix, true);

            if (attachedBitmap != null) {
                messageImageView.setImageBitmap(attachedBitmap);
                // update encoded image here
                imageBytes = encodeBitmapBase64(attachedBitmap);
            }
        } else if (id == R.id.RotateImageCCW) {
            // Same as the clockwise branch with -90 degrees.
            Matrix matrix = new Matrix();
            configureRotation(matrix, attachedBitmap, -90.0f);
            attachedBitmap = Bitmap.createBitmap(attachedBitmap, 0, 0, attachedBitmap.getWidth(), attachedBitmap.getHeight(), matrix, true);

            if (attachedBitmap != null) {
                messageImageView.setImageBitmap(attachedBitmap);
                // update encoded image here
                imageBytes = encodeBitmapBase64(attachedBitmap);
            }
        } else if (id == R.id.RemoveImage) {
            // Clears the bitmap, the bytes and the URI together so the removed image is neither
            // sent nor saved into a draft.
            messageImageView.setVisibility(View.GONE);
            messageImageView.setImageBitmap(null);
            attachedBitmap = null;
            imageBytes = null;
            attachedImageUri = null;
            removeImageButton.setVisibility(View.GONE);
            rotateCwButton.setVisibility(View.GONE);
            rotateCcwButton.setVisibility(View.GONE);
        } else if (id == R.id.AttachImage) {
            Intent intent;

            if (Build.VERSION.SDK_INT < 21) {
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            try {
                startActivityForResult(Intent.createChooser(intent, "Select Image"), 2);
            } catch (ActivityNotFoundException ex) {
                Debugger.e(TAG, "Fail onClick: AttachImage: " + ex);
                showToast(this, R.string.actionFailed);
            }
        } else if (id == R.id.TakePicture) {
            // The camera writes into the same temporary file that loadCapturedImage reads, which
            // is why result code 3 needs no URI from the returned intent.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dest = AlarmTimers.getRootDirectory(this, Environment.DIRECTORY_PICTURES);
            File capturedImageFile;

            if (dest != null && intent.resolveActivity(getPackageManager()) != null) {
                Debugger.i(TAG, "TakePicture: " + dest.getAbsolutePath());
                capturedImageFile = new File(dest + "/tmp-capture-image");

                Uri imageCaptureUri = null;

                // The output URI comes from the FileProvider with authority package name plus
                // ".fileprovider", except on a legacy device family flagged by DeviceChecks, which
                // gets a plain file URI.
                if (!DeviceChecks.isSonimLegacyKitKat()) {
                    imageCaptureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                        capturedImageFile);
                } else {
                    imageCaptureUri = Uri.fromFile(capturedImageFile);
                }

                if (imageCaptureUri != null) {
                    Debugger.i(TAG, "TakePicture: " + imageCaptureUri);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
                } else {
                    Debugger.w(TAG, "Fail TakePicture: imageCaptureUri");
                    showToast(this, R.string.actionFailed);
                }

                // On devices flagged by DeviceChecks, the service is unbound before the camera
                // starts; onResume binds again when the activity returns.
                if (DeviceChecks.isSamsung() && bound) {
                    Debugger.i(TAG, "Unbind from core service");
                    unbindService(serviceConnection);
                    service = null;
                    bound = false;
                }

                try {
                    startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException ex) {
                    Debugger.e(TAG, "Fail onClick: TakePicture: " + ex);
                    showToast(this, R.string.actionFailed);
                }
            } else {
                Debugger.w(TAG, "Fail TakePicture: dir=" + dest);
                showToast(this, R.string.actionFailed);
            }
        }  else if (id == R.id.CancelMessage) {
            // Unlike back, cancel also clears the service's compose context before finishing.
            Debugger.i(TAG, "cancel: " + service);
            showToast(this, R.string.cancelled_msg);
            attachedBitmap = null;
            imageBytes = null;

            if (service != null) {
                service.clearComposeMessageContext();
            }

            finish();
        } else if (id == R.id.SendMessage) {
            Debugger.i(TAG, "send");
            trySendMessage();
        } else if (id == R.id.AddRecipient) {
            pickRecipients();
        }
    }

    /**
     * Pick message recipients.
     * First, bind to the core service. But if already bound, then finish
     * startup and bring up the UI.
     */
    private void pickRecipients() {
        // Binding is posted to the handler, and the listener it installs makes the connection open
        // recipient selection instead of running the filter setup from bindRunnable.
        if (bound) {
            Debugger.i(TAG, "Start recipient selection already bound");
            startRecipientSelection();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectedListener = new ServiceBoundActivity.ConnectedListener() {
                        @Override
                        public void onConnected() {
                            Debugger.i(TAG, "onBind for ReceipientSelection");
                            startRecipientSelection();
                        }
                    };
                    Debugger.i(TAG, "Bind to core service for recipient selection");
                    Intent intent = new Intent(SendMessageActivity.this, CoreService.class);
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            });
        }
    }

    /**
     * Start recipient (contact or group) selection activity.
     * This should be called after we bind successfully to the core service.
     */
    private void startRecipientSelection() {
        Intent intent;
        Debugger.i(TAG, "startRecipientSelectionInternal: " + messageType);
        intent = new Intent(this, RecipientSelectionActivity.class);

        // With a known direct type, the candidate contacts are put on the intent and selection
        // starts right away (request code 1). With an unknown type, contacts are only put on the
        // intent and the group block below decides whether to launch, so one selection screen can
        // offer both lists.
        if (messageType == null || messageType == 0) {
            ArrayList<MessageReceiver> contactList = buildContactRecipients();

            if (contactList != null && contactList.size() > 0) {
                intent.putExtra("contacts", contactList);

                if (messageType != null) {
                    startActivityForResult(intent, 1);
                }
            } else if (messageType != null) {
                Debugger.w(TAG, "startRecipientSelectionInternal: No contacts");
                showToast(this, R.string.recipient_selection_empty);
                return;
            }
        }

        if (messageType == null || messageType == 1) {
            ArrayList<String> groupList = new ArrayList<>();
            // Only groups whose entries have rxMessages set are offered as targets.
            GroupList usersGroupList = (GroupList)getListByType(1);

            if (usersGroupList != null) {
                for (List.Entry entry : usersGroupList.entries) {
                    if (entry != null) {
                        GroupList.Entry group = (GroupList.Entry)entry;

                        if (group.rxMessages) {
                            groupList.add(group.getName());
                        }
                    }
                }
            }

            // Launches when there are groups, or when only contacts were added for an unknown
            // type; with neither, the user is told the selection is empty.
            if (groupList != null && groupList.size() > 0) {
                intent.putExtra("groups", groupList);
                startActivityForResult(intent, 1);
            } else if (intent.hasExtra("contacts")) {
                startActivityForResult(intent, 1);
            } else {
                Debugger.w(TAG, "startRecipientSelectionInternal: No groups");
                showToast(this, R.string.recipient_selection_empty);
                return;
            }
        }
    }

    /**
     * Start sending a message.
     * If bound to the core service, then start right away. Otherwise,
     * bind and if connected, then start sending.
     */
    private void trySendMessage() {
        // Sending needs a known type with valid recipients and then either image bytes or
        // non-empty body text; each failed check only shows a toast.
        if (messageType != null && hasValidRecipients()) {
            if ((imageBytes == null || imageBytes.length <= 0) && (bodyView == null || bodyView.length() <= 0)) {
                showToast(this, R.string.msg_no_content);
                return;
            }

            if (bound) {
                Debugger.i(TAG, "Send message already bound");
                sendMessageNow();
            } else {
                // Same bind-then-continue pattern as pickRecipients, with the listener going on to
                // sendMessageNow.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectedListener = new ServiceBoundActivity.ConnectedListener() {
                            @Override
                            public void onConnected() {
                                Debugger.i(TAG, "onBind for SendMessage");
                                sendMessageNow();
                            }
                        };

                        Debugger.i(TAG, "Bind to core service for send message");
                        Intent intent = new Intent(SendMessageActivity.this, CoreService.class);
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                });
            }
        } else {
            showToast(this, R.string.msg_no_recipients);
        }
    }

    private void sendMessageNow() {
        Debugger.i(TAG, "send message: " + service);
        Message message = new Message();

        // If the listener holds no saved copy yet, the current body is captured so the text below
        // is never read from a null copy.
        if (bodyListener.getSavedText() == null) {
            bodyListener.saveText();
        }

        String messageBody;
        Editable editable = bodyListener.getSavedText();

        // The body is sent as HTML from Html.toHtml. message.type is a bit set: 1 for text, 2 for
        // an image, so a message with both has type 3.
        if (!editable.toString().equalsIgnoreCase("")) {
            messageBody = Html.toHtml(editable);
            message.message = messageBody;

            if ((message.message != null) && (message.message.length() > 0)) {
                message.type = message.type | 1;
            }
        }

        if (imageBytes != null) {
            // The base64 bytes are ASCII, so converting them to a String keeps the encoded image
            // unchanged.
            message.imageMessage = new String(imageBytes);
            message.type = message.type | 2;
        }

        applyRecipients(message);
        // Sender id and name come from the service configuration.
        message.senderUid = getServiceConfiguration().userId;
        message.sender = getServiceConfiguration().username;

        // A chosen template is recorded by its id, looked up with the same index the spinner set.
        if (selectedTemplateIndex >= 0) {
            message.templateId = messageTemplates[selectedTemplateIndex].id;
        }

        if (service != null) {
            service.clearComposeMessageContext();
        }

        // The message is handed over only when both the service and its message store exist; the
        // activity finishes either way.
        if ((service != null) && (service.getMessageStore() != null)) {
            service.getMessageStore().sendMessage(message);
        }

        attachedBitmap = null;
        imageBytes = null;
        showToast(this, R.string.sending_msg);
        finish();
    }

    private void applyRecipients(Message message) {
        if (messageType == null) {
            showToast(this, R.string.msg_no_recipients);
        } else if (messageType == 0) {
            // Direct recipients are copied into an array, or left null when there is no list.
            message.receiverContacts = recipients != null
                ? recipients.toArray(new MessageReceiver[recipients.size()])
                : null;
        } else if (messageType == 1) {
            // Group messages carry the group id and name; a known caller becomes the single
            // contact receiver as well.
            message.receiverGid = groupId;
            message.receiverGroup = groupName;

            if (caller != null) {
                message.receiverContacts = new MessageReceiver[1];
                message.receiverContacts[0] = caller;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.i(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is recipient selection. A type 0 choice is added to recipients, skipping
        // duplicates, and switches to a direct message; a type 1 choice replaces the group and
        // switches to a group message.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            MessageReceiver selected = (MessageReceiver)data.getExtras().getSerializable("selection");
            int type = data.getExtras().getInt("type");
            Debugger.i(TAG, "onActivityResult: " + selected);

            if (type == 0) {
                // Direct messaging
                if (recipients == null) {
                    recipients = new ArrayList<>();
                }

                addRecipient(selected);
                messageType = 0;
            } else if (type == 1) {
                // Group messaging
                groupId = selected.uid;
                groupName = selected.username;
                messageType = 1;
            }

            updateRecipientsText();
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = data.getData();
                Uri storedImageUri = storeImageUri(imageUri);

                if (storedImageUri != null) {
                    loadCapturedImage();
                } else {
                    showToast(this, R.string.fail_attach_image);
                }
            } else if (resultCode != RESULT_CANCELED) {
                showToast(this, R.string.fail_attach_image);
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                loadCapturedImage();
            } else if (resultCode != RESULT_CANCELED) {
                showToast(this, R.string.fail_take_picture);
            }
        }
    }

    /**
     * Reads the fixed temp path, so it loads whichever image was written there last, picked or
     * captured; restoreStateFromBundle also uses it when a draft had a picture attached.
     */
    private void loadCapturedImage() {
        // attach the image stored in the temporary file
        File dest = AlarmTimers.getRootDirectory(this, Environment.DIRECTORY_PICTURES);
        File capturedImageFile;

        if (dest != null) {
            capturedImageFile = new File(dest + "/tmp-capture-image");

            Uri imageUri = Uri.fromFile(capturedImageFile);
            Debugger.i(TAG, "Got Picture: " + imageUri);
            attachImageUri(imageUri);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // performClick keeps click handling and accessibility in step with the touch. Selection
        // opens on ACTION_DOWN only for direct or unknown types; group messages keep their fixed
        // recipient.
        view.performClick();

        if (view == recipientsView) {
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (messageType == null || messageType == 0) {
                    pickRecipients();
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Recipients are stored as three parallel lists (uids, usernames, customers), and null entries
     * are skipped in all three so index i still describes one recipient. The image is stored as a
     * URI plus a PictureAttached flag instead of pixels. Returns the same bundle so onPause can
     * pass a new Bundle inline.
     */
    private Bundle saveStateToBundle(Bundle bundle) {
        if (bundle != null) {
            if (recipients != null) {
                ArrayList<Integer> uids = new ArrayList<Integer>(recipients.size());
                ArrayList<String> usernames = new ArrayList<String>(recipients.size());
                ArrayList<String> customers = new ArrayList<String>(recipients.size());

                for (int i = 0; i < recipients.size(); i++) {
                    if (recipients.get(i) != null) {
                        uids.add(recipients.get(i).uid);
                        usernames.add(recipients.get(i).username);
                        customers.add(recipients.get(i).customer);
                    }
                }

                bundle.putSerializable("contact_uids", uids);
                bundle.putSerializable("contact_usernames", usernames);
                bundle.putSerializable("contact_customers", customers);
            }

            if (groupName != null) {
                bundle.putInt("groupId", groupId);
                bundle.putString("group", groupName);
            }

            if (caller != null) {
                bundle.putInt("caller_uid", caller.uid);
                bundle.putString("caller_username", caller.username);
                bundle.putString("caller_customer", caller.customer);
            }

            if (messageType != null) {
                bundle.putInt("type", messageType);
            }

            Debugger.i(TAG, "storeToBundle: attachedImageUri: " + attachedImageUri);

            if (attachedImageUri != null) {
                bundle.putString("attachedImageUri", attachedImageUri.toString());
            }

            if (attachedBitmap != null) {
                bundle.putBoolean("PictureAttached", true);
            }

            if (bodyView != null) {
                // The body is saved through the listener and stored as HTML so formatting survives
                // the restore.
                bodyListener.saveText();
                bundle.putString("messageBody", Html.toHtml(bodyListener.getSavedText()));
            }

            bundle.putInt("selectedTemplateIndex", selectedTemplateIndex);
        }

        return bundle;
    }

    private void restoreStateFromBundle(Bundle bundle) {
        Debugger.i(TAG, "restoreFromBundle: " + bundle);

        if (bundle != null) {
            // Rebuilds recipients from the three parallel lists written by saveStateToBundle.
            ArrayList<Integer> uids = (ArrayList<Integer>)bundle.getSerializable("contact_uids");

            if (uids != null) {
                ArrayList<String> usernames = (ArrayList<String>)bundle.getSerializable("contact_usernames");
                ArrayList<String> customers = (ArrayList<String>)bundle.getSerializable("contact_customers");
                recipients = new ArrayList<MessageReceiver>(uids.size());

                for (int i = 0; i < uids.size(); i++) {
                    // An entry is kept when it has a positive uid or a username.
                    if (uids.get(i) > 0 || usernames.get(i) != null) {
                        recipients.add(new MessageReceiver(uids.get(i), usernames.get(i), customers.get(i)));
                    }
                }
            }

            // Bundle.getInt returns 0 for a missing key, so the group id and the caller uid read
            // as 0 when they were not saved.
            groupId = bundle.getInt("groupId");
            groupName = bundle.getString("group");

            int caller_uid = bundle.getInt("caller_uid");
            String caller_username = bundle.getString("caller_username");
            String caller_customer = bundle.getString("caller_customer");

            // The caller is rebuilt only when it has a positive uid or a username, the same rule
            // as for recipients.
            if (caller_uid > 0 || caller_username != null) {
                caller = new MessageReceiver(caller_uid, caller_username, caller_customer);
            }

            messageType = bundle.getInt("type");

            String imageUri = bundle.getString("attachedImageUri");

            // A flagged picture is reloaded from the temp file, since the bitmap itself was not
            // saved.
            if (bundle.getBoolean("PictureAttached", false)) {
                loadCapturedImage();
            }

            Debugger.i(TAG, "restoreFromBundle: attachedImageUri: " + imageUri);

            if (imageUri != null) {
                attachedImageUri = Uri.parse(imageUri);

                // The private-storage check is repeated here because the bundle can also come from
                // the "bundle" extra of the starting intent.
                if (attachedImageUri != null && !isAppPrivateUri(attachedImageUri)) {
                    attachImageUri(attachedImageUri);
                }
            }

            String messageBody = bundle.getString("messageBody");

            if (messageBody != null) {
                // Html.fromHtml turns the saved HTML back into styled text, and saveText updates
                // the listener's copy.
                bodyView.setText(Html.fromHtml(messageBody));
                bodyListener.saveText();
            }

            selectedTemplateIndex = bundle.getInt("selectedTemplateIndex");
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        Debugger.i(TAG, "onEditorAction: " + view + ", " + actionId + ", " + event);

        // NEXT moves to the next placeholder and SEND tries to send; any other action returns
        // false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            Debugger.i(TAG, "onEditorAction: next field");
            selectNextTag((BodyEditText)view);
        } else if (actionId == EditorInfo.IME_ACTION_SEND) {
            Debugger.i(TAG, "onEditorAction: send field");
            trySendMessage();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int k = event.getKeyCode();

        // On key-up of the right or left D-pad key, while the body still holds a placeholder, the
        // selection jumps to the next or previous placeholder, with the directions swapped for
        // right-to-left layouts. The event still goes on to super, so the view's own handling also
        // runs.
        if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_UP && hasTagText(bodyView)) {
                if (UserHelper.isRtl(this)) {
                    selectPreviousTag(bodyView);
                } else {
                    selectNextTag(bodyView);
                }
            }
        } else if (k == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_UP && hasTagText(bodyView)) {
                if (UserHelper.isRtl(this)) {
                    selectNextTag(bodyView);
                } else {
                    selectPreviousTag(bodyView);
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void selectNextTag(BodyEditText view) {
        int start = view.getSelectionStart();
        String inputText = view.getText().toString();
        // Searches from the cursor. For "Hi __________ at __________" with the cursor at 0, the
        // first run is found at 3 and 3..13 is selected. While a run is found the keyboard action
        // stays NEXT; otherwise the cursor goes to the end so text can be appended and the action
        // becomes SEND.
        int index = inputText.indexOf(placeholderTag, start);
        Debugger.i(TAG, "selectNextTag: " + start + ", " + inputText + ", " + index);

        if (index >= 0) {
            view.setSelection(index, index + placeholderTag.length());
            // TYPE_CLASS_TEXT without the multi-line flag lets the keyboard show the IME action
            // instead of a newline key.
            view.setInputType(InputType.TYPE_CLASS_TEXT);
            view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            // Select at end, so we can append more after template
            view.setSelection(inputText.length());
            view.setInputType(InputType.TYPE_CLASS_TEXT);
            view.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }
    }

    private void selectPreviousTag(BodyEditText view) {
        int start = view.getSelectionStart();
        String inputText = view.getText().toString();
        // Searching backwards from start - 1 skips the placeholder that starts at the cursor. In
        // "Hi __________ at __________" with the second run selected from 17, the search from 16
        // finds 3. When there is no earlier run, the selection stays where it is.
        int index = inputText.lastIndexOf(placeholderTag, start - 1);
        Debugger.i(TAG, "selectPreviousTag: " + inputText + ", " + "previous: " + index);

        if (hasTagText(view)) {
            if (index >= 0) {
                view.setSelection(index, index + placeholderTag.length());
            } else if (index < 0) {
                Debugger.i(TAG, "pressing left dpad key while on left edge of edit text");
            } else {
                view.setSelection(inputText.length());
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 is the prompt row, so only 1 through the template count are handled.
        if ((position > 0) && (position <= messageTemplates.length)) {
            Debugger.i(TAG, "onItemSelected");
            bodyView.setInputType(InputType.TYPE_CLASS_TEXT);
            bodyView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            // When suppressSelection is set, this is the spinner echoing a restored selection: the
            // flag is cleared and the restored body is kept.
            if (!suppressSelection) {
                Debugger.i(TAG, "position: " + position);
                selectedTemplateIndex = position - 1;
                Debugger.i(TAG, "selectedTemplateIndex: " + selectedTemplateIndex);
                templateSelected = true;
                bodyView.setInputType(InputType.TYPE_CLASS_TEXT);
                bodyView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                bodyView.setKeyListener(bodyListener);

                Debugger.i(TAG, "not initializing: onItemSelected");
                Debugger.i(TAG, "position: " + position);
                Debugger.i(TAG, "selectedTemplateIndex: " + selectedTemplateIndex);
                // Each "<x-string>" becomes the placeholder run; after saving, the cursor goes to
                // 0 so selectNextTag selects the first placeholder, and the keyboard is shown for
                // typing into it.
                bodyView.setText(messageTemplates[selectedTemplateIndex].template.replace("<x-string>", placeholderTag));
                bodyListener.saveText();
                bodyView.setSelection(0);
                selectNextTag(bodyView);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(bodyView, 0);
                bodyView.requestFocus();
            } else {
                suppressSelection = false;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    @Override
    public void cursorMoved(int selStart) {
        // Ignored while the body has TYPE_NULL input.
        if (bodyView.getInputType() != InputType.TYPE_NULL) {
            String inputText = bodyView.getText().toString();
            Debugger.i(TAG, "cursorMoved " + selStart + ", <" + inputText + ">, " + selectedTemplateIndex + ", " + templateSelected);

            // When the cursor lands on an underscore, it steps back to just before the run and
            // selectNextTag then selects the whole run. With a run at 3..12 and the cursor at 7,
            // the loop stops at 2 (the space), and the search from 2 selects 3..13. On one device
            // family flagged by DeviceChecks, only the cursor move is done.
            if (selStart >= 0 && selStart < inputText.length() && inputText.charAt(selStart) == '_') {
                while ((selStart > 0) && (inputText.charAt(selStart) == '_')) {
                    selStart--;
                }

                bodyView.setSelection(selStart);

                if (!DeviceChecks.isSonimXp5Family()) {
                    Debugger.i(TAG, "try to select next tag at " + selStart);
                    selectNextTag(bodyView);
                }
            } else if (templateSelected && !tagExists(bodyView)) {
                Debugger.i(TAG, "cursorMoved send");

                if (allowImeSend) {
                    bodyView.setInputType(InputType.TYPE_CLASS_TEXT);
                    bodyView.setImeOptions(EditorInfo.IME_ACTION_SEND);
                }
            }
        }
    }

    private void configureRotation(Matrix matrix, Bitmap bitmap, float degrees) {
        if (matrix == null || bitmap == null) {
            return;
        }

        // Rotates by the given angle. On one device model flagged by DeviceChecks, a bitmap using
        // more than 2097152 bytes is also scaled on each axis by sqrt(2097152 / bytes), which
        // scales its area and byte size down to about that limit. For example, 8388608 bytes gives
        // a factor of 0.5 per axis and about 2097152 bytes afterwards.
        int byteCount = bitmap.getAllocationByteCount();
        Debugger.i(TAG, "configureMatrix: " + bitmap.getWidth() + ", " + bitmap.getHeight() + ", " + bitmap.getDensity() + ", " + byteCount + ", " + degrees);
        matrix.postRotate(degrees);

        if (DeviceChecks.isZebraMc40() && byteCount > 2097152) {
            // 2MB limitation
            float scaleFactor = (float) Math.sqrt(2097152f / (double)(byteCount));
            Debugger.i(TAG, "configureMatrix: postScale: " + scaleFactor);
            matrix.postScale(scaleFactor, scaleFactor);
        }
    }

    private void addRecipient(MessageReceiver selected) {
        boolean found = false;

        // Duplicates are found with UserHelper.isSameMessageSender by uid and username; a
        // selection without a username skips the check.
        if (recipients != null && selected != null && selected.username != null) {
            for (MessageReceiver recipient : recipients) {
                if (UserHelper.isSameMessageSender(recipient, selected.uid, selected.username)) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            recipients.add(selected);
        }
    }

    private ArrayList<MessageReceiver> buildContactRecipients() {
        ArrayList<MessageReceiver> contactList = null;
        // Returns null when the contact list is unavailable, which startRecipientSelection treats
        // as no contacts. Otherwise it lists the contacts that can still be added, with their
        // display names.
        ContactList usersContacts= (ContactList)getListByType(0);

        if (usersContacts != null) {
            contactList = new ArrayList<>();

            for (List.Entry item : usersContacts.entries) {
                ContactList.Entry entry = (ContactList.Entry)item;
                // Contacts with rxMessages unset start as found, so they are never offered; the
                // loop also marks contacts that are already recipients.
                boolean found = !entry.rxMessages;

                if (recipients != null) {
                    for (MessageReceiver recipient : recipients) {
                        if (!entry.rxMessages || UserHelper.isSameMessageSender(recipient, entry.id, entry.username)) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    contactList.add(new MessageReceiver(entry.id, UserHelper.getDisplayUsername(entry, usersContacts)));
                }
            }
        }

        return contactList;
    }

    private boolean hasValidRecipients() {
        // Type 0 needs at least one recipient and type 1 a non-empty group name. It is called only
        // after trySendMessage has checked that messageType is not null.
        return (messageType == 0 && recipients != null && recipients.size() > 0)
            || (messageType == 1 && groupName != null && groupName.length() > 0);
    }

    private void setupTemplateSpinner(boolean initialSetting)
    {
        // Templates come from the entry in the group list (type 1) whose id is groupId, so the
        // spinner appears only for group messages that have templates. savedSelection holds the
        // index so a refresh with initialSetting false can put it back after the adapter is
        // replaced.
        List groupList = getListByType(1);
        int savedSelection = selectedTemplateIndex;
        Debugger.i(TAG, "setSpinnerData: " + initialSetting + ", " + selectedTemplateIndex);

        if (!initialSetting) {
            templateSpinner.setAdapter(null);
        }

        if ((groupName != null) && (groupList != null)) {
            GroupList.Entry entry = (GroupList.Entry)groupList.getEntryById(groupId);

            if ((entry != null) && (entry.messageTemplates != null) && (entry.messageTemplates.length > 0)) {
                messageTemplates = entry.messageTemplates;
                // The prompt goes in slot 0 and template i in slot i + 1, matching the position -
                // 1 mapping used in onItemSelected.
                CharSequence[] items = new CharSequence[messageTemplates.length + 1];
                items[0] = getResources().getString(R.string.select_message_template);

                for (int i = 0; i < messageTemplates.length; i++) {
                    items[i + 1] = messageTemplates[i].name;
                }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, items) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v;

                        // The prompt row is rendered as a zero-height, gone view in the dropdown,
                        // so it shows as the closed spinner's text but cannot be picked from the
                        // list.
                        if (position == 0) {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            v = tv;
                        } else {
                            v = super.getDropDownView(position, null, parent);
                        }

                        return v;
                    }
                };

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                templateSpinner.setAdapter(adapter);

                if (!initialSetting) {
                    selectedTemplateIndex = savedSelection;
                }

                Debugger.i(TAG, "setSpinnerData: " + selectedTemplateIndex);

                // A restored index makes the next onItemSelected a no-op, so the restored body is
                // not replaced with fresh template text.
                if (selectedTemplateIndex >= 0) {
                    suppressSelection = true;
                }

                // An index of -1 selects position 0, the prompt.
                templateSpinner.setSelection(selectedTemplateIndex + 1);
                templateSpinner.setOnItemSelectedListener(this);
                templateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        templateSpinner.setBackgroundColor(ResourcesCompat.getColor(getResources(), hasFocus
                            ? R.color.message_template_spinner_focused_bg : R.color.message_template_spinner_default_bg, null));
                    }
                });

                // The first setup only sets the hint; a refresh switches the body to single-line
                // text with the NEXT action for placeholder navigation.
                if (initialSetting) {
                    bodyView.setHint(R.string.msg_hint);
                } else {
                    bodyView.setInputType(InputType.TYPE_CLASS_TEXT);
                    bodyView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }
        }

        // The spinner is hidden while no templates have been loaded.
        if (messageTemplates == null) {
            // no templates, so hide spinner
            templateSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * True when a placeholder appears anywhere in the body; gates the D-pad navigation.
     */
    private boolean hasTagText(BodyEditText view) {
        String text = view.getText().toString();
        return text.contains(placeholderTag);
    }

    /**
     * Unlike hasTagText, this looks only at or after the selection start, which is what
     * cursorMoved needs to decide whether to switch to SEND.
     */
    private boolean tagExists(BodyEditText view) {
        int start = view.getSelectionStart();
        String inputText = view.getText().toString();
        int index = inputText.indexOf(placeholderTag, start);
        Debugger.i(TAG, "tagExists: " + start + ", " + inputText + ", " + index);
        return index >= 0;
    }
}
