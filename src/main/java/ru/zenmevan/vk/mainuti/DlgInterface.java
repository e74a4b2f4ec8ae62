/*
 * Declares what a dialog-like screen must provide so shared code can read and change its child
 * views by resource id, keep its arguments Bundle, and collect data from its item descriptors.
 * Implementers supply only the abstract accessors: the SIFragment object, activity, arguments,
 * root view and the object views are searched in. Every default method forwards to the same-named
 * static helper in DlgInterfaceDefaults, passing this. Several of those helpers cast the
 * implementer to PFragment, so their defaults assume a PFragment implementer.
 */
package ru.zenmevan.vk.mainuti;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public interface DlgInterface
{
	/**
	 * The returned object holds the descriptor list, response table, queued click listeners and
	 * dependencies that the default helpers read and fill.
	 */
	public SIFragment GetSIObject();

	public default ResponseTable GetResponseTable() { return DlgInterfaceDefaults.GetResponseTable(this); }

	public Activity GetActivity();

	public Bundle GetArguments();

	public default int GetArgument(String name, int dflt) { return DlgInterfaceDefaults.GetArgument(this, name, dflt); }

	public default String GetArgument(String name, String dflt) { return DlgInterfaceDefaults.GetArgument(this, name, dflt); }

	public default boolean GetArgument(String name, boolean dflt) { return DlgInterfaceDefaults.GetArgument(this, name, dflt); }

	public default DlgInterface SetArgument(String name, int arg) { return DlgInterfaceDefaults.SetArgument(this, name, arg); }

	public default DlgInterface SetArgument(String name, String arg) { return DlgInterfaceDefaults.SetArgument(this, name, arg); }

	public default void AddChildren(DlgItemDescr... Children) { DlgInterfaceDefaults.AddChildren(this, Children); }

	public default void PostCommand(int ChildId) { DlgInterfaceDefaults.PostCommand(this, ChildId); }

	public default void ShowChild(int ChildResId, int Vis) { DlgInterfaceDefaults.ShowChild(this, ChildResId, Vis); }

	public default void ShowChildren(int VisibleChildId, int... ChildList) { DlgInterfaceDefaults.ShowChildren(this, VisibleChildId, ChildList); }

	public default void HideChild(int ChildId, boolean Hide) { DlgInterfaceDefaults.HideChild(this, ChildId, Hide); }

	public default void DisableChild(int ChildId) { DlgInterfaceDefaults.DisableChild(this, ChildId); }

	public default void EnableChild(int Child, boolean Enable) { DlgInterfaceDefaults.EnableChild(this, Child, Enable); }

	public default boolean IsEnabled(int ChildId) { return DlgInterfaceDefaults.IsEnabled(this, ChildId); }

	/**
	 * The found view is cast unchecked to whatever T the caller assigns it to, so a wrong type
	 * surfaces as a ClassCastException at the call site, not inside this method.
	 */
	public default <T extends View> T FindChild(int ChildId) { return (T) DlgInterfaceDefaults.FindChild(this, ChildId); }

	/**
	 * Same lookup as FindChild, but the helper passes an extra true argument to GUI._FindChild;
	 * the return type is again chosen by the caller through an unchecked cast.
	 */
	public default <T extends View> T findViewById(int Id) { return (T) DlgInterfaceDefaults.findViewById(this, Id); }

	public View GetRootView();

	public default void SetChildText(int ChildId, String Word, Object... Args) { DlgInterfaceDefaults.SetChildText(this, ChildId, Word, Args); }

	public default void SetChildText(int ChildId, int StringResId, Object... Args) { DlgInterfaceDefaults.SetChildText(this, ChildId, StringResId, Args); }

	public default String GetChildText(int ChildId) { return DlgInterfaceDefaults.GetChildText(this, ChildId); }

	public default void GiveFocus(int ChildId) { DlgInterfaceDefaults.GiveFocus(this, ChildId); }

	public default void CheckChild(int ChildId, boolean State) { DlgInterfaceDefaults.CheckChild(this, ChildId, State); }

	public default void SetRadio(int RbGroupId, int RadionButtonSeqNumber) { DlgInterfaceDefaults.SetRadio(this, RbGroupId, RadionButtonSeqNumber); }

	public default int GetRadio(int RbGroupId) { return DlgInterfaceDefaults.GetRadio(this, RbGroupId); }

	public default boolean IsChecked(int CheckBoxId) { return DlgInterfaceDefaults.IsChecked(this, CheckBoxId); }

	public default void SetOnClick(int ChildId, GUI.SimpleOnClickListener Listener) { DlgInterfaceDefaults.SetOnClick(this, ChildId, Listener); }

	public default void SetDependency(int ChildId, int Value, int... Ids) { DlgInterfaceDefaults.SetDependency(this, ChildId, Value, Ids); }

	public Object GetIObject();

	/**
	 * Stops at the first descriptor whose GetData fails and moves focus to that descriptor's view
	 * before returning false.
	 */
	public default boolean GetData() { return DlgInterfaceDefaults.GetData(this); }

	public default void RealUpdate() { DlgInterfaceDefaults.RealUpdate(this); }

	/**
	 * RealUpdate runs only when GetData succeeded for every descriptor, so nothing is applied if
	 * any field is rejected.
	 */
	public default boolean AcquireData() { return DlgInterfaceDefaults.AcquireData(this); }

	/**
	 * Both event defaults do nothing; an implementer overrides them to react to commands or combo
	 * box selections.
	 */
	public default void EvCommand(int ChildId) { DlgInterfaceDefaults.EvCommand(this, ChildId); }

	public default void OnComboBoxItemSelected(int ChildId, int ItemIndx) { DlgInterfaceDefaults.OnComboBoxItemSelected(this, ChildId, ItemIndx); }
}
