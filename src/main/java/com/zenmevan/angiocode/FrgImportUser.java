/*
 * Imports an existing account as a new local user, using a login and password checked by a
 * background ImportSync. CmOk validates the input, rejects a login already present in
 * AngioCodeApplication.Users and starts the sync. The sync reports back through custom event 5,
 * with the outcome code in RetCode. Code 0 adds ISync.NewUP to Users after the success box is
 * dismissed and opens the user editor. Any other code clears NewUP, shows an error and restores
 * the toolbar so the user can try again.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenmevan.vk.mainuti.DIStringInput;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgImportUser extends ACFragment {
    public ImportSync ISync;
    @SuppressWarnings("unused")
    public FrgImportUser() {
        super(R.layout.frg_import_user, 1);
        AddChildren(new DIStringInput(R.id.IDC_LOGIN, 0, 0), new DIStringInput(R.id.IDC_PASSWORD, 0, 0));
    }

    @Override
    public void CmOk() {
        // Ignores OK while an earlier sync is still running, so two imports never run at once.
        if (AcquireData() && (ISync == null || !ISync.Running)) {
            String Login = GetChildText(R.id.IDC_LOGIN).trim();
            String Password = GetChildText(R.id.IDC_PASSWORD);
            for (UserProfile U: AngioCodeApplication.Users) {
                // Compares exactly against the trimmed login, so a login that differs only in
                // letter case is not treated as a duplicate.
                if (U.Login.get().equals(Login)) {
                    MainUti.ErrBox(R.string.MSG_USER_EXISTS1, Login, U.FullName);
                    return;
                }
            }
            ShowToolbarButtons(2);
            (ISync = new ImportSync(Login,Password)).start();
        }
    }

    @Override
    public void OnCustomEvent(int EventId, int RetCode, int p2) {
        // 5: import finished
        if (EventId != 5)
            return;
        // The default label comes before case 0, but a RetCode of 0 still reaches its own case,
        // because switch matching does not depend on the order of the cases.
        switch (RetCode) {
            case 200:       // login not found
                OnImportError(R.string.MSG_NO_LOGIN);
                break;
            case 202:       // wrong password
                OnImportError(R.string.MSG_INV_PASS1);
                break;
            default:
                OnImportError(R.string.MSG_UNK_ERROR);
                break;
            case 0:
                MessageBoxer Box = new MessageBoxer() {
                    @Override
                    public void OnDismiss() {
                        // The profile is added only after the box is dismissed. This fragment is
                        // then cancelled before the editor fragment is shown.
                        AngioCodeApplication.Users.add(ISync.NewUP);
                        FrgImportUser.this.CmCancel();
                        MainActivity.ActMain.SetFragment(new FrgEditUser(),false,0, null);
                    }
                };
                MainUti.MessageBoxEx(MainUti.TopActivity, 1537,
                        MainUti.Rstring(R.string.MSG_IMPORT), MainUti.fsstr(MainUti.Rstring(R.string.MSG_IMPORT_OK,ISync.Login)), Box);
                break;
        }
    }

    /**
     * Called for every failed RetCode. It drops the partly imported profile, and once the error
     * box is dismissed it brings back the toolbar buttons so OK can be pressed again.
     */
    public final void OnImportError(int MsgId) {
        ISync.NewUP = null;
        MessageBoxer Box = new MessageBoxer() {
            @Override
            public void OnDismiss() {
                FrgImportUser.this.ShowToolbarButtons(3);
            }
        };
        MainUti.MessageBoxEx(MainUti.TopActivity, 65,
                MainUti.Rstring(R.string.MSG_ERROR), MainUti.fsstr(MsgId, ISync.Login),Box);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SetMainTitle(R.string.MSG_IMPORT_USER1);
        SetMainSubtitle(null);
        SetChildText(R.id.BTN_OK,R.string.MSG_IMPORT);
    }
}
