package com.zenmevan.angiocode;

/**
 * A fragment that shows the device status with the user list. UserProfile.ReadResults tells the
 * one on the main activity (AngioCodeApplication.MainFragmentGet) that the list has changed.
 */
public interface FrgDeviceStatus {
    void OnUserListChange();
}
