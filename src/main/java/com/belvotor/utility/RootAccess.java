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
			OutputStream shellInput = process.getOutputStream();
			shellInput.write("id\nexit\n".getBytes());
			shellInput.flush();
			shellInput.close();
			BufferedReader shellOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean root = false;
			String line;
			while ((line = shellOutput.readLine()) != null)
			{
				if (line.contains("uid=0"))
					root = true;
			}
			shellOutput.close();
			process.waitFor();
			return root;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
