/*
 * Spannable text builder that appends fsstr-formatted text and styles only the newly appended
 * range, returning itself for chaining. Color can be given as a resource id, a raw color, or
 * through a flag mask with bold, italic, underline and index styles.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.*;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

public class ColorString extends SpannableStringBuilder
{
	/**
	 * A colorResId of zero or less appends plain text; otherwise the resource is resolved and
	 * AppendV colors the text.
	 */
	public ColorString Append(int colorResId, String format, Object... args)
	{
		if (colorResId <= 0)
		{
			append(fsstr(format, args));
			return this;
		}
		else
			return AppendV(GetColor(colorResId), format, args);
	}

//===================================================================================================================================

	public ColorString AppendV(int color, String format, Object... args)
	{
		// A null format appends nothing. EXCLUSIVE_EXCLUSIVE keeps later text uncolored; for
		// example, with "ab" already present, appending "cd" colors the range 2 to 4.
		if (format != null)
		{
			int idx = length();
			append(fsstr(format, args));
			setSpan(new ForegroundColorSpan(color), idx, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return this;
	}

//===================================================================================================================================

	public ColorString Append(int color, int flags, String format, Object... args)
	{
		boolean b;

		// Очистить строку перед добавлением
		if ((flags & 0x20) != 0)
		{
			clear();
			clearSpans();
		}

		int idx = length();
		append(fsstr(format, args));
		int idx2 = length();

		// Цвет
		if ((flags & 3) != 0)
		{
			b = true;
			// color задан идентификатором ресурса
			if ((flags & 1) != 0)
			{
				if (color <= 0)
					b = false;
				else
					color = GetColor(color);
			}

			if (b)
				setSpan(new ForegroundColorSpan(color), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Жирный
		if ((flags & 4) != 0)
			setSpan(new StyleSpan(Typeface.BOLD), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Курсив
		if ((flags & 8) != 0)
			setSpan(new StyleSpan(Typeface.ITALIC), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Подчеркивание
		if ((flags & 0x10) != 0)
			setSpan(new UnderlineSpan(), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Нижний или верхний индекс
		if ((flags & (0x40 | 0x80)) != 0)
		{
			setSpan(new RelativeSizeSpan(0.6f), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Нижний индекс
			if ((flags & 0x40) != 0)
				setSpan(new SubscriptSpan(), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Верхний индекс
			if ((flags & 0x80) != 0)
				setSpan(new SuperscriptSpan(), idx, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return this;
	}
}
