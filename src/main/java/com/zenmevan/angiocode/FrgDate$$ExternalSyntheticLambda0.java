package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.PDatePicker;
import ru.zenmevan.vk.mainuti.PTimer;

public final class FrgDate$$ExternalSyntheticLambda0 implements PDatePicker.Limiter, PTimer.TimerCallback {
    public static final FrgDate$$ExternalSyntheticLambda0 INSTANCE = new FrgDate$$ExternalSyntheticLambda0(0);
    public static final FrgDate$$ExternalSyntheticLambda0 INSTANCE1 = new FrgDate$$ExternalSyntheticLambda0(1);

    public FrgDate$$ExternalSyntheticLambda0(int Kind) {
    }

    /**
     * Only the internet sync timer's id is handled; other timer ids are ignored.
     */
    @Override
    public final void Callback(int i) {
        // periodic internet sync, started only if none is running
        if (i == MainActivity.INetSyncTimer.Id) {
            // No new sync starts while one is still running, so timer ticks never stack syncs.
            if (!AngioCodeApplication.INetSyncing()) {
                AngioCodeApplication.CTApplication.TryINetSync("MainActivity.OnTimer");
            }
        }
    }
}
