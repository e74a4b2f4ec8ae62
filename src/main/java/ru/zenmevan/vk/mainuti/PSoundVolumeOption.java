package ru.zenmevan.vk.mainuti;

/** Опция громкости В-файлов */
public class PSoundVolumeOption
	extends PIntValueOption {

	public PSoundVolumeOption(String name, int defval, int flags, int... valvals) {
		super(name, defval, flags, 0, 0, valvals);

		if (valvals.length == 0) {
			MinValue = 0;
			MaxValue = 9;
		}//if
	}//PSoundVolumeOption

}//PSoundVolumeOption
