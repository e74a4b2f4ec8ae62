/*
 * Holds the heart rate and grades it in four bands, up to 60, 61 to 90, 91 to 100 and above 100,
 * for both the colour and the report text, with the range-bar descriptors built on the same edges.
 * The normal-range text is 60...90 followed by the units string.
 */
package com.zenmevan.angiocode;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.MainUti;

public class ResultHR extends ScanResult
{

    public ResultHR(UserProfile profile, TestResult ownerResult)
    {
        super(profile, ownerResult, MainUti.GetString(R.string.MSG_HR1), "HR", "HR", "HR", R.string.MSG_HR);
        IconId=R.drawable.ic_heart_stopwatch;
        DescrId=R.string.MSG_DESCR_HR;
        UnitsId=R.string.MSG_UNITS_HR;
        MinValue = 40;
        MaxValue = 160;
        ValueDescriptors = new TestValueDescriptor[]
        {
            new TestValueDescriptor(0, 60, R.color.CID_R_RED_LIGHT, R.color.CID_R_ORANGE),
            new TestValueDescriptor(60, 90, R.color.CID_R_GREEN, R.color.CID_R_GREEN),
            new TestValueDescriptor(90, 100, R.color.CID_R_ORANGE, R.color.CID_R_ORANGE),
            new TestValueDescriptor(100, 0, R.color.CID_R_ORANGE, R.color.CID_R_RED_LIGHT)
        };
    }

    public int GetColorId()
    {
        int clr = super.GetColorId();
        if (clr != 0) return clr;
        // Each edge belongs to the lower band, e.g. 90 is green and 95 orange; at 60 and below the
        // colour is dark red.
        if (Value <= 60) return R.color.CID_R_RED_DARK;
        else if (Value <= 90) return R.color.CID_R_GREEN;
        else if (Value <= 100) return R.color.CID_R_ORANGE;
        else return R.color.CID_R_RED_LIGHT;
    }

    public String GetNormalRangeString()
    {
        return MainUti.fsstr("60...90 %s", MainUti.Rstring(UnitsId));
    }

    public String GetReport()
    {
        String rep_s=super.GetReport();
        if (rep_s!=null) return rep_s;
        int RID;
        // Same edges as GetColorId, e.g. 100 selects MSG_HR_L100 and 101 MSG_HR_G100.
        if (Value <= 60) RID = R.string.MSG_HR_L60;
        else if (Value <= 90) RID = R.string.MSG_HR_L90;
        else if (Value <= 100) RID = R.string.MSG_HR_L100;
        else RID = R.string.MSG_HR_G100;
        return MainUti.Rstring(RID);
    }

    public void SetRandomValue()
    {
        // 58 to 99 inclusive, kept equal in FloatValue.
        Value = ThreadLocalRandom.current().nextInt(58, 100);
        FloatValue = Value;
    }

    public String PrintLongest()
    {
        return "000";
    }
}
