/*
 * Starts CoreService after the device finishes booting, but only when power-on start is enabled.
 * Power-on start counts as enabled when the private config.json file parses into a Configuration,
 * or when the device checks report a power-on start device. Every other action leaves the service
 * untouched.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.RealConfigurationParser;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BootReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = (intent != null) ? intent.getAction() : null;

        Log.i("ESCHAT", "BootReceiver: onReceive, action=" + intent.getAction());

        // power on start is enabled when a configuration file exists or the device enables it
        Configuration config = readConfiguration(context);
        // The configuration's content is not inspected here; any successful parse enables the
        // start.
        boolean powerOnStartEnabled = config != null || DeviceChecks.isPowerOnStartDevice();

        if (!powerOnStartEnabled) {
            Log.i("ESCHAT", "Power on start disabled");
        } else if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("ESCHAT", "Power on start enabled" + ": " + Build.VERSION.SDK_INT);
            Intent i = new Intent(context, CoreService.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            // API 26 and later require startForegroundService for a start made from a broadcast;
            // earlier releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }

        }
    }

    /**
     * Reads config.json from the app's private files directory and parses it. Any exception,
     * including a missing file, is logged and yields null, so the caller falls back to the device
     * check alone.
     */
    private Configuration readConfiguration(Context context) {
        Configuration result = null;
        try {
            RealConfigurationParser configParser = new RealConfigurationParser(new RealJsonParser.ErrorListener());
            InputStream iStream = context.openFileInput("config.json");
            if (iStream != null) {
                InputStreamReader streamReader = new InputStreamReader(iStream);
                BufferedReader reader = new BufferedReader(streamReader);

                StringBuilder buf = new StringBuilder();
                String line;
                // Lines are concatenated without separators, which leaves the JSON valid as long
                // as no string value spans a line break.
                while((line = reader.readLine()) != null) {
                    buf.append(line);
                }

                iStream.close();

                String jsonConfig = buf.toString();
                result = configParser.parseConfigurationFile(jsonConfig);
            }
        } catch (Exception e) {
            Log.e("ESCHAT", "error reading config file", e);
        }
        return result;
    }

}
