package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zenmevan.vk.sqlitedb.DataBase;

/** Job 3: user profiles in FrgUsers and FrgEditUser (with FrgDate for the birthday). */
public class UsersTest extends AppTest {

	@Test
	public void AddEditSelectAndDeleteUsers() {
		MainActivity act = FirstUser("Ivanova", "Anna");
		DataBase db = AngioCodeApplication.DBase;
		Drawer(act, R.id.IDC_USERS);
		AwaitFragment(act, FrgUsers.class);

		// Add a user with a cloud login. The editor refuses, one by one: no birthday, the same
		// person as the first user, a weight and a height out of range.
		Option(act, R.id.IDC_ADD_USER);
		AwaitFragment(act, FrgEditUser.class);
		Type(act, R.id.IDC_LAST_NAME, "Ivanova");
		Type(act, R.id.IDC_FIRST_NAME, "Anna");
		Type(act, R.id.edHeight, "250");
		Type(act, R.id.edWeight, "20");
		Type(act, R.id.IDC_LOGIN, "petrov");
		Type(act, R.id.IDC_PASSWORD, "secret");
		Type(act, R.id.IDC_EMAIL, "petrov@example.com");
		Click(act, R.id.BTN_OK);
		assertTrue(Answer(DialogInterface.BUTTON_POSITIVE).contains(act.getString(R.string.MSG_NEED_BD)));
		PickBirthday(act, 1980, 5, 17);
		Click(act, R.id.BTN_OK);
		assertTrue(Answer(DialogInterface.BUTTON_POSITIVE).contains("Ivanova Anna"));
		Type(act, R.id.IDC_LAST_NAME, "Petrov");
		Type(act, R.id.IDC_FIRST_NAME, "Ivan");
		Click(act, R.id.BTN_OK);
		assertTrue(Answer(DialogInterface.BUTTON_POSITIVE).contains(act.getString(R.string.MSG_INV_WEIGHT)));
		Type(act, R.id.edWeight, "80");
		Click(act, R.id.BTN_OK);
		assertTrue(Answer(DialogInterface.BUTTON_POSITIVE).contains(act.getString(R.string.MSG_INV_HEIGHT)));
		Type(act, R.id.edHeight, "182");
		Click(act, R.id.BTN_OK);
		AwaitFragment(act, FrgUsers.class);
		assertEquals(1, db.GetQueryResult("select Count(*) from Users where LastName='Petrov' and Height=182 and Weight=80"));
		assertEquals("Petrov Ivan", MainActivity.CurUser.FullName);

		// Edit the first row in imperial units: feet and inches, pounds; stored as cm and kg.
		MainActivity.UseUKUnits.set(1);
		Touch(Row(act, 0), false);
		Popup(act, R.id.IDC_EDIT_USER);
		AwaitFragment(act, FrgEditUser.class);
		assertEquals("Ivanova", Text(act, R.id.IDC_LAST_NAME));
		assertEquals(View.VISIBLE, Screen(act).findViewById(R.id.edHeightIn).getVisibility());
		assertEquals(act.getString(R.string.tvWeightUnits_lb), Text(act, R.id.tvWeightUnits));
		assertEquals("5", Text(act, R.id.edHeight));
		Type(act, R.id.edHeightIn, "10");
		Type(act, R.id.edWeight, "154");
		Click(act, R.id.BTN_OK);
		AwaitFragment(act, FrgUsers.class);
		assertEquals(1, db.GetQueryResult("select Count(*) from Users where LastName='Ivanova' and Height=178 and Weight=70"));
		// Her description in the same units: 70 kg are 154.3 lb.
		String descr = AngioCodeApplication.Users.get(0).GetDescription2Html();
		assertTrue(descr, descr.contains("Height: 5 ft, 10 in") && descr.contains("Weight: 154.3 lb"));
		MainActivity.UseUKUnits.set(0);

		// Select it: the home screen shows that user.
		Touch(Row(act, 0), false);
		Popup(act, R.id.IDC_SELECT_USER);
		Await("home", () -> act.CurFragment == null);
		assertEquals("Ivanova Anna", String.valueOf(act.TBar.getTitle()));
		assertEquals(MainActivity.CurUser.Id, MainActivity.SelUserId.get_int());

		// Delete the other one: refused while deletion is forbidden, then done after the
		// confirmation; its cloud login goes to RecycledUsers.
		Drawer(act, R.id.IDC_USERS);
		AwaitFragment(act, FrgUsers.class);
		MainActivity.IsDeletionAllowed.set(false);
		Touch(Row(act, 1), false);
		Popup(act, R.id.IDC_DEL_USER);
		assertEquals(act.getString(R.string.msgDeletionForbidden, act.getString(R.string.chkAllowDeletion)),
			ShadowToast.getTextOfLatestToast());
		MainActivity.IsDeletionAllowed.set(true);
		Touch(Row(act, 1), false);
		Popup(act, R.id.IDC_DEL_USER);
		Answer(DialogInterface.BUTTON_POSITIVE);
		Await("one row", () -> Rows(act).getChildCount() == 1);
		assertEquals(0, db.GetQueryResult("select Count(*) from Users where LastName='Petrov'"));
		assertEquals(1, db.GetQueryResult("select Count(*) from RecycledUsers where Login='petrov'"));
		assertEquals(1, AngioCodeApplication.Users.size());
	}

	private static String Text(MainActivity act, int id) {
		return ((TextView)Screen(act).findViewById(id)).getText().toString();
	}

	private static ListView Rows(MainActivity act) {
		return Screen(act).findViewById(R.id.lvUserProfilesList);
	}

	private static View Row(MainActivity act, int i) {
		Await("row " + i, () -> Rows(act).getChildCount() > i);
		return Rows(act).getChildAt(i);
	}
}
