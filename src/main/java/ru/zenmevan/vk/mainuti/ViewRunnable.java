/*
 * Runs a deferred action on one view, chosen by the kind passed to the constructor. Kind 0
 * performs a click, and any other kind requests focus instead.
 */
package ru.zenmevan.vk.mainuti;

import android.view.View;

//----------------------------------------------------------------------------
public final class ViewRunnable implements Runnable {

  private final View view;
  private final int kind;

  //----------------------------------------------------------------------------
  @Override
  public final void run() {
    switch (kind) {
      case 0:
        view.performClick();
        return;
      default:
        view.requestFocus();
    }
  }

  //----------------------------------------------------------------------------
  public ViewRunnable(View Control, int ActionKind) {
    kind = ActionKind;
    view = Control;
  }

} // ViewRunnable
