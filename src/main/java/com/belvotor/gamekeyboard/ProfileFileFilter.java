/*
 * Accepts names ending in "_profile.json", the same suffix the delete and name-change listeners
 * build.
 */
package com.belvotor.gamekeyboard;

import java.io.File;
import java.io.FilenameFilter;

final class ProfileFileFilter implements FilenameFilter
{
	@Override
	public final boolean accept(File dir, String name)
	{
		return name.endsWith("_profile.json");
	}
}
