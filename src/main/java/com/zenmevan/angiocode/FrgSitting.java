/*
 * A tab fragment using the frg_sitting layout, with both FrgInstrTab flags true, passing commands
 * to the default dialog handler.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;

public class FrgSitting extends FrgInstrTab
{
public FrgSitting()
    {
    super /* constructor */ (R.layout.frg_sitting,true,true);
    }

@Override
public void EvCommand(int Cmd)
    {
    DlgInterfaceDefaults.EvCommand(this, Cmd);
    }
}
