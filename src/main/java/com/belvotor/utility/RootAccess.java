package com.belvotor.utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class RootAccess
{
	private RootAccess()
	{
	}

	// Runs su, asks the shell for its id and returns whether it answers uid=0.
	public static boolean isRooted()
	{
		try
		{
			Process process = Runtime.getRuntime().exec("su");
			OutputStream in = process.getOutputStream();
			in.write("id\nexit\n".getBytes());
			in.flush();
			in.close();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean root = false;
			String line;
			while ((line = out.readLine()) != null)
			{
				if (line.contains("uid=0"))
					root = true;
			}
			out.close();
			process.waitFor();
			return root;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
