/*
 * Holds blood oxygen saturation as a floating percentage, read from index files as is or scaled
 * down by 100, and grades it in three bands split at 90 and 96 for the range-bar descriptors, the
 * colour and the report text. The value is shown with a percent sign in place of the units label.
 */
package com.zenmevan.angiocode;

import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;

public class ResultSpO2 extends FloatScanResult
{
    public ResultSpO2(UserProfile profile, TestResult ownerResult)
    {
        super(profile, ownerResult, "SpO2", "SpO2", "SpO2", "SpO2", R.string.MSG_SPO2);
        IconId=R.drawable.ic_spo2;
        DescrId=R.string.MSG_DESCR_SPO2;
        MinValue = 80;
        MaxValue = 100;
        ValueDescriptors = new TestValueDescriptor[]
        {
            new TestValueDescriptor(0, 90, R.color.CID_R_PINK, R.color.CID_R_ORANGE),
            new TestValueDescriptor(90, 96, R.color.CID_R_ORANGE, R.color.CID_R_YELLOW),
            new TestValueDescriptor(96, 0, R.color.CID_R_GREEN, R.color.CID_R_GREEN_DARK)
        };
    }

    public void ApplyToControls(PFragment frg)
    {
        // The percent sign goes into the value text, so the units view is hidden.
        frg.SetChildText(R.id.IDC_RESULT_VALUE, "%s %%", Print());
        frg.ShowChild(R.id.IDC_RESULT_UNITS, View.GONE);
    }


    public int GetColorId()
    {
        int clr = super.GetColorId();
        if (clr != 0) return clr;
        // Edges belong to the lower band, e.g. 96 is yellow and 96.1 green.
        if (FloatValue <= 90) return R.color.CID_R_RED_LIGHT;
        else if (FloatValue <= 96) return R.color.CID_R_YELLOW;
        else return R.color.CID_R_GREEN;
    }

    public String GetNormalRangeString()
    {
        return "96%...99%";
    }

    public String GetReport()
    {
        String rep_s=super.GetReport();
        if (rep_s!=null) return rep_s;
        int RID;
        // Same split as GetColorId: 96 selects MSG_SPO2_G90, and 97.5 MSG_SPO2_G96.
        if (FloatValue > 96) RID = R.string.MSG_SPO2_G96;
        else if (FloatValue > 90) RID = R.string.MSG_SPO2_G90;
        else RID = R.string.MSG_SPO2_L90;
        return MainUti.Rstring(RID);
    }

    public void SetRandomValue()
    {
        // 95.5 inclusive to 98.2 exclusive.
        FloatValue = ThreadLocalRandom.current().nextDouble(95.5, 98.2);
    }

    public boolean IsValueValid()
    {
        // Zero is invalid even where the base check would accept it.
        return (FloatValue!=0) && super.IsValueValid();
    }

    public String PrintLongest()
    {
        return "00.0";
    }

    public String GetUnits()
    {
        return "%";
    }

    @Override
    public void SetFromIdxFile(INIStream INI, boolean UsingFP)
    {
        if (!UsingFP)
        {
            // Without UsingFP the file holds the value times 100, e.g. 9750 becomes 97.5. With UsingFP it
            // is read as is.
            FloatValue = INI.In(MobileName, 0.0) / 100;
        }
        else
        {
            FloatValue = INI.In(MobileName, 0.0);
            if (!UsingFP) FloatValue /= 10;
        }
    }
}
