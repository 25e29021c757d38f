/*
 * Builds the intents that notifications use to open the app's UI activity, the class returned by
 * CoreService.getUiCallClass() at construction, to view a message, send one or start a PTT call.
 * Each intent carries an action string plus extras, and the two recipient-based builders encode
 * the target in a "type" extra: 1 for a group, 0 for a contact list. The PendingIntent builders
 * return null when there is no usable target, so callers must handle a missing action.
 */
package com.milalia.eptt.android.common.ui.led;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Arrays;

public class IntentFactory {
    private CoreService coreService;
    private Class<?> activityClass;

    public IntentFactory(CoreService coreService) {
        this.coreService = coreService;
        activityClass = coreService.getUiCallClass();
    }

    /**
     * Returns null for a negative message id. The fixed request code 101 with FLAG_CANCEL_CURRENT
     * means each call cancels the previous view-message PendingIntent, so only the most recent one
     * stays usable. FLAG_ONE_SHOT lets it fire only once.
     */
    public PendingIntent viewMessageIntent(int mid) {
        Debugger.i("EIF", "getNotifyActionViewMessage: " + mid);
        PendingIntent viewMessage = null;
        if (mid >= 0) {
            Intent intent = new Intent(coreService, activityClass);
            intent.setAction("com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG");
            intent.putExtra("com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG", true);
            intent.putExtra("mid", mid);
            viewMessage = PendingIntent.getActivity(coreService, 101, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return viewMessage;
    }

    public PendingIntent sendMessageIntent(MessageReceiver[] contactList, MessageReceiver group, String textString, Uri imageUri, int requestCode, int pendingIntentRequestCode) {
        PendingIntent sendMessage = null;
        if ((contactList != null && contactList.length > 0) || group != null) {
            Intent intent = new Intent(coreService, activityClass);
            intent.setAction("com.milalia.eptt.android.ViewHandlerActivity.SEND_MSG");
            // When both a group and contacts are given, the group wins and the contacts are
            // dropped.
            if (group != null) {
                intent.putExtra("type", 1);
                intent.putExtra("group", group);
            } else {
                intent.putExtra("type", 0);
                // The array is copied into an ArrayList so the list goes into the intent through
                // the Serializable overload of putExtra.
                intent.putExtra("contacts", new ArrayList(Arrays.asList(contactList)));
            }
            if (textString != null) {
                intent.putExtra(Intent.EXTRA_TEXT, textString);
            }
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            // requestCode travels as an extra for the activity to read. pendingIntentRequestCode
            // separately keys the PendingIntent, so callers using different values keep distinct
            // live intents despite FLAG_CANCEL_CURRENT.
            intent.putExtra("requestCode", requestCode);
            sendMessage = PendingIntent.getActivity(coreService, pendingIntentRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return sendMessage;
    }

    public PendingIntent startCallIntent(MessageReceiver[] contactList, MessageReceiver group, int requestCode, int pendingIntentRequestCode) {
        PendingIntent startCall = null;
        // Unlike sendMessageIntent, the contact path also needs a non-null first element; a group
        // alone is enough.
        if ((contactList != null && contactList.length > 0 && contactList[0] != null) || group != null) {
            Intent intent = new Intent(coreService, activityClass);
            intent.setAction("com.milalia.eptt.android.ViewHandlerActivity.START_CALL");
            intent.putExtra("com.milalia.eptt.android.ViewHandlerActivity.START_CALL", true);
            if (group != null) {
                intent.putExtra("type", 1);
                intent.putExtra("group", group);
            } else {
                intent.putExtra("type", 0);
                intent.putExtra("contacts", new ArrayList(Arrays.asList(contactList)));
            }
            intent.putExtra("requestCode", requestCode);
            startCall = PendingIntent.getActivity(coreService, pendingIntentRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return startCall;
    }

    public Intent sendMessageBundleIntent(Bundle bundle) {
        Intent intent = new Intent(coreService, activityClass);
        intent.setAction("com.milalia.eptt.android.ViewHandlerActivity.SEND_MSG");
        // The new-task flag lets this plain Intent be started from a non-activity context such as
        // the service. A null bundle simply leaves the extra out.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        return intent;
    }
}
