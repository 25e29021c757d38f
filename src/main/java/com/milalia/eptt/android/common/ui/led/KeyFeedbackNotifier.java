/*
 * Drives a secondary front display through SubLcdManagerProxy: a status icon in its annunciator
 * tray, a ticker for new messages, and a call screen for push-to-talk calls. The PTT methods share
 * pttTitle. startPttCall wakes the display and sets the title, updatePttCall redraws the call
 * layout as the call state changes, and endPttCall releases the wake and shows a call-ended screen
 * for five seconds. updatePttCall and endPttCall read pttTitle, so they need a prior startPttCall
 * to show any title.
 */
package com.milalia.eptt.android.common.ui.led;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.galmerio.sublcd.SubLcdCallback;
import com.galmerio.sublcd.SubLcdManagerProxy;

import com.milalia.eptt.android.common.ui.UiResources;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

public class KeyFeedbackNotifier {

    private SubLcdManagerProxy subLcdManager;
    /**
     * An empty callback that is registered with the proxy in the constructor and handles no
     * events.
     */
    private final Callback callback = new Callback();
    private Context context;
    private String pttTitle;

    public KeyFeedbackNotifier(Context context) {
        this.context = context;
        this.subLcdManager = new SubLcdManagerProxy(context);
        subLcdManager.registerCallback(callback);
    }

    /**
     * status is compared against drawable resource ids, not state codes. status_dnd maps to the
     * DND icon, status_error to the error icon, and any other value to the normal icon.
     */
    public void updateStatusIcon(int maxStatus, int status) {
        int iconRes = UiResources.DrawableRes.kfs_status_normal;

        if (status == UiResources.DrawableRes.status_dnd) {
            iconRes = UiResources.DrawableRes.kfs_status_dnd;
        }
        else {
            if (status == UiResources.DrawableRes.status_error) {
                iconRes = UiResources.DrawableRes.kfs_status_error;
            }
        }

        Debugger.i("KFS", "update status icon: " + iconRes);

        Notification notification = new Notification();
        notification.icon = iconRes;
        notification.when = System.currentTimeMillis();
        subLcdManager.notifyIconToAnnunciatorTray(3, notification);

        // don't put up a ticker for this

    }

    public void showTicker(CharSequence title) {
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.icon = UiResources.DrawableRes.kfs_new_msg;
        notification.tickerText = title;
        subLcdManager.showNotification(2, notification, 1);
    }

    public void startPttCall(String adhoc, int threadNum, String sourceAlias) {
        Debugger.i("KFS", "Start PTT call: " + adhoc);
        subLcdManager.wakeUpSecDisplay(true);
        // The literal "Adhoc" selects the localized ad hoc call title; any other value is treated
        // as a group name and humanized for display.
        if ("Adhoc".equals(adhoc)) {
            pttTitle = context.getResources().getString(UiResources.StringRes.adhoc_call);
        } else {
            pttTitle = ListHelper.getHumanizedGroupName(adhoc);
        }
        updatePttCall(threadNum, sourceAlias);
    }

    public void updatePttCall(int threadNum, String sourceAlias) {
        Debugger.i("KFS", "Update PTT call");
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), UiResources.LayoutRes.galmerio_front_screen_call);

        // threadNum 2 shows the title as transmitting. 3 shows the talker's alias as "talking"
        // when it is known, and otherwise the title as "receiving". Any other value shows the
        // title as idle.
        switch (threadNum) {
            case 2:
                remoteView.setTextViewText(UiResources.IdRes.fs_title, pttTitle);
                remoteView.setTextViewText(UiResources.IdRes.fs_talker,
                        context.getText(UiResources.StringRes.transmitting));
                break;
            case 3:
                if (sourceAlias != null) {
                    remoteView.setTextViewText(UiResources.IdRes.fs_title, sourceAlias);
                    remoteView.setTextViewText(UiResources.IdRes.fs_talker,
                            context.getText(UiResources.StringRes.talking));
                } else {
                    remoteView.setTextViewText(UiResources.IdRes.fs_title, pttTitle);
                    remoteView.setTextViewText(UiResources.IdRes.fs_talker,
                            context.getText(UiResources.StringRes.receiving));
                }
                break;
            default:
                remoteView.setTextViewText(UiResources.IdRes.fs_title, pttTitle);
                remoteView.setTextViewText(UiResources.IdRes.fs_talker,
                        context.getText(UiResources.StringRes.call_idle));
                break;
        }

        notification.contentView = remoteView;
        subLcdManager.showNotification(6, notification, 3);
        // don't put up a ticker for this
    }

    public void endPttCall() {
        Debugger.i("KFS", "End PTT call");
        // Releases the display wake set by startPttCall before the final screen is drawn.
        subLcdManager.wakeUpSecDisplay(false);
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), UiResources.LayoutRes.galmerio_front_screen_call);

        remoteView.setTextViewText(UiResources.IdRes.fs_title, pttTitle);
        remoteView.setTextViewText(UiResources.IdRes.fs_talker,
                context.getText(UiResources.StringRes.call_ended));

        notification.contentView = remoteView;
        // shown for 5 seconds
        subLcdManager.showNotificationTimed(6, notification, 5000L, 3);
        // don't put up a ticker for this
    }

    private final class Callback implements SubLcdCallback {

    }
}
