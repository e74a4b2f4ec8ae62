package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ru.zenmevan.vk.mainuti.EvHandler;

/** Job 4: the current user's results on the home screen; selection and deletion. */
public class ResultListTest extends AppTest {

	/** A result as the demo device reports it (assets/Demo.bin). */
	static final String RESULT = "[Results]\nHR=69\nSpO2=97.2\nPI=2.2\nSL=62\nWT=C\nT1=136\nT2=288\n"
		+ "VA=38\nAIp75=3.5\nED_pc=33\nSI=368\nPD=872\n";

	@Test
	public void ResultRowsSelectAndDelete() {
		MainActivity act = FirstUser("Ivanova", "Anna");
		assertEquals(View.VISIBLE, act.findViewById(R.id.IDC_NO_RESULTS).getVisibility());

		// Three results saved through the app's own path, then the store-update event.
		long now = System.currentTimeMillis() / 1000 * 1000;
		for (int i = 0; i < 3; i++)
			assertTrue(new TestResult(RESULT, now - i * 86400000L).Save(true));
		EvHandler.Send_OnCustomEvent(3, 0, 1);
		RecyclerView list = act.findViewById(R.id.IDC_RESULT_LIST);
		Await("three rows", () -> list.getChildCount() == 3);
		assertEquals(View.GONE, act.findViewById(R.id.IDC_NO_RESULTS).getVisibility());
		assertEquals(MainActivity.CurUser.TestResults.get(0).GetResultDateString(),
			((TextView)list.getChildAt(0).findViewById(R.id.IDC_RESULT_TEXT)).getText().toString());

		// The home screen's options menu offers nothing; the drawer keeps all its entries.
		assertEquals(0, act.OptionsMenu.size());
		for (int id : new int[] {R.id.IDC_USERS, R.id.IDC_DEVICES, R.id.IDC_TRENDS, R.id.IDC_SETTINGS,
				R.id.IDC_HELP, R.id.IDC_BUGREP, R.id.IDC_ABOUT, R.id.IDC_EXIT})
			assertTrue(act.NavMenu.findItem(id).isVisible());

		// A tap opens the result.
		Touch(list.getChildAt(0), false);
		AwaitFragment(act, FrgResults.class);
		act.CmHome();
		Await("home", () -> act.CurFragment == null);

		// A long press enters select mode with that row checked; its menu selects all, inverts,
		// cancels; Back leaves select mode too.
		Touch(list.getChildAt(0), true);
		assertTrue(act.ResultListAdapter.SelectMode);
		assertEquals(1, Checked());
		AssertTablesWhole(act, list);
		Popup(act, R.id.IDC_SELECT_ALL);
		assertEquals(3, Checked());
		Option(act, R.id.IDC_INVERT_SEL);
		assertEquals(0, Checked());
		Touch(list.getChildAt(1), false);
		assertEquals(1, Checked());
		Option(act, R.id.IDC_CANCEL_SELECTION);
		assertFalse(act.ResultListAdapter.SelectMode);
		assertEquals(0, Checked());
		Touch(list.getChildAt(1), true);
		act.onBackPressed();
		assertFalse(act.ResultListAdapter.SelectMode);
		assertEquals(0, Checked());

		// As a table.
		Touch(list.getChildAt(1), true);
		Popup(act, R.id.IDC_AS_TABLE);
		AwaitFragment(act, FrgResultsTable.class);
		act.CmHome();
		Await("home", () -> act.CurFragment == null);

		// Delete selected asks first: No keeps them; the toolbar's delete button, answered Yes,
		// removes the checked rows.
		act.UnselectAllResults();
		Touch(list.getChildAt(0), true);
		Touch(list.getChildAt(2), false);
		Option(act, R.id.IDC_DEL_SELECTED);
		assertTrue(Answer(DialogInterface.BUTTON_NEGATIVE).contains("2"));
		assertEquals(3, AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Results"));
		act.findViewById(R.id.BTN_TB_MIDDLE).performClick();
		Answer(DialogInterface.BUTTON_POSITIVE);
		Await("one row", () -> list.getChildCount() == 1);
		assertEquals(1, AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Results"));
		assertEquals(1, MainActivity.CurUser.TestResults.size());
		assertEquals(now - 86400000L, MainActivity.CurUser.TestResults.get(0).CreationDate);
	}

	/** Every row's value table has the shared table's width and height, checked or not. */
	private static void AssertTablesWhole(MainActivity act, RecyclerView list) {
		AppHost.Pump(200);
		for (int i = 0; i < list.getChildCount(); i++) {
			View table = list.getChildAt(i).findViewById(R.id.IDC_RESULT_TABLE);
			assertEquals("row " + i, act.RTextTable.LastTableWidth, table.getWidth());
			assertEquals("row " + i, act.RTextTable.TableHeight, table.getHeight());
		}
	}

	private static int Checked() {
		int n = 0;
		for (TestResult r : MainActivity.CurUser.TestResults)
			if (r.CheckedInList)
				n++;
		return n;
	}
}
