package ru.zenmevan.vk.sqlitedb;

import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;

public class PSettingsStream extends INIStream
{
	public final PRecord RP;

	// Основной конструктор
	public PSettingsStream(PRecord RP, String field_name)
	{
		this.RP = RP;
		this.Flags |= 0x40;
		// Получаем из записи данные поля field_name
		byte[] f = null;

		// If the field does not exist, f stays null and nothing is parsed; an invalid column gives
		// an empty array, which also fails the length check below.
		if (RP.FieldExists(field_name))
		{
			PDBField field = RP.Values != null ? RP.Values.FindField(field_name, (byte) 11, false) : null;
			if (field != null)
			{
				f = field.GetRawData();
			}
			else
			{
				// Если значения нет среди полей записи, берём его из окна курсора
				int col = RP.GetFieldIndex(field_name);
				if (RP.IsColumnIdxValid(col))
				{
					f = RP.Set.Win.getBlob(RP.Row, col);
				}
				else
				{
					f = new byte[0];
				}
			}
		}

		// Если данные есть и начинаются с сигнатуры
		if (f != null && f.length >= 8 && MainUti.ExtractUint32(f, 0) == 637999463)
		{
			// Layout: 4-byte signature, 4-byte seed, then masked compressed data from offset 8.
			// The same seed always yields the same nextInt(256) sequence, so this repeats the
			// writer's XOR byte for byte; f is changed in place.
			int seed = MainUti.ExtractUint32(f, 4);
			// Расшифровываем все от позиции 8 до конца
			Random rnd = new Random(seed);
			for(int i = 8; i < f.length; ++i)
			{
				f[i] ^= rnd.nextInt(256);
			}

			// Начиная с 8-го байта мы имеем упакованный массив
			int unpacked_size = f.length * 2;
			// Распаковываем во второй массив
			Inflater decompresser = null;
			try
			{
				// The first buffer is 2 * f.length + 256 bytes, e.g. 456 for 100 input bytes; an
				// unfinished inflate retries with twice the bytes produced.
				unpacked_size += 256;
				decompresser = new Inflater();
				while(true)
				{
					// setInput is inside the loop because reset() discards the input.
					decompresser.setInput(f, 8, f.length - 8);
					byte[] c = new byte[unpacked_size];
					int res_len = decompresser.inflate(c);
					if (decompresser.finished())
					{
						decompresser.end();

						// Всё ок = достигли конца данных.
						InitFromString(new String(c, 0, res_len));
						break;
					}
					else
					{
						// Не достигли конца данных.
						// With room left in c the input ran out first: the data is cut short and
						// a bigger buffer would not finish it either.
						if (res_len < c.length)
							throw new DataFormatException("Compressed data is incomplete");
						// Переинициализируем Inflater, увеличив unpacked_size
						decompresser.reset();
						unpacked_size = res_len * 2;
						continue;
					}
				}
			}
			catch(DataFormatException e)
			{
				MainUti.LogError(e, "PSettingsStream(): Decompression failed");
			}
		}
	}
}
// PSettingsStream
