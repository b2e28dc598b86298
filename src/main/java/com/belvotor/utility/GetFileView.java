package com.belvotor.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

/**
 * File picker: lists the folders and the files the FileChooser in the "fileType" extra accepts,
 * starting in the last folder used (pref last_dir). Choosing a file returns RESULT_OK with its
 * absolute path in the "selectedFile" extra.
 */
public class GetFileView extends ListActivity
{
	private FileChooser chooser;
	private File currentDir;
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		chooser = (FileChooser) getIntent().getSerializableExtra("fileType");
		String lastDir = CharKeyMapper.getString(this, "last_dir", null);
		File dir = lastDir != null ? new File(lastDir) : Environment.getExternalStorageDirectory();
		showDir(dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir)
	{
		currentDir = dir;
		setTitle(dir.getAbsolutePath());
		entries.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		File parent = dir.getParentFile();
		if (parent != null)
		{
			entries.add(parent);
			rows.add(row("..", 0));
		}
		File[] files = dir.listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File f : files)
			{
				if (f.isDirectory())
				{
					entries.add(f);
					rows.add(row(f.getName() + "/", 0));
				}
			}
			for (File f : files)
			{
				if (f.isFile() && chooser.accepts(f))
				{
					entries.add(f);
					rows.add(row(f.getName(), chooser.icon));
				}
			}
		}
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.activity_list_item,
				new String[] {"icon", "name"}, new int[] {android.R.id.icon, android.R.id.text1}));
	}

	private static Map<String, Object> row(String name, int icon)
	{
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", name);
		row.put("icon", icon);
		return row;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		File f = entries.get(position);
		if (f.isDirectory())
		{
			showDir(f);
			return;
		}
		CharKeyMapper.putString(this, "last_dir", currentDir.getAbsolutePath());
		Intent result = new Intent();
		result.putExtra("selectedFile", f.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}
}
