/*
 * Application class holding the static root toolbar activity that fragments here reach through
 * RootActivity.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import ru.zenmevan.vk.mainuti.BaseApplication;

public class ToolbarApplication extends BaseApplication {
  public static PToolbarActivity RootActivity;
}
