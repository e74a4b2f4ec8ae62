/*
 * Application object. At startup it sets static references and build flags, registers environment
 * strings, opens the database and loads user profiles. It also manages a single background
 * internet sync task. CanINetSync decides from the sync mode and the active network whether sync
 * may run. TryINetSync starts the task or asks a running one to restart. OnOptionsChange either
 * stops a running task or tries a sync.
 */
package com.zenmevan.angiocode;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PEvHandler;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;

public final class AngioCodeApplication extends ToolbarApplication implements PEvHandler {

    public static AngioCodeApplication CTApplication;
    public static Intent ServiceIntent;
    /**
     * Mode 0 disables sync. Otherwise Wi-Fi is enough, while cellular counts only in mode 1.
     * Example: in mode 2 on cellular, Connections is 1, so the result is false; in mode 1 on the
     * same network, it is true.
     */
    public static boolean CanINetSync () {
        int Mode = MainActivity.CloudSyncMode.get();
        if (Mode == 0)
            return false;
        ConnectivityManager CM = (ConnectivityManager)MainUti.AppContext.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities NCs;
        int Connections = 0; // 0x0/0x1/0x2 = none/cellular/wifi
        // The active network must report both internet and validated capabilities; otherwise
        // Connections stays 0.
        if (CM != null &&
                (NCs = CM.getNetworkCapabilities(CM.getActiveNetwork())) != null &&
                NCs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                NCs.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (NCs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                Connections |= 2;
            if (NCs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                Connections |= 1;
        }
        return ((Connections & 2) != 0 || Mode == 1 && (Connections & 1) != 0);
    }
    public static boolean INetSyncing () {
        return (INetSyncTask != null && INetSyncTask.Running);
    }

    public static boolean UsePressure;

    static {
        MainUti.AppBuildConfigClass = BuildConfig.class;
    }

    @Override
    public void onCreate () {

        // Ensure static properties are set
        CTApplication = this;
        // These statics are set before super.onCreate() runs.
        UsePressure = MainUti.GetBuildConfigValue("UsePressure", false);

        super.onCreate();

        // Set environment variables
        MainUti.SetIntEnvVar("</AppNameML/>", BaseApplication.ApplicationName);
        MainUti.SetIntEnvVar("</DeviceName/>", "AngioCode");
        MainUti.SetIntEnvVar("</CellerCompany/>", "Example Medical");
        MainUti.SetIntEnvVar("</DeveloperCompany/>", "Northwind Labs|Нортвинд Лабс");

         // Start CTEvHandler, loads data
        try {
            new EvHandler(this);
            // The database and users are loaded only when the application is not flagged as
            // crashed.
            if (!BaseApplication.Crashed) {
                DBase = new ACDataBase();
                Users.Load();
            }
        } catch (Exception e) {
            // Any exception during this startup step ends the process.
            System.exit(0);
        }

        if (MainUti.FuncDiagnosticMode) {
            String FN = MainUti.getCurrentMethodName(1, true);
            // With Level 4, the format built is "%4s%s()...\n", so the empty string pads the
            // method name by four spaces.
            if (DebugMessageObject.Level == 0)
                MainUti.XLog("%s()...\n", FN);
            else
                MainUti.XLog(MainUti.fsstr("%%%ds%%s()...\n", DebugMessageObject.Level), "", FN);
        }
    }

    // User profiles
    public static ACUsers Users = new ACUsers(0);

    // Database
    public static ACDataBase DBase;

    @Override // PEvHandler
    public void OnCustomEvent (int ModuleId, int MsgId, int Param2) {
        MainUti.ExecuteSwitch(ModuleId, 1, () -> {});
    }

    @Override
    public void OnOptionsChange() {

        // A running task is asked to terminate when sync is no longer allowed. Otherwise
        // TryINetSync runs; it returns early if sync is not allowed.
        if (!CanINetSync() && INetSyncTask != null && INetSyncTask.Running) {
            INetSyncTask.TerminateRequested = true;
        }
        else {
            TryINetSync(MainUti.getCurrentMethodName(0, false));
        }
    }

    /**
     * The fragment on the main activity when it is a FrgDeviceStatus, otherwise null.
     */
    public FrgDeviceStatus MainFragmentGet () {
        Object Frg = MainActivity.ActMain != null ? MainActivity.ActMain.CurFragment : null;
        return Frg instanceof FrgDeviceStatus ? (FrgDeviceStatus)Frg : null;
    }

    // INetSync routines
    public static INetSync INetSyncTask;
    public void TryINetSync (String Source) {

        if (!CanINetSync())
            return;

        // A new task starts only when none exists or the last one has finished. It then sends a
        // module-1 event and kills the periodic sync timer. A running task instead gets
        // RestartRequested set.
        if (INetSyncTask == null || !INetSyncTask.Running) {
            MainUti.LogD("%s: INetSyncTask started (%s)\n", MainUti.GetClassName(this), Source);
            EvHandler.Send_OnCustomEvent(1, 0, 0);
            INetSyncTask = new INetSync();
            INetSyncTask.start();
            MainActivity.INetSyncTimer.Kill();
        } else {
            MainUti.LogD("%s: INetSyncTask: restart posted (%s)\n", MainUti.GetClassName(this), Source);
            INetSyncTask.RestartRequested = true;
        }
    }

}
