/*
 * One pager page shows the details of a single ScanResult of a test. onCreate reads TestId and
 * ResultName from the arguments that FrgResults.CreatePageInstance fills in. onViewCreated then
 * looks up the test on the current user, finds the named result and fills in the icon,
 * description, optional range bar, conclusion and value colours. The constructor adds every
 * instance to PagerFragment.CreatedFragments.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.ptoolbaractivity.PagerFragment;

public class FrgResultTab extends PFragment
{
    public long TestId;
    public String ResultName;

    public FrgResultTab()
    {   super(R.layout.frg_result_details);
        PagerFragment.CreatedFragments.add(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        TestId=GetArguments().getLong("TestId",0);
        ResultName=GetArguments().getString("ResultName","");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {   super.onViewCreated(view, savedInstanceState);

        TestResult test=MainActivity.CurUser.FindTestResult(TestId);
        // Neither lookup is checked for null, so the arguments must name an existing test and
        // result.
        ScanResult result=test.FindResult(ResultName);

        ((ImageView) findViewById(R.id.IDC_RESULT_ICON)).setImageResource(result.IconId);
        SetChildText(R.id.IDC_RESULT_DESCR,"%s",result.GetDescription());

        if (result.HasRangeBar)
        {   PRangeBar bar=(PRangeBar) findViewById(R.id.IDC_BAR_BEDDING);
            // The bar is handed the result object itself, which it draws from.
            bar.SResult=result;
        } else
            ShowChild(R.id.IDC_BAR_BEDDING,View.GONE);

        result.ApplyToControls(this);

        int color;
        // A valid value uses the result's own colour id, mapped through GetColorId2White in the
        // light theme. An invalid value uses red, in a light shade for the night theme.
        if (result.IsValueValid())
        {   if (MainUti.IsAppNightTheme()) color=result.GetColorId(); else color=ScanResult.GetColorId2White(result.GetColorId());
        } else
        {   if (MainUti.IsAppNightTheme()) color=R.color.CID_R_RED_LIGHT; else color=R.color.CID_R_RED1;
        }
        GUI._SetChildText(this,R.id.IDC_CONCLUSION,MainUti.ColorStringCid(color,"%s",result.GetReport()));

        // In the light theme the value, units and both graph views take GetColorValue's colour.
        // The graphs are recoloured in a task passed to BaseApplication.RunOnMainThread rather
        // than directly.
        if (!MainUti.IsAppNightTheme())
        {   color=result.GetColorValue();
            GUI._SetChildColor(this,R.id.IDC_RESULT_VALUE,color);
            GUI._SetChildColor(this,R.id.IDC_RESULT_UNITS,color);
            final int color1=color;
            BaseApplication.RunOnMainThread(()-> {
                GUI._SetChildColor(this,R.id.IDC_BED_GRAPH,color1);
                GUI._SetChildColor(this,R.id.IDC_BED_GRAPH2,color1);
            });
        }
    }
}
