/*
 * Binds a string to a text field. GetData reads the field, trims it unless flag 8 is set, and
 * refuses an empty result unless flag 1 is set. A disabled field without flag 2 is skipped by both
 * GetData and RealUpdate. RealUpdate stores TempValue in the option, saves it and mirrors it into
 * Value, or sets Value alone. The numeric subclasses reuse this validation and then parse
 * TempValue.
 */
package ru.zenmevan.vk.mainuti;

import com.zenmevan.angiocode.R;

import java.util.concurrent.atomic.AtomicReference;

import static ru.zenmevan.vk.mainuti.MainUti.*;

public class DIStringInput extends DlgItemDescr
{
    public AtomicReference<String>     Value;

    public                          String TempValue;

    public DIStringInput(PStringOption option, int resid_child, int flags)
    {
        super(option, resid_child, option.DescrResId, flags);
        // The option's current string is copied into a new reference, and RealUpdate keeps the
        // option and this reference in step.
        Value = new AtomicReference<>(option.get());
        TempValue = Value.get();
    }
    public DIStringInput(int id_vchild, int descr, int flags)
    {
        super(null, id_vchild, descr, flags);
            Value = new AtomicReference<>("");
            TempValue = Value.get();
        }

    public DIStringInput(AtomicReference<String> value,   int resid_child, int descr, int flags)
    {
        super(null, resid_child, descr, flags);
        // With a null reference, Value and TempValue stay null, RealUpdate does nothing, and
        // SetData passes null to the field.
        if( value != null ){
            Value                   = value;
                value.set(value.get());
            TempValue               = value.get();
        }
    }

    @Override public boolean GetData()
    {
        // TempValue is cleared first, so a skipped disabled field leaves it null rather than
        // stale.
        TempValue   = null;
        if( !SIFrg.IsEnabled(ResId) && 0 == (Flags & 2) )
            return true;

        String str = SIFrg.GetChildText(ResId);
        // 8: keep surrounding whitespace
        if( 0 == (Flags & 8) )
            str = str.trim();

        SIFrg.GetActivity();
        // 1: empty string allowed
        if( str.isEmpty() && (Flags & 1) == 0 ){
            // Silent mode suppresses the message box, but the empty input still fails.
            if( Silent )
                return false;
            ErrBox(GetChildMsgString(R.string.MSG_EMPTY_STRING));
            return false;
        }
             TempValue = str;
            return true;
    }

    @Override public void RealUpdate()
    {
        if( !SIFrg.IsEnabled(ResId) && 0 == (Flags & 2) )
            return;
        if( Value != null ){
            if( Option != null ){
                PStringOption option = (PStringOption)Option;
                option.set(TempValue);
                option.Save();
                Value.set(TempValue);
            } else
                Value.set(TempValue);
        }
    }

    @Override public void SetData()
    {
        SIFrg.SetChildText(ResId, Value.get());
    }
}
