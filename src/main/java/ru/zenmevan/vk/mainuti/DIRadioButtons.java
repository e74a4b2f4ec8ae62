/*
 * Ties a radio group's checked button to an AtomicInteger or a PRadioOption. The view's change
 * listener comes from the fragment's response table, and OnClick reads the selection and commits
 * it at once. SetData pushes the stored value back into the group.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.widget.RadioGroup;

import java.util.concurrent.atomic.AtomicInteger;

 public class DIRadioButtons extends DlgItemDescr
{
    public     int TempValue;
    public AtomicInteger Value;
    public DIRadioButtons(AtomicInteger value, int idrb, int idrddescr)
    {
        super(null, idrb, idrddescr, 0);
        Value = value;
        TempValue = value.get();
    }

    public DIRadioButtons(PRadioOption option, int resid_rbbutton)
    {
        super(option, resid_rbbutton, option.DescrResId, 0);
        Value = option.Value;
        TempValue = Value.get();

    }

    @Override public boolean GetData()
    {
        // Reading the radio selection always succeeds, and unlike the text items it ignores the
        // enabled state.
        TempValue = SIFrg.GetRadio(ResId);
        return true;
    }

    @Override public void OnViewCreate(View v)
    {
        ((RadioGroup) v).setOnCheckedChangeListener(SIFrg.GetResponseTable().RadioOnClickListener);
    }

    @Override public void OnClick()
    {
        GetData();
        RealUpdate();
    }

    @Override public void RealUpdate()
     {

         // With an option, the value is set only when it differs, but the option is saved every
         // time.
         if(Option != null){
            PRadioOption  option = (PRadioOption)Option;
            int tv = TempValue;
            if( option.Value.get() != tv )
                option.Value.set(tv);
            option.Save();
         }else
             Value.set(TempValue);
     }

    @Override public void SetData()
    {
        SIFrg.SetRadio(ResId, Value.get());
    }
}
