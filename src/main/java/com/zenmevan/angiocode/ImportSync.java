/*
 * Imports one user by calling the cloud script GetUserInfo with a login and password, and builds
 * an unsaved UserProfile from the reply. run shows the sync animation through the main handler,
 * sets Running, and turns an invalid or empty reply, a zero ID or a parsing exception into error
 * code 10000. It then sends custom event 5 carrying the code, clears Running and stops the
 * animation.
 */
package com.zenmevan.angiocode;

import android.content.ContentValues;

import ru.zenmevan.vk.inetmanager.IScriptResponse;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.MainUti;

/**
 * Import single user synchronizer
 */
public class ImportSync extends INetSync {
    public String Login;
    public final String Password;
    /**
     * Set only on success, and left null otherwise.
     */
    public UserProfile NewUP;

    public ImportSync(String ilogin, String ipass) {
        Login = ilogin;
        Password = ipass;
    }

    @Override
    public void run() {
        BaseApplication.BaseHandler.post(() -> MainActivity.ActMain.SyncAnimation.Start());
        Running = true;
        NetMan.Trace("Importing user\n");
        int ec = 0;
        {
            ContentValues CVA = new ContentValues();
            CVA.put("Login", Login);
            CVA.put("Password", Password);
            NetMan.CallScript("GetUserInfo", CVA);
            ec = NetMan.ErrorCode;
            if (ec == 0) //If connected get Login to the cloud
            {
                try {
                    IScriptResponse RS = new IScriptResponse(NetMan);
                    if (RS.IsValid() && RS.GetCount() != 0) {
                        int UserServerId = RS.FieldGetInt(0, "ID");
                        if (UserServerId != 0) {
                            NewUP = new UserProfile(RS, Login, Password);
                            NewUP.Id = -1; //Temporary
                        } else
                            ec = 10000;
                    } else
                        ec = 10000;
                } catch (Exception e) {
                    MainUti.LogError(e, "Failed to get user info from cloud");
                    ec = 10000;
                }
            }
        }
        // Receivers get 0 on success, NetMan's own code when the call failed, or 10000 when the
        // reply held no usable user.
        EvHandler.Send_OnCustomEvent(5, ec, 0, false, false);
        Running = false;
        //Animation
        BaseApplication.BaseHandler.post(() -> MainActivity.ActMain.SyncAnimation.Stop(true));
    }
}
