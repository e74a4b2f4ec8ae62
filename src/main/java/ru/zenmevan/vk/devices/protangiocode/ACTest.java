package ru.zenmevan.vk.devices.protangiocode;

import com.zenmevan.angiocode.R;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PRadioOption;

public class ACTest {
	public final static int[] TabWaveCount = {100, 200, 300, 20};
	public final static int[] TabAccel = {1, 2, 5};				// Simulation time multipliers. 1 is real time.

	public static PRadioOption TestWaveCount = new PRadioOption("TestWaveCount", 1);
	public static PRadioOption SimulationAccel = new PRadioOption("SimulationAccel", 0);

	/**
	 * In Russian the last digit picks the form, except for 11 to 14 in the last two digits, so 22
	 * uses the case-2 form and 12 or 112 the default form. Case 1 adds no suffix. In English only
	 * 1 itself is singular.
	 */
	public static String GetTestsWord(int N) {
		int n = N%100>=11 && N%100<=14? N%100 : N%10;
		String ret="";
		if (MainUti.IsRussian) {
			int id;
			switch(n) {
				case 1: id = 0; break;
				case 2:
				case 3:
				case 4: id = R.string.MSG_GTW_A; break;
				default: id = R.string.MSG_GTW_OV; break;
			}
			if (id!=0)
				ret = MainUti.Rstring(id);
			return MainUti.Rstring(R.string.MSG_N_TESTS)+ret;
		}
		if (N!=1)
			ret = "s";
		return MainUti.Rstring(R.string.MSG_N_TESTS)+ret;
	}
}
