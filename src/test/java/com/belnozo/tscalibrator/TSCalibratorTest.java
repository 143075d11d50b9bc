/*
 * Runs the calibrator activity under Robolectric against a fake touch controller, with the
 * calibration command pointed at a host program, and drives it with taps. The static helpers must
 * run before the activity is created. addController registers the touchscreen with the
 * InputManager shadow. script overwrites the start of TSCalibrator.CMDARRAY. tap sends one touch
 * and reads back what screen reports. The tests check Android log messages by tag to see which
 * crosses were drawn and what the script printed.
 */
package com.belnozo.tscalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TSCalibratorTest {
	/** Adds the board's touch controller with the given axis ranges. */
	static void addController(int width, int height) {
		// The tests expect the calibrator to take the screen size from these axis ranges: with 800
		// by 480 they expect crosses 50 in from each corner (750 = 800 - 50, 430 = 480 - 50) and a
		// centre at 400,240.
		InputDevice dev = new InputDevice.Builder().setId(7).setName("tsc2013-input")
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, width, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN, 0, height, 0, 0, 0)
				.build();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(dev);
	}

	/** Points the calibration command at a program of this machine; the resolution follows. */
	static void script(String program, String argument) {
		// Only the first two entries are replaced; any later entries of the array keep their
		// values.
		TSCalibrator.CMDARRAY[0] = program;
		TSCalibrator.CMDARRAY[1] = argument;
	}

	/** The text of the layout shown, or "cross" while a calibration point is drawn. */
	static String screen(Activity activity) {
		// The first child of the content frame is the layout set last; anything that is not a
		// TextView is taken to be the cross drawing.
		View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "cross";
	}

	static String tap(Activity activity) {
		// Every tap is a lone ACTION_UP at the same point, so the tests step through every cross
		// without aiming at it.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		return screen(activity);
	}

	private static List<String> logs(String tag) {
		// Keeps only the message text, in logged order.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void bootWithoutCalibrationFileStartsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With no controller and no script set up, the boot broadcast only logs and starts no
		// activity.
		assertTrue(logs("Init.TSCalibrator").contains("Cannot find the calibration file"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fullRunShowsFiveCrossesThenExits() {
		addController(800, 480);
		script("/bin/sh", "stubs/run_calibration.sh");
		TSCalibrator activity = Robolectric.setupActivity(TSCalibrator.class);
		assertTrue(screen(activity).contains("start"));
		for (int i = 0; i < 5; i++) {
			assertEquals("cross", tap(activity));
		}
		// distinct drops repeated log lines, so each point is counted once, in first-logged order.
		assertEquals(List.of("View Cross at X=50 Y=50", "View Cross at X=750 Y=50", "View Cross at X=750 Y=430",
				"View Cross at X=50 Y=430", "View Cross at X=400 Y=240"),
				logs("TSCalibrator").stream().filter(m -> m.startsWith("View Cross")).distinct().collect(Collectors.toList()));
		assertTrue(tap(activity).contains("done"));
		assertEquals(List.of("Calibrating for a 800x480 screen"), logs("TSCalibrator_run_calibration.sh"));
		tap(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedScriptShowsRetryThenStartsAgain() {
		addController(800, 480);
		// /bin/false exits with a non-zero status, which the calibrator is expected to report as a
		// failure.
		script("/bin/false", "");
		TSCalibrator activity = Robolectric.setupActivity(TSCalibrator.class);
		for (int i = 0; i < 5; i++) {
			tap(activity);
		}
		assertTrue(tap(activity).contains("failed"));
		// After a failure, one tap restarts at the first cross.
		assertEquals("cross", tap(activity));
		assertTrue(logs("TSCalibrator").contains("View Cross at X=50 Y=50"));
	}

	@Test
	public void withoutControllerFinishes() {
		assertTrue(Robolectric.setupActivity(TSCalibrator.class).isFinishing());
	}

	@Test
	public void pauseKillsScriptAndResumeShowsEntry() throws Exception {
		addController(800, 480);
		script("/bin/sleep", "60");
		ActivityController<TSCalibrator> controller = Robolectric.buildActivity(TSCalibrator.class).setup();
		tap(controller.get());
		// get() throws if no child process ends in "sleep", so the test fails when the command was
		// never started.
		ProcessHandle sleep = ProcessHandle.current().children()
				.filter(p -> p.info().command().orElse("").endsWith("sleep")).findFirst().get();
		controller.pause();
		// Fails with a TimeoutException if pausing did not end the process within five seconds.
		sleep.onExit().get(5, TimeUnit.SECONDS);
		controller.resume();
		assertTrue(screen(controller.get()).contains("start"));
	}
}
