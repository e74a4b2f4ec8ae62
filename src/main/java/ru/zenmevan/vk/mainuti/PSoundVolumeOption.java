/*
 * Integer option for sound volume whose range, when no bounds are passed, falls back to 0 through
 * 9.
 */
package ru.zenmevan.vk.mainuti;

/** Опция громкости В-файлов */
public class PSoundVolumeOption
	extends PIntValueOption {

	public PSoundVolumeOption(String name, int resId, int defaultValue, int... bounds) {
		super(name, resId, defaultValue, 0, 0, bounds);

		if (bounds.length == 0) {
			MinValue = 0;
			MaxValue = 9;
		}//if
	}//PSoundVolumeOption

}//PSoundVolumeOption
