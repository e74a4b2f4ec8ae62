/*
 * A base fragment that stores the shared root activity's toolbar state in its own arguments when
 * first created, and puts that state back in onDestroyView so the screen underneath looks as it
 * did. Saved items are the title, subtitle, display options, the three toolbar buttons, the state
 * of a nav-menu item and the options menu of the fragment below. onViewCreated connects the
 * toolbar and OK/Cancel buttons to overridable hooks through ACFragmentClickListener, and sets up
 * the toolbar when this is the current fragment. OK and Cancel reach a FragmentResult through
 * OnResult, which looks it up in the static OpResults container by the "ResultId" argument. Bits
 * in Flags switch parts of this on or off: 1 event handler, 2 no toolbar state handling, 4 nav
 * menu, 8 keyboard, 0x10 pager, 0x20 menu clearing, 0x40 orientation, 0x80 night mode, 0x100 back
 * button.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.zenmevan.angiocode.R;

import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PEvHandler;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.ResponseEntry;

@SuppressLint("ValidFragment")
public class ACFragment extends PFragment implements PEvHandler
{
    /**
     * Created with this fragment as its target only when Flags bit 1 is set, otherwise it stays
     * null; onDestroyView releases it.
     */
    public EvHandler MyEvHandler;

    /**
     * Shared by every instance; GetResultObject scans it for the entry whose Id equals this
     * fragment's "ResultId" argument.
     */
    public static PSContainer<OpResult> OpResults=new PSContainer<>();
    /**
     * True when onCreate received a saved bundle; onResume then hides the keyboard.
     */
    public boolean StateRestored;
    public final int CurDayNightMode=AppCompatDelegate.getDefaultNightMode();  //при создании сохраняем текущее значение

    /**
     * Passed to OnActMainOptionsMenuCreated when the view is created, where 0 hides the options
     * menu; a fragment opened on top reads it in onCreate so it can rebuild this menu when it
     * closes.
     */
    public int OptionsMenuId;//Идентификатор основного меню фрагмента
    public int Flags;//Флаги поведения фрагмента
    /**
     * APopupMenu moves its anchor view by these offsets before the popup is shown.
     */
    public int PopupMenuAnchorX, PopupMenuAnchorY; //Координаты верхнего левого угла PopupMenu


    /**
     * Bit 2 skips the toolbar snapshot and restore, listener registration, the title refresh in
     * onResume and the keyboard hide in onPause; for example, Flags 0x12 gives true.
     */
    public boolean DisableStateSave()
    {
        return (Flags & 2)!=0;
    }


    /**
     * The raw format and params go to the activity's SetTitle, and the formatted text is stored as
     * "MainTitle" so onResume can show it again; if the resource gives null, null is stored.
     */
    public void SetMainTitle(int id, Object...params)
    {
        String s=MainUti.Rstring(id);
        ToolbarApplication.RootActivity.SetTitle(s, params);
        if (s!=null) s=MainUti.fsstr(s, params);
        GetArguments().putString("MainTitle", s);
    }


    /**
     * The toolbar gets the plain formatted text, while the argument keeps a ColorString built with
     * colour id 0 for onResume to use; a null s clears both.
     */
    public void SetMainSubtitle(String s, Object...params)
    {
    	if (ToolbarApplication.RootActivity.TBar!=null)
    		ToolbarApplication.RootActivity.TBar.setSubtitle((s==null)?null:MainUti.fsstr(s, params));
        ColorString cs=null;
        if (s!=null) cs=MainUti.ColorStringCid(0, s, params); 
        GetArguments().putCharSequence("MainSubtitle", cs);
    }

    
    /**
     * Returns null when no entry matches; with no "ResultId" argument the key is 0, which matches
     * only an entry whose Id is 0.
     */
    public FragmentResult GetResultObject()
    {
        int k=GetArguments().getInt("ResultId", 0);
        for(OpResult opResult : OpResults) if (opResult.Id==k) return opResult.Result;
        return null;
    }

    
    /**
     * Flags stay 0, so there is no event handler and toolbar state is saved and restored.
     */
    public ACFragment(int nLayoutId, ResponseEntry... rs)
    {
        super(nLayoutId, rs);
    }

    
    public ACFragment(int nLayoutId, int nFlags, ResponseEntry... rs)
    {
        super(nLayoutId, rs);
        // For example, nFlags 0x11 becomes 0x13: the fragment is tracked in
        // PagerFragment.CreatedFragments and all toolbar state handling is switched off.
        if ((nFlags & 0x10)!=0)
        {    
            PagerFragment.CreatedFragments.add(this); //следим за уничтожением
            nFlags|=2; //фрагменту в пейджере не сохраняем состояние панели приложения
        }    
        Flags=nFlags;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StateRestored=(savedInstanceState!=null); //состояние фрагмента восстановлено после его уничтожения
        // Flag 1 creates the event handler. onDestroyView releases it, and onViewCreated makes a new
        // one when the view comes back.
        if ((Flags & 1)!=0) MyEvHandler=new EvHandler(this);       
        // Runs only on first creation, so a recreated fragment keeps the snapshot it took
        // originally; it reads the activity toolbar, which must already exist.
        if ((savedInstanceState==null) && !DisableStateSave())
        {    
            CharSequence st=ToolbarApplication.RootActivity.TBar.getTitle();
            String sTitle=(st!=null) ? st.toString() : null;
            CharSequence subst=ToolbarApplication.RootActivity.TBar.getSubtitle();
            GetArguments().putString("OldTitle", sTitle);
            GetArguments().putCharSequence("OldSubTitle", subst);
            GetArguments().putString("MainTitle", sTitle);
            GetArguments().putCharSequence("MainSubtitle", subst);
            int nOptions=ToolbarApplication.RootActivity.getSupportActionBar().getDisplayOptions();
            GetArguments().putInt("BarDisplayOptions", nOptions);
            boolean IsNavMenuEnabled=ToolbarApplication.RootActivity.IsNavMenuEnabled;
            GetArguments().putBoolean("NavMenuEnabled", IsNavMenuEnabled);
            FragmentManager fm=ToolbarApplication.RootActivity.getSupportFragmentManager();
            // The entry at k-2 is the one below the top of the back stack; its fragment is found
            // by using the entry name as a tag and must be an ACFragment for the cast. With one
            // entry or none, nothing is stored.
            int k=fm.getBackStackEntryCount();
            if (k>1)
            {    
                FragmentManager.BackStackEntry bse=fm.getBackStackEntryAt(k-2);
                ACFragment f=(ACFragment)fm.findFragmentByTag(bse.getName());
                if (f!=null) GetArguments().putInt("OptsMenuId", f.OptionsMenuId); //Запоминаем основное меню того фрагмента, до которого вернемся
            }
            // Captures each button's look before this fragment changes it; onDestroyView restores
            // the same three buttons.
            SaveButtonState(R.id.BTN_TB_MIDDLE);
            SaveButtonState(R.id.BTN_TB_RIGHT);
            SaveButtonState(R.id.BTN_TB_LEFT);
            // If the nav-menu item named by "MenuItemId" exists, its enabled state is saved as 1
            // or 0, and it is disabled and shown in the disabled colour while this fragment lives.
            MenuItem mi=ToolbarApplication.RootActivity.NavMenu.findItem(GetArguments().getInt("MenuItemId", 0));
            if (mi!=null)
            {
                int curstate=mi.isEnabled() ? 1 : 0;
                GetArguments().putInt("OldMenuItemState", curstate);
                mi.setEnabled(false);
                mi.setTitle(MainUti.ColorString(MainUti.GetColor(R.color.CID_MENU_DISABLED), "%s", mi.getTitle().toString()));
            }
        }
    }


    public void OnOptionsMenuInflated()
    {
        //На основании созданных пунктов может строиться меню, например, PopupMenu
    }


    /**
     * Only the Back key is handled, through OnBackPressed; any other key returns false and is not
     * consumed.
     */
    public boolean OnKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            return OnBackPressed();
        }     
        return false;
    }


    public boolean OnBackPressed()
    {
        //Возвращает признак того, что нажатие кнопки Back обработано
        return false;
    }


    /**
     * Override to handle popup menu items; ACFragmentClickListener passes the item id here, and
     * returning true marks it handled.
     */
    public boolean OnMenuItemSelected(int id)
    {
        return false;
    }


    /**
     * Hook for the toolbar's right button, registered with code 0 in RegisterButtonListeners.
     */
    public void RightButtonClicked()
    {
    }


    /**
     * Hook for the toolbar's left button, code 1.
     */
    public void LeftButtonClicked()
    {
    }


    /**
     * Hook for the toolbar's middle button, code 2.
     */
    public void MiddleButtonClicked()
    {
    }

    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Pager fragments (bit 2) leave the title alone.
    	if (DisableStateSave()) return;
    	if (StateRestored) GUI.ShowKeyboard(false);    	
        String stitle=GetArguments().getString("MainTitle", null);
        // The title goes in as a parameter to "%s", so a % in the text is not read as a format; a
        // null title passes a null format.
        ToolbarApplication.RootActivity.SetTitle(stitle==null ? null : "%s", stitle);
        CharSequence subst=GetArguments().getCharSequence("MainSubtitle", null);
        // The subtitle is shown only when a title exists; otherwise it is cleared.
        ToolbarApplication.RootActivity.SetSubtitle((stitle==null) ? null : subst);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Records whether this fragment is the activity's current one, so that after recreation
        // onViewCreated can treat it as current before CurFragment points to it again.
        outState.putInt("IAmCurFragment", (ToolbarApplication.RootActivity.CurFragment==this) ? 1 : 0);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);  
        RegisterButtonListeners();
        // A view made again (the fragment back from the back stack) gets a new handler, as the
        // one released in onDestroyView has no target any more.
        if (((Flags & 1)!=0) && (MyEvHandler.EventTarget==null)) MyEvHandler=new EvHandler(this);
        // For example, a recreated fragment whose saved "IAmCurFragment" is 1 counts as current
        // even if CurFragment refers to another object.
        boolean IAmCurFragment=(ToolbarApplication.RootActivity.CurFragment==this) || ((savedInstanceState!=null) && (savedInstanceState.getInt("IAmCurFragment", -1)==1));
        if (IAmCurFragment)
        {
        	// Applies this fragment's options menu, or hides the menu when OptionsMenuId is 0.
        	OnActMainOptionsMenuCreated(OptionsMenuId);
         	if ((Flags & 8)!=0) GUI.ShowKeyboard(false);    
        	ToolbarApplication.RootActivity.ShowToolbarButtons(0);
            if ((Flags & 0x100)!=0)
            {
                //Включаем кнопку Назад
                ActionBar ab=ToolbarApplication.RootActivity.getSupportActionBar();
                ab.setDisplayHomeAsUpEnabled(true); //this shows the back button
                ab.setDisplayShowHomeEnabled(true);
            }
            // Bit 4 disables the navigation menu; onDestroyView puts back the state saved in
            // onCreate.
            if ((Flags & 4)!=0) ToolbarApplication.RootActivity.EnableNavigationMenu(false);            
        }  
    }


    /**
     * Codes 0 to 4 lead to the right, left, middle, OK and Cancel handlers in
     * ACFragmentClickListener; OK and Cancel are wired only if the layout contains them.
     */
    public void RegisterButtonListeners()
    {
        if (DisableStateSave()) return;
        PToolbarActivity activity = ToolbarApplication.RootActivity;
        GUI.SetOnClick(activity, R.id.BTN_TB_RIGHT, new ACFragmentClickListener(this, 0));
        GUI.SetOnClick(activity, R.id.BTN_TB_LEFT, new ACFragmentClickListener(this, 1));
        GUI.SetOnClick(activity, R.id.BTN_TB_MIDDLE, new ACFragmentClickListener(this, 2));
        if (findViewById(R.id.BTN_OK)!=null) SetOnClick(R.id.BTN_OK, new ACFragmentClickListener(this, 3));
        if (findViewById(R.id.BTN_CANCEL)!=null) SetOnClick(R.id.BTN_CANCEL, new ACFragmentClickListener(this, 4));
    }


    /**
     * Reads the "<id>_..." keys written by SaveButtonState. A missing key falls back to visible,
     * alpha 255, empty text, no hint and right padding 0. The image is reapplied only when it is
     * non-zero, so a button saved without one keeps its current image.
     */
    public void RestoreButtonState(int nBtnId)
    {
        //Восстанавливаем сохраненное состояние кнопки, в том числе ее картинку
        Toolbar tb=ToolbarApplication.RootActivity.TBar;
        Button btn=(Button)tb.findViewById(nBtnId);
        btn.setVisibility(GetArgument(MainUti.fsstr("%d_Visibility", nBtnId), View.VISIBLE));
        btn.getBackground().setAlpha(GetArgument(MainUti.fsstr("%d_Alpha", nBtnId), 255));
        btn.setText(GetArgument(MainUti.fsstr("%d_Text", nBtnId), ""));
        int nImage=GetArgument(MainUti.fsstr("%d_Image", nBtnId), 0);
        if (nImage!=0)
        {
            btn.setCompoundDrawablesWithIntrinsicBounds(nImage, 0, 0, 0);
            // The image id is kept in the MSG_YES tag so that a later SaveButtonState can read it
            // back.
            btn.setTag(R.string.MSG_YES, nImage);
        }   
        PToolbarActivity activity=ToolbarApplication.RootActivity;
        int stringToShow=GetArgument(MainUti.fsstr("%d_Hint", nBtnId), 0);
        // A positive hint string id makes a long press show the message next to the button;
        // otherwise any long-press listener is removed.
        @SuppressLint("RtlHardcoded") View.OnLongClickListener hintListener=(stringToShow > 0) 
                ? (View.OnLongClickListener)v -> activity.ShowMessageByViewPosition(btn, stringToShow, 0, Gravity.RIGHT, 120)
                : null;
        btn.setOnLongClickListener(hintListener);
        int nPaddingRight=GetArgument(MainUti.fsstr("%d_PaddingRight", nBtnId), 0);
        btn.setPadding(btn.getPaddingLeft(), btn.getPaddingTop(), nPaddingRight, btn.getPaddingBottom());
    }


    /**
     * Each value is stored under the button id formatted as "%d_<name>"; for example, id 5 gives
     * "5_Text". The image (MSG_YES tag) and hint (MSG_NO tag) are written only when their tags are
     * set, so RestoreButtonState uses its defaults for them otherwise.
     */
    public void SaveButtonState(int nBtn)
    {
        Toolbar tb=ToolbarApplication.RootActivity.TBar;
        Button btn=(Button)tb.findViewById(nBtn);
        SetArgument(MainUti.fsstr("%d_Visibility", nBtn), btn.getVisibility());
        SetArgument(MainUti.fsstr("%d_Alpha", nBtn), btn.getBackground().getAlpha());
        SetArgument(MainUti.fsstr("%d_Text", nBtn), btn.getText().toString());
        Integer ImageInt=(Integer)btn.getTag(R.string.MSG_YES);
        if (ImageInt!=null) SetArgument(MainUti.fsstr("%d_Image", nBtn), ImageInt);
        Integer TooltipInt=(Integer)btn.getTag(R.string.MSG_NO); 
        if (TooltipInt!=null) SetArgument(MainUti.fsstr("%d_Hint", nBtn), TooltipInt);
        SetArgument(MainUti.fsstr("%d_PaddingRight", nBtn), btn.getPaddingRight());
    }


    /**
     * Bit 1 shows OK and bit 2 shows Cancel; for example, mask 3 shows both and 0 sets both to
     * GONE.
     */
    public void ShowToolbarButtons(int nMask)
    {
        //Управление видимостью кнопок OK и Cancel
        ShowChild(R.id.BTN_OK, ((nMask & 1)!=0) ? View.VISIBLE : View.GONE);
        ShowChild(R.id.BTN_CANCEL, (nMask & 2)!=0 ? View.VISIBLE : View.GONE);
    }


    @Override
    public void CmOk()
    {
        super.CmOk();
        // Code 1 tells the result object that OK was chosen.
        OnResult(1);
    }


    @Override
    public void CmCancel()
    {
        super.CmCancel();
        // Code 2 tells the result object that Cancel was chosen.
        OnResult(2);
    }


    public void OnActMainOptionsMenuCreated(int nOptionsMenuId)
    {
        //Метод вызывается если мы закрываем или запускаем фрагмент, а также при создании представления фрагмента
        if (nOptionsMenuId==0)
        	ToolbarApplication.RootActivity.ShowOptionsMenu(false);
        else
        {   
        	ToolbarApplication.RootActivity.SetOptionsMenu(nOptionsMenuId);
            // The hook runs only if the activity's OptionsMenu exists after SetOptionsMenu.
            if (ToolbarApplication.RootActivity.OptionsMenu!=null) OnOptionsMenuInflated();
        }    
    }


    /**
     * Hides the keyboard and passes the code (1 OK, 2 Cancel) to the registered result object;
     * nothing more happens if none is registered. The DebugMessageObject is closed when the block
     * ends.
     */
    public void OnResult(int nId)
    {
        try (DebugMessageObject dmo=new DebugMessageObject(this, true)) 
        {
        	GUI.ShowKeyboard(false);
            FragmentResult FResult=GetResultObject();
            if (FResult!=null) FResult.OnResult(nId);
        }    
    }


    @Override
    public void onDestroyView()
    {
        if (MyEvHandler!=null) MyEvHandler.Destroy();
        super.onDestroyView();
        if ((Flags & 0x80)!=0)
        {
            // Bit 0x80 puts back the night mode captured when this fragment was built and applies
            // it to the activity at once.
            AppCompatDelegate.setDefaultNightMode(CurDayNightMode);
            ToolbarApplication.RootActivity.getDelegate().applyDayNight();
        }
        AppCompatActivity activity=(AppCompatActivity)getActivity();
        if (activity==null) return;
        // Once the fragment manager has saved its state, the toolbar is left untouched.
        if (activity.getSupportFragmentManager().isStateSaved()) return;
        if (!DisableStateSave())
        {
            String stitle=GetArguments().getString("OldTitle", null);
        	// The title is restored only when one was saved, but the subtitle is always set, so a
        	// null value clears it.
        	if (stitle!=null) ToolbarApplication.RootActivity.TBar.setTitle(stitle);
            CharSequence subst=GetArguments().getCharSequence("OldSubTitle", null); 
            ToolbarApplication.RootActivity.SetSubtitle(subst);
            ToolbarApplication.RootActivity.ShowOptionsMenu(GetArguments().getInt("OptsMenu", 0)==1);
            // Without a stored value, logo, home and title are shown.
            ToolbarApplication.RootActivity.getSupportActionBar().setDisplayOptions(GetArguments().getInt("BarDisplayOptions", (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE)));
            ToolbarApplication.RootActivity.DrawerToggle.syncState();
            RestoreButtonState(R.id.BTN_TB_MIDDLE);
            RestoreButtonState(R.id.BTN_TB_RIGHT);
            RestoreButtonState(R.id.BTN_TB_LEFT);
            if (!DisableStateSave())
            {
            	//Убираем обработчики нажатий кнопок панели приложения
	            ToolbarApplication.RootActivity.TBar.findViewById(R.id.BTN_TB_MIDDLE).setOnClickListener(null);
	            ToolbarApplication.RootActivity.TBar.findViewById(R.id.BTN_TB_RIGHT).setOnClickListener(null);
	            ToolbarApplication.RootActivity.TBar.findViewById(R.id.BTN_TB_LEFT).setOnClickListener(null);
            }
            MenuItem mi=ToolbarApplication.RootActivity.NavMenu.findItem(GetArguments().getInt("MenuItemId", 0));
            int oldmenustate=GetArguments().getInt("OldMenuItemState", -1);
            // -1 means onCreate saved no state for the item; resetting the title to a plain string
            // drops the disabled colouring.
            if ((mi!=null) && (oldmenustate!=-1))
            {
                mi.setEnabled(oldmenustate!=0);
                mi.setTitle(mi.getTitle().toString());
            }
            int OptsMenuId=GetArguments().getInt("OptsMenuId", 0);
            // The menu of the fragment being returned to is rebuilt only if the activity already
            // has an options menu.
            if ((OptsMenuId!=0) && (ToolbarApplication.RootActivity.OptionsMenu!=null)) //Сами создадим основное меню для фрагмента, до которого мы возвращаемся
            	OnActMainOptionsMenuCreated(OptsMenuId);
            // Bit 4 puts back the nav-menu enabled state saved in onCreate; the default is
            // enabled.
            if ((Flags & 4)!=0) ToolbarApplication.RootActivity.EnableNavigationMenu(GetArguments().getBoolean("NavMenuEnabled", true));
        }          
    }

    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Bit 0x20 empties the activity's options menu when the fragment is destroyed.
        if ((Flags & 0x20)!=0) 
        {
            Menu menu=ToolbarApplication.RootActivity.OptionsMenu;
            if (menu!=null) menu.clear();
        } 
        // Bit 0x40 returns the screen to sensor-driven orientation.
        if ((Flags & 0x40)!=0) ToolbarApplication.RootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Fragments that keep toolbar state hide the keyboard when paused; pager fragments do not.
        if (!DisableStateSave()) GUI.ShowKeyboard(false);
    }    
}
