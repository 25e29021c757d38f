/*
 * Drives a compose screen for text and image messages to individual contacts or to one group, with
 * the host activity acting as Listener for lists, configuration, sending and draft storage. Each
 * onResume recreates a hidden recipient picker child, binds the view in setupView and then calls
 * init. init fills state from a share Intent or a Message via setMessage, overlays any stored
 * draft bundle via restoreFromBundle and builds the group template spinner. The fields receivers,
 * groupId, groupName, caller, messageType, the image data and templateIndex make up the draft;
 * storeToBundle and restoreFromBundle move them to and from a Bundle that is pushed to the
 * listener whenever recipients exist. Send and cancel set pendingClear, ask the listener to clear
 * the stored draft and close the fragment, and onHiddenChanged consumes that flag.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.app.Fragment;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.BitmapUtils;
import com.milalia.eptt.android.ui.BodyEditText;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.MessageBodyListener;
import com.milalia.eptt.android.ui.Utf8LengthFilter;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * One object serves as click, touch, spinner, editor-action and body-cursor listener, and also
 * receives picks from the child recipient fragment.
 */
public class SendMessageFragment extends Fragment implements
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener, BodyEditText.Listener,
        RecipientSelectionFragment.RecipientSelectionListener {
    private static final String TAG = "SMF";
    /**
     * Ten underscores mark a fill-in slot in a template body; onItemSelected swaps each
     * "<x-string>" for it, and selectNextTag and cursorMoved search for it.
     */
    private static final String DEFAULT_TEMPLATE_TAG = "__________";

    /**
     * These values are stored in messageType and under the "type" bundle key, and
     * RecipientSelectionFragment passes them back in onRecipientSelected; Bundle.getInt on a
     * missing key yields 0, which reads as individual.
     */
    private static final int MESSAGE_TYPE_INDIVIDUAL = 0;
    private static final int MESSAGE_TYPE_GROUP = 1;

    /**
     * Request codes that onActivityResult uses to tell the gallery pick apart from the camera
     * capture.
     */
    private static final int REQUEST_ATTACH_IMAGE = 2;
    private static final int REQUEST_TAKE_PICTURE = 3;

    // State
    private RecipientSelectionFragment recipientFragment;
    /**
     * Individual recipients; null until a contact is known, and addReceiver keeps the list free of
     * duplicates.
     */
    private ArrayList<MessageReceiver> receivers;
    /**
     * Group id, -1 when no group is set; it only counts together with groupName, which is what
     * hasRecipients and storeToBundle test.
     */
    private int groupId;
    private String groupName;
    /**
     * Optional single contact sent along with a group message as its only receiverContacts entry.
     */
    private MessageReceiver caller;
    /**
     * Null until the kind of message is known; null leaves recipient selection open to contacts
     * and blocks sending.
     */
    private Integer messageType;
    /**
     * Set by send, cancel, reset and a failed setMessage; onHiddenChanged reads it to drop the
     * draft instead of storing it, then sets it back to false.
     */
    private boolean pendingClear;
    /**
     * Base64 JPEG of the current bitmap, which sendMessage puts in imageMessage; null means no
     * image is attached.
     */
    private byte[] imageBytes = null;
    /**
     * Source of the attached image and the only image data written to the draft bundle; a restore
     * reloads the bitmap from it.
     */
    private Uri imageUri;
    private Bitmap bitmap = null;
    private MessageBodyListener tagKeyListener;
    private MessageTemplate[] templates = null;
    /**
     * True for one spinner callback after init restores a saved template choice, so that selection
     * keeps the restored body instead of filling the template again.
     */
    private boolean skipTemplateFill;
    /**
     * Index into templates, or -1 for none; the spinner position is this value plus one because
     * position 0 is the hidden prompt.
     */
    private int templateIndex = -1;

    // Listener
    private Listener listener;

    // UI
    private EditText recipientsField;
    private BodyEditText contentField;
    private ImageView messageImageView;
    private ImageButton attachImageButton;
    private ImageButton takePictureButton;
    private ImageButton removeImageButton;
    private ImageButton rotateCwButton;
    private ImageButton rotateCcwButton;
    private ImageButton addRecipientButton;
    private Spinner templateSpinner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener; any other host fails here when the fragment
        // is attached.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SendMessageFragment.Listener");
        }

        Debugger.i(TAG, "onAttach: " + listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreate: " + this + ", " + savedInstanceState);

        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the draft fields survive
        // activity recreation while the view is rebuilt and rebound in onResume.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreateView: " + listener);

        return inflater.inflate(AppResources.Layout.send_message_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Debugger.i(TAG, "onViewCreated: " + view + ", " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Debugger.i(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Debugger.i(TAG, "onResume: " + Integer.toHexString(System.identityHashCode(this)));

        super.onResume();
        // Order matters: the child picker and the bindings from setupView must exist before init,
        // because setMessage writes into contentField and tagKeyListener and init reads
        // recipientsField and the spinner.
        addRecipientSelectionFragment();
        setupView();
        init(listener.getComposeMessage(), null);
        listener.onFragmentResumed(this);
    }

    @Override
    public void onPause() {
        Debugger.i(TAG, "onPause: " + pendingClear + ", " + Integer.toHexString(System.identityHashCode(this)));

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

        // After this, every path that checks listener for null skips its host calls.
        listener = null;

        // Clear the base class's field "D" through reflection
        try {
            // Sets the platform Fragment's private mChildFragmentManager to null by reflection; a
            // missing or inaccessible field is rethrown as a RuntimeException, so detach fails
            // instead of carrying on.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        Debugger.i(TAG, "onDestroy: " + this + ", " + listener);

        // Wipes the draft fields and view state before the base class finishes destroying.
        reset();
        super.onDestroy();
    }

    // Notification that the fragment's hidden state (== !show) has changed. Generally for
    // only fragments managed by the FragmentManager. This is the case when using a FragmentTransaction's hide() and
    // show() methods
    @Override
    public void onHiddenChanged(boolean hide) {
        Debugger.i(TAG, "onHiddenChanged: " + hide + ", " + isHidden() + ", " + pendingClear + ", " + listener);

        super.onHiddenChanged(hide);

        // When shown again, state is rebuilt from the listener's compose message and stored draft.
        // When hidden, the draft is stored unless a send or cancel set pendingClear; in that case
        // the listener's draft is cleared, but only while the send-message tab is current.
        if (!isHidden() && listener != null) {
            init(listener.getComposeMessage(), null);
        } else if (isHidden() && listener != null) {
            if (listener.shouldStoreComposeContext() && !pendingClear) {
                storeComposeMessageContext();
            } else if (pendingClear && listener.getCurrentTab() == MainTab.sendMessageTab) {
                clearComposeMessageContext();
            }
        }

        // pendingClear applies to one hide only.
        pendingClear = false;
    }

    /*
     * Display
     */
    public void setupView() {
        // Looks up every control and rebinds its listener on each call; getView() must be
        // non-null, which holds in onResume after onCreateView.
        View view = getView();
        Debugger.i(TAG, "setupView: " + view + ", " + isRemoving() + ", " + isDetached() + ", " + isAdded());

        Button sendMessageButton = view.findViewById(AppResources.Id.SendMessage);
        sendMessageButton.setOnClickListener(this);

        Button cancelMessageButton = view.findViewById(AppResources.Id.CancelMessage);
        cancelMessageButton.setOnClickListener(this);

        attachImageButton = view.findViewById(AppResources.Id.AttachImage);
        attachImageButton.setOnClickListener(this);

        takePictureButton = view.findViewById(AppResources.Id.TakePicture);
        takePictureButton.setOnClickListener(this);

        removeImageButton = view.findViewById(AppResources.Id.RemoveImage);
        removeImageButton.setOnClickListener(this);

        rotateCwButton = view.findViewById(AppResources.Id.RotateImageCW);
        rotateCwButton.setOnClickListener(this);

        rotateCcwButton = view.findViewById(AppResources.Id.RotateImageCCW);
        rotateCcwButton.setOnClickListener(this);

        addRecipientButton = view.findViewById(AppResources.Id.AddRecipient);
        addRecipientButton.setOnClickListener(this);

        // Setup message recipient display
        recipientsField = view.findViewById(AppResources.Id.MessageRecipients);
        // Don't let user edit the recipients field directly and trigger the edit recipients field
        // dialog for extra touches
        recipientsField.setFocusable(false);
        recipientsField.setOnTouchListener(this);
        // Starts empty; updateRecipientsField writes the names later in init.
        recipientsField.setText("");

        // Setup message content entry
        contentField = view.findViewById(AppResources.Id.MessageContent);
        if (contentField != null) {
            contentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            contentField.setHorizontallyScrolling(false);
            contentField.setOnEditorActionListener(this);
            contentField.setListener(this);
            contentField.setText("");

            // One MessageBodyListener serves as key, focus and click listener. Its saved text is
            // the copy that sendMessage and storeToBundle read, so every setText in code is
            // followed by saveText.
            tagKeyListener = new MessageBodyListener(getActivity(), contentField);
            contentField.setKeyListener(tagKeyListener);
            contentField.setOnFocusChangeListener(tagKeyListener);
            contentField.setOnClickListener(tagKeyListener);

            // restrict the length of user input according to the encoding
            String encoding = null;
            if (listener != null && listener.getConfiguration() != null)
                encoding = listener.getConfiguration().encoding;

            if (!"utf8".equalsIgnoreCase(encoding)) {
                contentField.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                        (LanguageHelper.getMessageTextByteMaxLimit(encoding)), UserHelper.NON_LATIN_FILTER});
            } else {
                contentField.setFilters(new InputFilter[]{
                        new Utf8LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding))});
            }
        }

        messageImageView = view.findViewById(AppResources.Id.MessageImage);
        // Because the instance is retained, the bitmap field outlives the view, so an attached
        // image is shown again with its remove and rotate controls.
        if (bitmap != null) {
            Debugger.i(TAG, "bitmap not null. show image");
            messageImageView.setVisibility(View.VISIBLE);
            messageImageView.setImageBitmap(bitmap);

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

        // Runs last so that a device without a camera hides the take-picture button.
        updateTakePictureButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Debugger.i(TAG, "ima save stuff: " + outState);

        // Writes the draft into the system bundle and, when recipients exist, into the listener's
        // compose context as well.
        storeToBundle(outState);
        storeComposeMessageContext();
    }

    /*
     * Create/parsing, etc.
     */
    public void setMessage(Message message) {
        // All recipient state is cleared first so nothing from an earlier draft carries into the
        // new one.
        pendingClear = false;

        receivers = null;
        groupId = -1;
        groupName = null;
        caller = null;
        messageType = null;
        templateIndex = -1;
        if (addRecipientButton != null) {
            addRecipientButton.setEnabled(true);
        }

        // A pending compose Intent from the listener wins over the message argument.
        Intent intent = null;
        if (listener != null) {
            intent = listener.getComposeIntent();
        }
        Debugger.i(TAG, "setMessage " + message + ", " + intent);

        // Empties the body; this needs contentField and tagKeyListener from setupView.
        handleSendText("", null);

        if (intent != null) {
            setMessage(intent);
        } else if (message != null) {
            // A group name marks a group message: the first receiver contact, if any, becomes the
            // caller and the add-recipient button is disabled. Otherwise a contacts array makes an
            // individual message, with null entries dropped. With neither, messageType is still
            // null here, so the draft is cleared and the fragment closed.
            if (message.receiverGroup != null) {
                messageType = MESSAGE_TYPE_GROUP;
                handleSendText(message.message, null);
                groupId = message.receiverGid;
                groupName = message.receiverGroup;
                if (message.receiverContacts != null && message.receiverContacts.length > 0) {
                    caller = message.receiverContacts[0];
                }
                addRecipientButton.setEnabled(false);
            } else if (message.receiverContacts != null) {
                messageType = MESSAGE_TYPE_INDIVIDUAL;
                handleSendText(message.message, null);

                receivers = new ArrayList<>();
                MessageReceiver[] recipients = new MessageReceiver[message.receiverContacts.length];
                System.arraycopy(message.receiverContacts, 0, recipients, 0, message.receiverContacts.length);
                if (recipients != null) {
                    for (MessageReceiver recipient : recipients) {
                        if (recipient != null) {
                            receivers.add(recipient);
                        }
                    }
                }
            } else if (messageType == null) {
                Debugger.e(TAG, "failed to get message type");
                if (listener != null) {
                    pendingClear = true;
                    listener.clearComposeContext();
                    listener.closeFragment(this);
                }
            }
        } else {
            // With no intent and no message there is nothing to compose, so the fragment asks to
            // be closed.
            Debugger.e(TAG, "failed to get msg");
            if (listener != null) {
                listener.closeFragment(this);
            }
        }
    }

    public void setMessage(Intent intent) {
        Debugger.i(TAG, "setMessage I: " + intent);

        String action = intent.getAction();
        String type = intent.getType();

        receivers = null;
        groupId = -1;
        groupName = null;
        caller = null;
        messageType = null;

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent);
            }
        } else {
            Bundle bundle = intent.getExtras();
            Debugger.i(TAG, "setMessage: ACTION_SEND_MSG: " + bundle);
            if (bundle != null) {
                // Cancel notification, if possible
                Integer requestCode = bundle.getInt("requestCode");
                if (bundle.containsKey("requestCode")) {
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(requestCode);
                }

                // type is null when the extra is absent, which leads to closing the fragment
                // unless a nested compose bundle is present.
                messageType = bundle.containsKey("type") ? bundle.getInt("type") : null;

                // A nested "bundle" extra is a full saved draft: body and image come from the
                // intent, then restoreFromBundle overlays the stored fields.
                Bundle composeBundle = bundle.getBundle("bundle");
                if (composeBundle != null) {
                    handleSendText(intent);
                    handleSendImage(intent);
                    restoreFromBundle(composeBundle);
                } else if (messageType == null) {
                    Debugger.e(TAG, "failed to get message type");
                    pendingClear = true;
                    listener.clearComposeContext();
                    listener.closeFragment(this);
                } else {
                    if (messageType == MESSAGE_TYPE_INDIVIDUAL) {
                        // The "contacts" extra is a serialized list of receivers; a missing list
                        // leaves receivers empty, and null elements are skipped.
                        receivers = new ArrayList<>();
                        @SuppressWarnings("unchecked")
                        final ArrayList<MessageReceiver> values = (ArrayList<MessageReceiver>)
                                bundle.getSerializable("contacts");
                        MessageReceiver[] recipients = values != null ?
                                values.toArray(new MessageReceiver[values.size()]) : null;
                        if (recipients != null) {
                            for (MessageReceiver recipient : recipients) {
                                if (recipient != null) {
                                    receivers.add(recipient);
                                }
                            }
                        }

                        handleSendText(intent);
                        handleSendImage(intent);
                    } else if (messageType == MESSAGE_TYPE_GROUP) {
                        // Group extras carry the group as a MessageReceiver whose uid and username
                        // become groupId and groupName; this branch dereferences "group", so it
                        // must be present.
                        caller = (MessageReceiver) bundle.getSerializable("caller");

                        MessageReceiver group = (MessageReceiver) bundle.getSerializable("group");
                        groupId = group.uid;
                        groupName = group.username;

                        handleSendText(intent);
                        handleSendImage(intent);
                        addRecipientButton.setEnabled(false);
                    }
                }
            } else {
                Debugger.e(TAG, "setMessage: Fail to get extras");
                // A non-share intent with no extras at all closes the fragment.
                listener.closeFragment(this);
            }
        }
    }

    public void init(Message message, Bundle savedInstanceState) {
        // Recipients and body come from the message or intent first; the stored draft restored
        // below then overrides them.
        setMessage(message);

        // The rest touches the view, resources and listener, so it runs only while the fragment is
        // added and not detached.
        if (isAdded() && !isDetached()) {
            // A null argument falls back to the draft the listener last stored.
            if (savedInstanceState == null && listener != null) {
                savedInstanceState = listener.getComposeContext();
            }

            restoreFromBundle(savedInstanceState);
            updateRecipientsField();
            View v = getView();
            if (v != null) {
                templateSpinner = v.findViewById(AppResources.Id.messageTemplates);
            }
            // Templates are rebuilt on every call and only apply to a group draft whose entry in
            // list 1 has at least one template.
            templates = null;
            if (groupName != null && templateSpinner != null) {
                List groups = listener.getList(1);
                GroupList.Entry group = (GroupList.Entry) groups.getEntryById(groupId);

                if (group != null && group.messageTemplates != null && group.messageTemplates.length > 0) {
                    templates = group.messageTemplates;
                    // Item 0 is a prompt, so the adapter has templates.length + 1 items; for
                    // example, 3 templates give positions 0 to 3, and position 2 means
                    // templates[1].
                    CharSequence[] spinnerItems = new CharSequence[templates.length + 1];
                    spinnerItems[0] = getResources().getString(AppResources.ResourceStrings.select_message_template);
                    for (int i = 0; i < templates.length; i++) {
                        spinnerItems[i + 1] = templates[i].name;
                    }
                    // Setup spinner style so first item is invisible
                    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view;
                            // Position 0 gets a zero-height GONE view instead of a recycled row,
                            // so the prompt can show in the closed spinner but is never offered as
                            // a choice in the dropdown.
                            if (position == 0) {
                                // Hide first item
                                TextView tv = new TextView(getContext());
                                tv.setHeight(0);
                                tv.setVisibility(View.GONE);
                                view = tv;
                            } else {
                                view = super.getDropDownView(position, null, parent);
                            }
                            return view;
                        }
                    };
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    templateSpinner.setAdapter(adapter);
                    templateSpinner.setVisibility(View.VISIBLE);
                    Debugger.i(TAG, "init: " + templateIndex);
                    // When a saved index is restored, skipTemplateFill makes the selection
                    // callback for it leave the restored body in place; templateIndex -1 selects
                    // the prompt at position 0.
                    if (templateIndex >= 0)
                        skipTemplateFill = true;
                    templateSpinner.setSelection(templateIndex + 1);
                    templateSpinner.setOnItemSelectedListener(this);
                    templateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            templateSpinner.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                                    hasFocus ? AppResources.Colors.message_template_spinner_focused_bg
                                            : AppResources.Colors.message_template_spinner_default_bg, null));
                        }
                    });
                    // The hint is set only when templates are offered.
                    contentField.setHint(AppResources.ResourceStrings.msg_hint);
                }
            }
            // Hides the spinner for individual drafts and for groups without templates.
            if (templates == null && templateSpinner != null) {
                templateSpinner.setVisibility(View.GONE);
            }
            // Pushes the merged draft back to the listener so later restores start from it.
            storeComposeMessageContext();
        } else {
            Debugger.i(TAG, "init: skip: " + message + ", " + isAdded() + ", " + isDetached() + "" +
                    ", " + isVisible());
        }
    }

    private void handleSendMultipleImages(Intent intent) {
        Debugger.i(TAG, "handleSendMultipleImages: SKip: " + intent);
    }

    private void handleSendImage(Intent intent) {
        // A shared image is checked with isPrivateFileUri first; a file URI inside this app's data
        // directory is ignored, and nothing is attached.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (imageUri != null) {
            Debugger.i(TAG, "handleSendImage, imageUri: " + imageUri);

            if (isPrivateFileUri(imageUri)) {
                Debugger.w(TAG, "handleSendImage: skip app data file: " + imageUri);
                return;
            }

            attachImageUri(imageUri);
            storeComposeMessageContext();
        }
    }

    /**
     * Only file URIs with a path can count as private. Paths are made canonical so ".." segments
     * or links resolve to the real location. The app's own tmp-capture-image file is allowed, and
     * anything equal to or under the data directory is refused: <dataDir>/files/a.jpg is private,
     * but <dataDir>2/a.jpg is not, because the separator is required. If making a path canonical
     * throws, the URI is treated as private.
     */
    private boolean isPrivateFileUri(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            File directory = AlarmTimers.getRootDirectory(getActivity(), Environment.DIRECTORY_PICTURES);
            if (directory != null &&
                    path.equals(new File(directory + "/tmp-capture-image").getCanonicalPath())) {
                return false;
            }
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private boolean attachImageUri(Uri uri) {
        Debugger.i(TAG, "attachImageUri: " + uri);

        // imageUri is recorded before loading, so it stays set for storeToBundle even when loading
        // fails.
        imageUri = uri;

        // Web images are not downloaded: the body text is replaced by an HTML img element, and no
        // bitmap or bytes are set.
        if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            String html = "<img src=\"" + uri + "\" />";

            // Display parsed HTML in message content
            contentField.setText(Html.fromHtml(html));

            return true;
        } else if (uri.getScheme().equals("content") ||
                uri.getScheme().equals("file")) {
            // Use image as message attachment
            bitmap = BitmapUtils.loadBitmap(getActivity().getContentResolver(),
                    uri, 1000, 1000);
            if (bitmap != null) {
                // Convert to base 64
                imageBytes = toBase64(bitmap);

                if (imageBytes != null) {
                    if (messageImageView != null) {
                        messageImageView.setVisibility(View.VISIBLE);
                        messageImageView.setImageBitmap(bitmap);
                    }

                    if (removeImageButton != null)
                        removeImageButton.setVisibility(View.VISIBLE);
                    if (rotateCwButton != null)
                        rotateCwButton.setVisibility(View.VISIBLE);
                    if (rotateCcwButton != null)
                        rotateCcwButton.setVisibility(View.VISIBLE);

                    return true;
                } else {
                    Debugger.w(TAG, "Failed to convert bitmap to base64");

                    return false;
                }
            } else {
                Debugger.e(TAG, "Failed to load image");

                return false;
            }
        }

        // Any other scheme attaches nothing.
        return false;
    }

    /**
     * Copies the picked image into the shared tmp-capture-image file, points imageUri at that copy
     * and returns its file URI. Returns null when the stream cannot be opened, the pictures
     * directory is missing or the copy fails; in those cases imageUri keeps the picked URI.
     */
    private Uri storeImageUri(Uri uri) {
        Debugger.i(TAG, "storeImageUri: " + uri);

        imageUri = uri;
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            Debugger.e(TAG, "storeImageUri: File not found: " + e);

            return null;
        }
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Uri storedUri = null;

        File directory = AlarmTimers.getRootDirectory(getActivity(), Environment.DIRECTORY_PICTURES);
        if (directory != null) {
            File file = new File(directory + "/tmp-capture-image");
            if (file != null &&
                    BitmapUtils.copyFile(fileDescriptor, file)) {
                imageUri = Uri.fromFile(file);
                storedUri = imageUri;
            }
        }
        // The descriptor is closed whether or not the copy worked; a close failure is only logged.
        try {
            parcelFileDescriptor.close();
        } catch (IOException e) {
            Debugger.w(TAG, "storeImageUri: close failed: " + e);
        }

        return storedUri;
    }

    /**
     * Compresses to JPEG at quality 50 and returns the Base64 text as bytes, using the URL-safe
     * alphabet; any failure returns null, which callers treat as no image.
     */
    private byte[] toBase64(Bitmap b) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int quality = 50;

            b.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            return Base64.encode(bos.toByteArray(), Base64.URL_SAFE);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    private void handleSendText(Intent intent) {
        // Reads the text and subject from the standard share extras.
        handleSendText(intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private void handleSendText(String text, String subject) {
        Debugger.i(TAG, "handleSendText, subject: " + subject);

        if (text != null) {
            if (text.startsWith("http://") || text.startsWith("https://")) {
                String html = "<a href=\"" + text + "\">" + (subject == null ? "Link" : subject) + "</a>";
                // Display parsed HTML in message content
                contentField.setText(Html.fromHtml(html));
                tagKeyListener.saveText();
            } else {
                contentField.setText(text);
                tagKeyListener.saveText();
            }
        }
    }

    /**
     * Individual: usernames joined with ", ", so alice and bob give "alice, bob". Group: the name
     * from ListHelper.parseName, plus ", " and the caller's username when there is a caller. A
     * null messageType shows an empty field.
     */
    private void updateRecipientsField() {
        String text = "";
        if (messageType != null) {
            if (messageType == MESSAGE_TYPE_INDIVIDUAL) {
                if (receivers != null && receivers.size() > 0) {
                    text = receivers.get(0).username;
                    for (int i = 1; i < receivers.size(); i++) {
                        text += ", " + receivers.get(i).username;
                    }
                }
            } else if (messageType == MESSAGE_TYPE_GROUP) {
                if (groupName != null) {
                    text = ListHelper.parseName(groupName, 0).name;
                }
                if (caller != null) {
                    text += ", " + caller.username;
                }
            }
        }

        if (recipientsField != null) {
            recipientsField.setText(text);
        }
    }

    /*
     * Menu, etc.
     */
    @Override
    public void onClick(View v) {
        // Every button bound in setupView routes here and is told apart by its view id.
        int id = v.getId();

        if (id == AppResources.Id.RotateImageCW) {
            // Rotates by 90 degrees here, or -90 below, through configureMatrix, builds a new
            // filtered bitmap and re-encodes imageBytes so the image that is sent matches the one
            // shown.
            Matrix matrix = new Matrix();
            configureMatrix(matrix, bitmap, 90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap != null) {
                messageImageView.setImageBitmap(bitmap);

                // Update the message image
                imageBytes = toBase64(bitmap);
            }
        } else if (id == AppResources.Id.RotateImageCCW) {
            Matrix matrix = new Matrix();
            configureMatrix(matrix, bitmap, -90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap != null) {
                messageImageView.setImageBitmap(bitmap);

                // Update the message image
                imageBytes = toBase64(bitmap);
            }

        } else if (id == AppResources.Id.RemoveImage) {
            // Removing the image clears the view, bitmap, bytes and source URI together, so
            // neither sending nor the draft bundle keeps it.
            messageImageView.setVisibility(View.GONE);
            messageImageView.setImageBitmap(null);
            bitmap = null;
            imageBytes = null;
            imageUri = null;

            removeImageButton.setVisibility(View.GONE);
            rotateCwButton.setVisibility(View.GONE);
            rotateCcwButton.setVisibility(View.GONE);

        } else if (id == AppResources.Id.AttachImage) {
            Intent intent = new Intent();
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= 21) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            try {
                startActivityForResult(
                        Intent.createChooser(intent, "Select Image"),
                        REQUEST_ATTACH_IMAGE);
            } catch (ActivityNotFoundException e) {
                Debugger.e(TAG, "Fail onClick: AttachImage: " + e);

                listener.showToast(AppResources.ResourceStrings.actionFailed);
            }
        } else if (id == AppResources.Id.TakePicture) {
            // The camera writes into tmp-capture-image in the pictures directory, the same file
            // attachCapturedImage later reads. A device check chooses between a FileProvider
            // content URI under the package's ".fileprovider" authority and a plain file URI. A
            // missing directory or no camera app shows the failure toast.
            android.content.Intent intent = new android.content.Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File directory = AlarmTimers.getRootDirectory(getActivity(), Environment.DIRECTORY_PICTURES);
            if (directory != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                Debugger.i(TAG, "TakePicture: " + directory.getAbsolutePath());
                File file = new File(directory + "/tmp-capture-image");
                Uri fileUri;
                if (!DeviceChecks.isSonimLegacyKitKat()) {
                    fileUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".fileprovider", file);
                } else {
                    fileUri = Uri.fromFile(file);
                }
                if (fileUri != null) {
                    Debugger.i(TAG, "TakePicture: " + fileUri);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                } else {
                    Debugger.w(TAG, "Fail TakePicture: imageCaptureUri");

                    listener.showToast(AppResources.ResourceStrings.actionFailed);
                }

                try {
                    startActivityForResult(intent, REQUEST_TAKE_PICTURE);
                } catch (ActivityNotFoundException e) {
                    Debugger.e(TAG, "Fail onClick: TakePicture: " + e);

                    listener.showToast(AppResources.ResourceStrings.actionFailed);
                }
            } else {
                Debugger.w(TAG, "Fail TakePicture: dir=" + directory);

                listener.showToast(AppResources.ResourceStrings.actionFailed);
            }
        } else if (id == AppResources.Id.CancelMessage) {
            // Cancel drops the image, sets pendingClear before asking the listener to clear the
            // draft, and closes, so the following hide skips storing.
            Debugger.i(TAG, "cancel");
            listener.showToast(AppResources.ResourceStrings.cancelled_msg);
            bitmap = null;
            imageBytes = null;
            pendingClear = true;
            listener.clearComposeContext();
            listener.closeFragment(this);
        } else if (id == AppResources.Id.SendMessage) {
            Debugger.i(TAG, "send");
            validateAndSend();
        } else if (id == AppResources.Id.AddRecipient) {
            startRecipientSelection();
        }
    }

    private void startRecipientSelection() {
        Debugger.i(TAG, "Start recipient selection");

        startRecipientSelectionInternal();
    }

    private void startRecipientSelectionInternal() {
        Debugger.i(TAG, "startRecipientSelectionInternal: " + messageType);
        // With no type yet, or an individual type, the picker shows contacts and always returns
        // here, so groups are only offered when messageType is already group.
        if (messageType == null || messageType == MESSAGE_TYPE_INDIVIDUAL) {
            ArrayList<MessageReceiver> contacts = getAvailableContacts();
            if (contacts != null && contacts.size() > 0) {
                recipientFragment.setContacts(contacts);
                setRecipientSelectionFragmentDisplayState(true);
                return;
            } else {
                Debugger.w(TAG, "startRecipientSelectionInternal: No contacts");

                listener.showToast(AppResources.ResourceStrings.recipient_selection_empty);
                return;
            }
        }
        if (messageType == null || messageType == MESSAGE_TYPE_GROUP) {
            // Only groups flagged rxMessages are offered, each as a MessageReceiver built from its
            // id and name.
            ArrayList<MessageReceiver> groups = new ArrayList<>();
            GroupList groupList = (GroupList) listener.getList(1);
            if (groupList != null) {
                for (List.Entry ee : groupList.entries) {
                    if (ee != null) {
                        GroupList.Entry entry = (GroupList.Entry) ee;
                        if (entry.rxMessages) {
                            groups.add(new MessageReceiver(entry.id, entry.getName()));
                        }
                    }
                }
            }
            if (groups != null && groups.size() > 0) {
                recipientFragment.setContacts(groups);
                setRecipientSelectionFragmentDisplayState(true);
            } else {
                Debugger.w(TAG, "startRecipientSelectionInternal: No groups");

                listener.showToast(AppResources.ResourceStrings.recipient_selection_empty);
                return;
            }
        }
    }

    private void validateAndSend() {
        // Sending needs a type with matching recipients, checked by hasValidRecipients, and either
        // image bytes or a non-empty body; each failure shows its own toast and sends nothing.
        if (messageType == null || !hasValidRecipients()) {
            listener.showToast(AppResources.ResourceStrings.msg_no_recipients);
            return;
        }

        if ((imageBytes == null || imageBytes.length <= 0) &&
                (contentField == null || contentField.length() <= 0)) {
            listener.showToast(AppResources.ResourceStrings.msg_no_content);
            return;
        }

        Debugger.i(TAG, "sendMessage");

        sendMessage();
    }

    private void sendMessage() {
        Debugger.i(TAG, "send message: " + listener);

        Message message = new Message();

        // Uses the listener's saved text, saving the field first if nothing has been saved yet.
        if (tagKeyListener.getSavedText() == null) {
            tagKeyListener.saveText();
        }
        Editable content = tagKeyListener.getSavedText();
        // The body is sent as HTML from Html.toHtml. type is a bit set, 1 for text and 2 for
        // image, so text with an image gives 3.
        if (!content.toString().equalsIgnoreCase("")) {
            message.message = Html.toHtml(content);
            if ((message.message != null && message.message.length() > 0)) {
                message.type |= 1;
            }
        }

        if (imageBytes != null) {
            message.imageMessage = new String(imageBytes);
            message.type |= 2;
        }
        setRecipients(message);

        message.senderUid = listener.getConfiguration().userId;

        message.sender = listener.getConfiguration().username;

        // The chosen template's id is attached to the message; templateIndex indexes templates as
        // set by the spinner.
        if (templateIndex >= 0) {
            message.templateId = templates[templateIndex].id;
        }

        Debugger.i(TAG, "send message: msg: " + message);
        // pendingClear is set before clearComposeContext and closeFragment so the hide that
        // follows discards the draft instead of storing it; the image is dropped after the message
        // is handed to the listener.
        pendingClear = true;
        listener.clearComposeContext();
        listener.sendMessage(message);
        bitmap = null;
        imageBytes = null;
        listener.showToast(AppResources.ResourceStrings.sending_msg);

        listener.closeFragment(this);
    }

    private void setRecipients(Message message) {
        // With a null type the toast is shown and the message gets no recipients; validateAndSend
        // has already excluded this case.
        if (messageType == null) {
            listener.showToast(AppResources.ResourceStrings.msg_no_recipients);
            return;
        }

        // Individual: all receivers become receiverContacts. Group: the gid and group name, plus
        // the caller as the only contact when one is set.
        if (messageType == MESSAGE_TYPE_INDIVIDUAL) {
            message.receiverContacts = receivers != null ?
                    receivers.toArray(new MessageReceiver[receivers.size()]) : null;
        } else if (messageType == MESSAGE_TYPE_GROUP) {
            message.receiverGid = groupId;
            message.receiverGroup = groupName;

            if (caller != null) {
                message.receiverContacts = new MessageReceiver[1];
                message.receiverContacts[0] = caller;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.i(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // success stays false only for a result that is neither OK nor cancelled, or for a failed
        // copy; a user cancel counts as success so no failure toast appears.
        boolean success = false;
        if (requestCode == REQUEST_ATTACH_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();
                // A picked image is first copied to tmp-capture-image, then attached from that
                // copy in the same way as a camera capture.
                Uri attachImageUri = storeImageUri(imageUri);
                if (attachImageUri != null) {
                    success = true;
                }
                if (success) {
                    attachCapturedImage();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                success = true;
            }

            if (!success && listener != null) {
                listener.showToast(AppResources.ResourceStrings.fail_attach_image);
            }
            // Both branches store the draft and forward the result to the listener, whatever the
            // outcome.
            storeComposeMessageContext();

            if (listener != null) {
                listener.onFragmentActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == REQUEST_TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                success = attachCapturedImage();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                success = true;
            }

            if (!success && listener != null) {
                listener.showToast(AppResources.ResourceStrings.fail_take_picture);
            }
            storeComposeMessageContext();

            if (listener != null) {
                listener.onFragmentActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private boolean attachCapturedImage() {
        boolean success = false;
        // Always loads the fixed tmp-capture-image file, which storeImageUri and the camera both
        // write; false when the directory is missing or attachImageUri fails.
        File directory = AlarmTimers.getRootDirectory(getActivity(), Environment.DIRECTORY_PICTURES);
        if (directory != null) {
            Uri imageUri = Uri.fromFile(new File(directory + "/tmp-capture-image"));
            Debugger.i(TAG, "Got Picture: " + imageUri);
            success = attachImageUri(imageUri);
        }

        return success;
    }

    /*
     * Recipient entry click, etc.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN on the recipients field opens the picker, and only for drafts that are
        // not group messages; the event is then passed to the activity's onTouchEvent, whose
        // result is returned.
        v.performClick();
        if (v == recipientsField &&
                event != null && event.getAction() == MotionEvent.ACTION_DOWN &&
                (messageType == null || messageType == MESSAGE_TYPE_INDIVIDUAL)) {
            startRecipientSelection();
        }
        return getActivity().onTouchEvent(event);
    }

    /*
     * State
     */
    private Bundle storeToBundle(Bundle bundle) {
        // A null bundle is returned unchanged. Receivers go into three lists of uid, username and
        // customer, with null receivers skipped in all three so positions still match for
        // restoreFromBundle. Optional fields are only written when set.
        if (bundle != null) {
            if (receivers != null) {
                ArrayList<Integer> uids = new ArrayList<>(receivers.size());
                ArrayList<String> contacts = new ArrayList<>(receivers.size());
                ArrayList<String> customers = new ArrayList<>(receivers.size());
                for (int i = 0; i < receivers.size(); i++) {
                    if (receivers.get(i) != null) {
                        uids.add(receivers.get(i).uid);
                        contacts.add(receivers.get(i).username);
                        customers.add(receivers.get(i).customer);
                    }
                }

                bundle.putSerializable("contact_uids", uids);
                bundle.putSerializable("contact_usernames", contacts);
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

            Debugger.i(TAG, "storeToBundle: attachedImageUri: " + imageUri);

            if (imageUri != null) {
                bundle.putString("attachedImageUri", imageUri.toString());
            }

            if (contentField != null) {
                // Message body
                tagKeyListener.saveText();
                bundle.putString("messageBody", Html.toHtml(tagKeyListener.getSavedText()));
            }

            // Always written, so a bundle from here carries -1 when no template is chosen.
            bundle.putInt("selectedTemplateIndex", templateIndex);
        }

        return bundle;
    }

    private void restoreFromBundle(Bundle bundle) {
        Debugger.i(TAG, "restoreFromBundle: " + bundle);

        // Overlays a stored draft onto the current state, reading the keys storeToBundle writes; a
        // null bundle changes nothing.
        if (bundle != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Integer> uids = (ArrayList<Integer>) bundle.getSerializable("contact_uids");
            if (uids != null) {
                @SuppressWarnings("unchecked")
                ArrayList<String> contacts = (ArrayList<String>) bundle.getSerializable(
                        "contact_usernames");
                @SuppressWarnings("unchecked")
                ArrayList<String> customers = (ArrayList<String>) bundle.getSerializable(
                        "contact_customers");
                receivers = new ArrayList<>(uids.size());
                for (int i = 0; i < uids.size(); i++) {
                    // An entry is rebuilt when it has a positive uid or a username; the three
                    // lists are read at the same index, so index 1 pairs uids[1], usernames[1] and
                    // customers[1].
                    if (uids.get(i) > 0 || contacts.get(i) != null) {
                        receivers.add(
                                new MessageReceiver(uids.get(i), contacts.get(i), customers.get(i)));
                    }
                }
            }

            // groupId and groupName are replaced even when absent, so a bundle without a group
            // leaves groupName null and groupId 0.
            groupId = bundle.getInt("groupId");
            groupName = bundle.getString("group");

            // A caller is rebuilt only when the uid is positive or a username exists; otherwise
            // the current caller is kept.
            int callerId = bundle.getInt("caller_uid");
            String callerName = bundle.getString("caller_username");
            String callerCustomer = bundle.getString("caller_customer");
            if (callerId > 0 || callerName != null) {
                caller = new MessageReceiver(callerId, callerName, callerCustomer);
            }

            // An absent "type" reads as 0, which is MESSAGE_TYPE_INDIVIDUAL.
            messageType = bundle.getInt("type");

            String attachedImageUri = bundle.getString("attachedImageUri");
            Debugger.i(TAG, "restoreFromBundle: attachedImageUri: " + attachedImageUri);

            // The stored URI is checked again with isPrivateFileUri before the image is reloaded
            // through attachImageUri.
            if (attachedImageUri != null) {
                imageUri = Uri.parse(attachedImageUri);
                if (imageUri != null && isPrivateFileUri(imageUri)) {
                    Debugger.w(TAG, "restoreFromBundle: skip app data file: " + imageUri);
                    imageUri = null;
                }
                if (imageUri != null) {
                    attachImageUri(imageUri);
                }
            }

            String mb = bundle.getString("messageBody");
            // The body is stored as HTML, turned back into styled text here and then saved to the
            // key listener.
            if (mb != null) {
                contentField.setText(Html.fromHtml(mb));
                tagKeyListener.saveText();
            }
            Debugger.i(TAG, "restoreFromBundle: mb: " + mb);

            // Reads as 0, the first template, when absent; bundles from storeToBundle always carry
            // the key, -1 included.
            templateIndex = bundle.getInt("selectedTemplateIndex");
        }
    }

    /*
     * Text input, etc.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        Debugger.i(TAG, "onEditorAction: " + view + ", " + actionId + ", " + event);
        boolean result = false;

        // IME NEXT jumps to the next fill-in tag, and IME SEND runs the same checks and send as
        // the button; both consume the action.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            Debugger.i(TAG, "onEditorAction: next field");
            selectNextTag((BodyEditText) view);
            result = true;
        } else if (actionId == EditorInfo.IME_ACTION_SEND) {
            Debugger.i(TAG, "onEditorAction: send field");
            validateAndSend();
            result = true;
        }

        return result;
    }

    /**
     * Searches from the selection start for the next ten-underscore tag and selects all of it; in
     * "Meet at __________ on __________" with the cursor at 0, the selection becomes 8 to 18. With
     * no tag left, the cursor goes to the end and the soft keyboard is hidden.
     */
    private void selectNextTag(BodyEditText field) {
        int start = field.getSelectionStart();
        String message = field.getText().toString();

        int pos = message.indexOf(DEFAULT_TEMPLATE_TAG, start);
        if (pos >= 0) {
            field.setSelection(pos, pos + DEFAULT_TEMPLATE_TAG.length());
        } else {
            // No template tag found
            field.setSelection(message.length());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
        // Position 0 is the hidden prompt and is ignored; position p picks templates[p - 1].
        if (position > 0 && position <= templates.length) {
            Debugger.i(TAG, "onItemSelected: " + position + ", " + skipTemplateFill);
            templateIndex = position - 1;
            if (!skipTemplateFill) {
                // Filling a template resets the input type and key listener, replaces each
                // "<x-string>" with the tag, saves the text, selects the first tag from position 0
                // and shows the keyboard; the length filters are then applied again as in
                // setupView.
                contentField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                contentField.setKeyListener(tagKeyListener);
                contentField.setText(templates[templateIndex].template.replace("<x-string>", DEFAULT_TEMPLATE_TAG));
                tagKeyListener.saveText();
                contentField.setSelection(0);
                selectNextTag(contentField);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentField, 0);
                contentField.requestFocus();

                // restrict the length of user input according to the encoding
                String encoding = null;
                if (listener != null && listener.getConfiguration() != null)
                    encoding = listener.getConfiguration().encoding;

                if (!"utf8".equalsIgnoreCase(encoding)) {
                    contentField.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                            (LanguageHelper.getMessageTextByteMaxLimit(encoding)), UserHelper.NON_LATIN_FILTER});
                } else {
                    contentField.setFilters(new InputFilter[]{
                            new Utf8LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding))});
                }

            } else {
                // The restored selection uses up the skip flag, so later picks fill normally.
                skipTemplateFill = false;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> spinner) {
        // Do nothing
    }

    @Override
    public void cursorMoved(int selection) {
        // Ignored when input is disabled. If the cursor lands on an underscore, it walks back to
        // the first underscore of that run and selects the tag from there: in "Hi __________!" a
        // cursor at 6 walks back to 3, and the selection becomes 3 to 13.
        if (contentField.getInputType() != InputType.TYPE_NULL) {
            String message = contentField.getText().toString();
            if (selection >= 0 && selection < message.length() && message.charAt(selection) == '_') {
                // Back up to start of tag
                while (selection >= 0 && message.charAt(selection) == '_') {
                    selection--;
                }
                selection++;
                Debugger.i(TAG, "try to select next tag at " + selection);
                contentField.setSelection(selection);
                selectNextTag(contentField);
            }
        }
    }

    /**
     * Rotation is applied first. When the DeviceChecks model check passes and the bitmap is over 2
     * MiB, both axes are also scaled by sqrt(2 MiB / size), which brings the pixel count, and so
     * the byte count, to about 2 MiB; 8 MiB gives a scale of 0.5.
     */
    private void configureMatrix(Matrix matrix, Bitmap bitmap, float degree) {
        if (matrix != null && bitmap != null) {
            int bitmapSize = bitmap.getAllocationByteCount();
            Debugger.i(TAG, "configureMatrix: " + bitmap.getWidth() + ", " +
                    bitmap.getHeight() + ", " + bitmap.getDensity() + ", " + bitmapSize + ", " + degree);
            matrix.postRotate(degree);
            if (DeviceChecks.isZebraMc40() && bitmapSize > 2*1024*1024) {
                float scale = (float) Math.sqrt((2*1024*1024)/(double)bitmapSize);
                Debugger.i(TAG, "configureMatrix: postScale: " + scale);

                matrix.postScale(scale, scale);
            }
        }
    }

    private void addRecipientSelectionFragment() {
        // Runs on every resume: any earlier picker in the container is removed and a fresh hidden
        // one is added in the same transaction, committed with state loss allowed so it can run
        // after state is saved.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment previous = getChildFragmentManager().findFragmentById(AppResources.Id.add_recipients_frag);
        if (previous != null) {
            transaction.remove(previous);
        }
        recipientFragment = new RecipientSelectionFragment();
        transaction.add(AppResources.Id.add_recipients_frag,
                recipientFragment).hide(recipientFragment).commitAllowingStateLoss();
    }

    /** Back closes the recipient list first: true when it was shown. */
    public boolean hideRecipientSelectionIfShown() {
        if (recipientFragment != null && recipientFragment.isVisible()) {
            setRecipientSelectionFragmentDisplayState(false);
            return true;
        }
        return false;
    }

    private void setRecipientSelectionFragmentDisplayState(boolean show) {
        View view = getView();
        // Swaps the whole content, so the picker container and the compose scroll view are never
        // visible together. The child fragment is only shown or hidden while it is added and not
        // detached, but the two views are toggled in every case.
        FrameLayout fl = view.findViewById(AppResources.Id.add_recipients_frag);
        ScrollView sv = view.findViewById(AppResources.Id.ScrollView01);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        Debugger.i(TAG, "setRecipientSelectionFragmentDisplayState: " + show);

        if (show) {
            if (recipientFragment.isAdded() && !recipientFragment.isDetached()) {
                ft.show(recipientFragment).commitAllowingStateLoss();
            }

            fl.setVisibility(View.VISIBLE);
            sv.setVisibility(View.GONE);

            Debugger.i(TAG, "setRecipientSelectionFragmentDisplayState: show");
        } else {
            if (recipientFragment.isAdded() && !recipientFragment.isDetached()) {
                ft.hide(recipientFragment).commitAllowingStateLoss();
            }

            fl.setVisibility(View.GONE);
            sv.setVisibility(View.VISIBLE);

            Debugger.i(TAG, "setRecipientSelectionFragmentDisplayState: hide");
        }
    }

    @Override
    public void onRecipientSelected(int type, MessageReceiver receiver) {
        Debugger.i(TAG, "onFragRecipientSelection: " + receiver);

        // Any pick closes the picker first. An individual pick is added to receivers, and a group
        // pick replaces groupName and groupId; both set messageType to match.
        setRecipientSelectionFragmentDisplayState(false);

        if (type == MESSAGE_TYPE_INDIVIDUAL) {
            if (receivers == null) {
                receivers = new ArrayList<>();
            }

            addReceiver(receiver);
            messageType = MESSAGE_TYPE_INDIVIDUAL;
        } else if (type == MESSAGE_TYPE_GROUP) {
            groupName = receiver.username;
            groupId = receiver.uid;
            messageType = MESSAGE_TYPE_GROUP;
        }

        updateRecipientsField();
    }

    private void addReceiver(MessageReceiver newReceiver) {
        // Duplicates are removed through a HashSet, so equality follows MessageReceiver's equals
        // and hashCode, and the list order afterwards is the set's iteration order, not the order
        // in which receivers were added.
        receivers.add(newReceiver);
        // Remove duplicates
        HashSet<MessageReceiver> set = new HashSet<>(receivers);
        receivers.clear();
        receivers.addAll(set);
    }

    /*
     * Reset
     */
    public void reset() {
        Debugger.i(TAG, "reset: " + contentField);

        // Empties the draft, sets pendingClear and returns each bound control to its empty look;
        // every control is null-checked so reset also works before setupView has bound them.
        receivers = null;
        groupId = -1;
        groupName = null;
        caller = null;
        messageType = null;
        bitmap = null;
        imageBytes = null;
        imageUri = null;
        templates = null;
        templateIndex = -1;

        pendingClear = true;

        if (recipientsField != null) {
            recipientsField.setText(null);
        }

        if (addRecipientButton != null) {
            addRecipientButton.setVisibility(View.VISIBLE);
        }

        if (contentField != null) {
            contentField.setText(null);
        }

        if (tagKeyListener != null) {
            tagKeyListener.saveText();
        }

        if (attachImageButton != null) {
            attachImageButton.setVisibility(View.VISIBLE);
        }

        if (takePictureButton != null) {
            takePictureButton.setVisibility(View.VISIBLE);
        }

        if (messageImageView != null) {
            messageImageView.setVisibility(View.GONE);
            messageImageView.setImageBitmap(null);
        }

        if (removeImageButton != null)
            removeImageButton.setVisibility(View.GONE);
        if (rotateCwButton != null)
            rotateCwButton.setVisibility(View.GONE);
        if (rotateCcwButton != null)
            rotateCcwButton.setVisibility(View.GONE);

        // Runs after the camera button is made visible, so devices without a camera hide it again.
        updateTakePictureButton();
    }

    private void storeComposeMessageContext() {
        // Only a draft with recipients is pushed to the listener; a body or image alone is not
        // stored.
        boolean notEmpty = hasRecipients();
        Debugger.i(TAG, "storeComposeMessageContext: " + listener +
                ", " + notEmpty);
        if (listener != null && notEmpty) {
            listener.setComposeContext(storeToBundle(new Bundle()));
        }
    }

    private void updateTakePictureButton() {
        Activity activity = getActivity();
        if (takePictureButton != null && activity != null) {
            // This only ever hides the button; reset is what makes it visible again.
            if (!DeviceChecks.hasCamera(activity)) {
                takePictureButton.setVisibility(View.GONE);
            }
        }
    }

    private void clearComposeMessageContext() {
        Debugger.i(TAG, "clearComposeMessageContext: "
                + listener);

        if (listener != null) {
            listener.clearComposeContext();
        }
    }

    /*
     * Interface ...
     */
    public boolean closeRecipientSelection() {
        // Returns true when a visible picker was hidden; this is the same check as
        // hideRecipientSelectionIfShown.
        boolean result = false;
        if (recipientFragment != null) {
            if (recipientFragment.isVisible()) {
                setRecipientSelectionFragmentDisplayState(false);
                result = true;
            }
        }
        return result;
    }

    /**
     * True for any individual receiver, a non-empty group name, or a group name with a caller even
     * when that name is empty; unlike hasValidRecipients, messageType is not checked here.
     */
    private boolean hasRecipients() {
        // @formatter:off
        return
            // Single recipient
                (receivers != null && receivers.size() > 0 ||
            // Group recipient
                groupName != null && groupName.length() > 0 ||
            // Group recipient with caller
                groupName != null && caller != null);
        // @formatter:on
    }

    public void refresh(Message message, Bundle bundle) {
        Debugger.i(TAG, "refresh: " + message + ", " + bundle + ", "
                + listener);

        // Rebuilds from the message, overlays the bundle and then redraws the recipients line;
        // does nothing once the listener is gone.
        if (listener != null) {
            setMessage(message);
            restoreFromBundle(bundle);

            updateRecipientsField();
        }
    }

    /*
     * Internal ...
     */
    private ArrayList<MessageReceiver> getAvailableContacts() {
        // Collects contacts from list 0 that receive messages and are not already in receivers,
        // each with its display name. Returns null when the listener has no contact list;
        // otherwise the list may be empty.
        ArrayList<MessageReceiver> contacts = null;

        ContactList contactList = (ContactList) listener.getList(0);
        if (contactList != null) {
            contacts = new ArrayList<>();
            for (List.Entry e : contactList.entries) {
                ContactList.Entry entry = (ContactList.Entry) e;

                boolean add = entry.rxMessages;
                if (receivers != null) {
                    for (MessageReceiver receiver : receivers) {
                        if ((!entry.rxMessages || UserHelper.isSameMessageSender(receiver, entry.id, entry.username))) {
                            add = false;
                            break;
                        }
                    }
                }

                if (add) {
                    contacts.add(new MessageReceiver(entry.id,
                            UserHelper.getDisplayUsername(entry, contactList)));
                }
            }
        }
        return contacts;
    }

    private boolean hasValidRecipients() {
        // The recipients must match the type: individual needs at least one receiver, and group
        // needs a non-empty name.
        return
            // Single recipients
                messageType == MESSAGE_TYPE_INDIVIDUAL && receivers != null && receivers.size() > 0 ||
            // Group recipient
                messageType == MESSAGE_TYPE_GROUP && groupName != null && groupName.length() > 0;
    }

    /*
     * Listener
     */
    public interface Listener {
        /**
         * Host contract: getList is called with 0 for the contact list and 1 for the group list,
         * the compose message, intent and context supply what init and setMessage rebuild from,
         * and setComposeContext receives each stored draft.
         */
        void closeFragment(Fragment fragment);

        void sendMessage(Message message);

        void onFragmentResumed(Fragment fragment);

        void clearComposeContext();

        Configuration getConfiguration();

        List getList(int type);

        Message getComposeMessage();

        Bundle getComposeContext();

        Intent getComposeIntent();

        void setComposeContext(Bundle bundle);

        void onFragmentActivityResult(int requestCode, int resultCode, Intent data);

        void showToast(int messageId);

        MainTab getCurrentTab();

        boolean shouldStoreComposeContext();
    }
}
