/*
 * Carries app-wide events between PEvHandler objects through LocalBroadcastManager. Each EvHandler
 * registers for intents whose action is the package name and records its target in AllHandlers.
 * Senders build such intents with GetIntent and an OpCode extra, and onReceive switches on that
 * code to call the target's custom-event, options or timer method, or a one-shot handler.
 * Send_OnCustomEvent can instead call every registered target directly, and Destroy must be called
 * to unregister.
 */
package ru.zenmevan.vk.mainuti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event handler that dispatches local broadcasts to its PEvHandler target.
 */
public class EvHandler extends BroadcastReceiver
{
	/**
	 * JEV_Handlers and PEV_Handlers are parallel lists: a one-shot handler and its owner share an
	 * index, and OpCode 4 removes both at that index.
	 */
	public static final PSContainer<JustEventHandler> JEV_Handlers = new PSContainer<>();
	public static final PSContainer<PEvHandler> PEV_Handlers = new PSContainer<>();
	/**
	 * Copy-on-write lets the local dispatch loop iterate while handlers are added or destroyed.
	 */
	public static final CopyOnWriteArrayList<PEvHandler> AllHandlers = new CopyOnWriteArrayList<>();
	/**
	 * Maps event names to ids; here used only to print a readable name in the log.
	 */
	public static final DIstrContainer EventTable = new DIstrContainer();
	public PEvHandler EventTarget;
	/**
	 * EVT_DEVICE and its "device found" code, the pair OnDeviceFound in BTDeviceList sends.
	 */
	public static final int BLUETOOTH_DEVICE_SCANNING = 1000, BLE_DEVICE_FOUND = 3;

	static
	{
		// Arguments alternate name and id.
		EventTable.AddMultiple("IDC_SYNC_STATUS", 0x1, "IDC_LOCAL_CHANGE", 0x2, "EVT_STORE_UPDATE", 0x3, "EVT_USER_REGISTERED", 0x4, "EVT_IMPORT_STATUS", 0x5, "EVT_IMPORT_AGAIN", 0x6, "EVT_ON_OK", 0x7,
		                       "EVT_LANG_CHANGED", 0x8, "EVT_ON_POST_CREATE_VIEW", 0x9, "EVT_OPT_MENU_ITEM_SEL", 0xa, "EVT_LOC_PROVIDER_STATUS", 0xb,
		                       "EVT_APP_VERSION_CHANGED", 0xc);
	}

	public EvHandler(PEvHandler Obj)
	{
		EventTarget = Obj;
		var Mng = LocalBroadcastManager.getInstance(MainUti.AppContext);
		IntentFilter f = new IntentFilter(MainUti.PackageName);
		Mng.registerReceiver(this, f);

		// Several EvHandlers for the same target leave a single AllHandlers entry.
		if (!AllHandlers.contains(Obj))
			AllHandlers.add(Obj);
	}

	public static Intent GetIntent(int OpCode)
	{
		return new Intent(MainUti.PackageName).putExtra("OpCode", OpCode);
	}

	public static void Send(Intent evt)
	{
		var Mng = LocalBroadcastManager.getInstance(MainUti.AppContext);
		Mng.sendBroadcast(evt);
	}

	public static void Send_OnCustomEvent(int EventId, int Param1, int Param2)
	{
		Send_OnCustomEvent(EventId, Param1, Param2, false, false);
	}

	public static void Send_OnCustomEvent(int EventId, int Param1, int Param2, boolean NoLog, boolean Local)
	{

		if (!NoLog)
		{
			DIstr EvName = EventTable.FindByData(EventId);
			MainUti.LogD("Send_OnCustomEvent(%s, %d, %d)\n", EvName != null ? EvName.string : MainUti.IntToDecBin(EventId), Param1, Param2);
		}

		// Local dispatch calls each target synchronously on the calling thread in list order,
		// skips the resumed check, and sends no broadcast.
		if (Local)
		{
			for (var hl : AllHandlers)
				hl.OnCustomEvent(EventId, Param1, Param2);
			return;
		}

		// OpCode 1: custom event
		Intent evt = GetIntent(1).putExtra("EventId", EventId).putExtra("Param1", Param1).putExtra("Param2", Param2);

		Send(evt);
	}

	public void Destroy()
	{
		// Removes the target's entry, unregisters the receiver and clears EventTarget.
		int Indx = AllHandlers.indexOf(EventTarget);
		if (Indx != -1)
			AllHandlers.remove(Indx);

		var Mng = LocalBroadcastManager.getInstance(MainUti.AppContext);
		Mng.unregisterReceiver(this);

		EventTarget = null;
	}

	@Override
	public void onReceive(Context context, Intent evtAsIntent)
	{
		// Events for a BaseActivity target that is not resumed are dropped, not queued.
		if (EventTarget instanceof BaseActivity && !((BaseActivity) EventTarget).IsResumed()) return;
		// A missing or unknown OpCode (default 0) matches no case and is ignored.
		int Cod = evtAsIntent.getIntExtra("OpCode", 0);
		switch (Cod)
		{
			case 1: // custom event
				int EvId = evtAsIntent.getIntExtra("EventId", 0);
				int Par1 = evtAsIntent.getIntExtra("Param1", 0);
				int Par2 = evtAsIntent.getIntExtra("Param2", 0);
				EventTarget.OnCustomEvent(EvId, Par1, Par2);
				break;
			case 2: // options changed
				EventTarget.OnOptionsChange();
				break;
			case 3: // timer tick
				int TimrId = evtAsIntent.getIntExtra("Id", 0);
				EventTarget.OnTimer(TimrId);
				break;
			case 4: // one-shot handler
				// Finds the owner whose GetUniqueId equals the Hash extra and ignores the event if
				// none matches; both entries are removed before Handle runs, so that handler fires
				// at most once.
				synchronized (JEV_Handlers)
				{
					int Hash = evtAsIntent.getIntExtra("Hash", 0);
					int Indx = 0;
					for (; PEV_Handlers.IsValidIndex(Indx); Indx++)
						if (PEV_Handlers.get(Indx).GetUniqueId() == Hash)
							break;

					if (!PEV_Handlers.IsValidIndex(Indx))
						return;

					PEV_Handlers.remove(Indx);

					int par1 = evtAsIntent.getIntExtra("Param1", 0);
					int par2 = evtAsIntent.getIntExtra("Param2", 0);
					JEV_Handlers.remove(Indx).Handle(par1, par2);
				}
				break;
		}
	}

	@FunctionalInterface
	public interface JustEventHandler
	{
		void Handle(int Param1, int Param2);
	}
}
