/*
 * One colored band of a result scale, which is a value range with a color for its left and right
 * ends.
 */
package com.zenmevan.angiocode;

public class TestValueDescriptor
{	
	public TestValueDescriptor( double _MinValue, double _MaxValue, int _LeftColorId, int _RightColorId )
	{
		MinValue = _MinValue; MaxValue = _MaxValue;
		LeftColorId = _LeftColorId; RightColorId = _RightColorId;
	}
	public double MinValue, MaxValue;
	public int LeftColorId, RightColorId;
}
