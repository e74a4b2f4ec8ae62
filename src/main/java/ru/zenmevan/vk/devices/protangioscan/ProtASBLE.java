/*
 * Boots like ProtAngioscan but sets IgnoreSignature before the base Boot runs, so that Boot sees
 * it.
 */
package ru.zenmevan.vk.devices.protangioscan;

public class ProtASBLE extends ProtAngioscan {
	@Override
	public boolean Boot() {
		IgnoreSignature = true;
		return super.Boot();
	}
}
