/*
 * One class serves as both the date picker's limiter and the timer callback, with shared instances
 * for each role. The constructor ignores Kind, so the two instances act the same. Callback starts
 * an internet sync only for the sync timer's id and only when no sync is already running.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.PDatePicker;
import ru.zenmevan.vk.mainuti.PTimer;

public final class MainActivityINetSyncCallback implements PDatePicker.Limiter, PTimer.TimerCallback {
    public static final MainActivityINetSyncCallback DATE_LIMITER = new MainActivityINetSyncCallback(0);
    public static final MainActivityINetSyncCallback SYNC_TIMER = new MainActivityINetSyncCallback(1);

    /**
     * Kind is not stored, so nothing in this class tells the two instances apart.
     */
    public MainActivityINetSyncCallback(int Kind) {
    }

    @Override
    public final void Callback(int id) {
        // periodic internet sync, started only if none is running
        if (id == MainActivity.INetSyncTimer.Id) {
            if (!AngioCodeApplication.INetSyncing()) {
                AngioCodeApplication.CTApplication.TryINetSync("MainActivity.OnTimer");
            }
        }
    }
}
