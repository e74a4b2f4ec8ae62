/*
 * Drives About, its revisions page and Help through MainActivity's drawer and buttons. Each step
 * pumps the main looper with AppHost.PumpUntil until the expected fragment is current, with a 3 s
 * limit. A second test edits the options file back to an older LastVersionCode, then restarts
 * twice to check that the revisions page shows after the first restart and not after the second.
 * Url reads the address that a fragment's WebView last loaded.
 */
package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.ptoolbaractivity.FrgAbout;
import ru.zenmevan.vk.ptoolbaractivity.FrgHelp;
import ru.zenmevan.vk.ptoolbaractivity.FrgRevisions;

/**
 * Job 19: About (and its revisions page) and Help from the drawer, and the revisions shown once
 * after an update.
 */
public class AboutHelpTest extends AppTest {

	@After
	public void Close() {
		// The activity goes down through pause, stop and destroy in lifecycle order, then the
		// options are read again for the next test.
		AppHost.Controller.pause().stop().destroy();
		SettingsTest.ReadOptions("");
	}

	@Test
	public void AboutShowsVersionAndHelpLoadsIndex() {
		MainActivity act = SettingsTest.PastFirstRun();
		act.onNavigationItemSelected(act.NavMenu.findItem(R.id.IDC_ABOUT));
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgAbout, 3000));
		View about = act.CurFragment.getView();
		List<String> texts = AppHost.ScreenTexts(act);
		// 10021 is the version code that the options file also stores as LastVersionCode. The
		// failure message lists every visible text.
		assertTrue(texts.toString(), texts.contains(BuildConfig.VERSION_NAME) && texts.contains("10021")
			&& texts.contains(BaseApplication.DateBuilt));
		assertEquals(View.GONE, about.findViewById(R.id.IDC_FIRMWARE_INFO).getVisibility());

		// OK: the revisions page, from its asset.
		about.findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgRevisions, 3000));
		assertEquals("file:///android_asset/AngioCodeAndroid.html", Url(act));
		act.CurFragment.getView().findViewById(R.id.BTN_OK_RH).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgAbout, 3000));
		// Back from About leaves no current fragment.
		act.onBackPressed();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 3000));

		// Help opens at its contents; from a topic, BTN_TB_LEFT goes back to them.
		act.onNavigationItemSelected(act.NavMenu.findItem(R.id.IDC_HELP));
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgHelp, 3000));
		assertEquals("file:///android_asset/Help/en/index.html", Url(act));
		((WebView)act.CurFragment.getView().findViewById(R.id.IDC_WEB_VIEW)).loadUrl("file:///android_asset/Help/en/pi.htm");
		act.findViewById(R.id.BTN_TB_LEFT).performClick();
		// No pump is needed here: the click is expected to record the index URL at once.
		assertEquals("file:///android_asset/Help/en/index.html", Url(act));
	}

	@Test
	public void RevisionsShownOnceAfterUpdate() throws Exception {
		MainActivity act = SettingsTest.PastFirstRun();
		assertTrue(SettingsTest.OptionsFile().contains("LastVersionCode=10021\n"));

		// The options as the previous version left them.
		Files.write(Paths.get(AppSettings.OptionsStream.FileName),
			SettingsTest.OptionsFile().replace("LastVersionCode=10021\n", "LastVersionCode=10020\n").getBytes());
		// The options are re-read as a new process would read them, so the edited file takes
		// effect on the restart.
		SettingsTest.ReadOptionsAsNewProcess();
		MainActivity updated = AppHost.Restart();
		// A stored code of 10020, below the current 10021, makes the revisions page open on start.
		assertTrue(AppHost.PumpUntil(() -> updated.CurFragment instanceof FrgRevisions, 3000));
		updated.CurFragment.getView().findViewById(R.id.BTN_OK_RH).performClick();
		assertTrue(AppHost.PumpUntil(() -> updated.CurFragment == null, 3000));

		// Re-reading the options after OK, then starting again with no fragment after 500 ms,
		// shows the page is shown only once.
		SettingsTest.ReadOptionsAsNewProcess();
		MainActivity next = AppHost.Restart();
		AppHost.Pump(500);
		assertTrue(next.CurFragment == null);
	}

	static String Url(MainActivity act) {
		// Robolectric's shadow of the WebView keeps the last URL passed to it.
		return shadowOf((WebView)act.CurFragment.getView().findViewById(R.id.IDC_WEB_VIEW)).getLastLoadedUrl();
	}
}
