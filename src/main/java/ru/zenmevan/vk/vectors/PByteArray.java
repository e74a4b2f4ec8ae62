/*
 * A growable byte buffer with a write end (Count) and a read cursor (InPosition). The Out methods
 * append at Count and reallocate through EnsureOutCapacity. The In methods read either at an
 * absolute offset or from InPosition, which they advance and keep within Count. Out-of-range
 * requests are reported through MainUti.ErrorToast and return 0, null or an empty string rather
 * than throwing. In a second mode Items holds a View, and updateOffsets then uses Count, Delta,
 * InPosition and Flags as positions.
 */
package ru.zenmevan.vk.vectors;

import android.view.View;

import java.util.Arrays;

import ru.zenmevan.vk.mainuti.MainUti;

/***************************************
 * Полноценный равномерно-расширяемый байтовый массив.
 */
public class PByteArray
{
	/**
	 * Count is the number of bytes written, InPosition the next sequential read position, and
	 * Delta the minimum growth step; a Flags value with bit 1 set doubles Delta on each growth.
	 */
	public int InPosition, Delta, Count, Flags;
	public Object Items;

	/**********************************
	 * Конструктор по умолчанию
	 */
	public PByteArray()
	{
		this(0, 32, 0);
	}

	public PByteArray(int initial_cap, int delta, int flags)
	{
		this.Delta = delta;
		this.Flags = flags;
		this.FastFlush();
        this.Items = null;
		if (initial_cap != 0) this.Items = new byte[initial_cap];
	}

	public PByteArray(View source)
	{
		this.Items = source;
	}

	public boolean CheckOutFit(int _offset, int _count)
	{
		// Checks against Count rather than the array capacity, so a write may overwrite data
		// already written but never extends it.
		if (_offset + _count > Count)
		{
			MainUti.ErrorToast(true, "Attempt to Out() %d bytes of data to PByteArray at offset %d, while Count = %d", _count, _offset, Count);
			return false;
		}

		return true;
	}

	public boolean EnsureInCapacity(int _count)
	{
		if (RemainingInBytes() >= _count) return true;
		MainUti.ErrorToast(true, MainUti.fsstr("Attempt to read data beyond buffer end: size = %d, Count = %d, InPosition = %d\n",
			_count, Count, InPosition));
		return false;
	}

	public boolean EnsureOutCapacity(int ByteCount)
	{
		int rem = this.Count;
		// rem ends up as minus the free space after Count; with no array it equals Count, so any
		// positive request reallocates.
		if (this.Items != null) rem = this.Count - ((byte[])Items).length;

		if (-rem < ByteCount)
		{
			if ((this.Flags & 1) != 0 && this.Count != 0)
			{
				// AutoDoubling on
				if (this.Delta < 1048576) this.Delta *= 2;
			}

			// Growth is at least Delta. With doubling off, Count 10, array length 16 and a request
			// for 20 leave only 6 bytes free, so with Delta 32 the new array holds 42 bytes; only
			// the first Count bytes are copied over.
			if (ByteCount < this.Delta) ByteCount = this.Delta;
			byte[] copy;
			try
			{
				copy = null;
				if (this.Count != 0)
				{
					copy = new byte[this.Count];
					System.arraycopy((byte[])this.Items, 0, copy, 0, this.Count);
				}
				this.Items = new byte[this.Count + ByteCount];
				if (this.Count != 0) System.arraycopy(copy, 0, (byte[])this.Items, 0, this.Count);
				return true;
			}
			catch(Exception e)
			{
				MainUti.ErrorToast(true, "Failed to allocate memory");
			}

			return false;
		}

		return true;
	}

	public void FastFlush()
	{
		this.Count = 0;
		this.InPosition = 0;
	}

	public PByteArray Fill(int position, byte value, int count)
	{
		// Only the part beyond Count counts as new. With Count 4, Fill(2, v, 6) asks for 4 more
		// bytes and leaves Count at 8, while a fill that lies inside written data just overwrites.
		int newcount = (position + count);
		int neededcount = newcount - this.Count;
		if (newcount != 0)
		{
			if (EnsureOutCapacity((neededcount < 0) ? 0 : neededcount))
			{
				Arrays.fill((byte[])this.Items, position, newcount, value);
				if (this.Count < newcount) this.Count = newcount;
			}
		}

		return this;
	}

	public int GetCount()
	{
		return Count;
	}

	public short In16(int offset)
	{
		short value;
		// Little-endian: the bytes 0x34, 0x12 give 0x1234, and a read out of range gives 0.
		if (IsArrayValid(offset, 2))
			value = (short)((int)((byte[])Items)[offset] & 0xff |
				(int)((byte[])Items)[offset + 1] << 8 & 0xff00);
		else value = 0;
		return value;
	}

	public int In32()
	{
		int result;
		if(this.EnsureInCapacity(4))
		{
			int index = this.InPosition;
			byte[] bytes = (byte[])this.Items;
			result = bytes[index] & 0x000000ff |
				bytes[index + 1] << 8 & 0x0000ff00 |
				bytes[index + 2] << 16 & 0x00ff0000 |
				bytes[index + 3] << 24 & 0xff000000;
			// The cursor moves only after 4 whole bytes were available to read.
			this.InPosition = index + 4;
		}
		else result = 0;

		return result;
	}

	public int In32(int offset)
	{
		int rc;
		if (IsArrayValid(offset, 4))
			rc = ((byte[])Items)[offset] & 0x000000ff |
				(((byte[])Items)[offset + 1] <<  8 & 0x0000ff00) |
				(((byte[])Items)[offset + 2] << 16 & 0x00ff0000) |
				(((byte[])Items)[offset + 3] << 24 & 0xff000000);
		else rc = 0;

		return rc;
	}

	public byte[] InBytes(int length)
	{
		byte[] result;
		if(length < 0 || length > 16777216)
		{
			MainUti.ErrorToast(true, "Attempt to read byte[] array of invalid size (%d bytes)\n", length);
			return null;
		}
		else
		{
			if(EnsureInCapacity(length))
			{
				// Returns a copy rather than the buffer itself, and a single read is capped at
				// 16777216 bytes.
				result = Arrays.copyOfRange((byte[]) Items, InPosition, InPosition + length);
				InPosition += length;
			}
			else result = null;
		}

		return result;
	}

	public String InString(int length)
	{
		String result;
		if(length < 0 || length > 16777216)
		{
			MainUti.ErrorToast(true, "Attempt to read string of invalid length (%d bytes)\n", length);
			return "";
		}
		else
		{
			if (EnsureInCapacity(length))
			{
				result = new String((byte[])Items, InPosition, length);
				InPosition += length;
				// One trailing NUL is dropped, so a string read together with its terminator loses
				// it; the bytes are decoded in the platform default charset.
				if(length != 0 && result.charAt(result.length() - 1) == '\0')
					result = result.substring(0, result.length() - 1);
			}
			else result = "";
		}

		return result;
	}

	public boolean IsArrayValid(int offset, int count)
	{
		boolean valid = false;
		// A zero count is valid for any offset; otherwise both must be non-negative and the range must
		// end within Count.
		if (count != 0)
		{
			boolean inRange = false;
			if (count > 0 && offset >= 0)
			{
				if (Count != 0 && offset + count <= Count) inRange = true;
				else inRange = false;
			}

			valid = inRange;
		}
		else valid = true; // Пустой диапазон всегда корректен

		return !MainUti._assert_if_false(valid);
	}

	public boolean IsEmpty()
	{
		return Count == 0;
	}

	public PByteArray Out(byte value)
	{
		if (this.EnsureOutCapacity(1)) ((byte[])this.Items)[this.Count++] = value;
		return this;
	}

	public PByteArray Out(byte[] data)
	{
		if(data != null && EnsureOutCapacity(data.length))
		{
			System.arraycopy(data, 0, (byte[])Items, Count, data.length);
			Count += (data.length);
		}
		return this;
	}

	public PByteArray Out(byte[] data, int offset, int length)
	{
		if (EnsureOutCapacity(length))
		{
			System.arraycopy(data, offset, (byte[])Items, Count, length);
			Count += length;
		}
		return this;
	}

	public PByteArray Out(int value)
	{
		if(EnsureOutCapacity(4))
		{
			MainUti.StoreInt(value, (byte[])Items, Count);
			Count += 4;
		}
		return this;
	}

	public PByteArray Out(int offset, int value)
	{
		// Overwrites four bytes at offset inside the written data; never grows the array.
		if(CheckOutFit(offset, 4))
		{
			MainUti.StoreInt(value, (byte[])Items, offset);
		}
		return this;
	}

	public PByteArray Out(short value)
	{
		if(EnsureOutCapacity(2))
		{
			MainUti.StoreShort(value, (byte[])Items, Count);
			Count += 2;
		}
		return this;
	}

	public PByteArray Out(String s, boolean ui)
	{
		byte[] bytes = s.getBytes();
		int len = bytes.length;
		// Запас под длину строки (до 4 байт) и ещё 1 байт
		if(!EnsureOutCapacity(len + 4 + 1)) return this;
		// With ui the prefix is the 4-byte length; otherwise it is one byte holding the length
		// modulo 256, so 300 is stored as 44. The capacity reserved just above keeps the following
		// Out calls from reallocating.
		if(ui) Out(len);
		else Out((byte)len);
		Out(bytes);
		return this;
	}

	public int RemainingInBytes()
	{
		// The number of bytes still unread between the read cursor and the write end.
		return this.Count - InPosition;
	}

	public void updateOffsets()
	{
		View iv = ((View) this.Items);
		// Shifting by this difference moves the view's top to Count + Delta and, on the next line,
		// its left edge to InPosition + Flags.
		iv.offsetTopAndBottom(Delta - (iv.getTop() - Count));
		iv.offsetLeftAndRight(Flags - (iv.getLeft() - InPosition));
	}
}
