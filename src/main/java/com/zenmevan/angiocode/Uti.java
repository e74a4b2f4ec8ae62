/*
 * Static helpers for the cache: deleting Conclusion and ResultList files older than a day,
 * creating the conclusion temp folder and saving a bitmap there as a PNG. It also holds helpers
 * that pick the year word for a count and round a float to an int.
 */
package com.zenmevan.angiocode;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import ru.zenmevan.vk.mainuti.IstrContainer;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MemoryDC;

public class Uti
{
	public static void DeleteCacheFiles(File Folder)
	{
		if(Folder == null)
			return;

		File[] Files = Folder.listFiles(CacheFileFilter.INSTANCE);
		if(Files == null)
			return;

		long T = System.currentTimeMillis();
		for(File F : Files)
		{
			// Age is counted in whole hours, truncated, so a file modified 23.9 hours ago is kept.
			long HoursPassed = (T - F.lastModified()) / (1000 * 60 * 60);
			if(HoursPassed >= 24)
			{
				if(!F.delete())
				{
					MainUti.LogD("Failed to delete file \"%s\"\n", F.getAbsolutePath());
				}
			}
		}
	}

	public static File GetConclusionTempFolder()
	{
		File FD = new File(MainUti.AppContext.getCacheDir(), "Conclusion");
		// Returns null when the folder can't be created; createTempFile then falls back to the
		// default temp directory.
		if(!FD.exists() && !FD.mkdirs())
			FD = null;

		return FD;
	}

	public static String SaveMDCToFile(MemoryDC MDC, IstrContainer STRC)
	{
		try
		{
			File TF = File.createTempFile("Conclusion", ".png", GetConclusionTempFolder());

			FileOutputStream FOS = new FileOutputStream(TF);

			if(!MDC._Bitmap.compress(Bitmap.CompressFormat.PNG, 100, FOS))
				MainUti.__throw("Writing bitmap to stream failed");

			FOS.close();

			String FP = TF.getAbsolutePath();
			// The absolute path is recorded in STRC, while the caller gets only the file name
			// after the last slash.
			STRC.add(FP);
			String RelativePath = FP.substring(FP.lastIndexOf("/") + 1);

			return RelativePath;
		}
		catch(Exception E)
		{
			// Any failure is logged, and the method then returns null.
			MainUti.LogError(E, "SaveMDCToFile(): Failed to write temp file");
		}

		return null;
	}

	public static String GetYearsString(int Years)
	{
		// Picks one of three word forms by the number's ending: 11 to 14 take the third, an ending
		// of 1 the first, endings of 2 to 4 the second, and the rest the third. So 21 gives the
		// first form and 12 the third.
		if((Years >= 11) && (Years <= 14))
			return MainUti.SRstring(R.string.MSG_YEAR3);

		switch(Years % 10)
		{
			default:
			case 0:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				return MainUti.SRstring(R.string.MSG_YEAR3);

			case 1:
				return MainUti.SRstring(R.string.MSG_YEAR1);

			case 2:
			case 3:
			case 4:
				return MainUti.SRstring(R.string.MSG_YEAR2);
		}
	}

	public static int ToInt(float F)
	{
		// Truncates, but a fraction of 0.9999 or more goes on to the next whole number away from
		// zero, so 2.99995 gives 3 rather than 2, and -2.99995 gives -3.
		int I = (int)F;
		if(Math.abs(F - I) >= 0.9999)
		{
			if(F >= 0)
				I++;
			else
				I--;
		}

		return I;
	}

}
