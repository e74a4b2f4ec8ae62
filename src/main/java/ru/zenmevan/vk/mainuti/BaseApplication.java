/*
 * Process-wide startup for the app. attachBaseContext checks whether it runs in the
 * ":report_process" crash-report process. It also reads the package version and label into static
 * fields and sets the MainUti globals from build config values. It then picks a log directory,
 * rotates or continues the log file, and installs a default handler for uncaught exceptions.
 * onCreate completes setup: pixel init, log header, settings, build date and the persisted
 * diagnostic option. The static fields are read by BaseActivity and the rest of the program.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.GUI.InitPx;
import static ru.zenmevan.vk.mainuti.MainUti.*;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.zenmevan.angiocode.AngioCodeApplication;
import com.zenmevan.angiocode.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import ru.zenmevan.vk.inetmanager.CrashActivity;

@SuppressLint("StaticFieldLeak")
public class BaseApplication extends Application
{
	/**
	 * Set by BaseActivity when it is constructed and resumed, and cleared in its onPause.
	 */
	static public BaseActivity			BaseRootActivity;

	static public String				ApplicationName, VersionName;

	public static int					VersionCode;

	static public Handler				BaseHandler;

	static public int					Flags;

	static public BaseApplication		ThisApplication;

	static public String				DateBuilt;

	/**
	 * True during a confirmed exit; BaseActivity.onDestroy calls System.exit when it is set.
	 */
	static public boolean				Exiting;

	/**
	 * True in the crash-report process or after the uncaught exception handler ran; in the
	 * crash-report process the log is appended instead of rotated.
	 */
	public static boolean				Crashed;

//===================================================================================================================================

	public BaseApplication()
	{
		ThisApplication = this;
		// The no-argument Handler binds to the looper of the constructing thread, and the
		// Application is constructed on the main thread, so RunOnMainThread posts there.
		BaseHandler = new Handler();
	}

//===================================================================================================================================

	public static synchronized boolean RunOnMainThread(Runnable action)
	{
		// Returns the Handler.post result, which is false when the message could not be queued.
		return BaseHandler.post(action);
	}

//===================================================================================================================================

	@Override
	public void attachBaseContext(Context context)
	{
	    super.attachBaseContext(context);

		/*
		* -- Отчет об ошибках --
		* Если приложение запущено в отдельном процессе отчета о сбое,
		* отмечаем это флагом Crashed.
		*/
		String process;
	    // From API 28 the process name comes from getProcessName; earlier versions scan the
	    // running processes for this pid, and process stays null if the list is null or has no
	    // match.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	    	process = getProcessName();
		} else {
	        final int pid = android.os.Process.myPid();
	        process = null;
	        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        final List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
			if (processInfos != null)
	            for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos)
	            	if (processInfo.pid == pid) {
	            	    process = processInfo.processName;
	                	break;
	            	}
	    }

		if ((process != null) && process.contains(":report_process"))
			Crashed = true;

		try
		{
			// Читаем данные из Манифеста
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = getApplicationInfo();
			PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);

			// From API 28 the long version code is cast to int.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				VersionCode = (int)pi.getLongVersionCode();
			else
				VersionCode = pi.versionCode;

			ApplicationName = String.valueOf(pm.getApplicationLabel(ai));
			VersionName = pi.versionName;
			Flags = ai.flags;
		}
		catch (Exception e)
		{
			// Any failure reading package info ends the process immediately.
			System.exit(0);
		}

		AppContext = context;
		PackageName = context.getPackageName();

		// Важнейшие переменные ядра.
		// .................................................................................................................................
		Debug = false;
		DiagnosticMode = GetBuildConfigValue("DiagnosticMode", false);
		FuncDiagnosticMode = GetBuildConfigValue("FuncDiagnosticMode", false);
		FlushLogFile = GetBuildConfigValue("FlushLogFile", false);
		ShortAppName = GetBuildConfigValue("ShortAppName", "AppName");

		// Определить корневую директорию.
		// .................................................................................................................................
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			LogFilesRoot = AppContext.getExternalFilesDir(null);
			if ((LogFilesRoot != null) && !LogFilesRoot.isDirectory())
				if (!LogFilesRoot.mkdirs())
					LogFilesRoot = null;
		}
		if (LogFilesRoot == null)
		{
			LogFilesRoot = AppContext.getFilesDir();
			if (LogFilesRoot == null)
				System.exit(0);
		}
		DataFilesRoot = LogFilesRoot;

	    // .................................................................................................................................
	    try
	    {
			String LogFileName_st = GetBuildConfigValue("LogFileName", "App.log");
			LogFileName = new File(LogFilesRoot, LogFileName_st);
			boolean append = false;
			// In a normal process an existing log is moved to "$" plus its name, replacing an
			// older copy, so one previous log is kept. A failed delete or rename is logged and the
			// new log still opens truncated. In the crash-report process the same log is continued
			// with append.
			if (LogFileName.exists())
			{
				if (Crashed)	/* Если в отдельном процессе, то лог не переносится */
					append = true;
				else
				{
					/*
					 * Лог переносится в файл с префиксом '$' только в том случае, когда
					 * процесс, из которого вызвали, не в состоянии краша.
					 */
					append = false;
					File PrevLogFileName = new File(LogFilesRoot, "$".concat(LogFileName_st));
					try {
						if (PrevLogFileName.exists())
							if (!PrevLogFileName.delete())
								__throw();
					} catch (Exception e2) {
						LogError(e2, "Failed to delete old log file");
					}
					try {
						if (!LogFileName.renameTo(PrevLogFileName))
							__throw();
					} catch (Exception e1) {
						LogError(e1, "Failed to rename old log file");
					}
				}
			}
			log_file = new FileWriter(LogFileName, append);
			if (append)
			{
				GlobalTimeToLog = false;
				XLog("\n\n************ Continuing after unhandled exception ************\n\n");
			}
	    }
	    catch (IOException e)
	    {
	    	log_file = null;
	    	// Without a writable log the process ends.
	    	System.exit(0);
	    }

	    Thread.getDefaultUncaughtExceptionHandler();
		// Appends a header and the stack trace to BugReports.log and writes the trace to the main
		// log. It then marks Crashed, exits the main activity, starts CrashActivity in a new task
		// and kills this process. The cast requires the application class to be
		// AngioCodeApplication.
		Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
			try (FileWriter fw = new FileWriter(new File(LogFilesRoot, "BugReports.log"), true))
			{
				String stackTrace = Log.getStackTraceString(exception);
				XLog("\n== Error: Unhandled exception: %s\n", stackTrace);
				fw.write(fsstr("#\n------------------------------------------\n%s\n%s\n", BuildLogHeader(), stackTrace));
			}
			catch (Exception e2)
			{
				XLog("-- %s\n", e2.getMessage());
			}

			try
			{
				/*
				 * Закрываем активити, запускаем отчет об ошибке
				 * и завершаем процесс.
				 */
				Crashed = true;
				AngioCodeApplication app = (AngioCodeApplication)this;
				BaseActivity activity = MainActivity.ActMain;
				if (activity != null)
					activity.exitApplication();
				Intent intent = new Intent(app.getApplicationContext(), CrashActivity.class);
				// A new task is required to start an activity from the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			catch (Exception e3)
			{
				ErrorToast(true, "-- %s\n", e3.getMessage());
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AppContext = getApplicationContext();

		InitPx();

		XLog("%s%s\n", "#", BuildLogHeader());

		ApplicationSettings = new AppSettings();

		// Получаем дату сборки.
		// .................................................................................................................................
		Object ts = getBuildConfigValue("TIMESTAMP");
		// A missing TIMESTAMP gives time 0; bit 2 is cleared from the formatting flags.
		DateBuilt = TimeToString(ts != null ? (Long)ts : 0, GetTimeToStringFlags(true) & ~2);
		// Replaces the build-config value with a persisted option that defaults to it; turning it
		// on also forces DiagnosticMode.
		FuncDiagnosticMode = (__FuncDiagnosticMode = new PBoolOption("FuncDiagnosticMode", GetBuildConfigValue("FuncDiagnosticMode", false))).get();
		if (FuncDiagnosticMode)
			DiagnosticMode = true;
	}
}
