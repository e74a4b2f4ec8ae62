/*
 * Holds the curve-type result as three shares for types A, B and C, filled from a database record,
 * an INI string, index-file keys or random test data, and written back to the record. Print and
 * PrintEx render either a single letter when the three sum to 1 or a list of the nonzero shares,
 * and GetReport joins age-dependent texts for each nonzero type. ApplyToControls draws the owning
 * result's wave images instead of a bar. All of these share the three percent fields, and any
 * nonzero one makes the value valid.
 */
package com.zenmevan.angiocode;

import android.graphics.Point;
import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.sqlitedb.PRecord;

public class ResultCT extends ScanResult
{
    /**
     * Share of type A, where 0 means absent; B and C follow the same rule, and a lone 1 in one
     * field marks that type without a percentage.
     */
    public int PercentA;
    public int PercentB;
    public int PercentC;

    /**
     * One colour per wave image, handed in this order to ApplyImagesToGraphArea.
     */
    public static final int[] WaveColorIds={R.color.CID_WAVE_RC1, R.color.CID_WAVE_RC2, R.color.CID_WAVE_RC3};

    public ResultCT(UserProfile profile, TestResult ownerResult)
    {
        super(profile, ownerResult, "CT|ТК", "CT", "CT", "WT", R.string.MSG_CURVE);
        HasRangeBar=false;
        DisplayInTrends=false;
        IconId=R.drawable.ic_curve_type;
        DescrId=R.string.MSG_DESCR_CT;
    }

    public int GetColorId()
    {
        int clr=super.GetColorId();
        // A base colour of 0 means none was chosen there, so lemon is the fallback.
        return (clr==0)? R.color.IDC_LEMON : clr;
    }

    public String GetNormalRangeString()
    {
        // Ages up to 40 give "C", 41 to 60 give "B", and older ones "A"; e.g. age 50 returns "B".
        if (UProfile.Age<=40) return "C";
        else if (UProfile.Age<=60) return "B";
        else return "A";
    }

    public void ApplyToControls(PFragment frg)
    {
        super.ApplyToControls(frg);
        frg.ShowChild(R.id.IDC_BAR_BEDDING, View.GONE);

        // Images come from the owning result; if none load, the screen keeps only what the base
        // class set up.
        TResult.LoadImages();
        if (TResult.WaveImages==null) return;
        PGraphArea ga=(PGraphArea) frg.findViewById(R.id.IDC_IMAGE);
        frg.ShowChild(R.id.IDC_IMAGE, View.VISIBLE);
        Point SP=MainUti.GetDisplaySize();
        // A square of half the shorter screen side, e.g. 1080x2340 pixels gives 540x540.
        int sz=Math.min(SP.x, SP.y)/2;
        GUI.SetWH (ga, sz, sz);
        TResult.ApplyImagesToGraphArea(ga, WaveColorIds);
    }

    public String GetReport()
    {
        // A non-null text from the base class takes priority over the per-type texts.
        String rep_s=super.GetReport();
        if (rep_s!=null) return rep_s;
        StringBuilder SB = MainUti.StringBuilderStore.GetObject();
        // Type A picks its text by age up to 60 and type B by age up to 40; each present type adds
        // a paragraph, separated from the previous one by a blank line.
        if (PercentA != 0)
            SB.append(MainUti.Rstring((UProfile.Age<=60)? R.string.MSG_CT_A_L60 : R.string.MSG_CT_A_G60));
        if (PercentB != 0)
        {
            if (SB.length() != 0) SB.append("\n\n");
            SB.append(MainUti.Rstring((UProfile.Age<=40)? R.string.MSG_CT_B_L40 : R.string.MSG_CT_B_G40));
        }
        if (PercentC != 0)
        {
            if (SB.length() != 0) SB.append("\n\n");
            SB.append(MainUti.Rstring(R.string.MSG_CT_C));
        }
        return SB.toString();
    }

    public void ReadValue(PRecord rec)
    {
        PercentA=rec.FieldGetInt("CurveTypeA");
        PercentB=rec.FieldGetInt("CurveTypeB");
        PercentC=rec.FieldGetInt("CurveTypeC");
    }

    public void WriteValue(PRecord rec)
    {
        rec.FieldSetInt("CurveTypeA", PercentA);
        rec.FieldSetInt("CurveTypeB", PercentB);
        rec.FieldSetInt("CurveTypeC", PercentC);
    }

    public void SetRandomValue()
    {
        // A falls in 0..7 and B in 0..15, so C gets the remainder, between 78 and 100, and the
        // three total 100.
        PercentA=ThreadLocalRandom.current().nextInt(0, 8);
        PercentB=ThreadLocalRandom.current().nextInt(0, 16);
        PercentC=100-(PercentA+PercentB);
    }

    public void SetFromINIStream(INIStream INI)
    {
        String s;

        // Cleared first, so types absent from the string stay 0.
        PercentA=PercentB=PercentC=0;

        s=INI.In(DeviceName, "");
        // A single letter only flags its type with 1, which Print later shows as that letter.
        if (s.length()==1)
        {
            switch (s.charAt(0))
            {
                case 'A' : PercentA=1; break;
                case 'B' : PercentB=1; break;
                case 'C' : PercentC=1; break;
            }
            return;
        }

        // Otherwise the text holds letter:value pairs, e.g. "A:10, B:20, C:70" sets 10, 20 and 70;
        // pairs without exactly two parts, unknown letters and values that fail to parse are
        // skipped, leaving that share at 0.
        String[] SA=MainUti.StringTokens(s, ", ");
        for (String Token : SA)
        {
            String[] values = MainUti.StringTokens(Token, ":");
            if (values.length != 2) continue;
            try {
                if (values[0].equals("A")) PercentA = (int) MainUti.GetValEx(values[1]);
                if (values[0].equals("B")) PercentB = (int) MainUti.GetValEx(values[1]);
                if (values[0].equals("C")) PercentC = (int) MainUti.GetValEx(values[1]);
            } catch (Exception e) {
            }
        }
    }

    public void SetFromIdxFile(INIStream INI, boolean UsingFP)
    {
        // Integer shares under fixed keys, 0 when a key is absent; UsingFP plays no part here.
        PercentA=INI.In ("WavesTypeA", 0);
        PercentB=INI.In ("WavesTypeB", 0);
        PercentC=INI.In ("WavesTypeC", 0);
    }

    public String Print()
    {
        if (!IsValueValid()) return super.Print();
        StringBuilder SB=MainUti.StringBuilderStore.GetObject();
        int sum=PercentA+PercentB+PercentC;
        // A sum of 1, as left by the single-letter INI form, prints just that letter, the first
        // nonzero of A, B, C winning.
        if (sum==1)
        {
            if (PercentA!=0) return "A";
            if (PercentB!=0) return "B";
            return "C";
        } else
        {
            // Zero shares are left out and the comma goes only between entries, e.g. A=10, C=90
            // prints "A:10%,C:90%".
            if (PercentA!=0) SB.append(MainUti.fsstr("A:%d%%", PercentA));
            if (PercentB!=0) SB.append(MainUti.fsstr("%sB:%d%%", (SB.length()==0)? "" : ",", PercentB));
            if (PercentC!=0) SB.append(MainUti.fsstr("%sC:%d%%", (SB.length()==0)? "" : ",", PercentC));
            return SB.toString();
        }
    }

    /**
     * Same as Print but with a space after each colon and comma, e.g. "A: 10%, C: 90%".
     */
    public String PrintEx()
    {
        if (!IsValueValid())
            return super.Print();
        StringBuilder SB=MainUti.StringBuilderStore.GetObject();
        int sum=PercentA+PercentB+PercentC;
        if (sum==1)
        {
            if (PercentA!=0) return "A";
            if (PercentB!=0) return "B";
            return "C";
        } else
        {
            if (PercentA!=0) SB.append(MainUti.fsstr("A: %d%%", PercentA));
            if (PercentB!=0) SB.append(MainUti.fsstr("%sB: %d%%", (SB.length()==0)? "" : ", ", PercentB));
            if (PercentC!=0) SB.append(MainUti.fsstr("%sC: %d%%", (SB.length()==0)? "" : ", ", PercentC));
            return SB.toString();
        }
    }

    public void Reset()
    {
        PercentA=PercentB=PercentC=0;
        Value=0;
        // Double.MIN_VALUE serves as the unset mark, the same value ResultSL.IsValueValid rejects.
        FloatValue=Double.MIN_VALUE;
    }

    public boolean IsValueValid()
    {
        return PercentA!=0 || PercentB!=0 || PercentC!=0;
    }

    /**
     * Width template of the widest two-digit text Print yields.
     */
    public String PrintLongest(){ return "A:00%,B:00%,C:00%"; }

    /**
     * Empty because the printed text already carries its own percent signs.
     */
    public String GetUnits()
    {
        return "";
    }
}
