package ru.zenmevan.vk.ptoolbaractivity;

import android.webkit.WebView;

import ru.zenmevan.vk.mainuti.HelpViewer;
import ru.zenmevan.vk.mainuti.MainUti;

public class RevisionsViewer extends HelpViewer {

  public RevisionsViewer(WebView wv) {
    super(wv);
  }

  @Override
  public String DoGetUrl(String FileName, String LanguageCode) {
    // For "ru", "Foo" becomes "Foo_R.html"; otherwise it becomes "Foo.html". Returns null when
    // that asset does not exist.
    final boolean _R = LanguageCode.equals("ru");
    String _FileName = MainUti.fsstr("%s%s.html", FileName, _R ? "_R" : "");
    if(MainUti.AssetFileExists(_FileName)) {
      return MainUti.fsstr("file:///android_asset/%s", _FileName);
    } else return null;
  }
}
