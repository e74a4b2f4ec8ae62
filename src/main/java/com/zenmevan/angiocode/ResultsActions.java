/*
 * Command objects run by MainUti.ExecuteSwitch, each fixed at construction to a target screen and
 * a kind code. Kinds 0 to 3 come from FrgResults: 0 opens help for the current page's result, 1
 * opens the comment dialog, 2 shows the conclusion and 3 opens the share dialog. Kind 4 comes from
 * FrgDeviceSettings and writes the selected orientation to the memory card.
 */
package com.zenmevan.angiocode;

import android.content.pm.ActivityInfo;

import java.util.Iterator;

import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;

final class ResultsActions implements MainUti.CaseCode {
   /**
    * The target is an FrgResults for kinds 0 to 3 and an FrgDeviceSettings for kind 4, and Execute
    * casts it by kind.
    */
   final Object target;
   final int kind;

   ResultsActions(FrgResults res, int sw) {
      this.kind = sw;
      this.target = res;
   }

   ResultsActions(FrgDeviceSettings set) {
      this.kind = 4;
      this.target = set;
   }

   @Override
   public void Execute() {
      switch (this.kind) {
         case 0:
            FrgResults fr = (FrgResults)this.target;
            // The pager position counts only DisplayInDetails results, as CreatePages does. For
            // example, with A shown, B hidden and C shown, position 1 selects C and opens
            // "c-dbname.htm" in lower case.
            int pos = fr.Pager.getCurrentItem();
            int index = 0;
            Iterator iterator = fr.GetTestResult().iterator();

            while(iterator.hasNext()) {
               ScanResult r = (ScanResult)iterator.next();
               if (r.DisplayInDetails) {
                  if (pos == index) {
                     String help = MainUti.fsstr("%s.htm", r.DBName);
                     MainActivity.ActMain.ShowHelp(help != null ? help.toLowerCase() : null);
                     break;
                  }

                  ++index;
               }
            }
            break;
         case 1:
            FrgResults f = (FrgResults)this.target;
            ResultCommentDialog ckb = new ResultCommentDialog(f, R.layout.comment);
            MainUti.MessageBoxEx(MainUti.TopActivity, 2, R.string.MSG_TEST_COMMENT1, 0, ckb);
            break;
         case 2:
            // The test id goes into a static field before event 10003 is raised.
            MainActivity.ConclusionTestId = ((FrgResults)this.target).TestId;
            // When landscape conclusions are enabled and the orientation is not 0, event 10003 is
            // stored in BaseActivity.EventIdOnCreate and the root activity is asked for landscape.
            // Otherwise the event is posted at once.
            if (MainActivity.LanscapeConclusion.get() && GUI.GetScreenOrientation() != 0) {
               BaseActivity.EventIdOnCreate = 10003;
               ToolbarApplication.RootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
               EvHandler.Send_OnCustomEvent(10003, 0, 0, false, false);
            }
            break;
         case 3:
            FrgResults results = (FrgResults)this.target;
            ResultShareDialog dlg = new ResultShareDialog(results);
            MainUti.MessageBoxEx(results.getActivity(), 2, R.string.MSG_CHOOSE_FORMAT, 0, dlg);
            break;
         case 4:
            FrgDeviceSettings set = (FrgDeviceSettings)this.target;
            DIRadioButtons cb = (DIRadioButtons)set.FrgObject.GetDlgItem(R.id.IDG_ORIENT);
            // GetData copies the selected button into cb.Value before the posted task reads it.
            cb.GetData();
            if (MainActivity.IsMemoryCardValid(true)) {
               BaseApplication.RunOnMainThread(() -> {
                  // The busy enter and exit calls bracket the write, and finally runs the exit
                  // even when the write throws.
                  MainActivity.FilesAPIBusyEnter();

                  try {
                     MainActivity.WriteDeviceOrientation(cb.Value.get());
                  } finally {
                     MainActivity.FilesAPIBusyExit(false, 0);
                  }

               });
            }
      }

   }
}
