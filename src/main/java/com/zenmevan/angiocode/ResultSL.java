/*
 * A floating result in percent that stays out of trends and details and is left untouched when
 * random data is requested.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.MainUti;

public class ResultSL extends FloatScanResult
{
    public ResultSL(UserProfile profile, TestResult ownerResult)
    {
        super(profile, ownerResult, MainUti.GetString(R.string.MSG_SLEVEL), "SL", "SL", "SL", -1);
        DisplayInTrends=false;
        DisplayInDetails=false;
    }

    public boolean IsValueValid()
    {
        // Both 0 and Double.MIN_VALUE, the mark ResultCT.Reset uses for unset, count as no value.
        return (FloatValue != 0) && (FloatValue != Double.MIN_VALUE);
    }

    public void SetRandomValue()
    {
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
