package ru.zenmevan.vk.mainuti;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.R$color;

import com.google.android.play.core.assetpacks.cm;
import com.google.android.play.core.assetpacks.co;
import com.google.android.play.core.assetpacks.cp;
import com.google.android.play.core.assetpacks.db;

import java.util.Map;

/**
 * Holds either a fade animation for a view or a service and bundle for a(). The fields are Object
 * so that both fit.
 */
public class AnimatedText implements co {
	public final Object Anim;
	public final Object Target;

	/**
	 * Fades alpha from 0 to 1 and back without end, starting after 20 ms.
	 */
	public AnimatedText(View target, int duration) {
		Anim = new AlphaAnimation(0.0f, 1.0f);
		Target = target;
		((Animation)Anim).setDuration(duration);
		((Animation)Anim).setStartOffset(20);
		((Animation)Anim).setRepeatMode(Animation.REVERSE);
		((Animation)Anim).setRepeatCount(Animation.INFINITE);
	}

	/* Holds an asset pack service and a session status bundle instead of a view and an animation. */
	public AnimatedText(cp service, Bundle bundle) {
		Target = service;
		Anim = bundle;
	}

	/* Checks the session status carried by the bundle against the known session state. */
	@Override
	public Object a() {
		cp service = (cp) Target;
		Bundle bundle = (Bundle) Anim;
		int sessionId = bundle.getInt("session_id");
		// A session id of 0, or one not in the map, yields TRUE.
		if (sessionId != 0) {
			Map<Integer, cm> sessions = service.f;
			Integer key = sessionId;
			if (sessions.containsKey(key)) {
				cm session = service.f.get(key);
				if (session.c.c == 6) {
					return Boolean.FALSE;
				}
				int status = bundle.getInt(R$color.a("status", cp.e(bundle)));
				return !db.a(session.c.c, status);
			}
		}
		return Boolean.TRUE;
	}
}
