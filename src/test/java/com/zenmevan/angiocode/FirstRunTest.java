package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.ptoolbaractivity.FrgHelp;

/**
 * Jobs 1 and 2: the first start on an empty data folder runs the wizard (FrgFirstRun); its first
 * user ends it, and the next start shows the main screen for that user.
 */
public class FirstRunTest extends AppTest {

	@Test
	public void FirstStartRunsWizardAndNextStartShowsHome() throws Exception {
		MainActivity act = AppHost.Start();
		AwaitFragment(act, FrgFirstRun.class);
		assertFalse(act.findViewById(R.id.IDC_STEP2).isEnabled());

		// Quick-start help, then back to the wizard.
		act.findViewById(R.id.BTN_TB_LEFT).performClick();
		AwaitFragment(act, FrgHelp.class);
		WebView help = Screen(act).findViewById(R.id.IDC_WEB_VIEW);
		assertTrue(shadowOf(help).getLastLoadedUrl().endsWith("/quickstart.htm"));
		act.onBackPressed();
		AwaitFragment(act, FrgFirstRun.class);

		// Step 1: the settings, confirmed; step 2 opens up.
		Click(act, R.id.IDC_STEP1);
		AwaitFragment(act, FrgSettings.class);
		Click(act, R.id.BTN_OK);
		Await("step 2 enabled", () -> act.findViewById(R.id.IDC_STEP2).isEnabled());
		assertFalse(act.findViewById(R.id.IDC_STEP1).isEnabled());

		// Step 2: the first user; saving with no name is refused.
		Click(act, R.id.IDC_STEP2);
		AwaitFragment(act, FrgEditUser.class);
		Click(act, R.id.BTN_OK);
		assertTrue(Answer(DialogInterface.BUTTON_POSITIVE).contains(act.getString(R.string.MSG_NEED_NAME)));
		assertTrue(act.CurFragment instanceof FrgEditUser);
		FillUser(act, "Ivanova", "Anna", 1980, 5, 17, "168", "61");
		Click(act, R.id.BTN_OK);

		// Event 10007: the user is selected, the flag saved, the device list opens.
		AwaitFragment(act, FrgDevices.class);
		assertEquals("Ivanova Anna", MainActivity.CurUser.FullName);
		assertFalse(AppSettings.FirstRun.get());
		assertTrue(new String(Files.readAllBytes(Paths.get(AppSettings.OptionsStream.FileName))).contains("FirstRun=0"));
		assertEquals(1, AngioCodeApplication.DBase.GetQueryResult(
			"select Count(*) from Users where LastName='Ivanova' and Height=168 and Weight=61"));

		// The next start goes straight to the main screen for that user.
		MainActivity second = AppHost.Restart();
		Await("title", () -> "Ivanova Anna".equals(String.valueOf(second.TBar.getTitle())));
		assertNull(second.CurFragment);
		assertEquals(View.VISIBLE, second.findViewById(R.id.IDC_NO_RESULTS).getVisibility());
		assertTrue(second.findViewById(R.id.IDC_RESULT_LIST).isShown());
	}
}
