/*
 * Base activity that the app's screens extend. It localizes its context and keeps the shared
 * TopActivity and BaseApplication.BaseRootActivity references current through the lifecycle. It
 * hands Back presses to the fragment on top of the back stack and turns location provider
 * callbacks into custom events. Exit follows a fixed order: RequestExit asks for confirmation, the
 * positive answer sets BaseApplication.Exiting, OnBeforeExit saves settings, and exitApplication
 * finishes every app task. onDestroy then ends the process while Exiting is still set.
 * onWindowFocusChanged compares the stored version code with the running one to detect an upgrade.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.GUI.GetScreenOrientationString;
import static ru.zenmevan.vk.mainuti.MainUti.*;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.zenmevan.angiocode.R;

public class BaseActivity extends AppCompatActivity implements PEvHandler, LocationListener
{
	/**
	 * Inner, non-static listener, so every back stack change reaches this activity's
	 * BackStackChanged override; it is registered in onCreate.
	 */
	public class BackStackListener implements FragmentManager.OnBackStackChangedListener
	{
		@Override
		public void onBackStackChanged()
		{
			BackStackChanged();
		}
	}

	/**
	 * Shared across all activities and emptied each time any BaseActivity is constructed.
	 */
	public static final DIstrContainer StaticStrings = new DIstrContainer();

	/**
	 * Custom event id to send once after the next onResume; -1 means nothing is pending.
	 */
	public static int EventIdOnCreate = -1;

	/**
	 * Becomes false at the first onSaveInstanceState and nothing shown sets it back.
	 */
	static public boolean		FirstLaunch = true;

	/**
	 * Persisted version code of the last run; 0 means no record, and onWindowFocusChanged then
	 * treats the launch as a first install rather than an upgrade.
	 */
	static public PIntValueOption	LastVersionCode = new PIntValueOption("LastVersionCode", 0);

	/**
	 * When true, onWindowFocusChanged subtracts one from the stored code, so an unchanged install
	 * is handled as an upgrade on every focus change.
	 */
	static public PBoolOption	SimulateVersionChange = PBoolOption._PBoolOptionFalse("SimulateVersionChange");

	/**
	 * Computed once at class load: 3 when FuncDiagnosticMode is already true by then, otherwise 0;
	 * bit 2 gates the lifecycle trace logging.
	 */
	static public int TraceFlags = FuncDiagnosticMode ? (1 | 2) : 0;

	/**
	 * Created in onCreate, then destroyed and nulled in onDestroy.
	 */
	public EvHandler MyEvHandler;


	public BaseActivity()
	{
		// The constructor runs before attachBaseContext, so the shared AppContext is localized
		// here as well.
		AppContext = LocalizeContext(AppContext);

		BaseApplication.BaseRootActivity = this;

		if ((TraceFlags & 2) != 0)
			LogD("%s::%s(%s, %X)\n", GetClassName(this), GetClassName(this), GetScreenOrientationString(), GetUniqueId());

		StaticStrings.clear();
	}

//===================================================================================================================================

	/**
	 * Осуществляет выход из приложения.
	 */
	public void exitApplication()
	{
		// Set before the tasks are finished, so the onDestroy this triggers calls System.exit.
		BaseApplication.Exiting = true;

		// Закрываем все задачи приложения.
		ActivityManager manager = (ActivityManager)AppContext.getSystemService(ACTIVITY_SERVICE);
		// Finishes and removes every task of the app, not only this activity's task.
		for (ActivityManager.AppTask task : manager.getAppTasks())
			task.finishAndRemoveTask();

		finish();
	}

//===================================================================================================================================

	/**
	 * Возвращает true, если активити находится в состоянии RESUMED.
	 */
	public boolean IsResumed()
	{
		return getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
	}

	/**
	 * Returning false cancels the exit in RequestExit; this version saves the settings and always
	 * allows it.
	 */
	public boolean OnBeforeExit()
	{
		AppSettings.Save();
		return true;
	}

	/**
	 * Изображает окно запроса подтверждения выхода.
	 */
	public void RequestExit()
	{
		LogD("=== RequestExit() ===\n");

		MessageBoxEx(this, 144, R.string.MSG_CONFIRM, R.string.MSG_C_EXIT, new MessageBoxer()
		{
			@Override
			public void OnPositiveResult()
			{
				// Set before OnBeforeExit so an override can see that an exit is in progress; it
				// is reset if the override refuses.
				BaseApplication.Exiting = true;
				if (OnBeforeExit())
					exitApplication();
				else
					BaseApplication.Exiting = false;
			}
		});
	}

//===================================================================================================================================

	@Override
	public void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(LocalizeContext(newBase));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// Expects each back stack entry to be named after the tag of a PFragment. The fragment for
		// the topmost entry handles Back through CmCancel, and the default Back runs only when the
		// stack is empty or no fragment has that tag.
		FragmentManager manager = getSupportFragmentManager();
		int scnt = manager.getBackStackEntryCount();
		if (scnt == 0)
			super.onBackPressed();
		else
		{
			PFragment fragment = (PFragment)manager.findFragmentByTag(manager.getBackStackEntryAt(scnt - 1).getName());
			if (fragment != null)
				fragment.CmCancel();
			else
				super.onBackPressed();
		}
	}

	/**
	 * Empty hook that subclasses override; it is called on every back stack change.
	 */
	public void BackStackChanged()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if ((TraceFlags & 2) != 0)
			LogD("%s::onCreate(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());

		super.onCreate(savedInstanceState);
		// Created after super.onCreate; onDestroy relies on it being non-null.
		MyEvHandler = new EvHandler(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		BackStackListener backStackListener = new BackStackListener();
		fragmentManager.addOnBackStackChangedListener(backStackListener);
	}

	@Override
	public void onDestroy()
	{
		MyEvHandler.Destroy();
		MyEvHandler = null;

		// Cleared only if it still points here, because another activity may already have become
		// the top one.
		if (TopActivity == this)
			TopActivity = null;

		super.onDestroy();

		if ((TraceFlags & 2) != 0)
			LogD("%s::onDestroy(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());

		// Exiting is set by a confirmed exit or by exitApplication, so the process ends after the
		// activity is destroyed.
		if (BaseApplication.Exiting)
		{
			LogD("--- System.exit() ---\n");
			System.exit(0);
		}
	}

	@Override
	public void onPause()
	{
		BaseApplication.BaseRootActivity = null;
		super.onPause();

		if ((TraceFlags & 2) != 0)
			LogD("%s::onPause(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());
	}

//===================================================================================================================================

	@Override
	public void onProviderDisabled(String provider)
	{
		// Provider changes become custom event 11, with 0 for disabled, 1 for enabled and 2 for a
		// status change.
		EvHandler.Send_OnCustomEvent(11, 0, 0, false, false);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		EvHandler.Send_OnCustomEvent(11, 1, 0, false, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		TopActivity = this;
		BaseApplication.BaseRootActivity = this;

		if ((TraceFlags & 2) != 0)
			LogD("%s::onResume(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());

		if (EventIdOnCreate != -1)
		{
			// Runs on the main thread after onResume returns. The static is read and reset before
			// sending, so each id fires once. For example, EventIdOnCreate 5 sends event 5 one
			// time, and the next resume sees -1.
			BaseApplication.RunOnMainThread(() ->
			{
				final int eventIdOnCreate = EventIdOnCreate;
				EventIdOnCreate = -1;
				EvHandler.Send_OnCustomEvent(eventIdOnCreate, 0, 0, false, false);
			});
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		FirstLaunch = false;

		if ((TraceFlags & 2) != 0)
			LogD("%s::onSaveInstanceState(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());
	}

	@Override
	public void onStart()
	{
		TopActivity = this;
		super.onStart();

		if ((TraceFlags & 2) != 0)
			LogD("%s::onStart(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		EvHandler.Send_OnCustomEvent(11, 2, 0, false, false);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if ((TraceFlags & 2) != 0)
			LogD("%s::onStop(%s, %X)\n", GetClassName(this), GetScreenOrientationString(), GetUniqueId());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Example: stored 0 on a first install saves the current code and shows nothing. Stored 7
		// with current 8 saves 8, shows the history and sends event 12 with 7 and 8.
		int versionCode = LastVersionCode.get_int();
		if (SimulateVersionChange.get())	versionCode--;
		if (versionCode != BaseApplication.VersionCode)
		{
			LastVersionCode.set(BaseApplication.VersionCode);
			AppSettings.Save();
		}

		if ((versionCode != 0) && (versionCode < BaseApplication.VersionCode))
		{
			DisplayRevisionHistory();
			EvHandler.Send_OnCustomEvent(12, versionCode, BaseApplication.VersionCode, false, false);
		}
	}

	/**
	 * Empty hook that subclasses override; it is called when an upgrade is detected.
	 */
	public void DisplayRevisionHistory()
	{
	}

	@Override
	public void onLocationChanged(Location location)
	{
	}
}
