/*
 * Drives the settings screen through the app's own screens, taps included, and checks the options
 * both in memory and in the text of the options file. The helpers reach the settings by one of two
 * routes: the first-run wizard's step 1, or the drawer once the wizard is done and the home screen
 * shows. Every wait is bounded in milliseconds and asserted, so a timeout fails the test. A
 * restart is imitated by re-parsing the options file into every option before a new activity
 * starts. The static user counter and the options carry over between tests of the process.
 */
package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.POption;
import ru.zenmevan.vk.ptoolbaractivity.FrgRevisions;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

/**
 * Job 17: the settings screen (drawer IDC_SETTINGS, or the wizard's step 1), its application and
 * diagnostic pages, expert settings and the language switch; the options live in AngioCode.opt.
 */
public class SettingsTest extends AppTest {

	/**
	 * Tests share the process: no activity is left over (a night mode or a recreation reaches every
	 * one alive), and the options go back to a fresh install's.
	 */
	@After
	public void Close() {
		AppHost.Controller.pause().stop().destroy();
		// Empty text gives the Options section no keys, so each option reads with none of its own
		// present.
		ReadOptions("");
	}

	@Test
	public void OptionsSavedOnOkAndReadBackAfterRestart() throws Exception {
		MainActivity act = PastFirstRun();
		View s = OpenSettings(act);
		TabLayout tabs = s.findViewById(R.id.IDC_TABS);
		assertEquals("Application", tabs.getTabAt(0).getText().toString());

		// Cancel applies nothing.
		((RadioGroup)s.findViewById(R.id.rgpUnits)).getChildAt(1).performClick();
		s.findViewById(R.id.IDC_AVATARS).performClick();
		s.findViewById(R.id.BTN_CANCEL).performClick();
		// An empty current fragment means the settings closed to the home screen; only then are
		// the untouched values compared.
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 3000));
		assertEquals(0, MainActivity.UseUKUnits.get());
		assertFalse(MainActivity.ShowAvatars.get());

		// OK saves and applies: imperial units, avatars, the dark theme (the screens are recreated).
		View s2 = OpenSettings(act);
		((RadioGroup)s2.findViewById(R.id.rgpUnits)).getChildAt(1).performClick();
		s2.findViewById(R.id.IDC_AVATARS).performClick();
		((RadioGroup)s2.findViewById(R.id.GRP_THEME)).getChildAt(0).performClick();
		s2.findViewById(R.id.BTN_OK).performClick();
		// A theme change recreates the activity, so the wait is for a new ActMain instance that is
		// back home and in night mode, with 5 s allowed rather than the 3 s of a fragment change.
		assertTrue(AppHost.PumpUntil(() -> MainActivity.ActMain != act && MainActivity.ActMain.CurFragment == null
			&& Night(MainActivity.ActMain), 5000));
		String opt = OptionsFile();
		// Each key is matched with its newline so that, for example, "UseUKUnits=1" cannot pass on
		// a line "UseUKUnits=10"; the file text is the failure message.
		assertTrue(opt, opt.contains("UseUKUnits=1\n") && opt.contains("ShowAvatars=1\n") && opt.contains("AppTheme=0\n"));

		// The next start reads them back from the file.
		ReadOptionsAsNewProcess();
		MainActivity again = AppHost.Restart();
		View s3 = OpenSettings(again);
		assertTrue(((RadioButton)((RadioGroup)s3.findViewById(R.id.rgpUnits)).getChildAt(1)).isChecked());
		assertTrue(((CheckBox)s3.findViewById(R.id.IDC_AVATARS)).isChecked());
		assertTrue(((RadioButton)((RadioGroup)s3.findViewById(R.id.GRP_THEME)).getChildAt(0)).isChecked());
		assertTrue(Night(again));
	}

	@Test
	public void ExpertSettingsRefuseNegativeMinimalPI() throws Exception {
		// The wizard's settings screen is where the expert button is reached here; no user is
		// needed.
		MainActivity act = FirstRunSettings();
		act.CurFragment.getView().findViewById(R.id.BTN_EXPERT).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgExpertSettings, 3000));
		View e = act.CurFragment.getView();
		((EditText)e.findViewById(R.id.IDC_INP)).setText("-1");
		e.findViewById(R.id.BTN_OK).performClick();
		AlertDialog box = ShownBox();
		assertEquals("Negative value not allowed in the field \"Minimum valid pulse index\"", Steps.BoxText(box));
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissing the refusal keeps the expert screen open, and the minimum index keeps its
		// value from before the edit.
		assertTrue(act.CurFragment instanceof FrgExpertSettings);
		assertEquals(0.5, MainActivity.MinValidINP.get_double(), 0);

		// A valid value is saved; a zero connect timeout is raised to 1 s.
		((EditText)e.findViewById(R.id.IDC_INP)).setText("0.7");
		((EditText)e.findViewById(R.id.IDC_CONNECT_TI)).setText("0");
		e.findViewById(R.id.BTN_OK).performClick();
		// The expert screen's OK leads back to FrgSettings, not home, yet the file already holds
		// the new values below.
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgSettings, 3000));
		String opt = OptionsFile();
		assertTrue(opt, opt.contains("MinValidPI=0.7\n") && opt.contains("ConnectTimeout=1\n"));
	}

	@Test
	public void DiagnosticPageSimulatesVersionChange() throws Exception {
		MainActivity act = PastFirstRun();
		View s = OpenSettings(act);
		TabLayout tabs = s.findViewById(R.id.IDC_TABS);
		assertEquals("Diagnostic mode", tabs.getTabAt(1).getText().toString());
		// The pump lets the selected page settle before its checkbox is looked up in the same
		// view.
		tabs.getTabAt(1).select();
		AppHost.Pump(200);
		s.findViewById(R.id.IDC_SIM_VER_CHANGE).performClick();
		s.findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 3000));
		assertTrue(OptionsFile().contains("SimulateVersionChange=1\n"));

		ReadOptionsAsNewProcess();
		MainActivity again = AppHost.Restart();
		// With the flag read back, the start goes to the revisions screen instead of home.
		assertTrue(AppHost.PumpUntil(() -> again.CurFragment instanceof FrgRevisions, 3000));
	}

	@Test
	public void LanguageSwitchRecreatesScreensInRussian() throws Exception {
		MainActivity act = FirstRunSettings();
		((Spinner)act.CurFragment.getView().findViewById(R.id.spnLanguages)).setSelection(1);
		// A language change recreates the activity; the wait also needs the restored settings
		// fragment's view, which can be missing while the fragment is already current.
		assertTrue(AppHost.PumpUntil(() -> MainActivity.ActMain != act
			&& MainActivity.ActMain.CurFragment instanceof FrgSettings
			&& MainActivity.ActMain.CurFragment.getView() != null, 5000));
		MainActivity ru = MainActivity.ActMain;
		assertEquals("ru", AppSettings.AppLanguage.get());
		assertEquals("Настройки", ru.TBar.getTitle().toString());
		assertTrue(AppHost.ScreenTexts(ru).contains("Экспертные настройки"));

		// Back to English the same way.
		((Spinner)ru.CurFragment.getView().findViewById(R.id.spnLanguages)).setSelection(0);
		assertTrue(AppHost.PumpUntil(() -> MainActivity.ActMain != ru
			&& MainActivity.ActMain.CurFragment instanceof FrgSettings
			&& MainActivity.ActMain.CurFragment.getView() != null, 5000));
		assertEquals("en", AppSettings.AppLanguage.get());
		assertTrue(AppHost.ScreenTexts(MainActivity.ActMain).contains("Expert settings"));
	}

	/** What a new process does: AppSettings parses AngioCode.opt and every option reads its value. */
	static void ReadOptionsAsNewProcess() throws Exception {
		ReadOptions(OptionsFile());
	}

	/**
	 * The options are read through the shared OptionsStream: it is filled from the text, set on
	 * the Options section, then each registered option reads its own key.
	 */
	static void ReadOptions(String text) {
		INIStream stream = AppSettings.OptionsStream;
		stream.InitFromString(text);
		stream.OutSection("Options");
		for (POption option : AppSettings.OptionsINIEntries)
			option.Read();
	}

	static String OptionsFile() throws Exception {
		// The bytes are decoded with the platform's default charset, which is enough for the ASCII
		// keys and numbers matched here.
		return new String(Files.readAllBytes(Paths.get(AppSettings.OptionsStream.FileName)));
	}

	static boolean Night(MainActivity act) {
		// Only the night bits of uiMode are kept, so both "not night" and "undefined" give false.
		return (act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/** Drawer IDC_SETTINGS; the settings screen's view. */
	static View OpenSettings(MainActivity act) {
		act.onNavigationItemSelected(act.NavMenu.findItem(R.id.IDC_SETTINGS));
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgSettings, 3000));
		// The fragment can be current before its views are ready, hence the extra pump before
		// getView.
		AppHost.Pump(200);
		return act.CurFragment.getView();
	}

	/** A fresh install: the wizard's step 1 opens the settings. */
	static MainActivity FirstRunSettings() {
		MainActivity act = AppHost.Start();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgFirstRun, 5000));
		act.findViewById(R.id.IDC_STEP1).performClick();
		// Step 1 of the wizard opens the same FrgSettings as the drawer does.
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgSettings, 3000));
		AppHost.Pump(200);
		return act;
	}

	/**
	 * Counts the users that PastFirstRun made in this process; it starts at zero, so the first
	 * call picks 1981, the second 1982.
	 */
	static int Users;

	/** The wizard as a user goes through it (settings, first user), then the device list closed: home. */
	static MainActivity PastFirstRun() {
		MainActivity act = FirstRunSettings();
		act.CurFragment.getView().findViewById(R.id.BTN_OK).performClick();
		// Saving the settings enables the wizard's step 2, which must be waited for before it is
		// clicked.
		assertTrue(AppHost.PumpUntil(() -> act.findViewById(R.id.IDC_STEP2).isEnabled(), 3000));
		act.findViewById(R.id.IDC_STEP2).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgEditUser, 3000));
		View u = act.CurFragment.getView();
		((EditText)u.findViewById(R.id.IDC_LAST_NAME)).setText("Ivanova");
		((EditText)u.findViewById(R.id.IDC_FIRST_NAME)).setText("Anna");
		u.findViewById(R.id.edBirthDate).performClick();
		// The birthday field opens FrgDate as a screen of its own; its OK returns to the same
		// editor view u.
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgDate, 3000));
		View d = act.CurFragment.getView();
		// The user list outlives a test in this process: each test's user is born in another year.
		Steps.Turn(d.findViewById(R.id.s_picker_year), 1980 + ++Users);
		d.findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgEditUser, 3000));
		((EditText)u.findViewById(R.id.edHeight)).setText("168");
		((EditText)u.findViewById(R.id.edWeight)).setText("61");
		// One click flips the sync checkbox from its initial state, with no check of which state
		// that is.
		u.findViewById(R.id.IDC_SYNC_ENABLED).performClick();
		u.findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgDevices, 5000));
		// Saving the first user opens the device list; Back closes it with no device, leaving the
		// home screen.
		act.onBackPressed();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 3000));
		return act;
	}

	static AlertDialog ShownBox() {
		// This waits for a message box like Steps.Box does, but with a 3 s bound and no name in
		// the failure message.
		assertTrue(AppHost.PumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing(), 3000));
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}
}
