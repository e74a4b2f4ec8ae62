package com.zenmevan.angiocode;

public abstract class INetNotification //Internet notification base class
{
    public static int GlobalId = 0;
    public int UserId;
    public int NotificationId; //Id of the notification to be closed if successful

    public abstract void Action(); //Perform notification on activated.

    public INetNotification(UserProfile iUP) {
        UserId = iUP.Id;
        // Ids come from one static counter shared by all notifications. They start at 0 and are
        // assigned in construction order.
        NotificationId = GlobalId++;
    }
}
