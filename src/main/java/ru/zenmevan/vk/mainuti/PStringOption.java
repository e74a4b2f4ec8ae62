/*
 * String option that loads and saves one named value through INI streams or SharedPreferences.
 * With flag 0x40, Value keeps a hex string of bytes XORed against a Random stream that is reseeded
 * with the same fixed seed on each call. Because of the reseeding, set() encodes and get() decodes
 * with the same sequence.
 */
package ru.zenmevan.vk.mainuti;

import android.content.SharedPreferences;

import java.util.Random;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Строковая опция
 */
public class PStringOption
	extends POption {

	/** id ресурса с заголовком диалога */
	public int ResId;

	/**
	 * Holds the stored form: plain text, or the hex-encoded form when flag 0x40 is set.
	 */
	public AtomicReference<String> Value = new AtomicReference<>();
	public String DefaultValue;
	public int Flags;

	/**
	 * Случайный генратор для обфускации строк
	 */
	public Random Rand;

	public PStringOption(String name,
						 int resid, String defval,
						 int descrResId, int flags) {
		super(name, descrResId);
		ResId = resid;

		set(defval);
		DefaultValue = defval;
		Flags = flags;

		// Флаг 0x40: значение хранится в обфусцированном виде
		if ((Flags & 0x40) != 0)
			Rand = new Random();

		Read();
	}//ctor

	public DIStringInput CreateIE() {
		return new DIStringInput(this, ResId, Flags);
	}//CreateIE

	@Override
	public String GetValueString() {
		return get();
	}//GetValueString

	/**
	 * INI reads store the text as is, without set(), so the file holds the stored form that
	 * Write(INIStream) emits.
	 */
	@Override
	public void Read(INIStream inif) {
		if (Name != null) {
			Value.set(inif.In(Name, DefaultValue));
		}//if
	}//Read

	@Override
	public void Write(INIStream inif) {
		if (Name != null)
			inif.Out(Name, Value.get());
	}//Write

	public String get() {
		String value = Value.get();

		if ((Flags & 0x40) != 0) {
			Rand.setSeed(-2740186828568402305L);
			byte[] bytes = MainUti.HexStringToBytes(value);

			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) ((int) bytes[i] ^ Rand.nextInt(256));
			}//for i

			value = new String(bytes);
		}//if

		return value;
	}//get

	public boolean isEmpty() {
		return get().isEmpty();
	}//isEmpty

	public void set(String newValue) {
		if ((Flags & 0x40) != 0) {
			Rand.setSeed(-2740186828568402305L);
			byte[] bytes = newValue.getBytes();

			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) ((int) bytes[i] ^ Rand.nextInt(256));
			}//for i

			newValue = MainUti.BytesToHexString(bytes, 0, bytes.length, false, "");
		}//if

		Value.set(newValue);
	}//set

	/**
	 * Preferences go through set() and get(), so they hold plain text while Value holds the
	 * encoded form.
	 */
	@Override
	public void Read(SharedPreferences sp) {
		if (Name != null)
			set(sp.getString(Name, DefaultValue));
	}//Read

	@Override
	public void Write(SharedPreferences.Editor e) {
		if (Name != null) e.putString(Name, get());
	}//Write

}//class PStringOption
