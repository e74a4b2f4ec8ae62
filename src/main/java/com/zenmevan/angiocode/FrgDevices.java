/*
 * A device-picker screen: it lists the entries of the shared MainActivity.Infos as radio buttons
 * in DevGroup, which onViewCreated must set first. The interface chosen in IDG_INTERFACE decides
 * how the list is filled. Option 0 runs a Bluetooth scan, option 1 builds a USB list, and option 2
 * adds a single demo entry. Ok looks up the chosen button's key in Infos, saves it, stops scanning
 * and tells the main activity a device was found. Code that reads both locks Infos first and then
 * DevGroup.
 */
package com.zenmevan.angiocode;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Iterator;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.DeviceInfos;
import ru.zenmevan.vk.devices.ble.BTDeviceList;
import ru.zenmevan.vk.devices.usb.USBDeviceList;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.mainuti.FlashAnimation;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PAbstractHandler;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgDevices extends ACFragment {
    /**
     * Static counter that gives each new radio button its own view id, starting at 100; it keeps
     * rising for as long as the class is loaded.
     */
    public static int RBId = 100;

    /**
     * Assigned in onViewCreated; FillDeviceList and EnableControls synchronize on it, so it must
     * be non-null before they run.
     */
    public RadioGroup DevGroup;
    /**
     * Set once the location-services notice has been shown, so CmBluetooth shows it only once
     * until the Bluetooth button clears it.
     */
    public boolean PromptLocationServices;
    /**
     * Created on the first Bluetooth scan; the stop callbacks check for null because the USB or
     * demo paths can run before any scan.
     */
    public FlashAnimation BTAnimation;

    public FrgDevices() {
        super(R.layout.frg_devices, 1);
        // Binds the interface radio group and the remember checkbox to the shared setting values.
        AddChildren(
                new DIRadioButtons(MainActivity.DevInterfaceType, R.id.IDG_INTERFACE),
                new DICheckBox(MainActivity.RememberDevice, R.id.IDC_REMEMBER_DEVICE)
        );

        FrgObject.SetDataAtRealTime = false;
        MainActivity.DevInterfaceType.get();
        // Opening the picker turns connect-on-start back on; only the no-connection exit button
        // turns it off.
        MainActivity.ConnectDeviceOnStart.set(true);
    }

    @Override
    public void CmOk() {
        // If AcquireData fails, nothing is saved and the screen stays open.
        if (!AcquireData())
            return;

        // getChildAt returns null for an index outside the group, so an empty list or no checked
        // button ends Ok here.
        DRadioButton RB = (DRadioButton)DevGroup.getChildAt(GetRadio(R.id.IDG_DEVICES));
        if (RB == null)
            return;
        MainActivity.ConnectDeviceOnStart.set(true);
        BTDeviceList.SelDeviceKey.set(RB.IdString);
        AppSettings.Save();
        MainActivity.StopDeviceScan();
        DeviceInfo DI = null;
        // Searches under the same lock that FillDeviceList takes, matching on the id string stored
        // in the button.
        synchronized (MainActivity.Infos) {
            Iterator iterator = MainActivity.Infos.iterator();
            while (iterator.hasNext()) {
                DeviceInfo Info = (DeviceInfo) iterator.next();
                if (Info.GetIdString().equals(RB.IdString)) {
                    DI = Info;
                    break;
                }
            }
        }
        // If the key is no longer in the list, Ok stops here, even though the key and settings
        // were already saved above.
        if (DI == null)
            return;
        super.CmOk();
        MainActivity.ActMain.OnDeviceFound();
    }

    public final void CmBluetooth() {
        // Clears the list and redraws it empty, so entries from a USB or demo fill do not remain
        // during the scan.
        MainActivity.Infos.Flush();
        FillDeviceList(true);

        // With location services off, the first call shows the notice and posts the demo command
        // instead of scanning; later calls skip this and scan.
        if (!PromptLocationServices && !MainUti.LocationServicesEnabled()) {
            PromptLocationServices = true;
            MainUti.InfoBox(R.string.MSG_LOCS_OFF);
            PostCommand(R.id.IDC_DEMO);
            return;
        }

        // There is no return after this message, so the scan below still starts; dismissing it
        // clears the denial state and posts the demo command.
        if (MainActivity.BTList.PMResolver.HaveDenied()) {
            MainUti.MessageBoxEx(MainActivity.ActMain, 513, R.string.MSG_INFO, R.string.MSG_PERMISSIONS, new MessageBoxer() {
                @Override
                public void OnDismiss() {
                    MainActivity.BTList.PMResolver.ResetDenied();
                    PostCommand(R.id.IDC_DEMO);
                }
            });
        }

        if (BTAnimation == null)
            BTAnimation = new FlashAnimation(FindChild(R.id.IDC_IMG_SCANNING), 1, 0.1f, 1000, false);
        BTAnimation.Start();
        ShowChildren(View.VISIBLE, R.id.IDC_IMG_SCANNING, R.id.IDC_SCANNING_MSG);
        MainActivity.BTList.StartScan(MainActivity.Infos, false, 0);
    }

    public final void EnableControls() {
        // Takes the locks in the same order as FillDeviceList, Infos then DevGroup, so the two
        // cannot block each other.
        boolean DevicesFound;
        synchronized (MainActivity.Infos) {
            synchronized (DevGroup) {
                DevicesFound = !MainActivity.Infos.isEmpty() && DevGroup.getChildCount() != 0;
            }
        }

        GUI._EnableChild(this, R.id.IDC_REMEMBER_DEVICE, DevicesFound);

        // Bit 2 is always set and bit 1 is added when devices are shown, so the mask is 3 with
        // devices and 2 without.
        ShowToolbarButtons(2 | (DevicesFound ? 1 : 0));
    }

    public final void FillDeviceList(boolean UpdateSignals) {
        boolean CurFound = false;
        synchronized (MainActivity.Infos) {
            synchronized (DevGroup) {
                // Make the number of radio buttons match the number of devices
                int NewCount = MainActivity.Infos.size();
                int CurCount = DevGroup.getChildCount();
                // Surplus of buttons over devices. For example, with 5 buttons and 3 devices d is
                // 2 and the first two views are removed; with 2 buttons and 4 devices the loop
                // adds two. Every remaining button is relabelled below.
                int d = CurCount - NewCount;
                if (d > 0) {
                    DevGroup.removeViews(0, d);
                }
                for (; d < 0; d++) {
                    DRadioButton RB = new DRadioButton(MainActivity.ActMain);
                    // The RadioGroup tracks its checked button by view id, so each button gets a
                    // fresh id.
                    RB.setId(RBId++);
                    RB.setTextSize(16);
                    DevGroup.addView(RB);
                }

                // After resizing, the child count equals the list size, so getChildAt(i) returns a
                // button for every valid index.
                for (int i = 0; MainActivity.Infos.IsValidIndex(i); i++) {
                    DeviceInfo DI = MainActivity.Infos.get(i);
                    DRadioButton RB = (DRadioButton) DevGroup.getChildAt(i);
                    // The entry whose id matches the stored key gets the current-device colour;
                    // the others use -1.
                    boolean SelDevice = DI.GetIdString().equals(BTDeviceList.SelDeviceKey.get());

                    RB.Text = new ColorString();
                    RB.Text.Append(SelDevice ? R.color.CID_CUR_DEVICE : -1, "%s", DI.GetNameAndSerial());
                    RB.setText(RB.Text);
                    RB.IdString = DI.GetIdString();

                    // When signals are wanted, the plain text is replaced by one built from the
                    // device's RSSI.
                    if (UpdateSignals)
                        RB.setText(MainActivity.RSSIV.GetText(RB.Text, DI.RSSI, null));

                    if (SelDevice) {
                        SetRadio(R.id.IDG_DEVICES, i);
                        CurFound = true;
                    }
                }
            }
        }

        // If the stored key was not found, the first entry is checked, so Ok has a selection
        // whenever the list is non-empty.
        if (!CurFound && !MainActivity.Infos.isEmpty()) {
            SetRadio(R.id.IDG_DEVICES, 0);
        }

        EnableControls();

        boolean HaveDevices = !MainActivity.Infos.isEmpty();
        for (int id : new int[]{R.id.IDC_REMEMBER_DEVICE, R.id.IDC_TEXT})
            GUI._EnableChild(this, id, HaveDevices);
    }


    @Override
    public void OnCustomEvent(int Event, int SubEvent, int Param1) {
        // Events 1002, and 1004 with sub-event 1, restart the scan only while Bluetooth is
        // checked; event 1000 with sub-event 3 redraws the list with signals.
        switch (Event) {
            case 1002:
                if (IsChecked(R.id.IDC_BLUETOOTH))
                    CmBluetooth();
                break;
            case 1004:
                if (SubEvent == 1)
                    if (IsChecked(R.id.IDC_BLUETOOTH))
                        CmBluetooth();
                break;
            case 1000:
                if (SubEvent == 3)
                    FillDeviceList(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int ScanType = GetRadio(R.id.IDG_INTERFACE);

        boolean HasBLE = false;
        // Any exception from the feature query is treated as no BLE support.
        try {
            HasBLE = MainUti.AppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
        }

        // Without BLE, a Bluetooth selection is switched to USB, and the Bluetooth option is
        // disabled.
        if (!HasBLE) {
            if (ScanType == 0) {
                SetRadio(R.id.IDG_INTERFACE, ScanType = 1);
            }
            DisableChild(R.id.IDC_BLUETOOTH);
        }

        switch (ScanType) {
            case 0:
                CmBluetooth();
                break;

            case 1:
                // The USB list is built only in the stop callback, after the Bluetooth scan has
                // ended and the scanning indicators are hidden.
                MainActivity.BTList.StopScan(0, new PAbstractHandler() {
                    @Override
                    public void Execute(Object... args) {
                        ShowChildren(View.INVISIBLE, R.id.IDC_IMG_SCANNING, R.id.IDC_SCANNING_MSG);
                        if (BTAnimation != null)
                            BTAnimation.Stop(false);
                        new USBDeviceList(MainActivity.Infos);
                        FillDeviceList(false);
                    }
                });
                break;

            case 2: {
                // The list is cleared and redrawn at once, then cleared again once the scan stops,
                // so scan results that arrived in between are dropped before the single demo entry
                // is added.
                DeviceInfos DI = MainActivity.Infos;
                DI.Flush();
                FillDeviceList(false);
                MainActivity.BTList.StopScan(0, new PAbstractHandler() {
                    @Override
                    public void Execute(Object... args) {
                        ShowChildren(View.INVISIBLE, R.id.IDC_IMG_SCANNING, R.id.IDC_SCANNING_MSG);
                        if (BTAnimation != null)
                            BTAnimation.Stop(false);
                        DI.Flush();
                        DeviceInfo d = new DeviceInfo("Demo", "AngioCode-301D", null, 637999463);
                        DI.ThisList.add(d);
                        FillDeviceList(false);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any running scan once the fragment is no longer visible.
        MainActivity.StopDeviceScan();
    }

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DevGroup = (RadioGroup) findViewById(R.id.IDG_DEVICES);

        SetMainTitle(R.string.MSG_DEVICES);
        SetMainSubtitle(null);
        SetChildText(R.id.BTN_OK, R.string.MSG_OK);
        SetOnClick(R.id.IDC_BLUETOOTH, new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                // Clearing the flag lets a deliberate tap show the location notice again.
                PromptLocationServices = false;
                CmBluetooth();
            }
        });

        SetOnClick(R.id.IDC_USB, new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                MainActivity.BTList.StopScan(0, new PAbstractHandler() {
                    @Override
                    public void Execute(Object... args) {
                        ShowChildren(View.INVISIBLE, R.id.IDC_IMG_SCANNING, R.id.IDC_SCANNING_MSG);
                        if (BTAnimation != null)
                            BTAnimation.Stop(false);
                        new USBDeviceList(MainActivity.Infos);
                        FillDeviceList(false);
                    }
                });
            }
        });

        SetOnClick(R.id.IDC_DEMO, new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                // Follows the same steps as demo option 2 in onResume.
                MainActivity.Infos.Flush();
                FillDeviceList(false);
                MainActivity.BTList.StopScan(0, new PAbstractHandler() {
                    @Override
                    public void Execute(Object... args) {
                        ShowChildren(View.INVISIBLE, R.id.IDC_IMG_SCANNING, R.id.IDC_SCANNING_MSG);
                        if (BTAnimation != null)
                            BTAnimation.Stop(false);
                            MainActivity.Infos.Flush();
                            DeviceInfo d = new DeviceInfo("Demo", "AngioCode-301D", null, 637999463);
                            MainActivity.Infos.ThisList.add(d);
                        FillDeviceList(false);
                    }
                });
            }
        });

        SetOnClick(R.id.IDC_NO_CONN_EXIT, new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                // Leaving without a connection turns off connect-on-start and saves that before
                // cancelling.
                MainActivity.ConnectDeviceOnStart.set(false);
                AppSettings.Save();
                CmCancel();
            }
        });

        // Sets the initial control state before any list fill, while the group may still be empty.
        EnableControls();
    }
}
