package com.zenmevan.angiocode;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.MainUti;

/** What a user does on the app's screens, for the start, user and home-screen tests. */
final class Steps {

	/** Prints the app's log when a test fails. */
	static TestWatcher LogOnFailure() {
		return new TestWatcher() {
			@Override
			protected void failed(Throwable e, Description d) {
				try {
					System.out.println(AppLog());
				} catch (Exception x) {
					System.out.println(x);
				}
			}
		};
	}

	/** The app's log file as written so far. */
	static String AppLog() throws Exception {
		return new String(Files.readAllBytes(MainUti.LogFileName.toPath()));
	}

	/**
	 * A fresh install for each test of a class. The tests of a class share one process, and the
	 * app sets its data folder (MainUti.DataFilesRoot) once per process: later tests keep the
	 * first test's folder, with its database. This empties that folder (the running log aside),
	 * reopens the database as a first start creates it and reloads the user list from it, with no
	 * user selected in memory.
	 */
	static void FreshData() {
		if (AngioCodeApplication.DBase != null && AngioCodeApplication.DBase.IsValid())
			AngioCodeApplication.DBase.DB.close();
		Wipe(MainUti.DataFilesRoot);
		AngioCodeApplication.DBase = new ACDataBase();
		AngioCodeApplication.Users.clear();
		AngioCodeApplication.Users.Load();
		MainActivity.FirstRunStep.set(0);
		MainActivity.CurUser = null;
	}

	private static void Wipe(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.equals(MainUti.LogFileName))
					continue;
				if (f.isDirectory())
					Wipe(f);
				f.delete();
			}
	}

	/** Destroys the test's activity, as leaving the app does, so that the next test's is alone. */
	static void Close() {
		BaseApplication.Exiting = false;
		if (AppHost.Controller != null && !AppHost.Controller.get().isDestroyed())
			AppHost.Controller.pause().stop().destroy();
		AppHost.Controller = null;
	}

	static void Await(String what, BooleanSupplier cond) {
		assertTrue(what, AppHost.PumpUntil(cond, 5000));
	}

	static void AwaitFragment(MainActivity act, Class<?> type) {
		Await(type.getSimpleName(), () -> type.isInstance(act.CurFragment));
	}

	/**
	 * The device is online and the home screen back, and the boot thread has ended: after
	 * InitComplete it still imports the card, or takes a New test tapped meanwhile as pending.
	 */
	static boolean Booted(MainActivity act) {
		return MainActivity.DeviceOnline() && act.CurFragment == null
			&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("BootThread"));
	}

	static View Screen(MainActivity act) {
		return act.CurFragment.getView();
	}

	static void Click(MainActivity act, int id) {
		View v = act.CurFragment != null ? Screen(act).findViewById(id) : null;
		(v != null ? v : act.findViewById(id)).performClick();
	}

	static void Type(MainActivity act, int id, String text) {
		((EditText)Screen(act).findViewById(id)).setText(text);
	}

	/** A drawer entry, as the navigation view hands a tap on it to the activity. */
	static void Drawer(MainActivity act, int id) {
		MenuItem item = act.NavMenu.findItem(id);
		assertTrue(MainUti.GetIdName(id), item.isEnabled());
		act.onNavigationItemSelected(item);
		AppHost.Pump(100);
	}

	/** An entry of the toolbar's options menu. */
	static void Option(MainActivity act, int id) {
		MenuItem item = act.OptionsMenu.findItem(id);
		assertTrue(MainUti.GetIdName(id), item != null && item.isVisible() && item.isEnabled());
		act.onOptionsItemSelected(item);
		AppHost.Pump(100);
	}

	/** Taps an entry of the popup menu on screen. */
	static void Popup(Activity act, int id) {
		AppHost.Pump(100);
		ShadowWindowManagerImpl wm = Shadow.extract(act.getWindowManager());
		List<View> views = wm.getViews();
		for (int i = views.size() - 1; i >= 0; i--) {
			ListView list = FindList(views.get(i));
			if (list == null)
				continue;
			for (int p = 0; p < list.getAdapter().getCount(); p++) {
				Object o = list.getAdapter().getItem(p);
				if (o instanceof MenuItem && ((MenuItem)o).getItemId() == id) {
					assertTrue(MainUti.GetIdName(id), ((MenuItem)o).isEnabled());
					list.performItemClick(list.getChildAt(p), p, list.getAdapter().getItemId(p));
					AppHost.Pump(100);
					return;
				}
			}
		}
		fail("No popup menu with " + MainUti.GetIdName(id));
	}

	private static ListView FindList(View v) {
		if (v instanceof ListView && v.isShown() && ((ListView)v).getAdapter() != null)
			return (ListView)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				ListView l = FindList(((ViewGroup)v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** A finger on a view: a tap, or a long press when hold is set. */
	static void Touch(View v, boolean hold) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		AppHost.Pump(hold ? 1000 : 50);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppHost.Pump(100);
	}

	/** The message box on top, once it shows. */
	static AlertDialog Box() {
		Await("message box", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	static String BoxText(AlertDialog d) {
		TextView t = d.findViewById(android.R.id.message);
		return t != null ? t.getText().toString() : "";
	}

	/** Answers the message box on top with one of its buttons; returns its text. */
	static String Answer(int which) {
		AlertDialog box = Box();
		String text = BoxText(box);
		box.getButton(which).performClick();
		AppHost.Pump(100);
		return text;
	}

	/** Picks a date in FrgDate (opened from the birthday field) as a user turns its wheels. */
	static void PickBirthday(MainActivity act, int year, int month, int day) {
		Click(act, R.id.edBirthDate);
		AwaitFragment(act, FrgDate.class);
		Turn(Screen(act).findViewById(R.id.s_picker_year), year);
		Turn(Screen(act).findViewById(R.id.s_picker_month), month);
		Turn(Screen(act).findViewById(R.id.s_picker_day), day);
		Click(act, R.id.BTN_OK);
		AwaitFragment(act, FrgEditUser.class);
	}

	static void Turn(NumberPicker p, int value) {
		int old = p.getValue();
		p.setValue(value);
		shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
	}

	/** Fills FrgEditUser for a user with no cloud account. */
	static void FillUser(MainActivity act, String last, String first, int year, int month, int day,
			String height, String weight) {
		Type(act, R.id.IDC_LAST_NAME, last);
		Type(act, R.id.IDC_FIRST_NAME, first);
		if (year != 0)
			PickBirthday(act, year, month, day);
		Type(act, R.id.edHeight, height);
		Type(act, R.id.edWeight, weight);
		if (((android.widget.CheckBox)Screen(act).findViewById(R.id.IDC_SYNC_ENABLED)).isChecked())
			Click(act, R.id.IDC_SYNC_ENABLED);
	}

	/** A fresh install's start: the wizard and its first user, then no device: the home screen. */
	static MainActivity FirstUser(String last, String first) {
		MainActivity act = Wizard(last, first);
		Click(act, R.id.BTN_CANCEL);
		Await("home", () -> act.CurFragment == null);
		return act;
	}

	/** A fresh install's start: the wizard and its first user, up to the device list. */
	static MainActivity Wizard(String last, String first) {
		MainActivity act = AppHost.Start();
		AwaitFragment(act, FrgFirstRun.class);
		Click(act, R.id.IDC_STEP1);
		AwaitFragment(act, FrgSettings.class);
		Click(act, R.id.BTN_OK);
		Await("step 2", () -> act.findViewById(R.id.IDC_STEP2).isEnabled());
		Click(act, R.id.IDC_STEP2);
		AwaitFragment(act, FrgEditUser.class);
		FillUser(act, last, first, 1980, 5, 17, "168", "61");
		Click(act, R.id.BTN_OK);
		AwaitFragment(act, FrgDevices.class);
		return act;
	}
}
