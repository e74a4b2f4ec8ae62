/*
 * Treats the bytes of the inherited PByteArray as fixed-width primitive elements: the constructor
 * maps the element class to a byte width, the count methods divide the byte count by that width,
 * and ToAscii decodes each element into a comma-separated decimal list.
 */
package ru.zenmevan.vk.vectors;

import ru.zenmevan.vk.mainuti.MainUti;

/******************************************************
 * Массив фиксированного типа (разбивщик обычного массива
 * на объекты определённого размера)
 */
public class FPArrayAsVector extends PByteArray
{
	public int ObjectSize;
	public FPArrayAsVector(Class<?> object_type, int delta, int flags)
	{
		super(0, delta, flags);
		boolean is_int = object_type.equals(int.class),
				is_float = object_type.equals(float.class),
				is_long = object_type.equals(long.class),
				is_double = object_type.equals(double.class);
		if (is_int || is_float) ObjectSize = 4;
		else
		if (is_long || is_double) ObjectSize = 8;
		else
		if (object_type.equals(byte.class)) ObjectSize = 1;
		else
		if (!MainUti._assert_if_false(object_type.equals(short.class) || object_type.equals(char.class)))
			ObjectSize = 2;

		// Delta arrives counted in elements and is turned into a byte growth step, so a delta of
		// 16 for long becomes 128 bytes.
		Delta *= ObjectSize;
	}

	@Override
	public int GetCount()
	{
		// Only whole elements count: 10 bytes of 4-byte elements give 2.
		return Count / ObjectSize;
	}

	@Override
	public boolean IsEmpty()
	{
		return GetCount() == 0;
	}

	public String ToAscii()
	{
		StringBuilder sb = MainUti.StringBuilderStore.GetObject();
		for(int i = 0; i >= 0 && i < GetCount(); ++i)
		{
			if (i != 0) sb.append(",");
			Long l;
			int offset;
			switch(ObjectSize)
			{
			case 1:
				MainUti._assert_if_true(ObjectSize != 1);
				// Bytes are sign-extended, so 0xFF prints as -1; the signed results of In16 and
				// In32 print the same way.
				l = (long)(IsArrayValid(i, 1) ? ((byte[]) Items)[i] : 0);
				break;
			case 2:
				MainUti._assert_if_true(ObjectSize != 2);
				l = (long) In16(ObjectSize * i);
				break;
			case 4:
				MainUti._assert_if_true(ObjectSize != 4);
				l = (long) In32(ObjectSize * i);
				break;
			case 8:
				MainUti._assert_if_true(ObjectSize != 8);
				// Built from two little-endian 32-bit halves: the low half is masked so it does
				// not sign-extend, and the high half is shifted up 32 bits. An element out of
				// range gives 0.
				l = IsArrayValid(offset = ObjectSize * i, 8) ? (long)In32(offset) & 0xffffffffL | ((long)In32(offset + 4) << 32L) : 0;
				break;
			default:
				MainUti._assert_if_true(true);
				l = 0L;
				break;
			}

			sb.append(MainUti.fsstr("%d", l));
		}

		return sb.toString();
	}

	@Override
	public String toString()
	{
		return ToAscii();
	}

}
// FPArrayAsVector
