package com.zenmevan.angiocode;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock: SystemClock.sleep really sleeps, on any thread, and AppHost moves Robolectric's
 * clock on in step with real time. Without it a polling thread of the app (RSSIThread, the
 * exchangers, the timers) would spin Robolectric's clock forward at full speed.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
