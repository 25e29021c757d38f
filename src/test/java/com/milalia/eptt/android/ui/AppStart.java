package com.milalia.eptt.android.ui;

import com.milalia.eptt.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, "Start"): the stand-in server and the app as a user starts it, printing
 * what the screen shows at each step. With -Dcode=<activation code> (1001..1004 for alice..dave in
 * the stand-in server's data) it signs in and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            System.out.println("stand-in server: " + host.server.provisioningUrl());
            host.launch();
            host.waitForText(host.app.getString(R.string.activate), 20000);
            System.out.println("screen: " + AppHost.visibleTexts(host.activity));
            String code = System.getProperty("code");
            if (code != null) {
                host.signIn(code);
                host.waitFor(() -> AppHost.visibleTexts(host.activity).contains(host.app.getString(R.string.contacts_label)), 20000);
                host.waitFor(() -> false, 1000);
                System.out.println("screen: " + AppHost.visibleTexts(host.activity));
            }
        }
    }
}
