/*
 * Elapsed-time trigger based on SystemClock.elapsedRealtime: construction starts the period, and
 * Test reports when the deadline has passed.
 */
package ru.zenmevan.vk.mainuti;

import android.os.SystemClock;

/**
 * Таймер. Спустя определенное время выдает true
 */

public class TimedTrigger {
	/**
	 * NextTriggerTickCount is always StartTriggerTickCount plus Milliseconds and is recomputed
	 * only by Reset.
	 */
	public long Milliseconds,
				 StartTriggerTickCount,
				 NextTriggerTickCount;
	public boolean AutoReset;
	public void Reset(){
		StartTriggerTickCount = SystemClock.elapsedRealtime();
		NextTriggerTickCount = StartTriggerTickCount + Milliseconds;
	}
	/**
	 * Возвращает true, если пора произвести действие
	 */
	public boolean Test(){
		// With AutoReset, the next period starts from now rather than from the old deadline, so
		// late polls skip missed periods. Without it, Test stays true until Reset.
		if (SystemClock.elapsedRealtime() > NextTriggerTickCount){
			if (AutoReset)
				Reset();
			return true;
		}else
			return false;
	}
	public TimedTrigger(long Milliseconds_, boolean AutoReset_){
		Milliseconds = Milliseconds_;
		AutoReset = AutoReset_;
		Reset();
	}
	/**
	 * AutoReset defaults to true.
	 */
	public TimedTrigger(long Milliseconds_){
		Milliseconds = Milliseconds_;
		AutoReset = true;
		Reset();
	}
}
