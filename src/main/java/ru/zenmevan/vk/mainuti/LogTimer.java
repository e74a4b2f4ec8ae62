/*
 * Each construction resets the static StartTime, shared by all instances, to the current
 * elapsedRealtime.
 */
package ru.zenmevan.vk.mainuti;

import android.os.SystemClock;

public class LogTimer
{
	public LogTimer(String name){
		StartTime=SystemClock.elapsedRealtime();
	}
	public volatile static boolean TimeToLog=MainUti.TimeToLog;
	public volatile static long StartTime=SystemClock.elapsedRealtime();
};
