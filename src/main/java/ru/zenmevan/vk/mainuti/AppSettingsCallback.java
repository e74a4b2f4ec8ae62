/*
 * Offers shared objects that serve both as a timer callback and as a click listener: a timer
 * firing saves AppSettings only when that timer is SaveTimer, and a click shows FrgExpertSettings
 * through MainActivity.ActMain.
 */
package ru.zenmevan.vk.mainuti;

import com.zenmevan.angiocode.FrgExpertSettings;
import com.zenmevan.angiocode.MainActivity;

public final class AppSettingsCallback implements PTimer.TimerCallback, GUI.SimpleOnClickListener {
    public static final AppSettingsCallback OPEN_EXPERT_SETTINGS = new AppSettingsCallback(1);
    public static final AppSettingsCallback SAVE_ON_TIMER = new AppSettingsCallback(0);

    /* The kind only tells the instances apart; both callbacks are served by every instance. */
    public AppSettingsCallback(int kind) {
    }

    @Override
    public void Callback(int id) {
        if (id == AppSettings.SaveTimer.Id) {
            AppSettings.Save();
        }
    }

    @Override
    public final void OnClick() {
        MainActivity.ActMain.SetFragment(new FrgExpertSettings(), false, 0, null);
    }
}
