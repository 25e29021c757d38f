package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.ui.AppHost;
import com.milalia.eptt.core.main.TestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23 from the app's start: a configuration with the automatic call test on (feature key 6) and a default callee. */
@RunWith(RobolectricTestRunner.class)
public class AutoCallTestAgainstServerTest {
    @Test
    public void theAppCallsItsDefaultGroupByItselfAndTalksAgainAndAgain() throws Exception {
        try (AppHost host = new AppHost("\"contacts\": [102, 103, 104]",
                "\"contacts\": [102, 103, 104], \"featureKeys\": [6], \"defaultCallee\": 201")) {
            TestClient bob = host.client("1002");
            host.signedIn("1001");
            // nobody touches the app: alice (101) holds Dispatch's floor, lets it go, holds it again
            assertTrue(host.waitFor(() -> host.server.media.talker(201) == 101, 40000));
            host.await(bob, "playBlob");
            assertTrue(host.waitFor(() -> host.server.media.talker(201) == -1, 15000));
            assertTrue(host.waitFor(() -> host.server.media.talker(201) == 101, 15000));
        }
    }
}
