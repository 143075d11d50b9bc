/*
 * Decides on a received broadcast whether touch calibration must be launched, by reading the first
 * line of the driver's calibration parameter file. Only when that line equals the fixed default
 * string does it start TSCalibrator; a missing or unreadable file ends without launching, and any
 * other value counts as already calibrated.
 */
package com.belnozo.tscalibrator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Broadcast receiver that will start the activity when necessary during startup.
 */
public class StartupIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        File CalibFile=new File("/sys/module/tsc2013/parameters/calibration");
        String calibration;

        if (CalibFile.exists() && CalibFile.canRead()) {
            try (BufferedReader in = new BufferedReader(new FileReader(CalibFile))) {
                calibration = in.readLine();
                Log.d("Init.TSCalibrator", "Current calibration:  "+calibration);
                if(calibration.compareTo("1,0,0,0,1,0,1,0,0") != 0) {
                    Log.i("Init.TSCalibrator", "Touch screen driver is already calibrated. Exiting");
                    return;
                }

            } catch (IOException e) {
                // A read error is only logged, and execution then falls through to launching the
                // calibration activity.
                Log.e("Init.TSCalibrator", "Cannot read the calibration file");
            }
        } else {
            Log.e("Init.TSCalibrator", "Cannot find the calibration file");
            return;
        }

        Log.i("Init.TSCalibrator", "Missing Touch calibration: starting touchscreen calibration app!");
        final Intent mIntent = new Intent(context, TSCalibrator.class);
        // A receiver context has no activity task, so FLAG_ACTIVITY_NEW_TASK is required for
        // startActivity to succeed here.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }
}
