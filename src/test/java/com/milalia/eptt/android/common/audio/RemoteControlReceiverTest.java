/*
 * Drives headset media-button broadcasts through the receiver into the handler, which records each
 * press as P and each release as R in one shared builder. The key helper broadcasts a key-up and
 * idles the main looper, so each key is handled before the next is sent. The test changes the
 * handler's headset type between keys and checks the whole sequence at the end.
 */
package com.milalia.eptt.android.common.audio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {

    private final StringBuilder calls = new StringBuilder();

    @Test
    public void mediaButtonBroadcastsBecomePressAndRelease() {
        HeadsetButtonHandler handler = new HeadsetButtonHandler();
        handler.setListener(new HeadsetButtonHandler.ButtonListener() {
            public void onPress() {
                calls.append('P');
            }

            public void onRelease() {
                calls.append('R');
            }
        });
        // The handler is installed through a static setter on the receiver class, so the
        // broadcasts sent below reach this handler without holding any receiver instance.
        RemoteControlReceiver.setHandler(handler);

        key(KeyEvent.KEYCODE_HEADSETHOOK);          // type 5 (the default) ignores keys
        handler.setHeadsetType(0);                  // plain headset: each key-up toggles
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        handler.setHeadsetType(2);                  // PLAY presses, STOP releases, repeats ignored
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        // Trace: the hook key under type 5 adds nothing; under type 0 the two key-ups give P then
        // R; under type 2 the first PLAY gives P, the repeated PLAY adds nothing and STOP gives R.
        assertEquals("PRPR", calls.toString());
    }

    private void key(int code) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper, so idling it here runs the receiver
        // now and keeps the recorded order the same as the key order.
        ShadowLooper.idleMainLooper();
    }
}
