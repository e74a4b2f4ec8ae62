package ru.zenmevan.vk.mainuti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zenmevan.angiocode.AppHost;
import com.zenmevan.angiocode.AppTest;
import com.zenmevan.angiocode.R;

import org.junit.Test;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenmevan.vk.inetmanager.IScriptResponse;

/** The rules of MainUti the jobs rest on, and the app's event delivery. */
public class MainUtiTest extends AppTest {

	@Test
	public void PrintfFormsAndPlaceholders() {
		assertEquals("4294967295 2 3.0 0A", MainUti.fsstr("%u %d %.1f %02X", -1, 2.7, 3, 10));
		assertEquals("100%", MainUti.fsstr("100%"));
		assertEquals("5% a-a", MainUti.fsstr("%d%% %2$s-%<s", 5, "a"));
		assertEquals("%d", MainUti.fsstr("%d", "x"));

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
		MainUti.StoreInt(0x81020304, b, 1);
		MainUti.StoreShort((short) 0xFFFE, b, 4);
		assertArrayEquals(new byte[]{0, 4, 3, 2, (byte) 0xFE, (byte) 0xFF}, b);
		assertEquals(0xFFFE0203, MainUti.ExtractUint32(b, 2));
		assertEquals(0xFFFE, MainUti.ExtractUint16(b, 4));
		assertTrue(MainUti.StoreCheck(b, 2, 4));
		assertFalse(MainUti.StoreCheck(b, 3, 4));
		assertFalse(MainUti.StoreCheck(b, -1, 1));
	}

	@Test
	public void DateTextRoundTrip() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("1970-01-01 00:00:00", MainUti.MillisToDateString(0, false));
			long t = MainUti.GetRoundedTimeInMillis();
			assertEquals(0, t % 1000);
			String s = MainUti.MillisToDateString(t, false);
			assertEquals(s, MainUti.TimeToString(t, MainUti.GetTimeToStringFlags(false)));
			assertEquals(t, IScriptResponse.DTFormat.parse(s).getTime());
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
		Thread sender = new Thread(() -> EvHandler.Send_OnCustomEvent(0x7F01, 11, 22));
		sender.start();
		sender.join();
		assertTrue(AppHost.PumpUntil(() -> !got.isEmpty(), 3000));
		assertArrayEquals(new int[]{0x7F01, 11, 22}, got.get(0));
		assertEquals(Looper.getMainLooper().getThread(), on.get(0));

		ev.Destroy();
		EvHandler.Send_OnCustomEvent(0x7F01, 1, 2);
		EvHandler.Send_OnCustomEvent(0x7F01, 1, 2, true, true);
		AppHost.Pump(200);
		assertEquals(1, got.size());
	}
}
