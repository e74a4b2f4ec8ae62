package ru.zenmevan.vk.mainuti;

public class PThread
	extends Thread {

	/**
	 * Метка принудительного завершения.
	 * Сбрасывается при запуске нитки
	 */
	public volatile boolean __ShouldTerminate;

	/**
	 * Создание и запуск нитки с заданными параметрами
	 * @param target - функция, выполняемая ниткой
	 * @param autostart - запускать сразу же?
	 */
	public PThread(Runnable target, boolean autostart, String thread_name) {
		super(target);

		try { setName(thread_name); } catch (SecurityException ignored) { }

		if (autostart) start();
	}//PThread

	@Override
	public void start() {
		__ShouldTerminate = false;
		super.start();
	}//start

}//class PThread
