/*
 * A Runnable that carries one of four deferred actions, picked by the constructor that built it:
 * moving the trends list cursor, tinting a result icon, finishing device start-up, or scrolling a
 * test list. Each constructor sets kind, target and value together, and run() casts target back to
 * the type that constructor took. The trends fragment posts kind 0 to a handler so the cursor
 * change runs later, not inside the caller.
 */
package com.zenmevan.angiocode;

import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

/**
 * Runnable carrying one of several deferred actions, selected by kind.
 */
public final class DeferredAction implements Runnable
{
	private final int kind, value;
	private final Object target;

	@Override
	public final void run()
	{
		switch (kind)
		{
		case 0:
			{
				FrgTrends trends = (FrgTrends)target;
				int NewPos = value;
				// The old cursor row is notified before CursorPos changes so it redraws without
				// the highlight, then the new row is notified and the graph splitter follows.
				trends.ResultListAdapter.notifyItemChanged(trends.ResultListAdapter.CursorPos);
				trends.ResultListAdapter.CursorPos = NewPos;
				trends.ResultListAdapter.notifyItemChanged(NewPos);
				trends.SetVerticalCursor();
			}
			break;
		case 1:
			{
				FrgResultTab tab = (FrgResultTab)target;
				int Value = value;
				ImageView IView = tab.FindChild(R.id.IDC_RESULT_ICON);
				IView.setColorFilter(Value);
				// The value text grows to 24sp only when the result layout starts no further right
				// than a quarter of the icon's width.
				if (tab.FindChild(R.id.LYT_RESULT).getLeft() <= IView.getWidth() / 4)
				{
					TextView TView = tab.FindChild(R.id.IDC_RESULT_VALUE);
					TView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				}
			}
			break;
		case 2:
			{
				MainActivity activity = (MainActivity)target;
				int BootStatus = value;
				
				try (DebugMessageObject dmo = new DebugMessageObject(activity, true))
				{
					// BootThread is cleared first, so the reference is dropped even when a later
					// step fails.
					MainActivity.BootThread = null;
					String FailMessage;
					try
					{
						// Status 0 disconnects the device and reports "Boot failed" through
						// __throw; any exception raised in this block is only logged by the catch
						// below.
						if (BootStatus == 0)
						{
							MainActivity.DisconnectDevice();
							FailMessage = "Boot failed";
							MainUti.__throw(FailMessage);
						}
						// Any status other than 0 and 1 clears log_file and calls F852056.
						if (BootStatus != 1)
						{
							MainUti.log_file = null;
							activity.F852056();
						}

						if (!activity.CheckTargetSignatureMatch())
						{
							FailMessage = "Signature check failed";
							MainUti.__throw(FailMessage);
						}
						
						MemoryCard mc = MainActivity.GetCard();

						// Rebuilding a card also requires a connected device before the device
						// settings are read back and written.
						if (mc != null)
						{
							mc.Rebuild();
							if (!MainActivity.DeviceConnected())
							{
								FailMessage = "Device not connected";
								MainUti.__throw(FailMessage);
							}
							MainActivity.Device.WriteDeviceSettings(MainActivity.Device.GetDeviceSettings());
						}

						if (MainActivity.DeviceConnected())
						{
							MainActivity.Device.InitComplete = true;
							BaseApplication.RunOnMainThread(() -> activity.RebuildStepAndTimeList());
							MainActivity.Device.GetInterfaceName();
							MainActivity.Device.GetName();
							activity.WriteSiteInfo();

							// A card import is left pending only when a test is also pending and a
							// card is present; otherwise the import runs here instead.
							MainActivity.CardImportPending = MainActivity.TestPending && (MainActivity.GetCard() != null);
							if (MainActivity.TestPending)
							{
								activity.CmHome();
								activity.PostDoRunTest();
							}
							else if (MainActivity.GetCard() != null)
							{
								String text = MainUti.fsstr(MainUti.Rstring(R.string.MSG_IMPT_TESTS));
								PToolbarActivity.WaitCursor wc = PToolbarActivity.WCursor;
								DIstr entry = new DIstr(text);
								wc.Queue.ThisList.add(entry);
								wc.PumpQueue();
								try
								{
									MemoryCard mca = MainActivity.GetCard();
									if (mca != null)
										mca.ImportNewData();
								}
								finally
								{
									// Помечаем запись как завершенную
									entry.Data |= 1;
									wc.PumpQueue();
								}
							}
						}
					}
					catch (Exception e)
					{
						MainUti.LogD("%s\n", e.getMessage());
					}
				}
			}
			break;
		case 3:
			{
				RecyclerView List = (RecyclerView)target;
				int Position = value;
				// An out-of-range position is clamped to the last valid test index before
				// scrolling.
				if (!MainActivity.CurUser.TestResults.IsValidIndex(Position))
					Position = MainActivity.CurUser.TestResults.LastValidIndex();

				List.scrollToPosition(Position);
			}
			break;
		}
	}
	
	public DeferredAction(MainActivity activity, int BootStatus)
	{
		this.kind = 2;
		this.target = activity;
		value = BootStatus;
	}
	
	public DeferredAction(RecyclerView List, int NewPos)
	{
		this.kind = 3;
		this.target = List;
		value = NewPos;
	}

	public DeferredAction(FrgResultTab tab, int Color)
	{
		this.kind = 1;
		this.target = tab;
		value = Color;
	}

	public DeferredAction(FrgTrends trends, int NewPos)
	{
		this.kind = 0;
		this.target = trends;
		value = NewPos;
	}
}
