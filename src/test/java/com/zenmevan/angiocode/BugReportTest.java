/*
 * Runs three Robolectric tests of the bug-report paths. The first sends a message from the
 * drawer's report screen. The second raises an uncaught exception, follows it to the crash screen
 * and sends that report. The third sends a crash report to a closed port. The first two install
 * the app, run the first-run wizard, then poll the WebServer's list of received reports and check
 * the fields and the zip, which Unzip turns into a map from entry names to bytes.
 */
package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.zenmevan.vk.inetmanager.CrashActivity;
import ru.zenmevan.vk.inetmanager.FrgBugRep;
import stubs.WebServer;

/**
 * Job 18: a message to the developers from the drawer, and the report an uncaught exception
 * leads to; both reach the web-server stand-in as AddBugReport with a zip of the logs and settings.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BugReportTest extends AppTest {

	@Test
	public void ReportFromDrawerArrivesWithZip() throws Exception {
		MainActivity act = CloudHost.Install(null);
		CloudHost.FirstRun(act, "Petrov", null, null);
		// Server() keeps one server per JVM and sets ScriptsRoot back to it each time, which
		// matters because the third test overwrites that property.
		WebServer server = CloudHost.Server();

		Steps.Drawer(act, R.id.IDC_BUGREP);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgBugRep, 5000));
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_YOUR_NAME, "Ivan Petrov");
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_YOUR_EMAIL, "ivan@example.org");
		// The database box starts checked, which is why Database.db is expected in this report's
		// zip and absent from the crash report's.
		assertTrue(((CheckBox)act.CurFragment.getView().findViewById(R.id.IDC_INCLUDE_DB)).isChecked());

		// A blank message is refused and the form stays.
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_TEXT, "   ");
		CloudHost.Ok(act);
		AlertDialog box = Steps.Box();
		assertTrue(Steps.BoxText(box).contains(act.getString(R.string.MSG_EMPTY_MESSAGE)));
		// After the refusal box is dismissed the form must still be open, so the text can be set
		// again without reopening the screen.
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(act.CurFragment instanceof FrgBugRep);

		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_TEXT, "The trend graph is empty");
		CloudHost.Ok(act);
		// The upload finishes off the main thread and the toast follows it, so both the server's
		// count and the latest toast are polled together.
		assertTrue(AppHost.PumpUntil(() -> server.bugReports().size() == 1
			&& act.getString(R.string.MSG_MESSAGE_SENT).equals(ShadowToast.getTextOfLatestToast()), 15000));
		WebServer.BugReport rep = server.bugReports().get(0);
		assertEquals("Ivan Petrov", rep.Fields.get("UserName"));
		assertEquals("ivan@example.org", rep.Fields.get("Email"));
		assertEquals("The trend graph is empty", rep.Fields.get("UserComment"));
		assertEquals("75", rep.Fields.get("ProductId"));
		// This report's SystemComment has no leading asterisk, unlike the crash report's checked
		// below.
		assertTrue(rep.Fields.get("SystemComment").startsWith("Android SDK: 35"));
		Map<String, byte[]> zip = Unzip(rep.Zip);
		assertTrue(zip.keySet().toString(), zip.containsKey("AngioCode.log") && zip.containsKey("Database.db"));
		assertTrue(new String(zip.get("AngioCode.opt")).contains("SelfUserName=Ivan Petrov"));
		assertTrue(new String(zip.get("Database.db"), "ISO-8859-1").startsWith("SQLite format 3"));
	}

	@Test
	public void CrashReportScreenSendsCrashReport() throws Exception {
		MainActivity act = CloudHost.Install(null);
		CloudHost.FirstRun(act, "Sidorov", null, null);
		WebServer server = CloudHost.Server();
		// The server outlives each test and may already hold earlier reports, so the new one is
		// found at this index rather than at zero.
		int before = server.bugReports().size();

		// An exception nothing catches: the app's handler logs it and starts the report screen in
		// its own process, which Robolectric leaves to the host.
		Thread t = new Thread(() -> { throw new IllegalStateException("Sensor table overflow"); }, "Faulty");
		t.start();
		t.join();
		// Robolectric only records the started activity, so the test builds CrashActivity itself
		// from this intent.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CrashActivity.class.getName(), next.getComponent().getClassName());

		CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, next).setup().get();
		AppHost.Pump(300);
		CloudHost.Text(crash.findViewById(android.R.id.content), R.id.IDC_YOUR_NAME, "Oleg Sidorov");
		CloudHost.Text(crash.findViewById(android.R.id.content), R.id.IDC_TEXT, "It closed while saving");
		crash.findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> server.bugReports().size() == before + 1, 15000));
		// Gives the main thread time to show the toast after the server has received the report.
		AppHost.Pump(200);
		assertEquals(crash.getString(R.string.MSG_REPORT_SENT), ShadowToast.getTextOfLatestToast());
		assertTrue(crash.isFinishing());

		WebServer.BugReport rep = server.bugReports().get(before);
		assertEquals("Oleg Sidorov", rep.Fields.get("UserName"));
		assertEquals("It closed while saving", rep.Fields.get("UserComment"));
		assertTrue(rep.Fields.get("SystemComment").startsWith("*Android SDK: 35"));
		Map<String, byte[]> zip = Unzip(rep.Zip);
		// The crash's stack is in the report; the database is left out of a crash report.
		assertTrue(new String(zip.get("BugReports.log")).contains("Sensor table overflow"));
		assertTrue(zip.keySet().toString(), !zip.containsKey("Database.db"));
	}

	/**
	 * Reads each entry to its end with readAllBytes. A repeated entry name keeps the last entry's
	 * bytes, and a zip with no entries gives an empty map.
	 */
	static Map<String, byte[]> Unzip(byte[] data) throws Exception {
		Map<String, byte[]> out = new HashMap<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; )
				out.put(e.getName(), z.readAllBytes());
		}
		return out;
	}

	@Test
	public void CrashReportSendKeepsScreenLiveAndTellsFailure() throws Exception {
		CloudHost.Install(null);
		// Nothing listens on this port, so the upload fails.
		int port;
		// Port 0 makes the system pick a free loopback port. The socket is closed at once, so
		// nothing listens there when the upload connects.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		System.setProperty("ScriptsRoot", "http://127.0.0.1:" + port);
		CrashActivity crash = Robolectric.buildActivity(CrashActivity.class).setup().get();
		AppHost.Pump(300);
		CloudHost.Text(crash.findViewById(android.R.id.content), R.id.IDC_TEXT, "It closed while saving");
		crash.findViewById(R.id.BTN_OK).performClick();
		// The tap returns at once; the screen ends only when the upload has.
		assertFalse(crash.isFinishing());
		assertTrue(AppHost.PumpUntil(crash::isFinishing, 15000));
		assertTrue(ShadowToast.showedToast("Sending message failed"));
		// The failure path must not also show the success toast.
		assertFalse(ShadowToast.showedToast(crash.getString(R.string.MSG_REPORT_SENT)));
	}
}
