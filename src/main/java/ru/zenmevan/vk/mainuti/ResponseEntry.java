package ru.zenmevan.vk.mainuti;

/**
 * Класс-заглушка
 */
public class ResponseEntry {

	/** невесомый массив */
	public static final Class<?>[] FunctionPars = new Class[0];

}//class ResponseEntry
