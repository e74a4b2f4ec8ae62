/*
 * Checkbox dialog item bound to an AtomicBoolean, taken from a PBoolOption that is saved or given
 * directly. TempValue buffers the view state: GetData reads it, RealUpdate commits it, SetData
 * shows Value, and OnClick reads and commits at once.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

public class DICheckBox extends DlgItemDescr
{
	public final AtomicBoolean Value;
	public boolean 			TempValue;
	
	public DICheckBox(PBoolOption opt, int RI)
	{
		super(opt, RI, opt.DescrResId, 0);
		Value = opt.Value;
		TempValue = Value.get();
	}

	public DICheckBox(AtomicBoolean a_Value, int RI)
	{
		super(null, RI, 0, 0);
		Value = a_Value;
		TempValue = Value.get();
	}
	
	public boolean GetData()
	{
		TempValue = SIFrg.IsChecked(ResId);
		return true;
	}
	
	public void OnClick()
	{
		GetData();
		RealUpdate();
	}
	
	public void OnViewCreate(View view)
	{
		((CompoundButton)view).setOnCheckedChangeListener(SIFrg.GetResponseTable().CompoundButtonOnCheckedChangeListener);
	}
	
	public void RealUpdate()
	{
		if (Option == null)
			Value.set(TempValue);
		else
		{
			PBoolOption poption = (PBoolOption)Option;
			if (poption.Value.get() != TempValue)
				poption.Value.set(TempValue);
			// Saves the option even when the value did not change.
			poption.Save();
		}
	}

	public void SetData()
	{
		SIFrg.CheckChild(ResId, Value.get());
	}	
}
