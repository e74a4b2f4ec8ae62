package com.zenmevan.angiocode;

import android.database.sqlite.SQLiteCursor;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.sqlitedb.DataBase;
import ru.zenmevan.vk.sqlitedb.PRecordSet;

public class ACDataBase extends DataBase {

    public ACDataBase () {
        if (!IsValid())
            return;
        // ====================== Create new DB ================================
        boolean dbexists = GetQueryResult("select Count(*) from sqlite_master where type='table' and name in('Users','Results')") == 2;
        if (!dbexists) {
            // Init DB
            byte[] dbinitb = MainUti.getAssetFileAsBytes("DatabaseInit.sql", -1);
            String dbinit = "", qry;
            try {
                if (dbinitb != null)
                    dbinit = new String(dbinitb);
            }
            catch (Exception e) {}
            String[] ss = dbinit.split("\u000C");
            IgnoreErrors = true;
            for (String s : ss) {
                qry = s.trim();
                Exec(qry);
            }
            IgnoreErrors = false;
        }
        // Upgrade DB
        SQLiteCursor rs = new PRecordSet(this, "Results", "select * from Results where 0").Curs;
        boolean ok = rs != null && rs.getColumnIndex("EDP") != -1;
        if (!ok)
            Exec("alter table Results add EDP INT");
        // Enable foreign keys
        Exec("PRAGMA foreign_keys=ON");
    }

}
