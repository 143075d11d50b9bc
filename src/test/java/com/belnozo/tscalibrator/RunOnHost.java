/*
 * Starts the app in its host, Robolectric, doing only what Android and the board would: the board's
 * 800 by 480 touch controller, the stand-in calibration script, BOOT_COMPLETED to the application,
 * then touches until TSCalibrator finishes. Not a test, it asserts nothing; the README runs it.
 */
package com.belnozo.tscalibrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunOnHost {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		TSCalibratorTest.addController(800, 480);
		TSCalibratorTest.script("/bin/sh", "stubs/run_calibration.sh");
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null) {
			System.out.println("RunOnHost: nothing was started");
			return;
		}
		TSCalibrator activity = Robolectric.buildActivity(TSCalibrator.class, started).setup().get();
		System.out.println("RunOnHost: screen shows: " + TSCalibratorTest.screen(activity));
		for (int tap = 1; tap <= 10 && !activity.isFinishing(); tap++) {
			String screen = TSCalibratorTest.tap(activity);
			System.out.println("RunOnHost: tap " + tap + (activity.isFinishing() ? ", finished" : ", screen shows: " + screen));
		}
	}
}
