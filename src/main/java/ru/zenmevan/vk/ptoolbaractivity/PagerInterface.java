/*
 * Default page factory and hook for TabControlAdapter. CreatePageInstance builds the class named
 * in a TPageInfo through its public no-argument constructor, logging and returning null on any
 * failure. OnItemInstantiated is a no-op called after each page is instantiated.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import java.lang.reflect.Constructor;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;

public interface PagerInterface {
  default PFragment CreatePageInstance(TabControlAdapter.TPageInfo Info) {
    PFragment Page = null;
    try {
      Class<?> PageClass = Class.forName(MainUti.fsstr("%s.%s", MainUti.PackageName, Info.ClassName));
      Constructor<?> PageConstructor = PageClass.getConstructor();
      Page = (PFragment) PageConstructor.newInstance();
    } catch(Exception e) {
      MainUti.LogError(e, "Failed to create fragment page %s (check proguard-rules.pro?)", Info.ClassName);
    }
    return Page;
  }

  default void OnItemInstantiated(PFragment Fragment) {}
}
