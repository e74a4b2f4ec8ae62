/*
 * Dispatches a view click to one of five targets, chosen by which constructor built the handler.
 * Each constructor stores its argument as target together with a kind code, and onClick switches
 * on that code and casts target back to the matching type.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;
import android.widget.CheckBox;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenmevan.angiocode.FrgDeviceUsers;
import com.zenmevan.angiocode.MainActivity;
import com.zenmevan.angiocode.TrendGraphArea;

import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

//----------------------------------------------------------------------------
public final class ClickHandler implements View.OnClickListener {
  private final Object target;
  /**
   * The codes are 0 for a listener, 1 for a user-list adapter, 2 for the main activity, 3 for the
   * trend graph and 4 for a toolbar activity. Any code outside 0 to 3 falls to the toolbar
   * activity case.
   */
  private final int kind;

  //----------------------------------------------------------------------------
  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        ((GUI.SimpleOnClickListener) target).OnClick();
        return;
      case 1:
        FrgDeviceUsers.AdpUserList OwnerAdapter = (FrgDeviceUsers.AdpUserList) target;
        // The clicked view must be a CheckBox, and its checked state becomes the owner's
        // DeleteTests flag.
        OwnerAdapter.owner.DeleteTests = ((CheckBox) v).isChecked();
        return;
      case 2:
        MainActivity OwnerActivity = (MainActivity) target;
        OwnerActivity.CmDeleteSelected();
        return;
      case 3:
        TrendGraphArea graphView = (TrendGraphArea) target;
        int testIndex = graphView.GetTestIndexByX(graphView.LastClickPoint.x);
        if (testIndex != -1) {
          // Maps the test index to a position counted from the other end. With 10 draw points and
          // test index 2, pos is 7, and both the cursor and the list scroll use that position.
          int pos = (graphView.DrawPoints.length - testIndex) - 1;
          graphView.FrgT.SetCursorPos(pos);
          graphView.FrgT.ResultList.scrollToPosition(pos);
        }
        return;
      default:
        PToolbarActivity activity = (PToolbarActivity) target;
        // When home-as-up is shown, the toolbar home button acts as back; otherwise it opens the
        // drawer from the start edge.
        if ((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0) {
          // Кнопка "Назад" в Action bar
          activity.onBackPressed();
        } else {
          ((DrawerLayout) activity.findViewById(activity.DrawerLayoutId)).openDrawer(GravityCompat.START);
        }
    }
  }

  //----------------------------------------------------------------------------
  public ClickHandler(GUI.SimpleOnClickListener listener) {
    kind = 0;
    target = listener;
  }

  //----------------------------------------------------------------------------
  public ClickHandler(FrgDeviceUsers.AdpUserList adapter) {
    kind = 1;
    target = adapter;
  }
  //----------------------------------------------------------------------------
  public ClickHandler(MainActivity host) {
    kind = 2;
    target = host;
  }
  //----------------------------------------------------------------------------
  public ClickHandler(TrendGraphArea host) {
    kind = 3;
    target = host;
  }
  //----------------------------------------------------------------------------
  public ClickHandler(PToolbarActivity activity) {
    kind = 4;
    target = activity;
  }
} // ClickHandler
