/*
 * Drives the app's demo device through its own screens under Robolectric: connecting and booting
 * it, running a test to a saved result, and cancelling a test. Two smaller checks cover the demo
 * protocol refusing a reply whose length word exceeds its input buffer, and an RTSTestState taking
 * a message again after Reset. Every test runs in one process over one database, so Fresh clears
 * the users and first-run step before each test, End restores the theme and lets DemoHost.Close
 * stop the service and device, and Results rows are counted against a baseline rather than as
 * absolute numbers.
 */
package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.demo.ExchangerDemo;
import ru.zenmevan.vk.devices.protangiocode.ProtACDemo;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.FrgAbout;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;
import ru.zenmevan.vk.vectors.PByteArray;

/** Jobs 5 and 6 with the app's demo device: connect it, run a test with it. */
public class DemoDeviceTest extends AppTest {

	/** The class's tests share one process: each starts as a first start, with no user in memory. */
	@Before
	public void Fresh() {
		AngioCodeApplication.Users.clear();
		MainActivity.CurUser = null;
		MainActivity.FirstRunStep.set(0);
	}

	@After
	public void End() {
		// CancelledTestSavesNothingAndStopsTheDevice switches the theme to 0; setting it back to 1
		// keeps the next test in the shared process from starting dark.
		PToolbarActivity.AppTheme.set(1);
		DemoHost.Close();
	}

	@Test
	public void ConnectsAndBootsTheDemoDevice() {
		MainActivity act = FirstUser("Demo", "Tester");
		DemoHost.Connect(act);
		// DevInterfaceType 2 is what a connected demo device leaves behind.
		assertEquals(2, MainActivity.DevInterfaceType.get());

		// Booted: its signature is the one of assets/HardSoft/ac-301.bin, its firmware that file's 3.01.
		ProtAngioscan prot = MainActivity.ProtAS;
		assertTrue(MainActivity.Device.IsDemo && prot.BootComplete && prot.SignatureMatch);
		assertEquals(3, prot.ApkTargetVersionHigh);
		assertEquals(1, prot.ApkTargetVersionLow);
		assertEquals(prot.ApkTargetVersionHigh, prot.DeviceTargetVersionHigh);
		assertEquals(prot.ApkTargetVersionLow, prot.DeviceTargetVersionLow);
		assertEquals("Demo: AngioCode-301D", act.TBar.getSubtitle().toString());

		Drawer(act, R.id.IDC_ABOUT);
		AwaitFragment(act, FrgAbout.class);
		List<String> about = AppHost.ScreenTexts(act);
		assertTrue(about.toString(), about.contains("AngioCode-301D") && about.contains("AS01D-BT-000001")
			&& about.contains("1.00, 02.04.2019") && about.contains(prot.TargetVersionString)
			&& prot.TargetVersionString.startsWith("3.01, "));
	}

	@Test
	public void DemoTestSavesTheResultOnScreen() {
		MainActivity act = FirstUser("Demo", "Tester");
		// The baseline is taken before connecting, so rows left by earlier tests in the shared
		// database do not affect the later rows + 1 check.
		int rows = Rows();
		DemoHost.Connect(act);

		// The instructions: Next, Back, Skip.
		Click(act, R.id.IDC_NEW_TEST);
		AwaitFragment(act, FrgInstructions.class);
		FrgInstructions instr = (FrgInstructions)act.CurFragment;
		// Page returns the page that was tapped: Next on item 0 (FrgSitting) moves the pager to 1,
		// then Back on item 1 (FrgHands) moves it to 0 again.
		assertTrue(DemoHost.Page(act, R.id.BTN_TB_MIDDLE) instanceof FrgSitting);
		assertEquals(1, instr.Pager.getCurrentItem());
		assertTrue(DemoHost.Page(act, R.id.BTN_TB_RIGHT) instanceof FrgHands);
		assertEquals(0, instr.Pager.getCurrentItem());
		DemoHost.Page(act, R.id.BTN_SKIP);

		FrgTest test = DemoHost.AwaitTest(act);
		// TestStatus 1 together with at least one drawn wave marks a running test; Finish then
		// waits for status 2.
		assertTrue("running", DemoHost.Serve(() -> RunTestService.State.LastTestState.TestStatus == 1
			&& !test.WaveArea.WaveImages.isEmpty(), 10000));
		assertEquals(act.getString(R.string.MSG_TERMINATE_TEST), DemoHost.Text(act, R.id.BTN_TERMINATE));
		DemoHost.Finish(act);

		// Progress, perfusion level, quality, waves, stress, the result table.
		assertEquals("100%", DemoHost.Text(act, R.id.IDC_PERCENT));
		assertEquals(100, test.MainGauge.getProgress());
		assertTrue(test.LevelGauge.getProgress() > 0 && DemoHost.Text(act, R.id.IDC_PI_PERCENT).endsWith("%"));
		assertTrue(test.QualityGauge.getProgress() > 0 && !DemoHost.Text(act, R.id.IDC_LEVEL_PERCENT).isEmpty());
		assertTrue(test.StressArea.StressImage.Size > 0);
		assertEquals(act.getString(R.string.MSG_VIEW_RESULTS), DemoHost.Text(act, R.id.BTN_TERMINATE));
		List<String> shown = Table(test.ResultTable.TResult);

		// One Results row, holding what the table showed; the list was reloaded from it.
		assertEquals(rows + 1, Rows());
		// FirstUser gives a user with no results, so the single finished test leaves exactly one
		// entry.
		assertEquals(1, MainActivity.CurUser.TestResults.size());
		TestResult saved = MainActivity.CurUser.TestResults.get(0);
		// FrgTest.TResult holds the test just run, so matching its CreationDate shows the saved
		// row is that test.
		assertEquals(FrgTest.TResult.CreationDate, saved.CreationDate);
		assertEquals(shown, Table(saved));

		// After the test the button opens the result; back home, the list has its row.
		Click(act, R.id.BTN_TERMINATE);
		AwaitFragment(act, FrgResults.class);
		assertEquals(saved.CreationDate, ((FrgResults)act.CurFragment).TestId);
		act.onBackPressed();
		Await("home", () -> act.CurFragment == null);
		assertEquals(1, act.ResultListAdapter.getItemCount());
		assertEquals(View.GONE, act.findViewById(R.id.IDC_NO_RESULTS).getVisibility());
	}

	@Test
	public void CancelledTestSavesNothingAndStopsTheDevice() {
		MainActivity act = FirstUser("Demo", "Tester");
		int rows = Rows();
		// In the dark theme the instructions have four pages, and Next shows each of them.
		PToolbarActivity.AppTheme.set(0);
		AppSettings.Save();
		act = AppHost.Restart();
		// The activity is rebuilt from the saved settings, and the wait makes sure the night theme
		// is in effect before the instructions are opened.
		Await("dark theme", MainUti::IsAppNightTheme);
		DemoHost.Connect(act);
		Click(act, R.id.IDC_NEW_TEST);
		AwaitFragment(act, FrgInstructions.class);
		List<String> pages = new ArrayList<>();
		// No Skip is tapped here, so the test screen awaited below is reached through the fourth
		// Next, tapped on the last page.
		for (int i = 0; i < 4; i++)
			pages.add(DemoHost.Page(act, R.id.BTN_TB_MIDDLE).getClass().getSimpleName());
		assertEquals("[FrgSitting, FrgHands, FrgConditionsACS, FrgConditionsSBS]", pages.toString());

		// act was reassigned by the restart, so it is not effectively final; the lambdas below
		// need this copy.
		MainActivity a = act;
		FrgTest test = DemoHost.AwaitTest(a);
		Protocol.VirtObjItem command = Protocol.FindVirtObjItem(0x60012);
		assertTrue("running", DemoHost.Serve(() -> RunTestService.State.LastTestState.WaveCount > 0, 10000));
		// The item looked up by this id reads 1 while the test runs and 0 after Terminate, which
		// is how the stop is seen reaching the device.
		assertEquals(1, command.IntValue);
		Click(a, R.id.BTN_TERMINATE);
		// Service becomes null once ServeServices destroys the stopped RunTestService, and
		// CurFragment becomes null once the home screen is back.
		assertTrue("stopped", DemoHost.Serve(() -> DemoHost.Service == null && a.CurFragment == null, 10000));

		assertNull(RunTestService.RTS);
		assertEquals(0, command.IntValue);
		assertTrue(MainActivity.DeviceOnline());
		assertEquals(rows, Rows());
		assertTrue(MainActivity.CurUser.TestResults.isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.IDC_NO_RESULTS).getVisibility());
		assertFalse(test.isAdded());
	}

	/** The demo device, with the length word of its replies overwritten once Corrupt is set. */
	static class LongWordDemo extends ProtACDemo {
		volatile boolean Corrupt;

		@Override
		public synchronized boolean DispatchCommand(PByteArray Frame) {
			// The reply is built by the demo first; only then is the word at offset 0 replaced by
			// 0x10000, the 65536 that the refusal message names.
			boolean Result = super.DispatchCommand(Frame);
			if (Corrupt)
				InBuffer.Out(0, 0x10000);
			return Result;
		}
	}

	@Test
	public void ReplyWithWrongLengthIsRefused() {
		MainActivity act = AppHost.Start();
		LongWordDemo prot = new LongWordDemo();
		AngioCodeDevice dev = new AngioCodeDevice(new DeviceInfo("Demo", "AngioCode-301D", null, 637999463),
			new ExchangerDemo(prot), act);
		try {
			// The first GetStatus runs before Corrupt is set, so it succeeds and shows an
			// 8192-byte input buffer; the second, corrupted reply must then fail.
			assertTrue(prot.SetExchange() && prot.GetStatus());
			assertEquals(8192, prot.InBufferSize);
			prot.Corrupt = true;
			assertFalse(prot.GetStatus());
			assertTrue(prot.WasError);
			assertTrue(prot.LastErrorString.toString(),
				prot.LastErrorString.toString().contains("Target reply length (65536) > input buffer size (8192)"));
		} finally {
			// Closing in finally keeps the device from staying open into later tests when an
			// assertion fails.
			dev.Close();
		}
	}

	@Test
	public void ResetStateTakesItsLastMessageAgain() {
		RTSTestState state = new RTSTestState();
		int color = ru.zenmevan.vk.mainuti.GUI.GetDefaultTextColor();
		state.SetInfoText(false, color, false, R.string.MSG_TEST_COMPLETE);
		// The same message is set on both sides of Reset; the assert checks that after Reset it is
		// taken as InfoText again.
		state.Reset();
		state.SetInfoText(false, color, false, R.string.MSG_TEST_COMPLETE);
		assertEquals(MainUti.Rstring(R.string.MSG_TEST_COMPLETE), state.InfoText);
	}

	/** The Results rows in the app's database (the class's tests share it: one data folder a process). */
	private static int Rows() {
		return AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Results");
	}

	/** The result table's rows as FrgTest's table draws them: title and printed value. */
	private static List<String> Table(TestResult r) {
		List<String> rows = new ArrayList<>();
		// FrgTest's table and a saved TestResult both go through this, so the two lists of title
		// and printed value can be compared directly.
		for (int i = 0; i < r.GetResultItemCount(); i++)
			rows.add(r.GetOneResultItemTitle(i) + " = " + r.ResultAtIndex(i).Print());
		return rows;
	}
}
