/*
 * Blinks a view by looping an alpha change forever at linear speed, reversing direction each
 * cycle. Start makes the view visible and begins it; Stop clears it and can set the view GONE.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class FlashAnimation extends AlphaAnimation
{
	public final View ViewObject;

	public FlashAnimation(View Obj, float Start, float End, int Duration, boolean PostStart)
	{
		super(Start, End);
		ViewObject = Obj;
		setDuration(Duration);
		setInterpolator(new LinearInterpolator());
		setRepeatCount(Animation.INFINITE);
		setRepeatMode(Animation.REVERSE);

		// With PostStart false, the caller must call Start to begin.
		if (PostStart)
			Start();
	}

	public void Start()
	{
		ViewObject.setVisibility(View.VISIBLE);
		ViewObject.startAnimation(this);
	}

	public void Stop(boolean Gone)
	{
		ViewObject.clearAnimation();

		if (Gone)
			ViewObject.setVisibility(View.GONE);

	}

}
