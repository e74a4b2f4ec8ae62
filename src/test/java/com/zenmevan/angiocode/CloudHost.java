package com.zenmevan.angiocode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;



import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.MainUti;
import stubs.WebServer;

/**
 * Host helpers of the cloud jobs (13 sync and accounts, 18 bug and crash reports): the web-server
 * stand-in on a free loopback port, a validated Wi-Fi network, installs on a phone, and the screens
 * these jobs go through. The test classes using it are marked @LazyApplication, so an install's
 * data folder is chosen before the app is created.
 */
final class CloudHost {

	static WebServer Server;

	/** The stand-in, started once per JVM; the app's ScriptsRoot setting points at it. */
	static WebServer Server() throws Exception {
		if (Server == null)
			Server = WebServer.start(0);
		System.setProperty("ScriptsRoot", Server.root());
		return Server;
	}

	/**
	 * Starts the app as a phone whose app data is in Data does (null: a new install), on Wi-Fi.
	 * The app chooses its data folder, and loads users into its list, once per process: the JVM's
	 * earlier test kept them in statics, which a new process has fresh.
	 */
	static MainActivity Install(File Data) throws Exception {
		Server();
		if (MainUti.LogFilesRoot != null) {
			MainUti.LogFilesRoot = Data;
			AngioCodeApplication.Users.clear();
			AngioCodeApplication.INetSyncTask = null;
			MainActivity.CurUser = null;
			BaseActivity.FirstLaunch = true;
			BaseApplication.Crashed = false;
			BaseApplication.Exiting = false;
		}
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
		shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
		return AppHost.Start();
	}

	/** The first-run wizard: settings confirmed, then the first user; ends on the main screen. */
	static void FirstRun(MainActivity act, String LastName, String Login, String Password) {
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgFirstRun, 5000));
		act.findViewById(R.id.IDC_STEP1).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgSettings, 5000));
		act.CurFragment.getView().findViewById(R.id.BTN_OK).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgFirstRun, 5000));
		act.findViewById(R.id.IDC_STEP2).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgEditUser, 5000));
		FillUser(act, LastName, 1980, 170, 70, Login, Password, Login + "@example.org");
		Ok(act);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgDevices, 5000));
		act.onBackPressed();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 5000));
	}

	/**
	 * Fills the open FrgEditUser: a null Login leaves cloud sync off; a zero year, height or
	 * weight leaves that field as it is.
	 */
	static void FillUser(MainActivity act, String LastName, int Year, int Height, double Weight, String Login,
			String Password, String Email) {
		View v = act.CurFragment.getView();
		if (LastName != null)
			Text(v, R.id.IDC_LAST_NAME, LastName);
		if (Year != 0) {
			v.findViewById(R.id.edBirthDate).performClick();
			assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgDate, 5000));
			View d = act.CurFragment.getView();
			Steps.Turn(d.findViewById(R.id.s_picker_year), Year);
			Steps.Turn(d.findViewById(R.id.s_picker_month), 3);
			Steps.Turn(d.findViewById(R.id.s_picker_day), 14);
			d.findViewById(R.id.BTN_OK).performClick();
			assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgEditUser, 5000));
			v = act.CurFragment.getView();
		}
		if (Height != 0)
			Text(v, R.id.edHeight, String.valueOf(Height));
		if (Weight != 0)
			Text(v, R.id.edWeight, String.valueOf(Weight));
		CheckBox sync = v.findViewById(R.id.IDC_SYNC_ENABLED);
		if (sync.isChecked() != (Login != null))
			sync.performClick();
		if (Login != null) {
			Text(v, R.id.IDC_LOGIN, Login);
			Text(v, R.id.IDC_PASSWORD, Password);
			Text(v, R.id.IDC_EMAIL, Email);
		}
	}

	static void Text(View root, int id, String text) {
		((EditText)root.findViewById(id)).setText(text);
	}

	/** The open screen's OK button. */
	static void Ok(MainActivity act) {
		act.CurFragment.getView().findViewById(R.id.BTN_OK).performClick();
		AppHost.Pump(100);
	}

	/** An item of the options menu the current screen shows. */
	static void Menu(MainActivity act, int id) {
		assertTrue(AppHost.PumpUntil(() -> act.OptionsMenu != null && act.OptionsMenu.findItem(id) != null, 5000));
		act.onOptionsItemSelected(act.OptionsMenu.findItem(id));
		AppHost.Pump(100);
	}

	/** Waits until no sync pass runs, then lets the main thread take its end events. */
	static void SyncIdle() {
		assertTrue(AppHost.PumpUntil(() -> AngioCodeApplication.INetSyncTask == null
			|| !AngioCodeApplication.INetSyncTask.isAlive(), 20000));
		AppHost.Pump(300);
	}
}
