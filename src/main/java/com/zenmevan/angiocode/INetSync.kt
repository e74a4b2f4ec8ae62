/*
 * Runs a background thread that keeps local users and test results in step with a cloud service
 * through INetManager script calls. run() repeats one pass while RestartRequested is set: it
 * purges recycled users and results, builds CloudPatientInfos from the cloud, reconciles user
 * profiles and then test results, and the last two steps read the list the build step filled. The
 * volatile flags are shared with other threads: setting RestartRequested or TerminateRequested
 * makes the next NeedBreak() throw TerminateException, which unwinds the current pass.
 * LocalPatientsChanged and LocalTestsChanged record local database writes and are reported by an
 * event after the thread ends.
 */
package com.zenmevan.angiocode

import android.content.ContentValues

import java.util.Arrays
import java.util.Calendar

import ru.zenmevan.vk.inetmanager.INetManager
import ru.zenmevan.vk.inetmanager.IScriptResponse
import ru.zenmevan.vk.mainuti.EvHandler
import ru.zenmevan.vk.mainuti.MainUti
import ru.zenmevan.vk.mainuti.PSContainer
import ru.zenmevan.vk.sqlitedb.DataBase
import ru.zenmevan.vk.sqlitedb.PRecord
import ru.zenmevan.vk.sqlitedb.PRecordComparator
import ru.zenmevan.vk.sqlitedb.PRecordSet

open class INetSync : Thread() {
    /**
     * Set true when run() starts and false only after the loop has ended and the session state is
     * cleared, just before the completion event.
     */
    @Volatile @JvmField
    var Running = false
    /**
     * Checked by NeedBreak(); when it is set, run() leaves its loop after the pass unwinds instead
     * of starting a new one.
     */
    @Volatile @JvmField
    var TerminateRequested = false
    /**
     * Starts true so run() enters its loop at least once; each pass clears it first, so a pass is
     * repeated only if it is set again while that pass runs.
     */
    @Volatile @JvmField
    var RestartRequested = true
    /**
     * Reset at the start of every pass and set whenever local Results rows are deleted, changed or
     * inserted from cloud data.
     */
    @Volatile
    var LocalTestsChanged = false
    /**
     * Reset at the start of every pass and set when a local user profile is overwritten from the
     * cloud.
     */
    @Volatile
    var LocalPatientsChanged = false

    var DB: DataBase = AngioCodeApplication.DBase
    /**
     * Scripts are addressed under the build config value "ScriptsRoot" followed by "/AsScripts".
     */
    @JvmField
    var NetMan: INetManager = INetManager(MainUti.GetBuildConfigValue("ScriptsRoot", "") + "/AsScripts", true)
    /**
     * Filled by BuildCloudPatients() and read by SyncPatients() and SyncTests(); SyncTests() also
     * empties each entry's TestResults list as it matches and inserts tests.
     */
    var CloudPatientInfos = PSContainer<UserCloudInfo>()

    /**
     * Thrown only by NeedBreak(); run() catches it separately from other exceptions to tell a
     * restart or terminate request from a real failure.
     */
    inner class TerminateException : Exception()

    /**
     * Rebuilds the list from scratch each pass: every user with cloud sync enabled is loaded from
     * the cloud, and only entries whose status is known are kept, with the user's IdInCloud taken
     * from the cloud ID.
     */
    @Throws(Exception::class)
    fun BuildCloudPatients() {
        NetMan.Trace("BuildCloudPatients()\n")
        CloudPatientInfos.clear()

        for (up in AngioCodeApplication.Users) {
            if (!up.CloudSyncEnabled.get())
                continue

            val pci = UserCloudInfo(up)
            pci.LoadFromCloud(NetMan)
            if (pci.Status != UserCloudInfo.STATUS_UNKNOWN) {
                up.IdInCloud = pci.Id
                CloudPatientInfos.add(pci)
                if (MainUti.DiagnosticMode)
                    MainUti.XLog("#%d: Finished %s\n", CloudPatientInfos.lastIndex, pci.GetDescription())
            }
        }

        // Sorted once here, after all entries are added, so the later steps walk the list in that
        // sorted order.
        CloudPatientInfos.Sort()
    }

    /**
     * Asks the cloud to delete each user from RecycledUsers with the stored login and password,
     * and removes the local rows only after the cloud accepts. The catch below also takes the
     * TerminateException from NeedBreak(), so a request seen here only ends this loop and the pass
     * carries on to the next step.
     */
    @Throws(Exception::class)
    fun KillRecycledPatients() {
        NetMan.Trace("KillRecycledPatients()\n")
        val q = "select * from RecycledUsers"

        try {
            val us = PRecordSet(DB, "RecycledUsers", MainUti.fsstr(q))

            for (i in 0 until us.GetCount()) {
                NeedBreak()
                val r = us.GetRecord(i)
                val login = r.FieldGetString("Login")
                val password = r.FieldGetString("Password")

                NetMan.Trace("Deleting recycled user \"%s\" in cloud and RecycledUsers\n", login)

                val cv = ContentValues()
                cv.put("Login", login)
                cv.put("Password", password)

                if (NetMan.CallScript("DeleteUser", cv)) {
                    val errorCode = NetMan.ErrorCode
                    // Only codes 0, 200 and 202 count as success; on any other code both tables
                    // keep the user's rows, so the delete is tried again on a later pass.
                    if (errorCode == 0 || errorCode == 200 || errorCode == 202) {
                        // Single quotes are doubled to escape the login inside the SQL literal;
                        // the user's recycled results are removed before the user row itself.
                        DB.Exec("delete from RecycledResults where Login='%s'", login?.replace("'", "''"))
                        DB.Exec("delete from RecycledUsers where Login='%s'", login?.replace("'", "''"))
                    }
                }
            }
        }
        catch (e: Exception) {
            MainUti.LogError(e, "Failed to delete from Recycled")
        }
    }

    /**
     * Groups RecycledResults rows by login so each user gets one DeleteTest call carrying a
     * comma-separated list of quoted creation dates, then deletes that login's rows locally.
     */
    @Throws(Exception::class)
    fun KillRecycledTests() {
        NetMan.Trace("KillRecycledTests()\n")
        val rtp = PRecordSet.GetRecords(DB, "RecycledResults", "select * from RecycledResults")

        // The list shrinks while it is walked, so the bound is checked on every pass
        var i = -1
        while (rtp.IsValidIndex(++i)) {
            val r = rtp[i]
            val login = r.FieldGetString("Login")

            // The user is looked up by login alone, since no password is passed.
            val otpUser = AngioCodeApplication.Users.FindUserByLoginAndPass(login, null)
            if (otpUser != null) {
                // Rows of users with sync disabled are left in RecycledResults untouched.
                if (!otpUser.CloudSyncEnabled.get())
                    continue // Skip this user

                val times = StringBuilder(MainUti.fsstr("'%s'", MainUti.MillisToDateString(r.FieldGetLong("CreationDate"), false)))

                // Later rows with the same login are folded into times and removed. Example: rows
                // A(t1), B(t2), A(t3) at i=0 give "'d1','d3'" and index 2 is removed; j-- keeps j
                // on the element that shifts into the removed slot.
                var j = i + 1
                while (j < rtp.size) {
                    val rr = rtp[j]
                    if (rr.FieldGetString("Login").equals(login)) {
                        times.append(MainUti.fsstr(",'%s'", MainUti.MillisToDateString(rr.FieldGetLong("CreationDate"), false)))
                        rtp.removeAt(j)
                        j--
                    }
                    j++
                }

                NetMan.Trace("Deleting recycled results for \"%s\" in cloud and RecycledResults: %s\n", login, times)

                val cv = ContentValues()

                val userId = otpUser.IdInCloud
                val pass = otpUser.Password.get()
                val log = otpUser.Login.get()

                // A user with no cloud id (0) gets no script call and their rows are only deleted
                // locally; when the call fails or returns a non-zero ErrorCode, the local rows are
                // kept for a retry.
                if (userId != 0) {
                    cv.put("User_ID", userId)
                    cv.put("Login", log)
                    cv.put("Password", pass)
                    cv.put("RB", 1)
                    cv.put("Type", 0)
                    cv.put("Dates", times.toString())
                    if (!NetMan.CallScript("DeleteTest", cv) || NetMan.ErrorCode != 0) {
                        continue // Next (i loop)
                    }
                }
            }
            else {
                NetMan.Trace("User \"%s\" not found, deleting from RecycledResults only\n", login)
            }

            // Deletes every row for the login, which also covers the rows folded into times above.
            DB.Exec("delete from RecycledResults where Login='%s'", login?.replace("'", "''"))
        }
    }

    /**
     * Cancellation checkpoint: it either throws TerminateException or returns false, never true;
     * it is open so a subclass can change the check.
     */
    @Throws(Exception::class)
    open fun NeedBreak(): Boolean {
        if (RestartRequested || TerminateRequested)
            throw TerminateException()
        return false
    }

    /**
     * For each known cloud entry, first finishes a pending registration, then compares the profile
     * fields and copies the side with the newer LastModified over the other.
     */
    @Throws(Exception::class)
    fun SyncPatients() {
        NetMan.Trace("SyncPatients()\n")

        for (i in CloudPatientInfos.indices) {
            NeedBreak()
            val pci = CloudPatientInfos[i]
            if (pci.Status == UserCloudInfo.STATUS_UNKNOWN)
                continue

            NetMan.Trace("%s: Sync user info?\n", pci.GetFullName())

            val up = pci.GetPatientRP()
            if (up == null) {
                NetMan.Trace("up == null. Deleted? Returning\n")
                continue
            }

            if (up.RegistrationPending != 0) {
                // A user is created rather than updated when there is no old password or the cloud
                // reports the login as not found.
                val isCreate = up.OldPassword.isEmpty() || pci.Status == UserCloudInfo.STATUS_LOGIN_NOT_FOUND
                val cv = pci.BuildUserValues(up, isCreate)

                NetMan.Trace("RegistrationPending, %s user\n", if (isCreate) "adding" else "updating")

                try {
                    NetMan.Trace("Trying to login as-is\n")
                    // Logging in with the current credentials comes first; if that already
                    // succeeds, registration is marked done without calling a script.
                    pci.LoadFromCloud(NetMan)
                    if (pci.Status == UserCloudInfo.STATUS_OK) {
                        up.OnRegistrationOk()
                    }
                    else {
                        // A failed script or a non-zero ErrorCode throws into the catch below,
                        // which sets the status to unknown so SyncTests() skips this entry, and
                        // queues a password-changed notification.
                        if (!NetMan.CallScript(if (isCreate) "CreateUser" else "UpdateUser", cv) || NetMan.ErrorCode != 0)
                            MainUti.__throw("Script failed")
                        if (isCreate) {
                            val resp = IScriptResponse(NetMan)
                            if (resp.IsValid() && resp.GetCount() != 0) {
                                // The new cloud ID is taken from the ID field of the first
                                // response row, and only when the response is valid and not empty.
                                up.IdInCloud = resp.FieldGetInt(0, "ID")
                            }
                        }
                        up.OnRegistrationOk()
                        pci.Status = UserCloudInfo.STATUS_OK
                        // Reloaded so the comparison below uses the values the cloud now holds.
                        pci.LoadFromCloud(NetMan)
                    }
                }
                catch (e: Exception) {
                    MainUti.LogError(e, "Failed to create/update user")
                    pci.Status = UserCloudInfo.STATUS_UNKNOWN
                    MainActivity.ActMain.INetNotifications.add(INetNotificationPassChanged(up))
                    continue
                }
            }

            // Fetched again because the registration step may have changed the user.
            val up2 = pci.GetPatientRP()
            var serverUp2Eq = false
            if (up2 != null) {
                val cloudBirthday = pci.CloudBirthday
                val localBirthday = up2.Birthday

                // Birthdays falling on the same calendar day count as equal
                val cloudDay = Calendar.getInstance(MainUti.UTCTimeZone)
                val localDay = Calendar.getInstance(MainUti.UTCTimeZone)
                cloudDay.timeInMillis = cloudBirthday
                localDay.timeInMillis = localBirthday

                // Calendar fields are read in UTC. Example: a cloud value of 1990-05-01 00:00 UTC
                // and a local value of 1990-05-01 15:30 UTC give dateCmp 0 even though the
                // milliseconds differ.
                var sameDate = cloudDay[Calendar.YEAR] == localDay[Calendar.YEAR] && cloudDay[Calendar.MONTH] == localDay[Calendar.MONTH]

                sameDate = sameDate && cloudDay[Calendar.DAY_OF_MONTH] == localDay[Calendar.DAY_OF_MONTH]

                val dateCmp = if (sameDate) 0 else cloudDay.compareTo(localDay)

                // Every field must match for the profile to be skipped; email and comment are
                // compared ignoring case.
                serverUp2Eq =
                    dateCmp == 0 && pci.LastModified == up2.LastModified &&
                            pci.CloudHeight == up2.Height && pci.CloudWeight == up2.Weight &&
                            pci.CloudGender == up2.Gender.get() && pci.CloudEMail.compareTo(up2.Email.get(), true) == 0 &&
                            pci.CloudComment.compareTo(up2.Comment.get(), true) == 0

            }
            if (up2 == null || serverUp2Eq) {
                NetMan.Trace("Not changed: %s\n", pci.GetFullName())
                continue
            }

            // A missing login or a changed password queues a notification for the user and skips
            // the update.
            when (pci.Status) {
                UserCloudInfo.STATUS_LOGIN_NOT_FOUND -> {
                    NetMan.Trace("Login \"%s\" not found in cloud (user deleted from outside?). User action required.\n", pci.Login)
                    MainActivity.ActMain.INetNotifications.add(INetNotificationLoginDeleted(up))
                    continue
                }
                UserCloudInfo.STATUS_WRONG_PASS -> {
                    NetMan.Trace("Password changed from outside. User action required.\n")
                    MainActivity.ActMain.INetNotifications.add(INetNotificationPassChanged(up))
                    continue
                }
            }

            MainUti.LogD("Updating info for %s\n", pci.GetFullName())
            NetMan.Trace("Server time: %s, local time: %s\n", MainUti.TimeToString(pci.LastModified, MainUti.GetTimeToStringFlags(true)),
                MainUti.TimeToString(up.LastModified, MainUti.GetTimeToStringFlags(true)))

            // The cloud wins only when its LastModified is strictly newer; equal times push local
            // data up. Example: cloud 1000 and local 1500 give -500, so UpdateUser is called, and
            // its result is not checked.
            if (pci.LastModified - up.LastModified <= 0L) {
                NetMan.Trace("Updating in cloud: %s\n", pci.GetFullName())
                val values = pci.BuildUserValues(up, false)
                NetMan.CallScript("UpdateUser", values)

            } else {
                NetMan.Trace("Updating on local from cloud: %s\n", pci.GetFullName())

                up.Height = pci.CloudHeight
                up.Weight = pci.CloudWeight
                up.Gender.set(pci.CloudGender)
                up.Birthday = pci.CloudBirthday
                up.LastModified = pci.LastModified

                up.Email.set(pci.CloudEMail)
                up.Comment.set(pci.CloudComment)
                up.SaveToDatabase(false)

                // Reported by the event that run() sends at the end.
                LocalPatientsChanged = true
            }
        }
    }

    /**
     * For each entry with an OK status, applies the server's recycle bin locally, then matches
     * local results of scan type st to cloud tests by CreationDate: it uploads local-only tests,
     * reconciles comments and finally inserts cloud-only tests locally.
     */
    @Throws(Exception::class)
    fun SyncTests() {
        // The same value is both the ScanType filter for local rows and the Type sent to the
        // scripts.
        val st: Int = 0
        NetMan.Trace("SyncTests()\n")

        for (i in CloudPatientInfos.indices) {
            NeedBreak()

            val pci = CloudPatientInfos[i]
            // Entries whose registration failed in SyncPatients() were set to unknown, so they are
            // skipped here.
            if (pci.Status != UserCloudInfo.STATUS_OK)
                continue

            NetMan.Trace("%s: Sync tests?\n", pci.GetFullName())
            val up = pci.GetPatientRP()
            if (up == null)
                continue

            val db = AngioCodeApplication.DBase

            if (pci.RecycledResults.isNotEmpty()) {
                // Values that do not parse as Long are dropped. Example: [" 100", "x", "200"]
                // gives "100,200".
                val times = pci.RecycledResults.mapNotNull { it.toString().trim().toLongOrNull() }.joinToString(",")
                NetMan.Trace("%d tests in recycle bin on server for \"%s\", trying to delete them locally\n", pci.RecycledResults.size, pci.Login)
                var ok = true
                // Both deletes share one transaction; on an exception it is rolled back, the error
                // is swallowed and LocalTestsChanged stays unchanged.
                db.Exec("begin")
                try {
                    db.Exec("delete from RecycledResults where Login='%s' and CreationDate in (%s)",
                        pci.Login?.replace("'", "''"), times)
                    db.Exec("delete from Results where UserId=%d and CreationDate in (%s)", up.Id, times)
                } catch (e: Exception) {
                    db.Exec("rollback")
                    ok = false
                }
                if (ok) {
                    LocalTestsChanged = true
                    db.Exec("commit")
                }
                NeedBreak()
            }

            val trs = PRecordSet.GetRecords(db, "Results", MainUti.fsstr("select * from Results where ScanType=%s and UserId=%d", st, up.Id))
            if (trs != null) {
                // The list is sorted by CreationDate by copying it to an array, sorting that and
                // refilling the list, all while holding the lock on the PRecordSet class.
                synchronized(PRecordSet::class.java) {
                    val arr = arrayOfNulls<PRecord>(trs.size)
                    trs.toArray(arr)
                    Arrays.sort(arr, PRecordComparator("CreationDate"))
                    trs.clear()
                    trs.addAll(Arrays.asList(*arr))
                }

                for (trI in trs.indices) {
                    NeedBreak()

                    val rec = trs[trI]
                    var tr: TestCloudInfo? = null
                    val t = rec.FieldGetLong("CreationDate")
                    // Linear search for the cloud test with the same CreationDate; the first match
                    // wins.
                    for (tciI in pci.TestResults.indices) {
                        val testCloudInfo = pci.TestResults[tciI]
                        if (testCloudInfo.CreationDate == t) {
                            // found
                            tr = testCloudInfo
                            break
                        }
                    }

                    // With no matching cloud test, the local test is uploaded; a failure is only
                    // traced, and the test will again be missing in the cloud on the next pass.
                    if (tr == null) {
                        val t2s = pci.GetTimeString(rec.FieldGetLong("CreationDate"))
                        NetMan.Trace("Adding %s test to cloud for \"%s\"...\n", t2s, pci.Login)

                        val cv = ContentValues()
                        cv.put("User_ID", pci.GetPatientRP()!!.IdInCloud)
                        cv.put("Login", pci.Login)
                        cv.put("Password", pci.Password)
                        cv.put("Date", t2s)
                        cv.put("Type", st)
                        cv.put("LastModified", pci.GetTimeString(rec.FieldGetLong("LastModified")))

                        cv.put("DUR", rec.FieldGetInt("Duration"))
                        cv.put("HR", rec.FieldGetFloat("HR"))
                        cv.put("AIP75", rec.FieldGetFloat("AIp75"))
                        cv.put("SPO2", rec.FieldGetFloat("SpO2"))
                        cv.put("PI", rec.FieldGetFloat("PI"))
                        cv.put("VA", rec.FieldGetInt("VA"))
                        cv.put("CTA", rec.FieldGetInt("CurveTypeA"))
                        cv.put("CTB", rec.FieldGetInt("CurveTypeB"))
                        cv.put("CTC", rec.FieldGetInt("CurveTypeC"))
                        cv.put("BI", rec.FieldGetInt("Stress"))
                        cv.put("PD", rec.FieldGetInt("PD"))
                        cv.put("EDP", rec.FieldGetInt("EDP"))
                        cv.put("PSYS", rec.FieldGetInt("SysP"))
                        cv.put("PDIA", rec.FieldGetInt("DiaP"))
                        cv.put("UCM", rec.FieldGetString("UserComment").replace('\n', '\u007f'))
                        cv.put("SCM", rec.FieldGetString("SystemComment").replace('\n', '\u007f'))

                        if (NetMan.CallScript("AddTest", cv)) {
                            NetMan.Trace("Ok\n")
                        } else {
                            NetMan.Trace("Failed: %s\n", NetMan.ErrorString)
                        }

                    } else {
                        val ucm = rec.FieldGetString("UserComment")
                        // Only the user comment is reconciled for a matched test. When the
                        // comments differ, the newer LastModified wins; with equal timestamps
                        // neither side changes.
                        val cmp = MainUti.strcmp(tr.UserComment, ucm) != 0
                        if (cmp) {
                            val timeDiff = tr.LastModified - rec.FieldGetLong("LastModified")
                            if (timeDiff != 0L) {
                                var cmt: String
                                // A negative difference means the local row is newer. Example:
                                // cloud 2000 and local 3000 give -1000, so the comment is sent to
                                // the cloud.
                                if (timeDiff < 0) { // Our record changed
                                    cmt = pci.GetTimeString(rec.FieldGetLong("CreationDate"))
                                    tr.UserComment = ucm;
                                    NetMan.Trace("Updating %s test comment in cloud for \"%s\"\n", cmt, pci.Login)
                                    val cv = ContentValues()
                                    cv.put("User_ID", pci.Id)
                                    cv.put("Login", pci.Login)
                                    cv.put("Password", pci.Password)
                                    cv.put("Date", cmt)
                                    cv.put("LastModified", pci.GetTimeString(rec.FieldGetLong("LastModified")))
                                    cv.put("Type", st)
                                    cv.put("UCM", rec.FieldGetString("UserComment"))

                                    if (NetMan.CallScript("UpdateTest", cv)) {
                                        NetMan.Trace("\nOk")
                                    } else {
                                        NetMan.Trace("\nFailed: %s", NetMan.ErrorString)
                                    }

                                } else { // Server changed
                                    NetMan.Trace("Updating local test %s comment from cloud for \"%s\"", pci.GetTimeString(tr.CreationDate), pci.Login)
                                    // lm is read before the field is overwritten, so Bind receives
                                    // the row's previous LastModified, not the cloud value.
                                    val lm = rec.FieldGetLong("LastModified")
                                    rec.FieldSetString("UserComment", tr.UserComment)
                                    rec.FieldSetLong("LastModified", tr.LastModified)

                                    rec.Bind(false, "LastModified=%d", lm)

                                    LocalTestsChanged = true
                                }
                            }
                        }
                        // Removing the matched entry leaves TestResults holding only the tests
                        // that exist in the cloud alone.
                        pci.TestResults.removeAt(pci.TestResults.indexOf(tr))
                    }
                }

                if (pci.TestResults.isNotEmpty()) {
                    db.Exec("begin")
                    // A step that throws (restart, terminate) rolls the inserts back, so no
                    // transaction stays open for the next pass's begin.
                    try {
                        // The loop re-checks the index against the live list on every step rather
                        // than iterating a fixed range.
                        var tci = 0
                        while (pci.TestResults.IsValidIndex(tci)) {
                            NeedBreak()
                            val tr = pci.TestResults[tci]
                            val ds = pci.GetTimeString(tr.CreationDate)
                            NetMan.Trace("Adding test %s from cloud for \"%s\"\n", ds, pci.Login)

                            // A fresh record set is created for each test, and Bind(false, null)
                            // writes the new row.
                            val rs = PRecordSet(AngioCodeApplication.DBase, "Results")
                            val rec = rs.AddNewRecord()

                            rec.FieldSetLong("CreationDate", tr.CreationDate)
                            rec.FieldSetLong("LastModified", tr.LastModified)
                            rec.FieldSetInt("UserId", up.Id)
                            rec.FieldSetInt("ScanType", st)

                            rec.FieldSetInt("Duration", tr.Duration)
                            rec.FieldSetDouble("HR", tr.HR.toDouble())
                            rec.FieldSetDouble("AIp75", tr.AIp75.toDouble())
                            rec.FieldSetDouble("SpO2", tr.SpO2.toDouble())
                            rec.FieldSetDouble("PI", tr.PI.toDouble())
                            rec.FieldSetDouble("SL", tr.SL.toDouble())
                            rec.FieldSetInt("VA", tr.VA)
                            rec.FieldSetInt("CurveTypeA", tr.CurveTypeA)
                            rec.FieldSetInt("CurveTypeB", tr.CurveTypeB)
                            rec.FieldSetInt("CurveTypeC", tr.CurveTypeC)
                            rec.FieldSetInt("Stress", tr.BI)
                            rec.FieldSetInt("PD", tr.PD)
                            rec.FieldSetInt("EDP", tr.EDP)
                            rec.FieldSetInt("SysP", tr.SystolicPressure)
                            rec.FieldSetInt("DiaP", tr.DiastolicPressure)
                            rec.FieldSetString("UserComment", tr.UserComment)
                            rec.FieldSetString("SystemComment", tr.SystemComment)

                            rec.Bind(false, null)

                            LocalTestsChanged = true
                            tci++
                        }
                    } catch (e: Exception) {
                        db.Exec("rollback")
                        throw e
                    }

                    // Cleared before the commit, so a later pass cannot insert the same cloud
                    // tests again.
                    pci.TestResults.clear()
                    db.Exec("commit")
                }
            }
        }
    }

    /**
     * Runs passes until one finishes without a restart request, a terminate is requested or any
     * other exception ends the loop, then clears the session and sends the events.
     */
    override fun run() {
        Running = true;
        // A restart thrown by NeedBreak() lands in the first catch with RestartRequested still
        // true, so the loop starts a fresh pass; other exceptions are logged and end the loop
        // without retrying.
        while (RestartRequested) {
            LocalPatientsChanged = false
            LocalTestsChanged    = false
            RestartRequested     = false
            // Notifications from the previous pass are cleared while holding the lock on that
            // list.
            synchronized(MainActivity.ActMain.INetNotifications) { MainActivity.ActMain.INetNotifications.clear() }

            try {
                KillRecycledPatients()
                KillRecycledTests()
                BuildCloudPatients()
                SyncPatients()
                SyncTests()
            } catch (e: TerminateException) {
                NetMan.Trace("%s requested\n", if (TerminateRequested) "Terminate" else "Restart")
                if (TerminateRequested)
                    break
            } catch (e: Exception) {
                MainUti.LogError(e, "Cloud sync failed")
                break
            }
        }

        // Session id, seed, last response and pooled connections are all dropped, so the next sync
        // has to open a new session.
        NetMan.SessionId = null
        NetMan.Seed = 0L
        NetMan.LastResponse = null
        NetMan.connectionPool.evictAll()
        NetMan.Trace("Disconnecting\n")
        Running = false
        // This event is sent every time the thread ends; the second event is sent only when local
        // data changed, with one argument per flag set to 1 or 0.
        EvHandler.Send_OnCustomEvent(1, 1, 0, false, false)
        NetMan.Trace("Cloud sync complete\n")
        if (LocalPatientsChanged || LocalTestsChanged) {
            EvHandler.Send_OnCustomEvent(3, if (LocalPatientsChanged) 1 else 0, if (LocalTestsChanged) 1 else 0, false, false)
        }
    }
}
