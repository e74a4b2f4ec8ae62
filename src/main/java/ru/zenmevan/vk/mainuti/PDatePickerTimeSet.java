package ru.zenmevan.vk.mainuti;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * Time-set listener of a PDatePicker's time dialog: stores the chosen time in the picker and shows
 * it, as the dialog that PDatePicker opens itself does.
 */
public final class PDatePickerTimeSet implements TimePickerDialog.OnTimeSetListener {
    public final PDatePicker Picker;

    public PDatePickerTimeSet(PDatePicker picker) {
        Picker = picker;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Picker.Hour = hourOfDay;
        Picker.Minute = minute;
        Picker.Frg.SetChildText(Picker.TimeResId, MainUti.fsstr("%02d:%02d", Picker.Hour, Picker.Minute));
    }
}
