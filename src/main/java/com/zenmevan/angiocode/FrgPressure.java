/*
 * A form tab collects systolic and diastolic blood pressure plus a free-text comment, checks them,
 * stores changed values on the current user's profile and reports success with OnResult(1). The
 * two AtomicIntegers start from the current user's stored values and are bound to the input
 * controls, and CmOk copies the control data into them through AcquireData before checking ranges.
 * Confirmation comes from the middle toolbar button, or from onResume, which posts custom event
 * 10009 that OnCustomEvent routes back to CmOk.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import ru.zenmevan.vk.mainuti.DIIntValue;
import ru.zenmevan.vk.mainuti.DIStringInput;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;

public class FrgPressure extends FrgInstrTab
{   public AtomicInteger     sys_pressure=new AtomicInteger(MainActivity.CurUser.mSysPressure), dia_pressure=new AtomicInteger(MainActivity.CurUser.mDiaPressure);

    public FrgPressure()
    {   super(R.layout.frg_pressure, true, false);
        Flags|=1;
        AddChildren(
                new DIIntValue(sys_pressure,R.id.IDC_SYS_PRESSURE,R.string.MSG_SYS_PRESSURE,0),
                new DIIntValue(dia_pressure,R.id.IDC_DIA_PRESSURE,R.string.MSG_DIA_PRESSURE,0),
                new DIStringInput(R.id.IDC_COMMENT,0,1));
    }

    @Override
    public void OnCustomEvent(int cmd, int par1, int par2)
    {   if (cmd==10009) CmOk();
    }

    @Override
    public void CmOk()
    {   if (!AcquireData()) return;
        int     s=sys_pressure.get(),d=dia_pressure.get();
        boolean f;
        // The checks run in order, for example: 120/80 passes all three, 10/80 fails the first,
        // 120/301 fails the second and 80/120 fails the third. A systolic value of 300 is
        // rejected, while a diastolic value of 300 passes.
        if (s<=10 || d<=10)
        {   f=false;
            MainUti.ErrBox(R.string.MSG_INV_PRESSURE);
        } else
        if (s>=300 || d>300)
        {   f=false;
            MainUti.ErrBox(R.string.MSG_INV_PRESSURE1);
        } else
        if (s<=d)
        {   f=false;
            MainUti.ErrBox(R.string.MSG_INV_PRESSURE2);
        } else f=true;

        if (!f) return;

        UserProfile user=MainActivity.CurUser;
        // Saving only when a value differs means confirming unchanged values writes nothing to the
        // database.
        if (user.mSysPressure!=s || user.mDiaPressure!=d)
        {   user.mSysPressure=s;
            user.mDiaPressure=d;
            user.SaveToDatabase(false);
        }

        // The trimmed comment is kept in a static field on TestResult, not on the profile.
        TestResult.LastUserComment=GetChildText(R.id.IDC_COMMENT).trim();
        OnResult(1);
    }

    @Override
    public void onResume()
    {   super.onResume();

        // Confirm automatically when stored pressure values are to be reused
        if (MainActivity.SkipPressureDialog.get())
        {   UserProfile u=MainActivity.CurUser;
            // The event is posted only when both stored values are nonzero, and it still goes
            // through CmOk, so the range checks run before the tab closes.
            if (u.mSysPressure!=0 && u.mDiaPressure!=0) EvHandler.Send_OnCustomEvent(10009,0,0,false,false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {   super.onViewCreated(view, savedInstanceState);

        SetMainTitle(R.string.MSG_PARAMS_TITLE);

        // A stored zero means no value, so the field is left empty instead of showing "0".
        if (MainActivity.CurUser.mSysPressure==0) SetChildText(R.id.IDC_SYS_PRESSURE,"");
        if (MainActivity.CurUser.mDiaPressure==0) SetChildText(R.id.IDC_DIA_PRESSURE,"");

        MainActivity.ActMain.ShowToolbarButtons(0);

        SetOnClick(R.id.BTN_TB_MIDDLE,new GUI.SimpleOnClickListener() { public void OnClick() { CmOk(); }});
        SetOnClick(R.id.BTN_TB_RIGHT,new GUI.SimpleOnClickListener() { public void OnClick() { CmCancel(); }});
    }
}
