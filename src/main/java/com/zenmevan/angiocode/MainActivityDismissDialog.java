/*
 * Closing the under-age warning still starts DoPerformTest, so the warning delays the test rather
 * than stopping it.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.MessageBoxer;

class MainActivityDismissDialog extends MessageBoxer {
	private final MainActivity owner;

	@Override
	public void OnDismiss() {
		owner.DoPerformTest();
	}

	MainActivityDismissDialog(MainActivity owner) {
		super();
		this.owner = owner;
	}
}
