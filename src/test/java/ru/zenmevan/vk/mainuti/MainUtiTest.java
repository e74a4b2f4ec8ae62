/*
 * Checks MainUti's formatting, byte packing, date text and number parsing, then event delivery
 * across threads, dialog items, fragments and message boxes inside a running activity, and finally
 * script replies fetched from a loopback HTTP server. Tests that change process-wide state
 * (MainUti.IsRussian, the default time zone) put it back in a finally block, so later tests see
 * the values they started with.
 */
package ru.zenmevan.vk.mainuti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zenmevan.angiocode.AppHost;
import com.zenmevan.angiocode.AppTest;
import com.zenmevan.angiocode.FrgDate;
import com.zenmevan.angiocode.MainActivity;
import com.zenmevan.angiocode.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenmevan.vk.inetmanager.INetManager;
import ru.zenmevan.vk.inetmanager.IScriptResponse;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.PagerFragment;

/** The rules of MainUti the jobs rest on, and the app's event delivery. */
public class MainUtiTest extends AppTest {

	@Test
	public void PrintfFormsAndPlaceholders() {
		// Each argument is converted to its specifier: -1 as %u reads as unsigned 32-bit (2^32-1 =
		// 4294967295), 2.7 under %d drops its fraction to 2, the int 3 under %.1f gives 3.0, and
		// 10 under %02X gives 0A.
		assertEquals("4294967295 2 3.0 0A", MainUti.fsstr("%u %d %.1f %02X", -1, 2.7, 3, 10));
		assertEquals("100%", MainUti.fsstr("100%"));
		// %% yields one percent sign, %2$s picks the second argument, and %< reuses that same
		// argument.
		assertEquals("5% a-a", MainUti.fsstr("%d%% %2$s-%<s", 5, "a"));
		// An argument that cannot match its specifier leaves the format text as it is, with no
		// exception.
		assertEquals("%d", MainUti.fsstr("%d", "x"));

		// The variable holds both spellings split by '|'; Rstring picks the half for the current
		// language, as the plain "Day|День" cases show.
		MainUti.SetIntEnvVar("</DeveloperCompany/>", "Acme|Акме");
		boolean ru = MainUti.IsRussian;
		try {
			MainUti.IsRussian = false;
			assertEquals(BaseApplication.ApplicationName + " © 2020-24 Acme", MainUti.Rstring(R.string.MSG_COPYRIGHT, "-24"));
			assertEquals("Day", MainUti.Rstring("Day|День"));
			MainUti.IsRussian = true;
			assertEquals(BaseApplication.ApplicationName + " © 2020-24 Акме", MainUti.Rstring(R.string.MSG_COPYRIGHT, "-24"));
			assertEquals("День", MainUti.Rstring("Day|День"));
		} finally {
			MainUti.IsRussian = ru;
		}
	}

	@Test
	public void LittleEndian() {
		byte[] b = new byte[6];
		// Little-endian at offset 1 fills bytes 1..4 with 04 03 02 81; the short then overwrites
		// byte 4 (0x81) with FE and writes FF to byte 5.
		MainUti.StoreInt(0x81020304, b, 1);
		MainUti.StoreShort((short) 0xFFFE, b, 4);
		assertArrayEquals(new byte[]{0, 4, 3, 2, (byte) 0xFE, (byte) 0xFF}, b);
		// Bytes 2..5 are 03 02 FE FF, read back low byte first as 0xFFFE0203.
		assertEquals(0xFFFE0203, MainUti.ExtractUint32(b, 2));
		assertEquals(0xFFFE, MainUti.ExtractUint16(b, 4));
		// StoreCheck accepts a span only inside the array: 2+4 fits six bytes, 3+4 runs past the
		// end, and a negative offset is refused.
		assertTrue(MainUti.StoreCheck(b, 2, 4));
		assertFalse(MainUti.StoreCheck(b, 3, 4));
		assertFalse(MainUti.StoreCheck(b, -1, 1));
	}

	@Test
	public void DateTextRoundTrip() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is nine hours off UTC, so a conversion that used local time would turn epoch 0
		// into 09:00 and fail the first assertion.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("1970-01-01 00:00:00", MainUti.MillisToDateString(0, false));
			long t = MainUti.GetRoundedTimeInMillis();
			assertEquals(0, t % 1000);
			String s = MainUti.MillisToDateString(t, false);
			assertEquals(s, MainUti.TimeToString(t, MainUti.GetTimeToStringFlags(false)));
			assertEquals(t, IScriptResponse.DTFormat.parse(s).getTime());
			// Subtracting t % 86400000 gives UTC midnight of that day, which is what the date-only
			// text must parse back to.
			assertEquals(t - t % 86400000, IScriptResponse.DFormat.parse(MainUti.MillisToDateString(t, true)).getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void NumberParsing() {
		assertEquals(31, MainUti.GetValEx(" 0x1F "));
		assertEquals(-12, MainUti.GetValEx("-12"));
		assertEquals(7, MainUti.GetValEx("+7"));
		assertEquals(3.5, MainUti.GetValExDouble("3,5"), 0);
		assertThrows(NumberFormatException.class, () -> MainUti.GetValEx("12abc"));
		assertThrows(NumberFormatException.class, () -> MainUti.GetValEx(""));
		assertThrows(NumberFormatException.class, () -> MainUti.GetValExDouble("abc"));
		// A caller's error path: a value that does not parse leaves the default.
		INIStream ini = new INIStream("[S]\nA=zz\nB=0x10");
		ini.OutSection("S");
		// "zz" does not parse, so In keeps the default 5; "0x10" is read as hex 16.
		assertEquals(5, ini.In("A", 5));
		assertEquals(16, ini.In("B", 5));
	}

	@Test
	public void EventReachesHandlerOnMainLooper() throws Exception {
		List<int[]> got = new CopyOnWriteArrayList<>();
		List<Thread> on = new CopyOnWriteArrayList<>();
		PEvHandler h = new PEvHandler() {
			@Override public void OnCustomEvent(int id, int p1, int p2) {
				got.add(new int[]{id, p1, p2});
				on.add(Thread.currentThread());
			}
		};
		EvHandler ev = new EvHandler(h);
		// Sending from another thread, then pumping the main looper, shows that delivery is posted
		// to the main thread rather than run on the sender's.
		Thread sender = new Thread(() -> EvHandler.Send_OnCustomEvent(0x7F01, 11, 22));
		sender.start();
		sender.join();
		assertTrue(AppHost.PumpUntil(() -> !got.isEmpty(), 3000));
		assertArrayEquals(new int[]{0x7F01, 11, 22}, got.get(0));
		assertEquals(Looper.getMainLooper().getThread(), on.get(0));

		// After Destroy neither form of Send_OnCustomEvent reaches the handler, so the list still
		// holds only the first event.
		ev.Destroy();
		EvHandler.Send_OnCustomEvent(0x7F01, 1, 2);
		EvHandler.Send_OnCustomEvent(0x7F01, 1, 2, true, true);
		AppHost.Pump(200);
		assertEquals(1, got.size());
	}

	@Test
	public void DialogItemsButtonsAndHtml() {
		Context ctx = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(ctx);
		DlgInterface dlg = new DlgInterface() {
			@Override public SIFragment GetSIObject() { return null; }
			@Override public Activity GetActivity() { return null; }
			@Override public Bundle GetArguments() { return new Bundle(); }
			@Override public View GetRootView() { return root; }
			@Override public Object GetIObject() { return root; }
		};

		// A table row and a cell keep the attributes given.
		ACHtml html = new ACHtml(false, null);
		html.Root.AddTable(null).AddRow("class=\"r\"").AddCell("align=\"right\"", "7");
		String text = html.Root.GetText();
		assertTrue(text, text.contains("<tr class=\"r\">") && text.contains("<td align=\"right\">7</td>"));

		// A 3D button whose press is cancelled (a parent took the gesture) gets its padding back.
		Button b = new Button(ctx);
		b.setPadding(10, 10, 10, 10);
		// A DOWN followed by CANCEL must undo whatever padding change the press made; both left
		// and bottom are checked.
		GUI.Set3DButton(b, R.drawable.ic_information, R.drawable.ic_help);
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL})
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		assertEquals(10, b.getPaddingLeft());
		assertEquals(10, b.getPaddingBottom());

		// With no radio button checked, the index GetRadio reads (-1) put back checks none.
		RadioGroup group = new RadioGroup(ctx);
		group.setId(View.generateViewId());
		group.addView(new RadioButton(ctx));
		group.addView(new RadioButton(ctx));
		root.addView(group);
		// GetRadio gives -1 when nothing is checked, and SetRadio with -1 must not check the first
		// button.
		dlg.SetRadio(group.getId(), dlg.GetRadio(group.getId()));
		assertEquals(-1, group.getCheckedRadioButtonId());

		// A text option's field, filled again, shows the text just stored through it.
		EditText edit = new EditText(ctx);
		edit.setId(View.generateViewId());
		root.addView(edit);
		// SIFrg points the item at the stub dialog, whose root view holds the EditText found by
		// its id.
		DIStringInput item = new PStringOption(null, edit.getId(), "Ann", 0, 0).CreateIE();
		item.SIFrg = dlg;
		item.SetData();
		edit.setText("Bob");
		// GetData reports true here because the field now holds text the user changed; RealUpdate
		// then stores it in the option, so the second SetData shows "Bob" rather than "Ann".
		assertTrue(item.GetData());
		item.RealUpdate();
		item.SetData();
		assertEquals("Bob", edit.getText().toString());
	}

	/** A fragment with an event handler (flag 1) that keeps the events it gets. */
	public static class Listening extends ACFragment {
		public final List<Integer> Got = new CopyOnWriteArrayList<>();
		/**
		 * Flag 1 gives the fragment an event handler, which must survive its view being torn down
		 * and rebuilt by the detach and attach below.
		 */
		public Listening() { super(R.layout.frg_date, 1); }
		@Override public void OnCustomEvent(int id, int p1, int p2) { Got.add(id); }
	}

	/** A pager whose only page names no class of the app. */
	public static class NoPage extends PagerFragment {
		public NoPage() { super(R.layout.frg_instructions); }
		@Override public void CreatePages() { AddPage(1, "NoSuchPage", "", null); }
	}

	@Test
	public void FragmentsBoxesAndPickers() {
		MainActivity act = AppHost.Start();
		// The fragment's view goes and comes back: its events still reach it.
		Listening frg = new Listening();
		act.SetFragment(frg, false, 0, null);
		FragmentManager fm = act.getSupportFragmentManager();
		fm.beginTransaction().detach(frg).commitNow();
		fm.beginTransaction().attach(frg).commitNow();
		EvHandler.Send_OnCustomEvent(0x7F02, 0, 0);
		assertTrue(AppHost.PumpUntil(() -> frg.Got.contains(0x7F02), 3000));

		// A page whose class is missing is left out.
		NoPage pager = new NoPage();
		act.SetFragment(pager, false, 0, null);
		AppHost.Pump(300);
		// The page naming no class is dropped instead of failing, leaving the adapter empty.
		assertEquals(0, pager.PAdapter.getCount());

		// A box with only the Help button: Help reports 9.
		int[] result = {0};
		MessageBoxer box = MainUti.MessageBoxEx(act, 0x1000, "Help", "Help only", new MessageBoxer() {
			@Override public void OnResult(int r) { result[0] = r; }
		});
		// The dialog is built asynchronously, so the test waits for it before clicking the neutral
		// (Help) button.
		assertTrue(AppHost.PumpUntil(() -> box.Dialog != null, 3000));
		box.Dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.PumpUntil(() -> result[0] == 9, 3000));

		// A date picker with a time button shows the time on that button.
		FrgDate date = new FrgDate();
		act.SetFragment(date, false, 0, null);
		// BTN_CANCEL serves as the time button; with no time given, it shows "00:00".
		new PDatePicker(date, "T", R.id.s_picker_year, R.id.s_picker_month, R.id.s_picker_day, R.id.BTN_CANCEL, null);
		assertEquals("00:00", ((TextView)date.getView().findViewById(R.id.BTN_CANCEL)).getText().toString());
	}

	@Test
	public void ScriptRepliesWithEmptyPayloadOrEmptyColumns() throws Exception {
		String[] reply = {""};
		// Port 0 lets the system pick a free port; the handler sends whatever reply[0] holds when
		// the request arrives, so one server serves each case.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			INetManager nm = new INetManager("http://127.0.0.1:" + server.getAddress().getPort(), false);
			// Success with its separator and nothing after it.
			reply[0] = "0\t\n";
			assertTrue(nm.DoCallScript("UpdateUser", null));
			assertEquals(0, nm.ErrorCode);
			assertEquals("", nm.LastResponseString);

			// A row whose last two columns are empty, before the last row.
			nm.LastResponseString = "Name\tCity\tNote\nS\tS\tS\nAnna\t\t\nOleg\tOmsk\tnew";
			IScriptResponse rs = new IScriptResponse(nm);
			assertTrue(rs.IsValid());
			assertEquals(2, rs.GetCount());
			assertEquals("", rs.FieldGetString(0, "Note"));
			assertEquals("Omsk", rs.FieldGetString(1, "City"));
		} finally {
			// stop(0) closes the server at once, even when an assertion failed.
			server.stop(0);
		}
	}
}
