/*
 * Holds a user's account as the web server sees it: the login and password from a local profile,
 * the profile fields the server returns, and lists of test results and recycled-test timestamps.
 * LoadFromCloud calls the GetUserInfo script and, on success, the GetTestsList script, filling
 * these fields and setting Status from the error code. BuildUserValues packs a local profile into
 * request parameters for creating or updating the account. The local profile is looked up again by
 * login and password whenever a name or description is needed.
 */
package com.zenmevan.angiocode;

import android.content.ContentValues;

import ru.zenmevan.vk.inetmanager.INetManager;
import ru.zenmevan.vk.inetmanager.IScriptResponse;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.PTime;

public class UserCloudInfo implements Comparable
{
	public int Id; // Id in database
	public String Login; // Login on the web server
	public String Password; // Used in communication between client and server
	public String CloudEMail;

	public int Status; // Only used locally to store information whether the account was already
	// checked on the server
	public long LastModified; // From server

	public int CloudGender;
	public String CloudComment;
	public int CloudHeight;
	public double CloudWeight;
	public long CloudBirthday;

	public PSContainer<TestCloudInfo> TestResults = new PSContainer<TestCloudInfo>();
	public PSContainer<Long> RecycledResults = new PSContainer<Long>(); // Timestamps only

	public static final int STATUS_UNKNOWN = 0, STATUS_OK = 1, STATUS_LOGIN_NOT_FOUND = 2,
		STATUS_WRONG_PASS = 3;

	/**
	 * Takes the cloud Id and credentials from the profile; Status stays unknown until
	 * LoadFromCloud runs.
	 */
	public UserCloudInfo(UserProfile Patient)
	{
		Status = STATUS_UNKNOWN;
		Id = Patient.IdInCloud;
		Login = Patient.Login.get();
		Password = Patient.Password.get();
	}

	/**
	 * Looks up the local profile by the current credentials; callers treat a null result as no
	 * match.
	 */
	public UserProfile GetPatientRP()
	{
		return AngioCodeApplication.Users.FindUserByLoginAndPass(Login, Password);
	}

	public String GetDescription()
	{
		String St;
		switch(Status)
		{
			case STATUS_UNKNOWN:
			{
				St = "Unknown";
				break;
			}

			case STATUS_OK:
			{
				St = "Ok";
				break;
			}

			case STATUS_LOGIN_NOT_FOUND:
			{
				St = "LoginNotFound";
				break;
			}

			case STATUS_WRONG_PASS:
			{
				St = "WrongPassword";
				break;
			}

			default:
			{
				St = "?";
				break;
			}
		}

		// The text reads like [Ok] "Name", then the test count and the UTC last-modified time only
		// when Status is OK, and always ends in a newline.
		StringBuilder Desc = MainUti.StringBuilderStore.GetObject(MainUti.fsstr("[%s] \"%s\"", St, GetFullName()));

		if(Status == STATUS_OK)
			MainUti.sprintfcat(Desc, ", Tests: %d, LastModified: %s",
				TestResults.size(), new PTime(LastModified).UTCTimeString);
		Desc.append("\n");

		return Desc.toString();
	}

	@Override
	public String toString()
	{
		// Shows "?" when no local profile matches the credentials.
		return GetPatientRP() != null ? GetDescription() : "?";
	}

	public String GetFullName()
	{
		UserProfile P = GetPatientRP();
		if(P != null)
			return P.FullName;
		return "";
	}

	public String GetTimeString(long T)
	{
		return MainUti.TimeToString(T, MainUti.GetTimeToStringFlags(false) | 8 | 0x10);
	}

	/**
	 * Starts with empty strings and zero values; Status keeps the int default 0, which is
	 * STATUS_UNKNOWN.
	 */
	public UserCloudInfo()
	{
		Login = "";
		Password = "";
		CloudBirthday = 0;
		CloudHeight = 0;
		CloudWeight = 0;
		CloudGender = 0;
		CloudEMail = "";
		Id = 0;
	}

	/**
	 * Account fields come from the given profile, not from the Cloud fields loaded by
	 * LoadFromCloud; only Login, Password and Id come from this object.
	 */
	public final ContentValues BuildUserValues(UserProfile Patient, boolean CreateNewUser)
	{
		ContentValues CV = new ContentValues();
		CV.put("Login", Login);

		CV.put("Email", Patient.Email.get());
		CV.put("Gender", Integer.valueOf(Patient.Gender.get()));

		CV.put("Birthday", MainUti.MillisToDateString(Patient.Birthday, true));

		CV.put("Height", Integer.valueOf(Patient.Height));
		CV.put("Weight", Double.valueOf(Patient.Weight));
		CV.put("Comment", Patient.Comment.get());
		CV.put("LastModified", GetTimeString(Patient.LastModified));
		CV.put("SCM", "Mobile");

		// A new account sends its password and creation time. An update sends OldPassword to
		// authenticate, falling back to the current password when OldPassword is empty, plus the
		// current password as NewPassword and the cloud Id.
		if(CreateNewUser)
		{	CV.put("Password", Password);
			CV.put("CreationDateTime", GetTimeString(Patient.CreationDate));
		}
		else
		{	CV.put("Password", Patient.OldPassword.isEmpty() ? Password : Patient.OldPassword);
			CV.put("NewPassword", Password);
			CV.put("ID", Integer.valueOf(Id));
		}

		return CV;
	}

	/**
	 * Returns WC.ErrorCode as it stands after the last script call, which may be GetTestsList.
	 */
	public int LoadFromCloud(INetManager WC)
	{
		WC.Trace("UserCloudInfo::LoadFromCloud(\"%s\")\n", Login);
		ContentValues CV = new ContentValues();
		CV.put("Login", Login);
		CV.put("Password", Password);

		WC.CallScript("GetUserInfo", CV);
		switch(WC.ErrorCode)
		{
			case 200:
				Status = STATUS_LOGIN_NOT_FOUND;
				break;

			case 202:
				Status = STATUS_WRONG_PASS;
				break;

			default: Status = STATUS_UNKNOWN; break;
			// With code 0 but an invalid or empty response, Status keeps its previous value.
			case 0: //OK
			{
				IScriptResponse IR = new IScriptResponse(WC);
				if(IR.IsValid() && IR.GetCount() != 0)
				{
					// A field read that throws leaves the remaining fields unset but still goes on
					// to load the tests.
					try
					{
						Id = IR.FieldGetInt(0, "ID");
						LastModified = IR.FieldGetDate(0, "LastModified");
						CloudEMail = IR.FieldGetString(0, "Email");
						CloudBirthday = IR.FieldGetDate(0, "Birthday");
						CloudHeight = IR.FieldGetInt(0, "Height");
						CloudWeight = IR.FieldGetFloat(0, "Weight");
						CloudGender = IR.FieldGetInt(0, "Gender");
						CloudComment = IR.FieldGetString(0, "Comment");
					}
					catch(Exception E)
					{
						MainUti.LogError(E, "Error handling IScriptResponse");
					}

					WC.Trace("UserCloudInfo::LoadTestsFromCloud()\n");
					TestResults.clear();
					RecycledResults.clear();

					// The same CV is reused; putting Login and Password again overwrites the same
					// keys.
					CV.put("User_ID", Integer.valueOf(Id));
					CV.put("Login", Login);
					CV.put("Password", Password);
					CV.put("RB", 2); // Both tests and recycled bin
					CV.put("Type", 0);

					if(WC.CallScript("GetTestsList", CV) && (WC.ErrorCode == 0))
					{
						IR = new IScriptResponse(WC);
						if(IR.IsValid())
							try
							{
								for(int j = 0; j < IR.GetCount(); j++)
								{
									// Rows with RB 0 become TestResults entries, rows with RB 1
									// add only their Date to RecycledResults, and other RB values
									// are skipped.
									int RB = IR.FieldGetInt(j, "RB");
									if(RB == 0)
									{
										TestResults.add(new TestCloudInfo(IR, j));
									}
									else if(RB == 1)
									{
										long Date = IR.FieldGetDate(j, "Date");
										RecycledResults.add(Long.valueOf(Date));
									}
								}
							}
							catch(Exception E)
							{
								MainUti.LogError(E, "Error handling IScriptResponse");
							}
					}

					// Status becomes OK once the user info was read, even if the test-list call
					// failed.
					Status = STATUS_OK;
				}
			}
		}

		return WC.ErrorCode;
	}

	@Override
	public int compareTo(Object o)
	{
		// Sorts accounts by Login using String's case-sensitive order.
		return Login.compareTo(((UserCloudInfo)o).Login);
	}

}
