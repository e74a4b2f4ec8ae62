/*
 * When activated, looks up the stored user and, if that user still exists, opens FrgLoginDeleted
 * with the user and notification ids; otherwise it does nothing.
 */
package com.zenmevan.angiocode;

public class INetNotificationLoginDeleted extends INetNotification {
    public INetNotificationLoginDeleted(UserProfile iUP) {
        super(iUP);
    }

    public void Action() {
        UserProfile UP = AngioCodeApplication.Users.FindUserById(UserId);
        if (UP == null)
            return;
        FrgLoginDeleted F = new FrgLoginDeleted();
        F.GetArguments().putInt("UserId", UP.Id);
        F.GetArguments().putInt("NotificationId", NotificationId);
        MainActivity.ActMain.SetFragment(F, false, 0, null);
    }
}
