/*
 * Shows the revision history in a WebView under an asset name made of the application name plus
 * "Android", and routes the OK button through CallbackDispatcher. Each time the view is created it
 * also reapplies CurDayNightMode to the activity.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenmevan.angiocode.R;
import com.zenmevan.angiocode.CallbackDispatcher;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.ResponseEntry;

public class FrgRevisions extends ACFragment {

  public FrgRevisions() {
    super(R.layout.frg_revisions, 256, new ResponseEntry[0]);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The navigation menu is enabled only after the first run and only while bit 4 of Flags is
    // clear.
    ToolbarApplication.RootActivity.EnableNavigationMenu(!AppSettings.FirstRun.get() && (Flags & 4) == 0);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    ToolbarApplication.RootActivity.ShowToolbarButtons(0);
    WebView WView = (WebView) findViewById(R.id.IDC_WEB_VIEW);
    RevisionsViewer Viewer = new RevisionsViewer(WView);
    Viewer.ShowFile(MainUti.fsstr("%sAndroid", BaseApplication.ApplicationName));
    SetOnClick(R.id.BTN_OK_RH, new CallbackDispatcher(this));
    AppCompatDelegate.setDefaultNightMode(CurDayNightMode);
    ToolbarApplication.RootActivity.getDelegate().applyDayNight();
  }
}
