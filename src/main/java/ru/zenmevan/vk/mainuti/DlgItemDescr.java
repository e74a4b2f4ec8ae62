/*
 * Base for a descriptor that binds one dialog control, by ResId, to an option value. Subclasses
 * implement GetData, SetData and RealUpdate; DlgInterfaceDefaults runs GetData over the whole
 * list, then RealUpdate.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;

import com.zenmevan.angiocode.R;

abstract public class DlgItemDescr
{
	/**
	 * The identifier of the control (TextView, EditText, ListView...).
	 */
	public int ResId;
	public DlgInterface SIFrg;
	public int Flags;

	public int DescrResId;

	public POption Option;

	public boolean Silent;

	public DlgItemDescr(POption Opt, int ResId, int DescrResId, int Flags)
	{
		this.ResId = ResId;
		this.DescrResId = DescrResId;
		this.Flags = Flags;
		Option = Opt;
	}

	abstract public boolean GetData();

	abstract public void SetData();

	abstract public void RealUpdate();

	public String GetChildMsgString(int MsgResId)
	{
		// Builds the message text, a space, then MSG_FOR_FLD formatted with the field description;
		// with DescrResId 0 the tail is empty, leaving a trailing space.
		return MainUti.fsstr("%s %s", MainUti.Rstring(MsgResId), DescrResId == 0 ? "" : MainUti.fsstr(MainUti.Rstring(R.string.MSG_FOR_FLD), MainUti.Rstring(DescrResId)));
	}

	public boolean RTGetData()
	{
		// Forces Silent on for one GetData call and then restores the previous value, so a
		// caller's own setting survives.
		boolean CurSilentStatus = Silent;
		Silent = true;
		boolean Res = GetData();
		Silent = CurSilentStatus;
		return Res;
	}

	public String toString()
	{
		return MainUti.GetIdName(ResId);
	}

	public void OnClick() {}

	public void OnViewCreate(View view) {}
}
