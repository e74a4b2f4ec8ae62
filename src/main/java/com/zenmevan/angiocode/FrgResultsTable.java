/*
 * Builds an HTML report of the current user's checked test results, shows it in a WebView, and
 * lets the left toolbar button share the same HTML as a file. onViewCreated fills Subject and
 * HtmlText, which DoShare later reads, so sharing depends on the view having been created first.
 * The header cells come from the first entry of TestResults, while each row's cells come from that
 * result's own entries, filtered by the same DisplayInDetails flag. LeftButtonClicked wraps
 * DoShare in a wait message on the activity's wait cursor.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Objects;

import ru.zenmevan.vk.mainuti.ACHtml;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;

public class FrgResultsTable extends ACFragment
{
public FrgResultsTable()
    {
    super /* constructor */ (R.layout.frg_conclusion,128,new ResponseEntry[0]);
    }

    /**
     * HtmlText holds exactly the markup loaded into the WebView; Subject is "<full name>: <results
     * label>" and becomes the share subject.
     */
    public String HtmlText, Subject;

/**
 * Writes HtmlText to a new temp .html file in the conclusion temp folder, then shares it as
 * text/html.
 */
public void DoShare()
        {
        File file1;
        try
            {
            // генерим файл
            file1 = File.createTempFile("ResultList-Share", ".html",Uti.GetConclusionTempFolder());

            try (FileWriter writer = new FileWriter(file1))
                {
                writer.write(HtmlText);
                }
            catch (Exception e)
                {
                MainUti.__throw(e.getMessage());
                }
            }
        catch (Exception e)
            {
            // Any exception reaching here, from file creation or writing, is logged and the method
            // returns before sharing, so no file is handed out.
            MainUti.LogError(e,"Failed to generate result list");
            return;
            }

        MainUti.ShareFileAsUri(file1,"text/html",Subject,R.string.MSG_SHARE_RLIST);
        }

@Override
public void LeftButtonClicked()
        {
        // Queues a wait message, runs DoShare, then sets the low bit of the message's Data and
        // pumps the queue again. This happens on both the normal and the exception path.
        String msgtext = MainUti.fsstr(MainUti.Rstring(R.string.MSG_GEN_CONCL));
        PToolbarActivity.WaitCursor cursor = Objects.requireNonNull(PToolbarActivity.WCursor);
        DIstr msg = new DIstr(msgtext);

        // показываем сообщение ожидания на время генерации
        cursor.Queue.ThisList.add(msg);
        cursor.PumpQueue();
        try
            {
            DoShare();
            }
        catch (Throwable e)
            {
            try
                {
                // WCursor is read again rather than reusing cursor, and any failure here is
                // attached as suppressed to the original exception, which is still rethrown.
                PToolbarActivity.WaitCursor cursor1 = Objects.requireNonNull(PToolbarActivity.WCursor);
                msg.Data |= 1;
                cursor1.PumpQueue();
                }
            catch (Throwable e1)
                {
                e.addSuppressed(e1);
                }
            throw e;
            }
        PToolbarActivity.WaitCursor cursor1 = Objects.requireNonNull(PToolbarActivity.WCursor);
        msg.Data |= 1;
        cursor1.PumpQueue();
        }

@Override
public void EvCommand(int Cmd)
        {
        DlgInterfaceDefaults.EvCommand(this, Cmd);
        }

@Override
public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
    super.onViewCreated(view, savedInstanceState);
    // Computed here so it is ready before the share button is pressed.
    Subject = MainUti.fsstr("%s: %s", MainActivity.CurUser.FullName, MainUti.Rstring(R.string.MSG_TEST_RESULTS));

    WebView browser = (WebView)findViewById(R.id.IDC_MAIN_TEXT);

    ToolbarApplication.RootActivity.SetToolbarButton(R.id.BTN_TB_LEFT,true,android.R.drawable.ic_menu_share,0,R.string.MSG_SHARE);

    // The page is UTF-8, autosized to the text width, with a 12-point default font.
    WebSettings settings = browser.getSettings();
    settings.setDefaultTextEncodingName("utf-8");
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    settings.setDefaultFontSize(12);

    ACHtml Html;
    ACHtml.HtmlTag HeadTag, Body;

    Html = new ACHtml(true,null);
    Body = Html.Body;

    Body.AddTag("h2",null,1,MainUti.fsstr("%s:\n%s", MainActivity.CurUser.FullName,MainUti.Rstring(R.string.MSG_TEST_RESULTS)));

    HeadTag = Html.Root.FindTag("head");
    HeadTag.AddTag("style","type=\"text/css\"",3,"table.dlist tbody { text-align:center; font-family:sans-serif,FreeSans }");

    // Entry 0 defines the columns; rows from other results line up with it only in the order of
    // their own shown entries.
    ArrayList<ScanResult> plist = MainActivity.CurUser.TestResults.get(0);

    ACHtml.HtmlTag P;

    // параметры тестирования должны быть снаружи от самой таблицы
    P = Body.AddTag("p",null,3,null);

    // When pressure is used, an extra column appears and its legend line comes first, so the
    // legend, header and row cells stay in the same order.
    if(AngioCodeApplication.UsePressure)
        {
        P.AddTag("b",null,0,MainUti.Rstring(R.string.MSG_AP));
        P.AddTag(null,null,0, MainUti.fsstr(": %s\n",MainUti.Rstring(R.string.MSG_APRESSURE)));
        }

    for (ScanResult ScanRslt : plist)
        if(!ScanRslt.DisplayInDetails)
            continue;
        else
            {
            P.AddTag("b",null,0,ScanRslt.GetName());
            P.AddTag(null,null,0, MainUti.fsstr(": %s\n",ScanRslt.GetDescriptionAndUnits()));
            }

    ACHtml.HtmlTable HTable;
    HTable = Html.new HtmlTable("border=\"1\" bordercolor=\"#C0C0C0\" cellspacing=\"0\" cellpadding=\"4\" width=\"100$$\"");
    Body.add(HTable);

    ACHtml.HtmlTableRow TR;
    ACHtml.HtmlTag TD;

    TR = Html.new HtmlTableRow("style=\"font-weight:bold\"");
    HTable.add(TR);

    TR.AddCell(MainUti.Rstring(R.string.MSG_TEST_DATE));
    if(AngioCodeApplication.UsePressure)
        TR.AddCell(MainUti.Rstring(R.string.MSG_AP));

    for (ScanResult ScanRslt : plist)
        if(!ScanRslt.DisplayInDetails)
            continue;
        else
            TR.AddCell(ScanRslt.GetName());

    TR.AddCell(MainUti.Rstring(R.string.MSG_COMMENT1));

    // проходим по сохранённым записям
    synchronized (MainActivity.CurUser.TestResults)
        {
        for (TestResult Result : MainActivity.CurUser.TestResults)
            if(!Result.CheckedInList)
                continue;
            else
                {
                TR = HTable.AddRow(null);

                // Spaces become &nbsp; and hyphens become the non-breaking hyphen, so the date
                // never wraps inside its cell.
                TD = TR.AddCell(Result.GetResultDateString(false).replace(" ","&nbsp;").replace("-","&#8209;"));
                TD.AddTag("nobr",null,0,null);

                if(AngioCodeApplication.UsePressure)
                    {
                    String DatePressure;
                    // A zero in either value prints "-"; otherwise the readings are printed as in
                    // "120/80".
                    if(Result.SysP==0 || Result.DiaP==0)
                        DatePressure = "-";
                    else
                        DatePressure = MainUti.fsstr("%d/%d",Result.SysP,Result.DiaP);
                    TR.AddCell(DatePressure);
                    }

                for (ScanResult ScanRslt : Result)
                    if(!ScanRslt.DisplayInDetails)
                        continue;
                    else
                        {
                        TD = TR.AddCell(ScanRslt.Print());
                        // The colour is resolved in steps: the entry's colour id is mapped by
                        // GetColorId2White, turned into a colour value, then into hex, yielding
                        // attributes like color="#RRGGBB".
                        TD.AddTag("font",MainUti.fsstr("color=\"#%s\"",
                                MainUti.Color2Html(MainUti.GetColor(ScanResult.GetColorId2White(ScanRslt.GetColorId())))),0,null);
                        }

                // Only the free-text comment is HTML-escaped, so characters such as < and & in it
                // show literally instead of becoming markup.
                TR.AddCell(TextUtils.htmlEncode(Result.UserComment));
                }
        }

    String sdata = Html.Root.GetText();
    HtmlText = sdata;

    // loadData is given base64 so characters such as '#' and '%' in the HTML need no URL escaping;
    // the bytes use the platform default charset, which on Android is UTF-8, matching the declared
    // charset.
    byte[] datab = sdata.getBytes();
    String base64 = Base64.encodeToString(datab,Base64.DEFAULT);
    browser.loadData(base64, "text/html; charset=utf-8", "base64");
    }
}
