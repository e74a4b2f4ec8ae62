package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zenmevan.vk.mainuti.MainUti;

/** The database comes from DatabaseInit.sql, and a user and a result go through the app's own save and load. */
public class ACDataBaseTest extends AppTest {

	@Test
	public void UserAndResultRoundTrip() {
		AppHost.Start();
		ACDataBase db = AngioCodeApplication.DBase;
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
		up.Password.set("p=w; [x]");
		up.Email.set("anna@example.org");
		assertTrue(up.SaveToDatabase(true));
		assertTrue(up.Id > 0);

		ACUsers users = new ACUsers(0);
		users.Load();
		UserProfile back = users.FindUserById(up.Id);
		assertNotNull(back);
		assertEquals("Smith Anna", back.FullName);
		assertEquals(1, back.Gender.get());
		assertEquals(327456000000L, back.Birthday);
		assertEquals(170, back.Height);
		assertEquals(61.5, back.Weight, 0);
		assertEquals(up.LastModified, back.LastModified);
		assertEquals("anna", back.Login.get());
		assertEquals("p=w; [x]", back.Password.get());
		assertEquals("anna@example.org", back.Email.get());

		MainActivity.CurUser = back;
		TestResult tr = new TestResult("[Results]\nHR=69\nSpO2=97.2\nPI=2.2\nSL=62\nWT=A:20,B:30,C:50\nVA=38\nAIp75=3.5\n"
			+ "ED_pc=33\nSI=368\nPD=872\nPWImage1=0102A0FF\n", MainUti.GetRoundedTimeInMillis());
		tr.UserComment = "after a walk";
		assertTrue(tr.Save(true));
		back.ReadResults();
		TestResult saved = back.FindTestResult(tr.CreationDate);
		assertNotNull(saved);
		assertEquals("after a walk", saved.UserComment);
		assertEquals("69", saved.FindResult("HR").Print());
		for (int i = 0; i < tr.size(); i++)
			assertEquals(tr.get(i).DBName, tr.get(i).Print(), saved.get(i).Print());
		saved.LoadImages();
		assertEquals("0102A0FF", MainUti.BytesToHexString(saved.WaveImages.get(0).Data, 0, saved.WaveImages.get(0).Size, false, ""));
	}
}
