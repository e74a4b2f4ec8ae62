/*
 * A pager screen shows one test's results, with one FrgResultTab page for each ScanResult whose
 * DisplayInDetails flag is set. The test is looked up again on each GetTestResult call, using the
 * TestId read in onCreate. Menu commands arrive as custom event 10 with the item id in par1 and
 * map to ResultsActions kinds 0 to 3: help, comment, conclusion and share. Destroying the screen
 * sets MainActivity.TestEndChecksPending.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.ptoolbaractivity.PagerFragment;
import ru.zenmevan.vk.ptoolbaractivity.TabControlAdapter;

public class FrgResults extends PagerFragment
{   public long TestId;
    /**
     * ResultShareDialog passes this container to BuildConclusionPDF when it builds a PDF.
     */
    public final IstrContainer TempFileNames=new IstrContainer();
    /**
     * The share format index picked in ResultShareDialog: 0 is short text, 1 is full text, and any
     * other value is PDF.
     */
    public int FormatChoice;

    public FrgResults()
    {   super(R.layout.frg_results,1);
        OptionsMenuId=R.menu.menu_result_detail;
    }

    @Override
    public PFragment CreatePageInstance(TabControlAdapter.TPageInfo pinfo)
    {   PFragment frag=super.CreatePageInstance(pinfo);
        ScanResult result=(ScanResult) pinfo.UserObj;
        // The page's TestId is the test's CreationDate, which FrgResultTab passes to
        // FindTestResult.
        frag.GetArguments().putLong("TestId",GetTestResult().CreationDate);
        frag.GetArguments().putString("ResultName",result.DBName);
        return frag;
    }

    @Override
    public void CreatePages()
    {   TestResult result=GetTestResult();
        int     index=0;
        for(ScanResult r : result)
        {   if (!r.DisplayInDetails) continue;
            // Page numbers count only displayed results and start at 1. ResultsActions kind 0 maps
            // the pager position back to a result using the same filter.
            index++;
            AddPage(index,"FrgResultTab",r.GetName(),r);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        TestId=GetArguments().getLong("TestId",0);
    }

    @Override
    public void OnCustomEvent(int cmd, int par1, int par2)
    {   if (cmd==10) MainUti.ExecuteSwitch(par1,new Object[]{
                R.id.IDC_RESULT_HELP,   new ResultsActions(this,0),
                R.id.IDC_EDIT_COMMENT,  new ResultsActions(this,1),
                R.id.IDC_CONCLUSION,    new ResultsActions(this,2),
                R.id.IDC_SHARE,         new ResultsActions(this,3) });
    }

    public final void ShowComment()
    {
        TestResult r=GetTestResult();
        // The comment line is hidden when the comment is empty, and newlines become spaces so it
        // shows as one line.
        ShowChild(R.id.IDC_COMMENT,r.UserComment.isEmpty()?View.GONE:View.VISIBLE);
        SetChildText(R.id.IDC_COMMENT,"%s",r.UserComment.replace('\n',' '));
    }

    public final TestResult GetTestResult() { return MainActivity.CurUser.FindTestResult(TestId); }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {   super.onViewCreated(view,savedInstanceState);

        ShowComment();

        SetMainTitle(R.string.MSG_RESULTS);
        SetMainSubtitle(GetTestResult().GetResultDateString());
    }

    @Override
    public void onDestroy()
    {   super.onDestroy();

        MainActivity.TestEndChecksPending=true;
    }
}
