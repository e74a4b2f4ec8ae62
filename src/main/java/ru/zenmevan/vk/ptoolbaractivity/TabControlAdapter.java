package ru.zenmevan.vk.ptoolbaractivity;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.mainuti.PSContainer;

/**
 * Fragment tags are built from the page Id rather than its position, so the same page always finds
 * its own fragment.
 */
public class TabControlAdapter extends FragmentPagerAdapter {

  public final PagerInterface PInterface;
  public final PSContainer<TPageInfo> PageInfos = new PSContainer<>();
  /**
   * Maps position to live page. Filled in instantiateItem, cleared in destroyItem, and read by
   * PagerFragment.CmCancel.
   */
  public final SparseArray<PFragment> CreatedFragments = new SparseArray<>();

  public static class TPageInfo {
    public int Id;
    public String ClassName, Title;
    public Object UserObj;

    public TPageInfo(int Id, String ClassName, String Title, Object UserObj) {
      this.Id = Id;
      this.ClassName = ClassName;
      this.Title = Title;
      this.UserObj = UserObj;
    }
  }

  public TabControlAdapter(PagerInterface Owner) {
    //noinspection deprecation
    super(((PagerFragment) Owner).getChildFragmentManager());
    this.PInterface = Owner;
  }

  @Override
  public int getCount() {
    return PageInfos.size();
  }

  @Override
  public Fragment getItem(int position) {
    return PInterface.CreatePageInstance(PageInfos.get(position));
  }

  @Override
  public long getItemId(int position) {
    return PageInfos.get(position).Id;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return PageInfos.get(position).Title;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The base class shares one transaction across all item changes in the current pager update,
    // reattaches a fragment already holding the tag built from getItemId rather than creating it a
    // second time, and keeps the menu and user-visible hint for the current primary page only.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    CreatedFragments.put(position, (PFragment) fragment);
    PInterface.OnItemInstantiated((PFragment) fragment);
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    CreatedFragments.remove(position);
    // Detached rather than removed, so the fragment stays in the manager and is found by its tag
    // next time.
    super.destroyItem(container, position, object);

  }
}
