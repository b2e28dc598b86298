/*
 * Keeps the start screen in step with the stored mode and with PrivateService's state. onCreate
 * reads pref_key_standalone_on and wires each button; updateViews shows the start button and picks
 * the menu listener for the current mode. onResume registers for REPORT_STATE broadcasts and, in
 * standalone mode, asks the service for its state, and onPause unregisters, so reports are only
 * received while the screen is in front. Reports come in through a StateReportReceiver that is
 * given this activity.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belvotor.gamekeyboard.GamepadEdit;
import com.belvotor.gamekeyboard.SoftKeyboardSettings;
import com.belvotor.utility.CharKeyMapper;
import com.belvotor.utility.RootAccess;
import com.xunijianpans.jzp.R;

// The app's start screen. In standalone mode (root) PrivateService runs the controller and the
// start button toggles it; otherwise the input method does the work. Menu 1 serves the input
// method mode, menu 2 the standalone mode.
public class Launcher extends Activity
{
	boolean standalone;
	/**
	 * Starts at 1; in this class it is read only by onCreateContextMenu, where 2 adds the Launch
	 * row.
	 */
	int menuType = 1;
	/**
	 * Reloaded from pref_key_save_profile on each updateViews call; an empty name hides the Launch
	 * row.
	 */
	String launchTarget;
	/**
	 * Set when a toggle is sent and cleared again by handleStateReport.
	 */
	boolean refreshOnReport = false;

	private View menuView;
	private View.OnClickListener modeOneMenu;
	private View.OnClickListener modeTwoMenu;
	/**
	 * Created with the activity but registered only between onResume and onPause.
	 */
	private BroadcastReceiver stateReceiver = new StateReportReceiver(this);

	// standalone mode needs a root shell for PrivateService
	boolean canRunStandalone(Activity activity)
	{
		// The root check alone decides; on failure the user sees a toast and the caller gets
		// false.
		if (RootAccess.isRooted())
			return true;
		Toast.makeText(activity, "Can't get root access", Toast.LENGTH_SHORT).show();
		return false;
	}

	void updateViews()
	{
		launchTarget = CharKeyMapper.getString(this, "pref_key_save_profile", "");
		// GONE rather than INVISIBLE, so the hidden start button also gives up its space.
		findViewById(R.id.start).setVisibility(standalone ? View.VISIBLE : View.GONE);
		menuView.setOnClickListener(standalone ? modeTwoMenu : modeOneMenu);
	}

	// the TOGGLE intent to PrivateService; its REPORT_STATE answer refreshes the screen
	void toggleStartStop()
	{
		refreshOnReport = true;
		Intent intent = new Intent(this, PrivateService.class);
		intent.setAction("com.belvotor.gamekeyboard.TOGGLE");
		intent.putExtra("sessionid", getPackageName());
		startService(intent);
	}

	void handleStateReport()
	{
		refreshOnReport = false;
		updateViews();
	}

	// settings screen
	void onPrimaryClick(View view)
	{
		startActivity(new Intent(this, SoftKeyboardSettings.class));
	}

	// layout test screen
	void onSecondaryClick(View view)
	{
		startActivity(new Intent(this, GamepadEdit.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);

		// A missing preference reads as false, so input method mode is what a first start shows.
		standalone = CharKeyMapper.getBooleanPref(this, "pref_key_standalone_on");
		menuView = findViewById(R.id.menu);
		modeOneMenu = new ModeOneMenuClickListener(this, this, menuView);
		modeTwoMenu = new ModeTwoMenuClickListener(this, this, menuView);
		// Registering the view makes onCreateContextMenu below build its rows; the click listener
		// itself is set by updateViews.
		registerForContextMenu(menuView);

		findViewById(R.id.start).setOnClickListener(
				new NotStartedClickListener(this, this, getString(R.string.app_name)));
		findViewById(R.id.settings).setOnClickListener(new PrimaryClickListener(this));
		findViewById(R.id.layout_test).setOnClickListener(new SecondaryClickListener(this));
		findViewById(R.id.exit).setOnClickListener(new FinishActivityClickListener(this, this));
		// Runs after both menu listeners exist, since it hands one of them to the menu view.
		updateViews();

		// first start: ask for the operation mode
		if (!"1".equals(CharKeyMapper.getString(this, "pref_key_set_operation_mode", "")))
		{
			// Shown on every start until pref_key_set_operation_mode holds "1"; it cannot be
			// cancelled, so one of its two buttons has to be pressed.
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage("Run standalone (root mode, no input method needed)?")
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new ConfirmStandaloneClickListener(this, this))
				.setNegativeButton(android.R.string.no, new DenyStandaloneClickListener(this, this))
				.show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(getString(R.string.app_name));
		menu.add(Menu.NONE, 1, Menu.NONE, "Input method");
		menu.add(Menu.NONE, 2, Menu.NONE, "Load profile");
		// The Launch row needs menu type 2 and a non-empty saved profile name.
		if (menuType == 2 && launchTarget.length() > 0)
			menu.add(Menu.NONE, 3, Menu.NONE, "Launch " + launchTarget);
		menu.add(Menu.NONE, 4, Menu.NONE, "Utility action");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 1 to 4 match the rows added in onCreateContextMenu; rows 2 to 4 reuse click
		// listeners by calling onClick with the menu view.
		switch (item.getItemId())
		{
			case 1: CharKeyMapper.showInputMethodPicker(this); return true;
			case 2: new HideKeyboardClickListener(this, this).onClick(menuView); return true;
			case 3: new StartIntentClickListener(this).onClick(menuView); return true;
			case 4: new UtilityActionClickListener(this, this).onClick(menuView); return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered before GET_STATE is sent, so a reply cannot come in while no receiver is
		// listening.
		registerReceiver(stateReceiver, new IntentFilter("com.belvotor.gamekeyboard.REPORT_STATE"));
		if (standalone)
		{
			Intent intent = new Intent(this, PrivateService.class);
			intent.setAction("com.belvotor.gamekeyboard.GET_STATE");
			startService(intent);
		}
	}

	@Override
	protected void onPause()
	{
		// Unregistered before super.onPause, pairing the registration in onResume.
		unregisterReceiver(stateReceiver);
		super.onPause();
	}
}
