/*
 * Parses one recorded frame as a tick value followed by three length-prefixed parts (result text,
 * wave bytes, stress bytes), advancing the stream for the next frame.
 */
package ru.zenmevan.vk.devices.protangiocode;

import ru.zenmevan.vk.vectors.PByteArray;

public class DemoImage {
	public int Ticks;
	public String Results;
	public byte[] WaveData, StressData;

	public DemoImage(PByteArray s) {
		Ticks = s.In32();
		int n = s.In32();
		Results = s.InString(n);
		n = s.In32();
		WaveData = s.InBytes(n);
		n = s.In32();
		StressData = s.InBytes(n);
	}
}
