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
        // Closes every entry's extra objects under the container lock. The first failing close
        // ends the loop, but the list is still cleared.
        try
        {
            synchronized (this)
            {
                for(DeviceInfo D : this)
                {
                    for (AutoCloseable EO: D.ExtraObjects)
                    {
                        EO.close();
                    }
                }
            }
        } catch (Exception ignored){ }

        ThisList.clear();
    }//Flush
}
