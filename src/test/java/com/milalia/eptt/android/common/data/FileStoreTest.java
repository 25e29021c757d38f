/*
 * Checks the file store's asynchronous callback contract: each store, load or failure reports
 * through the callback, which pushes results onto a blocking queue. next() waits up to five
 * seconds for each result, so a missing callback returns null and fails the following assertion
 * instead of hanging the test.
 */
package com.milalia.eptt.android.common.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.internal.StorageApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    private Object next() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void storedFilesLoadBackAndMissingOnesReportAnOpenError() throws Exception {
        FileStore store = new FileStore(RuntimeEnvironment.getApplication());
        store.setCallback(new StorageApi.StorageCallback() {
            public void onStoreComplete() { results.add("stored"); }
            // errId is boxed when queued, so the later assertEquals compares it with Integer 2.
            public void onError(int errId, String errMsg) { results.add(errId); }
            public void onLoadComplete(byte[] data) { results.add(data); }
        });
        assertTrue(store.storeFile("contacts.txt", new byte[] {1, 2, 3}));
        assertEquals("stored", next());
        store.loadFile("contacts.txt");
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) next());

        store.storeFile("members-1", new byte[] {4});
        assertEquals("stored", next());
        // The prefix delete removes members-1, so the load that follows reports error id 2 instead
        // of data.
        store.deleteFilesWithPrefix("members-");
        store.loadFile("members-1");
        assertEquals(2, next());
    }
}
