package ru.zenmevan.vk.mainuti;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PTime
	implements Comparable {

	public long Millis;
	public String UTCTimeString;
	public String LocalTimeString;

	static SimpleDateFormat SDF_TimeFmt = new SimpleDateFormat("hh:mm:ss");

	public static int ToStringFlags = 15;

	public PTime() {
		this(System.currentTimeMillis());
	}//PTime

	public PTime(long millis) {
		Init(millis);
	}//PTime

	/**
	 * Преобразует строку с таймстампом с датой и временем в соответствии с заданным форматом,
	 * и пишет значение в обхект
	 *
	 * @param time_string - строка со временем и датой
	 * @param format - формат, в соответствии с которым парсить
	 * @param utc - время UTC или локальное
	 */
	public PTime(String time_string, String format, boolean utc) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(utc ? MainUti.UTCTimeZone : Calendar.getInstance().getTimeZone());

		Date date = sdf.parse(time_string, new ParsePosition(0));
		Init(date != null ? date.getTime() : 0);
	}//PTime

	/** Инициализация из двух данных DOS */
	public PTime(short date, short time, boolean utc) {
		this(MainUti.fsstr("%04d/%02d/%02d %02d:%02d:%02d",
			(((date >>> 9) & 127) + 1980),// year
			((date >>> 5) & 15), // month
			(date & 31), // day
			((time >>> 11) & 31), // hour
			((time >>> 5) & 63), // minute
			((time & 31) * 2)// sec
		), "yyyy/MM/dd HH:mm:ss", utc);
	}//PTime

	/** Инициализация полей объекта PTime */
	public final void Init(long millis) {
		Millis = millis;
		UTCTimeString = MainUti.TimeToString(millis, ToStringFlags);
		LocalTimeString = MainUti.TimeToString(millis, ToStringFlags | 0x8000);
	}//Init

	@Override
	public int compareTo(Object o) {
		PTime with = (PTime) o;
		return Long.compare(this.Millis, with.Millis);
	}//compareTo

}//class PTime
