/*
 * Binds dialog items to static settings: test wave count, minimum valid INP, scan and connect
 * timeouts, and trace flags for threads, SQL, BLE, HTTP and test state. CmOk reads the values
 * back, raises both timeouts to at least 1, saves them with AppSettings and closes through the
 * base class.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.ble.BTDeviceList;
import ru.zenmevan.vk.devices.ble.ExchangerBLE;
import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.inetmanager.INetManager;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DIDoubleValue;
import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.sqlitedb.DataBase;

@Keep
public class FrgExpertSettings extends ACFragment//$$Ulitka
{

	@Override
	public void CmOk() //$$CmOk
	{
		// If reading fails, nothing is clamped or saved.
		if (!AcquireData()) return;
		// Zero or negative timeouts become 1 before Save, so the stored values are always at least
		// 1.
		if (ACDevice.ConnectTimeout.get_int() < 1)
			ACDevice.ConnectTimeout.set(1);
		if (BTDeviceList.DeviceScanTimeout.get_int() < 1)
			BTDeviceList.DeviceScanTimeout.set(1);
		AppSettings.Save();
		super.CmOk();
	}

	@Override
	public void onViewCreated(View View, Bundle SavedInstanceState)
//$$ToolbarTitle
	{
		super.onViewCreated(View, SavedInstanceState);
		// IDC_WC_20 is hidden every time the view is created.
		ShowChild(R.id.IDC_WC_20, View.GONE);

		SetMainTitle(R.string.MSG_EXPERT_SETTINGS1);
		SetMainSubtitle(null);
	}

	public FrgExpertSettings()
	{
		super(R.layout.frg_expert_settings);
		// Every item is bound to a static field, so confirmed edits change the settings for the
		// whole app.
		AddChildren(
				new DIRadioButtons(ACTest.TestWaveCount, R.id.IDG_WAVE_COUNT),
				new DIDoubleValue(MainActivity.MinValidINP, MainActivity.MinValidINP.ResId, MainActivity.MinValidINP.Flags),
				BTDeviceList.DeviceScanTimeout.CreateIE(),
				ACDevice.ConnectTimeout.CreateIE(),
				new DICheckBox(ProtCommand.LogThreadName, R.id.IDC_THREAD_NAME),
				new DICheckBox(DataBase.TraceSQLRequests, R.id.IDC_TRACE_SQL),
				new DICheckBox(ExchangerBLE.TraceBLEActivity, R.id.IDC_TRACE_BLE),
				new DICheckBox(INetManager.TraceHTTPTraffic, R.id.IDC_TRACE_HTTP),
				new DICheckBox(MainActivity.TraceGetTestState, R.id.IDC_TRACE_GTS));
	}
} //$$Ulitka
