/*
 * Edits an integer setting with a seek bar in an alert dialog and keeps it in the default shared
 * preferences as a string. showDialog inflates the layout, loads the stored value into a new seek
 * bar, and wires Save, Cancel and Reset to listener classes. Those listeners read the seekBar
 * field back, so saveProgress needs showDialog to have run first. The minimum is applied while
 * dragging and when saving; the maximum is applied only when loading.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarDialogPreference
{
	Context context;
	/**
	 * When non-null, the dialog window is attached to this token; when null, the dialog is shown
	 * as a normal window.
	 */
	private IBinder windowToken;
	String prefKey;
	
	private String title;
	private String message;
	private int maxValue;
	int minValue;
	int defaultValue;
	
	/**
	 * Replaced on every showDialog call and null before the first one.
	 */
	SeekBar seekBar;
	
	public SeekBarDialogPreference(Context context, IBinder windowToken, 
							String key, String title, String message, int max, 
							int min, int def)
	{
		this.context = context;
		this.windowToken = windowToken;
		this.prefKey = key;
		
		this.title = title;
		this.message = message;
		this.maxValue = max;
		this.minValue = min;
		this.defaultValue = def;
	}
	
	/**
	 * The value is stored as a string and read back through parseScale. Example: progress 3 with
	 * minimum 5 saves "5".
	 */
	static void saveProgress(SeekBarDialogPreference owner, Context context, String key)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(pref != null)
		{
			SharedPreferences.Editor e = pref.edit();
			int progress = owner.seekBar.getProgress();
			// only allow set progress equal or greater than min
			e.putString(key, String.valueOf(
					(progress < owner.minValue) ? owner.minValue : progress)
					);
			e.commit();
		}
	}
	
	public final void showDialog()
	{	                
	    LayoutInflater inflater = (LayoutInflater) 
	    		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inflater.inflate(Res.LayoutRes.seekbar_dialog, null);

	    TextView descText = (TextView)v.findViewById(Res.IdResources.seekbar_message);
	    descText.setText(message);

	    seekBar = (SeekBar)v.findViewById(Res.IdResources.seekbar);
	    seekBar.setOnSeekBarChangeListener(new MinProgressListener(this));
	    // Loading runs after the bar is found and before the dialog is shown. Because it is not a
	    // user touch, MinProgressListener does not clamp it.
	    this.setProgressFromPref(prefKey);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    
	    builder.setTitle(title);
	    builder.setView(v);
	    
	    builder.setPositiveButton(Res.StringRes.save, new SaveClickListener(this));
	    builder.setNegativeButton(Res.StringRes.cancel, new CancelClickListener(this));
	    builder.setNeutralButton(Res.StringRes.reset_default, new ResetClickListener(this));

	    AlertDialog dialog = builder.create();

	    // attach the dialog to the supplied window token
	    if(windowToken != null)
	    {
	    	Window window = dialog.getWindow();
	    	WindowManager.LayoutParams lp = window.getAttributes();
	    	lp.token = windowToken;
	    	// The token and attached-dialog type place the dialog on the window that owns the
	    	// token.
	    	lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG; 
	    	window.setAttributes(lp);
	    	window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); 
	    }
	    dialog.show();        
	}
	
	private void setProgressFromPref(String key)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(pref == null)
			return;
		
		// A missing value falls back to the default, which is also passed to parseScale as its
		// fallback.
		String value = pref.getString(key, String.valueOf(this.defaultValue));
		int intValue = SoftKeyboardSettings.parseScale(value, this.defaultValue);

		// Round to max value if more than max
		int newValue = (intValue > maxValue) ? maxValue : intValue;
		seekBar.setMax(maxValue);

		// Reset first, then set it to real progress
		seekBar.setProgress(0);
		seekBar.setProgress(newValue);	
	}
}
