/*
 * Adapts a parameterless listener to a long click. onLongClick calls the listener and returns
 * true, which consumes the event so the view's normal click does not also fire.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;

//----------------------------------------------------------------------------
public final class LongClickHandler implements View.OnLongClickListener {
  private final GUI.SimpleOnClickListener listener;

  //----------------------------------------------------------------------------
  @Override
  public final boolean onLongClick(View V) {
    listener.OnClick();
    return true;
  }

  //----------------------------------------------------------------------------
  public LongClickHandler(GUI.SimpleOnClickListener Listener) { listener = Listener; }
} // LongClickHandler
