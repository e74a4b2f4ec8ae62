/*
 * Holds the pulse index as a floating value, read from index files either as is or scaled down by
 * 100, and grades it with edges at 0.5, 1.0 and 2.0 for the range-bar descriptors, the colour and
 * the report text. The value is shown with a percent sign, and GetValueWarning flags values below
 * the app-wide minimum held by MainActivity.
 */
package com.zenmevan.angiocode;

import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;

public class ResultPI extends FloatScanResult
{
    public ResultPI(UserProfile profile, TestResult ownerResult)
    {
        super(profile, ownerResult, MainUti.GetString(R.string.MSG_PI1), "PI", "PI", "PI", R.string.MSG_OPI);
        IconId=R.drawable.ic_pulse_index;
        DescrId=R.string.MSG_PULSE_INDEXD;
        DisplayInTrends=false;

        MinValue = 0;
        MaxValue = 8;
        ValueDescriptors = new TestValueDescriptor[]
        {
            new TestValueDescriptor(0, 0.5, R.color.CID_R_PINK, R.color.CID_R_ORANGE),
            new TestValueDescriptor(0.5, 1.0, R.color.CID_R_ORANGE, R.color.CID_R_YELLOW),
            new TestValueDescriptor(1.0, 2.0, R.color.CID_R_YELLOW, R.color.CID_R_GREEN),
            new TestValueDescriptor(2.0, 8.0, R.color.CID_R_GREEN, R.color.CID_R_GREEN_DARK),
        };
    }

    public void ApplyToControls(PFragment frg)
    {
        // The percent sign goes into the value text, so the units view is hidden.
        frg.SetChildText(R.id.IDC_RESULT_VALUE, "%s %%", Print());
        frg.ShowChild(R.id.IDC_RESULT_UNITS, View.GONE);
    }

    @Override
    public void SetFromIdxFile(INIStream INI, boolean UsingFP)
    {
        // Without UsingFP the file holds the index times 100, e.g. 250 becomes 2.5. With UsingFP it is
        // read as is.
        if (!UsingFP)
        {
            FloatValue = INI.In(MobileName, 0.0) / 100;
        }
        else
        {
            FloatValue = INI.In(MobileName, 0.0);
            if (!UsingFP) FloatValue /= 10;
         }
    }

    public int GetColorId()
    {
        int clr = super.GetColorId();
        // A nonzero base colour wins; otherwise each edge belongs to the upper band, e.g. 1.0 is
        // yellow and 0.99 orange.
        if (clr != 0) return clr;
        else if (FloatValue < 0.5) return R.color.CID_R_PINK;
        else if (FloatValue < 1.0) return R.color.CID_R_ORANGE;
        else if (FloatValue < 2.0) return R.color.CID_R_YELLOW;
        else return R.color.CID_R_GREEN;
    }

    public String GetNormalRangeString()
    {
        return "PI > 1.5%";
    }

    public String GetReport()
    {
        String rep_s=super.GetReport();
        if (rep_s!=null) return rep_s;
        int NID;
        // Same edges as GetColorId, e.g. 1.5 selects MSG_PI_G1_L2.
        if (FloatValue >= 2.0) NID = R.string.MSG_PI_G2;
        else if (FloatValue >= 1.0) NID = R.string.MSG_PI_G1_L2;
        else if (FloatValue >= 0.5) NID = R.string.MSG_PI_G15_L1;
        else NID = R.string.MSG_PI_L15;
        return MainUti.Rstring(NID);
    }

    public String GetValueWarning()
    {
        // Null means no warning; the limit is read from the MinValidINP setting at each call.
        return (FloatValue < MainActivity.MinValidINP.get_double()) ? MainUti.Rstring(R.string.MSG_BAD_PI) : null;
    }

    public void SetRandomValue()
    {
        // 0.2 inclusive to 5.2 exclusive.
        FloatValue = ThreadLocalRandom.current().nextDouble(0.2, 5.2);
    }

    public boolean IsValueValid()
    {
        // Zero is invalid even where the base check would accept it.
        return (FloatValue!=0) && super.IsValueValid();
    }

    public String PrintLongest()
    {
        return "000.0";
    }

    public String GetUnits()
    {
        return "%";
    }
}
