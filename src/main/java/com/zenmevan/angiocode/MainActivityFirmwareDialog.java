/*
 * Firmware mismatch box shown by CheckTargetSignatureMatch. PreSetup appends an error-coloured
 * line with the app and device names to the version text it was given, and makes that the box
 * text.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;

class MainActivityFirmwareDialog extends MessageBoxer {
	public final ColorString text;

	@Override
	public void PreSetup() {
		text.Append(R.color.CID_MB_ERROR, MainUti.Rstring(R.string.MSG_FIRMWARE_ERR),
			new Object[]{BaseApplication.ApplicationName, MainActivity.Device.GetName()});
		SetText(text);
	}

	public MainActivityFirmwareDialog(ColorString text) {
		super();
		this.text = text;
	}
}
