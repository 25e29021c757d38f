package com.milalia.eptt.android.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Lists the message receivers passed in the "contacts" extra.
 *  The clicked entry is returned as the activity result.
 * */
public class RecipientSelectionActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /** Sorts the passed receivers by user name and shows them in the list. */
    public void onCreate(Bundle savedState) {
        // Assumes the intent has extras. A missing "contacts" entry leaves the list empty.
        super.onCreate(savedState);
        ScreenConfig.isSplitAllowed(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        @SuppressWarnings("unchecked")
        ArrayList<MessageReceiver> tempIn = (ArrayList<MessageReceiver>) extras.getSerializable("contacts");

        //sort the contact choices (if any), ignoring case.
        if (tempIn!=null && tempIn.size() > 0) {
            // Sorts the list taken from the intent in place. That same list becomes receivers
            // below.
            Collections.sort(tempIn, receiverComparator);
        }

        // receivers is null on a new instance, so the passed list is adopted as is. An existing
        // list gets the new entries appended.
        if (receivers != null) {
            if (tempIn != null && !receivers.addAll(tempIn)) {
                Debugger.w(TAG, "onCreate: Fail CONTACT_CHOICES_EXTRA");
            }
        } else {
            if (tempIn != null) {
                receivers = tempIn;
            }
        }

        // now hook up the receivers to an adapter for the picker list.
        final int size = receivers==null? 0 : receivers.size();
        // The click listener is attached only when there are entries, so onItemClick never runs on
        // an empty list.
        if (receivers != null && size  > 0) {

            ListView lv = getListView();
            lv.setOnItemClickListener(this);
            // The adapter array is filled in the same order as receivers. This lets onItemClick
            // index receivers by the clicked position.
            MessageReceiver[] choices = new MessageReceiver[size];
            receivers.toArray(choices);
            ReceiverListAdapter adapter = new ReceiverListAdapter(this, choices);
            lv.setAdapter(adapter);
        }

        // Registered at most once per instance. onDestroy unregisters it and clears the field.
        if (DeviceChecks.isGalmerioE4710() && powerKeyReceiver == null) {
            registerPowerKeyReceiver();
        }
    }

    public void onDestroy() {
        if (powerKeyReceiver != null) {
            unregisterReceiver(powerKeyReceiver);
            powerKeyReceiver = null;
        }
        super.onDestroy();
    }

    /** Handle the click event. Returns the clicked receiver in the result Intent. */
    public void onItemClick(AdapterView<?> list, View pushedView, int position, long id) {

        Intent resultIntent = new Intent();
        MessageReceiver mr = (MessageReceiver) (receivers.get(position));
        resultIntent.putExtra("selection", mr);

        // define this selection type
        final int selectionType = 0;
        resultIntent.putExtra("type", selectionType);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /** Compares receivers by user name, case-insensitive. */
    private static final ReceiverNameComparator receiverComparator = new ReceiverNameComparator();
    private static final class ReceiverNameComparator implements Comparator<Object> {
        public int compare(Object mr1, Object mr2) {
            return compareReceivers((MessageReceiver) mr1, (MessageReceiver) mr2);
        }
        /**
         * If either side is null or has no name, the result is 1 when only r1 is complete, -1
         * when only r2 is complete, and 0 when neither is. For example, ("bob", null) gives 1 and
         * (null, "amy") gives -1, so incomplete
         * entries sort first.
         */
        public int compareReceivers(MessageReceiver r1, MessageReceiver r2) {
            boolean valid = (r1 != null) && (r1.username != null)
                    &(r2 != null) && (r2.username != null);
            return valid?  r1.username.compareToIgnoreCase(r2.username) : (null!=r1 && null!=r1.username) ? 1
                    : (null!=r2 && null!=r2.username) ? -1 : 0;
        }
    }

    private PowerKeyReceiver powerKeyReceiver = null;

    private ArrayList<MessageReceiver> receivers;

    private static final String TAG = "RSA";

    private void registerPowerKeyReceiver() {
        powerKeyReceiver = new PowerKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galmerio.android.intent.action.POWER_END_SHORT_PRESS");
        registerReceiver(powerKeyReceiver, filter);
    }

    /** Closes the activity on a short press of the power/end key. */
    protected class PowerKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Debugger.i("KEKER", "action= " + action);
            // The filter registers only this action. Any matching broadcast closes the picker
            // without a result.
            if (action.equals("com.galmerio.android.intent.action.POWER_END_SHORT_PRESS")) {
                finish();
            }

        }
	}
}
