/*
 * Holds the end-diastolic percentage and maps it to five bands, up to 25, 26 to 29, 30 to 40, 41
 * to 43 and above 43, used alike by the colour and the report text, with the range-bar descriptors
 * built on the same edges. The value is shown with a percent sign appended instead of a separate
 * units label, and any positive value counts as valid.
 */
package com.zenmevan.angiocode;

import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;

public class ResultEDP extends ScanResult
{

    public ResultEDP(UserProfile profile, TestResult ownerResult)
    {
        super(profile, ownerResult, "%ED", "ED_pc", "EDP", "ED_pc", R.string.MSG_EDP);
        IconId=R.drawable.ic_edp;
        DescrId=R.string.MSG_DESCR_EDP;

        MinValue = 20;
        MaxValue = 60;
        // The same edges as GetColorId and GetReport, with colours to match.
        ValueDescriptors = new TestValueDescriptor[]
        {
            new TestValueDescriptor(0, 25, R.color.CID_R_RED_LIGHT, R.color.CID_R_RED_LIGHT),
            new TestValueDescriptor(25, 29, R.color.CID_R_YELLOW, R.color.CID_R_YELLOW),
            new TestValueDescriptor(29, 40, R.color.CID_R_GREEN, R.color.CID_R_GREEN),
            new TestValueDescriptor(40, 43, R.color.CID_R_YELLOW, R.color.CID_R_YELLOW),
            new TestValueDescriptor(43, 0, R.color.CID_R_RED_LIGHT, R.color.CID_R_RED_LIGHT)
        };
    }

    public void ApplyToControls(PFragment frg)
    {
        // The percent sign goes into the value text, so the separate units view is hidden.
        frg.SetChildText(R.id.IDC_RESULT_VALUE, "%s %%", Print());
        frg.ShowChild(R.id.IDC_RESULT_UNITS, View.GONE);
    }

    public int GetColorId()
    {
        int clr = super.GetColorId();
        if (clr != 0) return clr;
        // Each edge belongs to the lower band, e.g. 29 is yellow and 35 green.
        if (Value <= 25) return R.color.CID_R_RED_LIGHT;
        else if (Value <= 29) return R.color.CID_R_YELLOW;
        else if (Value <= 40) return R.color.CID_R_GREEN;
        else if (Value <= 43) return R.color.CID_R_YELLOW;
        else return R.color.CID_R_RED_LIGHT;
    }

    public String GetNormalRangeString()
    {
        // Renders "29% < %ED <= 40%", the green band of GetColorId. The doubled percent signs are
        // format escapes.
        return MainUti.fsstr("%d%% < %%ED <= %d%%", 29, 40);
    }

    public String GetReport()
    {
        String rep_s=super.GetReport();
        if (rep_s!=null) return rep_s;
        int RID;
        // Same bands as GetColorId, e.g. 41 selects MSG_EDP_T3_T4.
        if (Value <= 25) RID = R.string.MSG_EDP_T1;
        else if (Value <= 29) RID = R.string.MSG_EDP_T1_T2;
        else if (Value <= 40) RID = R.string.MSG_EDP_T2_T3;
        else if (Value <= 43) RID = R.string.MSG_EDP_T3_T4;
        else RID = R.string.MSG_EDP_T4;
        return MainUti.Rstring(RID);
    }

    public void SetRandomValue()
    {
        // 24 to 49 inclusive, mirrored into FloatValue.
        Value = ThreadLocalRandom.current().nextInt(24, 50);
        FloatValue = Value;
    }

    public boolean IsValueValid()
    {
        return Value > 0;
    }

    public String PrintLongest()
    {
        return "000";
    }

    public String GetUnits()
    {
        return "%";
    }
}
