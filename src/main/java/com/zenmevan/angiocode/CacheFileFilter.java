/*
 * Filename filter that accepts only names starting with Conclusion or ResultList and ending in
 * .png, .html or .pdf; the private constructor leaves INSTANCE as the one to use.
 */
package com.zenmevan.angiocode;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter
{
	static final CacheFileFilter INSTANCE = new CacheFileFilter();

	private CacheFileFilter()
	{

	}

	@Override
	public final boolean accept(File dir, String name)
	{
		if(!name.startsWith("Conclusion") && !name.startsWith("ResultList"))
			return false;

		if(!name.endsWith(".png") && !name.endsWith(".html") && !name.endsWith(".pdf"))
			return false;

		return true;
	}
}
