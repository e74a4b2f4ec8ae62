/*
 * Adds Ticks to a test snapshot: the playback time, relative to the first frame, at which
 * ProtACDemo shows it.
 */
package ru.zenmevan.vk.devices.protangiocode;

public class DemoWaveDescriptor extends ACTestState {
	public int Ticks;

	public DemoWaveDescriptor(int ticks, int rflags, int tstatus, int devstatus, int wcnt, int p, String s, byte[] wave, byte[] stress) {
		super(rflags, tstatus, devstatus, wcnt, p, s, wave, stress);
		Ticks = ticks;
	}
}
