/*
 * Handles a notification that a user's cloud login was deleted. The user picks an action: 0
 * deletes the local user, 1 enters a new login and password, 2 turns off cloud sync. OK looks up
 * the user by the "UserId" argument. Each action that completes ends in NotificationHandled, which
 * removes the notification and runs the base OK. Deletion keeps the screen open when
 * MainActivity.IsDeletionAllowed is off, or when the user declines the confirmation, or when
 * UP.Delete fails.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.mainuti.DIStringInput;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgLoginDeleted extends ACFragment {
    /**
     * Static, so all instances share the selection and it persists between openings;
     * DIRadioButtons binds it to the action group.
     */
    public static final AtomicInteger Choice = new AtomicInteger();

    public FrgLoginDeleted() {
        super(R.layout.frg_login_deleted);
        AddChildren(new DIRadioButtons(Choice,R.id.IDG_ACTION,R.string.MSG_SEL_ACTION),
                new DIStringInput(R.id.IDC_LOGIN, 0, 0),
                new DIStringInput(R.id.IDC_PASSWORD, 0, 0));
    }

    @Override
    public void CmOk() {
        if (!AcquireData())
            return;
        final UserProfile UP = AngioCodeApplication.Users.FindUserById(GetArguments().getInt("UserId", 0));
        if (UP == null) {
            NotificationHandled();
            return;
        }
        switch (Choice.get()) {
            case 0:     // Delete user
                // When deletion is forbidden, only a toast is shown; the notification stays and
                // the screen stays open.
                if (!MainActivity.IsDeletionAllowed.get())
                    MainUti.MessageToast(MainUti.Rstring(R.string.msgDeletionForbidden),
                            MainUti.Rstring(R.string.chkAllowDeletion));
                else {
                    String Title = MainUti.Rstring(R.string.MSG_CONFIRM);
                    // With no test results the no-tests wording is chosen, and the count 0 is
                    // still passed. With five results, the other wording receives 5.
                    String Message = MainUti.Rstring(
                            UP.TestResults.isEmpty() ? R.string.msgDeleteUserNoTestsConfirmation : R.string.msgDeleteUserConfirmation,
                            UP.TestResults.size());
                    MessageBoxer MBox = new MessageBoxer() {
                        @Override
                        public void OnPositiveResult() {
                            // Runs only after the user confirms. A failed delete shows an error
                            // and leaves the notification in place.
                            if (!UP.Delete())
                                MainUti.ErrBox(R.string.MSG_DEL_FAILED);
                            else
                                NotificationHandled();
                        }
                    };
                    MainUti.MessageBoxEx(MainUti.TopActivity,144,Title,Message,MBox);
                }
                break;
            case 1:     // New password
                // Always replaces the login, clears OldPassword and marks registration pending,
                // even if the login is unchanged.
                UP.Login.set(GetChildText(R.id.IDC_LOGIN).trim());
                UP.Password.set(GetChildText(R.id.IDC_PASSWORD));
                UP.OldPassword = "";
                UP.RegistrationPending = 1;
                UP.PushINetSync();
                NotificationHandled();
                break;
            case 2:     // Disable cloud sync
                UP.CloudSyncEnabled.set(false);
                UP.SaveToDatabase(false);
                NotificationHandled();
                break;
            // Unknown choices just dismiss the notification.
            default:
                NotificationHandled();
        }
    }

    /**
     * A missing NotificationId defaults to -1.
     */
    public final void NotificationHandled() {
        MainActivity.ActMain.RemoveNotification(GetArguments().getInt("NotificationId", -1));
        super.CmOk();
    }

    @Override
    public void EvCommand(int CtrlId) {
        int Action = GetRadio(R.id.IDG_ACTION);
        // Here the login fields belong to action 1 (new password), matching the case numbers in
        // CmOk.
        ShowChild(R.id.IDG_LOGIN, Action == 1 ? View.VISIBLE : View.GONE);
        if (Action == 1)
            GiveFocus(R.id.IDC_LOGIN);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UserProfile UP = AngioCodeApplication.Users.FindUserById(GetArguments().getInt("UserId", 0));
        // A user no longer there is named empty; OK then only dismisses.
        SetChildText(R.id.IDC_TITLE,R.string.MSG_USER_DELETED,UP != null ? UP.FullName : "");
        EvCommand(0);
        SetMainTitle(R.string.MSG_NOTIFICATION);
        SetMainSubtitle(null);
        MainActivity.ActMain.ShowToolbarButtons(3);
    }
}
