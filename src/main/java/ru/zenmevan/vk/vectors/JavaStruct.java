/*
 * Models a fixed-layout record stored in one PByteArray. Each field object, an instance of an
 * inner JSField subclass, adds itself to this container when it is constructed, takes the offset
 * just past all earlier fields and zero-fills its own bytes, so the order of construction fixes
 * the layout. Typed get and set methods then read and write those shared bytes in place. Init
 * replaces the whole byte image from an outside array, and toString prints each field beside its
 * name from the constructor's list.
 */
package ru.zenmevan.vk.vectors;

import java.util.Arrays;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;

/***********************************************************
 * Класс JavaStruct - моделирует структуру в Java.
 * Данные (byte[]) хранятся инлайн, все поля JS_* линейно
 * упорядочены, имеют фиксированный размер, типы полей
 * возвратных данных уточнены (напр. short get() и void
 * set(short j)). Массив имён полей используется в toString()
 * (имена выравниваются по ширине самого длинного имени).
 */
public class JavaStruct extends PSContainer<JavaStruct.JSField>
{
	public int MaxNameLen;
	public PByteArray Bytes = new PByteArray();
	public final String[] Names;

	// Конструируем JavaStruct из массива имён полей
	public JavaStruct(String names)
	{
		// Names are split with the delimiter set ",; ", and the longest name sets the column width
		// that toString uses.
		this.Names = MainUti.StringTokens(names, ",; ");
		int len = this.Names.length;
		for(int i = 0; i < len; ++i)
		{
			String nm = this.Names[i];
			if (nm.length() > this.MaxNameLen)
				this.MaxNameLen = nm.length();
		}
	}

	public byte[] GetData()
	{
		return (byte[]) Bytes.Items;
	}

	public final int GetSize()
	{
		return Bytes.GetCount();
	}

	public void Init(byte[] data, int ofs)
	{
		int size = GetSize();
		// Copies exactly GetSize() bytes; if the source is too short from ofs, the current
		// contents stay unchanged.
		boolean out_of_range = ofs + size > data.length;
		MainUti._assert_if_true(out_of_range);
		if (!out_of_range)
		{
			// Setting Count to 0 and then appending reuses the existing array, because its length
			// already covers the size, so every field offset still points at the right bytes.
			Bytes.FastFlush();
			Bytes.Out(data, ofs, size);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = MainUti.StringBuilderStore.GetObject();
		sb.append(MainUti.fsstr("Size = %d\n", this.GetSize()));
		int i = 0;
		while(IsValidIndex(i))
		{
			sb.append(get(i).toString());
			sb.append("\n");
			++i;
		}

		return sb.toString();
	}

	// Общий класс-предок всех полей JavaStruct
	public abstract class JSField
	{
		public int Offset;
		public JSField()
		{
			// This calls the subclass GetSize() before the subclass's own fields are set, which
			// works only where the size is a constant; JS_Bytes goes through the sized constructor
			// instead.
			OnCtor(GetSize());
		}

		public JSField(int Size)
		{
            OnCtor(Size);
		}

		/**
		 * Offset is the sum of the sizes of the fields registered before this one, so after a
		 * 1-byte and a 4-byte field the next field starts at 5. Fill then raises Count to Offset +
		 * Size with zeros, and the struct's GetSize() reports that total.
		 */
		public final void OnCtor(int Size)
		{
			// Вычисляем сдвиг текущего поля
			for(int i = 0; IsValidIndex(i); ++i)
				Offset += get(i).GetSize();
			// Закидываем текущее поле в список
			add(this);
			// Резервируем для него место
			Bytes.Fill(Offset, (byte)0, Size);
		}

		public abstract int GetSize();
		public abstract String __toString();
		@Override
		public String toString()
		{
			int Index = DFind(this);
			String name = (Names != null && Index < Names.length) ? Names[Index] : MainUti.fsstr("#%d", Index);
			// The inner format is built first. With MaxNameLen 6 it becomes "%6s = %s", which
			// right-aligns each name to six characters; a field with no name in the list shows as
			// #index.
			return MainUti.fsstr(MainUti.fsstr("%%%ds = %%s", MaxNameLen), name, __toString());
		}
	}

	public class JS_Byte extends JSField
	{
		public byte get()
		{
			return Bytes.IsArrayValid(Offset, 1) ? ((byte[]) Bytes.Items)[Offset] : 0;
		}

		public void set(byte b)
		{
			// Writes only inside bytes already reserved; a setter never grows the struct.
			if (Bytes.CheckOutFit(Offset, 1))
				((byte[]) Bytes.Items)[Offset] = b;
		}

		@Override
		public int GetSize()
		{
			return 1;
		}

		@Override
		public String __toString()
		{
			return MainUti.IntToDecBin((long)get() & 0xffL);
		}
	}

	public class JS_Short extends JSField
	{
		public short get()
		{
			return Bytes.In16(Offset);
		}

		public void set(short S)
		{
			if (Bytes.CheckOutFit(Offset, 2))
				MainUti.StoreShort(S, (byte[]) Bytes.Items, Offset);
		}

		@Override
		public int GetSize()
		{
			return 2;
		}

		@Override
		public String __toString()
		{
			return MainUti.IntToDecBin((long)get() & 0xffffL);
		}
	}

	public class JS_Int extends JSField
	{
		public int get()
		{
			return Bytes.In32(Offset);
		}

		public void set(int I)
		{
			Bytes.Out(Offset, I);
		}

		@Override
		public int GetSize()
		{
			return 4;
		}

		@Override
		public String __toString()
		{
			return MainUti.IntToDecBin((long)get() & 0xffffffffL);
		}
	}

	public class JS_Bytes extends JSField
	{
		public int Size;

		public JS_Bytes(int Size)
		{
			// Size is passed up explicitly because the Size field is still 0 while OnCtor runs.
			super(Size);
			this.Size = Size;
		}

		@Override
		public int GetSize()
		{
			return Size;
		}

		public String get()
		{
			byte[] b = getBytes();
			int i;
			// Reads the bytes as a zero-terminated string, ignoring everything after the first 0;
			// a field with no 0 byte yields all Size bytes.
			for(i = 0; i < b.length; ++i)
				if (b[i] == 0)
					break;

			return new String(b, 0, i);
		}

		public byte[] getBytes()
		{
			byte[] result = null;
			// Sizes that are negative or above 16777216 bytes, and negative offsets, are reported;
			// a range that runs past the reserved bytes gives null.
			if (Size >= 0 && Size <= 16777216 && Offset >= 0)
			{
				if (Bytes.IsArrayValid(Offset, Size))
					result = Arrays.copyOfRange((byte[]) Bytes.Items, Offset, Offset + Size);
			}
			else
			{
				MainUti.ErrorToast(true, "Attempt to read byte[] array of invalid size (%d bytes) or offset (%d)\n", Size, Offset);
			}
			return result;
		}

		public void set(String s)
		{
			// Длина копируемых данных не превышает размер поля
			byte[] b = s.getBytes();
			// Counted in encoded bytes, which may be more than the characters.
			int copysize = b.length;
			// Longer input is cut to the field size and shorter input is padded with zeros: with
			// Size 8, "abc" copies 3 bytes and zeroes 5.
			if (copysize > Size)
				copysize = Size;
			if (b != null && Bytes.CheckOutFit(Offset, copysize))
				System.arraycopy(b, 0, (byte[]) Bytes.Items, Offset, copysize);
			// Остаток поля заполняем нулями
			if (Size - copysize != 0)
				Bytes.Fill(Offset + copysize, (byte)0, Size - copysize);
		}

		@Override
		public String __toString()
		{
			return MainUti.fsstr("\"%s\"", get());
		}
	}
}
// JavaStruct
