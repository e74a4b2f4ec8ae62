/*
 * Lets the user pick one firmware target from a radio list that is rebuilt on each view creation
 * from MainActivity.ProtAS.MultiTargets, one button per entry, with radio 0 selected first. OK
 * copies the radio result into Choice before the base OK runs. Cancel works only when the
 * "AllowCancel" argument was true; otherwise the Cancel button is hidden and cancel requests are
 * ignored.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgFirmware extends ACFragment
{
    /**
     * Static id counter: each new button takes the current value and increments it, so ids keep
     * growing across every view creation and this class never resets them.
     */
    public static int ButtonResId = 1000;

    public int Choice;
    public RadioGroup FwGroup;
    public boolean AllowCancel;

    public FrgFirmware()
    {
        super(R.layout.frg_firmware);
    }

    @Override
    public void CmCancel() {
        if (AllowCancel)
            super.CmCancel();
    }

    @Override
    public void CmOk() {
        // Read before super.CmOk so Choice already holds the selection when the base OK handling
        // runs.
        Choice = GetRadio(R.id.IDG_FW_LIST);
        super.CmOk();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing argument defaults to false, which disables cancel.
        AllowCancel = GetArguments().getBoolean("AllowCancel", false);
        FwGroup = findViewById(R.id.IDG_FW_LIST);
        SetMainTitle(R.string.MSG_CH_FW);
        SetMainSubtitle(null);
        if (!AllowCancel)
            ShowChild(R.id.BTN_CANCEL,View.GONE);
        else
            SetChildText(R.id.IDC_FW_UPDATE,R.string.MSG_USER_FW_UPDATE);
        // Clears the group first so that recreating the view does not append a second set of
        // buttons.
        FwGroup.removeAllViews();
        for (String Target: MainActivity.ProtAS.MultiTargets) {
            RadioButton btn = new RadioButton(MainActivity.ActMain);
            btn.setId(ButtonResId++);
            btn.setTextSize(16);
            btn.setText(MainUti.Rstring(Target));
            FwGroup.addView(btn);
        }
        SetRadio(R.id.IDG_FW_LIST,0);
    }
}
