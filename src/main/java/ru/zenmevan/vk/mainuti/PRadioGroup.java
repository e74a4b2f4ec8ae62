/*
 * RadioGroup whose drawing is handed to a GroupBox built from the same XML attributes.
 */
package ru.zenmevan.vk.mainuti;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class PRadioGroup extends RadioGroup
{
	public GroupBox Box;
	
	public PRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Box = new GroupBox(context, attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		Box.Draw(this, canvas);
	}
}
