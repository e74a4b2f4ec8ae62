package ru.zenmevan.vk.mainuti;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Double holder for options and dialog items, kept as the value's raw long bits; starts at 0.0.
 */
public class AtomicDouble
{
	public final AtomicLong bits = new AtomicLong();

	public double get()
	{
		return Double.longBitsToDouble(bits.get());
	}

	public void set(double value)
	{
		bits.set(Double.doubleToLongBits(value));
	}
}
