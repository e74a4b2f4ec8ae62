package ru.zenmevan.vk.mainuti;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Dialog surface shared by fragments. DlgInterfaceDefaults holds the common implementations that
 * implementers delegate to, so behaviour there applies to every dialog.
 */
public interface DlgInterface
{
	public SIFragment GetSIObject();

	public ResponseTable GetResponseTable();

	public Activity GetActivity();

	public Bundle GetArguments();

	public int GetArgument(String name, int dflt);

	public String GetArgument(String name, String dflt);

	public boolean GetArgument(String name, boolean dflt);

	public DlgInterface SetArgument(String name, int arg);

	public DlgInterface SetArgument(String name, String arg);

	public void AddChildren(DlgItemDescr... Children);

	public void PostCommand(int ChildId);

	public void ShowChild(int ChildResId, int Vis);

	public void ShowChildren(int VisibleChildId, int... ChildList);

	public void HideChild(int ChildId, boolean Hide);

	public void DisableChild(int ChildId);

	public void EnableChild(int Child, boolean Enable);

	public boolean IsEnabled(int ChildId);

	public <T extends View> T FindChild(int ChildId);

	public <T extends View> T findViewById(int Id);

	public View GetRootView();

	public void SetChildText(int ChildId, String Word, Object... Args);

	public void SetChildText(int ChildId, int StringResId, Object... Args);

	public String GetChildText(int ChildId);

	public void GiveFocus(int ChildId);

	public void CheckChild(int ChildId, boolean State);

	/**
	 * RadionButtonSeqNumber is a child position inside the RadioGroup, not a view id.
	 */
	public void SetRadio(int RbGroupId, int RadionButtonSeqNumber);

	/**
	 * Returns the checked child's position, -1 when none is checked, 0 when the group is missing.
	 */
	public int GetRadio(int RbGroupId);

	public boolean IsChecked(int CheckBoxId);

	public void SetOnClick(int ChildId, GUI.SimpleOnClickListener Listener);

	public void SetDependency(int ChildId, int Value, int... Ids);

	public Object GetIObject();

	public boolean GetData();

	public void RealUpdate();

	/**
	 * Reads every child first and updates only if all reads succeed.
	 */
	public boolean AcquireData();

	public void EvCommand(int ChildId);

	public void OnComboBoxItemSelected(int ChildId, int ItemIndx);
}
