/*
 * Implements ServiceNotification by posting only the new-message notification; every other
 * callback has an empty body. setCoreService must run first. It stores the service, resolves the
 * UI activity class and creates the status, messages and missed-call channels, and messageNotify
 * then relies on these through the "channel.messages" id. messageNotify either posts or cancels
 * notification id 2. It builds the title, actions and expanded style with the IntentFactory and
 * style factory obtained from the ServiceNotificationReal passed to the constructor.
 */
package com.milalia.eptt.android.common.ui.led;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.milalia.eptt.android.common.ui.ServiceNotificationReal;
import com.milalia.eptt.android.common.ui.UiResources;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

public class LegacyServiceNotification implements ServiceNotification {

    private ServiceNotificationReal real;
    private CoreService coreService;
    private Class<?> activityClass;

    private NotificationChannel statusChannel;
    private NotificationChannel messagesChannel;
    private NotificationChannel callsChannel;

    public LegacyServiceNotification(ServiceNotificationReal real) {
        this.real = real;
    }

    @Override
    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;

        // Resolved once here; messageNotify uses this class as the target of the notification's
        // tap action.
        activityClass = coreService.getUiCallClass();

        // Before Android O createChannel returns null, so all three fields stay null. On O and
        // later an existing channel with the same id is reused rather than recreated.
        statusChannel = NotificationChannels.createChannel(coreService,
                "channel.status",
                coreService.getString(UiResources.StringRes.statusChannelName),
                coreService.getString(UiResources.StringRes.statusChannelDescription),
                NotificationManager.IMPORTANCE_LOW);

        messagesChannel = NotificationChannels.createChannel(coreService,
                "channel.messages",
                coreService.getString(UiResources.StringRes.newMessageChannelName),
                coreService.getString(UiResources.StringRes.newMessageChannelDescription),
                NotificationManager.IMPORTANCE_HIGH);

        callsChannel = NotificationChannels.createChannel(coreService,
                "channel.calls",
                coreService.getString(UiResources.StringRes.missedCallChannelName),
                coreService.getString(UiResources.StringRes.missedCallChannelDescription),
                NotificationManager.IMPORTANCE_HIGH);
    }

    @Override
    public void statusUpdate(Status status, int threadNum) {
    }

    @Override
    public void startPttCall(String adhoc, int threadNum, String sourceAlias) {
    }

    @Override
    public void updatePttCall(int threadNum, String sourceAlias) {
    }

    @Override
    public void endPttCall() {
    }

    @Override
    public void pttKeyPressed() {
    }

    @Override
    public void sessionUpdate(int newState) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void messageNotify(int numNew, int numUnopened, List<MessageMetaData> list, boolean updateOnly) {
        Configuration config = coreService.getConfiguration2();

        Debugger.i("26EN", "messageNotify new=" + numNew + ", unopened=" + numUnopened + ", force=" + updateOnly + ", SDK: " + Build.VERSION.SDK_INT);

        NotificationManager notificationManager = (NotificationManager) coreService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts when there are new messages, or on an update-only call while unopened messages
        // remain; otherwise the notification is cancelled. For example, numNew 0 and numUnopened 3
        // still post when updateOnly is true, but cancel when it is false.
        if (numNew != 0 || (updateOnly && numUnopened > 0)) {
            Intent intent2 = new Intent(coreService, activityClass);
            intent2.putExtra("com.milalia.eptt.android.ViewHandlerActivity.MESSAGES", true);
            // FLAG_CANCEL_CURRENT replaces any earlier tap intent with request code 2, and
            // FLAG_ONE_SHOT makes the new one usable once.
            PendingIntent viewMessages = PendingIntent.getActivity(coreService, 2, intent2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            // Caps the count later set on notification.number at 9999.
            int intUnopenCount = Math.min(numUnopened, 9999);
            // The title counts new messages when there are any, and unopened ones otherwise. The
            // plural string is used only for a count above 1, so 1 and 0 both take the singular.
            String str = numNew > 0 ? numNew + "  " + coreService.getString(numNew > 1 ? UiResources.StringRes.new_msgs : UiResources.StringRes.new_msg) : numUnopened + " " + coreService.getString(numUnopened > 1 ? UiResources.StringRes.new_msgs : UiResources.StringRes.new_msg);

            // On O and later the builder is bound to the "channel.messages" channel created in
            // setCoreService.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(coreService, "channel.messages") : new Notification.Builder(coreService);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory("msg").setVisibility(1);
            }
            int smallIcon = UiResources.DrawableRes.new_msg;
            // Actions are considered only for exactly one new message whose first list entry is
            // present.
            if (numNew == 1 && list != null && list.size() > 0 && list.get(0) != null) {
                MessageMetaData entry = list.get(0);
                MessageReceiver contactEntry = new MessageReceiver(entry.fromUid, entry.from);
                MessageReceiver groupEntry = new MessageReceiver(entry.gid, entry.group);
                int mid = entry.mid;
                MessageReceiver[] contactList = { contactEntry };
                boolean contactExist = coreService.contactExists(entry.fromUid, entry.from);
                boolean groupExist = coreService.groupExists(entry.gid, entry.group);
                Debugger.s("26EN", "messageNotify action: " + entry.from + ", " + entry.group + ", " + mid + " (" + contactExist + "," + groupExist + ")");

                // Both actions also need Lollipop or later, a known sender and a non-negative
                // message id, since viewMessageIntent returns null for a negative id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        entry.from != null &&
                        mid >= 0) {

                    // The PTT action appears only if the sender is a known contact or the
                    // message's group exists. Its icon is the group icon whenever the group
                    // exists. If both exist, startCallIntent receives both and targets the group.
                    if (contactExist || groupExist) {
                        builder.addAction(
                                groupExist ? UiResources.DrawableRes.notification_action_group : UiResources.DrawableRes.notification_action_contact,
                                coreService.getString(UiResources.StringRes.ptt),
                                real.getIntentFactory().startCallIntent((contactExist ? contactList : null), (groupExist ? groupEntry : null), 2, 104));
                    }
                    builder.addAction(
                            UiResources.DrawableRes.notification_action_msg,
                            coreService.getString(UiResources.StringRes.view),
                            real.getIntentFactory().viewMessageIntent(mid));
                }
            } else if (numNew > 1 && list != null && list.size() > 0 && list.get(0) != null) {
                smallIcon = UiResources.DrawableRes.new_msg;
            }
            Notification notification = builder.setContentTitle((CharSequence) str)
                    .setContentText(config != null ? (CharSequence) config.username : "")
                    .setSmallIcon(smallIcon)
                    .setStyle(real.getMsgNotifyStyleFactory().getNotifyStyle(numNew, numUnopened, list))
                    .setContentIntent(viewMessages)
                    .setPriority(2)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // Alert defaults are applied only for new messages and only while isBackgroundMessageNotified() is
            // false.
            if (!coreService.isBackgroundMessageNotified() && numNew > 0) {
                // A nonzero newMessageAlert setting limits the alert to vibration and lights.
                // Otherwise full defaults apply, made insistent when newMessageAlertTime is
                // negative; a null config counts as 1, so it is not insistent.
                if ((config != null ? config.newMessageAlert.use : 0) != 0) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                } else {
                    if ((config != null ? config.newMessageAlertTime.use : 1) < 0) {
                        Debugger.i("26EN", "make insistent");
                        notification.flags |= Notification.FLAG_INSISTENT;
                    }
                    notification.defaults |= Notification.DEFAULT_ALL;

                    // Stores isActive() && !notifyForAllNewMessages as the background-notified
                    // flag, and while that flag stays true later new messages get no alert
                    // defaults. When notifyForAllNewMessages is true, which is the default for a
                    // null config, the flag is set to false here.
                    boolean notifyForAllNewMessages = config != null ? config.notifyForAllNewMessages.use : true;
                    boolean inBackground = coreService.isActive();
                    boolean willAlert;
                    Debugger.i("26EN", "inBackground=" + inBackground + ", nfanm=" + notifyForAllNewMessages);
                    willAlert = inBackground && !notifyForAllNewMessages;
                    coreService.setBackgroundMessageNotified(willAlert);
                }
            }
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.number = intUnopenCount;
            notificationManager.notify(2, notification);
            // Wakes the screen after each post; the cancel branch does not.
            real.lightUpScreen();
        } else {
            notificationManager.cancel(2);
        }
    }

    @Override
    public void notifySpeakerMode() {
    }

    @Override
    public void notifyEarpieceMode() {
    }

    @Override
    public void softwareUpdateNotify(int numNew, boolean newNotification) {
    }

    @Override
    public void missedCallNotify(CallHistEntry call) {
    }
}
