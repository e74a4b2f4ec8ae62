package ru.zenmevan.vk.mainuti;

public class Random16 {

	public int Seed;

	/**
	 * Устанавливает начальное значение
	 */
	public Random16() {
		Seed = (int)System.nanoTime();
	}//Random16

}//class Random16
