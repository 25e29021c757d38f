/*
 * Shows one stored message and lets the user reply, reply to all, delete it, or save and share its
 * image. Nothing is shown until the activity is bound to CoreService. onResume posts bindRunnable,
 * and its connected listener calls registerPowerKeyReceiver. That method loads the message named
 * by the "mid" extra, copies its fields, builds the views with bindViews and then runs any save or
 * share left pending by a permission result. onPause, onStop and finish unbind again, so each
 * return to the foreground rebinds and rebuilds the screen.
 */
package com.milalia.eptt.android.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.MessageCacheManager;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ViewMessageActivity extends PermissionAwareActivity implements View.OnClickListener {
	private static final String TAG = "VMA";
	
	/**
	 * Created with the activity, so it posts to the thread that constructed it; onResume uses it
	 * to start binding after the callback returns.
	 */
	final Handler handler = new Handler();
	private Bundle extras;
	private TextView senderView;
	private TextView recipientsView;
	private TextView timestampView;
	private TextView messageView;
	private ImageView imageView;
	/**
	 * Taken from the "mid" extra, defaulting to 0, and also the id sent to the service on delete.
	 */
	private int messageId;
	private String sender;
	private int senderUid;
	private String timestamp;
	/**
	 * Bit flags: value 1 marks text and value 2 marks an image, so a type of 3 shows both.
	 */
	private int messageType;
	String messageText;
	/**
	 * 0 for a message sent to contacts, 1 for a group message; chosen by whether the message has a
	 * receiverGroup.
	 */
	private int receiverMode;
	private int receiverGid;
	private String receiverGroup;
	private MessageReceiver[] receiverContacts;

	/**
	 * Image payload in the URL-safe Base64 alphabet, read by getImageBitmap; being static, it is
	 * shared by every instance of this activity.
	 */
	static String imageData;
	private ImageButton replyButton;
	private ImageButton deleteButton;
	private ImageButton replyAllButton;
	private ImageButton saveButton;
	private ImageButton shareButton;
	
	private ViewMessageController messageController;	// used for message observing

	/**
	 * Set by onRequestPermissionsResult when storage permission is granted, and consumed by
	 * runPendingActions after the next service connection.
	 */
	private boolean pendingSave;
	private boolean pendingShare;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeFinishEnabled = true;
	}
	
	/**
	 * Runs on every service connection, so it may run several times during one activity's life,
	 * resetting the layout and reloading the message each time. It dereferences service directly,
	 * so it needs a live binding. A missing extras bundle or an unknown id shows a load-failure
	 * toast and finishes.
	 */
	private void registerPowerKeyReceiver() {
        setContentView(AppResources.Layout.view_message);
        displayUpIcon(getString(AppResources.ResourceStrings.message_view));

		Intent intent = getIntent();
		extras = intent.getExtras();

		if (extras != null) {
	        messageController = new ViewMessageController(this);
	        service.addListener(messageController);

	        Debugger.i(TAG, "init: " + service.getMessageStore() + ", " + messageController.getMessagingCallback());

	        // The messagingRegistered flag keeps the message-store callback from being added
	        // twice; unbindCoreService clears it so a later connection registers again.
	        if(messageController.messagingRegistered != true && service.getMessageStore() != null){
	        	service.getMessageStore().addListener(messageController.getMessagingCallback());
	        	messageController.messagingRegistered = true;
	        }
			
			messageId = extras.getInt("mid", 0);

			// Null when unbound or when the store has no such id, which leads to the failure
			// branch below.
			Message message = findMessage(messageId);

			if (message != null) {
				DateFormat dateformat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);

				senderUid = message.senderUid;
				sender = message.sender != null ? message.sender : "";
				timestamp = dateformat.format(new Date(message.timestamp.getTime()));

				messageType = message.type;
				Debugger.i(TAG, "messageType: " + messageType);

				messageText = message.message;
				if (messageText != null) {
					// The regex matches a single backslash, so every backslash is removed; for
					// example the text a\b becomes ab.
					messageText = messageText.replaceAll("\\\\", "");
				}

				// A non-null group takes precedence over contacts; receiverContacts is assigned
				// only when the array is non-empty.
				if (message.receiverGroup != null) {
					receiverMode = 1;

					receiverGid = message.receiverGid;
					receiverGroup = message.receiverGroup;
				} else {
					receiverMode = 0;

					if (message.receiverContacts != null && message.receiverContacts.length > 0) {
						receiverContacts = message.receiverContacts;
					}
				}

				bindViews();
				// Runs only after the message fields are loaded, since save and share decode the
				// image selected by messageType.
				runPendingActions();
			} else {
				showToast(this, AppResources.ResourceStrings.msg_load_fail);
				finish();
			}
		} else {
			showToast(this, AppResources.ResourceStrings.msg_load_fail);
			finish();
		}
	}

	/**
	 * Looks up every button and view in the freshly set layout, swapping icons when
	 * hasDeviceFeatureW is set, and fills them from the fields copied in registerPowerKeyReceiver.
	 * It also decides which buttons are visible from the decoded image, the session and the
	 * sender.
	 */
	private void bindViews() {
		replyButton = (ImageButton) findViewById(AppResources.Id.vmessage_reply_btn);
		replyButton.setImageDrawable(UserHelper.getMirroredDrawable(this, hasDeviceFeatureW ?
				AppResources.DrawableRes.sswkp_reply_button_selector
				: AppResources.DrawableRes.reply));

		deleteButton = (ImageButton) findViewById(AppResources.Id.vmessage_delete_btn);
		if(hasDeviceFeatureW){
			deleteButton.setImageDrawable(getResources().getDrawable(
					AppResources.DrawableRes.sswkp_close_button_selector));
		}
		
		replyAllButton = (ImageButton) findViewById(AppResources.Id.vmessage_reply_all_btn);
		replyAllButton.setImageDrawable(UserHelper.getMirroredDrawable(this, hasDeviceFeatureW ?
				AppResources.DrawableRes.sswkp_reply_all_button_selector
				: AppResources.DrawableRes.reply_all));

		saveButton = (ImageButton) findViewById(AppResources.Id.vmessage_save_btn);
		if(hasDeviceFeatureW){
			saveButton.setImageDrawable(getResources().getDrawable(
					AppResources.DrawableRes.sswkp_save_button_selector));
		}
		
		shareButton = (ImageButton) findViewById(AppResources.Id.vmessage_share_btn);
		if(hasDeviceFeatureW){
			shareButton.setImageDrawable(getResources().getDrawable(
					AppResources.DrawableRes.sswkp_share_button_selector));
		}
		
		senderView = (TextView) findViewById(AppResources.Id.vmessage_sender);
		recipientsView = (TextView) findViewById(AppResources.Id.vmessage_recipients);
		timestampView = (TextView) findViewById(AppResources.Id.vmessage_timestamp);
		messageView = (TextView) findViewById(AppResources.Id.vmessage_message);
		imageView = (ImageView) findViewById(AppResources.Id.vmessage_image);

		// Hidden by default and shown below only when getImageBitmap returns a bitmap.
		imageView.setVisibility(View.GONE);

		replyButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		replyAllButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		// Message Sender
		senderView.setText(hasSender() ? sender : getString(AppResources.ResourceStrings.unknown));
		
		// Message Timestamp
		timestampView.setText(timestamp);

		// Message Content
		messageView.setMovementMethod(LinkMovementMethod.getInstance());

		// Text is shown only when the text bit (1) of messageType is set; type 2, image only,
		// leaves messageView unchanged.
		if (messageText != null) {

			// Text message
			if ((messageType & 1) == 1) { 
				
				messageView.setText(Html.fromHtml(messageText)); // version for style hyperlinks and other HTML elements
				UserHelper.addLinks(messageView);
				
			}
		}

		// Message Image
		Bitmap bitmap = getImageBitmap();
		if (bitmap != null) {
			Debugger.i(TAG, "bitmap size: " + bitmap.getWidth() + " x " + bitmap.getHeight());

			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
		} else {
			saveButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		}

		// Reply only with a valid session and a known sender other than ourselves
		int uid = (getServiceConfiguration() != null) ? getServiceConfiguration().userId : -1;
		String username = (getServiceConfiguration() != null) ? getServiceConfiguration().username : null;
		// A session counts as valid with a positive user id or a non-empty username; with no
		// configuration, uid is -1 and username null, so it is invalid.
		boolean validSession = (uid > 0 || (username != null && username.length() > 0));
		replyButton.setVisibility((validSession && !UserHelper.isSameUser(uid, username, senderUid, sender)
				&& hasSender())
				? View.VISIBLE : View.GONE);

		// Message Recipients
		if ((receiverMode == 0)) {
			// Reply-all is hidden when there are no contacts or the only contact is the current
			// user. Contacts [me] with a valid session hide it, while [me, bob] show it. In group
			// mode its visibility is left as the layout sets it.
			if (receiverContacts != null && receiverContacts.length > 0
					&& !(receiverContacts.length == 1 && validSession
					&& UserHelper.isSameMessageSender(receiverContacts[0], uid, username))) {
				// Enable Reply-all if it was sent to more than me.
				if (receiverContacts != null && receiverContacts.length > 0) {
					replyAllButton.setVisibility(View.VISIBLE);
				}
			} else {
				// Hide it if there are no receivers or we were the only one.
				replyAllButton.setVisibility(View.GONE);
			}
			recipientsView.setText(buildRecipientNames());
		} else if(receiverMode == 1){
			// For a group, the shown recipient is the name field of the entry parsed from
			// receiverGroup.
			ListHelper.EntryInfo ei = ListHelper.parseName(receiverGroup, 0);
			recipientsView.setText(ei.name);
		}
	}

	/**
	 * Joins usernames with ", ", so contacts ann and bob give "ann, bob"; with no contacts it
	 * returns the localized unknown string.
	 */
	private String buildRecipientNames() {
		String names = getString(AppResources.ResourceStrings.unknown);
		
		if (receiverContacts != null && receiverContacts.length > 0) {
			
			names = receiverContacts[0].username;
			
			for (int i=1; i<receiverContacts.length; i++) {
				names += ", " + receiverContacts[i].username;
			}
		}
		
		return names;
	}

	/**
	 * Builds the reply-all list: the original receivers without ourselves,
	 * plus the sender of the message unless it is us.
	 */
	private MessageReceiver[] buildReplyAllRecipients() {
		// Sized for every contact plus the sender, the most that can be added, then trimmed to the
		// count filled. For contacts [me, bob] from sender ann, me is skipped and bob and ann are
		// kept, giving length 2. Null entries are skipped. A service configuration must exist,
		// which onClick checks first; null is returned when there are no contacts.
		MessageReceiver[] result = null;

		if (receiverContacts != null && receiverContacts.length > 0) {
			result = new MessageReceiver[receiverContacts.length + 1];
			int i = 0;
			
			int uid = getServiceConfiguration().userId;
			String username = getServiceConfiguration().username;
			
			for (MessageReceiver c : receiverContacts) {
				
				if (c != null && !UserHelper.isSameMessageSender(c, uid, username)) {
					result[i++] = c;
				}
				
			}

			if (hasSender() && !UserHelper.isSameUser(uid, username, senderUid, sender)) {
				// Add the sender of the message too.
				result[i++] = new MessageReceiver(senderUid, sender);
			}
			result = Arrays.copyOf(result, i);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Reply passes a one-entry contact list holding the sender, with type 0.
		if (id == AppResources.Id.vmessage_reply_btn) {
			Intent sendIntent = new Intent(this, SendMessageActivity.class);
			sendIntent.putExtra("type", 0);
			sendIntent.putExtra("contacts",
					new ArrayList<MessageReceiver>(Arrays.asList(
							new MessageReceiver[]{new MessageReceiver(senderUid, sender)})));
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(sendIntent);
		} else if (id == AppResources.Id.vmessage_delete_btn) {
			// Asks the service, with code 2, to act on this message id, then closes at once
			// without waiting for a result.
			sendToService(messageId, 2);
			PermissionAwareActivity.showToast(this, getString(AppResources.ResourceStrings.deleting_msg));
			finish();
		} else if (id == AppResources.Id.vmessage_reply_all_btn) {
			if (getServiceConfiguration() != null) {
				Intent sendIntent = new Intent(this, SendMessageActivity.class);

				// Mode 0 passes the filtered contact list as type 0. Mode 1 passes the group id
				// and name as type 1, adding the sender as the "caller" extra unless it is the
				// current user.
				if (receiverMode == 0) {
					MessageReceiver[] validReceivers = buildReplyAllRecipients();

					if (validReceivers != null && validReceivers.length > 0) {
						sendIntent.putExtra("type", 0);
						sendIntent.putExtra("contacts", new ArrayList<MessageReceiver>(Arrays.asList(validReceivers)));
					} else {
						PermissionAwareActivity.showToast(this, AppResources.ResourceStrings.msg_no_recipients);
					}
				} else if (receiverMode == 1) {
					sendIntent.putExtra("type", 1);
					sendIntent.putExtra("groupId", receiverGid);
					sendIntent.putExtra("group", receiverGroup);

					if (hasSender() && !UserHelper.isSameUser(getServiceConfiguration().userId,
							getServiceConfiguration().username, senderUid, sender)) {
						sendIntent.putExtra("caller", new MessageReceiver(senderUid, sender));
					}
				}

				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
			} else {
				PermissionAwareActivity.showToast(this, getString(AppResources.ResourceStrings.msg_fail));
			}
		} else if (id == AppResources.Id.vmessage_save_btn) {
			saveImageWithPermission();
		} else if (id == AppResources.Id.vmessage_share_btn) {
			shareImageWithPermission();
		}
	}

	@Override
	public void onPause() {
		Debugger.i(TAG, "onPause");
		// Unbinding here, in onStop and in finish is guarded by bound, so whichever runs first
		// does the work and the others do nothing.
		if (bound) {
			unbindCoreService();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		Debugger.i(TAG, "onStop");

		if (bound) {
			unbindCoreService();
		}

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		Debugger.i(TAG, "onResume");

		if (!bound) {
			// Posted rather than run directly, so binding starts after onResume has returned.
			handler.post(bindRunnable);
		}
	}

	@Override
	public void finish() {
		Debugger.i(TAG, "finish");

		if (bound) {
			unbindCoreService();
		}

		super.finish();
	}

	/**
	 * Removes the controller and the message-store callback while service is still non-null, then
	 * unbinds. Clearing messagingRegistered lets the next connection register again. Setting
	 * service to null and bound to false makes getMessageStore return null until rebound.
	 */
	private void unbindCoreService() {
		if (bound) {
			Debugger.i(TAG, "Unbind from core service");

			if (messageController != null) {
				service.removeListener(messageController);
			}

	        if(messageController != null && messageController.messagingRegistered == true && service.getMessageStore() != null){
	        	service.getMessageStore().removeListener(messageController.getMessagingCallback());
	        	messageController.messagingRegistered = false;
	        }

			unbindService(serviceConnection);
			service = null;
			bound = false;
		}
	}

	private Bitmap getImageBitmap() {
		// Decodes only when imageData is present and the image bit (2) of messageType is set, as
		// for types 2 and 3 but not 1. The bitmap is limited through BitmapUtils to 1000 by 1000.
		// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is logged and
		// reported with a toast before returning null.
		if ((imageData != null) & ((messageType & 2) == 2)) { // Image message
			try {
				byte[] imageBytes = Base64.decode(imageData, Base64.URL_SAFE);
				
				int maxResolution = 1000;
				return BitmapUtils.decodeBitmap(imageBytes, 0, imageBytes.length, 
						maxResolution, maxResolution);
			} catch (IllegalArgumentException e) {
				Debugger.w(TAG, "Fail getImageBitmap: " + e);
				showToast(this, AppResources.ResourceStrings.msg_load_fail);
			}
		}
		
		return null;
	}
	
	/**
	 * Stores the bitmap through MediaStore with a title and description built from the app name.
	 * insertImage returns null on failure, so this returns null then, or for a null bitmap.
	 */
	private Uri insertImageToMedia(Bitmap bitmap) {
		if (bitmap != null) {
			String app = getResources().getString(AppResources.ResourceStrings.app_name);
			
			String url = MediaStore.Images.Media.insertImage(getContentResolver()
				, bitmap, app + " Image", app + " image description");
			
			if (url != null) {
				return Uri.parse(url);
			}
		}
		
		return null;
	}
	
	/**
	 * The image is stored in the media store first because the share intent hands it over as a Uri
	 * in EXTRA_STREAM. The subject ends with " from user@domain", using the configured customer as
	 * domain or "N/A", and the na string as user when there is no configuration. Returns null when
	 * the bitmap is null or storing fails.
	 */
	private Intent createShareIntent(Bitmap bitmap) {
		if (bitmap != null) {
			
			// Store bitmap to media
			Uri imageUri = insertImageToMedia(bitmap);
			
			if (imageUri != null) {
				
				// Get domain
				String domain = (getServiceConfiguration() != null) ? getServiceConfiguration().customer : null;
				
				if (domain == null) {
					domain = "N/A";
				}
				
				// Create share intent
				String binded = (getServiceConfiguration() != null) ? getServiceConfiguration().username 
						: ViewMessageActivity.this.getString(AppResources.ResourceStrings.na);
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra(Intent.EXTRA_STREAM, imageUri)
					.putExtra(Intent.EXTRA_SUBJECT, String.format(
						ViewMessageActivity.this.getString(AppResources.ResourceStrings.share_image_subject)
						, ViewMessageActivity.this.getString(AppResources.ResourceStrings.app_name)) 
						+ " from " + binded
						+ "@" + domain)
					.putExtra(Intent.EXTRA_TEXT, String.format(
						ViewMessageActivity.this.getString(AppResources.ResourceStrings.share_image_msg)
						, ViewMessageActivity.this.getString(AppResources.ResourceStrings.app_name)))
					.setType("image/png");
		
				return shareIntent;
			}
		}

		return null;
	}

	/**
	 * Puts msg below the generic failure text, separated by a period and a blank line.
	 */
	public void showFailureToast(String msg) {
		showToast(this, getString(AppResources.ResourceStrings.msg_fail) + ".\n\n" + msg);
	}

	private boolean hasSender() {
		// A sender is known with a positive uid or a non-empty name; uid 0 with an empty name
		// counts as unknown.
		return (senderUid > 0 || (sender != null && sender.length() > 0));
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Debugger.w(TAG, "onCreateDialog: " + id);
		
		// A null result from DialogHelper falls back to the platform default for that id.
		Dialog result = DialogHelper.createDialog(this, id);
		return result == null ? super.onCreateDialog(id) : result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 11 comes from saveImageWithPermission and 12 from shareImageWithPermission. A grant
		// only sets the matching pending flag; the action itself runs from runPendingActions on
		// the next service connection.
		final boolean permissionGranted = PermissionChecker.allGranted(grantResults);
		Debugger.w(TAG, "onRequestPermissionsResult: " + requestCode + ", " + permissions.length + ", " + grantResults.length + ", " + permissionGranted);
		
		for (int i=0; i< grantResults.length; i++) {
			Debugger.w(TAG, "onRequestPermissionsResult: p: " + permissions[i] 
					+ ", " + ((grantResults.length > 0) ? grantResults[i] : "null"));
		}
		
		switch (requestCode) {
		case 11:		// for callback after permission dialog
			if (permissionGranted) {
				pendingSave = true;
			}
			break;
			
		case 12:		// for callback after permission dialog
			if (permissionGranted) {
				pendingShare = true;
			}
			break;			
		}
		
		// Permissions that may still be asked for
		String[] toAskPermissions = filterAskablePermissions(permissions, this);
		boolean alreadyAsked = (toAskPermissions == null || toAskPermissions.length <= 0);
		
		// Denied, but some permissions can still be asked for
		if (!permissionGranted && !alreadyAsked) {
			showPermissionDenied(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Without WRITE_EXTERNAL_STORAGE it requests it under code 11 and does nothing else now. With
	 * it, a null bitmap does nothing beyond getImageBitmap's own handling.
	 */
	private void saveImageWithPermission() {
		
		if(PermissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Bitmap bitmap = getImageBitmap();
			
			if (bitmap != null) {
				showToast(this, AppResources.ResourceStrings.save_image_progress);
				
				if (insertImageToMedia(bitmap) == null) {
					showToast(this, AppResources.ResourceStrings.save_image_failure);
				}
			}
		} else {
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					11, true);
		}
	}
	
	/**
	 * Same permission flow as saving, under code 12; when no share intent can be built, a failure
	 * toast is shown.
	 */
	private void shareImageWithPermission(){

		if (PermissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Bitmap bitmap = ViewMessageActivity.this.getImageBitmap();
			if (bitmap != null) {
				showToast(ViewMessageActivity.this, AppResources.ResourceStrings.share_image_progress);
				
				// create share intent
				Intent shareIntent = createShareIntent(bitmap);

				if (shareIntent != null) {
					startActivity(shareIntent);
				} else {
					showToast(ViewMessageActivity.this, AppResources.ResourceStrings.share_image_failure);
				}
			}
		} else {
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					12, true);
		}
	}

	/**
	 * Each flag is cleared before its action runs, so a later connection does not repeat it, and
	 * an action that requests permission again can set the flag anew.
	 */
	private void runPendingActions() {
		if(pendingSave)
		{
			pendingSave = false;
			saveImageWithPermission();
		}

		if(pendingShare)
		{
			pendingShare = false;
			shareImageWithPermission();
		}
	}
	
	final Runnable bindRunnable = new Runnable() {

		@Override
		public void run() {
			// The listener is set before bindService so registerPowerKeyReceiver is in place when
			// the connection is reported; BIND_AUTO_CREATE starts CoreService if it is not
			// running.
			connectedListener = new ServiceBoundActivity.ConnectedListener(){
				@Override
				public void onConnected(){
					registerPowerKeyReceiver();
				}
			};

			Debugger.i(TAG, "Bind to core service");
			Intent bindIntent = new Intent(ViewMessageActivity.this, CoreService.class);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	};
	
	@Override
	public MessageCacheManager getMessageStore()
	{
		// Null while unbound, so findMessage gets null before the first connection or after
		// unbinding.
		return (bound) ? service.getMessageStore() : null;
	}
	
	private Message findMessage(int messageId)
	{
		MessageCacheManager manager = getMessageStore();
		return (manager != null)?manager.getMessage(messageId):null;	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without changing any menu items.
		return true;
	}
}
