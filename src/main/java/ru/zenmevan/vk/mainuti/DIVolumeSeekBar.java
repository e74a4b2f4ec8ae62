/*
 * Drives a PSoundVolumeOption with a seek bar whose progress is counted from the option's
 * MinValue. OnViewCreate has to run first, because it finds the bar that SetData, RTSetData and
 * the listener use. Each progress change updates TempValue and the value label. Changes made by
 * the user also play the sound, clear text focus and raise a custom event. GetData always
 * succeeds, so the inherited RealUpdate commits whatever the listener last stored.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

public class DIVolumeSeekBar extends DIIntValue implements SeekBar.OnSeekBarChangeListener
{
    public final int ValueResId;
    public final int TitleResId;
    public final int SoundResId;
    public final int EnableOptionResId;
    public SeekBar                 SBar;

    public DIVolumeSeekBar(PSoundVolumeOption option, int enable_option_resid, int titleResId, int valueResId, int soundResId)
    {
        // The option's own resource id serves as the seek bar's id, and no flags are set.
        super(option, option.ResId, 0);
            EnableOptionResId = enable_option_resid;
            ValueResId        = valueResId;
            SoundResId        = soundResId;
            TitleResId        = titleResId;
    }

    /**
     * Searches depth-first, starting with the focused child, for an EditText and clears its focus.
     * It returns false as soon as one is cleared, which stops the search, and true when none is
     * found.
     */
    public final boolean ClearEditTextFocus(ViewGroup vg)
    {
        final View fc = vg.getFocusedChild();
        if( fc instanceof EditText ){
            fc.clearFocus();
            return false;
        }
        final int numElements = vg.getChildCount();
        for(int i = 0; i < numElements; i++){
            View innerView = vg.getChildAt(i);
            if( innerView instanceof ViewGroup )
            if( !ClearEditTextFocus((ViewGroup) innerView) )
                return false;
        }
        return true;
    }

    @Override public void OnViewCreate(View v)
    {
        SBar = (SeekBar)SIFrg.FindChild(ResId);
        PIntValueOption option = (PSoundVolumeOption)Option;
        // The bar runs from 0 to the size of the range: with MinValue 5 and MaxValue 20 the
        // maximum is 15, and a volume of 12 sits at progress 7.
        SBar.setMax(option.MaxValue - option.MinValue);

        SBar.setOnSeekBarChangeListener(this);
        // The listener is attached first, so a progress change here updates TempValue and the
        // label with fromUser false, which plays no sound.
        SBar.setProgress(option.get_int() - option.MinValue);

        if( EnableOptionResId > 0 ){
            SIFrg.SetDependency(EnableOptionResId, 1, TitleResId, ValueResId, ResId);
        }
    }

    @Override public void RTSetData(int value){
        PIntValueOption option = (PSoundVolumeOption)Option;
        SIFrg.SetChildText(ValueResId, Integer.toString(value));
        SBar.setProgress(value - option.MinValue);
    }

    @Override public void SetData()
    {
        PIntValueOption option = (PSoundVolumeOption)Option;
        int ei = option.Value.get();
        TempValue = ei;
        if( ValueResId > 0 )
            SIFrg.SetChildText(ValueResId, Integer.toString(ei));
        SBar.setProgress(TempValue - option.MinValue);
    }

    @Override public boolean GetData()
    {
        return true;
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar)
    {
    }
    @Override public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
    @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
    {
        // The callback ignores any seek bar other than this one.
        if( sb != SBar )
            return;

        int currentVolume = progress + ((PSoundVolumeOption)Option).MinValue;
        TempValue = currentVolume;

        if( fromUser ){
            int s = SoundResId;
            if( s > 0 ){
                // This recomputes the progress itself: progress 7 with MinValue 5 gives volume 12
                // and level 7.
                int level = currentVolume - ((PSoundVolumeOption)Option).MinValue;
                // Player calls are serialised on the MainUti class lock.
                synchronized (MainUti.class) {
                    MainUti.SPlayer.Play(s, 0, level);
                }
            }
            View rv = SIFrg.GetRootView();
            if( rv instanceof ViewGroup )
                ClearEditTextFocus((ViewGroup)rv);
            // The event carries the bar's view id and the new volume.
            EvHandler.Send_OnCustomEvent(14, sb.getId(), currentVolume, false, false);
        }

        if( ValueResId > 0 )
            SIFrg.SetChildText(ValueResId, Integer.toString(currentVolume));
    }

}
