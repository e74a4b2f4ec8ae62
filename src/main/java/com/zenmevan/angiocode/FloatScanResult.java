/*
 * Keeps one scan result as a double in FloatValue, which ScanResult declares. ReadValue and
 * WriteValue move it in and out of a PRecord under DBName. SetFromINIStream loads it by
 * DeviceName, and SetFromIdxFile loads it by MobileName. Print formats it with US conventions to
 * FloatPlaces decimals. Double.MIN_VALUE means there is no value, and Print then returns N/C.
 */
package com.zenmevan.angiocode;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.sqlitedb.PRecord;

public class FloatScanResult extends ScanResult {
 /**
  * Each instance has its own formatter because Print resets its maximum fraction digits on every
  * call.
  */
 public final NumberFormat Formatter = NumberFormat.getInstance(Locale.US);


 public FloatScanResult(UserProfile userProfile, TestResult testResult, String _Name, String _MobileName,String _DBName, String _DeviceName, int _TestDlgTitleId) {
  super(userProfile, testResult, _Name, _MobileName, _DBName, _DeviceName, _TestDlgTitleId);
 Formatter.setMinimumFractionDigits(0);
 Formatter.setRoundingMode(RoundingMode.HALF_UP);
 }

 @Override
 public boolean IsValueValid() {
  // Double.MIN_VALUE is the smallest positive double, not the most negative one; zero counts as a
  // valid value.
  return FloatValue!=Double.MIN_VALUE;
 }
 @Override
 public String Print() {
  if(!IsValueValid()) return "N/C";
  // With FloatPlaces 1, 12.345 prints as "12.3" under HALF_UP. The minimum of 0 digits drops
  // trailing zeros, so 12.0 prints as "12", and US grouping gives "1,234.5".
  Formatter.setMaximumFractionDigits(FloatPlaces);
  return  Formatter.format(FloatValue);
 }
 @Override
 public double GetFloatValue() { return FloatValue;}

 @Override
 public void ReadValue(PRecord test) {
  FloatValue = test.FieldGetDouble(DBName);
 }

 @Override
 public void WriteValue(PRecord test) {
  test.FieldSetDouble(DBName, FloatValue);
 }

 @Override
 public void SetFromINIStream(INIStream AData) {
  FloatValue = AData.In(DeviceName, (double) 0);
 }

 @Override
 public void SetFromIdxFile(INIStream AData, boolean UsingFP) {
  double Value = AData.In(MobileName, (double) 0);
  // Unless UsingFP is set, the stored figure is in tenths, so 125 becomes 12.5.
  if(UsingFP)
   FloatValue = Value; else
   FloatValue = Value/10.;
 }
}
