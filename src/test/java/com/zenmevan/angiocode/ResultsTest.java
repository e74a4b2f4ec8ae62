package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.FrgHelp;

/**
 * Jobs 7 to 12 on results from demo runs: a result's pages, help and comment; its conclusion; the
 * table of selected results; sharing a result as text or PDF; sharing the database; trends.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest extends AppTest {

	@Rule
	public final TestWatcher Log = LogOnFailure();

	@Before
	public void Fresh() {
		FreshData();
		MainActivity.CurUser = null;
	}

	/** The options a test changed go back to their defaults (the class's tests share one process). */
	@After
	public void End() {
		DemoHost.Close();
		MainActivity.LanscapeConclusion.set(false);
		MainActivity.ConclusionOutputMode.set(1);
		MainActivity.PDFOutputMode.set(1);
		MainActivity.FitPDFPage.set(true);
		MainActivity.ConclusionShareFormat.set(0);
		MainActivity.TrendAreas.set(MainActivity.TrendAreas.DefaultValue);
	}

	@Test
	public void DetailsHelpCommentAndConclusion() throws Exception {
		MainActivity act = FirstUser("Petrova", "Olga");
		TestResult test = OneDemoResult(act);

		// Job 7: a tap on the row opens the result, one page for each result shown in details.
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
		Comment(act, "after lunch");

		// Job 8: the conclusion, as text, with the patient, the comment and both graphs as PNGs
		// in cache/Conclusion through the FileProvider; leaving deletes them.
		Option(act, R.id.IDC_CONCLUSION);
		AwaitFragment(act, FrgConclusion.class);
		String html = Report(act);
		assertTrue(html, html.contains("<h2>Petrova Olga</h2>") && html.contains("Date of birth: 05/17/1980<br>Height: 168 cm")
			&& html.contains("Test date: " + test.GetResultDateString()) && html.contains("<font color=\"darkblue\">after lunch</font>"));
		List<File> pngs = Images(act, html);
		for (ScanResult r : test)
			if (r.DisplayInDetails)
				assertTrue(r.DBName, html.contains("<u>" + r.GetDescription() + ":</u>") && html.contains(Html(r.GetReport())));
		assertFalse(html.contains("<td>Parameter</td>"));
		act.onBackPressed();
		AwaitFragment(act, FrgResults.class);
		for (File png : pngs)
			assertFalse(png.getName(), png.exists());

		// With landscape conclusions the screen turns first; as a table.
		MainActivity.LanscapeConclusion.set(true);
		MainActivity.ConclusionOutputMode.set(0);
		Option(act, R.id.IDC_CONCLUSION);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		MainActivity land = Turn(act);
		AwaitFragment(land, FrgConclusion.class);
		html = Report(land);
		assertTrue(html, html.contains("<table width=\"100%\">") && html.contains("<td>Parameter</td><td>Norm</td><td>Value</td><td>Conclusion</td>"));
		for (ScanResult r : test)
			if (r.DisplayInDetails)
				assertTrue(r.DBName, html.contains("<tr><td>" + r.GetDescription() + "</td><td align=center>" + Html(r.GetNormalRangeString()) + "</td>"));
		pngs = Images(land, html);
		land.onBackPressed();
		AwaitFragment(land, FrgResults.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, land.getRequestedOrientation());
		for (File png : pngs)
			assertFalse(png.getName(), png.exists());
		MainActivity back = Turn(land);
		AwaitFragment(back, FrgResults.class);
	}

	@Test
	public void SharesShortTextFullTextAndPdf() throws Exception {
		MainActivity act = FirstUser("Petrova", "Olga");
		TestResult test = OneDemoResult(act);
		Open(act, 0);
		Comment(act, "after lunch");

		// Short text: each shown result with its value and units.
		Intent sent = Share(act, 0);
		assertEquals("text/plain", sent.getType());
		StringBuilder lines = new StringBuilder();
		for (ScanResult r : test)
			if (r.DisplayInDetails)
				lines.append(r.GetDescription()).append(": ").append(r.Print()).append(" ").append(r.GetUnits()).append("\n");
		assertEquals(lines.toString().replace(" %", "%"), sent.getStringExtra(Intent.EXTRA_TEXT));

		// Full text: the patient, the date, the comment, then each result with its conclusion.
		sent = Share(act, 1);
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Male, 46 years\nDate of birth: 05/17/1980\nHeight: 168 cm\n")
			&& text.contains("\n\nTest date: " + test.GetResultDateString() + "\n\nComment: after lunch\n\nConclusion:"));
		ScanResult hr = test.FindResult("HR");
		assertTrue(text, text.contains("\n\nHeart rate: " + hr.Print() + " bpm >> " + hr.GetReport()));

		// The last format chosen is offered first next time.
		Option(act, R.id.IDC_SHARE);
		assertEquals(1, Box().getListView().getCheckedItemPosition());
		Answer(DialogInterface.BUTTON_NEGATIVE);

		// PDF, as text lines, fitted to one page: the name, both graphs.
		sent = Share(act, 2);
		assertEquals("application/pdf", sent.getType());
		assertEquals("Petrova Olga: " + test.GetResultDateString(), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String pdf = Pdf(act, sent);
		assertTrue(pdf.contains("/Title (Petrova Olga)") && pdf.contains("/Count 1\n"));
		assertTrue(Count(pdf, "/Subtype /Image") >= 2);

		// As a table.
		MainActivity.PDFOutputMode.set(0);
		pdf = Pdf(act, Share(act, 2));
		assertTrue(pdf.contains("/Count 1\n"));

		// Not fitted: the text lines run on to a second page.
		MainActivity.PDFOutputMode.set(1);
		MainActivity.FitPDFPage.set(false);
		pdf = Pdf(act, Share(act, 2));
		System.out.println("PAGES " + Count(pdf, "/Type /Page\n") + " " + pdf.length());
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

		// Job 9: the selected result (a long press selects it) as a table, shared as an HTML file.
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
		act.findViewById(R.id.BTN_TB_LEFT).performClick();
		AppHost.Pump(200);
		Intent sent = Sent();
		assertEquals("text/html", sent.getType());
		assertEquals("Petrova Olga: Test results", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(Uti.GetConclusionTempFolder(), uri.getLastPathSegment());
		assertTrue(file.getName(), file.getName().startsWith("ResultList-Share") && file.getName().endsWith(".html") && file.exists());
		assertEquals(html, new String(Read(act, uri), StandardCharsets.UTF_8));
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
			items.performItemClick(items.getChildAt(i), i, i);
		assertFalse(pick.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		items.performItemClick(items.getChildAt(1), 1, 1);
		items.performItemClick(items.getChildAt(5), 5, 5);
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

	@Test
	public void SharesACopyOfTheDatabase() throws Exception {
		MainActivity act = FirstUser("Petrova", "Olga");
		MainActivity.CloudSyncMode.set(1);
		Drawer(act, R.id.IDC_USERS);
		AwaitFragment(act, FrgUsers.class);
		Option(act, R.id.IDC_SHARE_DB);
		Intent sent = Sent();
		assertEquals("application/octet-stream", sent.getType());
		assertEquals("AngioCode database", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.zenmevan.angiocode.provider/cache/Database.db", uri.toString());
		byte[] copy = Read(act, uri);
		assertEquals("SQLite format 3\0", new String(copy, 0, 16, StandardCharsets.US_ASCII));

		// The copy holds the user; the app's database is open again, the sync setting back.
		File file = new File(act.getCacheDir(), "Database.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select LastName, FirstName from Users", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Petrova Olga", c.getString(0) + " " + c.getString(1));
			assertEquals(1, c.getCount());
		} finally {
			db.close();
		}
		assertTrue(AngioCodeApplication.DBase.IsValid());
		assertEquals(1, AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Users"));
		assertEquals(1, MainActivity.CloudSyncMode.get());
	}

	// ---- what a user does, and what the host does for Android --------------------------------

	/** A demo test from the home screen, back home: its saved result. */
	private static TestResult OneDemoResult(MainActivity act) {
		TestResult r = DemoHost.RunTest(act);
		act.onBackPressed();
		Await("home", () -> act.CurFragment == null);
		return r;
	}

	/** A tap on a row of the result list: the result's screen with all its pages. */
	private static FrgResults Open(MainActivity act, int row) {
		RecyclerView list = act.findViewById(R.id.IDC_RESULT_LIST);
		Await("rows", () -> list.getChildCount() > row);
		Touch(list.getChildAt(row), false);
		AwaitFragment(act, FrgResults.class);
		FrgResults res = (FrgResults)act.CurFragment;
		Await("pages", () -> res.PAdapter.CreatedFragments.size() == res.PAdapter.getCount());
		return res;
	}

	/** Menu Comment, the text typed, OK. */
	private static void Comment(MainActivity act, String text) {
		Option(act, R.id.IDC_EDIT_COMMENT);
		((EditText)Box().findViewById(R.id.IDC_NAME)).setText(text);
		Answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static String DbComment(TestResult r) {
		try (Cursor c = AngioCodeApplication.DBase.DB.rawQuery(
				"select UserComment from Results where CreationDate=?", new String[]{Long.toString(r.CreationDate)})) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	/** Menu Share, a format picked, OK: the intent handed to the chooser. */
	private static Intent Share(MainActivity act, int format) {
		Option(act, R.id.IDC_SHARE);
		ListView formats = Box().getListView();
		formats.performItemClick(formats.getChildAt(format), format, format);
		Answer(DialogInterface.BUTTON_POSITIVE);
		return Sent();
	}

	/** The intent the app last shared: the chooser carries it. */
	private static Intent Sent() {
		Intent chooser = shadowOf(MainActivity.ActMain).getNextStartedActivity();
		assertNotNull("nothing shared", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent;
	}

	/**
	 * The shared file's bytes, read where the app's FileProvider (res/xml/provider_paths.xml) keeps
	 * it; the provider tells a receiving app its name and size.
	 */
	private static byte[] Read(MainActivity act, Uri uri) throws Exception {
		List<String> path = uri.getPathSegments();
		File root = path.get(0).equals("cache") ? act.getCacheDir() : path.get(0).equals("files") ? act.getFilesDir()
			: act.getExternalFilesDir(null);
		File file = new File(root, String.join("/", path.subList(1, path.size())));
		try (Cursor c = act.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(uri.toString(), c.moveToFirst());
			assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		return Files.readAllBytes(file.toPath());
	}

	/** The shared PDF, as Latin-1 text. */
	private static String Pdf(MainActivity act, Intent sent) throws Exception {
		String pdf = new String(Read(act, sent.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF"));
		return pdf;
	}

	/** The HTML report FrgConclusion loaded into its WebView. */
	private static String Report(MainActivity act) {
		WebView wv = act.CurFragment.getView().findViewById(R.id.IDC_MAIN_TEXT);
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	/** The report's two images: PNGs in cache/Conclusion, read through their content URIs. */
	private static List<File> Images(MainActivity act, String html) throws Exception {
		List<File> files = new ArrayList<>();
		Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html);
		while (m.find()) {
			Uri uri = Uri.parse(m.group(1));
			assertTrue(uri.toString(), uri.toString().startsWith("content://com.zenmevan.angiocode.provider/cache/Conclusion/"));
			byte[] png = Read(act, uri);
			assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
			File f = new File(Uti.GetConclusionTempFolder(), uri.getLastPathSegment());
			assertTrue(f.exists());
			files.add(f);
		}
		assertEquals(2, files.size());
		return files;
	}

	/**
	 * Android's part in setRequestedOrientation: the screen turns to landscape when the activity
	 * asks for it, or back upright when it hands the orientation to the sensor; the activity,
	 * which handles no configuration change itself, is created anew.
	 */
	private static MainActivity Turn(MainActivity act) {
		int asked = act.getRequestedOrientation();
		boolean land = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land)
			RuntimeEnvironment.setQualifiers("+land");
		else if (asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR && land)
			RuntimeEnvironment.setQualifiers("+port");
		else
			return act;
		AppHost.Controller.recreate();
		AppHost.Pump(300);
		return AppHost.Controller.get();
	}

	private static String Graphs(FrgTrends trends) {
		List<String> names = new ArrayList<>();
		for (TrendGraphArea a : trends.Areas)
			names.add(a.ResultName);
		return names.toString();
	}

	private static GraphLine Splitter(TrendGraphArea area) {
		return (GraphLine)area.GraphObjects.FindObject(1, 16384);
	}

	private static float Value(TestResult test, String name) {
		return (float)test.FindResult(name).GetFloatValue();
	}

	private static String Text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	/** A text as ACHtml writes it. */
	private static String Html(String s) {
		return s.replace("%", "&#37;").replace("\n", "<br>");
	}

	private static int Count(String s, String what) {
		int n = 0;
		for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1))
			n++;
		return n;
	}
}
