/*
 * Spinner dialog item bound to an AtomicInteger index, with Strings as the item list. TempValue
 * buffers the selection: GetData reads the spinner, RealUpdate commits to Value or a
 * PRadioOptionAsComboBox option, and SetData shows Value. Selection callbacks go to the fragment
 * once its view exists.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenmevan.angiocode.R;

import java.util.concurrent.atomic.AtomicInteger;

public class DIComboBoxList extends DlgItemDescr implements AdapterView.OnItemSelectedListener
{
	public DIComboBoxList(AtomicInteger Value_, int RI, IstrContainer Strings_)
	{
		super(null, RI, 0, 0);
		Value = Value_;
		TempValue = Value_.get();
		Strings = Strings_;
	}

//===================================================================================================================================
	
	public boolean GetData()
	{
		// The selected position; a spinner with no selection returns AdapterView.INVALID_POSITION,
		// -1.
		TempValue = ((Spinner)SIFrg.FindChild(ResId)).getSelectedItemPosition();
		return true;
	}
	
//===================================================================================================================================
	
	public void OnViewCreate(View view)
	{
		Spinner combo = (Spinner)view;
		// Items come from Strings in the combobox_item layout, and the selection is set from Value
		// before this item is registered as the listener.
		combo.setAdapter(new ArrayAdapter(SIFrg.GetActivity(), R.layout.combobox_item, Strings));
		combo.setSelection(Value.get());
		combo.setOnItemSelectedListener(this);
	}
	
//===================================================================================================================================
	
	public void RealUpdate()
	{
		// The shown constructor passes a null Option, so Value is set directly; the other branch
		// expects a PRadioOptionAsComboBox option and saves it.
		if (Option == null)
			Value.set(TempValue);
		else
		{
			PRadioOptionAsComboBox poption = (PRadioOptionAsComboBox)Option;
			if (poption.Value.get() != TempValue)
				poption.Value.set(TempValue);
			poption.Save();
		}
	}

//===================================================================================================================================
	
	public void SetData()
	{
		((Spinner)SIFrg.FindChild(ResId)).setSelection(Value.get());
	}

//===================================================================================================================================
	/**
	 * Передает выбранный элемент фрагменту, если представление уже создано.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Calls without an item view, or made before the fragment view is created, are not
		// forwarded.
		if (SIFrg.GetSIObject().ViewCreated && (view != null))
			SIFrg.OnComboBoxItemSelected(ResId,  position);
	}

//===================================================================================================================================
	/**
	 * Сообщает фрагменту об отсутствии выбора (-1).
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{
		if (SIFrg.GetSIObject().ViewCreated)
			SIFrg.OnComboBoxItemSelected(ResId, -1);
	}
	
//===================================================================================================================================
	
	public final AtomicInteger	Value;
	public int 				TempValue;
	public IstrContainer 		Strings;
	
}
