/*
 * Base class for one measured value of a test. It holds the integer Value and the field names used
 * to store that value in the database, the device INI file and the mobile index file, along with
 * the display range and the range-bar descriptors. It provides default validity (Value != 0),
 * printing, color and report behavior that subclasses override, usually by calling the base method
 * first. GetColorValue resolves GetColorId to a theme-dependent color.
 */
package com.zenmevan.angiocode;

import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.sqlitedb.PRecord;

public class ScanResult
{
	public int Value, IconId, DescrId;
	public boolean QuadScale = false;
	public UserProfile UProfile;
	public String LastResultString = "",MobileName,DBName,DeviceName;
	public Rect LastResultExtRect = new Rect();
	public TestResult TResult;
	public double MinValue, MaxValue, FloatValue = Double.MIN_VALUE;
	public int TestDlgTitleId, UnitsId;
	public boolean DisplayInDetails = true, DisplayInTrends = true, HasRangeBar = true;
	public final String Name;
	public int FloatPlaces = 1;
	public TestValueDescriptor ValueDescriptors[];

	/**
	 * Holds the colors in pairs. The first of each pair is used in the night theme, and the second
	 * is used otherwise.
	 */
	public static final int TabColors[] =
	{
			R.color.CID_R_RED_DARK, R.color.CID_R_RED_DARK1, R.color.CID_R_GREEN,
			R.color.CID_R_GREEN_DARK1, R.color.CID_R_GREEN_DARK, R.color.CID_R_GREEN_DARK2,
			R.color.CID_R_ORANGE, R.color.CID_R_ORANGE1, R.color.CID_R_RED_LIGHT,
			R.color.CID_R_RED1, R.color.CID_R_YELLOW, R.color.CID_R_YELLOW1,
			R.color.CID_R_PINK, R.color.CID_R_PINK1, R.color.IDC_LEMON, R.color.IDC_LEMON1
	};

	public static int GetColorId2White( int ColorId )
	{
		// Only even indices are matched. For example, CID_R_GREEN at index 2 maps to
		// CID_R_GREEN_DARK1, and an id not in the table is returned unchanged.
		for ( int i = 0; i < TabColors.length - 1; i += 2 )
			if ( ColorId == TabColors[i] )
				return TabColors[i + 1];
		return ColorId;
	}

	public void ApplyToControls( PFragment Fragment )
	{
		Fragment.SetChildText( R.id.IDC_RESULT_VALUE, "%s", PrintEx() );
		// Units are shown only for a valid value that has non-empty units. Otherwise the units
		// view is hidden.
		if ( !GetUnits().isEmpty() && IsValueValid() )
			Fragment.SetChildText( R.id.IDC_RESULT_UNITS, "%s", GetUnits() );
		else
			Fragment.ShowChild( R.id.IDC_RESULT_UNITS, View.GONE );
	}

	public ScanResult( UserProfile _uprofile, TestResult _TResult, String _Name, String _MobileName, String _DBName, String _DeviceName, int _TestDlgTitleId )
	{
		Name = _Name;
		MobileName = _MobileName;
		DBName = _DBName;
		DeviceName = _DeviceName;
		UProfile = _uprofile;
		TResult = _TResult;
		TestDlgTitleId = _TestDlgTitleId;
	}

	public double GetFloatValue()
	{
		return Value;
	}

	public String GetDescription()
	{
		return MainUti.SRstring( DescrId );
	}

	public String GetDescriptionAndUnits()
	{
		String U = this.GetUnits();
		if ( ( U == null ) || U.isEmpty() )
			U = "";
		else
			U = MainUti.fsstr( ", %s", U );
		return MainUti.fsstr( "%s%s", GetDescription(), U );
	}

	public String GetName()
	{
		return MainUti.Rstring( Name );
	}

	public String GetNormalRangeString()
	{
		return "";
	}

	public String GetUnits()
	{
		return MainUti.SRstring( UnitsId );
	}

	public String GetReport()
	{
		// Returns null for a valid value, which tells subclasses to build their own report.
		if ( IsValueValid() )
			return null;
		return MainUti.Rstring( R.string.MSG_NOT_CALC );
	}

	public String GetValueWarning()
	{
		return null;
	}

	public int GetColorId()
	{
		// A valid value returns 0, meaning no color has been chosen, and subclasses pick their own
		// color in that case.
		if ( IsValueValid() )
			return 0;
		else
			return R.color.CID_R_NC;
	}

	public int GetColorValue()
	{
		int Color = GetColorId();
		Color = MainUti.GetColor( !MainUti.IsAppNightTheme() ? GetColorId2White( Color ) : Color );
		return Color;
	}

	public boolean IsValueValid()
	{
		return ( Value != 0 );
	}

	public String Print()
	{
		if ( IsValueValid() )
			return Long.toString( Value & 0xFFFFFFFFL );
		else
			return "N/C";
	}

	public String PrintEx()
	{
		return Print();
	}

	public String PrintLongest()
	{
		return Print();
	}

	public void ReadValue( PRecord set )
	{
		Value = set.FieldGetInt( DBName );
	}

	public void Reset()
	{
		Value = 0;
		// Restores the same initial state as a newly constructed object.
		FloatValue = Double.MIN_VALUE;
	}

	public void SetFromINIStream( INIStream INI )
	{
		Value = INI.In( DeviceName, 0 );
	}

	public void	SetFromIdxFile( INIStream s, boolean UsingFP )
	{
		Value = s.In( MobileName, 0 );
	}

	public void SetRandomValue()
	{
		// The +1 makes MaxValue inclusive, since the bound of nextInt is exclusive. A range of
		// 15..95 can therefore yield 95.
		Value = ThreadLocalRandom.current().nextInt( (int)MinValue, (int)MaxValue + 1 );
	}

	public void UpdateValueDescriptors()
	{
		if ( ValueDescriptors != null )
		{
			ValueDescriptors[0].MinValue = MinValue;
			ValueDescriptors[ValueDescriptors.length - 1].MaxValue = MaxValue;
		}
	}

	public void WriteValue( PRecord set )
	{
		set.FieldSetInt( DBName, Value );
	}

	@Override public String toString()
	{
		return MainUti.fsstr( "%s = %s", GetName(), Print() );
	}
}
