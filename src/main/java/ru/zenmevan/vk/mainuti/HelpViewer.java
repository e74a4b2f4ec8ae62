/*
 * Shows help pages from the app's assets in a WebView. The constructor enables JavaScript and
 * installs a client that sends links with a host to an external viewer. ShowFile resolves a file
 * name to a language-specific asset URL and loads it. It uses DoGetUrl to build each candidate and
 * tries languages in a fixed order until one exists.
 */
package ru.zenmevan.vk.mainuti;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//-----------------------------------------------------------------------------
@SuppressWarnings("WeakerAccess, unused")
public class HelpViewer {

  public WebView WView;

  //---------------------------------------------------------------------------
  public class MyWebViewClient extends WebViewClient {

    //-------------------------------------------------------------------------
    public boolean ShowUrl(String url) {
      Uri uri = Uri.parse(url);
      String host = uri.getHost();
      if(host != null && host.length() != 0) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        WView.getContext().startActivity(intent);
        return true;
      }
      return false;
    } // ShowUrl


    //-------------------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Used on API 24 and later; the String overload below serves older versions.
      return ShowUrl(request.getUrl().toString());
    } // shouldOverrideUrlLoading


    //-------------------------------------------------------------------------
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return ShowUrl(url);
    } // shouldOverrideUrlLoading

  }; // MyWebViewClient


  //---------------------------------------------------------------------------
  public HelpViewer(WebView Control) {
    WView = Control;
    // Включаем поддержку JavaScript
    Control.getSettings().setJavaScriptEnabled(true);
    Control.setWebViewClient(new MyWebViewClient());
  } // HelpViewer


  //---------------------------------------------------------------------------
  public String DoGetUrl(String FileName, String lang) {
    // Looks for Help/<lang>/<FileName> in the assets and returns null if it is absent.
    String AssetFileName = MainUti.fsstr("Help/%s/%s", lang, FileName);
    if(MainUti.AssetFileExists(AssetFileName)) {
      return MainUti.fsstr("file:///android_asset/%s", AssetFileName);
    }
    return null;
  } // DoGetUrl


  //---------------------------------------------------------------------------
  /**
   * Просмотр файла, находящегося в Assets/Help
   * @param FileName - имя файла
   * @return true, если файл найден и загружен
   */
  public boolean ShowFile(String FileName) {
    // Languages are tried in order: the app language, then en, then ru. For language de and file
    // a.html, that means Help/de/a.html, then Help/en/a.html, then Help/ru/a.html.
    String Lang = AppSettings.AppLanguage.get();
    String url = DoGetUrl(FileName, Lang);
    if(url == null) {
      url = DoGetUrl(FileName, "en");
      if(url == null) {
        url = DoGetUrl(FileName, "ru");
      }
    }
    if(url != null) {
      WView.loadUrl(url);
      return true;
    }
    MainUti.ErrorToast(true, "Failed to load help file %s", FileName);
    return false;
  } // ShowFile


} // HelpViewer
