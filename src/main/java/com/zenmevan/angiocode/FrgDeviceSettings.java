/*
 * Edits device options read from the device's settings stream, then writes them back on OK. The
 * constructor copies the "Options" section into atomic holders bound to the radio group,
 * checkboxes and language list, falling back to defaults when the device returns no stream.
 * Contrast is not bound through a holder: each contrast event writes the new value straight into
 * SettingsIs and reapplies the card's system INI, so the change is visible at once. CmOk saves it
 * all with WriteDeviceSettings. CmCancel reloads the system INI text captured at construction and
 * reapplies it. Buttons open the user list, confirm card formatting, or force a firmware reload.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DIComboBoxList;
import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.mainuti.DIVolumeSeekBar;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PSoundVolumeOption;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

public class FrgDeviceSettings extends ACFragment {
	/**
	 * Null when the device gives no settings; the constructor then keeps the defaults, and the
	 * contrast preview or CmOk creates a fresh stream.
	 */
	public INIStream SettingsIs =MainActivity.Device.GetDeviceSettings();
	public final String OldSystemINI = MainActivity.GetCard().SystemINI.DownloadedStr; // чтобы отменить изменения, надо скачать старый ini
	/**
	 * Plain int, not a holder: only OnCustomEvent updates it after construction, and CmOk writes
	 * whatever it last holds.
	 */
	public int Contrast = 5;
	public final AtomicInteger LangIndex = new AtomicInteger();
	public final AtomicInteger Orientation = new AtomicInteger();
	public final AtomicBoolean Sound = new AtomicBoolean(true), SoundPowerOnOff = new AtomicBoolean(true);
	public final AtomicBoolean SoundKey = new AtomicBoolean(true), SoundTest = new AtomicBoolean(true), SoundTestComplete =
		new AtomicBoolean(true);
	/**
	 * Default bounds for the contrast seek bar, replaced by the device's "ContrastRange" when it
	 * parses.
	 */
	public int MinContrast = 0, MaxContrast = 10;
	public final IstrContainer Languages = new IstrContainer();

	public FrgDeviceSettings ()
	{
		super(R.layout.frg_device_settings, 17, new ResponseEntry[0]);
		if (SettingsIs != null) {
			SettingsIs.OutSection("Options");
			LangIndex.set(SettingsIs.In("Language", 0));
			Contrast = SettingsIs.In("Contrast", 5);
			Orientation.set(SettingsIs.In("DispPos", 1));
			Sound.set(SettingsIs.In("Sound", true));
			SoundPowerOnOff.set(SettingsIs.In("SoundIntro", true));
			SoundKey.set(SettingsIs.In("SoundKey", true));
			SoundTest.set(SettingsIs.In("SoundTest", true));
			SoundTestComplete.set(SettingsIs.In("SoundTestEnd", true));
			// A range such as "2-8" splits into two tokens and gives Min 2 and Max 8. Any other
			// token count keeps 0 and 10. If a conversion throws, any value set before the throw
			// is kept.
			String[] ContrastRange = MainUti.StringTokens(SettingsIs.In("ContrastRange", "0-10"), "-");
			if (ContrastRange.length == 2) {
				try {
					MinContrast = (int)MainUti.GetValEx(ContrastRange[0]);
					MaxContrast = (int)MainUti.GetValEx(ContrastRange[1]);
				}
				catch (Exception Ignore) {
				}
			}
			// Reads Language0, Language1, and so on, in order, and stops at the first item that is
			// empty, so the list is numbered without gaps.
			for (int Quanta = 0; ; ) {
				String Item = SettingsIs.In(MainUti.fsstr("Language%d", Quanta++), null);
				if (Item.isEmpty())
					break;
				Languages.add(Item);
			}
		}
		// The seek bar gets Contrast and the range as they stand now, so it starts at the device
		// value inside the device bounds.
		PSoundVolumeOption VolumeOptionDescr = new PSoundVolumeOption(null, R.id.IDC_CONTRAST, Contrast, MinContrast, MaxContrast);
		if (Languages.isEmpty()) {
			Languages.add("English");
			Languages.add("Russian");
		}
		// A stored language index outside the list, for example 5 with only the two fallback
		// names, is reset to the first entry.
		if (!Languages.IsValidIndex(LangIndex.get()))
			LangIndex.set(0);
		AddChildren(
			new DIRadioButtons(Orientation, R.id.IDG_ORIENT, 0),
			new DICheckBox(Sound, R.id.IDC_SOUNDS),
			new DICheckBox(SoundPowerOnOff, R.id.IDC_SOUND_ON_OFF),
			new DICheckBox(SoundKey, R.id.IDC_SOUND_KEY),
			new DICheckBox(SoundTest, R.id.IDC_SOUND_TEST),
			new DICheckBox(SoundTestComplete, R.id.IDC_SOUND_COMPLETE),
			new DIComboBoxList(LangIndex, R.id.spnLanguages, Languages),
			new DIVolumeSeekBar(VolumeOptionDescr, -1, -1, R.id.IDC_CONTRAST_VALUE, -1)
		);
		FrgObject.SetDataAtRealTime = false;
		// Ties the four per-event sound boxes to the master sound box.
		SetDependency(R.id.IDC_SOUNDS, 1, R.id.IDC_SOUND_ON_OFF, R.id.IDC_SOUND_KEY, R.id.IDC_SOUND_TEST, R.id.IDC_SOUND_COMPLETE);
	}

	/**
	 * Запись настроек в устройство
	 */
	@Override public void CmOk ()
	{
		// RealUpdate must come first: the holders are still at their constructor values until it
		// copies in the control states.
		RealUpdate();
		if (SettingsIs == null)
			SettingsIs = new INIStream();
		SettingsIs.OutSection("Options");
		SettingsIs.GetItem("Language").Value = String.valueOf(LangIndex.get());
		SettingsIs.GetItem("Contrast").Value = String.valueOf(Contrast);
		SettingsIs.GetItem("DispPos").Value = String.valueOf(Orientation.get());
		SettingsIs.Out("Sound", Sound.get(), true);
		SettingsIs.Out("SoundIntro", SoundPowerOnOff.get(), true);
		SettingsIs.Out("SoundKey", SoundKey.get(), true);
		SettingsIs.Out("SoundTest", SoundTest.get(), true);
		SettingsIs.Out("SoundTestEnd", SoundTestComplete.get(), true);
		// The whole stream goes back to the device, keys this page never touched included, and
		// only then is result 1 reported.
		MainActivity.Device.WriteDeviceSettings(SettingsIs);
		OnResult(1);

	}

	@Override public void CmCancel ()
	{
		// Restores the card's system INI from the text captured when the page was built, undoing
		// any contrast previews sent during editing.
		if (MainActivity.IsMemoryCardValid(true)) {
			MemoryCard Card = MainActivity.GetCard();
			Card.SystemINI.Stream.InitFromString(OldSystemINI);
			Card.ApplySystemINI(false);
		}
	}

	@Override public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		MemoryCard Card = MainActivity.GetCard();
		if (Card != null) {
			// Used space is total minus free. The casts to float avoid integer division, so total
			// 1000 and free 250 give used 750, shown as 75.0% used and 25.0% free.
			int UsedSize = Card.TotalSize - Card.FreeSize;
			SetChildText(R.id.IDC_SD_INFO, MainUti.Rstring(R.string.MSG_CARD_MEM),
				MainUti.SizeToString(Card.TotalSize), MainUti.SizeToString(UsedSize),
				UsedSize / (float)Card.TotalSize * 100.0, MainUti.SizeToString(Card.FreeSize),
				Card.FreeSize / (float)Card.TotalSize * 100.0
			);
		}
		SetOnClick(R.id.IDC_USERS, () -> MainActivity.ActMain.SetFragment(new FrgDeviceUsers1(), false, 0, null));
		SetOnClick(R.id.IDC_SD_FORMAT, () -> {
			MessageBoxer MsgBoxCmd = new Formatter();
			MainUti.MessageBoxEx(MainUti.TopActivity, 272, R.string.MSG_CONFIRM
				, R.string.MSG_FORMAT_Q, MsgBoxCmd);
		});
		// The firmware button is offered only with more than one target and interface type 1;
		// otherwise it is hidden.
		if (MainActivity.ProtAS.MultiTargets.size() > 1 && MainActivity.DevInterfaceType.get() == 1) {
			SetOnClick(R.id.IDC_FIRMWARE, () -> {
				// The current flag is recorded and marked as saved before it is forced on, so the
				// prior choice is not lost.
				MainActivity.SavedForceTargetUpdate = ProtAngioscan.ForceTargetUpdate.get();
				MainActivity.UseSavedForceTargetUpdate = true;
				ProtAngioscan.ForceTargetUpdate.set(true); // всегда загрузка
				Protocol.AllowMultiTargetCancel = true;
				// Posted to the handler, so disconnecting and switching screens happen after this
				// click handler returns, not inside it.
				BaseApplication.BaseHandler.post(() -> {
					MainActivity.DisconnectDevice();
					MainActivity.ActMain.CmHome();
					MainActivity.ActMain.SelectDevice(false);
				});
			});
		} else {
			ShowChild(R.id.IDC_FIRMWARE, View.GONE); // не показывать выбор
		}
	}

	// кнопки ориентации дисплея
	@Override public void EvCommand (int CmdId)
	{
		// Sends the four display orientation command ids to a ResultsActions bound to this
		// fragment.
		MainUti.ExecuteSwitch(CmdId, R.id.IDC_NONE, R.id.IDC_CW, R.id.IDC_CCW, R.id.IDC_180,
			new ResultsActions(this));
	}

	/**
	 * Обновить видимые изменения
	 */
	@Override public void OnCustomEvent (int CallerId, int Parm1, int Parm2)
	{
		if (CallerId == 14) {
			// Acts only for contrast events while the device is online and the card is valid;
			// otherwise the value is not previewed or kept.
			if (Parm1 == R.id.IDC_CONTRAST && MainActivity.DeviceOnline() && MainActivity.IsMemoryCardValid(true)) {
				if (SettingsIs == null)
					SettingsIs = new INIStream();
				SettingsIs.OutSection("Options");
				// The assignment also updates the field, so a later CmOk writes the last previewed
				// contrast.
				SettingsIs.GetItem("Contrast").Value = String.valueOf(Contrast = Parm2);
				MainActivity.GetCard().ApplySystemINI(false);
			}
		}
	}

	/**
	 * Confirmation box for formatting, with the data-loss warning in red. On yes it queues a wait
	 * message and formats the card, then reports success or failure. After that it disconnects and
	 * goes home whatever the result.
	 */
	private static class Formatter extends MessageBoxer {
		@Override public void PreSetup ()
		{
			ColorString String = new ColorString();
			String.Append(-1, MainUti.Rstring(R.string.MSG_FORMAT_Q));
			String.Append(R.color.CID_R_RED_LIGHT, MainUti.Rstring(R.string.MSG_DATA_LOST));
			SetText(String);
		}

		@Override public void OnPositiveResult ()
		{
			if (MainActivity.IsMemoryCardValid(true)) {
				try {
					String Message = MainUti.fsstr(MainUti.Rstring(R.string.MSG_FORMATTING));
					PToolbarActivity.WaitCursor Cursor = PToolbarActivity.WCursor;
					DIstr CursorItem = new DIstr(Message);
					Cursor.Queue.ThisList.add(CursorItem);
					Cursor.PumpQueue();
					try {
						if (!MainActivity.GetCard().Format())
							throw new Exception();
						MainUti.MessageBoxEx(MainUti.TopActivity, 513,
							R.string.MSG_SUCCESS, R.string.MSG_FORMAT_OK, null);
					}
					finally {
						// снять сообщение ожидания
						CursorItem.Data |= 1;
						// The queue is pumped again after the item is marked, so the change to its
						// state is acted on now.
						PToolbarActivity.WCursor.PumpQueue();
					}
				}
				catch (Exception E) {
					MainUti.ErrBox(R.string.MSG_FORMAT_FAILED);
				}
				// Runs after both success and failure, so the device is always dropped once a
				// format was attempted.
				MainActivity.DisconnectDevice();
				BaseApplication.RunOnMainThread(() -> {
					MainActivity.ActMain.CmHome();
				});
				MainActivity.ActMain.SelectDevice(true);
			}
		}

		@Override public void EvCommand (int CmdId)
		{
			DlgInterfaceDefaults.EvCommand(this, CmdId);
		}
	}
}
