/*
 * Shows help pages in a WebView through HelpViewer, opening the "Topic" argument or index.html
 * when none is given. The left toolbar button returns to index.html and the right one exits via
 * CmCancel. Back steps through the WebView history before the screen handles it.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenmevan.angiocode.R;

import ru.zenmevan.vk.mainuti.HelpViewer;
import ru.zenmevan.vk.mainuti.ResponseEntry;

public class FrgHelp extends ACFragment {

  public HelpViewer Viewer;

  public FrgHelp() {
    super(R.layout.frg_help, 128, new ResponseEntry[0]);
  }

  @Override
  public void LeftButtonClicked() {
    Viewer.ShowFile("index.html");
  }

  @Override
  public void RightButtonClicked() {
    CmCancel();
  }

  @Override
  public boolean OnBackPressed() {
    // Returning false when there is no history lets the caller handle back itself.
    if(!Viewer.WView.canGoBack()) return false;
    Viewer.WView.goBack();
    return true;
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    SetMainTitle(R.string.MSG_HELP);
    SetMainSubtitle(null);
    ToolbarApplication.RootActivity.SetToolbarButton(R.id.BTN_TB_RIGHT, true, R.drawable.ic_exit, 0, R.string.MSG_EXIT_HELP);
    // The middle button is hidden, with no icon or text.
    ToolbarApplication.RootActivity.SetToolbarButton(R.id.BTN_TB_MIDDLE, false, -1, -1, 0);
    ToolbarApplication.RootActivity.SetToolbarButton(R.id.BTN_TB_LEFT, true, R.drawable.ic_toc, 0, R.string.MSG_CONTENTS);

    WebView WView = (WebView) findViewById(R.id.IDC_WEB_VIEW);
    Viewer = new HelpViewer(WView);

    String RealTopic = GetArguments().getString("Topic", null);
    if(RealTopic == null) RealTopic = "index.html";
    Viewer.ShowFile(RealTopic);
  }
}
