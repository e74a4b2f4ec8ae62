/*
 * Holds an AIp75 reading as a percentage between -50 and 50 and grades it against a normal value
 * from the user profile. GetNormalValue clamps that value into the range. The color bands, report
 * choice, normal-range text and drawn value bands are all measured from it: up to 10 below, up to
 * 10 above, up to 15 above, and beyond. The base class's color and report take priority whenever
 * they are set.
 */
package com.zenmevan.angiocode;

import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;

public class ResultAIp75 extends FloatScanResult {

    public ResultAIp75(UserProfile UProfile, TestResult TResult) {
        super(UProfile, TResult, "AIp75", "AIp", "AIp75", "AIp75", R.string.MSG_STIFFNESS);
        IconId = R.drawable.ic_aip75;
        DescrId = R.string.MSG_DESCR_AIP;
        MinValue = -50.0d;
        MaxValue = 50.0d;

        //Draw Values
        ValueDescriptors = new TestValueDescriptor[] {
                new TestValueDescriptor(0d, 0d, R.color.CID_R_GREEN_DARK, R.color.CID_R_GREEN),
                new TestValueDescriptor(0d, 0d, R.color.CID_R_GREEN, R.color.CID_R_YELLOW),
                new TestValueDescriptor(0d, 0d, R.color.CID_R_YELLOW, R.color.CID_R_RED_LIGHT),
                new TestValueDescriptor(0d, 0d, R.color.CID_R_RED_LIGHT, R.color.CID_R_PINK),

        };
    }

    @Override
    public void UpdateValueDescriptors() {
        super.UpdateValueDescriptors();

        double NormalValue = GetNormalValue();
        int i = 0;
        // The left array index is evaluated before the right one, so i++ makes one descriptor's
        // MaxValue and the next one's MinValue the same boundary. With a normal value of 0, the
        // three boundaries are -10, 10 and 15.
        ValueDescriptors[i++].MaxValue = ValueDescriptors[i].MinValue = NormalValue - 10;
        ValueDescriptors[i++].MaxValue = ValueDescriptors[i].MinValue = NormalValue + 10;
        ValueDescriptors[i++].MaxValue = ValueDescriptors[i].MinValue = NormalValue + 15;
    }

    @Override
    public int GetColorId() {
        // A nonzero id from the base class takes priority over the bands below, and the bands are
        // inclusive at their upper bounds.
        int color = super.GetColorId();
        if (color != 0)
            return color;

        double NormalValue = GetNormalValue();
        if (FloatValue <= NormalValue - 10) return R.color.CID_R_GREEN_DARK;
        if (FloatValue <= NormalValue + 10) return R.color.CID_R_GREEN;
        if (FloatValue <= NormalValue + 15) return R.color.CID_R_YELLOW;
        return R.color.CID_R_RED_LIGHT;
    }

    @Override
    public String GetNormalRangeString() {
        double NormalValue = GetNormalValue();
        // The bounds are the normal value ±10, clamped to the value range: a normal value of 45
        // prints 35.0%...50.0%.
        return MainUti.fsstr("%.1f%%...%.1f%%", (NormalValue - 10 < MinValue) ? MinValue : (NormalValue - 10),
                (NormalValue + 10 > MaxValue) ? MaxValue : (NormalValue + 10));
    }

    public final double GetNormalValue() {
        double AiP75NormalValue = UProfile.AiP75NormalValue;
        // A profile value of 70 becomes 50, and -60 becomes -50.
        if (AiP75NormalValue < MinValue)
            AiP75NormalValue = MinValue;
        if (AiP75NormalValue > MaxValue)
            AiP75NormalValue = MaxValue;
        return AiP75NormalValue;
    }

    @Override
    public String GetReport() {
        {
            String CommonReport = super.GetReport();
            if (CommonReport != null)
                return CommonReport;
        }

        double NormalValue = GetNormalValue();
        // A value above normal + 15 keeps MSG_AIP_G15; whichever message is chosen is formatted
        // with the normal value.
        int Id = R.string.MSG_AIP_G15;
        if (FloatValue <= NormalValue - 10)
            Id = R.string.MSG_AIP_L10;
        else if (FloatValue <= NormalValue + 10)
            Id = R.string.MSG_AIP_G10;
        else if (FloatValue <= NormalValue + 15)
            Id = R.string.MSG_AIP_L15;

        return MainUti.fsstr(MainUti.Rstring(Id), NormalValue);
    }

    @Override
    public void ApplyToControls(PFragment frag) {
        // The percent sign goes into the value text, so the separate units view is hidden.
        frag.SetChildText(R.id.IDC_RESULT_VALUE, "%s %%", Print());
        frag.ShowChild(R.id.IDC_RESULT_UNITS, View.GONE);
    }

    @Override
    public void SetFromIdxFile(INIStream S, boolean UsingFP) {
        if (UsingFP) {
            MobileName = DeviceName;
            // Reads a double stored under DeviceName, which also replaces MobileName.
            FloatValue = S.In(MobileName, 0.0);
            if (!UsingFP)
                FloatValue /= 10;
        } else { //CustomFile:
            // Val stays 0 when the key is missing, empty or fails to parse, and a parse error is
            // logged. The number is stored in tenths: 123 gives 12.3.
            long Val = 0;
            INIStream.INIItem Item = S.FindItem(MobileName);
            if (Item != null) {
                try {
                    if (!Item.Value.isEmpty())
                        Val = MainUti.GetValEx(Item.Value);
                } catch (Exception e) {
                    MainUti.LogError(e, "INIStream.In(): Not a long integer");
                }
            }
            FloatValue = (int) Val / 10.0;
        }
    }

    @Override
    public String PrintLongest() {
        return "-000";
    }

    @Override
    public String GetUnits() {
        return "%";
    }

    @Override
    public void SetRandomValue() {
        // Uniform in the range [-8, 8).
        FloatValue = ThreadLocalRandom.current().nextDouble(-8, 8);
    }
}
