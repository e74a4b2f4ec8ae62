/*
 * Ties three NumberPickers for year, month and day, plus an optional time label, to the fields
 * Year, Month, Day, Hour and Minute. The constructor loads starting values from fragment arguments
 * named by the prefix plus "Year", "Month" and so on. It then sets picker ranges, fills month
 * names and hooks change listeners. Those listeners call GetAndUpdateValues, which copies picker
 * values back to the fields and trims the day range to the chosen month.
 */
package ru.zenmevan.vk.mainuti;

import android.app.TimePickerDialog;
import android.widget.NumberPicker;

import java.util.Calendar;

// класс для упрощения работы с выбиральником даты (год/месяц/день)
public class PDatePicker {
    public final String YearArgName;
    public final String MonthArgName;
    public final String DayArgName;
    public final String HourArgName;
    public final String MinuteArgName;
    public final PFragment Frg;
    public final NumberPicker YearPicker;
    public final NumberPicker MonthPicker;
    public final NumberPicker DayPicker;
    public final int TimeResId;
    public int Year;
    public int Month;
    public int Day;
    public int Hour;
    public int Minute;

    public PDatePicker(PFragment f, String prefix, int yearResId, int monthResId, int dayResId, int timeResId, Limiter limiter) {
        Frg = f;
        YearArgName = prefix + "Year";
        MonthArgName = prefix + "Month";
        DayArgName = prefix + "Day";
        HourArgName = prefix + "Hour";
        MinuteArgName = prefix + "Minute";
        YearPicker = (NumberPicker) GUI._FindChild(f, yearResId);
        MonthPicker = (NumberPicker) GUI._FindChild(f, monthResId);
        DayPicker = (NumberPicker) GUI._FindChild(f, dayResId);
        TimeResId = timeResId;

        // Missing arguments default to year 0, month 1, day 1 and 00:00.
        Year = f.GetArgument(YearArgName, 0);
        Month = f.GetArgument(MonthArgName, 1);
        Day = f.GetArgument(DayArgName, 1);
        Hour = f.GetArgument(HourArgName, 0);
        Minute = f.GetArgument(MinuteArgName, 0);
        Calendar calendar = Calendar.getInstance();
        // Years run from 120 before the current year to 8 before it (minus 18 plus 10).
        YearPicker.setMinValue(calendar.get(Calendar.YEAR) - 120);
        YearPicker.setMaxValue(calendar.get(Calendar.YEAR) - 18 + 10);
        MonthPicker.setMinValue(1);
        MonthPicker.setMaxValue(12);
        DayPicker.setMinValue(1);
        DayPicker.setMaxValue(31);
        YearPicker.setValue(Year);
        MonthPicker.setValue(Month);
        DayPicker.setValue(Day);
        // Run once here so the fields and day range match the pickers before any user change.
        GetAndUpdateValues();

        String[] months = new String[12];
        // режим TimeToString, из результата которого берется название месяца
        int MonthStringMode = MainUti.IsRussian ? 1283 : 1027;
        calendar = Calendar.getInstance();
        // Day 1 exists in every month, so setting the month never rolls over into the next one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int m = 0; m < months.length; m++) {
            // Calendar months count from 0, so index m labels picker value m + 1; the formatted
            // date is split on spaces, and the month word is token 1 for Russian and token 0
            // otherwise.
            calendar.set(Calendar.MONTH, m);
            months[m] = MainUti.StringTokens(
                    MainUti.TimeToString(calendar.getTimeInMillis(), MonthStringMode),
                    " ")[MainUti.IsRussian ? 1 : 0];
        }
        MonthPicker.setDisplayedValues(months);
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) -> GetAndUpdateValues();
        YearPicker.setOnValueChangedListener(listener);
        MonthPicker.setOnValueChangedListener(listener);
        DayPicker.setOnValueChangedListener(listener);
        // The time label opens a 24-hour TimePickerDialog seeded with Hour and Minute; picking
        // 9:05 stores both values and shows "09:05".
        if (timeResId > 0) {
            f.SetOnClick(timeResId, () -> {
                TimePickerDialog tpd = new TimePickerDialog(f.GetActivity(), 0,
                        (view, hourOfDay, minute) -> {
                            Hour = hourOfDay;
                            Minute = minute;
                            f.SetChildText(timeResId, MainUti.fsstr("%02d:%02d", Hour, Minute));
                        }, Hour, Minute, true);
                tpd.show();
            });
            f.SetChildText(timeResId, MainUti.fsstr("%02d:%02d", Hour, Minute));
        }
    }

    /**
     * For February the year is checked for more than 365 days; months 4, 6, 9 and 11 get 30. Day
     * is read after setMaxValue, which pulls a larger value down, so day 31 with April chosen
     * becomes 30.
     */
    public void GetAndUpdateValues() {
        Year = YearPicker.getValue();
        Month = MonthPicker.getValue();
        int MaxDay;
        switch (Month) {
            case 1:
                MaxDay = 31;
                break;
            case 2:
                Calendar calendar = MainUti.CalendarStore.GetObject();
                calendar.set(Calendar.YEAR, Year);
                MaxDay = (calendar.getActualMaximum(Calendar.DAY_OF_YEAR) > 365) ? 29 : 28;
                break;
            case 3:
            case 5:
            case 10:
            case 12:
            case 7:
            case 8:
                MaxDay = 31;
                break;
            default:
                MaxDay = 30;
                break;
        }
        DayPicker.setMaxValue(MaxDay);
        Day = DayPicker.getValue();
    }

    public interface Limiter {
    }
}
