/*
 * LinearLayout whose drawing is handed to a GroupBox built from the same XML attributes.
 */
package ru.zenmevan.vk.mainuti;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PLinearLayout extends LinearLayout
{
	public GroupBox Box;
	public PLinearLayout(Context context, AttributeSet attrs)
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
