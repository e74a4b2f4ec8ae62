/*
 * Base activity for a toolbar, a navigation drawer and a stack of fragments. The constructor
 * records the resource ids and registers the instance as ToolbarApplication.RootActivity, and
 * onCreate wires the toolbar, drawer and navigation view from those ids. SetFragment pushes
 * fragments whose tags are the back stack depth, and BackStackChanged sets CurFragment from the
 * top entry, where null means the main screen. Options menu clicks go out as custom event 10 and
 * come back through OnCustomEvent to OptionsMenuItemSelected. The shared static WaitCursor shows a
 * non-cancelable dialog for the newest queued message that is not a pop marker, while HintDriver
 * shows one popup hint at a time.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenmevan.angiocode.CallbackDispatcher;
import com.zenmevan.angiocode.R;
import com.google.android.material.navigation.NavigationView;

import java.util.Objects;

import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PRadioOption;
import ru.zenmevan.vk.mainuti.PSyncedContainer;
import ru.zenmevan.vk.mainuti.PTimer;

@SuppressLint("Registered")
public class PToolbarActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

	public static PBoolOption HideDebugView = PBoolOption._PBoolOptionFalse("HideDebugView");
	/**
	 * Theme choice read by ApplyDayNightTheme: 0 is night, 1 is day, and any other value follows
	 * the system; it defaults to 0.
	 */
	public static PRadioOption AppTheme = new PRadioOption("AppTheme", 0);

	public NavigationView NavView;
	public Menu NavMenu;
	/**
	 * Last requested drawer state; the PDrawerToggle constructor sets it to true, and it is
	 * applied again each time the drawer opens.
	 */
	public boolean IsNavMenuEnabled;
	public Menu OptionsMenu;

	/**
	 * Keeps the hint popup, its TextView, its timer and the activity they were built for, so
	 * repeated hints reuse them.
	 */
	public final HintWindowDriver HintDriver = new HintWindowDriver();

	public int LayoutId;
	public int DrawerLayoutId;
	public int NavLayoutId;
	public int ToolbarId;
	public int MenuId;
	public int ToolbarLayoutId;
	public Toolbar TBar;
	public DrawerLayout DrLayout;
	public PDrawerToggle DrawerToggle;

	/**
	 * Fragment currently on top; null means the main screen (see AmIHome).
	 */
	public ACFragment CurFragment;

	/**
	 * Registers itself as RootActivity during construction, before onCreate; the static
	 * DoSetToolbarButton and WaitCursor.DoShow reach the activity only through that field.
	 */
	public PToolbarActivity(int layoutId, int drawerId, int navigationId, int toolbarId, int toolbarMenuId, int toolbarEntriesId) {

		ToolbarApplication.RootActivity = this;
		LayoutId = layoutId;
		DrawerLayoutId = drawerId;
		NavLayoutId = navigationId;
		ToolbarId = toolbarId;
		MenuId = toolbarMenuId;
		ToolbarLayoutId = toolbarEntriesId;
	}

	public static void ApplyDayNightTheme(AppCompatDelegate delegate) {

		// Before Android 10 only the first two theme options are available
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && AppTheme.get() > 1)
			AppTheme.set(0);

		// AppTheme: 0 - night, 1 - day, otherwise follow the system
		int newNightMode;
		// Holds the system's current mode, which only the default branch uses as the explicit mode
		// to apply.
		int nightMode = MainUti.IsSysNightTheme() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
		int curNightMode = AppCompatDelegate.getDefaultNightMode();
		switch (AppTheme.get()) {
			case 0:
				newNightMode = AppCompatDelegate.MODE_NIGHT_YES;
				nightMode = AppCompatDelegate.MODE_NIGHT_YES;
				break;
			case 1:
				newNightMode = AppCompatDelegate.MODE_NIGHT_NO;
				nightMode = AppCompatDelegate.MODE_NIGHT_NO;
				break;
			default:
				newNightMode = nightMode;
				nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
				break;
		}

		// Example for AppTheme 2 on a dark system: newNightMode is YES and nightMode is
		// FOLLOW_SYSTEM, so YES is applied to this delegate if the default differs, and the
		// default is then put back to FOLLOW_SYSTEM below. For 0 and 1 the two values match and
		// the second set is skipped.
		if (newNightMode != curNightMode) {
			AppCompatDelegate.setDefaultNightMode(newNightMode);
			delegate.applyDayNight();
		}
		if (nightMode != newNightMode)
			AppCompatDelegate.setDefaultNightMode(nightMode); // return system night mode back
		GUI.InitPx();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate so the first inflation already uses the chosen night mode.
		ApplyDayNightTheme(getDelegate());
		super.onCreate(savedInstanceState);
		setContentView(LayoutId);
		TBar = findViewById(ToolbarId); // must be done before setSupportActionBar()
		setSupportActionBar(TBar);

		// Set Toolbar debug text to GONE by default
		View textDebugText1 = findViewById(R.id.IDC_TOOLBAR_DBG_TEXT);
		if (textDebugText1 != null) textDebugText1.setVisibility(View.GONE);
		// The custom toolbar view becomes a child of TBar, which is why SetToolbarButton looks
		// buttons up through TBar.
		getLayoutInflater().inflate(ToolbarLayoutId, TBar); // Inflate custom view into toolbar

		DrLayout = findViewById(DrawerLayoutId);
		// PDrawerToggle's constructor reads DrLayout and TBar, so both must be assigned before
		// this line.
		DrawerToggle = new PDrawerToggle(this); // glue navigation and drawer
		DrLayout.addDrawerListener(DrawerToggle);
		DrawerToggle.syncState();

		// Create navigation menu
		NavView = findViewById(NavLayoutId);
		// Drawer item clicks are delivered to onNavigationItemSelected below.
		NavView.setNavigationItemSelectedListener(this);
		NavMenu = NavView.getMenu();

		// Override hamburger icon of toolbar
		TBar.setNavigationOnClickListener(view -> {

			// Replaces the toggle's own click handling: it opens the drawer and closes any visible
			// hint so the hint does not float over the drawer.
			DrLayout.openDrawer(GravityCompat.START);
			if (HintDriver.CurrentWindow != null && HintDriver.CurrentWindow.isShowing())
				HintDriver.Dismiss();
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (MenuId > 0) getMenuInflater().inflate(MenuId, menu);
		// The menu is kept even when MenuId is 0 or less and nothing is inflated, so
		// SetOptionsMenu and ShowOptionsMenu can fill or hide it later; a fragment already shown
		// is told to apply its own OptionsMenuId.
		OptionsMenu = menu; // store reference to options menu
		if (CurFragment != null)
			CurFragment.OnActMainOptionsMenuCreated(CurFragment.OptionsMenuId);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The current fragment gets the key first; the activity's default handling runs only if
		// the fragment does not consume it.
		boolean consumed = CurFragment != null && CurFragment.OnKeyDown(keyCode, event);
		return consumed || super.onKeyDown(keyCode, event); // pass key event to Activity for default processing
	}

	/**
	 * Hook for subclasses, reached with the item id through OnCustomEvent rather than straight
	 * from onOptionsItemSelected.
	 */
	public boolean OptionsMenuItemSelected(int id) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Bit 0 of TraceFlags turns on menu tracing.
		if ((BaseActivity.TraceFlags & 1) != 0)
            MainUti.XLog("Options menu item selected: \"%s\", Id = %d\n", item.getTitle(), item.getItemId());

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = super.onOptionsItemSelected(item);
		// The item id travels as param1 of event 10; OnCustomEvent hands it to
		// OptionsMenuItemSelected, so the value returned here is only the superclass result.
		EvHandler.Send_OnCustomEvent(10, item.getItemId(), 0, false, false);
		return result;
	}

	@Override
	public void OnCustomEvent(int msgId, int param1, int param2) {

		// Only event 10, the options menu selection, is handled here.
		if (msgId != 10) return;
		OptionsMenuItemSelected(param1);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		DrLayout.closeDrawer(GravityCompat.START);
		if ((BaseActivity.TraceFlags & 1) != 0)
            MainUti.XLog("Nav. menu item selected: \"%s\", Id = %d\n", item.getTitle(), item.getItemId());
		return true;
	}

	@Override // android.app.Activity
	public void onResume() {
		// Calls BackStackChanged to bring CurFragment back in line with the fragment manager. It
		// then drops any wait dialog and pumps the queue again; DoShow refuses to show while the
		// activity is not resumed, so entries queued during a pause appear here.
		super.onResume();

		// Handle possible pending \c FragmentManager actions
		BackStackChanged(); // call "callback" manually

		if (WCursor.Dialog != null)
			WCursor.Dismiss();
		Runnable task = () -> WCursor.PumpQueue();
		synchronized (BaseApplication.class) {
			if (MainUti.InMainThread())
				task.run();
			else BaseApplication.BaseHandler.post(task);
		}
	}

	/// <summary>Handle back button press, close drawer if it is open</summary>
	@Override
	public void onBackPressed() {

		// Order matters: an open drawer closes first, the main screen asks to exit, and only
		// otherwise does the default back handling pop the fragment stack.
		DrawerLayout drawer = findViewById(DrawerLayoutId);
		if (drawer.isDrawerOpen(GravityCompat.START))
			drawer.closeDrawer(GravityCompat.START);
		else if (AmIHome())
			RequestExit();
		else super.onBackPressed();
	}

	public boolean AmIHome() { // am I at the main screen?
		return CurFragment == null;
	}

	@Override
	public void DisplayRevisionHistory() {
		// Revision history opens as a fragment with no navigation item and no result object.
		SetFragment(new FrgRevisions(), false, 0, null);
	}

	public void SetOptionsMenu(int menuId) {
		// Clearing first replaces the menu instead of appending to it; a menuId of 0 leaves it
		// empty, and nothing happens before onCreateOptionsMenu has run.
		if (OptionsMenu != null) OptionsMenu.clear();
		if (menuId > 0 && OptionsMenu != null) getMenuInflater().inflate(menuId, OptionsMenu);
	}

	public void ShowOptionsMenu(boolean show) {

		if (OptionsMenu == null) return;
		// Toggles visibility of every item currently in the menu, whichever resource inflated it.
		for (int i = 0, iSize = OptionsMenu.size(); i < iSize; ++i)
			OptionsMenu.getItem(i).setVisible(show);
	}

	public void SetSubtitle(CharSequence subtitle) {
		if (TBar != null) TBar.setSubtitle(subtitle);
	}

	// A null \a mainString clears the title.
	// \a mainString (\e not resource id) can contain "%" format specifiers, filled from \a arguments.
	public void SetTitle(String mainString, Object... arguments) {
		if (TBar != null) TBar.setTitle(mainString == null ? null : MainUti.fsstr(mainString, arguments));
	}

	public void SetToolbarButton(int buttonId, boolean show, int drawableId, int textId, int descriptionId) {

		// A button id not found in the toolbar gives null, which DoSetToolbarButton ignores.
		Button buttonView = TBar.findViewById(buttonId);
		DoSetToolbarButton(buttonView, show, drawableId, textId, descriptionId);
	}

	public void ShowToolbarButtons(int flags) {

		// Flags bit 0 shows the middle OK button, bit 1 the right Cancel button and bit 2 the left
		// button, which keeps its icon and text because of the -1 values; for example, 3 shows OK
		// and Cancel and hides the left one, and 0 hides all three.
		SetToolbarButton(R.id.BTN_TB_MIDDLE, (flags & 1) != 0, R.drawable.ic_check, R.string.MSG_OK, 0);
		SetToolbarButton(R.id.BTN_TB_RIGHT, (flags & 2) != 0, R.drawable.ic_cancel, R.string.MSG_CANCEL, 0);
		SetToolbarButton(R.id.BTN_TB_LEFT, (flags & 4) != 0, -1, -1, 0);
	}

	/**
	 * drawableId -1 keeps the icon and 0 removes it. textId -1 or -2 keeps the text and 0 clears
	 * it, and -2 also keeps the background visible with no right padding. A descriptionId above 0
	 * adds a long-press hint, while any other value removes the long-click listener.
	 */
	public static void DoSetToolbarButton(Button buttonView, boolean show, int drawableId, int textId, int descriptionId) {

		if (buttonView == null)
			return;
		if (drawableId != -1) {
			buttonView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
			// Resource ids serve as tag keys; this one carries the drawable id and the one below
			// carries the description id.
			buttonView.setTag(R.string.MSG_YES, drawableId); // pass custom icon as tag

			// Small trace Workaround. Button by itself apply paddingStart to icon position when no icon is in place!
			if (drawableId == 0) {
				int padding, paddingPx[] = {android.R.attr.paddingStart};
				TypedArray td = MainUti.AppContext.obtainStyledAttributes(R.style.Button3DGray, paddingPx);
				padding = td.getDimensionPixelSize(0, -1);
				td.recycle();
				// Left padding is built fresh from the drawable padding plus the Button3DGray
				// paddingStart, so repeated calls do not add up.
				buttonView.setPadding(buttonView.getCompoundDrawablePadding() + padding, buttonView.getPaddingTop(), buttonView.getPaddingRight(), buttonView.getPaddingBottom());
			}
		}
		if (textId != -2 && textId != -1) //sets 2 special values here
		{
			if (textId != 0)
				buttonView.setText(textId);
			else buttonView.setText("");
		}
		buttonView.setTag(R.string.MSG_NO, descriptionId);
		boolean show_background = buttonView.getText().length() != 0 || textId == -2;
		// Buttons with only an icon get a transparent background; buttons with text, or textId -2,
		// get an opaque one.
		buttonView.getBackground().setAlpha(show_background ? 0xff : 0);
		buttonView.setPadding(buttonView.getPaddingLeft(), buttonView.getPaddingTop(), !show_background ? 0 : textId == -2 ? 0 : Math.round(GUI.dpToPx(8)), buttonView.getPaddingBottom());
		buttonView.setVisibility(!show ? View.GONE : View.VISIBLE);

		// The listener works through RootActivity, and requireNonNull throws if none has been
		// registered; at click time the button is looked up again by id in that activity and the
		// hint uses offsets 2 and 2 with centre gravity.
		final PToolbarActivity activity = ToolbarApplication.RootActivity;
		Objects.requireNonNull(activity);
		buttonView.setOnLongClickListener(
				descriptionId > 0
						? view -> activity.ShowMessageByViewPosition(activity.findViewById(buttonView.getId()), descriptionId, 2, Gravity.CENTER, 2)
						: null);
	}

	/**
	 * Shows the string StringId in the hint window dropped down from AnchorView, shifted by XOffset
	 * and YOffset and aligned by HintGravity, as the toolbar buttons' own hints are; the hint goes
	 * after 2 s or on a touch. Returns true, so a long click that calls it is consumed.
	 */
	public boolean ShowMessageByViewPosition(View AnchorView, int StringId, int XOffset, int HintGravity, int YOffset) {
		HintWindowDriver hwd = HintDriver;
		// Any previous hint is closed first, so only one is ever visible.
		hwd.Dismiss();
		// The TextView and popup are tied to the activity that built them, so they are rebuilt
		// when called from a different activity and reused otherwise.
		if (hwd.TextWindow == null || this != hwd.LastContext) {
			hwd.TextWindow = new TextView(this);
			hwd.TextWindow.setBackgroundResource(R.drawable.bk_hint);
			hwd.TextWindow.setOnTouchListener((v, event) -> {
				hwd.Dismiss();
				return true;
			});
		}
		hwd.TextWindow.setText(MainUti.Rstring(StringId));
		if (hwd.CurrentWindow == null || this != hwd.LastContext)
			hwd.CurrentWindow = new PopupWindow(hwd.TextWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		hwd.LastContext = this;
		// The 2000 ms timer is created once with the driver as its callback target, and Set is
		// called again for every hint.
		if (hwd.Timer == null)
			hwd.Timer = new PTimer(2000, false, new CallbackDispatcher(hwd));
		hwd.Timer.Set();
		hwd.CurrentWindow.showAsDropDown(AnchorView, XOffset, YOffset, HintGravity);
		return true;
	}

// ACTIVITY CALLBACKS //////////////////////////////////////////////////////////

	/// <summary>This method is called when user switch between fragments by himself (mouse) or programmer (Java code)</summary>
	@Override
	public void BackStackChanged() {
		try (var locals = new DebugMessageObject(this, true)) {

			ACFragment myFragment = null;

			FragmentManager manager = getSupportFragmentManager();
			MainUti.LogBackStack();
			// The top entry's name is the tag SetFragment gave it; if no fragment has that tag
			// yet, the method returns and leaves CurFragment unchanged.
			int SfmCount = manager.getBackStackEntryCount();
			if (SfmCount != 0) {
				String tag = manager.getBackStackEntryAt(SfmCount - 1).getName();
				myFragment = (ACFragment) manager.findFragmentByTag(tag);
				if (myFragment == null)
					return;
			}

			if (myFragment != null) {
				CurFragment = myFragment;
				// Buttons are registered again every time the top fragment changes.
				myFragment.RegisterButtonListeners(); // call each time fragment is changed
				SetFragment(myFragment, false, myFragment.GetArguments().getInt("MenuItemId", 0), myFragment.GetResultObject());
			}
			else SetFragment(null, false, 0, null);
		}
	}

	public void SetFragment(ACFragment nextFragment, boolean hasTransition, int navMenuItemId, FragmentResult result) {
		try (var locals = new DebugMessageObject("%s", MainUti.GetClassName(nextFragment))) {

			if (nextFragment == null) { // Back to root screen, cleanup var
				OnHoneyIamHome();
				return;
			}

			// A fragment of the same class as the current one is ignored, so two fragments of one
			// class are never stacked in a row.
			if (CurFragment != null && nextFragment.getClass() == CurFragment.getClass()) {
				MainUti.LogD("aFragment == CurFragment\n");
				return;
			}
			// Starting from the main screen discards all earlier OpResult entries before the new
			// one is added.
			if (CurFragment == null)
				ACFragment.OpResults.clear(); // reset inner callbacks
			OpResult newResult = new OpResult(result);
			ACFragment.OpResults.add(newResult);
			// The fragment finds its OpResult through ResultId and its navigation item through
			// MenuItemId in its arguments; BackStackChanged reads MenuItemId back.
			nextFragment.GetArguments().putInt("ResultId", newResult.Id);
			nextFragment.GetArguments().putInt("MenuItemId", navMenuItemId);

			FragmentManager curManager = getSupportFragmentManager();
			FragmentTransaction transaction = curManager.beginTransaction();
			if (hasTransition) // register animation
			{
				transaction.setCustomAnimations(
						R.animator.slide_in_left, R.animator.slide_out_right, // enter, exit
						R.animator.slide_in_right, R.animator.slide_out_left // popEnter, popExit
				);
			}

			try {
				String newTag = Integer.toString(curManager.getBackStackEntryCount()); // tag is the current back stack depth
				// Example: with 2 entries the tag is "2". If an entry already carries that name,
				// the fragment is not added to LYT_ROOT, but a back stack entry is still recorded.
				boolean add = true;
				for (int i = 0, SfmCount = curManager.getBackStackEntryCount(); i < SfmCount && add; ++i) // look for an entry with the same tag
					add = !curManager.getBackStackEntryAt(i).getName().equals(newTag);

				CurFragment = nextFragment;
				if (add) transaction.add(R.id.LYT_ROOT, nextFragment, newTag);
				transaction.addToBackStack(newTag);
				transaction.commit();
				// Running pending transactions makes the change take effect before SetFragment
				// returns.
				curManager.executePendingTransactions();
				MainUti.LogD("Setting fragment: \"%s\", Tag: \"%s\"\n", nextFragment.getClass().getSimpleName(), newTag);
			}
			catch (IllegalStateException se) {
				MainUti.LogError(se, "Failed to set fragment \"%s\"", nextFragment.getClass().getSimpleName());
				MainUti.XLog("\n%s\n", MainUti.GetStackString());
				return;
			}
		}
	}

	/**
	 * Naive method to return to the main page, independent of depth of stack of fragments.
	 */
	public void CmHome() {

		try (var locals = new DebugMessageObject(this, true)) {

			// This relies on the first fragment pushed from the main screen carrying tag "0", as
			// SetFragment assigns; off the main thread the call is posted there and repeated.
			if (!AmIHome()) {
				FragmentManager manager = getSupportFragmentManager();
				if (MainUti.InMainThread()) {
					manager.popBackStackImmediate("0", FragmentManager.POP_BACK_STACK_INCLUSIVE); // pop everything up to and including the first entry
				}
				else BaseApplication.RunOnMainThread(() -> CmHome());
			}
		}
	}

	public void OnHoneyIamHome() {
		MainUti.LogD("aFragment == null\n");
		// Going home enables the drawer again, clears CurFragment and hides all three toolbar
		// buttons.
		EnableNavigationMenu(true);
		CurFragment = null;
		ShowToolbarButtons(0);
	}

	public void ShowHelp(String topic) {

		ACFragment frgHelp = new FrgHelp();
		// The topic reaches FrgHelp through its arguments under "Topic", and the help navigation
		// item is recorded with it.
		frgHelp.GetArguments().putString("Topic", topic);
		SetFragment(frgHelp, false, R.id.IDC_HELP, null);
	}

	public void EnableNavigationMenu(boolean enable) {

		// The state is recorded even before onCreate; the drawer is locked closed when disabled
		// and every menu item follows the same flag.
		IsNavMenuEnabled = enable;
		if (DrLayout == null)
			return; // not yet initialized

		DrLayout.setDrawerLockMode(!enable ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		for (int i = 0, iSize = NavMenu.size(); i < iSize; i++) {
			MenuItem item = NavMenu.getItem(i);
			item.setEnabled(enable);
		}
	}

	public class PDrawerToggle extends ActionBarDrawerToggle {

		public PDrawerToggle(Activity activity) {
			// The two zero ids mean no open or close content descriptions are given.
			super(activity, DrLayout, TBar, 0, 0);
			IsNavMenuEnabled = true;
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			// Applies the stored enable state each time the drawer opens.
			EnableNavigationMenu(IsNavMenuEnabled);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	}

	public static final WaitCursor WCursor = new WaitCursor();

	/**
	 * Drive AlertDialog \c wait-cursor.
	 * Sometimes one code flow can call this several times.
	 **/
	public static class WaitCursor {

		/**
		 * Bit 0 of an entry's Data marks a pop request; the newest entry sits at LastValidIndex.
		 */
		public final PSyncedContainer<DIstr> Queue = new PSyncedContainer<>(new DIstr[0]);
		public AlertDialog Dialog;
		public View DialogView;

		public void PumpQueue() {
			// Trailing pop markers are removed one at a time and the first entry without the bit
			// is shown. For example, [A, popB] drops popB and shows A. If the queue runs empty the
			// dialog is dismissed, always on the main thread.
			while (!Queue.isEmpty()) {
				DIstr pushPop = Queue.isEmpty() ? null : Queue.Get(Queue.LastValidIndex());
				boolean nearPop = (pushPop.Data & 1) != 0;
				if (nearPop) {
					if (Queue.isEmpty())
						continue;
					Queue.ThisList.remove(Queue.LastValidIndex());
					continue;
				}
				else if (MainUti.InMainThread())
					DoShow(pushPop);
				else BaseApplication.BaseHandler.post(() -> DoShow(pushPop));
				return;
			}
			if (MainUti.InMainThread())
				Dismiss();
			else BaseApplication.BaseHandler.post(this::Dismiss);
		}

		/**
		 * Exceptions from dismissing are swallowed, and the references are always cleared so the
		 * next DoShow builds a new dialog.
		 */
		public final void Dismiss() {
			try {
				if (Dialog != null)
					Dialog.dismiss();
			}
			catch (Exception E) {
				// ignore
			}
			Dialog = null;
			DialogView = null;
		}

		public final void DoShow(DIstr pushPop) {
			BaseActivity root = ToolbarApplication.RootActivity;
			// Returns while the app is not in front; onResume pumps the queue again later.
			if (root == null || !root.IsResumed())
				return; // app minimized etc.

			// Show only if this very entry is still queued
			int index;
			// The entry is searched by identity under the list lock, so an entry removed meanwhile
			// is not shown.
			synchronized (Queue.ThisList) {
				for (index = 0; Queue.IsValidIndex(index); index++)
					if (Queue.get(index) == pushPop)
						break;
				if (!Queue.IsValidIndex(index))
					index = -1;
			}
			if (!Queue.IsValidIndex(index))
				return;
			String text = pushPop.string;
			// An existing dialog only gets new text; otherwise a non-cancelable, undimmed dialog
			// is built on RootActivity from wait_box.
			if (Dialog != null)
				GUI._SetChildText(DialogView, R.id.IDC_WC_TEXT, "%s", text);
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ToolbarApplication.RootActivity);
				LayoutInflater inflater = LayoutInflater.from(builder.getContext());
				DialogView = inflater.inflate(R.layout.wait_box, null, false);
				builder.setView(DialogView);
				builder.setCancelable(false);
				Dialog = builder.create();
				Dialog.getWindow().setDimAmount(0);
				GUI._SetChildText(DialogView, R.id.IDC_WC_TEXT, "%s", text);
				Dialog.show();
			}
			// Looper.loop() runs the calling thread's message queue until the KillException,
			// posted through BaseHandler 50 ms earlier, is thrown out of it and caught here. This
			// lets queued messages, such as the dialog's drawing, run before DoShow returns.
			// InLoop stops a nested DoShow from starting a second loop.
			if (!KillLooper.InLoop) {
				KillLooper.InLoop = true;
				Handler handler = BaseApplication.BaseHandler;
				handler.postDelayed(() -> {
					throw new KillException();
				}, 50);
				try {
					Looper.loop(); // exception will be thrown there in next cycle
				}
				catch (KillException KE) {
					KillLooper.InLoop = false;
				}
			}
		}
	}
}
