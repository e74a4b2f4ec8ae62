/*
 * IntentService base that handles one queued intent at a time on its worker thread and acts only
 * on the command extra equal to 1. In foreground mode it configures its notification builder with
 * a launch intent and a low-priority channel, then returns. Otherwise it casts itself to
 * RunTestService, resets the shared test state, starts a test, and polls its status until the test
 * leaves its working states or termination is requested. TerminateEvent is set by onDestroy and
 * stops the poll loop; FinishEvent is set once a run has ended.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.BaseApplication.BaseRootActivity;
import static ru.zenmevan.vk.mainuti.MainUti.*;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.zenmevan.angiocode.MainActivity;
import com.zenmevan.angiocode.RTSTestState;
import com.zenmevan.angiocode.RunTestService;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;

//	Обычный сервис с дополнительным интерфейсом
public abstract class PIntentService extends IntentService
{
    /**
     * Both flags are cleared at the start of each test run, so signals left over from an earlier
     * run cannot end the next one early.
     */
    public final PEvent FinishEvent = new PEvent(), TerminateEvent = new PEvent();

    public final String ServiceName, NotChannelId;
    public boolean IsForeground;
    public final NotificationManagerCompat NotMan;
    public final Notification.Builder NBuilder;

    public PIntentService(String name, boolean fg)
    {
        super(name);

        // Derived from the short app name, so a name Foo gives the channel id "Foo Service".
        NotChannelId = fsstr("%s Service", ShortAppName);
        NotMan = NotificationManagerCompat.from(AppContext);
        ServiceName = name;
        IsForeground = fg;
        // The constructor that takes a channel id exists only from API 26 (O); older systems get
        // the plain builder.
        NBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(AppContext, NotChannelId) :
                new Notification.Builder(AppContext);

        BaseActivity brt = BaseRootActivity;
        LogDT("** %s: Ctor, BaseRootActivity = %s\n", name, brt == null ? "null" : GetClassName(brt));
    }

    @SuppressLint ("NewApi")
    @Override
    public void onCreate()
    {
        LogDT("** %s: onCreate()\n", ServiceName);
        super.onCreate();
    }

    @SuppressLint ("NewApi")
    @Override
    public void onDestroy()
    {
        LogDT("** %s: onDestroy()\n", ServiceName);
        super.onDestroy();
        // A test loop that is still running checks this event on every pass and breaks out of the
        // loop.
        TerminateEvent.Set();
        NotMan.cancelAll();
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        String descr;
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            descr = fsstr("%s [%s]", intent.toString(), extras != null ? extras.toString() : "null");
        }
        else
        { descr = "Intent == null"; }
        LogDT("** %s: onHandleIntent(ThisApplication == null: %b, %s)\n", ServiceName,
                BaseApplication.ThisApplication == null, descr);
        // The intent is dropped when it is null, when no application instance exists, or when
        // termination has already been requested.
        if (intent == null || BaseApplication.ThisApplication == null || TerminateEvent.IsSet(0L))
        { return; }

        // Missing extras default to 0, so an intent without "command" does nothing beyond the log
        // line.
        int command = intent.getIntExtra("command", 0);
        int p1 = intent.getIntExtra("p1", 0);
        int p2 = intent.getIntExtra("p2", 0);
        LogDT("** %s: command = %d, p1 = %d, p2 = %d\n", ServiceName, command, p1, p2);
        if (command != 1)
        { return; }
        Thread.currentThread().setName(ServiceName);
        if (IsForeground)
        {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code comes from the current time in milliseconds truncated to int, so
            // successive calls tend to get different codes; FLAG_CANCEL_CURRENT replaces any
            // matching pending intent.
            PendingIntent pending = PendingIntent.getActivity(AppContext, (int) System.currentTimeMillis(),
                    launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NBuilder.setContentTitle(ShortAppName).setAutoCancel(true).setContentIntent(pending);
            // On O and later a low-importance channel is created and bound; creating a channel
            // with an existing id is allowed. Older systems use PRIORITY_LOW instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(NotChannelId, NotChannelId,
                        NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) AppContext.getSystemService(Context.NOTIFICATION_SERVICE))
                        .createNotificationChannel(channel);
                NBuilder.setChannelId(NotChannelId);
            }
            else
            { NBuilder.setPriority(Notification.PRIORITY_LOW); }
            _assert_if_true(true);
            return;
        }

        FinishEvent.Signaled = false;
        TerminateEvent.Signaled = false;
        // This path requires the instance to be a RunTestService; the test state it uses is the
        // static RunTestService.State.
        RunTestService service = (RunTestService) this;
        try
        {
            RTSTestState state = RunTestService.State;
            state.Reset();
            state.Send(31);
            ACDevice device = MainActivity.Device;
            // In demo mode the protocol's LastStatus is preset to 2 before the test starts.
            if (device.IsDemo)
            { ((ProtAngioscan) device.Prot).LastStatus = 2; }
            service.StartTest();
            //	Опрашиваем состояние теста, пока он в одном из рабочих статусов
            int status;
            // The loop repeats while the status is 1, 3, 4 or 5. For example, status 3 leads to
            // another ReadTestState, while status 2 ends the loop. It also breaks early when the
            // application is exiting or TerminateEvent is set.
            do
            {
                if (BaseApplication.Exiting || service.TerminateEvent.IsSet(200L))
                { break; }
                service.ReadTestState();
                status = RunTestService.State.LastTestState.TestStatus;
            }
            while (status == 1 || status == 3 || status == 4 || status == 5);
        }
        catch (Exception e)
        {
            LogError(e, "Device error");
            RTSTestState state = RunTestService.State;
            // On any error the status is forced to 512, only the first error message is kept, and
            // the state is sent with 0.
            state.LastTestState.TestStatus = 512;
            if (MainActivity.LastDeviceErrorString == null)
            { MainActivity.LastDeviceErrorString = e.getMessage(); }
            state.Send(0);
        }
        service.FinishEvent.Set();
        XLog("** RTS: WorkingLoop() exit\n");

        // If termination was requested during the run, the service leaves the foreground when
        // needed and stops itself.
        if (TerminateEvent.IsSet(0L))
        {
            LogDT("** %s: TerminateEvent is set, stopping\n", ServiceName);
            if (IsForeground)
            { stopForeground(true); }
            stopSelf();
        }
        FinishEvent.Set();
        LogDT("** %s: Return from command = %d, p1 = %d, p2 = %d\n", ServiceName, command, p1, p2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only the first start is logged.
        if (startId == 1)
        {
            LogDT("** %s: onStartCommand(%d)\n", ServiceName, startId);
        }
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to restart the service after it is killed, without
        // redelivering the intent, so onHandleIntent may receive a null intent, which its guard
        // drops.
        return START_STICKY;
    }
    @SuppressLint ("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        LogDT("** %s: onTaskRemoved()\n", ServiceName);
        super.onTaskRemoved(rootIntent);
    }
}
