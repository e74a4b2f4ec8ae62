/*
 * Firmware flashing dialog with a progress bar. PreSetup labels the positive button as waiting.
 * PostSetup disables that button and stores the dialog in the owner's FlashUpdateDialog, where
 * EVT_FLASH_STEP moves its bar and the flash end or FW_UPDATE_END dismisses it.
 */
package com.zenmevan.angiocode;

import android.content.DialogInterface;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;

class MainActivityFlashDialog extends MessageBoxer {
	private final MainActivity owner;

	@Override
	public void PostSetup() {
		boolean NoDlgCheck = Dialog == null;
		MainUti._assert_if_true(NoDlgCheck);
		if (!NoDlgCheck) {
			Dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		owner.FlashUpdateDialog = Dialog;
	}

	@Override
	public void PreSetup() {
		SetPositiveButtonText(R.string.MSG_WAITING);
	}

	MainActivityFlashDialog(MainActivity owner, int ResourceId) {
		super(ResourceId);
		this.owner = owner;
	}
}
