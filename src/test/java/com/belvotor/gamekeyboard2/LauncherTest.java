/*
 * Starts the Launcher activity the way the home screen does and checks its first-run mode
 * question, its buttons and its More menu. PickerShadow replaces
 * InputMethodManager.showInputMethodPicker with a flag, so the menu's input-method entry can be
 * checked without a system picker. The preference pref_key_set_operation_mode decides whether the
 * standalone question shows: launch(boolean) sets it to 1 along with a standalone flag, so no
 * question is asked. menu() opens the More dialog, reads its titles and can click one, and
 * nextActivity() reads the application's queue of started activities.
 */
package com.belvotor.gamekeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.belvotor.gamekeyboard.GamepadEdit;
import com.belvotor.gamekeyboard.SoftKeyboardSettings;
import com.belvotor.utility.CharKeyMapper;
import com.xunijianpans.jzp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PickerShadow.class)
public class LauncherTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Records the input method picker the platform would show. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager
	{
		/**
		 * Static because Robolectric creates the shadow instance; tests reset it before use.
		 */
		static boolean pickerShown;

		@Implementation
		protected void showInputMethodPicker()
		{
			pickerShown = true;
		}
	}

	// the Launcher as Android's launcher starts it
	private Launcher launch()
	{
		// ACTION_MAIN with CATEGORY_LAUNCHER matches a start from the home screen; setup runs
		// create through resume.
		return Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Launcher.class)).setup().get();
	}

	private Launcher launch(boolean standalone)
	{
		CharKeyMapper.putString(app, "pref_key_set_operation_mode", "1");
		CharKeyMapper.setBooleanPref(app, "pref_key_standalone_on", standalone);
		return launch();
	}

	// opens the More menu and returns its item titles; pick (if not null) is then selected
	private List<String> menu(Launcher launcher, String pick)
	{
		// Idling lets the click show its dialog; the latest dialog is taken to be the menu.
		launcher.findViewById(R.id.menu).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(list.getAdapter().getItem(i).toString());
		if (pick != null)
		{
			int i = titles.indexOf(pick);
			// performItemClick needs the item view, position and id, all taken from the adapter,
			// so the list's click listener gets what a tap would give.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			ShadowLooper.idleMainLooper();
		}
		return titles;
	}

	private Intent nextActivity()
	{
		// Starts are read from the application's shadow, so activities started from any context of
		// the app show up here in order.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstStartAsksForStandaloneMode()
	{
		Launcher launcher = launch();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// No turns standalone off, stores a mode and hides Start.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(CharKeyMapper.getBooleanPref(app, "pref_key_standalone_on"));
		assertFalse(launcher.standalone);
		assertEquals(View.GONE, launcher.findViewById(R.id.start).getVisibility());

		// asked again only while no mode was chosen; Yes (su gives root) turns standalone on
		launch();
		// With a mode stored no new dialog appears, so the latest is still the first; clearing the
		// mode to an empty string makes the next launch ask again.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		CharKeyMapper.putString(app, "pref_key_set_operation_mode", "");
		launcher = launch();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(CharKeyMapper.getBooleanPref(app, "pref_key_standalone_on"));
		assertTrue(launcher.standalone);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.start).getVisibility());
		// Yes also stores mode 1.
		assertEquals("1", CharKeyMapper.getString(app, "pref_key_set_operation_mode", ""));
	}

	@Test
	public void buttonsOpenTheirScreensAndExit()
	{
		// A launch that is not standalone; Settings and Layout test each start their activity and
		// leave the launcher open, and only Exit finishes it.
		Launcher launcher = launch(false);
		launcher.findViewById(R.id.settings).performClick();
		assertEquals(SoftKeyboardSettings.class.getName(), nextActivity().getComponent().getClassName());
		launcher.findViewById(R.id.layout_test).performClick();
		assertEquals(GamepadEdit.class.getName(), nextActivity().getComponent().getClassName());
		assertFalse(launcher.isFinishing());
		launcher.findViewById(R.id.exit).performClick();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void inputMethodMenuOffersPickerProfilesAndUtility()
	{
		Launcher launcher = launch(false);
		// A launch that is not standalone has no Launch entry in the menu, and menuType is 1.
		assertFalse(menu(launcher, null).toString().contains("Launch"));
		assertEquals(1, launcher.menuType);

		PickerShadow.pickerShown = false;
		menu(launcher, "Input method");
		assertTrue(PickerShadow.pickerShown);

		// Kept to prove that Load profile opens a new dialog and does not reuse one already shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		menu(launcher, "Load profile");
		AlertDialog profiles = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, profiles);
		assertTrue(profiles.isShowing());
		// The profile chooser is identified by its literal title string.
		assertEquals("选择配置文件", shadowOf(profiles).getTitle().toString());

		menu(launcher, "Utility action");
		// Utility action starts an intent with CATEGORY_HOME.
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void standaloneMenuLaunchesTheProfilesApp()
	{
		// The saved profile name is used as a package name; the standalone menu (type 2) offers
		// Launch plus that name, and picking it starts ACTION_MAIN limited to that package.
		CharKeyMapper.putString(app, "pref_key_save_profile", "com.example.game");
		Launcher launcher = launch(true);
		menu(launcher, "Launch com.example.game");
		assertEquals(2, launcher.menuType);
		Intent launch = nextActivity();
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertEquals("com.example.game", launch.getPackage());
	}
}
