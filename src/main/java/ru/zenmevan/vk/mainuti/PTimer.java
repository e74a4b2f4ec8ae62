package ru.zenmevan.vk.mainuti;

import android.os.SystemClock;

/**
 * 		<p>Класс обеспечивает работу таймера.</p>
 *
 * 		<p>После создания объекта класса в переменной класса _Callback сохраняется
 * вызываемый коллбэк, и запускается на вечный цикл поток класса. Таймер будет отсылать
 * определенное событие или производить определенное действие каждый интервал времени.</p>
 *
 * 		<p>{@link #Set()} включает таймер и обнуляет значение поля ElapsedMillis,
 * так что отсчет запускается сначала.
 * {@link #Restart()} делает то же самое, что и Set().
 * {@link #Kill()} останавливает таймер и обнуляет значение поля ElapsedMillis.</p>
 */
public class PTimer
	extends Thread {

	/**
	 * Глобальный уникальный ID.
	 * Присваивается каждому экземпляру класса
	 */
	public static int GlobalId;

	public final int Id;
	/**
	 * Таймаут между вызовом коллбэков
	 */
	public long Timeout;

	/**
	 * Флаг, свидетельствующий о том, что таймер остановлен
	 */
	public boolean IsStopped;

	/**
	 * Однократный таймер: после срабатывания останавливается
	 */
	public boolean IsOneShot;

	/**
	 * Накопленное время таймера.
	 */
	public long ElapsedMillis;

	/**
	 * Время, которое было зафиксировано таймером при отсчитывании
	 * очередного таймаута.
	 */
	public long StartTickCount;

	/**
	 * Коллбэк - функция, вызываемая при достижении очередного определенного
	 * интервала.
	 * Если не задан, по умолчанию создается Intent, посылаемый EvHandler'у
	 *
	 * @see TimerCallback
	 */
	public final TimerCallback _Callback;

	public boolean RunCallbackOnCreatorThread;

	public PTimer(int timeout, boolean workon, TimerCallback callback) {
		super(MainUti.fsstr("Timer %d", GlobalId));
		Id = GlobalId++;

		Timeout = timeout;
		IsStopped = ! workon;
		_Callback = callback;

		start();
	}//PTimer

	/**
	 * Остановка таймера.
	 * Поток продолжает ждать до следующего включения.
	 */
	public synchronized void Kill() {
		IsStopped = true;
		ElapsedMillis = 0;
	}//Kill

	/**
	 * Сбрасывает таймер, не изменяя значение Timeout
	 */
	public synchronized void Restart() {
		Set();
	}//Restart

	/**
	 * Включение таймера.
	 */
	public synchronized void Set() {
		IsStopped = false;
		ElapsedMillis = 0;
		StartTickCount = SystemClock.elapsedRealtime();
		notify();
	}//Set

	/**
	 * Бесконечный цикл приема таймера.
	 */
	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					long tempTimeout = Timeout - ElapsedMillis;

					StartTickCount = SystemClock.elapsedRealtime();

					wait(tempTimeout);
				}//try
				catch (InterruptedException e) {
					// Terminate
					break;
				}//catch
				catch (Exception e) {
					MainUti.LogError(e, "PTimer error");
				}//catch

				/*
				 *	Если таймер остановлен, накопленное время обнуляется
				 */
				if (IsStopped) {
					ElapsedMillis = 0;
					continue;
				}//if

				long elapsed = ElapsedMillis;

				elapsed += (SystemClock.elapsedRealtime() - StartTickCount);

				if ((ElapsedMillis = elapsed) >= Timeout) {
					/*
					 * Пороговая точка пройдена
					 */
					if (_Callback == null) {
						EvHandler.Send(EvHandler.GetIntent(3).putExtra("Id", Id));
					}//if
					else {
						if (RunCallbackOnCreatorThread) {
							_Callback.Callback(Id);
						}//if
						else BaseApplication.RunOnMainThread(new DispatchRunnable(this));
					}//else

					ElapsedMillis = 0;// Обнуление
					if (IsOneShot) { Kill(); }//if
				}//if
			}//syncronized(timer)
		}//while
	}//Run


	/**
	 * <p>Коллбэк - функция, вызываемая при выжидании заданного времени.</p>
	 *
	 * <p>Для каждого таймера указывается функция, которая будет вызвана при достижении
	 * рассчитанного времени от момента предыдущего вызова коллбэка</p>
	 *
	 * @see #_Callback
	 */
	public interface TimerCallback {

		/**
		 * Собстнно коллбэк, вызываемый по истечении определенного промежутка
		 * времени
		 * @param id - номер таймера, у которого выжидалось время
		 */
		void Callback(int id);
	}//TimerCallback

}//class PTimer
