/*
 * A dialog edits the comment of the test shown by an FrgResults screen. PostSetup puts the current
 * comment into the IDC_NAME field and raises the keyboard. On confirmation, the trimmed text is
 * saved on the test, the result list and the screen's comment line are refreshed, and a network
 * sync of the current user is requested.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MessageBoxer;

final class ResultCommentDialog extends MessageBoxer {
   final FrgResults results;
   final TestResult result;

   ResultCommentDialog(FrgResults results, int lid) {
      super(lid);
      this.results = results;
      this.result = results.GetTestResult();
   }

   @Override
   public void OnPositiveResult() {
      GUI.ShowKeyboard(false);
      this.result.UserComment = this.GetChildText(R.id.IDC_NAME).trim();
      this.result.Save(true);
      MainActivity.ActMain.ResultListChanged();
      this.results.ShowComment();
      MainActivity.CurUser.PushINetSync();
   }

   @Override
   public void PostSetup() {
      // Newlines become spaces here, so confirming the dialog stores the comment on a single line.
      this.SetChildText(R.id.IDC_NAME, "%s", this.result.UserComment.replace('\n',' '));
      this.GiveFocus(R.id.IDC_NAME);
      GUI.ShowKeyboard(true);
   }
}
