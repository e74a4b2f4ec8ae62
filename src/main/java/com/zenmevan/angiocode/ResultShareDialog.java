/*
 * A single-choice dialog offers three formats for sharing a test's results, then builds and shares
 * the chosen one. PreSetup preselects the format stored in MainActivity.ConclusionShareFormat and
 * records each click in the screen's FormatChoice. OnPositiveResult saves that choice to settings,
 * then builds short text, full text with the owner's profile, or a PDF file.
 */
package com.zenmevan.angiocode;

import java.io.File;
import java.util.Iterator;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;

final class ResultShareDialog extends MessageBoxer {
   final FrgResults results;

   ResultShareDialog(FrgResults results) {
      this.results = results;
   }

   @Override
   public void PreSetup() {
      // The item order matches the switch below: index 0 is short text, 1 is full text and 2 is
      // PDF.
      CharSequence[] items = new CharSequence[]{MainUti.ColorString(GUI.GetDefaultTextColor(), MainUti.Rstring(R.string.MSG_JUST_TEXT)), MainUti.ColorString(GUI.GetDefaultTextColor(), MainUti.Rstring(R.string.MSG_FULL_TEXT)), MainUti.ColorString(GUI.GetDefaultTextColor(), MainUti.Rstring(R.string.MSG_PDF))};
      this.results.FormatChoice = MainActivity.ConclusionShareFormat.get();
      Builder.setSingleChoiceItems(items, this.results.FormatChoice, (dialog, which) -> {
         this.results.FormatChoice = which;
      });
   }

   @Override
   public void OnPositiveResult() {
      // The choice is saved before anything is built, so it is kept even if sharing then fails.
      MainActivity.ConclusionShareFormat.set(this.results.FormatChoice);
      AppSettings.Save();
      TestResult tst = this.results.GetTestResult();
      switch(MainActivity.ConclusionShareFormat.get()) {
         case 0:
            StringBuilder builder = new StringBuilder();
            Iterator iterator = tst.iterator();

            while(iterator.hasNext()) {
               ScanResult r = (ScanResult)iterator.next();
               // Only results shown in details that have a valid value are listed, one
               // "description: value units" line each.
               if (r.DisplayInDetails && r.IsValueValid()) {
                  String s = MainUti.fsstr("%s: %s %s\n", r.GetDescription(), r.Print(), r.GetUnits());
                  // Removing the space before a percent sign turns, for example, value "98" with
                  // units "%" from "98 %" into "98%".
                  builder.append(s.replace(" %", "%"));
               }
            }

            MainUti.ShareText(builder.toString());
            break;
         case 1:
            // The profile is looked up by the test's UserId, so the description is of the test's
            // owner, not the current user.
            UserProfile user = AngioCodeApplication.Users.FindUserById(tst.UserId);
            StringBuilder html = new StringBuilder();
            html.append(user.GetDescription2Html());
            String s = MainUti.Rstring(R.string.MSG_TEST_DATE);
            s = MainUti.fsstr("\n\n%s: %s\n\n", s, tst.GetResultDateString());
            html.append(s);
            if (!tst.UserComment.isEmpty()) {
               s = MainUti.Rstring(R.string.MSG_COMMENT);
               s = MainUti.fsstr("%s: %s\n\n", s, tst.UserComment);
               html.append(s);
            }

            s = MainUti.Rstring(R.string.MSG_CONCLUSION1);
            html.append(MainUti.fsstr("%s:", s));
            Iterator resultIterator = tst.iterator();

            while(resultIterator.hasNext()) {
               ScanResult scanResult = (ScanResult)resultIterator.next();
               if (scanResult.DisplayInDetails && scanResult.IsValueValid()) {
                  html.append(MainUti.fsstr("\n\n%s: %s %s >> %s", scanResult.GetDescription(), scanResult.Print(), scanResult.GetUnits(), scanResult.GetReport()));
               }
            }

            // The same " %" collapse is applied to the whole text, including the profile
            // description and the comment.
            MainUti.ShareText(html.toString().replace(" %", "%"));
            break;
         // Any stored format other than 0 or 1 produces the PDF.
         default:
            try {
               s = MainUti.fsstr("%s: %s", tst.UProfile.FullName, tst.GetResultDateString());
               File file = tst.BuildConclusionPDF(this.results.TempFileNames);
               // A null file shares nothing and shows no message, whereas an exception is logged
               // and reported in an error box.
               if (file != null) {
                  MainUti.ShareFileAsUri(file, "application/pdf", s, R.string.MSG_SHARE_CONCLUSION);
               }
            } catch (Exception e) {
               MainUti.LogError(e, "Failed to create PDF file", new Object[0]);
               MainUti.ErrBox(R.string.MSG_PDF_FAILED);
            }
      }

   }
}
