/*
 * Binds a double, held in an AtomicDouble or a PDoubleOption, to a text field through the
 * string-input base class. SetData formats the value into the base's string reference and lets the
 * base show it. GetData lets the base read and check the text, then parses it into TempValue.
 * RealUpdate writes TempValue back, either saving it to the option or setting the bound value.
 * GetData has to succeed before RealUpdate, or the previous TempValue is committed.
 */
package ru.zenmevan.vk.mainuti;

import com.zenmevan.angiocode.R;

import java.util.concurrent.atomic.AtomicReference;

import static ru.zenmevan.vk.mainuti.MainUti.*;

public class DIDoubleValue extends DIStringInput
{
    public final AtomicDouble   Value;
    public final String         Template;

    public                      double TempValue;

    public DIDoubleValue(AtomicDouble value_arg, int resid_child, int descr, int flags, String printTemplate)
    {
        // The base gets its own new empty reference, so the text lives there and Value holds only
        // the number.
        super(new AtomicReference<>(""), resid_child, descr, flags);
            Template = printTemplate;
        Value = value_arg;
            value_arg.set(value_arg.get());
        TempValue = value_arg.get();
    }

    public DIDoubleValue(PDoubleOption option, int resid_child, int flags)
    {
        super(resid_child, option.DescrResId, flags);
            Template = option.Template;
        Value = option.Value;
        TempValue = Value.get();
        Option = option;
    }

    @Override public boolean GetData()
    {
        if (!super.GetData())
            return false;

        SIFrg.GetActivity();
        double    dv;
        try{
            // The base's TempValue holds the text it accepted, and any parse exception is reported
            // as an invalid float.
            dv = GetValExDouble(super.TempValue);
        }
        catch(Exception ex){
            if( !Silent )
                ErrBox(GetChildMsgString(R.string.MSG_FLT_VALUE));
            return false;
        }
        // 0x20: negative values allowed
        if( dv < 0 && 0 == (Flags & 0x20)){
            if( !Silent )
                ErrBox(GetChildMsgString(R.string.MSG_FLOAT_SIGNED));
            return false;
        }

        TempValue = dv;
        return true;
    }

    @Override public void RealUpdate()
    {
        if( !SIFrg.IsEnabled(ResId) && 0 == (Flags & 2))
            return;
        if( Option != null ){
            PDoubleOption option = (PDoubleOption) Option;
            double v = TempValue;
            // The option's bits are written only when the double differs, but the option is saved
            // in either case.
            if( option.Value.get() != v )
                option.Value.bits.set(Double.doubleToLongBits(v));
            option.Save();
        } else
            Value.set(TempValue);
    }

    @Override public void SetData()
    {
        super.Value.set( print(Value.get()) );
        super.SetData();
    }

    public final String print(double value)
    {
        String pr = PrintDouble(Template, value).replace(',', '.');
             // When the template's output ends in ".0", the value is formatted again with no
             // decimals: 5 printed as "5.0" becomes "5". Commas are turned into dots on both
             // paths.
             if( pr.endsWith(".0") )
            pr = fsstr("%.0f", value).replace(',', '.');
        return pr;
    }
}
