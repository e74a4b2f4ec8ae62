package ru.zenmevan.vk.mainuti;

import com.zenmevan.angiocode.FrgExpertSettings;
import com.zenmevan.angiocode.MainActivity;

/**
 * One class serving both as the save-timer callback and as the click handler that opens expert
 * settings.
 */
public final class AppSettings$$ExternalSyntheticLambda0 implements PTimer.TimerCallback, GUI.SimpleOnClickListener {
    public static final AppSettings$$ExternalSyntheticLambda0 OPEN_EXPERT_SETTINGS = new AppSettings$$ExternalSyntheticLambda0(1);
    public static final AppSettings$$ExternalSyntheticLambda0 INSTANCE = new AppSettings$$ExternalSyntheticLambda0(0);

    /* The kind only tells the instances apart; both callbacks are served by every instance. */
    public AppSettings$$ExternalSyntheticLambda0(int kind) {
    }

    @Override
    public void Callback(int id) {
        // Other timer ids are ignored, so only the save timer triggers Save.
        if (id == AppSettings.SaveTimer.Id) {
            AppSettings.Save();
        }
    }

    @Override
    public final void OnClick() {
        MainActivity.ActMain.SetFragment(new FrgExpertSettings(), false, 0, null);
    }
}
