/*
 * Holds the timer and popup of a hint window. Dismiss stops the timer and closes the popup if it
 * is showing, and accepts either being null.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.zenmevan.vk.mainuti.PTimer;

public class HintWindowDriver {

  public PTimer Timer;

  public Activity LastContext;
  public PopupWindow CurrentWindow;
  public TextView TextWindow;

  public void Dismiss() {
    if(Timer != null) Timer.Kill();
    if(CurrentWindow != null && CurrentWindow.isShowing()) {
      CurrentWindow.dismiss();
    }
  }
}
