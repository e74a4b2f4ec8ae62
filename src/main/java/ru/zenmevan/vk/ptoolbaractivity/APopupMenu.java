/*
 * A popup menu inflated from a menu resource under the popup theme, which uses reflection on its
 * superclass's private popup helper to show item icons. One constructor anchors the popup to a
 * hidden view in the fragment's layout, adding that view on first use and shifting it by the
 * fragment's PopupMenuAnchorX/Y, and sends item clicks to OnMenuItemSelected. The other
 * constructor anchors to a given view and sends item clicks to the activity's
 * onOptionsItemSelected.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;

import com.zenmevan.angiocode.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.zenmevan.vk.mainuti.MainUti;

public class APopupMenu extends PopupMenu
{
    /**
     * If the field or method is missing or the call fails, the error is logged and the menu opens
     * without icons.
     */
    public void setForceShowIcon()
    {
        try
        {
            // Получаем поле mPopup базового класса
            @SuppressLint("DiscouragedPrivateApi") Field mFieldPopup=APopupMenu.class.getSuperclass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            Object mPopup=mFieldPopup.get(this);
            //Получаем класс приватной библиотеки
            //Нужно, чтобы получить приватный метод setForceShowIcon
            Class<?> mClass = Class.forName(mPopup.getClass().getName());
            Method mMethod = mClass.getMethod("setForceShowIcon", boolean.class);
            mMethod.invoke(mPopup, true);
        }
        catch (Exception e)
        {
            MainUti.LogError(e, "Adding icons to menu failed");
        }
    }


    /**
     * Static because it runs inside the super(...) call, before the instance exists. When the
     * anchor is missing, the anchor layout is inflated into the fragment's root view, which must
     * be a ViewGroup, and then looked up again.
     */
    private static View anchorView(ACFragment fragment)
    {
        View anchorView=fragment.findViewById(R.id.IDC_ANCHOR);
        if (anchorView==null)
        {
            fragment.getActivity().getLayoutInflater().inflate(R.layout.anchor, (ViewGroup) fragment.getView(), true);
            anchorView=fragment.findViewById(R.id.IDC_ANCHOR);
        }
        return anchorView;
    }
    
    
    public APopupMenu(ACFragment fragment, int menuId)
    {
        super(new ContextThemeWrapper(fragment.getActivity(), R.style.PopupMenu), anchorView(fragment));
        Context wrapper = new ContextThemeWrapper(fragment.getActivity(), R.style.PopupMenu);
        View anchorView=fragment.findViewById(R.id.IDC_ANCHOR);
        // Moving the anchor after construction makes the popup appear at the fragment's chosen
        // offsets.
        anchorView.setTranslationX(fragment.PopupMenuAnchorX);
        anchorView.setTranslationY(fragment.PopupMenuAnchorY);
        MenuInflater inflater = new SupportMenuInflater(wrapper);
        inflater.inflate(menuId, getMenu());
        setForceShowIcon();
        // Item clicks are passed to the fragment through code 5.
        this.setOnMenuItemClickListener(new ACFragmentClickListener(fragment, 5));
    }

    public APopupMenu(PToolbarActivity activity, int menuId, View anchorView)
    {
        super(new ContextThemeWrapper(activity, R.style.PopupMenu), anchorView);
        MenuInflater inflater = new SupportMenuInflater(new ContextThemeWrapper(activity, R.style.PopupMenu));
        inflater.inflate(menuId, getMenu());
        setForceShowIcon();
        this.setOnMenuItemClickListener(item -> activity.onOptionsItemSelected(item));
	}


    /**
     * An id not present in the menu is ignored.
     */
    public void EnableMenuItem(int id, boolean NewState)
    {
        MenuItem m=getMenu().findItem(id);
        if (m!=null) m.setEnabled(NewState);
    }
    
    
}
