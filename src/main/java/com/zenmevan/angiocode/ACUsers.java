/*
 * Holds the user profiles loaded from the Users table, each with a count of its test results.
 * Profiles are found by id, or by login and password, with linear scans in container order, so the
 * first match wins. GetVarPtr searches the shared integer environment list by name and returns
 * null when no entry matches.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PIntEnvVar;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.sqlitedb.PRecordSet;

// Container of user profiles
public class ACUsers extends PSContainer <UserProfile> {

    public ACUsers (int Kind) {
        super();
    }

    public UserProfile FindUserById (int Id) {
        for (UserProfile U : this) {
            if (U.Id == Id)
                return U;
        }
        return null;
    }

    /**
     * A null Pass matches on the login alone, while a null Login matches nothing.
     */
    public UserProfile FindUserByLoginAndPass (String Login, String Pass) {
        for (UserProfile U : this) {
            if (U.Login.get().equals(Login))
                if (Pass == null || U.Password.get().equals(Pass))
                    return U;
        }
        return null;
    }

    public PIntEnvVar GetVarPtr (String Name) {
        for (PIntEnvVar v : MainUti.IntEnvironment) {
            if (v.Name.equals(Name))
                return v;
        }
        return null;
    }

    public void Load () {
        try {
            // A correlated subquery gives each user's number of Results rows as the NumTests
            // column.
            PRecordSet RS = new PRecordSet(AngioCodeApplication.DBase, "Users", "SELECT Users.*, (SELECT COUNT(*) FROM Results WHERE Users.Id=Results.UserId) AS NumTests FROM Users");
            try {
                for (int i = 0; i < RS.GetCount(); ++i)
                    this.add(new UserProfile(RS.GetRecord(i)));
                Sort();
           }
            finally {
            }
        } catch (Exception e) {
            // On failure the error is logged and Sort is skipped. Profiles added before the
            // failure stay in the container.
            MainUti.LogError(e,"Failed to load users from database");
        }
    }

}
