/*
 * Wraps one connected device around an Exchanger and its Protocol, linking them both ways in the
 * constructor so that exchanger errors reach this object's DevError. Errors are collected in the
 * protocol's LastErrorString, shown as a toast, logged, and then MainActivity disconnects the
 * device. Close and the AutoCloseable close both go through the exchanger's Close.
 */
package ru.zenmevan.vk.devices;

import com.zenmevan.angiocode.MainActivity;
import com.zenmevan.angiocode.R;

import java.util.Objects;

import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.IntList;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PIntValueOption;

public class ACDevice implements AutoCloseable
{
    //------------------------- Данные ----------------------------------------------
    public static PIntValueOption ConnectTimeout = new PIntValueOption("ConnectTimeout", R.id.IDC_CONNECT_TI, 6, 0, R.string.MSG_CONNECT_TI);

    public boolean IsDemo;
    public boolean ClosePending;
    public boolean Detached;
    public  boolean ConnectionPending = true;

    public Exchanger	EX;
    public Protocol	    Prot;
    public ITraceError Tracer;

    public String SerialNumber = "", DeviceName = "";
    public IntList HWS = new IntList(3, 0);

    //---------------- Construction, initialization, destruction --------------------
    public ACDevice(int HardwareId, Exchanger EX, ITraceError Tracer)
    {
        this.EX = EX;
        Prot = EX.Prot;
        // The back-reference lets Exchanger.DevError and DevTrace reach this device through
        // Prot.Device, so it must be set before the exchanger reports anything.
        Prot.Device = this;

        this.Tracer = Tracer;
    }

    //----------------------- Properties and indexers ----------------------------------
    public int ChooseMultiTarget(boolean Emulation) { return Prot.MultiTargetIndex = 0; }

    //------------------------- Methods ------------------------------------------------
    public void Close()
    {
        // Marks the close as requested before the exchanger is asked to close.
        ClosePending = true;

        if (EX.Close() && !ClosePending)
        {
            MainUti.LogDT("Closed %s device \"%s\"\n", GetInterfaceName(), GetName());
            EvHandler.Send_OnCustomEvent(1000, 2, 0);
        }
    }

    public int In32() { return Prot.In32(); }

    //-------------------------- Errors and Exceptions ------------------------------
    public void DevError(String Fmt, Object ...Args)
    {
        Prot.WasError = true;

        // A null or empty buffer counts as empty, so the first message gets no leading newline and
        // each later one is separated by a single newline.
        boolean LastErrorEmpty = Prot.LastErrorString.S == null || Prot.LastErrorString.S.isEmpty();
        if(!LastErrorEmpty) { Prot.LastErrorString.append("\n"); }
        Prot.LastErrorString.append(MainUti.fsstr(Fmt, Args));
        // Requires Tracer to be a non-null MainActivity: another type throws ClassCastException
        // and null throws NullPointerException, before any toast or log happens.
        Objects.requireNonNull((MainActivity)Tracer);
        MainUti.ErrorToast(true, "Error: %s\n", MainUti.fsstr(Fmt, Args));
        MainUti.LogD("Error: %s\n", MainUti.fsstr(Fmt, Args));
        // Every reported error ends in a disconnect, so callers should not expect the link to
        // survive DevError.
        MainActivity.DisconnectDevice();
    }
    public void DevTrace(String Fmt, Object ...Args)
    {
        Objects.requireNonNull((MainActivity)Tracer);
        MainUti.LogD(Fmt, Args);
    }

    //-------------------------- Names and IDs ----------------------------------
    public String GetInterfaceName() { return EX.GetName(); }
    public String GetName()
    {
        // A non-empty DeviceName wins; otherwise the connected DeviceInfo's UserName is used, or
        // "" when no device info is attached.
        return DeviceName.isEmpty() ? (EX.ConnectedDeviceInfo != null ? EX.ConnectedDeviceInfo.UserName : "") : DeviceName;
    }

    //----------------------------- AutoCloseable ------------------------------------------
    @Override
    public void close() { Close(); }

    //-------------------------- Overridden object methods --------------------------
    @Override
    public String toString() { return MainUti.fsstr("S/N: \"%s\", DName: \"%s\"", SerialNumber, DeviceName);}
}
