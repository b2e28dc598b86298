/*
 * Gives code that refers to resources through Res a second name for each generated R id, grouped
 * by resource kind in nested holder classes. Each field holds the int of one R constant, so both
 * names always reach the same resource. Many Res names differ from the names of the resources they
 * point at, a few pairs share one resource, and some fields hold Android framework ids rather than
 * ids of this app.
 */
package com.belvotor.gamekeyboard;

/**
 * Holders of the resource ids the code names through Res; each field is the id of the one resource
 * that holds the value.
 */
public final class Res {
	/**
	 * Text resources. Where a Res name and a resource name differ, callers use the Res name, while
	 * the resource name decides which text is loaded.
	 */
	public static final class StringRes {
		public static final int app_name = R.string.app_name;
		/**
		 * button_size_default and default_scale below hold the same id, R.string.default_scale, so
		 * either name reads the same default size text.
		 */
		public static final int button_size_default = R.string.default_scale;
		public static final int button_size_title = R.string.button_size_title;
		/**
		 * cancel and ok are framework ids from android.R.string, not resources of this app.
		 */
		public static final int cancel = android.R.string.cancel;
		public static final int clear = R.string.clear;
		public static final int default_backkey_action = R.string.default_backkey_action;
		/**
		 * Every default_button_* field points at a *_default_name string rather than at a string
		 * of its own name.
		 */
		public static final int default_button_a = R.string.button_a_default_name;
		public static final int default_button_b = R.string.button_b_default_name;
		public static final int default_button_c = R.string.button_c_default_name;
		/**
		 * The plain direction names, up, down, left, right and the four diagonals, read the left
		 * stick's default names, e.g. default_button_up reads left_stick_up_default_name.
		 */
		public static final int default_button_down = R.string.left_stick_down_default_name;
		public static final int default_button_down_left = R.string.left_stick_down_left_default_name;
		public static final int default_button_down_right = R.string.left_stick_down_right_default_name;
		public static final int default_button_l2 = R.string.button_l2_default_name;
		public static final int default_button_lb = R.string.button_lb_default_name;
		public static final int default_button_left = R.string.left_stick_left_default_name;
		public static final int default_button_r2 = R.string.button_r2_default_name;
		public static final int default_button_rb = R.string.button_rb_default_name;
		public static final int default_button_right = R.string.left_stick_right_default_name;
		/**
		 * The right stick's four directions keep the button_right_stick_* names in their
		 * resources.
		 */
		public static final int default_button_right_stick_down = R.string.button_right_stick_down_default_name;
		public static final int default_button_right_stick_left = R.string.button_right_stick_left_default_name;
		public static final int default_button_right_stick_right = R.string.button_right_stick_right_default_name;
		public static final int default_button_right_stick_up = R.string.button_right_stick_up_default_name;
		public static final int default_button_select = R.string.button_select_default_name;
		public static final int default_button_start = R.string.button_start_default_name;
		/**
		 * The four tilt directions each have their own default name string.
		 */
		public static final int default_button_tilt_down = R.string.button_tilt_down_default_name;
		public static final int default_button_tilt_left = R.string.button_tilt_left_default_name;
		public static final int default_button_tilt_right = R.string.button_tilt_right_default_name;
		public static final int default_button_tilt_up = R.string.button_tilt_up_default_name;
		public static final int default_button_up = R.string.left_stick_up_default_name;
		public static final int default_button_up_left = R.string.left_stick_up_left_default_name;
		public static final int default_button_up_right = R.string.left_stick_up_right_default_name;
		public static final int default_button_x = R.string.button_x_default_name;
		public static final int default_button_y = R.string.button_y_default_name;
		public static final int default_button_z = R.string.button_z_default_name;
		public static final int default_dpad_rotate = R.string.default_dpad_rotate;
		public static final int default_hotkey_gamepad = R.string.default_hotkey_gamepad;
		public static final int default_hotkey_mouse = R.string.default_hotkey_mouse;
		public static final int default_hotspot_corner = R.string.default_hotspot_corner;
		public static final int default_keyboard_layout = R.string.default_keyboard_layout;
		public static final int default_macro = R.string.default_macro;
		public static final int default_scale = R.string.default_scale;
		public static final int default_transparency = R.string.default_transparency;
		/**
		 * hardkey_default reads the unmapped_key string.
		 */
		public static final int hardkey_default = R.string.unmapped_key;
		public static final int macro_editor_title = R.string.macro_editor_title;
		public static final int ok = android.R.string.ok;
		/**
		 * opacity_default and default_transparency share R.string.default_transparency, so
		 * changing that one resource changes both.
		 */
		public static final int opacity_default = R.string.default_transparency;
		public static final int opacity_title = R.string.opacity_title;
		public static final int profile_default_name = R.string.profile_default_name;
		public static final int reset_default = R.string.reset_default;
		public static final int save = R.string.save;
	}

	/**
	 * Boolean defaults. Most names match their resource; the eight exceptions are 8way,
	 * digital_stick, dpad_separate, joystick, layout_custom, pan_bounded, right_stick_repeat and
	 * touchscreen, whose resources are named enable_*, often with the words in another order.
	 */
	public static final class BoolRes {
		public static final int default_8way_on = R.bool.enable_8way;
		public static final int default_an2an_on = R.bool.default_an2an_on;
		public static final int default_analog_on = R.bool.default_analog_on;
		public static final int default_bluez_on = R.bool.default_bluez_on;
		public static final int default_digital_left_stick_on = R.bool.default_digital_left_stick_on;
		public static final int default_digital_right_stick_on = R.bool.default_digital_right_stick_on;
		public static final int default_digital_stick_on = R.bool.enable_digital_stick;
		/**
		 * Example of the reordering: default_dpad_separate_on reads R.bool.enable_separate_dpad.
		 */
		public static final int default_dpad_separate_on = R.bool.enable_separate_dpad;
		public static final int default_fix_anr_on = R.bool.default_fix_anr_on;
		public static final int default_fix_hold_on = R.bool.default_fix_hold_on;
		public static final int default_hardkey_mapping_on = R.bool.default_hardkey_mapping_on;
		public static final int default_hotkey_on = R.bool.default_hotkey_on;
		public static final int default_icade_on = R.bool.default_icade_on;
		public static final int default_joystick_on = R.bool.enable_joystick;
		public static final int default_keyboard_on = R.bool.default_keyboard_on;
		public static final int default_layout_custom_on = R.bool.enable_custom_layout;
		public static final int default_layout_edit_on = R.bool.default_layout_edit_on;
		public static final int default_mini_map_on = R.bool.default_mini_map_on;
		public static final int default_modifier_combo_on = R.bool.default_modifier_combo_on;
		public static final int default_modifier_patch2_on = R.bool.default_modifier_patch2_on;
		public static final int default_modifier_patch_on = R.bool.default_modifier_patch_on;
		public static final int default_mouse_on = R.bool.default_mouse_on;
		public static final int default_onlive_on = R.bool.default_onlive_on;
		public static final int default_pan_bounded_on = R.bool.enable_pan_bounded;
		public static final int default_qwerty_first_on = R.bool.default_qwerty_first_on;
		public static final int default_read_key_event_on = R.bool.default_read_key_event_on;
		public static final int default_read_motion_event_on = R.bool.default_read_motion_event_on;
		public static final int default_read_mouse_event_on = R.bool.default_read_mouse_event_on;
		public static final int default_right_stick_repeat_on = R.bool.enable_right_stick_repeat;
		public static final int default_sensor_on = R.bool.default_sensor_on;
		public static final int default_sound_on = R.bool.default_sound_on;
		public static final int default_swipe_down_on = R.bool.default_swipe_down_on;
		public static final int default_swipe_left_on = R.bool.default_swipe_left_on;
		public static final int default_swipe_up_on = R.bool.default_swipe_up_on;
		public static final int default_touchscreen_on = R.bool.enable_touchscreen;
		public static final int default_unblock_on = R.bool.default_unblock_on;
		public static final int default_vibrate_on = R.bool.default_vibrate_on;
		public static final int default_warning_message_on = R.bool.default_warning_message_on;
	}

	/**
	 * Layout ids, except preferences, which holds the R.xml.prefs id even though it sits with the
	 * layouts.
	 */
	public static final class LayoutRes {
		public static final int aux_keyboard = R.layout.aux_keyboard;
		public static final int hotspot = R.layout.hotspot;
		public static final int input = R.layout.input;
		public static final int macro_editor = R.layout.macro_editor;
		public static final int preferences = R.xml.prefs;
		public static final int seekbar_dialog = R.layout.seekbar_dialog;
	}

	/**
	 * View ids looked up inside the layouts above.
	 */
	public static final class IdResources {
		public static final int add_key_button = R.id.add_key_button;
		public static final int add_step_button = R.id.add_step_button;
		public static final int delay_seek = R.id.delay_seek;
		public static final int hotspot_image = R.id.hotspot_image;
		public static final int macro_edit = R.id.macro_edit;
		public static final int remove_key_button = R.id.remove_key_button;
		public static final int remove_step_button = R.id.remove_step_button;
		public static final int repeat_check = R.id.repeat_check;
		public static final int seekbar = R.id.seekbar;
		public static final int seekbar_message = R.id.seekbar_message;
	}

	/**
	 * This app's own drawables; the button images are named in the separate res.DrawableRes class.
	 */
	public static final class DrawableRes {
		public static final int file_icon = R.drawable.file_icon;
		public static final int hotspot = R.drawable.hotspot;
		public static final int notification = R.drawable.notification;
	}

	/**
	 * Keyboard definitions kept as XML resources, so every field here is an R.xml id.
	 */
	public static final class KeyboardRes {
		public static final int gamepad = R.xml.gamepad;
		public static final int gamepad_alt = R.xml.gamepad_alt;
		public static final int main_n = R.xml.main_n;
		public static final int main_nm = R.xml.main_nm;
		public static final int main_s = R.xml.main_s;
		public static final int qwerty = R.xml.qwerty;
	}

	/**
	 * ButtonMenuListener shows dpadRotateEntries as the rows of its Rotation list.
	 */
	public static final class ArrayRes {
		public static final int dpadRotateEntries = R.array.dpad_rotate_entries;
		public static final int dpadRotateValues = R.array.dpad_rotate_values;
		/**
		 * key_names reads the hideable_keys_device_mode array, not an array of its own name.
		 */
		public static final int key_names = R.array.hideable_keys_device_mode;
		public static final int keyboardLayoutEntries = R.array.keyboard_layout_entries;
		public static final int keyboardLayoutValues = R.array.keyboard_layout_values;
	}

	/**
	 * The only holder named in lower case, after the resource type it holds.
	 */
	public static final class dimen {
		public static final int key_preview_size = R.dimen.key_preview_size;
	}
}
