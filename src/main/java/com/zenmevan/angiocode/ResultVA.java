/*
 * Grades a vascular age result, in years, against the user's age, where the bands are age or less,
 * up to five years over, and more than five over. The color, report text and range-bar boundaries
 * all use these same two thresholds taken from UProfile.Age. The base class handles an invalid
 * value first, and here a value counts as valid only when it is positive.
 */
package com.zenmevan.angiocode;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.MainUti;

public class ResultVA extends ScanResult
{
	public ResultVA( UserProfile _profile, TestResult _TResult )
	{
		super( _profile, _TResult, "VA", "VascularAge", "VA", "VA", R.string.MSG_VA );
		IconId = R.drawable.ic_vascular_age;
		DescrId = R.string.MSG_DESCR_VA;
		MinValue = 15.;
		MaxValue = 95.;
		ValueDescriptors = new TestValueDescriptor[] {
				new TestValueDescriptor(0,0, R.color.CID_R_GREEN_DARK, R.color.CID_R_GREEN ),
				new TestValueDescriptor(0,0, R.color.CID_R_YELLOW, R.color.CID_R_YELLOW ),
				new TestValueDescriptor(0,0, R.color.CID_R_YELLOW, R.color.CID_R_RED_LIGHT )
		};
	}

	public int GetColorId()
	{
		// The base returns non-zero only for an invalid value (CID_R_NC), so grading below runs
		// only for positive values. With age 40, a value of 43 gives yellow and 46 gives light
		// red.
		int ColorId = super.GetColorId();
		if ( ColorId != 0 )
			return ColorId;

		if ( this.Value <= UProfile.Age )
			return R.color.CID_R_GREEN;
		else
			if ( this.Value <= UProfile.Age+5 )
				return R.color.CID_R_YELLOW;
		else
			return R.color.CID_R_RED_LIGHT;
	}

	public String GetDescriptionAndUnits()
	{
		return MainUti.fsstr("%s, %s", GetDescription(), MainUti.Rstring(R.string.MSG_YEAR3));
	}

	public String GetNormalRangeString()
	{
		// With age 40 this prints "33...40".
		return MainUti.fsstr("%d...%d", UProfile.Age-7, UProfile.Age );
	}

	public String GetReport()
	{
		String sRep = super.GetReport();
		if ( sRep != null )
			return sRep;

		// Starts from the worst case and narrows it using the same thresholds as GetColorId.
		int ResId = R.string.MSG_VA_G5;
		if ( this.Value <= UProfile.Age )
			ResId = R.string.MSG_VA_LA;
		else
			if ( this.Value <= UProfile.Age+5 )
				ResId = R.string.MSG_VA_L5;

		return MainUti.Rstring(ResId);
	}

	public String GetUnits()
	{
		return Uti.GetYearsString(this.Value);
	}

	public boolean IsValueValid()
	{
		return (this.Value > 0);
	}

	public String PrintLongest()
	{
		return "000";
	}

	public void SetRandomValue()
	{
		// nextInt excludes its upper bound, so with age 40 the result lies in 30..47.
		FloatValue = Value = ThreadLocalRandom.current().nextInt(UProfile.Age-10, UProfile.Age + 8);
	}

	public void UpdateValueDescriptors()
	{
		super.UpdateValueDescriptors();
		// The adjacent bands share their edges, and the base has already set the outer edges from
		// MinValue and MaxValue. With age 40 the bands become 15–40, 40–45 and 45–95.
		ValueDescriptors[0].MaxValue = ValueDescriptors[1].MinValue = UProfile.Age;
		ValueDescriptors[1].MaxValue = ValueDescriptors[2].MinValue = UProfile.Age + 5;
	}
}
