package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import ru.zenmevan.vk.devices.protangiocode.ACTest;

/**
 * The demo device on the app's own screens: connect it (job 5) and run one test with it (job 6).
 * The host also does for RunTestService what Android does for a started service and Robolectric
 * leaves undone.
 */
final class DemoHost {

	static ServiceController<RunTestService> Service;
	private static int StartId;

	/**
	 * Android's part for the app's service: one the app starts is created and handed its start
	 * command (the IntentService runs it on its own thread); one the app stops, or that stops
	 * itself, is destroyed.
	 */
	static void ServeServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent stopped = app.getNextStoppedService();
		if (Service != null && (stopped != null || shadowOf(Service.get()).isStoppedBySelf())) {
			Service.destroy();
			Service = null;
		}
		Intent started = app.getNextStartedService();
		if (started != null && RunTestService.class.getName().equals(started.getComponent().getClassName())) {
			if (Service == null)
				Service = Robolectric.buildService(RunTestService.class, started).create();
			Service.withIntent(started).startCommand(0, ++StartId);
		}
	}

	/** AppHost.PumpUntil with the services served. */
	static boolean Serve(BooleanSupplier done, long timeoutMs) {
		return AppHost.PumpUntil(() -> {
			ServeServices();
			return done.getAsBoolean();
		}, timeoutMs);
	}

	/** Drawer Devices, Demo, OK: returns once the demo device has booted and the home screen is back. */
	static void Connect(MainActivity act) {
		Drawer(act, R.id.IDC_DEVICES);
		AwaitFragment(act, FrgDevices.class);
		Click(act, R.id.IDC_DEMO);
		Await("demo device listed", () -> ((RadioGroup)Screen(act).findViewById(R.id.IDG_DEVICES)).getChildCount() == 1);
		Click(act, R.id.BTN_OK);
		assertTrue("demo device booted", Serve(() -> Booted(act), 20000));
	}

	/** Taps a button of the instruction page on screen; returns that page. */
	static FrgInstrTab Page(MainActivity act, int id) {
		FrgInstructions instr = (FrgInstructions)act.CurFragment;
		FrgInstrTab page = (FrgInstrTab)instr.PAdapter.instantiateItem(instr.Pager, instr.Pager.getCurrentItem());
		page.getView().findViewById(id).performClick();
		AppHost.Pump(100);
		return page;
	}

	/** From the instructions on to FrgTest, which the test then runs on (demo speed 5x). */
	static FrgTest AwaitTest(MainActivity act) {
		AwaitFragment(act, FrgTest.class);
		// R.menu.test_options: item i sets speed ACTest.TabAccel[i].
		MenuItem fast = act.OptionsMenu.getItem(2);
		assertEquals(act.getString(R.string.MSG_ACCEL, 5), fast.getTitle().toString());
		act.onOptionsItemSelected(fast);
		AppHost.Pump(100);
		assertEquals(5, ACTest.TabAccel[ACTest.SimulationAccel.get()]);
		return (FrgTest)act.CurFragment;
	}

	/** Runs the test on screen to its end: the result is saved and the list reloaded. */
	static void Finish(MainActivity act) {
		int before = MainActivity.CurUser.TestResults.size();
		assertTrue("test complete", Serve(() -> RunTestService.State.LastTestState.TestStatus == 2
			&& Service == null && MainActivity.CurUser.TestResults.size() == before + 1, 30000));
		AppHost.Pump(200);
	}

	/**
	 * A connected demo device and one test with it, from the home screen: New test, Skip on the
	 * instructions, the test to its end. Returns the saved result; FrgTest stays on screen (its
	 * BTN_TERMINATE opens the result, Back goes home).
	 */
	static TestResult RunTest(MainActivity act) {
		if (!MainActivity.DeviceOnline())
			Connect(act);
		Click(act, R.id.IDC_NEW_TEST);
		if (!MainActivity.SkipInstructions.get()) {
			AwaitFragment(act, FrgInstructions.class);
			Page(act, R.id.BTN_SKIP);
		}
		AwaitTest(act);
		Finish(act);
		return MainActivity.CurUser.FindTestResult(FrgTest.TResult.CreationDate);
	}

	/** Ends what a test left running: the service, the device, the activity. */
	static void Close() {
		if (Service != null)
			Service.destroy();
		Service = null;
		MainActivity.DisconnectDevice();
		MainActivity.TestPending = MainActivity.TestInProgress = false;
		Steps.Close();
	}

	static String Text(MainActivity act, int id) {
		return ((TextView)Screen(act).findViewById(id)).getText().toString();
	}
}
