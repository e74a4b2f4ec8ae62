package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.zenmevan.vk.mainuti.MainUti;

/**
 * Job 13: two phones share users and tests through the web-server stand-in. Phone A (the first
 * method) registers three users with sync on and uploads tests; phone B (the second, an empty
 * install) imports them, edits and deletes; phone A started again (the third, on A's data) takes
 * B's changes and raises the notices for a password changed and a login deleted elsewhere.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSyncTest extends AppTest {

	static final String RESULTS1 = "[Results]\nHR=72\nSpO2=97.5\nPI=3.2\nVA=41\nAIp75=12.5\nWT=A:20,B:30,C:50\nED_pc=31\nSI=140\nSL=2.5\nPD=12\n";
	static final String RESULTS2 = "[Results]\nHR=64\nSpO2=98.1\nPI=4.7\nVA=38\nAIp75=-3.4\nWT=C\nED_pc=28\nSI=95\nSL=1.5\nPD=9\n";

	/** Phone A's data folder, and its two tests (creation times, rows as A saved them). */
	static File PhoneA;
	static long T1, T2;
	static Map<String, Object> Row1, Row2;

	@Test
	public void A1_FirstPhoneRegistersUsersAndUploadsTests() throws Exception {
		MainActivity act = CloudHost.Install(null);
		CloudHost.FirstRun(act, "Ames", "ann", "pw-ann");

		// Two tests of the current user, saved as a finished test is.
		long now = MainUti.GetRoundedTimeInMillis();
		T1 = now - 2 * 86400000L;
		T2 = now - 86400000L;
		SaveTest(T1, RESULTS1, "after a walk");
		SaveTest(T2, RESULTS2, "");
		Row1 = Row(T1);
		Row2 = Row(T2);
		assertEquals(72L, Row1.get("HR"));

		Steps.Drawer(act, R.id.IDC_USERS);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgUsers, 5000));
		AddUser(act, "Cole", "cy", "pw-cy");
		AddUser(act, "Dale", "dee", "pw-dee");
		CloudHost.Menu(act, R.id.IDC_SYNC);
		CloudHost.SyncIdle();

		// Each account was created on the server, which gave it its own id.
		UserProfile ann = User("ann"), cy = User("cy"), dee = User("dee");
		for (UserProfile u : new UserProfile[] {ann, cy, dee}) {
			assertNotEquals(u.FullName, 0, u.IdInCloud);
			assertEquals(u.FullName, 0, u.RegistrationPending);
		}
		assertNotEquals(ann.IdInCloud, cy.IdInCloud);
		PhoneA = MainUti.LogFilesRoot;
	}

	@Test
	public void A2_SecondPhoneImportsUsersWithTests() throws Exception {
		assertNotNull("runs after A1", PhoneA);
		MainActivity act = CloudHost.Install(null);
		CloudHost.FirstRun(act, "Brown", null, null);
		Steps.Drawer(act, R.id.IDC_USERS);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgUsers, 5000));

		// A login the server does not know.
		CloudHost.Menu(act, R.id.IDC_IMPORT_USER);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgImportUser, 5000));
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_LOGIN, "nobody");
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_PASSWORD, "x");
		CloudHost.Ok(act);
		AlertDialog box = Steps.Box();
		assertEquals(MainUti.fsstr(R.string.MSG_NO_LOGIN, "nobody"), Steps.BoxText(box));
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		act.CurFragment.getView().findViewById(R.id.BTN_CANCEL).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgUsers, 5000));

		// The user arrives with the profile and, after its first pass, with both tests; the
		// weight changed here goes up to the server.
		Import(act, "ann", "pw-ann", "Ames", 64.5, null);
		UserProfile ann = User("ann");
		assertEquals(170, ann.Height);
		assertEquals("ann@example.org", ann.Email.get());
		assertEquals("1980-03-14", MainUti.MillisToDateString(ann.Birthday, true));
		assertEquals(ann, MainActivity.CurUser);
		assertEquals(2, ann.TestResults.size());
		Map<String, Object> got1 = Row(T1), got2 = Row(T2);
		got1.remove("UserId");
		got2.remove("UserId");
		Row1.remove("UserId");
		Row2.remove("UserId");
		assertEquals(Row1, got1);
		assertEquals(Row2, got2);

		// The comment of the first test is edited, the second test deleted.
		act.onBackPressed();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 5000));
		act.OnItemClick(act.ResultListAdapter, null, Index(ann, T1), 0, 0);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgResults, 5000));
		CloudHost.Menu(act, R.id.IDC_EDIT_COMMENT);
		box = Steps.Box();
		((TextView)box.findViewById(R.id.IDC_NAME)).setText("felt dizzy");
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		act.onBackPressed();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment == null, 5000));
		act.OnLongItemClick(act.ResultListAdapter, act.ResultList, Index(ann, T2), 0, 0);
		CloudHost.Menu(act, R.id.IDC_DEL_SELECTED);
		Steps.Box().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.PumpUntil(() -> ann.TestResults.size() == 1, 5000));

		// Cole's password is changed here; Dale is imported and deleted.
		Steps.Drawer(act, R.id.IDC_USERS);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgUsers, 5000));
		Import(act, "cy", "pw-cy", "Cole", 0, "pw-cy-new");
		Import(act, "dee", "pw-dee", "Dale", 0, null);
		FrgUsers users = (FrgUsers)act.CurFragment;
		ListView list = users.lvUserProfilesList;
		int pos = AngioCodeApplication.Users.indexOf(User("dee"));
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		users.OnMenuItemSelected(R.id.IDC_DEL_USER);
		Steps.Box().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.PumpUntil(() -> User("dee") == null, 5000));

		CloudHost.Menu(act, R.id.IDC_SYNC);
		CloudHost.SyncIdle();
		assertEquals(0, AngioCodeApplication.DBase.GetQueryResult("select Count(*) from RecycledUsers"));
		assertEquals(0, AngioCodeApplication.DBase.GetQueryResult("select Count(*) from RecycledResults"));
	}

	@Test
	public void A3_FirstPhoneTakesChangesAndRaisesNotices() throws Exception {
		assertNotNull("runs after A1", PhoneA);
		MainActivity act = CloudHost.Install(PhoneA);
		// The pass at start.
		CloudHost.SyncIdle();
		UserProfile ann = User("ann");
		assertEquals(64.5, ann.Weight, 0);
		assertEquals("felt dizzy", Row(T1).get("UserComment"));
		assertTrue(Row(T2).isEmpty());

		// Two notices: Cole's password was changed, Dale's login deleted elsewhere.
		assertEquals(View.VISIBLE, act.findViewById(R.id.GRP_INET_NOTIFY).getVisibility());
		assertEquals(MainUti.fsstr(R.string.MSG_INET_NOTS, 2),
			((TextView)act.findViewById(R.id.IDC_INET_NOTIFICATION)).getText().toString());
		act.findViewById(R.id.BTN_INET_NOTIFY).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgInvalidPassword, 5000));
		assertEquals(MainUti.fsstr(R.string.MSG_INV_PASS, "Cole"), Title(act));
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_PASSWORD, "pw-cy-new");
		CloudHost.Ok(act);
		CloudHost.SyncIdle();
		// With the new password Cole syncs again; Dale's notice stays.
		assertEquals(1, act.INetNotifications.size());
		assertTrue(act.INetNotifications.get(0) instanceof INetNotificationLoginDeleted);
		assertEquals("pw-cy-new", User("cy").Password.get());

		act.findViewById(R.id.BTN_INET_NOTIFY).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgLoginDeleted, 5000));
		assertEquals(MainUti.fsstr(R.string.MSG_USER_DELETED, "Dale"), Title(act));
		CloudHost.Ok(act);
		Steps.Box().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.PumpUntil(() -> User("dee") == null && act.INetNotifications.isEmpty(), 5000));
		assertEquals(View.GONE, act.findViewById(R.id.GRP_INET_NOTIFY).getVisibility());

		// Five minutes after the last pass the timer starts the next one.
		CloudHost.SyncIdle();
		INetSync last = AngioCodeApplication.INetSyncTask;
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		synchronized (MainActivity.INetSyncTimer) {
			MainActivity.INetSyncTimer.notify();
		}
		assertTrue(AppHost.PumpUntil(() -> AngioCodeApplication.INetSyncTask != last, 5000));
		CloudHost.SyncIdle();
	}

	@Test
	public void A4_RestartWhileTakingServerTestsRollsThemBack() throws Exception {
		assertNotNull("runs after A1", PhoneA);
		CloudHost.Install(PhoneA);
		CloudHost.SyncIdle();
		// The first test is on the server only, and a restart is asked for while it is inserted.
		AngioCodeApplication.DBase.Exec("delete from Results where CreationDate=%d", T1);
		INetSync sync = new INetSync() {
			@Override
			public boolean NeedBreak() throws Exception {
				if (AngioCodeApplication.DBase.DB.inTransaction())
					RestartRequested = true;
				return super.NeedBreak();
			}
		};
		sync.RestartRequested = false;
		sync.BuildCloudPatients();
		Exception stop = null;
		try {
			sync.SyncTests();
		} catch (Exception e) {
			stop = e;
		}
		assertTrue(String.valueOf(stop), stop instanceof INetSync.TerminateException);
		assertFalse(AngioCodeApplication.DBase.DB.inTransaction());
		assertTrue(Row(T1).isEmpty());
	}

	static void SaveTest(long creationDate, String results, String comment) {
		TestResult tr = new TestResult(results, creationDate);
		tr.UserComment = comment;
		assertTrue(tr.Save(true));
		MainActivity.CurUser.ReadResults();
	}

	static void AddUser(MainActivity act, String lastName, String login, String password) {
		CloudHost.Menu(act, R.id.IDC_ADD_USER);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgEditUser, 5000));
		CloudHost.FillUser(act, lastName, 1975, 180, 82, login, password, login + "@example.org");
		CloudHost.Ok(act);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgUsers, 5000));
	}

	/** Imports a login from the users screen, names the user and saves it; ends after its pass. */
	static void Import(MainActivity act, String login, String password, String lastName, double weight,
			String newPassword) {
		CloudHost.Menu(act, R.id.IDC_IMPORT_USER);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgImportUser, 5000));
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_LOGIN, login);
		CloudHost.Text(act.CurFragment.getView(), R.id.IDC_PASSWORD, password);
		CloudHost.Ok(act);
		AlertDialog box = Steps.Box();
		assertEquals(MainUti.fsstr(R.string.MSG_IMPORT_OK, login), Steps.BoxText(box));
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgEditUser, 5000));
		CloudHost.FillUser(act, lastName, 0, 0, weight, login, newPassword != null ? newPassword : password,
			login + "@example.org");
		CloudHost.Ok(act);
		assertTrue(AppHost.PumpUntil(() -> act.CurFragment instanceof FrgUsers, 5000));
		CloudHost.SyncIdle();
	}

	static UserProfile User(String login) {
		return AngioCodeApplication.Users.FindUserByLoginAndPass(login, null);
	}

	static int Index(UserProfile u, long creationDate) {
		for (int i = 0; i < u.TestResults.size(); i++)
			if (u.TestResults.get(i).CreationDate == creationDate)
				return i;
		return -1;
	}

	static String Title(MainActivity act) {
		return ((TextView)act.CurFragment.getView().findViewById(R.id.IDC_TITLE)).getText().toString();
	}

	/** The Results row of that test, column by column (empty when there is none). */
	static Map<String, Object> Row(long creationDate) {
		Map<String, Object> row = new LinkedHashMap<>();
		try (Cursor c = AngioCodeApplication.DBase.DB.rawQuery("select * from Results where CreationDate=?",
				new String[] {String.valueOf(creationDate)})) {
			if (c.moveToFirst())
				for (int i = 0; i < c.getColumnCount(); i++)
					switch (c.getType(i)) {
						case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
						case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
						case Cursor.FIELD_TYPE_NULL: row.put(c.getColumnName(i), null); break;
						default: row.put(c.getColumnName(i), c.getString(i));
					}
		}
		return row;
	}
}
