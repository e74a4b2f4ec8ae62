/*
 * Base for tabbed screens. On view creation it builds a TabControlAdapter, lets the subclass
 * register pages through CreatePages and AddPage, and then attaches the adapter and an optional
 * TabLayout. Pages are created by reflection from class names. Cancel is passed to every page
 * created so far before this fragment cancels.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenmevan.angiocode.R;
import com.google.android.material.tabs.TabLayout;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.ResponseEntry;

@SuppressLint("ValidFragment")
public abstract class PagerFragment extends ACFragment implements PagerInterface {

  public static PSContainer<Fragment> CreatedFragments = new PSContainer<>(16);
  public ViewPager Pager;
  public TabControlAdapter PAdapter;

  public PagerFragment(int LayoutResourceId, ResponseEntry... Entries) {
    super(LayoutResourceId, Entries);
  }

  public PagerFragment(int LayoutResourceId, int ResponseMask, ResponseEntry... Entries) {
    super(LayoutResourceId, ResponseMask, Entries);
  }

  /**
   * Call this only once PAdapter exists, that is from CreatePages or later; each page is appended,
   * so tab order is call order.
   */
  public void AddPage(int Id, String ClassName, String Title, Object UserObj) {
    int Index = PAdapter.PageInfos.size();
    try {
      // A class that cannot be loaded, or has no public no-argument constructor, would give the
      // pager a null page, so it throws here and that page is skipped.
      Class.forName(MainUti.fsstr("%s.%s", MainUti.PackageName, ClassName)).getConstructor();
      PAdapter.PageInfos.add(Index, new TabControlAdapter.TPageInfo(Id, ClassName, Title, UserObj));
    } catch(Exception e) {
      MainUti.LogError(e, "PSContainer.Add() failed");
    }
  }

  @Override
  public void CmCancel() {
    for(int I = 0; I < PAdapter.CreatedFragments.size(); I++) {
      PFragment Page = PAdapter.CreatedFragments.get(PAdapter.CreatedFragments.keyAt(I));
      Page.CmCancel();
    }
    super.CmCancel();
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    Pager = (ViewPager) view.findViewById(R.id.IDC_VIEW_PAGER);
    PAdapter = new TabControlAdapter(this);
    CreatePages();
    // CreatePages runs before setAdapter so the pager sees the full page count from the start.
    Pager.setAdapter(PAdapter);
    TabLayout TL;
    if((TL = (TabLayout) view.findViewById(R.id.IDC_TABS)) != null) {
      TL.setupWithViewPager(Pager);
    }
    // Keeps every page alive off screen; with three pages the limit is two, so no page is
    // destroyed while swiping.
    Pager.setOffscreenPageLimit(PAdapter.getCount() - 1);
  }

  public abstract void CreatePages();
}
