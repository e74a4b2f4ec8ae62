/*
 * Sends clicks from the toolbar buttons, the OK/Cancel buttons and popup menu items to the owning
 * ACFragment's hooks, choosing the hook by the code given at construction.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import ru.zenmevan.vk.mainuti.GUI;

final class ACFragmentClickListener implements GUI.SimpleOnClickListener, PopupMenu.OnMenuItemClickListener
{
    private final int classId;
    private final ACFragment fragment;

        
    ACFragmentClickListener(ACFragment f, int id)
    {
        classId = id;
        fragment=f;
    }


    @Override
    public void OnClick()
    {
        // Codes 0 to 3 call the right, left, middle and OK handlers; any other code, including 4
        // and the 5 used by APopupMenu, calls CmCancel.
        switch (classId)
        {
            case 0:
                fragment.RightButtonClicked();
                break;
            case 1:
                fragment.LeftButtonClicked();
                break;
            case 2:
                fragment.MiddleButtonClicked();
                break;
            case 3: fragment.CmOk(); break;
            default: fragment.CmCancel(); break;
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        return fragment.OnMenuItemSelected(item.getItemId());
    }
    
}
