/*
 * Holds one user profile and moves it between the local Users table, a memory card user's INI
 * section, a server script response and in-memory lists. Each constructor fills names, body data
 * and account fields from its source, calls OnParamsChange to derive age, the AiP75 norm and
 * FullName, and then resolves the avatar through GetImageId. SaveToDatabase writes the profile
 * back and packs account settings into a compressed, XOR-masked Settings blob. ReadResults loads
 * the user's test results into TestResults while holding that container's lock. Profiles compare
 * and sort by full name, then by birthday.
 */
package com.zenmevan.angiocode;

import android.database.Cursor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.Deflater;

import ru.zenmevan.vk.inetmanager.IScriptResponse;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PRadioOption;
import ru.zenmevan.vk.mainuti.PStringOption;
import ru.zenmevan.vk.mainuti.PSyncedContainer;
import ru.zenmevan.vk.mainuti.PTime;
import ru.zenmevan.vk.sqlitedb.DataBase;
import ru.zenmevan.vk.sqlitedb.PRecord;
import ru.zenmevan.vk.sqlitedb.PRecordSet;
import ru.zenmevan.vk.sqlitedb.PSettingsStream;

public class UserProfile implements Comparable
	{
	/**
	 * Avatar brackets for males, ordered by rising starting age; GetImageId relies on this order
	 * to pick the bracket whose range holds Age.
	 */
	public static final ImageDescriptor MaleImages [] =
		{
		new ImageDescriptor (18, R.drawable.ic_m18, R.drawable.ic_m19, R.drawable.ic_m20, R.drawable.ic_m21, R.drawable.ic_m22, R.drawable.ic_m24),
		new ImageDescriptor (25, R.drawable.ic_m25, R.drawable.ic_m26, R.drawable.ic_m28),
		new ImageDescriptor (30, R.drawable.ic_m30, R.drawable.ic_m31, R.drawable.ic_m32, R.drawable.ic_m34, R.drawable.ic_m35, R.drawable.ic_m37, R.drawable.ic_m38),
		new ImageDescriptor (40, R.drawable.ic_m40, R.drawable.ic_m41, R.drawable.ic_m42, R.drawable.ic_m43, R.drawable.ic_m44, R.drawable.ic_m45, R.drawable.ic_m46, R.drawable.ic_m48, R.drawable.ic_m49),
		new ImageDescriptor (50, R.drawable.ic_m50, R.drawable.ic_m51, R.drawable.ic_m52, R.drawable.ic_m53, R.drawable.ic_m55, R.drawable.ic_m58),
		new ImageDescriptor (60, R.drawable.ic_m60, R.drawable.ic_m62, R.drawable.ic_m63, R.drawable.ic_m64, R.drawable.ic_m65, R.drawable.ic_m66),
		new ImageDescriptor (70, R.drawable.ic_m70, R.drawable.ic_m71, R.drawable.ic_m72, R.drawable.ic_m73),
		};
		
	/**
	 * Female counterpart of MaleImages, used whenever Gender is not 0.
	 */
	public static final ImageDescriptor FemaleImages [] =
		{
		new ImageDescriptor (19, R.drawable.ic_w19, R.drawable.ic_w20, R.drawable.ic_w22, R.drawable.ic_w21, R.drawable.ic_w23, R.drawable.ic_w25, R.drawable.ic_w28, R.drawable.ic_w29),
		new ImageDescriptor (30, R.drawable.ic_w30, R.drawable.ic_w32, R.drawable.ic_w34, R.drawable.ic_w35, R.drawable.ic_w36, R.drawable.ic_w38),
		new ImageDescriptor (40, R.drawable.ic_w40, R.drawable.ic_w42, R.drawable.ic_w45, R.drawable.ic_w46, R.drawable.ic_w48, R.drawable.ic_w49),
		new ImageDescriptor (50, R.drawable.ic_w50, R.drawable.ic_w52, R.drawable.ic_w54, R.drawable.ic_w55),
		new ImageDescriptor (60, R.drawable.ic_w60, R.drawable.ic_w61, R.drawable.ic_w65, R.drawable.ic_w67),
		new ImageDescriptor (70, R.drawable.ic_w70, R.drawable.ic_w72, R.drawable.ic_w75),
		};
	
	public final PStringOption MiddleName = new PStringOption (null, R.id.IDC_MIDDLE_NAME, "", R.string.MSG_MIDDLE_NAME, 1);
	public final PStringOption Comment = new PStringOption (null, 0, "", 0, 1);
	public final PStringOption LastName = new PStringOption (null, R.id.IDC_LAST_NAME, "", R.string.MSG_LAST_NAME, 1);
	public final PStringOption FirstName= new PStringOption (null, R.id.IDC_FIRST_NAME, "", R.string.MSG_FIRST_NAME, 1);
	public final PRadioOption Gender = new PRadioOption (null, 0);

	/**
	 * Set only by OnParamsChange, from Age and Height.
	 */
	public double AiP75NormalValue;
	public int Height;
	public double Weight;
	public long Birthday;
	public int Age;
	/**
	 * Stays -1 until the profile has a Users row; SaveToDatabase then looks up the assigned Id.
	 */
	public int Id = -1;
	public long LastModified, CreationDate;
	/**
	 * ImageId is the drawable resource shown, and ImageIndex is its position within the age
	 * bracket; only the index is stored, in the database's ImageId column.
	 */
	public int ImageId, ImageIndex;

	public PStringOption Login = new PStringOption (null, R.id.IDC_LOGIN, "", R.string.MSG_LOGIN, 0);
	public PStringOption Password = new PStringOption (null, R.id.IDC_PASSWORD, "", R.string.MSG_PASSWORD, 0);
	public PStringOption Email = new PStringOption (null, R.id.IDC_EMAIL, "", R.string.MSG_EMAIL, 0);
	/**
	 * Password last confirmed by registration; OnRegistrationOk copies Password here.
	 */
	public String OldPassword = "";
	
	public String FullName = "";
	/**
	 * Stored under settings key R and cleared by OnRegistrationOk.
	 */
	public int RegistrationPending;
	public int IdInCloud = 0;
	/**
	 * Starts true, but constructors override it: card profiles get false, server profiles true,
	 * and database rows keep it only with both login and password present.
	 */
	public final PBoolOption CloudSyncEnabled = PBoolOption._PBoolOptionTrue (null);
	
	public int mSysPressure, mDiaPressure;
	public int NumTests;
	/**
	 * Guarded by synchronizing on the container itself, as ReadResults and FindTestResult do.
	 */
	public final PSyncedContainer<TestResult> TestResults = new PSyncedContainer<TestResult> (new TestResult [0]);

	public boolean SelectedInList;
	
	/**
	 * Returns whole years from bd to cd, or -1 when bd is after cd. It starts from the difference
	 * in calendar years and subtracts one while the birthday is not yet reached in cd's year.
	 * Example: born on day 15 of a month and measured on day 10 of that month 30 calendar years
	 * later gives 30, then 15 > 10 makes it 29.
	 */
	public static int GetAge (long bd, long cd)
		{
		Calendar c1 = Calendar.getInstance ();
		Calendar c2 = Calendar.getInstance ();
		int y, m, d, m1;

		c2.setTimeInMillis (bd);
		c1.setTimeInMillis (cd);

		if (c2.after (c1))
			return -1;
		y = c1.get (Calendar.YEAR) - c2.get (Calendar.YEAR);
		d = c2.get (Calendar.DAY_OF_YEAR) - c1.get (Calendar.DAY_OF_YEAR);
		m = c2.get (Calendar.MONTH);
		m1 = c1.get (Calendar.MONTH);
		// Besides the month and day test, a birthday more than 3 days later in the year than cd
		// also counts as not yet reached.
		if (d > 3 || m > m1 || m == m1 && c2.get (Calendar.DAY_OF_MONTH) > c1.get (Calendar.DAY_OF_MONTH))
			y--;

		return y;
		}
	
	/**
	 * Copies this profile into the card user's profile and returns whether the compared fields
	 * already matched. Only a mismatch, and only with a valid memory card, rewrites the card's INI
	 * and uploads it. Id, CreationDate and LastModified are copied but not compared.
	 */
	public boolean ApplyToCardUserProfile (MemoryCard.CardUser user)
		{
		boolean eq;
		UserProfile cardProfile = user.UP;
				
		eq = 
			(
			cardProfile.Gender.get () == Gender.get ()
				&& cardProfile.Birthday == Birthday
				&& cardProfile.Height == Height
				&& cardProfile.Weight == Weight
				&& cardProfile.Email.get ().equals (Email.get ())
				&& cardProfile.LastName.get ().equals (LastName.get ())
				&& cardProfile.FirstName.get ().equals (FirstName.get ())
				&& cardProfile.MiddleName.get ().equals (MiddleName.get ())
				&& cardProfile.mSysPressure == mSysPressure
				&& cardProfile.mDiaPressure == mDiaPressure
				&& cardProfile.Comment.get ().equals (Comment.get ())
			);
		
		cardProfile.Id = Id;
		cardProfile.LastName.set (LastName.get ());
		cardProfile.FirstName.set (FirstName.get ());
		cardProfile.MiddleName.set (MiddleName.get ());
		cardProfile.Birthday = Birthday;
		cardProfile.Gender.set (Gender.get ());
		cardProfile.Height = Height;
		cardProfile.Weight = Weight;
		cardProfile.Email.set (Email.get ());
		cardProfile.mSysPressure = mSysPressure;
		cardProfile.mDiaPressure = mDiaPressure;
		cardProfile.Comment.set (Comment.get ());
		cardProfile.CreationDate = CreationDate;
		cardProfile.LastModified = LastModified;
		// Recomputes the card profile's age, norm and FullName after the copy.
		cardProfile.OnParamsChange ();
		
		if (!eq)
			{
			if (MainActivity.IsMemoryCardValid (false))
				{
				MainUti.LogD ("Updating user #%d \"%s\" on memory card\n", user.UserNumber, FullName);
				cardProfile.ApplyToUserINI (user.UserINI.Stream);
				user.UserINI.Upload ();
				}
			}
		else
			MainUti.LogD ("User #%d \"%s\" on memory card: Phone profile match\n", user.UserNumber, FullName);
		
		return eq;
		}
	
	/**
	 * Writes the profile into the USER section. Null strings become empty, and Weight is truncated
	 * to whole units, so 70.8 becomes 70.
	 */
	public void ApplyToUserINI (INIStream ini)
		{
		ini.OutSection ("USER");
		String s;
		s = LastName.get ();
		ini.GetItem ("LastName").Value = s != null ? s : "";
		s = FirstName.get ();
		ini.GetItem ("FirstName").Value = s != null ? s : "";
		s = MiddleName.get ();
		ini.GetItem ("MiddleName").Value = s != null ? s : "";
		s = MainUti.TimeToString (Birthday, 129);
		ini.GetItem ("Birthday").Value = s != null ? s : "";
		ini.GetItem ("Height").Value = String.valueOf (Height);
		ini.GetItem ("Weight").Value = String.valueOf ((int)Weight);
		ini.GetItem ("SysP").Value = String.valueOf (mSysPressure);
		ini.GetItem ("DiaP").Value = String.valueOf (mDiaPressure);
		ini.GetItem ("Gender").Value = String.valueOf (Gender.get ());
		s = Email.get ();
		ini.GetItem ("email").Value = s != null ? s : "";
		s = Comment.get ();
		ini.GetItem ("Comment").Value = s != null ? s : "";
		}
	
	/**
	 * Builds a profile from a memory card user's INI section. Missing keys fall back to empty
	 * names, height 170, weight 70, gender 0 and zero pressures, and cloud sync starts disabled.
	 */
	public UserProfile (MemoryCard.CardUser user)
		{
		INIStream in = user.UserINI.Stream;
		
		in.OutSection ("USER");
		LastName.set (in.In ("LastName", ""));
		FirstName.set (in.In ("FirstName", ""));
		MiddleName.set (in.In ("MiddleName", ""));

		// A card user with no name gets a LastName built from its user number, so the profile
		// always has a name.
		if (LastName.isEmpty () && FirstName.isEmpty () && MiddleName.isEmpty ())
			{
			LastName.set (MainUti.fsstr ("User_%d", user.UserNumber));
			}
		CreationDate = LastModified = System.currentTimeMillis ();
		Email.set (in.In ("email", ""));
		Birthday = new PTime (
			in.In ("Birthday", ""),
			"yyyy-MM-dd", true
			).Millis;
		Height = in.In ("Height", 170);
		Weight = in.In ("Weight", 70);
		// This first call picks a random free ImageIndex before Gender and Age are set; the final
		// call after OnParamsChange maps that index into the right bracket.
		ImageId = GetImageId (-1);
		Gender.set (in.In ("Gender", 0));
		mSysPressure = in.In ("SysP", 0);
		mDiaPressure = in.In ("DiaP", 0);
		Comment.set (in.In ("Comment", ""));
		CloudSyncEnabled.set (false);
		
		OnParamsChange ();
		ImageId = GetImageId (ImageIndex);
		}
	
	/**
	 * Builds a profile from the first row of a server response. On any exception IdInCloud is
	 * reset to 0, and fields already read stay in place.
	 */
	public UserProfile (IScriptResponse response, String login, String password)
		{
		
		try
			{
			IdInCloud = response.FieldGetInt (0, "ID");
			CreationDate = response.FieldGetDate (0, "CreationDateTime");
			LastModified = response.FieldGetDate (0, "LastModified");
			Email.set (response.FieldGetString (0, "Email"));
			Birthday = response.FieldGetDate (0, "Birthday");
			Height = response.FieldGetInt (0, "Height");
			Weight = response.FieldGetFloat (0, "Weight");
			ImageId = GetImageId (-1);
			Gender.set (response.FieldGetInt (0, "Gender"));
			Comment.set (response.FieldGetString (0, "Comment"));
			Login.set (login); Password.set (password);
			OldPassword = password;
			CloudSyncEnabled.set (true);
			OnParamsChange ();
			ImageId = GetImageId (ImageIndex);
			}
		catch (Exception e)
			{
			IdInCloud = 0;
			}
		}
	
	public UserProfile ()
		{
		}
	
	/**
	 * Loads a profile from a Users row; account fields come from the Settings blob, section S,
	 * keys I, L, P, O, R, M and E, as SaveToDatabase writes them.
	 */
	public UserProfile (PRecord rec)
		{
		Id = rec.FieldGetInt ("Id");
		LastName.set (rec.FieldGetString ("LastName"));
		FirstName.set (rec.FieldGetString ("FirstName"));
		MiddleName.set (rec.FieldGetString ("MiddleName"));
		Comment.set (rec.FieldGetString ("Comment"));
		Gender.set (rec.FieldGetInt ("Gender"));
		Height = rec.FieldGetInt ("Height");
		Weight = rec.FieldGetDouble ("Weight");
		mSysPressure = rec.FieldGetInt ("SysP");
		mDiaPressure = rec.FieldGetInt ("DiaP");
		// The ImageId column holds the bracket index, not a resource id; GetImageId at the end
		// turns it into one.
		ImageIndex = rec.FieldGetInt ("ImageId");
		NumTests = rec.FieldGetInt ("NumTests");

		Birthday = rec.FieldGetLong ("Birthday");
		LastModified = rec.FieldGetLong ("LastModified");
		CreationDate = rec.FieldGetLong ("CreationDate");

		PSettingsStream stream = new PSettingsStream (rec, "Settings");
		stream.OutSection ("S" );
		
		IdInCloud = stream.In ("I", 0);
		Login.set (stream.In ("L", ""));
		Password.set (stream.In ("P", ""));
		OldPassword = stream.In ("O", "");
		// Rows without a stored old password take the current password.
		if (OldPassword.isEmpty () && !Password.isEmpty ())
			OldPassword = Password.get ();
		RegistrationPending = stream.In ("R", 0);
		Email.set (stream.In ("M", null));
		// Sync stays on only if the stored flag says so and both login and password are present.
		CloudSyncEnabled.set (
			stream.In ("E", CloudSyncEnabled.get ())
				&& !Login.isEmpty ()
				&& !Password.isEmpty ()
			);

		OnParamsChange ();
		ImageId = GetImageId (ImageIndex);
		}
	
	/**
	 * Returns the drawable for this profile's gender and age bracket and updates ImageIndex. A
	 * negative idx picks a random image that no profile in AngioCodeApplication.Users shows;
	 * otherwise idx is kept if it fits the bracket, else 0 is used. Example: a male aged 33 falls
	 * in the bracket starting at 30, which ends before 40 and has 7 images.
	 */
	public int GetImageId (int idx)
		{
		ImageDescriptor Descrs [], Intended = null;
		int n, x, y1;
		boolean busy [];
		
		Descrs = Gender.get () == 0 ? MaleImages : FemaleImages;
		
		Intended = Descrs [0];
		// Ages at or above the last bracket's start use the last bracket, so a woman of 75 gets
		// the bracket starting at 70.
		if (Age < Descrs [Descrs.length - 1].Age)
			{
			for (n = 0; n < Descrs.length - 1; n++)
				{
				Intended = Descrs [n];
				if (Age >= Descrs [n].Age
					&& Age < Descrs [n + 1].Age)
					break;
				}
			}
		else
			{
			Intended = Descrs [Descrs.length - 1];
			}
		
		if (idx < 0)
			{
			// Pick a random image not used by any other profile, as long as one is left
			busy = new boolean [Intended.ImageIds.length];
			y1 = 0;
			search:
			for (;;)
				{
				// Checks whether any untried image remains; when all are busy, the loop ends with
				// the last drawn index.
				for (x = 0; x < busy.length; x++)
					if (!busy [x])
						break;
				if (x < busy.length)
					{
					y1 = ImageDescriptor.Rnd.nextInt (Intended.ImageIds.length);
					if (busy [y1])
						continue;
					// An image already shown by some profile is marked busy and the draw restarts;
					// if the whole list is scanned without a match, the draw is kept.
					for (Iterator <UserProfile> u = AngioCodeApplication.Users.iterator (); u.hasNext ();)
						{
						UserProfile userp = u.next ();
						if (userp.ImageId == Intended.ImageIds [y1])
							{
							busy [y1] = true;
							continue search;
							}
						}
					}
				ImageIndex = y1;
				break;
				}
			}
		else
			{
			if (idx < Intended.ImageIds.length)
				ImageIndex = idx;
			else
				ImageIndex = 0;
			}

		return Intended.ImageIds [ImageIndex];
		}

	/**
	 * Replaces TestResults with this user's rows from Results, sorts them, refreshes the result
	 * table and lists, and posts a user list refresh for the main fragment. A load error is
	 * logged, and results read before it are kept.
	 */
	public void ReadResults ()
		{
		PRecordSet dbResults;
		
		synchronized (TestResults)
			{
			TestResults.Flush ();
			
			try
				{
				dbResults = new PRecordSet (
					AngioCodeApplication.DBase, "Results",
					MainUti.fsstr ("select * from Results where UserId=%d", Id)
					);
				
				for (int i = 0; i < dbResults.GetCount (); i++)
					{
					TestResults.ThisList.add (new TestResult (
						UserProfile.this,
						dbResults.GetRecord (i)
						));
					}
				}
			catch (Exception e)
				{
				MainUti.LogError (e, "Failed to load test result");
				}
				
			TestResults.Sort ();
			}
		
		// These refreshes run after the lock on TestResults is released.
		MainActivity.ActMain.RTextTable.Rebuild (this);
		
		MainActivity.ActMain.ResultListChanged ();
		// Posted to BaseHandler so the fragment update runs later on that handler; it is skipped
		// when there is no main fragment.
		BaseApplication.BaseHandler.post ( () ->	{
			FrgDeviceStatus f = AngioCodeApplication.CTApplication.MainFragmentGet ();
			if (f != null)
				f.OnUserListChange ();
			} );
		}
	
	/**
	 * Deletes a checked result from the database, through CallbackDispatcher's deletion.
	 */
	public void DeleteResult (TestResult result)
		{
		new CallbackDispatcher (this).Callback (result, 0);
		}
	
	/**
	 * Returns the first result with the given creation date, or null.
	 */
	public TestResult FindTestResult (long cd)
		{
		synchronized (TestResults)
			{
			for (TestResult res : TestResults)
				if (res.CreationDate == cd)
					return res;
			}
		
		return null;
		}
	
	/**
	 * Inserts or updates this profile's Users row and returns false only if binding the record
	 * fails. With sync set, LastModified becomes the current rounded time. A new profile gets its
	 * Id afterwards by matching last, first and middle name and birthday.
	 */
	public boolean SaveToDatabase (boolean sync)
		{
		PRecord rec;
		PRecordSet usersDb;
		PSettingsStream stream;
		String reconstructedWhere;
		String s;
		DataBase dbase = AngioCodeApplication.DBase;
		
		reconstructedWhere = null;
		
		if (Id == -1)
			{
			usersDb = new PRecordSet (dbase, "Users");
			rec = usersDb.AddNewRecord ();
			}
		else
			{
			// An Id with no row is written as a new record, and reconstructedWhere stays null, so
			// Bind gets no Id condition.
			usersDb = new PRecordSet (dbase, "Users", "select * from Users where Id=%d", Id);
			if (usersDb.IsEmpty ())
				rec = usersDb.AddNewRecord ();
			else
				rec = usersDb.GetRecord (0);
			
			if (!usersDb.IsEmpty ())
				reconstructedWhere = MainUti.fsstr ("Id=%d", Id);
			}
		
		if (sync)
			LastModified = MainUti.GetRoundedTimeInMillis ();
		
		rec.FieldSetString ("LastName", LastName.get ());
		rec.FieldSetString ("FirstName", FirstName.get ());
		rec.FieldSetString ("MiddleName", MiddleName.get ());
		rec.FieldSetString ("Comment", Comment.get ());
		rec.FieldSetInt ("Gender", Gender.get ());
		rec.FieldSetLong ("Birthday", Birthday);
		rec.FieldSetLong ("LastModified", LastModified);
		rec.FieldSetInt ("Height", Height);
		rec.FieldSetDouble ("Weight", Weight);
		rec.FieldSetInt ("SysP", mSysPressure);
		rec.FieldSetInt ("DiaP", mDiaPressure);
		rec.FieldSetInt ("ImageId", ImageIndex);

		
		stream = new PSettingsStream (rec, "Settings");
		stream.OutSection ("S");
		stream.GetItem ("I").Value = String.valueOf (IdInCloud);
		stream.GetItem ("L").Value = (s = Login.get ()) != null ? s	: "";
		stream.GetItem ("P").Value = (s = Password.get ()) != null ? s : "";
		stream.GetItem ("R").Value = String.valueOf (RegistrationPending);
		stream.GetItem ("O").Value = (s = OldPassword) != null ? s : "";
		stream.GetItem ("M").Value = (s = Email.get ()) != null ? s : "";
		stream.GetItem ("E").Value = String.valueOf (CloudSyncEnabled.get ());
		
		
		// The settings text is deflated into a buffer of twice its length plus 256 bytes, doubled
		// while deflate fills it completely; 100 bytes of text start with a 456-byte buffer.
		byte result [] = stream.BuildOutput ().getBytes ();
		Deflater compresser = new Deflater ();
		byte output [];
		int resultLength = 0;
		int outputBufferLength = result.length * 2 + 256;
		try
			{
			while (true)
				{
				output = new byte [outputBufferLength];
				compresser.setInput (result);
				compresser.finish ();
				resultLength = compresser.deflate (output);
				// A result shorter than the buffer shows the compressed data fit.
				if (resultLength < outputBufferLength)
					break;
				outputBufferLength *= 2;
				}
			}
		catch (Exception e)
			{
			// Output becomes null, so the packing step below is skipped.
			MainUti.LogError (e, "");
			output = null;
			}
			
		if (output != null)
			{
			compresser.end ();
			
			// Header: magic and the seed of the XOR mask applied to the compressed data
			final int Skip = 8;
			final int Magic = 637999463;
			
			// Layout is a 4-byte magic, a 4-byte seed and then resultLength masked bytes, with
			// both ints little-endian, so the blob is resultLength + 8 bytes.
			ByteBuffer buffer = ByteBuffer.allocate (resultLength + Skip);
			buffer.order (ByteOrder.LITTLE_ENDIAN);
			buffer.putInt (Magic);
			int seed = new Random ().nextInt ();
			buffer.putInt (seed);
			// The mask comes from java.util.Random seeded with the stored seed, one value in 0 to
			// 255 per byte, so reseeding with the same seed regenerates it.
			Random enc = new Random (seed);
			for (int i = 0; i < outputBufferLength; i++)
				output [i] ^= enc.nextInt (256);
			buffer.put (output, 0, resultLength);
			result = buffer.array ();
			
			stream.RP.FieldSetRawData ("Settings", result, result.length);
			}

		// A negative Bind result ends here, leaving Id, LastModified and CreationDate unchanged.
		if (rec.Bind (false, reconstructedWhere) < 0)
			return false;
		
		if (Id == -1)
			Id = dbase.GetQueryResult ("select Id from Users where LastName='%s' and FirstName='%s' and MiddleName='%s' and Birthday=%d",
				LastName.get (), FirstName.get (), MiddleName.get (), Birthday);
		// Timestamps still at zero are read back from the stored row and stay 0 if no cursor comes
		// back.
		if (LastModified == 0)
			{
			Cursor c = dbase.GetIntQueryCursor ("select LastModified from Users where Id=%d", Id);
			LastModified = (c != null ? c.getLong (0) : 0);
			if (c != null)
				c.close ();
			}
		if (CreationDate == 0)
			{
			Cursor c = dbase.GetIntQueryCursor ("select CreationDate from Users where Id=%d", Id);
			CreationDate = (c != null ? c.getLong (0) : 0);
			if (c != null)
				c.close ();
			}
		
		return true;
		}
	/**
	 * Asks the application for an internet sync, but only for registered profiles with cloud sync
	 * on.
	 */
	public void PushINetSync ()
			{
			if (!IsSyncEnabled ())
				return;
			
			AngioCodeApplication.CTApplication.TryINetSync ("UserProfile.PushINetSync");
			}

	public boolean IsSyncEnabled ()
		{
		return IsRegistered () && CloudSyncEnabled.get ();
		}

	/**
	 * Registered means a non-empty login.
	 */
	public boolean IsRegistered ()
		{
		return Login != null && !Login.get ().isEmpty ();
		}

	/**
	 * Derives Age from Birthday and the current time, and sets AiP75NormalValue to 54.6 + 0.41 x
	 * Age - 0.38 x Height, so age 40 and height 170 give 54.6 + 16.4 - 64.6 = 6.4. FullName joins
	 * the non-empty last, first and middle names with single spaces, so an empty last name with
	 * first name Ann gives Ann.
	 */
	public void OnParamsChange ()
		{
		Age = GetAge (Birthday, System.currentTimeMillis ());

		AiP75NormalValue = 54.6 + 0.41 * Age - 0.38 * Height;
		
		StringBuilder sb = MainUti.StringBuilderStore.GetObject ();
		sb.append (MainUti.fsstr ("%s", LastName.get ()));
		if (!FirstName.get ().isEmpty ())
			{
			if (sb.length () != 0)
				sb.append (' ');
			sb.append (FirstName.get ());
			}
		if (!MiddleName.get ().isEmpty ())
			{
			if (sb.length () != 0)
				sb.append (' ');
			sb.append (MiddleName.get ());
			}
		FullName = sb.toString ();
		}

	/**
	 * Fills the six template placeholders with gender word, age, its years word, birthday, height
	 * and weight. With UK units on, the EN template is used, height appears as feet and inches,
	 * and weight as pounds with one decimal, so 80 kg gives 176.4. Otherwise height is in
	 * centimetres and weight in whole kilograms.
	 */
	public String GetDescription2Html ()
		{
		int key;
		Object param [];
		int paramPos = 0;

		key = MainActivity.UseUKUnits.get () != 0 ? R.string.MSG_PAT_INFO_EN : R.string.MSG_PAT_INFO;
		param = new Object [6];
		param [paramPos++] = MainUti.Rstring (Gender.get () == 0 ? R.string.rbMale : R.string.rbFemale);
		param [paramPos++] = Age;
		param [paramPos++] = Uti.GetYearsString (Age);
		param [paramPos++] = MainUti.TimeToString
			(
			Birthday,
			(MainUti.IsRussian ? 256 : 0) | 1
			);
		param [paramPos++] = 
			MainActivity.UseUKUnits.get () == 0
				? 
				MainUti.fsstr ("%d %s",
				Height, MainUti.Rstring (R.string.MSG_CM))
				: MainUti.fsstr ("%d %s, %d %s",
					MainUti.GetFeetFromCm (Height),
					MainUti.Rstring (R.string.MSG_FEET),
					MainUti.GetInchesFromCm (Height),
					MainUti.Rstring (R.string.MSG_INCHES)
					);
		param [paramPos++] =
			MainActivity.UseUKUnits.get () == 0 ?
				MainUti.fsstr ("%.0f %s", Weight, MainUti.Rstring (R.string.MSG_KG)) :
				MainUti.fsstr ("%.1f %s", 2.20462 * Weight, MainUti.Rstring (R.string.MSG_POUNDS));
	
		return MainUti.StringBuilderStore.GetObject (MainUti.Rstring (key), param).toString ();
		}

	/**
	 * Removes this profile from the database and from AngioCodeApplication.Users, returning false
	 * at the first failed statement with earlier steps already applied. A registered profile's
	 * login and password are kept once in RecycledUsers, and its RecycledResults rows are cleared.
	 */
	public boolean Delete ()
		{
		DataBase dbase = AngioCodeApplication.DBase;
		String login, password;
		
		login = Login.get ();
		password = Password.get ();
		
		if (IsRegistered ())
			{
			if (dbase.GetQueryResult (
				"select Count(*) from RecycledUsers where Login='%s'",
				login
				) == 0)
				{
				if (!dbase.Exec (
					"insert into RecycledUsers (Login,Password) values('%s','%s')",
					login, password))
					return false;
				}
			}
		
		if (IsRegistered ())
			{
			if (!dbase.Exec (
					"delete from RecycledResults where Login='%s'",
					login
					))
				return false;
			}
		
		if (!dbase.Exec ("delete from Users where Id=%d", Id))
			return false;
		
		TestResults.Flush ();
		
		// indexOf matches through equals, so the first profile with the same full name and
		// birthday is removed.
		AngioCodeApplication.Users.remove (AngioCodeApplication.Users.indexOf (UserProfile.this));

		return true;
		}
	
	/**
	 * Marks registration done, takes the current password as confirmed and saves with a fresh
	 * LastModified.
	 */
	public synchronized void OnRegistrationOk ()
		{
		RegistrationPending = 0;
		OldPassword = Password.get ();
		SaveToDatabase (true);
		}

	/**
	 * Orders by FullName, then earlier Birthday first; a null argument returns 1, placing null
	 * before this profile.
	 */
	@Override
	public int compareTo (Object o)
		{
		UserProfile b1 = (UserProfile)o;
		int r = 1;
	
		if (b1 != null)
			{
			if ((r = FullName.compareTo (b1.FullName)) == 0)
				{
				long d;
				if ((d = Birthday - b1.Birthday) == 0)
					r = 0;
				else if (d < 0)
					r = -1;
				else
					r = 1;
				}
			}
		
		return r;
		}
	
	/**
	 * Matches compareTo: profiles are equal when full name and birthday are equal.
	 */
	@Override
	public boolean equals (Object obj)
		{
		return obj instanceof UserProfile && FullName.equals (((UserProfile)obj).FullName)
			&& Birthday == ((UserProfile)obj).Birthday;
		}

	/**
	 * Debug text with name, age, Id, birthday, creation date and last modification time.
	 */
	@Override
	public String toString ()
		{
		return MainUti.fsstr ("%s (%d), Id = %d, BD: %s, CD: %s, LM: %s",
			FullName,
			Age,
			Id,
			MainUti.TimeToString (Birthday, 129),
			MainUti.TimeToString
				(CreationDate, 32909),
			MainUti.TimeToString
				(LastModified, 32909)
			);
		}
	
	}
