/*
 * When activated, looks up the stored user and, if that user still exists, opens
 * FrgInvalidPassword with the user and notification ids; otherwise it does nothing.
 */
package com.zenmevan.angiocode;

public class INetNotificationPassChanged extends INetNotification {
    public INetNotificationPassChanged(UserProfile iUP) {
        super(iUP);
    }

    public void Action() {
        UserProfile UP = AngioCodeApplication.Users.FindUserById(UserId);
        if (UP == null)
            return;
        FrgInvalidPassword F = new FrgInvalidPassword();
        F.GetArguments().putInt("UserId", UP.Id);
        F.GetArguments().putInt("NotificationId", NotificationId);
        MainActivity.ActMain.SetFragment(F, false, 0, null);
    }
}
