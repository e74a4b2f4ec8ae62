/*
 * Button that reads a pressed-background resource id from its TDButton styleable attributes into
 * PressedBkId.
 */
package ru.zenmevan.vk.mainuti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Кнопка, читающая ресурс фона нажатия из атрибутов разметки
 */
class TDButton extends AppCompatButton{
	/**
	 * -1 when the layout gives no such attribute.
	 */
	public int PressedBkId;

	@SuppressLint("ClickableViewAccessibility")
	public TDButton(Context context, AttributeSet attrs){
		super(context, attrs);

		TypedArray Attrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background});
		Attrs.getResourceId(0, -1);
		// Each TypedArray is recycled after reading, as the platform requires.
		Attrs.recycle();

		Attrs = context.obtainStyledAttributes(attrs, R.styleable.TDButton);
		PressedBkId = Attrs.getResourceId(0, -1);
		Attrs.recycle();

		// Installed only when the attribute was given. It returns false, so the button's own touch
		// handling still runs.
		if (PressedBkId != -1)
			setOnTouchListener((v, me) -> {
				me.getAction();
				return false;
			});
	}
}
