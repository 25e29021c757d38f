/*
 * Drives each vendor's hardware button receiver the way the service does. The test sets the
 * device's manufacturer and model, checks that the receiver matches, registers it with its own
 * filter, sends it the vendor's broadcasts and compares the listener callbacks, recorded as string
 * tokens in events. Receivers loaded earlier in a test stay registered, so each expected list also
 * proves that no other loaded receiver reacted to the same broadcast. device must run before load,
 * because load asserts the manufacturer match.
 */
package com.milalia.eptt.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.galmerio.mdm.IMdmPolicyManager;
import com.galmerio.mdm.MdmPolicyService;
import com.milalia.eptt.android.common.bittium.BittiumButtonReceiver;
import com.milalia.eptt.android.common.bluebird.BluebirdButtonReceiver;
import com.milalia.eptt.android.common.bullit.BullitButtonReceiver;
import com.milalia.eptt.android.common.bullit.CatButtonReceiver;
import com.milalia.eptt.android.common.device.GenericPttButtonReceiver;
import com.milalia.eptt.android.common.galmerio.GalmerioDeviceAdminButtonReceiver;
import com.milalia.eptt.android.common.ruggear.RuggearSosReceiver;
import com.milalia.eptt.android.common.sonim.SonimButtonReceiver;
import com.milalia.eptt.android.common.talkpod.TalkpodButtonReceiver;
import com.milalia.eptt.android.zebra.ZebraButtonReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor button receivers as the service loads them: matched by manufacturer, registered with
 * their own filter, then fed the vendor's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the ordered log of callback tokens shared by all receivers in a test; only
     * pressAndRelease and one explicit call clear it.
     */
    private final List<String> events = new ArrayList<>();

    private final Recorder recorder = new Recorder();

    /**
     * One object implements all four listener interfaces, so every kind of event lands in the same
     * ordered list.
     */
    private class Recorder implements GenericPttButton.PttListener, GenericPttButton.EmergencyListener,
            GenericPttButton.EmergencyActionListener, GenericPttButton.OtherEventListener {
        public void buttonPress() { events.add("press"); }
        public void buttonRelease() { events.add("release"); }
        public void emergencyButtonPress() { events.add("sos"); }
        public void emergencyButtonRelease() { events.add("sos-end"); }
        public void emergencyActionFired() { events.add("sos-action"); }
        /**
         * The event code is appended to the token, for example otherEventFired(4) becomes
         * "other4".
         */
        public void otherEventFired(int event) { events.add("other" + event); }
    }

    private void device(String manufacturer, String model) {
        // Robolectric's Build shadow changes what the receivers see as the current device for the
        // rest of the test.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
    }

    /** What the service does with a receiver named in genericButtonReceiver meta-data. */
    private void load(AbstractPttButtonReceiver rec) {
        assertTrue(rec.getClass().getSimpleName(), rec.isManufacturerMatch());
        register(rec, rec.getIntentFilter());
        rec.registerPttListener(recorder);
        rec.registerEmergencyListener(recorder);
        rec.registerEmergencyActionListener(recorder);
        rec.registerOtherEventListener(recorder);
    }

    private void register(BroadcastReceiver rec, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts sent from outside the app reach a dynamically
        // registered receiver.
        context.registerReceiver(rec, filter, Context.RECEIVER_EXPORTED);
    }

    private void send(Intent intent) {
        context.sendOrderedBroadcast(intent, null);
        // Broadcast delivery is queued on the main looper; idling it runs the receivers before the
        // caller asserts on events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent key(String action, int keyAction) {
        // This carries the key state as a KeyEvent extra with key code 0, for receivers that read
        // the press state from the event's action.
        return new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, 0));
    }

    private static Intent code(String action, int keycode) {
        // This carries a raw integer under "keycode", for receivers that tell press from release
        // by that number.
        return new Intent(action).putExtra("keycode", keycode);
    }

    private static Intent headset(String event, int state) {
        // This builds a vendor-specific headset event whose argument array is the event name
        // followed by its state.
        return new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {event, state});
    }

    private void pressAndRelease(Intent down, Intent up) {
        events.clear();
        send(down);
        send(up);
        // The down action labels the assertion, so a failure names the vendor whose broadcast
        // misbehaved.
        assertEquals(down.getAction(), List.of("press", "release"), events);
    }

    @Test
    public void eachVendorsPttBroadcastPressesAndReleases() {
        // This load runs before any device call, so the generic receiver is matched against the
        // default Build values.
        load(new GenericPttButtonReceiver());
        pressAndRelease(new Intent("android.intent.action.PTT.down"), new Intent("android.intent.action.PTT.up"));

        device("sonimtech", "XP8800");
        load(new SonimButtonReceiver());
        pressAndRelease(new Intent("com.sonim.intent.action.PTT_KEY_DOWN"), new Intent("com.sonim.intent.action.PTT_KEY_UP"));

        device("Bittium", "Tough Mobile");
        load(new BittiumButtonReceiver());
        pressAndRelease(new Intent("com.elektrobit.pttbutton.PTTBUTTON_DOWN"), new Intent("com.elektrobit.pttbutton.PTTBUTTON_UP"));

        device("bluebird", "RP350");
        load(new BluebirdButtonReceiver());
        pressAndRelease(new Intent("com.bluebird.android.barcodeservice.KEY_PTT_PRESS"),
                new Intent("com.bluebird.android.barcodeservice.KEY_PTT_RELEASE"));

        device("BullittGroupLimited", "S61");
        load(new CatButtonReceiver());
        pressAndRelease(new Intent("com.android.ptt.down"), new Intent("com.android.ptt.up"));
    }

    @Test
    public void vendorsWithKeyEventsAndCodesPressAndRelease() {
        device("BullittGroupLimited", "S41");
        load(new BullitButtonReceiver());
        // These broadcasts carry no extras, so this receiver decides press or release from the
        // action alone.
        pressAndRelease(new Intent("com.zello.ptt.down"), new Intent("com.zello.ptt.up"));

        device("Zebra Technologies", "TC51");
        load(new ZebraButtonReceiver());
        pressAndRelease(key("com.symbol.button.L2", KeyEvent.ACTION_DOWN), key("com.symbol.button.L2", KeyEvent.ACTION_UP));

        device("alps", "N50");
        load(new TalkpodButtonReceiver());
        pressAndRelease(code("android.intent.action.PTT", 1), code("android.intent.action.PTT", 3));

        device("ruggear", "RG310");
        load(new RuggearSosReceiver());
        // A TALK headset event with state 1 presses and with state 0 releases.
        pressAndRelease(headset("TALK", 1), headset("TALK", 0));
    }

    @Test
    public void sosKeysReachTheEmergencyListeners() {
        device("sonimtech", "XP8800");
        load(new SonimButtonReceiver());
        send(new Intent("com.sonim.intent.action.SOS_KEY_DOWN"));
        send(new Intent("com.sonim.intent.action.SOS_KEY_UP"));

        device("ruggear", "RG720");
        load(new RuggearSosReceiver());
        send(new Intent("android.intent.action.SOS_ACTION"));
        send(headset("SOS", 1));

        device("alps", "N58A");
        load(new TalkpodButtonReceiver());
        // button 2: a short press is an other-event, holding it is the emergency key
        send(code("android.intent.action.button2Key", 1));
        send(code("android.intent.action.button2Key", 2));
        send(code("android.intent.action.button2Key", 3));
        // events is never cleared in this test, so the one assertion checks, in order, everything
        // the three devices' receivers reported. The last three tokens come from the three
        // button-2 codes.
        assertEquals(List.of("sos", "sos-end", "sos-action", "sos", "other4", "sos", "sos-end"), events);
    }

    @Test
    public void longPressesAreNotPresses() {
        device("Bittium", "Tough Mobile");
        load(new BittiumButtonReceiver());
        send(new Intent("com.elektrobit.pttbutton.PTTBUTTON_LONG_PRESS"));
        device("alps", "N50");
        load(new TalkpodButtonReceiver());
        send(code("android.intent.action.PTT", 2));
        // Neither long-press broadcast may reach the PTT listener as a press.
        assertEquals(List.of(), events);
        // the Talkpod multi-function key reports its hold as its own event
        send(code("android.intent.action.button1Key", 1));
        send(code("android.intent.action.button1Key", 2));
        send(code("android.intent.action.button1Key", 3));
        // The expected tokens do not follow the order of the codes sent, so the receiver reorders
        // or renames them rather than passing the codes straight through.
        assertEquals(List.of("other1", "other3", "other2"), events);
    }

    @Test
    public void receiversMatchOnlyTheirManufacturers() {
        device("Zebra Technologies", "TC51");
        // The generic receiver matches on a device it has no vendor tie to.
        assertTrue(new ZebraButtonReceiver().isManufacturerMatch());
        assertTrue(new GenericPttButtonReceiver().isManufacturerMatch());
        assertFalse(new SonimButtonReceiver().isManufacturerMatch());
        assertFalse(new RuggearSosReceiver().isManufacturerMatch());
        device("bluebird", "EF500");
        // A matching manufacturer alone is not enough: this model of the same maker does not
        // match.
        assertFalse(new BluebirdButtonReceiver().isManufacturerMatch());
        device("alps", "N58A");
        assertTrue(new TalkpodButtonReceiver().isManufacturerMatch());
        device("alps", "TELO_TE580");
        // The same manufacturer with another model fails, so the match also looks at the model.
        assertFalse(new TalkpodButtonReceiver().isManufacturerMatch());
        device("RG720", "RG720");
        // This matches on a manufacturer string that is only the model code.
        assertTrue(new RuggearSosReceiver().isManufacturerMatch());
    }

    @Test
    public void galmerioKeyPressesAfterAssigningThePttAppThroughThePolicyService() {
        // the E4710 raises its receiver above the manifest's one, which starts the app when no service runs
        device("galmerio", "GALMERIO-E4710");
        // A test policy service is registered under the binder name "mdm_policy", where the
        // receiver's lookup finds it instead of a device service.
        MdmPolicyService policy = new MdmPolicyService();
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, policy);
        GalmerioDeviceAdminButtonReceiver rec = new GalmerioDeviceAdminButtonReceiver();
        assertTrue(rec.isManufacturerMatch());
        // The context is given before the filter is built and the receiver registered.
        rec.setContext(context);
        register(rec, rec.getIntentFilter());
        rec.registerPttListener(recorder);
        rec.registerOtherEventListener(recorder);

        String ownAction = context.getPackageName() + ".intent.action.PTT_BUTTON";
        // By this point the receiver has told the policy service to route the PTT key to this app
        // under the package's own action name.
        assertEquals(context.getPackageName(), policy.getAssignedPttPackageName(null, 0));
        assertEquals(ownAction, policy.getAssignedPttIntentName(null, 0));

        // Key events arrive on the action that was assigned, not on a fixed vendor action.
        pressAndRelease(key(ownAction, KeyEvent.ACTION_DOWN), key(ownAction, KeyEvent.ACTION_UP));
        events.clear();
        send(key("com.galmerio.android.intent.action.PHONE_CALL_LIST_KEY", KeyEvent.ACTION_DOWN));
        // The key code 0 from key() is passed on as the other-event code.
        assertEquals(List.of("other0"), events);
    }
}
