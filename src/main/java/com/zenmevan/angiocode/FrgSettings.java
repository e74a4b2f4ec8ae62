/*
 * A paged settings screen with an application page, a device page only when the memory card is
 * valid, and a debug page in diagnostic mode. An event can remove the device page at run time:
 * first the back stack is popped to the level recorded at view creation, then the pager is moved
 * off that page, its fragment destroyed and the adapter reset. OK validates every created page
 * before committing any of them, then saves settings and broadcasts a change event. Cancel reaches
 * only created device-settings pages.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.PagerFragment;
import ru.zenmevan.vk.ptoolbaractivity.TabControlAdapter;

public class FrgSettings extends PagerFragment
{
/**
 * Back-stack depth recorded in onViewCreated; OnCustomEvent pops entries down to this level.
 */
public int InitialStackLevel;

public FrgSettings()
    {
    super /* constructor */ (R.layout.frg_settings,1,new ResponseEntry[0]);
    }

// Pager

@Override
public void CreatePages()
        {
        AddPage(1,"FrgAppSettings",MainUti.Rstring(R.string.MSG_APPLICATION),null);
        if(MainActivity.IsMemoryCardValid(false))
            AddPage(2, "FrgDeviceSettings",MainUti.Rstring(R.string.MSG_DEVICE),null);
        // The debug switches are a page of their own in diagnostic mode.
        if(MainUti.FuncDiagnosticMode)
            AddPage(3,"FrgDebugSettings",MainUti.Rstring(R.string.LBL_DIAG_MODE),null);
        }

// обрабатываем изменение состава страниц

@Override
public void OnCustomEvent(int Reason, int Info1, int Info2)
    {
    switch(Reason) {
    case 1000:
        // Reason 1000 with Info1 2 triggers removal of the device page; other values are ignored.
        if(Info1==2)
            {
            TabControlAdapter adapter = PAdapter;

            // ищем страницу настроек устройства
            int idx1 = -1;
            for(int i=0;adapter.PageInfos.IsValidIndex(i);++i)
                if(adapter.PageInfos.get(i).ClassName.equals("FrgDeviceSettings"))
                    {
                    idx1 = i;
                    break;
                    }

            if(idx1!=-1)
                {
                FragmentManager sfm = MainActivity.ActMain.getSupportFragmentManager();

                // вынимаем нас (FrgSettings) из бэкстэка
                while (sfm.getBackStackEntryCount()>InitialStackLevel) sfm.popBackStackImmediate();

                // удаляем страницу
                int count = PAdapter.getCount();
                boolean badidx = idx1>=count;
                MainUti._assert_if_true(badidx);
                if(badidx) return;

                int curitem = Pager.getCurrentItem();
                // If the page being removed is showing and another exists, the pager moves away
                // first: from index 0 to 1, and from any other index to 0.
                if(curitem==idx1 && count>1)
                    Pager.setCurrentItem(curitem==0 ? 1 : 0);

                PFragment pagefrg = null;
                if(idx1>=0 && idx1<PAdapter.CreatedFragments.size())
                    {
                    SparseArray<PFragment> pages = PAdapter.CreatedFragments;
                    // The created fragment is looked up by position in the SparseArray through
                    // keyAt, not by key.
                    pagefrg = pages.get(pages.keyAt(idx1));
                    }
                if(pagefrg!=null) PAdapter.destroyItem(Pager,idx1,pagefrg);
                PAdapter.PageInfos.remove(idx1);
                // Reassigning the adapter makes the pager rebuild its pages from the shortened
                // PageInfos.
                Pager.setAdapter(PAdapter);
                }
            }
        break;
    }
    }

// CmOk, CmCancel

@Override
public void CmOk()
    {
    // спрашиваем у каждой страницы данные...
    for(int i=0;i<PAdapter.CreatedFragments.size();++i)
        {
        // First pass: the first page whose GetData returns false ends the method. No page's CmOk
        // has run yet, and nothing has been saved or sent.
        SparseArray<PFragment> pages = PAdapter.CreatedFragments;
        if(!pages.get(pages.keyAt(i)).GetData()) return; // отлуп...
        }

    // потом передаём команды...
    for(int i=0;i<PAdapter.CreatedFragments.size();++i)
        {
        SparseArray<PFragment> pages = PAdapter.CreatedFragments;
        pages.get(pages.keyAt(i)).CmOk();
        }

    // Settings are saved only after every page has applied its values, and the change event is
    // sent after the save.
    AppSettings.Save();

    MainUti.LogD("EvHandler.Send_OnOptionsChange()\n");
    EvHandler.Send(EvHandler.GetIntent(2));

    super.CmOk();
    }

// вызываем CmCancel для "реально созданных" страниц настроек устройства
@Override
public void CmCancel()
    {
    super.CmCancel();
    for(int i=0;i<PAdapter.CreatedFragments.size();++i)
        {
        SparseArray<PFragment> pages = PAdapter.CreatedFragments;
        PFragment pagefrg = pages.get(pages.keyAt(i));
        // Only created FrgDeviceSettings pages get CmCancel; other pages receive nothing beyond
        // super.CmCancel.
        if(pagefrg instanceof FrgDeviceSettings) pagefrg.CmCancel();
        }
    }

@Override
public void onViewCreated(final View view,final Bundle savedInstanceState)
    {
    super.onViewCreated(view,savedInstanceState);

    GUI.ShowKeyboard(false);

    SetMainTitle(R.string.MSG_SETTINGS);
    SetMainSubtitle(null);

    // Recorded after super so it reflects the stack with this screen already shown.
    InitialStackLevel = MainActivity.ActMain.getSupportFragmentManager().getBackStackEntryCount();
    }

@Override
public void EvCommand(int Cmd)
    {
    DlgInterfaceDefaults.EvCommand(this, Cmd);
    }
}
