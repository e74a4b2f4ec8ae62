/*
 * Drives a measurement test that runs in a background service and mirrors its progress on screen.
 * When the view is created it resets the shared result and, on a first launch, posts event 10004,
 * which starts the service. It then calls OnSetTestParam with change bits 0x1F, and later 10005
 * events pass in a bitmask of what changed. OnSetTestParam copies the shared RunTestService.State
 * into TState under that object's lock, then updates the info text, progress gauges, result table,
 * wave and stress graphs and the terminate button. On a change to status 2 it fills, saves and
 * checks the static TResult; statuses 256 and up show an error report.
 */
package com.zenmevan.angiocode;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.devices.protangiocode.ACTestState;
import ru.zenmevan.vk.mainuti.AnimatedText;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.IntList;
import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PIntentService;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.PThread;
import ru.zenmevan.vk.mainuti.PTimer;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.mainuti.TimedTrigger;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;
import ru.zenmevan.vk.vectors.PByteBuffer;

public class FrgTest extends ACFragment implements ValueAnimator.AnimatorUpdateListener
{
/**
 * Local snapshot of the service state. It is refreshed at the start of every OnSetTestParam call,
 * and its previous TestStatus is what detects status transitions.
 */
public final RTSTestState TState = new RTSTestState();

public PGraphArea WaveArea;
public PGraphArea StressArea;
/**
 * Static, so one result object is shared by every instance of this fragment. onViewCreated resets
 * its entries, and the view-results button opens it by its CreationDate.
 */
public static final TestResult TResult = new TestResult("", 0L);
public POneResultTable ResultTable;
public ProgressBar MainGauge;
public ProgressBar LevelGauge;
public ProgressBar QualityGauge;
public AnimatedText InfoText;

/**
 * Animates MainGauge from LastPercent to the newly reported percent. LastPercent holds the end
 * value of the previous animation, so each run starts where the last one stopped.
 */
public final ValueAnimator _Animator = new ValueAnimator();
public int LastPercent;
/**
 * Fires 2000 ms after the sit-quietly warning (flag 0x20) and restores the normal controls. The
 * constructor makes it one-shot, each Restart begins a new countdown, and OnTestEnd kills it.
 */
public final PTimer SitQuetlyTimer = new PTimer(2000, false, new PTimer.TimerCallback() {@Override public void Callback(int p_Ticks) {ShowErrorControls(false);}});

    @Override public void CmCancel()
        {
        DoCancel(true);
        }

//-----------------------------------------
@Override public boolean OnBackPressed()
    {
    // Back works exactly like the cancel command: it stops the service and checks are left
    // pending.
    DoCancel(true);
    return true;
    }

/**
 * Stops the service while holding the same lock that guards the shared state copy. It then signals
 * TerminateEvent and waits for FinishEvent. p_CheckPending is stored before the base CmCancel
 * runs; only the view-results button passes false.
 */
public final void DoCancel(boolean p_CheckPending)
    {
    MainUti.XLog("Stopping RTS...\n");
    synchronized(RunTestService.State) {MainActivity.ActMain.stopService(AngioCodeApplication.ServiceIntent);}
    PIntentService rts = RunTestService.RTS;
    if(rts != null)
        {
        rts.TerminateEvent.Set();
        TimedTrigger TimeoutTrigger = new TimedTrigger(5000);
        // Busy-waits on the calling thread, polling FinishEvent, for at most about 5000 ms. If the
        // service never finishes, cancelling proceeds anyway once the trigger expires.
        while(!rts.FinishEvent.IsSet(10) && !TimeoutTrigger.Test()) {;}
        }
    MainActivity.TestEndChecksPending = p_CheckPending;
    super.CmCancel();
    }

public static final int[] HeartImages = {
    R.drawable.ic_heartcagebottomleft, R.drawable.ic_heartcagebottomright, R.drawable.ic_heartcagetopleft, R.drawable.ic_heartcagetopright};
/**
 * Flips on every results update while a test runs, so the heart alternates between a corner image
 * and the start image.
 */
public boolean HeartInCorner;
public static final Random Rnd = new Random();

/**
 * Change bits are: 0x01 info text, 0x02 percent, 0x04 wave image, 0x08 stress image, 0x10 results,
 * 0x20 sit-quietly warning. For example, 0x1F from onViewCreated refreshes everything except the
 * warning. The heart and button are set on every call, but the end handling runs only when the
 * status differs from before.
 */
public final void OnSetTestParam(int p_ChangeFlags)
    {
    // Read before the copy below overwrites TState, so the comparison near the end can see a
    // transition.
    int PrevTestStatus = TState.LastTestState.TestStatus;
    synchronized(RunTestService.State) {RunTestService.State.Copy(TState);}
    if((p_ChangeFlags & 0x01) != 0)
        {
        SetInfoText(TState.InfoTextColor, TState.InfoTextBlinking, "%s", TState.InfoText);
        }
    if((p_ChangeFlags & 0x02) != 0)
        {
        // For example, going from 40 to 55 animates 40→55 and stores 55 as the start of the next
        // animation.
        _Animator.setIntValues(LastPercent, TState.LastTestState.PercentComplete);
        LastPercent = TState.LastTestState.PercentComplete;
        _Animator.start();
        SetChildText(R.id.IDC_PERCENT, "%d%%", TState.LastTestState.PercentComplete);
        }
    boolean ResultsChanged = (p_ChangeFlags & 0x10) != 0;
    // Results are parsed only when bit 0x10 is set and a result string exists. Otherwise the wave
    // interval stays 0..0.
    boolean HasResults = ResultsChanged && TState.LastTestState.ResultString != null;
    int WaveStartIVal = 0, WaveEndIVal = 0;
    if(HasResults)
        {
        // Each key is read with a sentinel default (-1, and -1000 for AIp75); a missing key skips
        // that entry. For a present key, the entry named by SetValueText reads its own values from
        // the same reader.
        INIStream Reader = new INIStream(TState.LastTestState.ResultString);
        Reader.OutSection("Results");
        int HR = Reader.In("HR", -1);
        int AI = Reader.In("VA", -1);
        int EDP = Reader.In("ED_pc", -1);
        int PD = Reader.In("PD", -1);
        int SI = Reader.In("SI", -1);
        double AIp75 = Reader.In("AIp75", (double)-1000);
        double SpO2 = Reader.In("SpO2", (double)-1);
        double PI = Reader.In("PI", (double)-1);
        double SL = Reader.In("SL", (double)-1);
        String CT = Reader.In("WT", "");

        if(PD != -1) SetValueText("PD", Reader);
        if(HR != -1) SetValueText("HR", Reader);
        if(AI != -1) SetValueText("VA", Reader);
        if(EDP != -1) SetValueText("EDP", Reader);
        if(SI != -1) SetValueText("Stress", Reader);
        if(AIp75 != -1000) SetValueText("AIp75", Reader);
        if(SpO2 != -1) SetValueText("SpO2", Reader);
        if(PI != -1) SetValueText("PI", Reader);
        if(!CT.isEmpty()) SetValueText("CT", Reader);
        ResultTable.CalcTablePars();
        ResultTable.invalidate();
        if(PI != -1)
            {
            // PI is scaled by 100 onto LevelGauge, whose maximum is 700. For example, PI 2.5 gives
            // progress 250 and the text "2.5%".
            LevelGauge.setProgress((int)Math.round(PI * 100));
            SetChildText(R.id.IDC_PI_PERCENT, "%.1f%%", PI);
            }
        if(SL != -1)
            {
            // SL is rounded onto the 0..100 QualityGauge. For example, 87.6 gives progress 88 and
            // the text "88".
            QualityGauge.setProgress((int)Math.round(SL));
            SetChildText(R.id.IDC_LEVEL_PERCENT, "%.0f", SL);
            }
        // These bounds go with the wave image added below, when bit 0x04 is set in the same call.
        WaveStartIVal = Reader.In("T1", 0);
        WaveEndIVal = Reader.In("T2", 0);
        }
    // A Picture of 0 means the heart image is left unchanged.
    int Picture = R.drawable.ic_heartcagestart;
    int CmdButtonIcon = MainUti.IsAppNightTheme() ? R.drawable.ic_exit : R.drawable.ic_menu_exit;
    int CmdButtonText;
    // Status 0 shows exit. Status 2 makes the button open the results. Statuses 1 and 3–5 mean in
    // progress. Anything else, including error codes, shows the broken heart and rebinds the
    // button to a plain cancel.
    switch(TState.LastTestState.TestStatus)
        {
        case 0:
            CmdButtonText = R.string.MSG_EXIT;
            break;
        case 2:
            Picture = R.drawable.ic_heartcagefinish;
            SetOnClick(R.id.BTN_TERMINATE, () -> {
                // Cancels with checks not pending, then opens the result stamped with the start
                // time recorded in OnCustomEvent.
                DoCancel(false);
                MainActivity.ActMain.CmShowTestResult(TResult.CreationDate);
                });
            CmdButtonText = R.string.MSG_VIEW_RESULTS;
            CmdButtonIcon = R.drawable.ic_view;
            break;

        case 1:
        case 3:
        case 4:
        case 5:
            // Test in progress: on each result update the heart alternates between a random corner image and the start image
            if(ResultsChanged)
                {
                // A corner image is picked only when leaving the start image, which gives the
                // sequence corner, start, corner, start, and so on.
                if(!HeartInCorner) Picture = HeartImages[Rnd.nextInt(HeartImages.length)];
                HeartInCorner = !HeartInCorner;
                }
            else Picture = 0;
            CmdButtonIcon = R.drawable.ic_cancel;
            CmdButtonText = R.string.MSG_TERMINATE_TEST;
            break;
        default:
            SetOnClick(R.id.BTN_TERMINATE, () -> {DoCancel(true);});
            Picture = R.drawable.ic_heartcagebroken;
            CmdButtonText = R.string.MSG_EXIT;
            break;
        }
    if(Picture != 0) GUI.SetChildPicture(this, R.id.IDC_HEART, Picture);
    GUI.SetChildPicture(this, R.id.BTN_TERMINATE, CmdButtonIcon);
    SetChildText(R.id.BTN_TERMINATE, CmdButtonText);

    if((p_ChangeFlags & 0x04) != 0)
        {
        final PByteBuffer WaveImage = TState.LastTestState.WaveImage;
        if(WaveImage.Size != 0)
            {
            synchronized(WaveArea)
                {
                // The previous newest image is recoloured to PrevWaveGraphColor, so only the
                // latest wave is drawn in WaveGraphColor. The list is changed while holding
                // WaveArea's lock.
                if(!WaveArea.WaveImages.isEmpty()) WaveArea.WaveImages.Top().Color = WaveArea.PrevWaveGraphColor;
                WaveArea.WaveImages.add(new WaveImage(WaveArea.WaveGraphColor, WaveImage, WaveStartIVal, WaveEndIVal));
                WaveArea.invalidate();
                }
            }
        }
    if((p_ChangeFlags & 0x08) != 0)
        {
        PByteBuffer StressImage = TState.LastTestState.StressImage;
        // An empty stress image is ignored and the graph keeps its previous content.
        if(StressImage.Size != 0) StressArea.SetStressImage(StressImage);
        }
    if((p_ChangeFlags & 0x20) != 0)
        {
        // Shows the message layout in place of the group. The timer switches it back after 2000 ms
        // unless the warning comes again first.
        ShowErrorControls(true);
        SetChildText(R.id.IDC_MESSAGE, R.string.MSG_SIT_QUETLY);
        SitQuetlyTimer.Restart();
        }
    // Everything below runs once per status transition, not on every update.
    if(PrevTestStatus == TState.LastTestState.TestStatus) return;

    // Statuses from 256 up are error codes
    if(TState.LastTestState.TestStatus >= 256)
        {
        // Codes not listed, such as 264, keep 0 and show only the generic text plus the numeric
        // code.
        int MsgRstringCode = 0;
        switch(TState.LastTestState.TestStatus)
            {
            case 256:
            case 257: MsgRstringCode = R.string.MSG_TEST_INTERRUPTED_MSG; break;
            case 258: MsgRstringCode = R.string.MSG_ERR_EXTFLASH_MSG; break;
            case 259: MsgRstringCode = R.string.MSG_ERR_FILE_OPEN_MSG; break;
            case 260: MsgRstringCode = R.string.MSG_ERR_FILE_WRITE_MSG; break;
            case 261: MsgRstringCode = R.string.MSG_ERR_EXTFLASH_FULL_MSG; break;
            case 262: MsgRstringCode = R.string.MSG_ERR_FILE_CLOSE_MSG; break;
            case 263: MsgRstringCode = R.string.MSG_ERR_FILE_DELETE_MSG; break;
            case 269: MsgRstringCode = R.string.MSG_RD_RECORD_MSG; break;
            case 273: MsgRstringCode = R.string.MSG_CALIBR_FAILED_MSG; break;
            case 266: MsgRstringCode = R.string.MSG_FINGER_NONE_MSG; break;
            case 275: MsgRstringCode = R.string.MSG_FINGER_WRONG_POS_MSG; break;
            case 276: MsgRstringCode = R.string.MSG_ERR_WAVE_NUM_MSG; break;
            case 277: MsgRstringCode = R.string.MSG_AGE_18_MSG; break;
            case 278: MsgRstringCode = R.string.MSG_ACCEL_MOTION_MSG; break;
            case 279: MsgRstringCode = R.string.MSG_ACCEL_ANGLE_MSG; break;
            case 512: MsgRstringCode = R.string.MSG_DEV_ERROR_MSG; break;
            }
        // Killing the timer here keeps it from hiding the error controls that are shown next.
        OnTestEnd();
        ShowErrorControls(true);
        SetInfoText(MainUti.GetColor(R.color.CID_MB_ERROR), false, MainUti.Rstring(R.string.MSG_TEST_TERM));
        String Message = MainUti.fsstr(R.string.MSG_TEST_INTERRUPTED1);
        if(MsgRstringCode != 0)
            {
            Message += MainUti.fsstr("\n\n%s.", MainUti.Rstring(MsgRstringCode));
            }
        Message += MainUti.fsstr(R.string.MSG_ERR_CODE, TState.LastTestState.TestStatus);
        SetChildText(R.id.IDC_MESSAGE, "%s", Message);
        SetChildText(R.id.IDC_DETAILS, "%s", MainActivity.LastDeviceErrorString);
        GUI.SetChildPicture(this, R.id.IDC_HEART, R.drawable.ic_heartcagebroken);
        }
    else
        {
        switch(TState.LastTestState.TestStatus)
            {
            case 3:
            case 4:
            case 5:
                SetInfoText(TState.InfoTextColor, TState.InfoTextBlinking, "%s", TState.InfoText);
                break;
            case 2:
                ACTestState TSEntry = TState.LastTestState;
                // With no result string, nothing is saved, but OnTestEnd still runs and event
                // 10006 is still sent.
                if(TSEntry.ResultString != null)
                    {
                    TResult.SetFromResultString(TSEntry.ResultString);
                    TResult.UserComment = TestResult.LastUserComment == null ? "" : TestResult.LastUserComment;
                    MemoryCard Card = MainActivity.GetCard();
                    // Only when no memory card is installed are the wave and stress images copied
                    // into TResult.
                    if(Card == null || !Card.IsInstalled())
                        {
                        PByteBuffer[] TestWaves = TState.WaveImages;
                        TResult.WaveImages = null;
                        int NumRealWaves = 0;
                        // If every wave is empty, TResult.WaveImages stays null rather than
                        // becoming an empty container.
                        for(PByteBuffer Wave: TestWaves) if(!Wave.IsEmpty()) NumRealWaves++;
                        if(NumRealWaves != 0)
                            {
                            TResult.WaveImages = new PSContainer<>(5);
                            for(PByteBuffer Wave: TestWaves)
                                {
                                if(!Wave.IsEmpty())
                                    {
                                    PByteBuffer NWave = new PByteBuffer();
                                    NWave.Size = 0;
                                    NWave.SetData(Wave.Data, Wave.Size);
                                    TResult.WaveImages.add(NWave);
                                    }
                                }
                            }
                        // An existing list is reused and emptied by setting UserSize to 0.
                        if(TResult.StressImage == null) TResult.StressImage = new IntList(20);
                        final PByteBuffer StressImage = TState.LastTestState.StressImage;
                        TResult.StressImage.UserSize = 0;
                        // Reads little-endian 16-bit pairs: bytes 0x34, 0x12 give 0x1234 = 4660.
                        // An odd trailing byte is skipped, so Size 5 yields two values.
                        for(int i = 0; i < StressImage.Size - 1; i += 2) TResult.StressImage.Add((StressImage.Data[i] & 0xFF) | (StressImage.Data[i+1] << 8 & 0xFF00));
                        }
                    if(MainActivity.Device != null && MainActivity.Device.IsDemo)
                        {
                        // nextInt's upper bound is exclusive, so demo pressures fall in 110..140
                        // and 70..90.
                        TResult.SysP = ThreadLocalRandom.current().nextInt(110, 141);
                        TResult.DiaP = ThreadLocalRandom.current().nextInt(70, 91);
                        for(ScanResult ResultEntry: TResult) ResultEntry.SetRandomValue();
                        }
                    ResultTable.CalcTablePars();
                    ResultTable.invalidate();
                    TResult.Save(true);
                    MainActivity.CurUser.PushINetSync();

                    // Created only on the first warning, so the dialog appears only if at least
                    // one entry has an invalid value.
                    IstrContainer HasInvalidValues = null;
                    for(ScanResult ResultEntry: TResult)
                        {
                        String InvalidResultInfo = ResultEntry.GetValueWarning();
                        if(InvalidResultInfo != null)
                            {
                            if(HasInvalidValues == null) HasInvalidValues = new IstrContainer();
                            HasInvalidValues.add(InvalidResultInfo);
                            }
                        }
                    if(HasInvalidValues != null)
                        {
                        final String Title = MainUti.Rstring(R.string.MSG_WARNING);
                        final String Message = HasInvalidValues.Assemble("\n\n");
                        MainUti.MessageBoxEx(MainUti.TopActivity, 257, Title, Message, null);
                        }
                    }
                OnTestEnd();
                EvHandler.Send_OnCustomEvent(10006, TState.LastTestState.TestStatus, 0, false, true);
                break;
            }
        }
    }

/**
 * Shared by the error and finish paths. It stops the warning timer, re-enables navigation, and
 * vibrates for 500 on a separate thread if enabled.
 */
public final void OnTestEnd()
    {
    SitQuetlyTimer.Kill();
    ToolbarApplication.RootActivity.EnableNavigationMenu(true);
    if(MainActivity.VibrateOnFinish.get()) new PThread(new MainUti.VibrateTask(500), true, "Vibrate");
    }

/**
 * With true, the group is hidden and the message layout and heart are shown or hidden to suit.
 * With false, the group returns, and the heart shows only in the night theme.
 */
public final void ShowErrorControls(boolean p_ShowInfo)
    {
    HideChild(R.id.IDC_GROUP, p_ShowInfo);
    HideChild(R.id.LYT_MESSAGE, !p_ShowInfo);
    HideChild(R.id.IDC_HEART, !MainUti.IsAppNightTheme() || p_ShowInfo);
    }

public final void SetInfoText(int Color, boolean Blinking, String Format, Object... Args)
    {
    // Does nothing if the animated text has no target view.
    View Target = (View)InfoText.Target;
    if(Target != null)
        {
        ((TextView)Target).setText(MainUti.fsstr(Format, Args));
        ((TextView)Target).setTextColor(Color);
        // Blinking restarts the stored animation, and non-blinking clears any running one.
        if(Blinking) Target.startAnimation((Animation)InfoText.Anim);
        else Target.clearAnimation();
        }
    }

public final void SetValueText(String Name, INIStream Values)
    {
    // Uses FindResult's return value directly, so Name must match an entry of TResult.
    TResult.FindResult(Name).SetFromINIStream(Values);
    }

public final void SetOptionsMenuCheck()
    {
    // Menu items are matched to TabAccel by index. The item whose index equals SimulationAccel is
    // checked, so mode 0 checks the first item.
    for(int i = 0; i < ACTest.TabAccel.length; i++)
        {
        MenuItem Item = MainActivity.ActMain.OptionsMenu.getItem(i);
        Item.setTitle(MainUti.fsstr(R.string.MSG_ACCEL, ACTest.TabAccel[i]));
        Item.setChecked(i == ACTest.SimulationAccel.get());
        }
    }

    @Override public void OnOptionsMenuInflated()
    {
    SetOptionsMenuCheck();
    }

public FrgTest()
    {
    super(R.layout.frg_testing, 37, new ResponseEntry[0]);
    // The options menu is attached only when a demo device is connected.
    if(MainActivity.DeviceConnected() && MainActivity.Device.IsDemo) OptionsMenuId = R.menu.test_options;
    _Animator.addUpdateListener(this);
    _Animator.setInterpolator(new DecelerateInterpolator());
    SitQuetlyTimer.IsOneShot = true;
    }

/**
 * The value is an Integer because the animator is set with setIntValues.
 */
@Override public void onAnimationUpdate(ValueAnimator animation) {MainGauge.setProgress((int)animation.getAnimatedValue());}

@Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
    super.onViewCreated(view, savedInstanceState);
    // The screen stays on during the test only if the setting is enabled.
    view.setKeepScreenOn(MainActivity.KeepScreenOn.get());
    ResultTable = findViewById(R.id.IDC_RESULT_TABLE);
    ResultTable.TResult = TResult;
    ResultTable.CalcTablePars();
    if(MainActivity.DeviceConnected()) SetMainSubtitle("%s: %s", MainActivity.Device.GetInterfaceName(), MainActivity.Device.GetName());
    // The button starts out as a plain cancel. OnSetTestParam rebinds it for the finished and
    // unknown statuses.
    SetOnClick(R.id.BTN_TERMINATE, () -> {DoCancel(true);});
    ((TextView)FindChild(R.id.IDC_DETAILS)).setMovementMethod(new ScrollingMovementMethod());
    WaveArea = findViewById(R.id.IDC_WAVE_IMAGE);
    WaveArea.SetForWave();
    StressArea = findViewById(R.id.IDC_STRESS_IMAGE);
    StressArea.SetForStress();
    MainGauge = findViewById(R.id.IDC_PROGRESS);
    LevelGauge = findViewById(R.id.IDC_LEVEL);
    QualityGauge = findViewById(R.id.IDC_QUALITY);
    MainGauge.setMax(100);
    // A maximum of 700 matches the PI×100 scale used in OnSetTestParam.
    LevelGauge.setMax(700);
    QualityGauge.setMax(100);
    // Clears the static result left over from any earlier test before new values arrive.
    for(ScanResult RE: TResult) RE.Reset();
    MainGauge.setProgress(0);
    SetChildText(R.id.IDC_PERCENT, "0%%");
    LevelGauge.setProgress(0);
    SetChildText(R.id.IDC_PI_PERCENT, "");
    QualityGauge.setProgress(0);
    SetChildText(R.id.IDC_LEVEL_PERCENT, "");
    MainActivity.ActMain.ShowToolbarButtons(0);
    InfoText = new AnimatedText(findViewById(R.id.IDC_INFO), 500);
    // The argument defaults to true. Only a first launch resets the shared state and posts the
    // start event; otherwise the existing state is shown as it stands.
    boolean LaunchImmediately = GetSIObject().InterfaceObject.GetArgument("FirstLaunch", true);
    if(LaunchImmediately)
        {
        RunTestService.State.Reset();
        EvHandler.Send_OnCustomEvent(10004, 1, 0, false, false);
        }
    if(!MainUti.IsAppNightTheme()) HideChild(R.id.IDC_HEART, true);
    OnSetTestParam(0x1F);
    }

@Override public void OnCustomEvent(int p_Event, int p_Argument1, int p_Argument2)
    {
    switch(p_Event)
        {
        case 10005:
            // Argument 1 carries the change bitmask for OnSetTestParam.
            OnSetTestParam(p_Argument1);
            break;
        case 10004:
            if(p_Argument1 == 1)
                {
                // Stamps the result with the start time and user before starting the service with
                // command 1.
                TResult.CreationDate = MainUti.GetRoundedTimeInMillis();
                TResult.UserId = MainActivity.CurUser.Id;
                AngioCodeApplication.ServiceIntent.putExtra("command", 1);
                AngioCodeApplication.ServiceIntent.putExtra("p1", 0);
                AngioCodeApplication.ServiceIntent.putExtra("p2", 0);
                MainActivity.ActMain.startService(AngioCodeApplication.ServiceIntent);
                }
            break;
        case 10:
            // Menu ids map to simulation modes 1–3, and any other id selects mode 0. The choice is
            // saved in the app settings.
            int NewMode = 0;
            switch(p_Argument1)
                {
                case R.id._101: NewMode = 1; break;
                case R.id._102: NewMode = 2; break;
                case R.id._103: NewMode = 3; break;
                }
            ACTest.SimulationAccel.set(NewMode);
            SetOptionsMenuCheck();
            AppSettings.Save();
            break;
        }
    }
}
