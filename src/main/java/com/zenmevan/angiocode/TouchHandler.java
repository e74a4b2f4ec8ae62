/*
 * Routes touch events to one of three target kinds, chosen by which constructor built the handler.
 * For a trend graph it records the down position, for a fragment it stores the up or down position
 * as the popup anchor, and for a hint window it dismisses it. No branch consumes the event.
 */
package com.zenmevan.angiocode;

import android.view.MotionEvent;
import android.view.View;

import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.HintWindowDriver;

public final class TouchHandler implements View.OnTouchListener
{
	private final Object target; // TrendGraphArea, ACFragment, or HintWindowDriver
	private final int kind; // 0 = TrendGraphArea, 1 = ACFragment, 2 = HWD

	public TouchHandler(TrendGraphArea TGA)
	{
		kind = 0;
		target = TGA;
	}

	public TouchHandler(ACFragment ACFrg)
	{
		kind = 1;
		target = ACFrg;
	}

	public TouchHandler(HintWindowDriver HWD)
	{
		kind = 2;
		target = HWD;
	}

	@SuppressWarnings("UnnecessaryReturnStatement")
	@Override
	public final boolean onTouch(View v, MotionEvent e)
	{
		switch(kind)
		{
			case 0: /* TrendGraphArea */
				TrendGraphArea TrnArea = (TrendGraphArea)target;
				int ActionType = e.getActionMasked();
				if (ActionType == MotionEvent.ACTION_DOWN)
				{
					TrnArea.LastClickPoint.x = e.getX();
					TrnArea.LastClickPoint.y = e.getY();
				}
				// Returning false lets the view and other listeners still handle the same event.
				return false;

			case 1: /* ACFragment */
				ACFragment ACFrg = (ACFragment)target;
				int ATM = e.getActionMasked();
				if((ATM == MotionEvent.ACTION_UP) || (ATM == MotionEvent.ACTION_DOWN))
				{
					ACFrg.PopupMenuAnchorX = (int)e.getX();
					ACFrg.PopupMenuAnchorY = (int)e.getY();
				}
				return false;

			case 2: /* HWD */
				HintWindowDriver HWD = (HintWindowDriver)target;
				// Any touch action, not only down or up, dismisses the hint window.
				HWD.Dismiss();
				return false;
		}

		return false;
	}


}
