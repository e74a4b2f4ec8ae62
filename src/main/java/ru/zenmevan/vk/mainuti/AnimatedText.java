/*
 * Builds an alpha animation for the given view that fades in over duration milliseconds after a 20
 * ms offset and then reverses forever; both fields are typed Object, so users cast them back.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Holds a fade animation for a view.
 */
public class AnimatedText {
	public final Object Anim;
	public final Object Target;

	public AnimatedText(View target, int duration) {
		Anim = new AlphaAnimation(0.0f, 1.0f);
		Target = target;
		((Animation)Anim).setDuration(duration);
		((Animation)Anim).setStartOffset(20);
		((Animation)Anim).setRepeatMode(Animation.REVERSE);
		((Animation)Anim).setRepeatCount(Animation.INFINITE);
	}
}
