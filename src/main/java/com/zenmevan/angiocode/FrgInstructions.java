/*
 * Hosts the instruction pages in a pager. CreatePages adds the Sitting and Hands pages, adds the
 * ACS conditions page only under the night theme, and ends with the SBS conditions page. Each page
 * that the adapter creates is handed the shared Pager, so the page's own buttons can move between
 * pages. The back key is passed to the current page's CmBack instead of the default handling.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.ptoolbaractivity.PagerFragment;

public class FrgInstructions extends PagerFragment
{
    @SuppressWarnings("unused")
    public FrgInstructions()
    {
        super(R.layout.frg_instructions);
    }

    @Override
    public void CreatePages()
    {
        // Pages are numbered from 1. Under the night theme SBS becomes page 4; otherwise it is
        // page 3.
        int Index = 0;
        AddPage(++Index,FrgSitting.class.getSimpleName(),"",null);
        AddPage(++Index,FrgHands.class.getSimpleName(),"",null);
        if (MainUti.IsAppNightTheme())
            AddPage(++Index,FrgConditionsACS.class.getSimpleName(),"",null);
        AddPage(++Index,FrgConditionsSBS.class.getSimpleName(),"",null);
    }

    @Override
    public void OnItemInstantiated(PFragment Item)
    {
        ((FrgInstrTab) Item).Pager = Pager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retains the instance across configuration changes, so the pages and pager state survive
        // a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.ActMain.ShowToolbarButtons(0);
        SetMainTitle(R.string.MSG_HOW_TITLE);
        // Expects MainActivity.CurUser to be set before this screen opens.
        SetMainSubtitle(MainActivity.CurUser.FullName);
    }

    @Override
    public boolean OnKeyDown(int KeyCode, KeyEvent Event)
    {
        if (KeyCode == KeyEvent.KEYCODE_BACK)
        {
            ((FrgInstrTab)PAdapter.instantiateItem(Pager,Pager.getCurrentItem())).CmBack();
            return true;
        }
        else return false;

    }
}
