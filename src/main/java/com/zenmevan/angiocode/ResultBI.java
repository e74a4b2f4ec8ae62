/*
 * Holds the stress index, an integer from 1 to 2500 drawn on a quadratic scale. It is graded in
 * bands with upper bounds 50, 150, 500 and 900, and those same bounds set the drawn value bands,
 * the color and the report text. ApplyToControls also shows the test result's stress image when
 * one is loaded.
 */
package com.zenmevan.angiocode;

import android.graphics.Point;
import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;

public class ResultBI extends ScanResult {
    public ResultBI(UserProfile UProfile, TestResult TResult) {
        super(UProfile, TResult, "Stress|Стресс", "Stress", "Stress", "SI", R.string.MSG_STRESS);
        IconId = R.drawable.ic_stress_index;
        DescrId = R.string.MSG_DESCR_STRESS;
        MinValue = 1;
        MaxValue = 2500;
        QuadScale = true;
        //Draw Values
        ValueDescriptors = new TestValueDescriptor[] {
                new TestValueDescriptor(0, 50, R.color.CID_R_ORANGE, R.color.CID_R_ORANGE),
                new TestValueDescriptor(50, 150, R.color.CID_R_GREEN, R.color.CID_R_GREEN),
                new TestValueDescriptor(150, 500, R.color.CID_R_YELLOW, R.color.CID_R_ORANGE),
                new TestValueDescriptor(500, 900, R.color.CID_R_ORANGE, R.color.CID_R_RED_LIGHT),
                new TestValueDescriptor(900, 0, R.color.CID_R_RED_LIGHT, R.color.CID_R_PINK),
        };
    }

    @Override
    public int GetColorId() {
        int color = super.GetColorId();
        if (color != 0)
            return color;

        // Bounds are inclusive: up to 50 is orange, 51 to 150 green, 151 to 500 orange, 501 to 900
        // light red, and above 900 pink.
        return (Value <= 50) ? R.color.CID_R_ORANGE :
                ((Value <= 150) ? R.color.CID_R_GREEN :
                ((Value <= 500) ? R.color.CID_R_ORANGE :
                ((Value <= 900) ? R.color.CID_R_RED_LIGHT : R.color.CID_R_PINK)));
    }

    @Override
    public String GetNormalRangeString() {
        return "50...150";
    }

    @Override
    public String GetReport() {
        {
            String CommonReport = super.GetReport();
            if (CommonReport != null)
                return CommonReport;
        }

        // The same inclusive bounds pick the report text, unless the base class already returned a
        // common report.
        int Id = (Value <= 50) ? R.string.MSG_BI_L50 :
                ((Value <= 150) ? R.string.MSG_BI_L150 :
                ((Value <= 500) ? R.string.MSG_BI_L500 :
                ((Value <= 900) ? R.string.MSG_BI_L900 : R.string.MSG_BI_G900)));
        return MainUti.Rstring(Id);
    }

    @Override
    public void ApplyToControls(PFragment frag) {
        super.ApplyToControls(frag);

        // Images are loaded on demand; without a stress image, only the base class controls are
        // filled.
        TResult.LoadImages();
        if (TResult.StressImage == null)
            return;

        //show stress image
        PGraphArea gr = (PGraphArea) frag.findViewById(R.id.IDC_IMAGE);
        frag.ShowChild(R.id.IDC_IMAGE, View.VISIBLE);
        // The image area is a square half the smaller display side: a 1080 x 2340 display gives
        // 540 x 540.
        Point r = MainUti.GetDisplaySize(); int m = Math.min(r.x, r.y) / 2;
        GUI.SetWH(gr, m, m);
        TResult.ApplyStressToGraphArea(gr);
    }

    @Override
    public String PrintLongest() {
        return "0000";
    }

    @Override
    public String GetUnits() {
        return "";
    }

    @Override
    public void SetRandomValue() {
        // Keeps Value and FloatValue equal, as an integer in the range [100, 500).
        FloatValue = Value = ThreadLocalRandom.current().nextInt(100,500);
    }
}
