/*
 * Drives the service's user-visible notifications: the persistent status notification, missed-call
 * and software-update notifications, and PTT call feedback. setCoreService must run first, because
 * it stores the service and builds the intent and style factories plus the optional device helpers
 * (key feedback, LED, speaker toasts) that later calls use. Message notifications go to a
 * LegacyServiceNotification built with this object. On the device matched by isUr7Row, the call
 * methods replace the foreground notification during a call, and the isInCall flag keeps
 * statusUpdate from overwriting it until endPttCall.
 */
package com.milalia.eptt.android.common.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.led.IntentFactory;
import com.milalia.eptt.android.common.ui.led.KeyFeedbackNotifier;
import com.milalia.eptt.android.common.ui.led.LegacyServiceNotification;
import com.milalia.eptt.android.common.ui.led.MessageNotifyStyleFactory;
import com.milalia.eptt.android.common.ui.led.NotificationLed;
import com.milalia.eptt.android.common.ui.led.SpeakerModeNotifier;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.List;

/**
 * The real implementation of ServiceNotification as per the requirements of
 * this application.
 * 
 */
public class ServiceNotificationReal implements ServiceNotification {

	/**
	 * Ten seconds, the timeout passed to the wake lock in lightUpScreen so the lock releases
	 * itself.
	 */
	private static final int NOTIFY_WAKE_LOCK_DURATION = 10 * 1000;

	private static final String TAG = "SNR";
	/**
	 * Prefix of the store link; the package name is appended to open this app's listing.
	 */
	public  static final String ANDROID_MARKET_URL_BASE = "market://details?id=";

	private CoreService service;

	/**
	 * Last icon, message and duty mode shown; each is -1 until the first statusUpdate and is read
	 * only for its change log.
	 */
	private int notificationIcon    = -1;
	private int notificationMessage = -1;
	private int notificationDutyMode = -1;

	private MessageNotifyStyleFactory msgNotifyStyleFactory;
	private IntentFactory intentFactory;

	private Class<?> uiCallClass;

	private ServiceNotification notification;

	private KeyFeedbackNotifier keyFeedbackNotifier;
	private NotificationLed notificationLed;
	private SpeakerModeNotifier speakerModeNotifier;

	/**
	 * Set by startPttCall and cleared by endPttCall, only on the isUr7Row device; while it is
	 * true, statusUpdate leaves the call notification in place.
	 */
	private boolean isInCall;

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void setCoreService(CoreService srv) {
		this.service = srv;
		// uiCallClass is the activity that every notification tap here opens.
		uiCallClass = service.getUiCallClass();
		msgNotifyStyleFactory = new MessageNotifyStyleFactory(service);
		intentFactory = new IntentFactory(service);

		Debugger.i(TAG, "setCoreService: " + Build.VERSION.SDK_INT);

		// Message notifications are delegated to this legacy object, which must also get the
		// service before messageNotify runs.
		notification = new LegacyServiceNotification(ServiceNotificationReal.this);
		notification.setCoreService(service);

		// Each helper stays null on devices that fail its check, and every later use tests for
		// null, except statusUpdate, which relies on the same isAlpsN50OrN58A check for
		// notificationLed.
		if (DeviceChecks.isGalmerioE4710() && !DeviceChecks.isGalmerioE4610()) {
			keyFeedbackNotifier = new KeyFeedbackNotifier(srv);
		}

		if (DeviceChecks.isAlpsN50OrN58A()) {
			notificationLed = new NotificationLed(srv);
		}

		if (DeviceChecks.supportsSpeakerMode()) {
			speakerModeNotifier = new SpeakerModeNotifier(srv);
		}
	}

	@Override
	public void statusUpdate(Status status, int dutyMode) {
		final Configuration config = service.getConfiguration2();

		// Defaults to the normal icon and text; only ERROR and DND replace them.
		int ico = ThemeResolver.resolveSecondary(UiResources.drawable.status_normal);
		int msg = UiResources.string.normal;

		if (status == Status.ERROR) {
			Debugger.i(TAG, "set error status icon");
			status = Status.ERROR;
			ico = UiResources.drawable.status_error;
			msg = UiResources.string.offline;
		} else if (status == Status.DND) {
			status = Status.DND;
			Debugger.i(TAG, "set dnd status icon");
			ico = UiResources.drawable.status_dnd;
			msg = UiResources.string.dnd;
		}

		String msgTxt = service.getString(msg);
		// Duty mode 0 appends the off-duty label, so a configured user unit7 in ERROR with duty
		// mode 0 reads 'unit7 - <offline> (<offduty>)'; without a configuration the name prefix is
		// left out.
		if (dutyMode == 0) {
			msgTxt += " (" + service.getString(UiResources.string.offduty) + ")";
		}
		final String fullMsg = (config != null ? config.username + " - " : "") + msgTxt;
		Debugger.i(TAG, "NotificationChange: icon " + notificationIcon + "->" + ico
				+ ", message " + notificationMessage + "->" + msg + ", dutyMode "
				+ notificationDutyMode + "->" + dutyMode + ", " + fullMsg);

		notificationIcon = ico;
		notificationMessage = msg;
		notificationDutyMode = dutyMode;

		final String appname = service.getString(UiResources.string.app_name);
		String titleExtension = appname;
		// Only the isGalmerioE4710 device adds the status text after the app name, and the title
		// is shown only on Marshmallow or earlier.
		if (DeviceChecks.isGalmerioE4710()) {
			titleExtension += " - " + service.getString(msg);
		}

		if (DeviceChecks.isAlpsN50OrN58A()) {
			notificationLed.onServiceStatus(status);
		}

		// While in a call the call notification is kept in the foreground
		if (!DeviceChecks.isUr7Row() || !isInCall) {
			Intent ni = new Intent(service, uiCallClass);
			// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0, so repeated updates
			// keep one intent that opens the call UI.
			PendingIntent pIntent = PendingIntent.getActivity(service, 0, ni,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notif = null;
			final Notification.Builder unb = newBuilder("channel.status").setSmallIcon(ico) //$NON-NLS-1$
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pIntent);
			// Up to Marshmallow the title is the app name and the text is the full status; later
			// versions show the full status alone, as the title.
			if (DeviceChecks.isAndroidMarshmallowOrEarlier()) {
				unb.setContentTitle((CharSequence) titleExtension);
				unb.setContentText((CharSequence) fullMsg);
			} else {
				unb.setContentTitle((CharSequence) fullMsg);
			}
			notif = unb.build();

			service.showForegroundNotification(notif);
		}

		if (keyFeedbackNotifier != null) {
			keyFeedbackNotifier.updateStatusIcon(1, ico);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void messageNotify(final int pc, final int uc, final List<MessageMetaData> msgs, final boolean beep) {
		// The delegate always gets the counts first; the ticker below is only for devices with key
		// feedback.
		notification.messageNotify(pc, uc, msgs, beep);

		if (keyFeedbackNotifier != null) {
			// pc takes precedence over uc, and the noun is plural above one: pc 3 gives '3' plus
			// the new-messages text, while pc 0 and uc 1 give the singular text.
			if (pc > 0) {
					String msg = new StringBuilder().append(pc).append("  ").append(//$NON-NLS-1$
							service.getString((pc > 1) ? UiResources.string.new_msgs : UiResources.string.new_msg)).toString();
					keyFeedbackNotifier.showTicker(msg);

			} else if (uc > 0) {

				String msg = new StringBuilder().append(uc).append(" ").append(//$NON-NLS-1$
						service.getString((uc > 1) ? UiResources.string.new_msgs : UiResources.string.new_msg)).toString();
				keyFeedbackNotifier.showTicker(msg);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void missedCallNotify(CallHistEntry che) {
		final Configuration config = service.getConfiguration2();

		// Without a configuration, every missed call is notified.
		boolean nfamc = true;
		if (config != null) {
			nfamc = config.notifyForAllMissedCalls.use;
		}
		// The value comes from service.isActive() and feeds both the suppression test and the flag
		// stored afterwards.
		boolean isInBackground = service.isActive();

		Debugger.i(TAG, "missedCallNotify mo=" + che.mobileOriginated
				+ ", missed=" + che.missed + ", inBg=" + isInBackground
				+ ", nfamc=" + nfamc + ", bgCallNot=" + service.isBackgroundCallNotified());

		// Only incoming missed calls that have both an originator and a participant list are
		// notified.
		if (!che.mobileOriginated && che.missed) {
			if (che.participants != null && che.originator != null) {
				// Example: with nfamc false and isActive() true, the first missed call posts and
				// sets the background flag, so later ones are skipped until the flag is cleared.
				// If nfamc is true or the service is not active, each call posts and the flag
				// stays false.
				if (!isInBackground || nfamc || !service.isBackgroundCallNotified()) {
					ListHelper.EntryInfo fromObj = ListHelper.parseName(che.originator.username, 0);

					Debugger.s(TAG, "missedCallNotify, from: " + che.originator.username);

					String tmp = new StringBuilder().append(
							service.getString(UiResources.string.missed)).append(" ").append(
							service.getString(UiResources.string.app_name)).append(" ").append(
							service.getString(UiResources.string.call)).toString();
					String contentTitle = tmp;

					// Call type 0 takes the name from the history entry; other types use the
					// originator username parsed by ListHelper.
					String from = che.callType == 0 ? DisplayNames.getCallHistoryName(che) : fromObj.name;
					tmp = new StringBuilder().append(service.getString(UiResources.string.missed_call_from)).append(" ").append(from).toString();
					String contentText = tmp;

					Notification.Builder unb = newBuilder("channel.calls");
					NotificationManager nm =
							(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

					Intent ci = new Intent(service, uiCallClass);
					ci.putExtra("com.milalia.eptt.android.ViewHandlerActivity.RECENTS", true);

					// FLAG_CANCEL_CURRENT with FLAG_ONE_SHOT gives a fresh intent each time, which
					// opens the recents view and works once.
					PendingIntent cpi = PendingIntent.getActivity(service, 0, ci,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

					boolean msgActionEnabled = config != null ? config.featureKeys[7] : false;
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

						unb.setCategory("call")//$NON-NLS-1$
								.setVisibility(1);
					}

					// The call-back and message actions need at least two participants, because
					// the recipient list leaves out the local user.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
							&& che.participants != null && che.participants.size() > 1
							&& che.participants.get(0) != null && che.participants.get(1) != null) {
						String username = null;
						if (config != null) {
							username = config.username;
						}
						int userId = -1;

						if (config != null) {
							userId = config.userId;
						}

						// Everyone in the call except the local user
						MessageReceiver[] msgRecepients = new MessageReceiver[che.participants.size() - 1];
						int index = 0;
						for (int i = 0; i < che.participants.size(); i++) {
							if (!ListHelper.isSameUser(che.participants.get(i), userId,	username)) {
								msgRecepients[index] = new MessageReceiver(
										che.participants.get(i).userId, che.participants.get(i).username);
								index++;
							}
						}

						unb.addAction(UiResources.drawable.notification_action_contact,
								service.getString(UiResources.string.ptt),
								intentFactory.startCallIntent(msgRecepients, null, 5, 201));

						if (msgActionEnabled) {
							unb.addAction(UiResources.drawable.notification_action_msg,
									service.getString(UiResources.string.message),
									intentFactory.sendMessageIntent(msgRecepients, null, null, null, 5,
                                                    200));
						}
					}

					Notification n = unb.setContentTitle((CharSequence) contentTitle).setContentText((CharSequence) contentText)
									.setSmallIcon(UiResources.drawable.missed_call)
									.setPriority(2)
									.setWhen(System.currentTimeMillis()).setContentIntent(cpi).build();

					n.defaults |= 0xFFFFFFFF;
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					// The fixed id 5 makes each new missed call replace the previous missed-call
					// notification.
					nm.notify(5, n);
					service.setBackgroundCallNotified(isInBackground && !nfamc);
				}
			}
		}
	}

	@Override
	public void softwareUpdateNotify(int softwareVersion, boolean forced) {
		Debugger.i(TAG, "softwareUpdateNotify, version=" +//$NON-NLS-1$
				softwareVersion + ", fatal: " + forced + ", package: " + service.getPackageName());//$NON-NLS-1$//$NON-NLS-2$
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 3 means a repeated update notice replaces the earlier one; forced appears
		// only in the log.
		int id = 3;

		String tmp = String.format(service.getString(ThemeResolver.resolvePrimary(UiResources.string.sw_update_notify)),
				service.getString(ThemeResolver.resolvePrimary(UiResources.string.app_name)));
		CharSequence contentTitle = tmp;
		int ico = ThemeResolver.resolveSecondary(UiResources.drawable.software_update);
		int flags = 0xFFFFFFFF;
		String url = ANDROID_MARKET_URL_BASE + service.getPackageName();
		// ACTION_VIEW on the market URI lets the system pick a store app to open this package's
		// page.
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PendingIntent pIntent = PendingIntent.getActivity(service, 0, in, 0);
		final Notification notification = newBuilder("channel.status").setContentTitle(contentTitle)
				.setContentText(service.getText(UiResources.string.sofwate_update_notify))
				.setSmallIcon(ico).setWhen(System.currentTimeMillis()).setContentIntent(pIntent).build();

		notification.defaults |= flags;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(id, notification);

	}

    @Override
	public void pttKeyPressed() {
        // The LED reacts to the PTT key only on the device where it was created.
        if (notificationLed != null) {
			notificationLed.onPttKeyPressed();
		}
    }

	/**
	 * Call this for example when doing notification service to lightup
	 * display. It will release after ten seconds.
	 */
	public void lightUpScreen() {
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		boolean maybeActive = pm.isScreenOn();
		Debugger.i(TAG, "lightUpScreen: " + maybeActive);
		// The lock is taken only when the screen is off. Acquiring it with a timeout releases it
		// after NOTIFY_WAKE_LOCK_DURATION, and ON_AFTER_RELEASE keeps the screen on a little
		// longer after that.
		if (pm != null && !maybeActive){
			PowerManager.WakeLock lock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "EpttNotificationLock");
			lock.acquire(NOTIFY_WAKE_LOCK_DURATION);
		}
	}

	public void setLights(final int color, final int onMs, final int offMs) {
		DeviceChecks.isSonim();
	}

    public MessageNotifyStyleFactory getMsgNotifyStyleFactory() {
        return msgNotifyStyleFactory;
    }

    public IntentFactory getIntentFactory() {
        return intentFactory;
    }
    
	@Override
	public void startPttCall(String msgText, int sessionState, String callInitiator) {
		if (keyFeedbackNotifier != null) {
			keyFeedbackNotifier.startPttCall(msgText, sessionState, callInitiator);
		}

		// On the isUr7Row device the call text becomes the foreground notification, and isInCall
		// stops statusUpdate from replacing it.
		if (DeviceChecks.isUr7Row()) {
			isInCall = true;
			Debugger.i(TAG, "PTT call initiated by " + callInitiator);

			int ico = ThemeResolver.resolveSecondary(UiResources.drawable.status_normal);

			Debugger.i(TAG, msgText);

			final Notification.Builder unb = newBuilder("channel.calls");
			Intent ni = new Intent(service, uiCallClass);
			PendingIntent pIntent = PendingIntent.getActivity(service, 0, ni,
					PendingIntent.FLAG_UPDATE_CURRENT);

			final Notification notif = unb.setContentTitle((CharSequence)msgText).setSmallIcon(ico)
					.setWhen(System.currentTimeMillis()).setContentIntent(pIntent).build();
			service.showForegroundNotification(notif);
		}
	}

	@Override
	public void updatePttCall(int sessionState, String updateTxt) {
		if (keyFeedbackNotifier != null) {
			keyFeedbackNotifier.updatePttCall(sessionState, updateTxt);
		}

		if (notificationLed != null) {
			notificationLed.onCallState(sessionState);
		}

		if (DeviceChecks.isUr7Row()) {
			Debugger.i(TAG, "Update PTT call");

			int ico = ThemeResolver.resolveSecondary(UiResources.drawable.status_normal);

			String msg;

			// State 2 shows transmitting; state 3 shows the talker name with the talking text, or
			// receiving when no name is given; every other state shows idle.
			switch(sessionState) {
				case 2:
					msg = service.getText(UiResources.string.transmitting).toString();
					break;
				case 3:
					if (updateTxt != null) {
						msg = updateTxt + " " + service.getText(UiResources.string.talking).toString();
					} else {
						msg = service.getText(UiResources.string.receiving).toString();
					}
					break;
				default:

					msg = service.getText(UiResources.string.call_idle).toString();
					break;
			}

			Debugger.i(TAG, msg);

			final Notification.Builder unb = newBuilder("channel.calls");
			Intent ni = new Intent(service, uiCallClass);
			PendingIntent pIntent = PendingIntent.getActivity(service, 0, ni,
					PendingIntent.FLAG_UPDATE_CURRENT);

			final Notification notif = unb.setContentTitle((CharSequence)msg).setSmallIcon(ico)
					.setWhen(System.currentTimeMillis()).setContentIntent(pIntent).build();
			service.showForegroundNotification(notif);
		}
	}

    @Override
    public void endPttCall() {
		if (keyFeedbackNotifier != null) {
			keyFeedbackNotifier.endPttCall();
		}

		if (notificationLed != null) {
			notificationLed.onSessionIdle();
		}

		if (DeviceChecks.isUr7Row()) {
			// Clearing the flag lets the next statusUpdate restore the status notification over
			// the call-ended text.
			isInCall = false;

			int ico = ThemeResolver.resolveSecondary(UiResources.drawable.status_normal);

			final String msg = service.getText(UiResources.string.call_ended).toString();
			Debugger.i(TAG, msg);

			final Notification.Builder unb = newBuilder("channel.calls");
			Intent ni = new Intent(service, uiCallClass);
			PendingIntent pIntent = PendingIntent.getActivity(service, 0, ni,
					PendingIntent.FLAG_UPDATE_CURRENT);

			final Notification notif = unb.setContentTitle((CharSequence)msg).setSmallIcon(ico)
					.setWhen(System.currentTimeMillis()).setContentIntent(pIntent).build();
			service.showForegroundNotification(notif);
		}
    }

	@Override
	public void sessionUpdate(int state) {
		if (notificationLed != null) {
			notificationLed.onSessionState(state);
		}
    }
	
	@Override
	public void notifySpeakerMode() {
		// Speaker and earpiece toasts appear only where DeviceChecks.supportsSpeakerMode held at
		// setup; elsewhere these calls do nothing.
		if (speakerModeNotifier != null) {
			speakerModeNotifier.showSpeakerToast();
		}
    }
	
	@Override
	public void notifyEarpieceMode() {
		if (speakerModeNotifier != null) {
			speakerModeNotifier.showEarpieceToast();
		}
    }
	

	/** A builder on the given channel: channels exist from API 26, and before that a builder takes none. */
	private Notification.Builder newBuilder(String channelId) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(service, channelId) : new Notification.Builder(service);
	}
}
