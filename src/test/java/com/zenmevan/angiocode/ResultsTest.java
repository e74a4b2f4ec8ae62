package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.FrgHelp;

/**
 * Jobs 7, 9 and 12 on results from demo runs: a result's pages, help and comment; the table of the
 * selected results; trends. The helpers serve ResultSharingTest too (jobs 8 to 11).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest extends AppTest {

	@Before
	public void Fresh() {
		FreshData();
	}

	/** The graphs chosen go back to the default (the class's tests share one process). */
	@After
	public void End() {
		DemoHost.Close();
		MainActivity.TrendAreas.set(MainActivity.TrendAreas.DefaultValue);
	}

	@Test
	public void ResultPagesHelpAndComment() throws Exception {
		MainActivity act = FirstUser("Petrova", "Olga");
		TestResult test = OneDemoResult(act);

		// A tap on the row opens the result, one page for each result shown in details.
		FrgResults res = Open(act, 0);
		assertEquals(test.CreationDate, res.TestId);
		assertEquals(test.GetResultDateString(), act.TBar.getSubtitle().toString());
		TabLayout tabs = res.getView().findViewById(R.id.IDC_TABS);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			names.add(tabs.getTabAt(i).getText().toString());
		assertEquals("[HR, SpO2, PI, VA, AIp75, CT, %ED, Stress]", names.toString());
		for (int i = 0; i < res.PAdapter.getCount(); i++) {
			FrgResultTab tab = (FrgResultTab)res.PAdapter.CreatedFragments.get(i);
			ScanResult r = test.FindResult(tab.ResultName);
			View page = tab.getView();
			assertEquals(r.GetName(), names.get(i));
			assertTrue(r.DBName, Text(page, R.id.IDC_RESULT_VALUE).replace(" ", "").startsWith(r.Print().trim().replace(" ", "")));
			assertEquals(r.GetDescription(), Text(page, R.id.IDC_RESULT_DESCR));
			PRangeBar bar = page.findViewById(R.id.IDC_BAR_BEDDING);
			assertEquals(r.DBName, r.HasRangeBar, bar.getVisibility() == View.VISIBLE);
			assertTrue(r.DBName, !r.HasRangeBar || bar.SResult == r);
			// The conclusion in the result's colour (light theme).
			TextView concl = page.findViewById(R.id.IDC_CONCLUSION);
			assertEquals(r.GetReport(), concl.getText().toString());
			ForegroundColorSpan[] color = ((Spanned)concl.getText()).getSpans(0, concl.length(), ForegroundColorSpan.class);
			assertEquals(r.DBName, MainUti.GetColor(ScanResult.GetColorId2White(r.GetColorId())), color[0].getForegroundColor());
		}

		// Help: the page of the result on screen.
		res.Pager.setCurrentItem(4, false);
		Option(act, R.id.IDC_RESULT_HELP);
		AwaitFragment(act, FrgHelp.class);
		assertEquals("file:///android_asset/Help/en/aip75.htm", AboutHelpTest.Url(act));
		act.onBackPressed();
		AwaitFragment(act, FrgResults.class);

		// The comment: trimmed, saved to the row, shown on one line; an empty one hides the line.
		Comment(act, "  after\nlunch ");
		assertEquals("after\nlunch", DbComment(test));
		assertEquals("after lunch", Text(act.CurFragment.getView(), R.id.IDC_COMMENT));
		Option(act, R.id.IDC_EDIT_COMMENT);
		assertEquals("after lunch", ((EditText)Box().findViewById(R.id.IDC_NAME)).getText().toString());
		Answer(DialogInterface.BUTTON_NEGATIVE);
		Comment(act, "");
		assertEquals("", DbComment(test));
		assertEquals(View.GONE, act.CurFragment.getView().findViewById(R.id.IDC_COMMENT).getVisibility());
	}


	@Test
	public void TableOfSelectedResultsAndTrends() throws Exception {
		MainActivity act = FirstUser("Petrova", "Olga");
		TestResult older = OneDemoResult(act);

		// Job 12 needs two results: with one, the app says so and stays.
		Drawer(act, R.id.IDC_TRENDS);
		assertEquals("Trends need at least two tests.", Answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(null, act.CurFragment);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
		TestResult newer = OneDemoResult(act);
		RecyclerView list = act.findViewById(R.id.IDC_RESULT_LIST);
		Await("two rows", () -> list.getChildCount() == 2);

		// Job 9: only the selected result (a long press selects it) in the table.
		Touch(list.getChildAt(1), true);
		Popup(act, R.id.IDC_AS_TABLE);
		AwaitFragment(act, FrgResultsTable.class);
		FrgResultsTable table = (FrgResultsTable)act.CurFragment;
		String html = new String(Base64.decode(shadowOf((WebView)table.getView().findViewById(R.id.IDC_MAIN_TEXT))
			.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
		assertEquals(table.HtmlText, html);
		assertTrue(html, html.contains("<tr style=\"font-weight:bold\"><td>Test date</td><td>HR</td><td>SpO2</td><td>PI</td>"
			+ "<td>VA</td><td>AIp75</td><td>CT</td><td>&#37;ED</td><td>Stress</td><td>Comment</td></tr>"));
		assertEquals(1, Count(html, "<tr><td><nobr>"));
		assertTrue(html.contains("<tr><td><nobr>" + older.GetResultDateString(false).replace(" ", "&nbsp;")
			+ "</td><td><font color=\"#" + MainUti.Color2Html(older.FindResult("HR").GetColorValue()) + "\">" + older.FindResult("HR").Print() + "</td>"));
		act.CmHome();
		Await("home", () -> act.CurFragment == null);
		act.onBackPressed();
		assertFalse(act.ResultListAdapter.SelectMode);

		// Job 12: trends turn the screen to landscape, one graph per chosen result over both tests.
		Drawer(act, R.id.IDC_TRENDS);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		MainActivity land = Turn(act);
		AwaitFragment(land, FrgTrends.class);
		FrgTrends trends = (FrgTrends)land.CurFragment;
		assertEquals("[HR, SpO2, VA, AIp75, EDP, Stress]", Graphs(trends));
		for (TrendGraphArea area : trends.Areas)
			assertArrayEquals(area.ResultName, new float[]{Value(older, area.ResultName), Value(newer, area.ResultName)}, area.Values, 0);
		TrendGraphArea hr = trends.Areas.get(0);
		assertEquals(0, trends.ResultListAdapter.CursorPos);
		Await("cursor on the newer test", () -> newer.FindResult("HR").Print().equals(Splitter(hr).Text));

		// A tap on a row moves the cursor to that test.
		RecyclerView rows = trends.getView().findViewById(R.id.IDC_TEST_LIST);
		Touch(rows.getChildAt(1), false);
		Await("cursor on the older test", () -> trends.ResultListAdapter.CursorPos == 1
			&& older.FindResult("HR").Print().equals(Splitter(hr).Text));

		// The graphs to show: none cannot be confirmed; the choice is saved.
		land.findViewById(R.id.BTN_TB_MIDDLE).performClick();
		AlertDialog pick = Box();
		ListView items = pick.getListView();
		assertEquals(6, items.getCount());
		for (int i = 0; i < 6; i++)
			assertFalse(Tap(items, i));
		assertFalse(pick.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Tap(items, 1);
		Tap(items, 5);
		assertTrue(pick.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[SpO2, Stress]", Graphs(trends));
		assertEquals("1,5", MainActivity.TrendAreas.get());
		assertTrue(new String(Files.readAllBytes(Paths.get(AppSettings.OptionsStream.FileName))).contains("TrendAreas=1,5\n"));

		// A long press opens that test's result.
		Touch(rows.getChildAt(0), true);
		AwaitFragment(land, FrgResults.class);
		assertEquals(newer.CreationDate, ((FrgResults)land.CurFragment).TestId);
		land.CmHome();
		Await("home", () -> land.CurFragment == null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, land.getRequestedOrientation());
	}

	/** With the pressure option, item 0 is the test's pressure: its title, no units, its value in the tables. */
	@Test
	public void PressureItemHasATitleAndAValue() {
		AngioCodeApplication.UsePressure = true;
		try {
			UserProfile up = MainActivity.CurUser = new UserProfile();
			TestResult r = new TestResult("", MainUti.GetRoundedTimeInMillis());
			r.SysP = 125;
			r.DiaP = 82;
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MSG_BPRESSURE), r.GetOneResultItemTitle(0));
			assertEquals("", r.GetOneResultItemUnits(0, false));
			assertEquals("bpm", r.GetOneResultItemUnits(1, false));
			POneResultTable one = new POneResultTable(RuntimeEnvironment.getApplication(), null);
			one.TResult = r;
			one.CalcTablePars();
			assertTrue(one.TableColumnWidths[1] > 0);
			up.TestResults.ThisList.add(r);
			ResultTextTableOD list = new ResultTextTableOD();
			list.Rebuild(up);
			assertTrue(list.ResultColumnWidths[0] > 0);
		} finally {
			AngioCodeApplication.UsePressure = false;
			MainActivity.CurUser = null;
		}
	}

	/**
	 * A row's value table on the home screen takes, at any width, as many columns as fit in it:
	 * no column is narrower than an item in it (one column aside, for a width below an item's).
	 */
	@Test
	public void ValueTableFitsItsWidth() {
		MainActivity act = FirstUser("Petrova", "Olga");
		assertTrue(new TestResult(ResultListTest.RESULT, System.currentTimeMillis() / 1000 * 1000).Save(true));
		EvHandler.Send_OnCustomEvent(3, 0, 1);
		RecyclerView list = act.findViewById(R.id.IDC_RESULT_LIST);
		Await("one row", () -> list.getChildCount() == 1);
		PResultTable table = list.getChildAt(0).findViewById(R.id.IDC_RESULT_TABLE);
		ResultTextTableOD t = act.RTextTable;
		for (int w = 100; w <= 720; w += 5) {
			table.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			for (int x = 0; x < t.ResultColumnWidths.length; x++)
				assertTrue(w + ": " + Arrays.toString(t.ResultColumnWidths) + " in " + Arrays.toString(t.TableColumnWidths),
					t.NumColumns == 1 || t.TableColumnWidths[x % t.NumColumns] >= t.ResultColumnWidths[x]);
		}
	}

	/**
	 * A trend graph whose sample starts right of the axis start (values at x 2, 3, 4 of 0..4) draws
	 * from its first point on; a labelled line draws its text's outline and fill in its own size,
	 * although another line on the layer set the shared paint to another size since.
	 */
	@Test
	public void TrendGraphPointsAndLabelSizes() {
		TrendGraphArea area = new TrendGraphArea(RuntimeEnvironment.getApplication());
		area.W = 400;
		area.H = 200;
		area.Values = new float[]{10, 20, 30};
		area.DrawPoints = new PointParam[]{new PointParam(), new PointParam(), new PointParam()};
		area.MinY = 0;
		area.MaxY = 40;
		area.MinX = 0;
		area.MaxX = 4;
		area.MinValueX = 2;
		area.MaxValueX = 4;
		area.OnParamsChange();
		for (int i = 0; i < 3; i++)
			assertEquals("point " + i, area.GetXPointF(i + 2), area.DrawPoints[i].X, area.GraphPenWidth);

		new GraphLine(area, 1, false, 0, 0, 100, 0, 0, 1, "Other", area.ValueTextSize / 2, 1, 1);
		List<Float> sizes = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sizes.add(paint.getTextSize());
			}
		};
		Splitter(area).Draw(canvas);
		assertEquals("[" + area.ValueTextSize + ".0, " + area.ValueTextSize + ".0]", sizes.toString());
	}

	// ---- what a user does, and what the host does for Android --------------------------------

	/** A demo test from the home screen, back home: its saved result. */
	static TestResult OneDemoResult(MainActivity act) {
		TestResult r = DemoHost.RunTest(act);
		act.onBackPressed();
		Await("home", () -> act.CurFragment == null);
		return r;
	}

	/** A tap on a row of the result list: the result's screen with all its pages. */
	static FrgResults Open(MainActivity act, int row) {
		RecyclerView list = act.findViewById(R.id.IDC_RESULT_LIST);
		Await("rows", () -> list.getChildCount() > row);
		Touch(list.getChildAt(row), false);
		AwaitFragment(act, FrgResults.class);
		FrgResults res = (FrgResults)act.CurFragment;
		Await("pages", () -> res.PAdapter.CreatedFragments.size() == res.PAdapter.getCount());
		return res;
	}

	/** Menu Comment, the text typed, OK. */
	static void Comment(MainActivity act, String text) {
		Option(act, R.id.IDC_EDIT_COMMENT);
		((EditText)Box().findViewById(R.id.IDC_NAME)).setText(text);
		Answer(DialogInterface.BUTTON_POSITIVE);
	}

	static String DbComment(TestResult r) {
		try (Cursor c = AngioCodeApplication.DBase.DB.rawQuery(
				"select UserComment from Results where CreationDate=?", new String[]{Long.toString(r.CreationDate)})) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	/**
	 * Android's part in setRequestedOrientation: the screen turns to landscape when the activity
	 * asks for it, or back upright when it hands the orientation to the sensor; the activity,
	 * which handles no configuration change itself, is created anew.
	 */
	static MainActivity Turn(MainActivity act) {
		int asked = act.getRequestedOrientation();
		boolean land = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land)
			RuntimeEnvironment.setQualifiers("+land");
		else if (asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR && land)
			RuntimeEnvironment.setQualifiers("+port");
		else
			return act;
		// The new window is laid out in recreate's own focus step, before the host's clock moves on.
		ShadowChoreographer.setPaused(false);
		AppHost.Controller.recreate();
		ShadowChoreographer.setPaused(true);
		AppHost.Pump(300);
		return AppHost.Controller.get();
	}

	/** A tap on a row of a dialog's list, scrolled into view first; tells whether it is checked. */
	static boolean Tap(ListView list, int pos) {
		list.setSelection(pos);
		AppHost.Pump(100);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		return list.isItemChecked(pos);
	}

	static String Graphs(FrgTrends trends) {
		List<String> names = new ArrayList<>();
		for (TrendGraphArea a : trends.Areas)
			names.add(a.ResultName);
		return names.toString();
	}

	static GraphLine Splitter(TrendGraphArea area) {
		return (GraphLine)area.GraphObjects.FindObject(1, 16384);
	}

	static float Value(TestResult test, String name) {
		return (float)test.FindResult(name).GetFloatValue();
	}

	static String Text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	static int Count(String s, String what) {
		int n = 0;
		for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1))
			n++;
		return n;
	}
}
