/*
 * Gathers diagnostic files into one zip and posts it as a bug report on a background thread. run()
 * works in a fixed order: collect the file paths, write BugReport.zip in LogFilesRoot, hash it,
 * build the request fields, then call the script. The name, email and database option come from
 * the static options of FrgBugRep. BaseApplication.Crashed is read while the file list is built,
 * so a caller that reports a crash sets it before start(). Sent is written here and read by
 * callers once run() returns.
 */
package ru.zenmevan.vk.inetmanager;

import android.content.ContentValues;
import android.graphics.Point;
import android.os.Build;

import com.zenmevan.angiocode.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;

/**
 * Collects the .log files, the settings file and optionally the database into one zip, hashes it
 * with MD5 and posts it with the user fields to the AddBugReport script. Outcome is reported
 * through toasts, and Sent tells whether the server took the report.
 */
public class BugRepThread extends Thread
{
public final String Message;
public final boolean IsCrash;
/**
 * Volatile so that a value set on this thread is seen by code that reads it afterwards on another
 * thread, such as the main-thread callback in CrashActivity.
 */
public volatile boolean Sent;

public BugRepThread(String message, boolean isCrash)
{
  Message = message;
  IsCrash = isCrash;
}
//---------------------------------------------------------------------------------------------

@Override
public void run()
{
  INetManager NetManager = new INetManager(MainUti.GetBuildConfigValue("ScriptsRoot", "") + "/BugReports", true);
  // ищем список файлов, все логи и файл настроек
  IstrContainer Files = new IstrContainer();
  // listFiles returns null when LogFilesRoot is missing or unreadable, which the check below
  // covers.
  File[] Logs = MainUti.LogFilesRoot.listFiles((file, filename) -> filename.toLowerCase().endsWith(".log"));
  if (Logs != null)
  {
    for (File File : Logs)
    {
      Files.add(File.getAbsolutePath());
    }
  }
  // The settings file is always added, even when no logs are found.
  Files.add(AppSettings.OptionsStream.FileName);
  // добавляем базу данных (если не отключена)
  if (FrgBugRep.IncludeDB.get() && !BaseApplication.Crashed)
  {
    File[] Databases = MainUti.LogFilesRoot.listFiles((file, filename) -> filename.toLowerCase().contains("database.db"));
    if (Databases != null)
    {
      for (File File : Databases)
      {
        Files.add(File.getAbsolutePath());
      }
    }
  }
  // генерируем zip и записываем в него файлы
  String ZipFileName = MainUti.fsstr("%s/BugReport.zip", MainUti.LogFilesRoot);
  MainUti.LogD("Creating zip: \"%s\"\n", ZipFileName);
  boolean ZippingOk = true;
  // Only a failure to open or finish the archive clears ZippingOk; a single unreadable file is
  // logged by the inner catch and left out while the others are still packed.
  try (FileOutputStream FOut = new FileOutputStream(ZipFileName))
  {
    try (ZipOutputStream ZOut = new ZipOutputStream(new BufferedOutputStream(FOut)))
    {
      byte[] buf = new byte[65536];
      for (String fileName : Files)
      {
        MainUti.LogD("Compressing file \"%s\"\n", fileName);
        try (FileInputStream fis = new FileInputStream(fileName))
        {
          try (BufferedInputStream FIn = new BufferedInputStream(fis, buf.length))
          {
            // Entries are stored flat under the name after the last slash, so "/x/logs/app.log"
            // becomes "app.log".
            String entryName = fileName.substring(fileName.lastIndexOf("/") + 1);
            ZipEntry entry = new ZipEntry(entryName);
            ZOut.putNextEntry(entry);
            int size;
            while ((size = FIn.read(buf, 0, buf.length)) != -1)
            {
              ZOut.write(buf, 0, size);
            }
          }
        }
        catch (Exception e)
        {
          MainUti.LogError(e, "Failed to compress file");
        }
      }
      ZOut.finish();
    }
  }
  catch (Exception e)
  {
    MainUti.LogError(e, "Zipping to \"%s\" failed", ZipFileName);
    ZippingOk = false;
  }

  if (!ZippingOk)
  {
    MainUti.ErrorToast(true, "Error zipping files");
    return;
  }

  // Stays null if the hash step throws, and the report is then dropped without sending.
  byte[] md5 = null;
  // считаем MD5 архива
  try (InputStream fis = new FileInputStream(ZipFileName))
  {
    int n;
    byte[] buffer = new byte[1024];
    MessageDigest complete = MessageDigest.getInstance("MD5");
    // read returns 0 or more bytes until it returns -1 at end of file, and only positive counts
    // are fed to the digest.
    do
    {
      n = fis.read(buffer, 0, buffer.length);
      if (n > 0)
      {
        complete.update(buffer, 0, n);
      }
    } while (n != -1);
    md5 = complete.digest();
  }
  catch (Exception e)
  {
    MainUti.LogError(null, "Failed to calculate MD5");
  }

  MainUti._assert_if_true(md5 == null);
  if (md5 == null)
  {
    return;
  }

  Point Resolution = MainUti.GetDisplaySize();
  // Serial and Device are read from the Info section of SiteInfo.ini and fall back to empty
  // strings.
  INIStream FileInfo = new INIStream(MainUti.fsstr("%s/SiteInfo.ini", MainUti.LogFilesRoot), 1);
  FileInfo.OutSection("Info");
  ContentValues Fields = new ContentValues();
  Fields.put("CreationDateTime", MainUti.TimeToString(System.currentTimeMillis(), 141));
  Fields.put("Product", BaseApplication.ApplicationName);
  Fields.put("SoftwareVersion", BaseApplication.VersionName);
  Fields.put("UserName", FrgBugRep.SelfUserName.get());
  Fields.put("Company", "");
  Fields.put("Email", FrgBugRep.SelfUserEmail.get());
  Fields.put("UserComment", Message);
  Fields.put("FileHash", MainUti.BytesToHexString(md5, 0, md5.length, true, ""));
  Integer ProductId = (Integer)MainUti.getBuildConfigValue("ProductId");
  // Sent as 0 when the build config has no ProductId.
  Fields.put("ProductId", (ProductId != null) ? ProductId : 0);
  // A leading "*" marks a crash report. For example, SDK 33, release "13", a 1080x2400 screen and
  // manufacturer "acme" give "*Android SDK: 33 (13), 1080x2400, Acme" followed by the model.
  Fields.put("SystemComment", MainUti.fsstr("%sAndroid SDK: %d (%s), %dx%d, %c%s %s", (IsCrash ? "*" : ""), Build.VERSION.SDK_INT,
    Build.VERSION.RELEASE, Resolution.x, Resolution.y, Character.toUpperCase(Build.MANUFACTURER.charAt(0)),
    Build.MANUFACTURER.substring(1), Build.MODEL));
  Fields.put("Licenses", "");
  Fields.put("SerialNumber", FileInfo.In("Serial", ""));
  Fields.put("Device", FileInfo.In("Device", ""));
  Fields.put("$BugReportFile", ZipFileName);
  Fields.put("Russian", MainUti.IsRussian ? 1 : 0);

  // The report counts as sent only when the call succeeds and the server also returns error code
  // 0.
  if (NetManager.CallScript("AddBugReport", Fields) && (NetManager.ErrorCode == 0))
  {
    Sent = true;
    // For crash reports no toast is shown here, because the crash screen shows its own toast after
    // run() returns.
    if (!IsCrash)
    {
      MainUti.MessageToast(R.string.MSG_MESSAGE_SENT);
    }
  }
  else
  {
    MainUti.ErrorToast(true, "Sending message failed");
  }
}
//---------------------------------------------------------------------------------------------

}
