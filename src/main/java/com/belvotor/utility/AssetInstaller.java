package com.belvotor.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

public final class AssetInstaller
{
	private AssetInstaller()
	{
	}

	// Copies the asset to <dataDir>/destName, where the shell and the profile loader look for it.
	// An existing file is kept unless overwrite is set. Returns false when the asset is missing or
	// the copy fails.
	public static boolean install(Context context, String asset, String destName, boolean executable,
			boolean overwrite)
	{
		File dest = new File(context.getApplicationInfo().dataDir, destName);
		if (dest.exists() && !overwrite)
			return true;
		try
		{
			InputStream in = context.getAssets().open(asset);
			OutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		}
		catch (IOException e)
		{
			return false;
		}
		if (executable)
			dest.setExecutable(true, false);
		return true;
	}
}
