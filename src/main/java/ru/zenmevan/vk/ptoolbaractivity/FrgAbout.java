package ru.zenmevan.vk.ptoolbaractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.zenmevan.angiocode.R;

import java.util.Calendar;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.DispatchRunnable;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.mainuti.SIFragment;

public class FrgAbout extends ACFragment {

  public int ClickCount;
  public final int CellPadding = Math.round(GUI.dpToPx(4));
  /**
   * Right padding of label cells is larger than their other sides, so each label stands apart from
   * its value.
   */
  public final int CellPaddingEnd = Math.round(GUI.dpToPx(16));

  public FrgAbout() {
    super(R.layout.frg_about, 256, new ResponseEntry[0]);
  }

  @Override
  public void CmOk() {
    ToolbarApplication.RootActivity.SetFragment(new FrgRevisions(), false, 0, null);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    GridLayout Grid = (GridLayout) FindChild(R.id.IDC_GRID);
    MainUti.Rstring(R.string.MSG_OK);

    int year = Calendar.getInstance().get(Calendar.YEAR);
    SetChildText(R.id.IDC_TEXT, MainUti.Rstring(R.string.MSG_COPYRIGHT), year == 2020 ? "" : MainUti.fsstr("-%d", year));
    String RunTimeInfo =
      MainUti.fsstr(MainUti.Rstring(R.string.MSG_ABOUT_VER), BaseApplication.VersionName,
                    BaseApplication.VersionCode, BaseApplication.DateBuilt) +
        GetArguments().getString("Text", "");

    // Each line of the version text plus the caller's "Text" argument becomes one pair of cells;
    // "Build\t123" gives a "Build:" label and a "123" value.
    String[] Lines = MainUti.StringTokens(RunTimeInfo, "\n", 1);
    for(String Line: Lines) {
      String[] Fields = MainUti.StringTokens(Line, "\t", 0);
      // A line without exactly one tab is flagged by the assert and then skipped, so it adds no
      // cells.
      MainUti._assert_if_true(Fields.length != 2);
      if(Fields.length != 2) continue;
      TextView TV = new TextView(ToolbarApplication.RootActivity);
      //noinspection SuspiciousNameCombination
      TV.setPadding(CellPadding, CellPadding, CellPaddingEnd, CellPadding);
      TV.setText(MainUti.fsstr("%s:", Fields[0]));
      Grid.addView(TV);
      TV = new TextView(ToolbarApplication.RootActivity);
      TV.setText(Fields[1]);
      TV.setTextColor(MainUti.GetColor(R.color.CID_MB_INFO));
      // Adding the label and then the value keeps each pair next to each other in the grid; only
      // the value is coloured.
      Grid.addView(TV);
    }

    ShowChildren(View.GONE, R.id.IDC_UPDATE_INFO);
    CharSequence FirmwareWarning = GetArguments().getCharSequence("FirmwareWarn", null);
    // The firmware text appears only when the caller supplied "FirmwareWarn"; otherwise the view
    // is hidden.
    if(FirmwareWarning != null) GUI._SetChildText(this, R.id.IDC_FIRMWARE_INFO, FirmwareWarning);
    else                        ShowChildren(View.GONE, R.id.IDC_FIRMWARE_INFO);

    SetOnClick(R.id.IDC_TEXT, new GUI.SimpleOnClickListener() {
      @Override
      public void OnClick() {
        ClickCount++;
      }
    });

    GUI.SimpleOnClickListener Unlock = new GUI.SimpleOnClickListener() {
      @Override
      public void OnClick() {
        // Exactly five taps are needed; at six or more the long press does nothing.
        if(ClickCount == 5) {
          BaseApplication.RunOnMainThread(new DispatchRunnable(FrgAbout.this));
        }
      }
    };
    // Long click on the text: attach now if the view exists, otherwise queue it
    SIFragment SIObject = GetSIObject();
    if(SIObject.InterfaceObject.FindChild(R.id.IDC_TEXT) != null) {
      Object IObject = SIObject.InterfaceObject.GetIObject();
      if(IObject != null) {
        View TextItem = GUI._FindChild(IObject, R.id.IDC_TEXT);
        if(TextItem != null) {
          // Returning true consumes the long press, so the release does not also count as a tap.
          TextItem.setOnLongClickListener(v -> {
            Unlock.OnClick();
            return true;
          });
        }
      }
    } else {
      SIObject.OCPars.add(new SIFragment.OnClickPars(R.id.IDC_TEXT, null, Unlock));
    }

    String ForumTitle = GetArguments().getString("ForumTitleText", null);
    if(ForumTitle != null) {
      ShowChild(R.id.IDC_FORUM_TITLE, View.VISIBLE);
      SetChildText(R.id.IDC_FORUM_TITLE, "%s", ForumTitle);
    }

    String ForumLink = GetArguments().getString("ForumLink", null);
    if(ForumLink != null) {
      ShowChild(R.id.IDC_FORUM_LINK, View.VISIBLE);
      ColorString LS = new ColorString();
      LS.Append(0, 16, "%s", ForumLink);
      GUI._SetChildText(this, R.id.IDC_FORUM_LINK, LS);
      SetOnClick(R.id.IDC_FORUM_LINK, new GUI.SimpleOnClickListener() {
        @Override
        public void OnClick() {
          // The link is read again from the arguments when clicked.
          String Link = GetArguments().getString("ForumLink", null);
          Intent XIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Link));
          // Starting only when some activity resolves the intent avoids an
          // ActivityNotFoundException when nothing can open the link.
          if(XIntent.resolveActivity(BaseApplication.BaseRootActivity.getPackageManager()) != null)
            BaseApplication.BaseRootActivity.startActivity(XIntent);
        }
      });
    }

  }
}
