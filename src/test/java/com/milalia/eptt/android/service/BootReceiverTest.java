/*
 * Checks that the boot receiver starts CoreService only once a configuration file is stored. A
 * first boot broadcast with no config.json starts nothing. After a default Configuration is
 * written there as JSON, a second boot broadcast starts the service.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.RealConfigurationParser;
import com.milalia.eptt.jcommon.RealJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStreamWriter;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceOnlyOnceAConfigurationIsStored() throws Exception {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService returns null when no service start was recorded.
        assertNull(shadowOf(app).getNextStartedService());

        // Mode 0 is Context.MODE_PRIVATE, which writes into the app's own files directory.
        OutputStreamWriter writer = new OutputStreamWriter(app.openFileOutput("config.json", 0));
        writer.write(new RealConfigurationParser(new RealJsonParser.ErrorListener()).asJsonString(new Configuration()));
        // Closing flushes the writer, so the whole JSON is in the file before the second boot.
        writer.close();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
