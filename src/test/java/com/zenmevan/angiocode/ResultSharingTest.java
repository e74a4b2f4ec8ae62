package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.ResultsTest.*;
import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs 8, 9, 10 and 11 hand files to other apps through the app's FileProvider. androidx keeps the
 * provider's folders from the first use in a process, and the tests of a class share one process
 * with a fresh folder each: so the class has one test, which walks the four jobs on one demo result.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultSharingTest extends AppTest {

	@After
	public void End() {
		DemoHost.Close();
	}

	@Test
	public void ConclusionTableTextPdfAndDatabaseShared() throws Exception {
		MainActivity act = FirstUser("Petrova", "Olga");
		TestResult test = OneDemoResult(act);
		Open(act, 0);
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
			if (r.DisplayInDetails && r.IsValueValid())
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
		assertTrue(html, html.contains("<table width=\"100%\">")
			&& html.contains("<td>Parameter</td><td>Norm</td><td>Value</td><td>Conclusion</td>"));
		for (ScanResult r : test)
			if (r.DisplayInDetails && r.IsValueValid())
				assertTrue(r.DBName, html.contains("<tr><td>" + r.GetDescription() + "</td><td align=center>"
					+ Html(r.GetNormalRangeString()) + "</td>"));
		pngs = Images(land, html);
		land.onBackPressed();
		AwaitFragment(land, FrgResults.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, land.getRequestedOrientation());
		for (File png : pngs)
			assertFalse(png.getName(), png.exists());
		act = Turn(land);
		AwaitFragment(act, FrgResults.class);

		// Job 10. Short text: each shown result that has a value, with its units.
		Intent sent = Share(act, 0);
		assertEquals("text/plain", sent.getType());
		StringBuilder lines = new StringBuilder();
		for (ScanResult r : test)
			if (r.DisplayInDetails && r.IsValueValid())
				lines.append(r.GetDescription()).append(": ").append(r.Print()).append(" ").append(r.GetUnits()).append("\n");
		assertEquals(lines.toString().replace(" %", "%"), sent.getStringExtra(Intent.EXTRA_TEXT));

		// Full text: the patient, the date, the comment, then each result with its conclusion.
		sent = Share(act, 1);
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(MainActivity.CurUser.GetDescription2Html())
			&& text.contains("\nDate of birth: 05/17/1980\nHeight: 168 cm\n")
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
		assertTrue(Count(pdf, "/Type /Page\n") > 1);

		// Job 9: the result list as a table, shared as an HTML file in cache/Conclusion.
		act.CmHome();
		MainActivity home = act;
		Await("home", () -> home.CurFragment == null);
		RecyclerView list = act.findViewById(R.id.IDC_RESULT_LIST);
		Touch(list.getChildAt(0), true);
		Popup(act, R.id.IDC_AS_TABLE);
		AwaitFragment(act, FrgResultsTable.class);
		FrgResultsTable table = (FrgResultsTable)act.CurFragment;
		act.findViewById(R.id.BTN_TB_LEFT).performClick();
		AppHost.Pump(200);
		sent = Sent();
		assertEquals("text/html", sent.getType());
		assertEquals("Petrova Olga: Test results", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(uri.toString(), uri.toString().startsWith("content://com.zenmevan.angiocode.provider/cache/Conclusion/ResultList-Share")
			&& uri.toString().endsWith(".html"));
		assertEquals(table.HtmlText, new String(Read(act, uri), StandardCharsets.UTF_8));
		assertTrue(table.HtmlText.contains("<td>after lunch</td></tr>"));
		act.CmHome();
		Await("home", () -> home.CurFragment == null);
		act.onBackPressed();

		// Job 11: the users' menu shares a copy of the database, closed for the copy, then open
		// again; the sync setting, off meanwhile, is back.
		int sync = MainActivity.CloudSyncMode.get();
		Drawer(act, R.id.IDC_USERS);
		AwaitFragment(act, FrgUsers.class);
		Option(act, R.id.IDC_SHARE_DB);
		sent = Sent();
		assertEquals("application/octet-stream", sent.getType());
		assertEquals("AngioCode database", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.zenmevan.angiocode.provider/cache/Database.db", uri.toString());
		byte[] copy = Read(act, uri);
		assertEquals("SQLite format 3\0", new String(copy, 0, 16, StandardCharsets.US_ASCII));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(act.getCacheDir(), "Database.db").getPath(), null,
			SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select u.LastName, r.UserComment from Users u join Results r on r.UserId = u.Id", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Petrova after lunch", c.getString(0) + " " + c.getString(1));
			assertEquals(1, c.getCount());
		} finally {
			db.close();
		}
		assertTrue(AngioCodeApplication.DBase.IsValid());
		assertEquals(1, AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Results"));
		assertEquals(sync, MainActivity.CloudSyncMode.get());
		assertEquals(View.VISIBLE, act.CurFragment.getView().getVisibility());
	}

	/** Menu Share, a format picked, OK: the intent handed to the chooser. */
	private static Intent Share(MainActivity act, int format) {
		Option(act, R.id.IDC_SHARE);
		assertTrue(Tap(Box().getListView(), format));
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

	/** A text as ACHtml writes it. */
	private static String Html(String s) {
		return s.replace("%", "&#37;").replace("\n", "<br>");
	}
}
