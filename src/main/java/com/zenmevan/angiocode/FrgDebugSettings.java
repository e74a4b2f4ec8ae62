/*
 * Shows a page of debug switches, each checkbox bound to a shared flag holder from the app, device
 * and activity classes. SetDataAtRealTime is turned off, so ticking a box only changes the
 * control, and the flags are updated when OK calls RealUpdate. CmCancel overrides the base with an
 * empty body, so cancelling writes nothing back. The skip-pressure switch is hidden when the
 * application does not use pressure.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

public class FrgDebugSettings extends ACFragment {
	public FrgDebugSettings ()
	{
		super(R.layout.frg_debug_settings, 16, new ResponseEntry[0]);
		AddChildren(
			new DICheckBox(ProtAngioscan.ForceTargetUpdate, R.id.IDC_FTU),
			new DICheckBox(AppSettings.SimulateFirstRun, R.id.IDC_SIM_FIRST),
			new DICheckBox(MainActivity.SkipPressureDialog, R.id.IDC_SKIP_PRESSURE),
			new DICheckBox(MainActivity.LoopDemoTest, R.id.IDC_LOOP_TEST),
			new DICheckBox(MainActivity.SimulateTestError, R.id.IDC_SIM_ERROR),
			new DICheckBox(MainActivity.AutofillUserData, R.id.IDC_AUTOFILL),
			new DICheckBox(PToolbarActivity.HideDebugView, R.id.IDC_HIDE_DEBUG_PANE),
			new DICheckBox(BaseActivity.SimulateVersionChange, R.id.IDC_SIM_VER_CHANGE)
		);
		// Without this, edits would be pushed to the shared flags as they happen, and Cancel could
		// not leave them untouched.
		FrgObject.SetDataAtRealTime = false;
	}

	@Override public void CmOk ()
	{
		RealUpdate();
	}

	@Override public void CmCancel ()
	{
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (!AngioCodeApplication.UsePressure) {
			// GONE removes the row from layout, not just from view, so no empty gap is left.
			ShowChild(R.id.IDC_SKIP_PRESSURE, View.GONE);
		}
	}

	@Override public void EvCommand (int CmdId)
	{
		DlgInterfaceDefaults.EvCommand(this, CmdId);
	}
}
