/*
 * Checks the app's database under Robolectric after AppHost.Start, using
 * AngioCodeApplication.DBase. The first test confirms the four user and result tables and the EDP
 * column exist. It then saves a user profile and a test result, reads them back through ACUsers
 * and UserProfile, and compares each field, each result item's printed form and the first wave
 * image. The second test sorts PRecords from a temp table by a text column and an integer column,
 * reads a row whose only column is NULL, and checks that a truncated Settings blob cannot hang
 * PSettingsStream.
 */
package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

import java.util.Arrays;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.sqlitedb.PRecord;
import ru.zenmevan.vk.sqlitedb.PRecordComparator;
import ru.zenmevan.vk.sqlitedb.PRecordSet;
import ru.zenmevan.vk.sqlitedb.PSettingsStream;

/** The database comes from DatabaseInit.sql, and a user and a result go through the app's own save and load. */
public class ACDataBaseTest extends AppTest {

	@Test
	public void UserAndResultRoundTrip() {
		AppHost.Start();
		ACDataBase db = AngioCodeApplication.DBase;
		// GetQueryResult returns the single count value; 4 means every one of the four named
		// tables exists.
		assertEquals(4, db.GetQueryResult("select Count(*) from sqlite_master where type='table' and name in ('Users','Results','RecycledUsers','RecycledResults')"));
		assertEquals(1, db.GetQueryResult("select Count(*) from pragma_table_info('Results') where name='EDP'"));

		UserProfile up = new UserProfile();
		up.LastName.set("Smith");
		up.FirstName.set("Anna");
		up.Gender.set(1);
		up.Birthday = 327456000000L;
		up.Height = 170;
		up.Weight = 61.5;
		up.Login.set("anna");
		// The password holds '=', ';' and brackets; the assertion further down checks they come
		// back unchanged.
		up.Password.set("p=w; [x]");
		up.Email.set("anna@example.org");
		assertTrue(up.SaveToDatabase(true));
		// The save must give the profile a positive Id, because FindUserById below looks the user
		// up by it.
		assertTrue(up.Id > 0);

		ACUsers users = new ACUsers(0);
		users.Load();
		UserProfile back = users.FindUserById(up.Id);
		assertNotNull(back);
		// FullName is read back as the last name, a space, then the first name.
		assertEquals("Smith Anna", back.FullName);
		assertEquals(1, back.Gender.get());
		assertEquals(327456000000L, back.Birthday);
		assertEquals(170, back.Height);
		assertEquals(61.5, back.Weight, 0);
		assertEquals(up.LastModified, back.LastModified);
		assertEquals("anna", back.Login.get());
		assertEquals("p=w; [x]", back.Password.get());
		assertEquals("anna@example.org", back.Email.get());

		// The result is saved while the reloaded profile is the current user, and it is read back
		// through that same profile.
		MainActivity.CurUser = back;
		TestResult tr = new TestResult("[Results]\nHR=69\nSpO2=97.2\nPI=2.2\nSL=62\nWT=A:20,B:30,C:50\nVA=38\nAIp75=3.5\n"
			+ "ED_pc=33\nSI=368\nPD=872\nPWImage1=0102A0FF\n", MainUti.GetRoundedTimeInMillis());
		tr.UserComment = "after a walk";
		assertTrue(tr.Save(true));
		back.ReadResults();
		// CreationDate comes from GetRoundedTimeInMillis at construction, and it is the key used
		// here to find the saved copy.
		TestResult saved = back.FindTestResult(tr.CreationDate);
		assertNotNull(saved);
		assertEquals("after a walk", saved.UserComment);
		assertEquals("69", saved.FindResult("HR").Print());
		for (int i = 0; i < tr.size(); i++)
			assertEquals(tr.get(i).DBName, tr.get(i).Print(), saved.get(i).Print());
		saved.LoadImages();
		// The first image's Size bytes, printed through BytesToHexString, must give back the
		// PWImage1 text.
		assertEquals("0102A0FF", MainUti.BytesToHexString(saved.WaveImages.get(0).Data, 0, saved.WaveImages.get(0).Size, false, ""));
	}

	@Test
	public void RecordsSortByOwnRowsAndReadNullRows() throws Exception {
		AppHost.Start();
		ACDataBase db = AngioCodeApplication.DBase;
		// A temp table exists only on this connection, so the database's own tables are left
		// unchanged.
		assertTrue(db.Exec("create temp table Sorted (Name text, N integer)"));
		assertTrue(db.Exec("insert into Sorted values ('b', 2), (null, 3), ('a', 1)"));
		PRecord[] recs = PRecordSet.GetRecords(db, "Sorted", "select * from Sorted").toArray(new PRecord[0]);
		// The NULL name sorts first, from either side of a comparison.
		Arrays.sort(recs, new PRecordComparator("Name"));
		// Sorting on Name puts the NULL row (N=3) first, then 'a' (N=1) and 'b' (N=2), giving "3 1
		// 2".
		assertEquals("3 1 2", recs[0].FieldGetLong("N") + " " + recs[1].FieldGetLong("N") + " " + recs[2].FieldGetLong("N"));
		Arrays.sort(recs, new PRecordComparator("N"));
		assertEquals("1 2 3", recs[0].FieldGetLong("N") + " " + recs[1].FieldGetLong("N") + " " + recs[2].FieldGetLong("N"));

		// A row with only NULL columns reads as the defaults.
		PRecord empty = PRecordSet.GetRecords(db, "Sorted", "select Name from Sorted where N=3").get(0);
		assertEquals("", empty.FieldGetString("Name"));

		// A settings blob cut short is dropped, not inflated forever.
		UserProfile up = new UserProfile();
		up.LastName.set("Cut");
		up.Login.set("cut");
		up.Password.set("pw");
		assertTrue(up.SaveToDatabase(true));
		byte[] blob;
		// The raw blob is read with a plain cursor, and try-with-resources closes that cursor.
		try (Cursor c = db.DB.rawQuery("select Settings from Users where Id=?", new String[]{String.valueOf(up.Id)})) {
			assertTrue(c.moveToFirst());
			blob = c.getBlob(0);
		}
		// The new record gets only the blob's first length minus 4 bytes.
		PRecord rec = new PRecordSet(db, "Users").AddNewRecord().FieldSetRawData("Settings", blob, blob.length - 4);
		// The constructor runs on its own daemon thread, so a hang fails the test through isAlive
		// instead of blocking the run.
		Thread reader = new Thread(() -> new PSettingsStream(rec, "Settings"));
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
