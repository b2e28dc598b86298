package com.belvotor.utility;

import java.io.File;
import java.io.Serializable;

/**
 * What GetFileView lists: the files ending in one of the extensions, shown with the icon. It
 * travels to GetFileView in the "fileType" extra.
 */
public class FileChooser implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String[] extensions;
	final int icon;

	public FileChooser(String[] extensions, int icon)
	{
		this.extensions = extensions;
		this.icon = icon;
	}

	boolean accepts(File file)
	{
		String name = file.getName().toLowerCase();
		for (String extension : extensions)
		{
			if (name.endsWith(extension.toLowerCase()))
				return true;
		}
		return false;
	}
}
