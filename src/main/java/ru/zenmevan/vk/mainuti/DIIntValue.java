/*
 * Binds an int, held in an AtomicInteger or a PIntValueOption, to a text field through the
 * string-input base class. GetData lets the base check the text, then parses it, refuses it if it
 * does not fit an int, refuses negatives unless flag 0x20 is set, and enforces the option's
 * bounds. RealUpdate commits TempValue to the option and saves it, or sets the bound value.
 * IsChanged and RTSetData work on the live field without committing anything.
 */
package ru.zenmevan.vk.mainuti;

import com.zenmevan.angiocode.R;

import java.util.concurrent.atomic.AtomicInteger;

import static ru.zenmevan.vk.mainuti.MainUti.*;

public class DIIntValue extends DIStringInput
{
    public AtomicInteger           Value;
    public                           int TempValue;
    public DIIntValue(AtomicInteger value, int resId, int descr, int flags)
    {
        // Passing null leaves the base's string reference and TempValue null, because this class
        // tracks the number itself.
        super(null, resId, descr, flags);
        Value                   = value;
            value.set(value.get());
        TempValue               = Value   .get();
    }

    public DIIntValue(PIntValueOption option, int resId, int flags)
    {
        super(resId, option.DescrResId, flags);
        Value                   = option.Value;
        TempValue               = Value.get();
        Option = option;
    }

    @Override public boolean GetData()
    {
        if( !super.GetData() )
            return false;
        // A disabled field without flag 2 counts as valid and keeps the TempValue it already had.
        if( !SIFrg.IsEnabled(ResId) && 0 == (Flags & 2) )
            return true;

        SIFrg.GetActivity();
        long lv;
        try {
            lv = GetValEx(super.TempValue);
            // A number outside the int range is refused like any text that is no integer.
            if( lv != (int)lv )
                throw new NumberFormatException();
        } catch (Exception ex) {
            if( !Silent )
                ErrBox(GetChildMsgString(R.string.MSG_INT_VALUE));
            return false;
        }

        int iv = (int)lv;
        // 0x20: negative values allowed
        if( iv < 0 && 0 == (Flags & 0x20)){
            if( Silent )
                return false;
            ErrBox(GetChildMsgString(R.string.MSG_INT_SIGNED));
            return false;
        }

        if( Option instanceof PIntValueOption ){
            PIntValueOption option = (PIntValueOption)Option;
            // Both bounds are inclusive and apply only when an int option is attached, so a plain
            // AtomicInteger has no range check.
            if( iv < option.MinValue || iv > option.MaxValue ){
                if( !Silent )
                    ErrBox(GetChildMsgString(R.string.MSG_INV_VALUE_NT), iv, option.MinValue, option.MaxValue);
                return false;
            }
        }

        TempValue = iv;
        return true;
    }

    /**
     * Reports whether the field differs from the stored value, and treats text that RTGetData
     * cannot accept as a change.
     */
    public boolean IsChanged()
    {
        if( !SIFrg.IsEnabled(ResId) && 0 == (Flags & 2) )
            return false;
        if( !RTGetData() )
            return true;
        return TempValue != Value.get();
    }

    /**
     * Writes only the displayed text and leaves both TempValue and Value untouched.
     */
    public void RTSetData(int value){
        SIFrg.SetChildText(ResId, Integer.toString(value));
    }

    @Override public void RealUpdate()
    {
        if( !SIFrg.IsEnabled(ResId) && 0 == (Flags & 2) )
            return;
        if( Option != null ){
            PIntValueOption option = (PIntValueOption)Option;
            int tv = TempValue;
            if( option.Value.get() != tv )
                option.Value.set(tv);
            option.Save();
        } else
            Value.set(TempValue);
    }

    @Override public void SetData()
    {
        SIFrg.SetChildText(ResId, Integer.toString(Value.get()));
    }
}
