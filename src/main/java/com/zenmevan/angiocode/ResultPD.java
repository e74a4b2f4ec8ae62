/*
 * A result in milliseconds that is kept out of the range bar, trends and details, counts as valid
 * when positive, and is left untouched when random data is requested.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.MainUti;

public class ResultPD extends ScanResult
{
    public ResultPD(UserProfile profile, TestResult ownerResult)
    {
        // -1 stands where the other results pass a string resource.
        super(profile, ownerResult, MainUti.GetString(R.string.MSG_SLEVEL), "PD", "PD", "PD", -1);
        HasRangeBar=false;
        DisplayInTrends=false;
        DisplayInDetails=false;
    }

    public boolean IsValueValid()
    {
        return Value>0;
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
        return "ms";
    }
}
