/*
 * Shows a test's conclusion as HTML in a WebView. onCreate reads TestId from the arguments, and
 * onViewCreated sets the titles and WebView text settings before calling OnOptionsChange. That
 * method rebuilds the whole page each time: user name and description, test date, optional blood
 * pressure and comment, wave and stress images, the results, then a disclaimer. Results appear as
 * a bordered table or as one paragraph each, depending on ConclusionOutputMode. Image files are
 * named through TempFileNames, and CmCancel deletes them.
 */
package com.zenmevan.angiocode;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Objects;

import ru.zenmevan.vk.mainuti.ACHtml;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgConclusion extends ACFragment {

 public WebView WV;
 public long TestId;

 public FrgConclusion() {
  // 0x81 is always passed; flag 64 is added only when LanscapeConclusion is set.
  super(R.layout.frg_conclusion, 0x81 |
    (MainActivity.LanscapeConclusion.get() ? 64 : 0), new ResponseEntry[]{});
 }

 /**
  * Passed to every TestResult.ImageLoader; CmCancel deletes each file named here before the base
  * cancel runs.
  */
 public final IstrContainer TempFileNames = new IstrContainer();

 @Override
 public void CmCancel() {
  // delete's result is ignored, so a file that is already gone doesn't stop the others from being
  // removed.
  for(String FileName: TempFileNames)
   (new File(FileName)).delete();
    super.CmCancel();
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  Bundle b = GetArguments();
  // TestId is 0 when the argument is absent.
  TestId = b.getLong("TestId", 0);
 }

 @Override
 public void onViewCreated(View v, Bundle savedInstanceState) {
  super.onViewCreated(v, savedInstanceState);

  WV = (WebView) findViewById(R.id.IDC_MAIN_TEXT);
  SetMainTitle(R.string.MSG_CONCLUSION1);
  TestResult Test = MainActivity.CurUser.FindTestResult(TestId);
  SetMainSubtitle(Test.GetResultDateString());
  WebSettings WBS = WV.getSettings();
  WBS.setDefaultTextEncodingName("utf-8");
  WBS.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
  WBS.setDefaultFontSize(12);
  // The first page is built by the same method that rebuilds it from scratch later.
  OnOptionsChange();
 }

 @Override
 public void OnOptionsChange() {
  TestResult Test = MainActivity.CurUser.FindTestResult(TestId);
  // Throws NullPointerException if the current user has no test with this id.
  Objects.requireNonNull(Test);
  UserProfile User = AngioCodeApplication.Users.FindUserById(Test.UserId);

  ACHtml html = new ACHtml(true, null);
  ACHtml.HtmlTag body = html.Body;
  body.AddTag("h2", null, 1, MainUti.fsstr("%s", User.FullName));
  html.Root.FindTag("head")
    .AddTag("style", "type=\"text/css\"", 3, "img { display: block; width: 100$$; height: auto; }");

  body.AddParagraph(User.GetDescription2Html());
  body.AddParagraph(MainUti.fsstr("%s: %s", MainUti.Rstring(R.string.MSG_TEST_DATE), Test.GetResultDateString()));
  // Pressure appears only when UsePressure is on and both values are positive, for example
  // "120/80".
  if(AngioCodeApplication.UsePressure && Test.SysP>0 && Test.DiaP>0)
    body.AddParagraph(MainUti.fsstr("%s: %d/%d",MainUti.Rstring(R.string.MSG_BPRESSURE),Test.SysP, Test.DiaP));
  if(!Test.UserComment.isEmpty()) {
   ACHtml.HtmlTag p = body.AddTag("p", null, 3, null);
    p.AddTag(null, null,0, MainUti.Rstring(R.string.MSG_COMMENT));
    // The user's comment is HTML-escaped before it goes into the page.
    p.AddTag("font", "color=\"darkblue\"",0, TextUtils.htmlEncode(Test.UserComment));
  }
  // The image table gets full width only when GetScreenOrientation returns 0.
  ACHtml.HtmlTable imagetab = body.AddTable(GUI.GetScreenOrientation()==0?"width=\"100$$\"":null);
  ACHtml.HtmlTableRow row = html.new HtmlTableRow("style=\"font-weight:bold\"");
  imagetab.add(row);
  row.AddCells("align=center", MainUti.Rstring(R.string.MSG_CGRAPGS));
  row = imagetab.AddRow(null);
  // Images are sized from the display size at scale 1.0.
  TestResult.ImageLoader IM = Test.new ImageLoader(TempFileNames, MainUti.GetDisplaySize(), 1.0F);

  ACHtml.HtmlTag td1 = row.AddCell(null);
  // A cell stays empty when its image file name is null. The src is a content URI from the app's
  // provider for the file in the conclusion temp folder.
  if(IM.WaveImageFileName!=null)
   td1.AddTag("img", MainUti.fsstr("src=\"%s\"", FileProvider.getUriForFile(BaseApplication.BaseRootActivity, MainUti.PackageName+".provider",new File(Uti.GetConclusionTempFolder(), IM.WaveImageFileName)).toString()), 0, null);
  ACHtml.HtmlTag td2 = row.AddCell(null);
  if(IM.StressImageFileName!=null)
   td2.AddTag("img", MainUti.fsstr("src=\"%s\"", FileProvider.getUriForFile(BaseApplication.BaseRootActivity, MainUti.PackageName+".provider",new File(Uti.GetConclusionTempFolder(), IM.StressImageFileName)).toString()), 0, null);

  ACHtml.HtmlTag p = body.AddTag("p", null, 3, null);
  p = p.AddTag("b", null, 0, null);
  p.AddTag("font", "size=\"+1\" color=\"darkgreen\"", 0, MainUti.Rstring(R.string.MSG_CONCLUSION1));
  // Mode 0 builds a bordered table with four cells per row: description, normal range, value with
  // units, and report. Any other mode writes one paragraph per result.
  if (MainActivity.ConclusionOutputMode.get()==0) {
   ACHtml.HtmlTable table = html.new HtmlTable("border=\"1\" bordercolor=\"#C0C0C0\" cellspacing=\"0\" cellpadding=\"2\"");
   body.add(table);
   row = html.new HtmlTableRow("style=\"font-weight:bold\"");
   table.add(row);
   row.AddCells(null,MainUti.Rstring(R.string.MSG_REPORT_TITLE));
   ACHtml.HtmlTableRow TR;
   String units; String style;
   for(ScanResult Line: Test) {
    // Only results with DisplayInDetails set and a valid value are shown, so a result that prints
    // N/C never appears.
    if(Line.DisplayInDetails && Line.IsValueValid()) {
     TR = table.AddRow(null);
     TR.AddCell(Line.GetDescription());
     TR.AddTag("td", "align=center",0, Line.GetNormalRangeString());
     units = Line.GetUnits();
     // The colour id is mapped through GetColorId2White and turned into an HTML hex colour, which
     // styles both the value and the report.
     style = MainUti.fsstr("color=\"#%s\"", MainUti.Color2Html(MainUti.GetColor(ScanResult.GetColorId2White(Line.GetColorId()))));
     // Units follow the value after a space only when they are non-empty: value 12.3 with units u
     // gives "12.3 u".
     TR.AddTag("td", "align=center",0, MainUti.fsstr("%s%s", Line.Print(), units!=null && !units.isEmpty() ? MainUti.fsstr(" %s", units):""))
      .AddTag("font", style, 0,  null);
     TR.AddCell(Line.GetReport()).AddTag("font", style,0, null);
     }
   }

   } else {
   for(ScanResult Line: Test) {
    if(Line.DisplayInDetails && Line.IsValueValid()) {
     p = body.AddTag("p", null, 3, null);
     p.AddTag("b", null, 0, null).AddTag("u", null, 0, MainUti.fsstr("%s:", MainUti.Rstring(Line.GetDescription())));
     String style = MainUti.fsstr("color=\"#%s\"", MainUti.Color2Html(MainUti.GetColor(ScanResult.GetColorId2White(Line.GetColorId()))));
     p.AddTag("b", null,1, null)
      .AddTag("font", MainUti.fsstr("size=\"+1\" %s", style),0, MainUti.fsstr(" %s %s\n", Line.Print(), Line.GetUnits()));
     p.AddTag("i", null,0, MainUti.fsstr("%s: %s. ", MainUti.Rstring(R.string.MSG_NORM),Line.GetNormalRangeString()));
     p.AddTag("font", style,1, Line.GetReport());
    }
   }
  }

  body.AddParagraph(MainUti.Rstring(R.string.MSG_GUTA_DISCL));
  String html_text = html.Root.GetText();

  Uri URI = FileProvider.getUriForFile(BaseApplication.BaseRootActivity, MainUti.PackageName+".provider", Uti.GetConclusionTempFolder());
  // The base URL is the provider URI of the conclusion temp folder, the same authority that the
  // image src URIs use.
  WV.loadDataWithBaseURL(URI.toString(), html_text,"text/html; charset=utf-8", "utf-8",  null);
 }
}
