/*
 * Abstract transport base: subclasses supply Read, Write, Connect, Close and GetName, while errors
 * are forwarded to the device that the ACDevice constructor stores in Prot.Device. The last-data
 * getters return null and ReadRSSI does nothing unless overridden.
 */
package ru.zenmevan.vk.devices;

import com.zenmevan.angiocode.MainActivity;

import java.util.Objects;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.vectors.PByteArray;

public abstract class Exchanger
{
    //------------------------------- Данные ------------------------------------
    public	    Protocol	    Prot;
    /**
     * ACDevice.GetName falls back to this entry's UserName when its own DeviceName is empty.
     */
    public      DeviceInfo      ConnectedDeviceInfo;

    //---------------- Construction, initialization, destruction --------------------
    public Exchanger(Protocol aProt)
    {
        Prot = aProt;
    }

    //----------------------- Properties and indexers ----------------------------------
    public PByteArray GetLastWrittenData() {   return null; }
    public PByteArray GetLastReadData()    {   return null; }

    //------------------------- Methods ------------------------------------------------
    public void ReadRSSI() { }
    abstract public boolean Read (int Size);
    abstract public boolean Write(PByteArray Buffer);
    abstract public void    Connect(DeviceInfo DevInfo, boolean Silent);
    /**
     * ACDevice.Close combines this result with its pending flag to decide whether to log the close
     * and send the event.
     */
    abstract public boolean Close();
    abstract public String GetName(); 
    
     //-------------------------- Errors and Exceptions ------------------------------
    public void DevError(String Fmt,Object ...Args) { Prot.Device.DevError(Fmt, Args); }

    public void DevTrace(int TrMask, String Fmt, Object ...Args)
    {
        // As in ACDevice, the tracer must be a non-null MainActivity; TrMask is not consulted.
        Objects.requireNonNull((MainActivity)Prot.Device.Tracer);
        MainUti.LogD(Fmt, Args);
    }

}//class Exchanger
