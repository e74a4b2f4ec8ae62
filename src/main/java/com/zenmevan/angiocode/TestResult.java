/*
 * Holds one test's set of scan results together with its pressures, duration, creation time, user
 * comment, pulse-wave images and stress samples, and turns it into a stored row or a PDF report.
 * There are three ways to build one: from a Results database row, from an INI result string, or
 * from a memory-card scan with its idx file. Each way calls CreateScanResults first and then lets
 * every ScanResult read its own value from that source. Save writes everything back to the Results
 * table, with values, images and idx text serialized into the SystemComment INI stream. The PDF
 * builder draws the graphs through ImageLoader and retries at smaller scales when fit-to-page is
 * enabled.
 */
package com.zenmevan.angiocode;

import android.graphics.Color;
import android.graphics.Point;

import com.pdfjet.A4;
import com.pdfjet.Align;
import com.pdfjet.Cell;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Table;
import com.pdfjet.TextBlock;
import com.pdfjet.TextBox;
import com.pdfjet.TextLine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.IntList;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PIntEnvVar;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.PTime;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;
import ru.zenmevan.vk.ptoolbaractivity.WaitCursorHider;
import ru.zenmevan.vk.sqlitedb.PRecord;
import ru.zenmevan.vk.sqlitedb.PRecordSet;
import ru.zenmevan.vk.vectors.PByteArray;
import ru.zenmevan.vk.vectors.PByteBuffer;

/**
 * Instances sort newest first and compare equal by CreationDate alone, so two tests taken at the
 * same millisecond count as the same test.
 */
public class TestResult extends PSContainer<ScanResult> implements Comparable {
	/**
	 * Colours for successive wave images in the PDF graph; ApplyImagesToGraphArea uses the first
	 * entry for any image whose index has no matching entry.
	 */
	public static final int[] ConclusionWaveColorIds = { R.color.CID_WAVE_C1, R.color.CID_WAVE_C2, R.color.CID_WAVE_C3 };
	public static String LastUserComment;
	public UserProfile UProfile;
	public long CreationDate;
	public int UserId;
	/**
	 * Number of results with DisplayInDetails set, computed by CreateScanResults; the optional
	 * pressure item is not included here.
	 */
	public int ResultCount;
	public boolean CheckedInList;
	/**
	 * A value of 0 means the pressure was not captured; GetPressureString then shows MSG_PRESS_NC.
	 */
	public int SysP, DiaP;
	public int Duration;
	public String CreationDateString;
	/**
	 * INI text stored in the SystemComment column: a TestResults section with per-result values,
	 * PWImageN hex keys, StressImage and UsingFP, plus an optional IdxFile section.
	 */
	public final INIStream SystemCommentStream;
	public String UserComment = "";
	/**
	 * Up to five wave buffers, stored as keys PWImage1..PWImageN; null when the source had none.
	 */
	public PSContainer<PByteBuffer> WaveImages;
	public IntList StressImage;
	/**
	 * Full text of a memory-card idx file, set only by the card constructor; Save embeds it under
	 * the IdxFile section.
	 */
	public String IdxText;
	//
	public TestResult(UserProfile UProfile, PRecord R) {
		// Loads a stored test from one Results row; the pressures, duration, date and comments
		// come from named columns.
		this.UProfile = UProfile;
		UserId = R.FieldGetInt("UserId");
		int ScanType = R.FieldGetInt("ScanType");
		//
		Duration = R.FieldGetInt("Duration");
		SysP = R.FieldGetInt("SysP");
		DiaP = R.FieldGetInt("DiaP");
		CreationDate = R.FieldGetLong("CreationDate");
		long LastModified = R.FieldGetLong("LastModified");
		//
		UserComment = R.FieldGetString("UserComment");
		CreationDateString = MainUti.TimeToString(CreationDate);
		// TestResults is made the current section so later reads and writes on this stream land
		// there.
		SystemCommentStream = new INIStream(R.FieldGetString("SystemComment"));
		SystemCommentStream.OutSection("TestResults");
		//
		CreateScanResults();
		//
		Iterator<ScanResult> I = iterator();
		while (I.hasNext())
			I.next().ReadValue(R);
	}
	@SuppressWarnings("unchecked")
	public final void CreateScanResults() {
		add(new ResultHR(UProfile, this));
		add(new ResultSpO2(UProfile, this));
		add(new ResultPI(UProfile, this));
		add(new ResultVA(UProfile, this));
		add(new ResultAIp75(UProfile, this));
		add(new ResultCT(UProfile, this));
		add(new ResultEDP(UProfile, this));
		add(new ResultBI(UProfile, this));
		add(new ResultSL(UProfile, this));
		add(new ResultPD(UProfile, this));
		ResultCount = 0;
		Iterator<ScanResult> I = iterator();
		while (I.hasNext()) {
			ScanResult R = I.next();
			// UpdateValueDescriptors runs before DisplayInDetails is checked, so the count
			// reflects each result's refreshed state.
			R.UpdateValueDescriptors();
			if (R.DisplayInDetails)
				ResultCount++;
		}
	}
	/**
	 * Linear search by database column name; returns null when no result matches.
	 */
	public ScanResult FindResult(String DBName) {
		Iterator<ScanResult> I = iterator();
		while (I.hasNext()) {
			ScanResult R = I.next();
			if (R.DBName.equals(DBName))
				return R;
		}
		return null;
	}
	@Override
	public int compareTo(Object other) {
		TestResult R = (TestResult)other;
		// Returns -1 when this test is newer, so sorting puts the latest test first; equal dates
		// and a null argument give 1, never 0. Example: this=2000, other=1000 gives -1.
		return (R != null && CreationDate - R.CreationDate > 0) ? -1 : 1;
	}
	@Override
	public boolean equals(Object Other) {
		return Other instanceof TestResult ? CreationDate == ((TestResult)Other).CreationDate : false;
	}
	@Override
	public String toString() {
		// Each result's text is appended after a ", " separator to the builder obtained from the
		// shared store for the date string.
		StringBuilder SB = MainUti.StringBuilderStore.GetObject(CreationDateString);
		Iterator<ScanResult> I = iterator();
		while (I.hasNext()) {
			SB.append(", ");
			SB.append(I.next().toString());
		}
		return SB.toString();
	}
	/**
	 * Upserts the row keyed by CreationDate: a new record is added when none exists; otherwise
	 * OldWhere identifies the existing row for Bind. Returns false when Bind reports a negative
	 * result.
	 */
	public boolean Save(boolean Assign) {
		boolean Stored = true;
		PRecordSet RSet = new PRecordSet(AngioCodeApplication.DBase, "Results", "select * from Results where CreationDate=%d", CreationDate);
		String OldWhere = null;
		PRecord R;
		if (RSet.IsEmpty())
			R = RSet.AddNewRecord();
		else {
			R = RSet.GetRecord(0);
			OldWhere = MainUti.fsstr("CreationDate=%d", R.FieldGetLong("CreationDate"));
		}
		//
		SystemCommentStream.OutSection("TestResults");
		Iterator<ScanResult> I = iterator();
		while (I.hasNext()) {
			ScanResult SR = I.next();
			// Only valid values are written, using each result's Print text under its DBName key.
			if (SR.IsValueValid())
				SystemCommentStream.Out(SR.DBName, SR.Print());
		}
		// UsingFP is always stored as 1 through the item returned by GetItem.
		SystemCommentStream.GetItem("UsingFP").Value = String.valueOf(1);
		// With no stress samples, GetItem is not called, so any StressImage item already in the
		// stream stays as it was.
		if (StressImage != null && StressImage.UserSize != 0) {
			String StressD = StressImage.ToAscii();
			SystemCommentStream.GetItem("StressImage").Value = StressD == null ? "" : StressD;
		}
		if (WaveImages != null) {
			// Keys are numbered from 1, so index 0 becomes PWImage1; ReadImages reads back only
			// PWImage1..PWImage5 and decodes the hex with HexStringToBytes.
			for (int I1 = 0; WaveImages.IsValidIndex(I1); I1++) {
				String PWImageN = MainUti.fsstr("PWImage%d", I1 + 1);
				PByteBuffer PWImage = WaveImages.get(I1);
				MainUti._assert_if_true(PWImage.Data == null);
				// A missing buffer is flagged by the assert and then stored as an empty string
				// rather than skipped.
				String H = PWImage.Data == null ? "" : MainUti.BytesToHexString(PWImage.Data, 0, PWImage.Data.length, false, "");
				SystemCommentStream.Out(PWImageN, H);
			}
		}
		//
		if (IdxText != null) {
			INIStream IdxStream = new INIStream(IdxText);
			IdxStream.Level++; // hide [IdxFile]
			// The IdxFile section is created on first use; its child stream is then reloaded from
			// the idx text on each save.
			INIStream.SectionItem SecI = SystemCommentStream.FindSection("IdxFile");
			if (SecI == null) {
				SystemCommentStream.OutSection("IdxFile");
				SecI = SystemCommentStream.FindSection("IdxFile");
			}
			if (SecI.ChildStream == null)
				SecI.ChildStream = new INIStream(SystemCommentStream);
			SecI.ChildStream.InitFromString(IdxStream.BuildOutput());
		}
		//
		R.FieldSetLong("CreationDate", CreationDate);
		R.FieldSetInt("UserId", UserId);
		// ScanType is always written as 0, whatever the row held before.
		R.FieldSetInt("ScanType", 0);
		R.FieldSetInt("Duration", Duration);
		R.FieldSetInt("SysP", SysP);
		R.FieldSetInt("DiaP", DiaP);
		//
		R.FieldSetString("UserComment", UserComment);
		// The stream is serialized only after every change above, so this step must stay after the
		// image and idx updates.
		R.FieldSetString("SystemComment", SystemCommentStream.BuildOutput());
		I = iterator();
		while (I.hasNext()) {
			ScanResult SR = I.next();
			SR.WriteValue(R);
		}
		if (R.Bind(Assign, OldWhere) < 0)
			Stored = false;
		return Stored;
	}
	public String GetResultDateString() {
		return GetResultDateString(true);
	}
	public String GetResultDateString(boolean ShowSeconds) {
		// Flag word for MainUti.TimeToString: bit 2 adds seconds, and 0x100 is set for the Russian
		// locale.
		int F = 0x8405;
		if (ShowSeconds)
			F |= 2;
		if (MainUti.IsRussian)
			F |= 0x100;
		return MainUti.TimeToString(CreationDate, F);
	}

	/**
	 * Fills the results from an INI string whose data sits under a Results section; an empty
	 * string leaves the object unchanged, and a zero Timestamp keeps the current CreationDate.
	 */
	public void SetFromResultString(String SResult) {
		if (SResult.isEmpty())
			return;
		INIStream INI = new INIStream(SResult);
		INI.OutSection("Results");
		int Timestamp = INI.In("Timestamp", 0);
		if (Timestamp != 0) {
			// high word and low word of the packed timestamp
			PTime T = new PTime((short)(Timestamp >>> 16), MainUti.LOWORD(Timestamp), false);
			CreationDate = T.Millis;
		}
		//
		ReadImages(INI);
		Iterator<ScanResult> I = iterator();
		while (I.hasNext()) {
			I.next().SetFromINIStream(INI);
		}
		I = iterator();
		while (I.hasNext())
			I.next().UpdateValueDescriptors();
	}
	/**
	 * Clears both images first, so absent keys leave them null; gaps are compacted, e.g. PWImage1
	 * and PWImage3 present become indices 0 and 1.
	 */
	public void ReadImages(INIStream INI) {
		WaveImages = null;
		StressImage = null;
		for (int I = 1; I <= 5; I++) {
			String PWImageN = INI.In(MainUti.fsstr("PWImage%d", I), "");
			if (!PWImageN.isEmpty()) {
				if (WaveImages == null) {
					// The container is created lazily, only when at least one PWImage key is
					// non-empty.
					WaveImages = new PSContainer<PByteBuffer>(5);
				}
				PByteBuffer PWImage = new PByteBuffer();
				byte[] A = MainUti.HexStringToBytes(PWImageN);
				PWImage.Size = 0;
				PWImage.SetData(A, A.length);
				WaveImages.add(PWImage);
			}
		}
		String StressD = INI.In("StressImage", "");
		if (!StressD.isEmpty()) {
			StressImage = new IntList(StressD, 16, false);
		}
	}
	/**
	 * Builds a fresh result from a live test string for the current user, taking pressures from
	 * the profile and the duration from ACTest.TabWaveCount.
	 */
	public TestResult(final String SResult, long CreationMillis) {
		UProfile = MainActivity.CurUser;
		UserId = UProfile.Id;
		SysP = UProfile.mSysPressure;
		DiaP = UProfile.mDiaPressure;
		int WCount = ACTest.TestWaveCount.get();
		// An out-of-range wave count falls back to table index 0; e.g. with a 4-entry table,
		// WCount=4 is greater than 3 and selects entry 0.
		Duration = ACTest.TabWaveCount[WCount > ACTest.TabWaveCount.length - 1 ? 0 : WCount];
		CreationDate = CreationMillis;
		CreationDateString = MainUti.TimeToString(CreationMillis);
		SystemCommentStream = new INIStream();
		//
		CreateScanResults();
		// CreateScanResults must precede this call because SetFromResultString iterates the
		// results.
		SetFromResultString(SResult);
	}
	/**
	 * Builds a result from a memory-card scan; pressures default to 120/70 when the idx file lacks
	 * them, and Duration stays 0 on this path.
	 */
	public TestResult(MemoryCard.CardScan CS, UserProfile UProfile) {
		this.UProfile = UProfile;
		UserId = UProfile.Id;
		CreationDate = CS.Timestamp;
		CreationDateString = MainUti.TimeToString(CreationDate);
		SystemCommentStream = new INIStream();
		//
		INIStream INI = CS.IdxFile.Stream;
		// The whole idx text is captured before OutSection changes the stream's current section.
		IdxText = INI.BuildOutput();
		INI.OutSection("TestResults");
		SysP = INI.In("SysP", 120);
		DiaP = INI.In("DiaP", 70);
		boolean UsingFP = INI.In("UsingFP", false);
		if (UsingFP)
			ReadImages(INI);
		else if (INI.FindItem("Stress1") != null) {
			StressImage = new IntList(5);
			int I = 1;
			while (true) {
				int SV = INI.In(MainUti.fsstr("Stress%d", I++), -1);
				if (SV != -1)
					StressImage.Add(SV);
				else
					break;
			}
		}
		CreateScanResults();
		Iterator<ScanResult> I = iterator();
		while (I.hasNext())
			I.next().SetFromIdxFile(INI, UsingFP);
	}
	
	public String GetOneResultItemTitle(int I) {
		MainUti._assert_if_true(I >= GetResultItemCount());
		// Asserts the index is in range and returns null past the end; a null ResultAtIndex marks
		// the pressure item, titled MSG_BPRESSURE.
		return I >= GetResultItemCount() ? null : MainUti.Rstring(ResultAtIndex(I) == null ? R.string.MSG_BPRESSURE : ResultAtIndex(I).TestDlgTitleId);
	}
	public int GetResultItemCount() {
		// The displayed results, plus one leading pressure item when UsePressure is on.
		return ResultCount + (AngioCodeApplication.UsePressure ? 1 : 0);
	}
	public ScanResult ResultAtIndex(int Index) {
		// With UsePressure, index 0 is the pressure item (null) and the rest shift down by one;
		// only DisplayInDetails results are counted. Example: Index 2 gives the second displayed
		// result. Indexes past the end also give null.
		if (AngioCodeApplication.UsePressure) {
			if (Index == 0)
				return null;
			else
				Index--;
		}
		Iterator<ScanResult> I = iterator();
		while (I.hasNext()) {
			ScanResult R = I.next();
			if (R.DisplayInDetails) {
				if (Index == 0)
					return R;
				Index--;
			}
		}
		return null;
	}
	// The pressure item's value: for example "120/80", or MSG_PRESS_NC while either value is 0.
	public String GetPressureString() {
		return (SysP == 0 || DiaP == 0) ? MainUti.Rstring(R.string.MSG_PRESS_NC) : MainUti.fsstr(R.string.MSG_PRESS_L, SysP, DiaP);
	}
	public String GetOneResultItemUnits(int I, boolean EmptyIfInvalid) {
		MainUti._assert_if_true(I >= GetResultItemCount());
		if (I >= GetResultItemCount())
			return null;
		//
		ScanResult SR = ResultAtIndex(I);
		// Empty for the pressure item, and for invalid values when EmptyIfInvalid is set.
		return SR == null || EmptyIfInvalid && !SR.IsValueValid() ? "" : SR.GetUnits();
	}
	public void LoadImages() {
		// A no-op once either image is present; otherwise only SystemComment is queried for this
		// user and date.
		if (WaveImages != null || StressImage != null)
			return;
		try {
			PRecordSet Sl = new PRecordSet(AngioCodeApplication.DBase, "Results", MainUti.fsstr("select SystemComment from Results where UserId=%d and CreationDate=%d", UserId, CreationDate));
			if (!Sl.IsEmpty()) {
				PRecord R = Sl.GetRecord(0);
				String SC = R.FieldGetString("SystemComment");
				INIStream IniS = new INIStream(SC);
				if (IniS.FindSection("TestResults") != null) {
					IniS.OutSection("TestResults");
					ReadImages(IniS);
				}
			}
		} catch(Exception E) {
			MainUti.LogError(E, "Failed to load wave/stress images");
		}
	}
	/**
	 * Without fit-to-page it builds once at scale 1. With it, each attempt is 0.1 smaller until a
	 * file results or the scale is no longer above 0.2. Exceptions show an error box and return
	 * null; if every scale fails, null is returned without the box.
	 */
	public File BuildConclusionPDF(IstrContainer IC) {
		try (WaitCursorHider Hj = new WaitCursorHider(R.string.MSG_GEN_CONCL)) {
			File F;
			if (!MainActivity.FitPDFPage.get()) {
				F = DoBuildConclusionPDF(1, IC);
			} else {
				float Scale = 1;
				do {
					F = DoBuildConclusionPDF(Scale, IC);
					Scale -= 0.1f;
				} while (F == null && Scale > 0.2f);
			}
			return F;
		} catch(Exception E) {
			MainUti.LogError(E, "Failed to create PDF file");
			MainUti.ErrBox(R.string.MSG_PDF_FAILED);
		}
		return null;
	}
	/**
	 * Returns null in fit-to-page mode when the content overflows one page, after deleting the
	 * temp file. Y tracks the next free vertical position, and each drawOn result's [1] gives the
	 * bottom of what was drawn.
	 */
	public final File DoBuildConclusionPDF(float Scale, IstrContainer IC) throws Exception {
		UserProfile UP = AngioCodeApplication.Users.FindUserById(UserId);
		String FName = UP.FullName;
		String FN = MainUti.fsstr("%s", FName);
		File F = File.createTempFile("Conclusion-Share", ".pdf", MainUti.LogFilesRoot);
		try (FileOutputStream OS = new FileOutputStream(F); BufferedOutputStream BuffO = new BufferedOutputStream(OS)) {
			PDF pdf = new PDF(BuffO);
			PIntEnvVar CompanyVar = MainUti.IntEnvironment.GetVarPtr("</DeveloperCompany/>");
			pdf.setAuthor(CompanyVar != null ? MainUti.Rstring(CompanyVar.MLValue) : "");
			pdf.setSubject(MainUti.ShortAppName);
			pdf.setTitle(FN);
			MainUti.LogD("Creating PDF: \"%s\"\n", F.getAbsolutePath());
			Font FontRegular = new Font(pdf, MainUti.AppContext.getAssets().open("fonts/OpenSans-Regular.ttf.stream"), Font.STREAM);
			Font FontBold = new Font(pdf, MainUti.AppContext.getAssets().open("fonts/OpenSans-Bold.ttf.stream"), Font.STREAM);
			// Body text is 12 points times Scale; the name title uses 16 and the result table uses
			// 10, all scaled.
			float FSz = Scale * 12;
			FontRegular.setSize(FSz);
			Page Page = new Page(pdf, A4.PORTRAIT);
			float PageW = Page.getWidth();
			// For A4 portrait, about 595 points wide, the margin is about 23.8 points and
			// TextMargin about 6 points.
			float Margin = PageW/25;
			float TextMargin = PageW/100;
			float ColumnW = PageW - 2*Margin;
			float Y = Margin;
			FontBold.setSize(Scale * 16);
			TextBox TB = new TextBox(FontBold, FN);
			TB.setNoBorders();
			TB.setWidth(ColumnW);
			TB.setPosition(Margin, Y);
			TB.drawOn(Page);
			Y = TB.drawOn(Page)[1] + TextMargin;
			// The bold font goes back to body size after the name title.
			FontBold.setSize(FSz);
			String Descript2 = UP.GetDescription2Html();
			TB = new TextBox(FontRegular, Descript2);
			TB.setWidth(ColumnW);
			TB.setPosition(Margin, Y);
			TB.setNoBorders();
			Y = TB.drawOn(Page)[1] + TextMargin;
			String ResultDateLine = MainUti.fsstr("%s: %s", MainUti.Rstring(R.string.MSG_TEST_DATE), GetResultDateString());
			TB = new TextBox(FontRegular, ResultDateLine);
			TB.setWidth(ColumnW);
			TB.setPosition(Margin, Y);
			TB.setNoBorders();
			Y = TB.drawOn(Page)[1] + 4*TextMargin;
			// The comment title and the blue comment text share one line; the text starts at the
			// title's width plus TextMargin.
			if (!UserComment.isEmpty()) {
				String CommentTitle = MainUti.Rstring(R.string.MSG_COMMENT);
				TextLine TL = new TextLine(FontRegular, CommentTitle);
				TL.setLocation(Margin, Y);
				TL.drawOn(Page);
				float AW = FontRegular.stringWidth(CommentTitle);
				TL = new TextLine(FontRegular, UserComment);
				TL.setColor(Color.rgb(0, 0, 164));
				TL.setLocation(Margin + AW + TextMargin, Y);
				Y = TL.drawOn(Page)[1] + 4*TextMargin;
			}
			//
			int WHeight = Math.round(Scale * PageW);
			int WWidth  = Math.round(PageW);
			ImageLoader IL = new ImageLoader(IC, new Point(WWidth, WHeight), Scale);
			if (IL.WaveImageFileName != null && IL.StressImageFileName != null) {
				Table T = new Table();
				List<List<Cell>> tableData = new ArrayList<List<Cell>>();
				{
					List<Cell> row = new ArrayList<Cell>();
					// MSG_CGRAPGS is split on tabs, giving one bold centred header cell per token.
					for (String S : MainUti.StringTokens(MainUti.Rstring(R.string.MSG_CGRAPGS),"\t")) {
						Cell cell = new Cell(FontBold, S);
						cell.setTextAlignment(Align.CENTER);
						row.add(cell);
					}
					tableData.add(row);
				}
				{
					List<Cell> row = new ArrayList<Cell>();
					{
						String WI = MainUti.fsstr("%s/%s", Uti.GetConclusionTempFolder(), IL.WaveImageFileName);
						FileInputStream Is = new FileInputStream(WI);
						Image image = new Image(pdf, Is, ImageType.PNG);
						Cell cell = new Cell(FontBold); // Set an empty String and set an image to this Cell.
						cell.setImage(image);
						row.add(cell);
					}
					{
						String SI = MainUti.fsstr("%s/%s", Uti.GetConclusionTempFolder(), IL.StressImageFileName);
						FileInputStream Is = new FileInputStream(SI);
						Image image = new Image(pdf, Is, ImageType.PNG);
						Cell cell = new Cell(FontBold); // Set an empty String and set an image to this Cell.
						cell.setImage(image);
						row.add(cell);
					}
					tableData.add(row);
				}
				T.setData(tableData);
				T.setLocation(Margin, Y);
				// Column widths are fitted to content before the borders are stripped and the
				// table is drawn.
				T.autoAdjustColumnWidths();
				// Remove borders from all cells.
				for (int i = 0; i < tableData.size(); i++) {
					List<Cell> row = T.getRow(i);
					for (int j = 0; j < row.size(); j++) {
						Cell cell = T.getCellAt(i, j);
						cell.setNoBorders();
					}
				}
				Y = T.drawOn(Page).getY() + 5*TextMargin;
			}
			//
			TextLine TL = new TextLine(FontBold, MainUti.Rstring(R.string.MSG_CONCLUSION1));
			TL.setLocation(Margin, Y);
			TL.setColor(Color.rgb(0, 92, 0));
			Y = TL.drawOn(Page)[1] + 2*TextMargin;
			// PDFOutputMode 0 gives a four-column table; any other value gives one text block per
			// result.
			if (MainActivity.PDFOutputMode.get() == 0) {
				Table T = new Table();
				T.setLocation(Margin, Y);
				FontBold.setSize(Scale * 10);
				List<List<Cell>> tableData = new ArrayList<List<Cell>>();
				{ // header row
					List<Cell> row = new ArrayList<>();
					for (String s : MainUti.StringTokens(MainUti.Rstring(R.string.MSG_REPORT_TITLE), "\t")) {
						// Spaces become line breaks so each word of a header stacks on its own
						// line.
						s = s.replace(' ', '\n');
						Cell cell = new Cell(FontBold, s);
						cell.setVerTextAlignment(Align.CENTER);
						row.add(cell);
					}
					tableData.add(row);
				}
				FontRegular.setSize(Scale * 10);
				Iterator<ScanResult> I = iterator();
				while (I.hasNext()) {
					ScanResult SR = I.next();
					// Only displayed results with valid values get a row.
					if (!SR.DisplayInDetails)
						continue;
					if (!SR.IsValueValid())
						continue;
					List<Cell> row = new ArrayList<>();
					{
						String D = SR.GetDescription();
						Cell cell = new Cell(FontRegular, D);
						cell.setVerTextAlignment(Align.CENTER);
						row.add(cell);
					}
					{
						String D = SR.GetNormalRangeString();
						Cell cell = new Cell(FontRegular, D);
						cell.setTextAlignment(Align.CENTER);
						cell.setVerTextAlignment(Align.CENTER);
						row.add(cell);
					}
					{
							String Units = SR.GetUnits();
							// Commas in the printed value get a line break after them, and units
							// follow after a space when present; e.g. "1,2" with "ms" becomes
							// "1,\n2 ms".
							String D = MainUti.fsstr("%s%s", SR.Print().replace(",", ",\n"), Units != null && !Units.isEmpty() ? MainUti.fsstr(" %s", Units) : "");
							Cell cell = new Cell(FontRegular, D);
							cell.setTextAlignment(Align.CENTER);
						int C = MainUti.GetColor(ScanResult.GetColorId2White(SR.GetColorId()));
						cell.setPenColor(C); // text
						cell.setBrushColor(C); // background
						row.add(cell);
					}
					{
						String D = SR.GetReport();
						Cell cell = new Cell(FontRegular, D);
						int C = MainUti.GetColor(ScanResult.GetColorId2White(SR.GetColorId()));
						cell.setPenColor(C); // text
						cell.setBrushColor(C); // background
						row.add(cell);
					}
					tableData.add(row);
				}
				T.setData(tableData);
				float SizeW = 0;
				// The first three header cells' widths are summed, and the report column gets
				// whatever remains of ColumnW; e.g. ColumnW=547 and 300 used leave 247. Rows with
				// fewer than four cells are left alone.
				for (int i = 0; i <= 2; i++) {
					Cell cell = T.getCellAt(0, i);
					SizeW += cell.getWidth();
				}
				float AdjRightW = ColumnW - SizeW;
				for (int i = 0; i < tableData.size(); i++) {
					List<Cell> row = T.getRow(i);
					if (3 < row.size()) {
						Cell cell = T.getCellAt(i, 3);
						cell.setWidth(AdjRightW);
					}
				}
				// Wrapping is applied after the widths are fixed so the text breaks to the final
				// column width.
				T.wrapAroundCellText();
				do {
					T.drawOn(Page);
					if (!T.hasMoreData()) {
						T.resetRenderedPagesCount();
						break;
					}
					// In fit-to-page mode any overflow abandons the file so BuildConclusionPDF can
					// retry at a smaller scale; otherwise drawing continues on a new page at the
					// top margin.
					if (MainActivity.FitPDFPage.get()) {
						BuffO.close();
						F.delete();
						return null;
					} else {
						Page = new Page(pdf, A4.PORTRAIT);
						T.setLocation(Margin, Margin);
					}
				} while (true);
			} else {
				TB.setWidth(ColumnW);
				Y += 2*TextMargin * 2;
				// Any exception here, including a fit-mode page overflow raised through CheckPage,
				// deletes the file and returns null.
				try {
					Iterator<ScanResult> I = iterator();
					while (I.hasNext()) {
						ScanResult SR = I.next();
						if (!SR.DisplayInDetails)
							continue;
						if (!SR.IsValueValid())
							continue;
						TextLine TL1 = new TextLine(FontBold);
						TL1.setColor(0);
						TL1.setText(MainUti.fsstr("%s:", MainUti.Rstring(SR.GetDescription())));
						// Each piece is checked before drawing; on a new page Y restarts at
						// Margin.
						Page P2 = CheckPage(pdf, Page, Y + TL1.getHeight());
						if (P2 != Page) {
							Y = Margin;
							Page = P2;
						}
						TL1.setLocation(Margin, Y);
						// The returned end X places the coloured value on the same line, right
						// after the description.
						float[] XY = TL1.drawOn(Page);
						//
						int TextColor = MainUti.GetColor(ScanResult.GetColorId2White(SR.GetColorId()));
						TL1.setFont(FontBold);
						TL1.setLocation(XY[0], Y);
						TL1.setColor(TextColor);
						String Units = SR.GetUnits();
						TL1.setText(MainUti.fsstr(" %s %s\n", SR.Print(), Units));
						TL1.drawOn(Page);
						Y += TL1.getHeight();
						//
						TL1.setColor(0);
						TL1.setFont(FontRegular);
						TL1.setText(MainUti.fsstr("%s: %s. ", MainUti.Rstring(R.string.MSG_NORM), SR.GetNormalRangeString()));
						P2 = CheckPage(pdf, Page, Y + TL1.getHeight());
						if (P2 != Page) {
							Y = Margin;
							Page = P2;
						}
						TL1.setLocation(Margin, Y);
						TL1.drawOn(Page);
						Y += TextMargin/2;
						//
						TextBlock TBB = new TextBlock(FontRegular);
						TBB.setWidth(ColumnW);
						TBB.setSpaceBetweenLines(0);
						TBB.setBrushColor(TextColor);
						TBB.setText(SR.GetReport());
						TBB.drawOn(null);
						P2 = CheckPage(pdf, Page, Y + TBB.getHeight());
						if (P2 != Page) {
							Y = Margin;
							Page = P2;
						}
						TBB.setLocation(Margin, Y);
						TBB.drawOn(Page);
						TBB.drawOn(null);
						Y += TBB.getHeight() + 3*TextMargin;
					}
				} catch (Exception E) {
					BuffO.close();
					F.delete();
					return null;
				}
			}
			// Flushes the PDF into the buffered stream before try-with-resources closes it.
			pdf.flush();
			return F;
		}
	}
	/**
	 * Returns the same page while Y fits on it; otherwise it adds a new page, or in fit-to-page
	 * mode calls MainUti.__throw instead. Callers detect a page change by comparing references.
	 */
	public Page CheckPage(PDF pdf, Page Page, float Y) throws Exception {
		Page P2 = Page;
		if (Y > Page.getHeight()) {
			if (MainActivity.FitPDFPage.get()) {
				MainUti.__throw();
				return null;
			} else {
				P2 = new Page(pdf, A4.PORTRAIT);
			}
		}
		return P2;
	}
	/**
	 * Pen width is one and a half times GUI.__1ipx. A colour id that resolves to 0 uses the
	 * graph's WaveGraphColor; e.g. four images with three ids give the fourth image ids[0]. The
	 * list is cleared first, so images from an earlier call never linger.
	 */
	public void ApplyImagesToGraphArea(PGraphArea GraphArea, int[] WImageColorIds) {
		GraphArea.SetForWave();
		GraphArea.WaveImages.clear();
		if (WaveImages != null) {
			GraphArea.GraphPenWidth = 3*GUI.__1ipx/2;
			for (int I1 = 0; WaveImages.IsValidIndex(I1); I1++) {
				int WColor = MainUti.GetColor(I1 < WImageColorIds.length ? WImageColorIds[I1] : WImageColorIds[0]);
				PByteBuffer PWImage = WaveImages.get(I1);
				synchronized(GraphArea) {
					GraphArea.WaveImages.add(new WaveImage(WColor == 0 ? GraphArea.WaveGraphColor : WColor, PWImage, 0, 0));
				}
			}
		}
	}
	public void ApplyStressToGraphArea(PGraphArea GraphArea) {
		GraphArea.SetForStress();
		if (StressImage != null) {
			// Each sample is packed as a short, two bytes apiece; e.g. 3 samples give 6 bytes, and
			// only 2*UserSize bytes are handed to the graph.
			PByteArray StressByteData = new PByteArray(2*(StressImage.UserSize), 2, 0);
			for (int SV : (int[])StressImage.Body)
				StressByteData.Out((short)SV);
			byte[] B = (byte[])StressByteData.Items;
			int Sz = 2 * StressImage.UserSize;
			// The graph gets its own array copy through clone and is invalidated under its
			// monitor; with no stress samples, the graph's previous stress data is left in place.
			synchronized(GraphArea) {
				GraphArea.StressImage.Size = 0;
				if (B != null && Sz != 0)
					GraphArea.StressImage.SetData(B.clone(), Sz);
				else
					GraphArea.StressImage.SetData(null, 0);
				GraphArea.invalidate();
			}
		}
	}
	/**
	 * Renders the wave graph and then the stress graph on one off-screen PGraphArea and saves each
	 * through Uti.SaveMDCToFile, keeping the returned file names. Both drawings reuse the same
	 * BottomLayer, so the wave image must be saved before the stress drawing starts.
	 */
	public class ImageLoader {
		public String WaveImageFileName, StressImageFileName;
		public ImageLoader(IstrContainer IC, Point P, float Scale) {
			LoadImages(); // load PWImages and StressImage from DB to TestResult
			Uti.DeleteCacheFiles(Uti.GetConclusionTempFolder());
			Uti.DeleteCacheFiles(MainUti.LogFilesRoot);
			PGraphArea GraphArea = new PGraphArea(ToolbarApplication.RootActivity);
			GraphArea.GridTextSize = GUI.spToPx(6.0f * Scale);
			GraphArea.BkColor = Color.WHITE;
			GraphArea.TextColor = 0xFF202020;
			GraphArea.AxisColor = Color.BLACK;
			GraphArea.GridColor = 0xFFC0C0C0;
			GraphArea.WaveGraphColor = 0xFF406040;
			GraphArea.StressBarColor1 = 0xFF208080;
			GraphArea.StressBarColor2 = 0xFF4080A0;
			GraphArea.StressBarShadowColor = Color.argb(128, 192,192,192);
			//
			GraphArea.SetForWave();
			// The square graph side comes from the smaller dimension; at Scale 1 with P=(595,595)
			// it is 595/2 - 595/16 = 297 - 37 = 260 pixels.
			int ImgHeight = Math.round(Math.min(P.x, P.y) * Scale);
			int Width = ImgHeight/2 - ImgHeight/16;
			int Height = Width;
			GraphArea.W = Width;
			GraphArea.H = Height;
			GUI.SetWH(GraphArea, Width, Height);
			GraphArea.OnParamsChange();
			//
			ApplyImagesToGraphArea(GraphArea, ConclusionWaveColorIds);
			GraphArea.Draw(GraphArea.BottomLayer._Canvas);
			WaveImageFileName = Uti.SaveMDCToFile(GraphArea.BottomLayer, IC);
			//
			ApplyStressToGraphArea(GraphArea);
			// A true return from DrawStressImage is treated as unfinished, so the stress graph is
			// drawn once more before saving.
			boolean AnimDone = !GraphArea.DrawStressImage(GraphArea.BottomLayer._Canvas);
			if (!AnimDone)
				GraphArea.DrawStressImage(GraphArea.BottomLayer._Canvas);
			StressImageFileName = Uti.SaveMDCToFile(GraphArea.BottomLayer, IC);
		}
	}
}
