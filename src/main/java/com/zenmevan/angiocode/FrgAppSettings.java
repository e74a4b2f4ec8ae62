/*
 * Settings screen that binds shared settings (units, theme, deletion, cloud sync, PDF and
 * conclusion output, display options and diagnostics) to radio groups and checkboxes, and manages
 * the app language. The constructor saves the sync mode, binds the controls and checks the stored
 * language. If that language must change, it stores the new one and sends custom event 8;
 * otherwise it adds a combo box listing only the languages the device supports. CmOk applies the
 * controls through RealUpdate, starts a network sync if the sync mode changed to a nonzero value,
 * then reports result 1. A choice in the combo box applies a new language at once.
 */
package com.zenmevan.angiocode;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.AppSettingsCallback;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DIComboBoxList;
import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.mainuti.DlgItemDescr;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

public class FrgAppSettings extends ACFragment {

 /**
  * Sync mode at the time the screen opened; CmOk compares it with the new mode to detect a change.
  */
 public int SyncMode;

 public FrgAppSettings() {
  super(R.layout.frg_app_settings, 16, new ResponseEntry[]{});

  SyncMode = MainActivity.CloudSyncMode.get();
  // Before Android Q, a theme value above 1 is reset to 0, and onViewCreated also hides IDC_SYSTEM
  // there.
  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PToolbarActivity.AppTheme.get() > 1) PToolbarActivity.AppTheme.set(0);

  AddChildren( new DlgItemDescr[] {
    new DIRadioButtons ( MainActivity.UseUKUnits , R.id.rgpUnits ),
    new DIRadioButtons ( PToolbarActivity.AppTheme , R.id.GRP_THEME),
    new DICheckBox ( MainActivity.IsDeletionAllowed , R.id.MSG_ALLOW_DEL),
    new DICheckBox ( MainActivity.DelTestsOnSD , R.id.IDC_DEL_ON_SD),
    new DIRadioButtons ( MainActivity.CloudSyncMode , R.id.IDG_ACTION),
    new DIRadioButtons ( MainActivity.ConclusionOutputMode , R.id.GRP_CONCL_MODE),
    new DIRadioButtons ( MainActivity.PDFOutputMode , R.id.GRP_PDF_SETTINGS),
    new DICheckBox ( MainActivity.SyncDeviceTime , R.id.IDC_SYNC_DEV_TIME),
    new DICheckBox ( MainActivity.PowerOffOnTestEnd , R.id.IDC_POWER_OFF),
    new DICheckBox ( MainActivity.VibrateOnFinish , R.id.MSG_VIBRATE),
    new DICheckBox ( MainActivity.FitPDFPage , R.id.IDC_FIT_PAGE),
    new DICheckBox ( MainActivity.KeepScreenOn , R.id.IDC_KEEP_SCR_ON),
    new DICheckBox ( MainActivity.SkipInstructions , R.id.IDC_DEMO_MODE),
    new DICheckBox ( MainActivity.LanscapeConclusion , R.id.IDC_CONCL_LANDSCAPE),
    new DICheckBox ( MainActivity.ShowAvatars, R.id.IDC_AVATARS),
    new DICheckBox ( MainActivity.ShowColorDiagrams, R.id.IDC_COLOR_DIAGRAMS),
    new DICheckBox ( MainActivity.ShowResultValues, R.id.IDC_SHOW_RESULTS),
    new DICheckBox ( MainUti.__FuncDiagnosticMode, R.id.IDC_DIAG_MODE),
  });
  FrgObject.SetDataAtRealTime = false;
  String CurLang = AppSettings.AppLanguage.get();
  List<String> LangVal = Arrays.asList(AppSettings.SupportedLanguages);
  int Idx = LangVal.indexOf(CurLang);
  // A stored language that is not in SupportedLanguages falls back to index 0, the first supported
  // language.
  if(Idx == -1) Idx=0;

  String Lang = AppSettings.SupportedLanguages[Idx];
  // If the device can't show that language, the first device-supported entry, taken in
  // SupportedLanguages order, replaces it.
  if(!MainUti.IsLanguageSupportedByDevice(Lang)) {
   Lang = null;
   for(String l : AppSettings.SupportedLanguages)
    if(MainUti.IsLanguageSupportedByDevice(l)) { Lang = l; break; }
  }

  if(Lang == null) Lang = "en"; // Ни один из поддерживаемых языков недоступен на устройстве
  // When the language had to change, it is stored and event 8 is sent, and the language combo box
  // is not added on this pass.
  if(!CurLang.equals(Lang)) {
   AppSettings.AppLanguage.set(Lang);
   EvHandler.Send_OnCustomEvent(8, 0,0, false, false);
  } else {
   // LangNames is indexed in step with SupportedLanguages, so both arrays must share the same
   // order, and LangNames needs at least as many entries.
   String[] LangNames = MainUti.GetContext().getResources().getStringArray(R.array.languages);

   IstrContainer LangList = new IstrContainer();
   int SelInd = 0;
   for(int i=0; i<AppSettings.SupportedLanguages.length; i++) {
    String L = AppSettings.SupportedLanguages[i];
    if(MainUti.IsLanguageSupportedByDevice(L)) {
     // SelInd counts only the listed, device-supported entries. For example, with {en, ru, de}, ru
     // unavailable and de current, SelInd is 1.
     if(L.equals(CurLang)) SelInd = LangList.size();
     LangList.add(LangNames[i]);
    }
   }

   // The combo box gets a fresh AtomicInteger as its holder, and language changes are applied in
   // OnComboBoxItemSelected.
   AddChildren(new DIComboBoxList( new AtomicInteger(SelInd), R.id.spnLanguages, LangList));
  }

 }

 @Override
 public void CmCancel() {  }

 @Override
 public void CmOk() {
  RealUpdate();
  int CurMode = MainActivity.CloudSyncMode.get();
  // A sync runs only when the mode changed and the new mode is not 0; switching to 0 starts
  // nothing.
  if(SyncMode!=CurMode && CurMode != 0)
   AngioCodeApplication.CTApplication.TryINetSync("FrgAppSettings.CmOk");

  OnResult(1);
 }

 @Override
 public void onViewCreated(View v, Bundle savedInstanceState) {
  super.onViewCreated(v, savedInstanceState);
  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
   ShowChild(R.id.IDC_SYSTEM, View.GONE);
  SetOnClick(R.id.BTN_EXPERT, AppSettingsCallback.OPEN_EXPERT_SETTINGS);

 }

 @Override
 public void OnComboBoxItemSelected(int ComboBoxId, int ItemIndex) {
  // The list holds only the languages the device supports: the entry's index counts those.
  String NewLang = null;
  for(String L : AppSettings.SupportedLanguages)
   if(MainUti.IsLanguageSupportedByDevice(L) && ItemIndex-- == 0) { NewLang = L; break; }
  if(!NewLang.equals(AppSettings.AppLanguage.get())) {
   // Here the language goes through SetLanguage rather than AppLanguage.set, and event 8 follows
   // as in the constructor.
   MainUti.ApplicationSettings.SetLanguage(NewLang);
   EvHandler.Send_OnCustomEvent(8, 0,0, false, false);
  }

 }
}
