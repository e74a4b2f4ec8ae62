/*
 * Handles a notification about a user whose cloud credentials were rejected. The message depends
 * on OldPassword, and the user picks an action: 0 enters a new login and password, 1 turns off
 * cloud sync. OK looks up the user by the "UserId" argument, applies the chosen action, removes
 * the notification given by "NotificationId" and closes the screen. If the user is no longer
 * found, OK only removes the notification and closes.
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
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgInvalidPassword extends ACFragment {
    /**
     * Static, so every instance shares the selection and it carries over to the next time this
     * screen opens. DIRadioButtons binds it to the action group.
     */
    public static AtomicInteger Choice = new AtomicInteger();

    public FrgInvalidPassword() {
        super(R.layout.frg_invalid_password);
        AddChildren(new DIRadioButtons(Choice,R.id.IDG_ACTION,R.string.MSG_SEL_ACTION),
            new DIStringInput(R.id.IDC_LOGIN, 0, 0),
            new DIStringInput(R.id.IDC_PASSWORD, 0, 0));
    }

    @Override
    public void CmOk() {
        if (AcquireData()) {
            // A missing UserId defaults to 0.
            UserProfile UP = AngioCodeApplication.Users.FindUserById(GetArguments().getInt("UserId", 0));
            if (UP == null) {
                MainActivity.ActMain.RemoveNotification(GetArguments().getInt("NotificationId", -1));
                super.CmOk();
                return;
            }
            switch (Choice.get()) {
                case 0:     // New password
                    String NewLogin = GetChildText(R.id.IDC_LOGIN).trim();
                    // Only a changed login clears OldPassword and marks registration pending. With
                    // the same login, only the password is replaced.
                    if (MainUti.strcmp(NewLogin,UP.Login.get()) != 0) {
                        UP.Login.set(NewLogin);
                        UP.OldPassword = "";
                        UP.RegistrationPending = 1;
                    }
                    UP.Password.set(GetChildText(R.id.IDC_PASSWORD));
                    // Queues a cloud sync using the new credentials.
                    UP.PushINetSync();
                    break;
                case 1:     // Disable cloud sync
                    UP.CloudSyncEnabled.set(false);
                    UP.SaveToDatabase(false);
                    break;
                // Any other choice changes nothing, but the notification is still removed.
                default:
            }
            MainActivity.ActMain.RemoveNotification(GetArguments().getInt("NotificationId", -1));
            super.CmOk();
        }
    }

    @Override
    public void EvCommand(int CtrlId) {
        // Shows the login fields only for action 0 and moves focus into them. onViewCreated calls
        // this once so the first layout matches the saved choice.
        int Action = GetRadio(R.id.IDG_ACTION);
        ShowChild(R.id.IDG_LOGIN, Action == 0 ? View.VISIBLE : View.GONE);
        if (Action == 0)
            GiveFocus(R.id.IDC_LOGIN);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UserProfile UP = AngioCodeApplication.Users.FindUserById(GetArguments().getInt("UserId", 0));
        String Message;
        // An empty OldPassword selects the "login used" message. Otherwise the "invalid password"
        // message is shown. A user no longer there gets no message; OK then only dismisses.
        if (UP == null)
            Message = "";
        else if (UP.OldPassword.isEmpty())
            Message = MainUti.fsstr(R.string.MSG_LOGIN_USED,UP.Login.get());
        else
            Message = MainUti.fsstr(R.string.MSG_INV_PASS,UP.FullName);
        SetChildText(R.id.IDC_TITLE,"%s", Message);
        // Prefills the current login so it can be edited; an empty field is shown when the user is
        // gone.
        SetChildText(R.id.IDC_LOGIN, "%s", UP != null ? UP.Login.get() : "");
        EvCommand(0);
        SetMainTitle(R.string.MSG_NOTIFICATION);
        SetMainSubtitle(null);
        MainActivity.ActMain.ShowToolbarButtons(3);
    }
}
