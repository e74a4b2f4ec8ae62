package ru.zenmevan.vk.devices;

import ru.zenmevan.vk.mainuti.PSyncedContainer;

//---------------------------------------------------------------------------------
public class DeviceInfos extends PSyncedContainer<DeviceInfo>
{
    //---------------- Construction, initialization, destruction --------------------
    public DeviceInfos() { super(new DeviceInfo[0]); }

    //------------------------- Methods ------------------------------------------------
    @Override
    public void Flush()
    {
        // Closes every entry's extra objects under the container lock; a failing close is
        // skipped, and the list is cleared.
        try
        {
            synchronized (this)
            {
                for(DeviceInfo D : this)
                {
                    for (AutoCloseable EO: D.ExtraObjects)
                    {
                        try { EO.close(); } catch (Exception ignored){ }
                    }
                }
            }
        } catch (Exception ignored){ }

        ThisList.clear();
    }//Flush
}
