package com.zenmevan.angiocode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenmevan.vk.ptoolbaractivity.KillLooper;

/**
 * The host's part of a run under Robolectric, and no more: starts the launcher activity the way
 * Android does (the application from the manifest is already created by Robolectric), keeps
 * Robolectric's clock in step with real time, runs the main looper while the app's own threads post
 * to it, and reads what is on screen.
 */
public final class AppHost {

	public static ActivityController<MainActivity> Controller;

	private static Thread Ticker;

	/** Create, start, resume and make visible the launcher activity, then let it settle. */
	public static MainActivity Start() {
		StartClock();
		// Animation frames wait for the host's clock as they would for a device's; otherwise each
		// posted frame moves Robolectric's clock on at once, ahead of real time.
		ShadowChoreographer.setPaused(true);
		// The host's pump is the main loop: the wait box's nested Looper.loop() cannot run on
		// Robolectric's main thread (a paused main looper never returns from it).
		KillLooper.InLoop = true;
		Controller = Robolectric.buildActivity(MainActivity.class).setup();
		Pump(500);
		// The shown window gets the focus, as on a device.
		Controller.windowFocusChanged(true);
		Pump(200);
		return Controller.get();
	}

	/** A second start of the launcher activity in the same process (the first one is destroyed). */
	public static MainActivity Restart() {
		if (Controller != null)
			Controller.pause().stop().destroy();
		Pump(200);
		return Start();
	}

	/** Robolectric's clock follows real time, as a device's does. */
	static synchronized void StartClock() {
		if (Ticker != null)
			return;
		Ticker = new Thread(() -> {
			long last = System.nanoTime();
			while (true) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.nanoTime();
				ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
				last = now;
			}
		}, "HostClock");
		Ticker.setDaemon(true);
		Ticker.start();
	}

	/** Runs the main looper for the given real time. */
	public static void Pump(long ms) {
		PumpUntil(() -> false, ms);
	}

	/** Runs the main looper until done holds or the time is up; tells whether done held. */
	public static boolean PumpUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The windows on screen: the activity, then the dialogs shown over it. */
	public static List<View> Windows(Activity activity) {
		List<View> roots = new ArrayList<>();
		roots.add(activity.getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.getWindow() != null)
				roots.add(d.getWindow().getDecorView());
		return roots;
	}

	/** The texts of the visible text views, window by window. */
	public static List<String> ScreenTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		for (View root : Windows(activity))
			CollectTexts(root, texts);
		return texts;
	}

	private static void CollectTexts(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				texts.add(t.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				CollectTexts(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Draws the activity's window and the dialogs over it into a PNG. */
	public static void SavePng(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (View root : Windows(activity)) {
			canvas.save();
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			if (root != decor)
				canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
