/*
 * Static bodies behind DlgInterface's default methods, each taking the interface object as its
 * first argument. View work goes through GUI helpers, applied to the object from GetIObject or, in
 * some methods, to the implementer cast to PFragment. Data work walks the descriptor list of the
 * SIFragment from GetSIObject. Click listeners for views not yet found are queued in that
 * SIFragment's OCPars, and dependencies go into its Dependencies container, created on first use.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.BaseApplication.RunOnMainThread;
import static ru.zenmevan.vk.mainuti.GUI._EnableChild;
import static ru.zenmevan.vk.mainuti.GUI._FindChild;
import static ru.zenmevan.vk.mainuti.GUI._SetChildText;
import static ru.zenmevan.vk.mainuti.GUI._ShowChild;
import static ru.zenmevan.vk.mainuti.GUI._ShowChildren;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

final public class DlgInterfaceDefaults
{
	// Constructor
	private DlgInterfaceDefaults()
	{
	};

	public static int GetArgument(DlgInterface di, String name, int dflt)
	{
		// Bundle.getInt returns dflt when the key is missing or holds another type; the cast
		// requires a PFragment implementer.
		return ((PFragment) di).GetArguments().getInt(name, dflt);
	}

	public static String GetArgument(DlgInterface di, String name, String dflt)
	{
		return ((PFragment) di).GetArguments().getString(name, dflt);
	}

	public static boolean GetArgument(DlgInterface di, String name, boolean dflt)
	{
		// Unlike the int and String getters, this one reads the Bundle through the interface
		// without a PFragment cast.
		return di.GetArguments().getBoolean(name, dflt);
	}

	public static DlgInterface SetArgument(DlgInterface di, String name, int arg)
	{
		// Writes into the existing Bundle and returns di, so calls chain, e.g. SetArgument("a",
		// 1).SetArgument("b", "x").
		di.GetArguments().putInt(name, arg);
		return di;
	}

	public static DlgInterface SetArgument(DlgInterface di, String name, String arg)
	{
		((PFragment) di).GetArguments().putString(name, arg);
		return di;
	}

	public static void AddChildren(DlgInterface di, DlgItemDescr... Children)
	{
		PFragment Frg = ((PFragment) di);
		for (DlgItemDescr c : Children)
		{
			// Each descriptor takes its dialog back-reference from the container's own SIFrg,
			// which GetData later uses to move focus.
			c.SIFrg = Frg.FrgObject.Children.SIFrg;
			Frg.FrgObject.Children.add(c);
		}
	}

	public static void SetOnClick(DlgInterface di, int ChildId, final GUI.SimpleOnClickListener Listener)
	{
		SIFragment Frg = di.GetSIObject();
		// If the view already exists the listener is attached at once; otherwise it is stored in
		// OCPars with a null third field instead.
		if (Frg.InterfaceObject.findViewById(ChildId) != null)
			GUI.SetOnClick(Frg.InterfaceObject.GetIObject(), ChildId, Listener);
		else Frg.OCPars.add(new SIFragment.OnClickPars(ChildId, Listener, null));
	}

	public static void PostCommand(DlgInterface di, int ResId)
	{
		// A missing view makes this a no-op; otherwise a ViewRunnable in mode 0 is handed to the
		// main thread.
		View View = _FindChild(di.GetIObject(), ResId);
		if (View != null)
			RunOnMainThread(new ViewRunnable(View, 0));
	}

	public static void SetDependency(DlgInterface di, int ChildId, int HidVal, int... Ids)
	{
		SIFragment Frg = di.GetSIObject();
		// Created lazily, so Dependencies stays null for dialogs that never declare one.
		if (Frg.Dependencies == null)
			Frg.Dependencies = new PSContainer<>();
		Frg.Dependencies.add(new SIFragment.Dependency(ChildId, HidVal, Ids));
	}

	public static void GiveFocus(DlgInterface di, int ChildId)
	{
		View Child = _FindChild(di.GetIObject(), ChildId);
		if (Child != null)
		{
			// The ViewRunnable (mode 1) is posted and runs later, while the EditText caret is
			// moved now to the end, e.g. text "abc" gives selection 3.
			Child.post(new ViewRunnable(Child, 1));
			if (Child instanceof EditText)
				((EditText) Child).setSelection(((EditText) Child).getText().length());
		}
	}

	public static boolean GetData(DlgInterface di)
	{
		SSChildren Children = di.GetSIObject().Children;
		// Descriptors are checked in list order and later ones are not read once one fails.
		for (DlgItemDescr c : Children)
			if (!c.GetData())
			{
				Children.SIFrg.GiveFocus(c.ResId);
				return false;
			}

		return true;
	}

	public static void ShowChild(DlgInterface di, int ResId, int Vis)
	{
		_ShowChild(di.GetIObject(), ResId, Vis);
	}

	public static void ShowChildren(DlgInterface di, int VisibleChild, int... Children)
	{
		_ShowChildren((PFragment) di, VisibleChild, Children);
	}

	public static void CheckChild(DlgInterface di, int ChildId, boolean State)
	{
		View child = _FindChild(di.GetIObject(), ChildId);
		if (child != null)
		{
			if (child instanceof CheckBox)
				((CheckBox) child).setChecked(State);
			else if (child instanceof RadioButton)
				((RadioButton) child).setChecked(State);
			else if (child instanceof Switch)
				((Switch) child).setChecked(State);
			else MainUti.LogError(null, "_CheckChild() cannot be applied to %s", child.getClass().getSimpleName());
		}
	}

	public static void HideChild(DlgInterface di, int ResId, boolean Hide)
	{
		// Hiding uses INVISIBLE, not GONE, so the hidden view keeps its layout space.
		_ShowChild((PFragment) di, ResId, Hide ? View.INVISIBLE : View.VISIBLE);
	}

	public static void DisableChild(DlgInterface di, int ResId)
	{
		// Same as EnableChild(…, false), but the lookup starts from the PFragment itself rather
		// than from GetIObject.
		_EnableChild((PFragment) di, ResId, false);
	}

	public static void EnableChild(DlgInterface di, int ResId, boolean Enable)
	{
		_EnableChild(di.GetIObject(), ResId, Enable);
	}

	public static boolean IsEnabled(DlgInterface di, int ResId)
	{
		boolean Enabled = false;
		View child = _FindChild(di.GetIObject(), ResId);
		// A view counts as enabled only if it exists, is VISIBLE and isEnabled; an enabled but
		// INVISIBLE or GONE view gives false.
		if ((child != null) && (child.getVisibility() == View.VISIBLE) && child.isEnabled())
			Enabled = true;
		return Enabled;
	}

	public static boolean IsChecked(DlgInterface di, int ChildId)
	{
		// Stays false for a missing view or an unsupported view type, the latter also being
		// logged.
		boolean res = false;
		View child = _FindChild(di.GetIObject(), ChildId);
		if (child != null)
		{
			if (child instanceof CheckBox)
				res = ((CheckBox) child).isChecked();
			else if (child instanceof RadioButton)
				res = ((RadioButton) child).isChecked();
			else if (child instanceof Switch)
				res = ((Switch) child).isChecked();
			else MainUti.LogError(null, "_IsChecked() cannot be applied to %s", child.getClass().getSimpleName());
		}
		return res;
	}

	public static void SetChildText(DlgInterface di, int ResId, String Str, Object... Args)
	{
		_SetChildText(di.GetIObject(), ResId, Str, Args);
	}

	public static void SetChildText(DlgInterface di, int ResId, int StringResId, Object... Args)
	{
		_SetChildText((PFragment) di, ResId, MainUti.Rstring(StringResId), Args);
	}

	public static View FindChild(DlgInterface di, int ResId)
	{
		return _FindChild(di.GetIObject(), ResId);
	}

	public static View findViewById(DlgInterface di, int Id)
	{
		return _FindChild(di.GetIObject(), Id, true);
	}

	public static void RealUpdate(DlgInterface di)
	{
		for (DlgItemDescr d : di.GetSIObject().Children)
			d.RealUpdate();
	}

	public static boolean AcquireData(DlgInterface di)
	{
		if (di.GetData())
		{
			di.RealUpdate();
			return true;
		}
		else return false;
	}

	public static ResponseTable GetResponseTable(DlgInterface di)
	{
		return di.GetSIObject().RespTable;
	}

	public static String GetChildText(DlgInterface di, int ChildId)
	{
		String Str = null;
		View child = _FindChild(di.GetIObject(), ChildId);
		// Null when the view is missing or is not a TextView (EditText qualifies); the text is
		// trimmed, e.g. "  42 " gives "42".
		if (child instanceof TextView)
			Str = ((TextView) child).getText().toString().trim();
		return Str;
	}

	// Radio
	public static int GetRadio(DlgInterface di, int RbContainerId)
	{
		// Returns the checked button's index, -1 when nothing is checked or the button is not
		// found, and 0 when the container is missing or not a RadioGroup.
		int Res = 0;

		View ChildObj = _FindChild(di.GetIObject(), RbContainerId);
		if (ChildObj != null)
		{
			if (ChildObj instanceof RadioGroup)
			{
				RadioGroup Rg = ((RadioGroup) ChildObj);
				int ChId = Rg.getCheckedRadioButtonId();
				if (ChId != -1)
				{
					// indexOfChild counts every direct child, not only buttons: a label at
					// position 0 makes the first button 1, and a deeper-nested button gives -1.
					View ChildObj2 = _FindChild(ChildObj, ChId);
					if (ChildObj2 != null)
						Res = Rg.indexOfChild(ChildObj2);
					else Res = -1;
				}
				else Res = -1;
			}
			else
			{
				MainUti.LogError(null, "GetRadio() cannot be applied to %s", ChildObj.getClass().getName());
			}
		}

		return Res;
	}

	public static void SetRadio(DlgInterface di, int RbContainerId, int Index)
	{
		View child = _FindChild(di.GetIObject(), RbContainerId);
		if (child != null)
		{
			if (child instanceof RadioGroup)
			{
				// Index counts direct children as GetRadio's result does, so a value read by
				// GetRadio can be passed back here; out-of-range values are only logged.
				RadioGroup rg = (RadioGroup) child;
				// The child at Index must be a RadioButton or the cast fails.
				if (Index < 0 || Index >= rg.getChildCount())
				{
					MainUti.LogError(null, "Invalid value %d", Index);
				}
				else ((RadioButton) rg.getChildAt(Index)).setChecked(true);
			}
			else MainUti.LogError(null, "_SetRadio() cannot be applied to %s", child.getClass().getSimpleName());
		}
	}

	/**
	 * Both event defaults are empty; DlgInterface implementers override the interface methods
	 * instead.
	 */
	public static void EvCommand(DlgInterface di, int ResId)
	{
		// It's default behaviour. Override in particular class
	}

	public static void OnComboBoxItemSelected(DlgInterface di, int ChildResiId, int ItemIndx)
	{
		// It's default behaviour. Override in particular class
	}
}
