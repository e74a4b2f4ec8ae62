/*
 * Describes one discovered device, deriving a user name and serial number from the raw name and
 * key at construction. Identity for equals, hashCode and compareTo is the "Key_Name" string from
 * GetIdString, so entries with the same key and name count as one. ExtraObjects holds closeables
 * that DeviceInfos.Flush closes.
 */
package ru.zenmevan.vk.devices;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;

//---------------------------------------------------------------------------------
public class DeviceInfo implements Comparable
{
    //------------------------------- Данные ------------------------------------
    public String		        Key;
    public String		        Name;
    public String		        UserName;
    public String		        SerialNumber;
    public int			        Id;
    public Object		        DeviceObject;
    public int			        RSSI;
    public PSContainer<AutoCloseable> ExtraObjects = new PSContainer<>();

    //---------------- Construction, initialization, destruction --------------------
    public DeviceInfo(String aKey, String aName, Object aDeviceObject, int aId)
    {
        SerialNumber = "";
        Key          = aKey;
        Name         = aName;
        UserName     = aName;
        DeviceObject = aDeviceObject;
        Id           = aId;

        // With no '@' token the user name becomes "" and the key serves as serial; with one token
        // that token is the user name and the key is still the serial.
        String[] MatName = MainUti.StringTokens(Name, "@");
        switch(MatName. length)
        {
            case 0:
            {
                UserName     = "";
                SerialNumber = Key;
            } break;

            case 1:
            {
                UserName     = MatName[0];
                SerialNumber = Key;
            }  break;
            // With two or more tokens the serial is the second token, a dash, and a number built
            // from the key's last three ':'-separated hex fields.
            default:
            {
                UserName    = MatName[0];
                StringBuilder sb = MainUti.StringBuilderStore.GetObject();
                sb.append(MainUti.fsstr("%s-",MatName[1]));
                String[] arr = MainUti.StringTokens(Key, ":");
                // With fewer than three key fields only the second token and the dash remain in
                // the serial.
                if(arr.length >= 3)
                {
                    int ssn = 0;
                    try
                    {
                        // The three fields are packed into 24 bits; a parse failure leaves ssn at
                        // 0, giving "000000". Example: fields 1A, 2B, 3C give 0x1A2B3C, the
                        // 0xFFFFF mask keeps 0xA2B3C, printed as 666428.
                        ssn = Integer.parseInt(arr[arr.length - 3], 16) << 16 | Integer.parseInt(arr[arr.length - 2], 16) << 8 | Integer.parseInt(arr[arr.length - 1], 16);
                    } catch (Exception ignore){}
                    sb.append(MainUti.fsstr("%06d", ssn & 0xFFFFF));
                }
                SerialNumber = sb.toString();
            }
        }
    }

    //----------------------- Properties and indexers ----------------------------------
    public String GetIdString(){ return MainUti.fsstr("%s_%s", Key, Name); }

    //------------------------- Methods ------------------------------------------------
    public String GetNameAndSerial(){ return SerialNumber.isEmpty() ? UserName : MainUti.fsstr("%s, S/N: %s", UserName, SerialNumber); }

    @Override
    public  int compareTo(Object other)
    {
        DeviceInfo Other = (DeviceInfo)other;
        // A null argument compares as equal; an argument of another type throws ClassCastException
        // from the cast.
        return Other != null ? GetIdString().compareTo(Other.GetIdString()) : 0;
    }

    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof DeviceInfo)) { return false; }
        DeviceInfo Other = (DeviceInfo)other;
        return GetIdString().equals(Other.GetIdString());
    }

    @Override
    public int hashCode() { return GetIdString().hashCode(); }

    //-------------------------- Overridden object methods --------------------------
    @Override
    public String toString() { return MainUti.fsstr("\"%s\", Key = \"%s\", Id = %d", Name, Key, Id); }

}//class DeviceInfo
