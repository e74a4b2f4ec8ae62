package ru.zenmevan.vk.mainuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenmevan.angiocode.AppHost;
import com.zenmevan.angiocode.AppTest;
import com.zenmevan.angiocode.FrgExpertSettings;
import com.zenmevan.angiocode.MainActivity;
import com.zenmevan.angiocode.R;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.zenmevan.vk.devices.ble.BTDeviceList;

/** Options go through AppSettings into the INI file and back, directly and through a dialog item. */
public class AppSettingsTest extends AppTest {

	@Test
	public void OptionsRoundTripThroughTheIniFile() throws Exception {
		MainActivity act = AppHost.Start();
		File file = new File(AppSettings.OptionsStream.FileName);
		String tricky = "AC=1; [x] #2";
		BTDeviceList.SelDeviceKey.set(tricky);
		MainActivity.SkipInstructions.set(true);
		// A sound volume option is stored under its name too.
		new PSoundVolumeOption("TestVolume", 0, 0).set(4);
		AppSettings.Save();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("[Options]\n") && text.contains("\nSelDeviceKey=" + tricky + "\n"));
		assertTrue(text, text.contains("\nTestVolume=4\n"));
		BTDeviceList.SelDeviceKey.set("");
		MainActivity.SkipInstructions.set(false);
		INIStream back = Reread(file);
		BTDeviceList.SelDeviceKey.Read(back);
		MainActivity.SkipInstructions.Read(back);
		assertEquals(tricky, BTDeviceList.SelDeviceKey.get());
		assertTrue(MainActivity.SkipInstructions.get());

		// A double option through its dialog item: shown without a zero fraction, typed with a
		// decimal comma, saved, read back; a text that is no number is refused and changes nothing.
		MainActivity.MinValidINP.Value.set(2);
		EditText inp = Open(act);
		assertEquals("2", inp.getText().toString());
		inp.setText("0,75");
		act.CurFragment.getView().findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> !(act.CurFragment instanceof FrgExpertSettings), 3000));
		assertEquals(0.75, MainActivity.MinValidINP.get_double(), 0);
		assertEquals(0.75, Reread(file).In("MinValidPI", 0.0), 0);

		inp = Open(act);
		inp.setText("abc");
		act.CurFragment.getView().findViewById(R.id.BTN_OK).performClick();
		AppHost.Pump(300);
		String shown = String.join("\n", AppHost.ScreenTexts(act));
		assertTrue(shown, shown.contains(MainUti.Rstring(R.string.MSG_FLT_VALUE)));
		assertTrue(act.CurFragment instanceof FrgExpertSettings);
		assertEquals(0.75, MainActivity.MinValidINP.get_double(), 0);
	}

	private static INIStream Reread(File file) {
		INIStream s = new INIStream(file.getPath(), 0);
		s.OutSection("Options");
		return s;
	}

	private static EditText Open(MainActivity act) {
		FrgExpertSettings frg = new FrgExpertSettings();
		act.SetFragment(frg, false, 0, null);
		assertTrue(AppHost.PumpUntil(() -> frg.getView() != null, 3000));
		assertSame(frg, act.CurFragment);
		return frg.getView().findViewById(R.id.IDC_INP);
	}
}
