/*
 * Gives the on-screen button labels a second name in the res package, one field per R.string id of
 * the same name. Unlike res.DrawableRes, it also names the four diagonal directions, which have
 * labels but no images of their own. These label ids are different resources from the
 * *_default_name strings that Res.StringRes points at.
 */
package com.belvotor.gamekeyboard.res;

import com.belvotor.gamekeyboard.R;

/**
 * Ids of the label resources of the on-screen buttons.
 */
public final class StringRes {
	public static final int button_a = R.string.button_a;
	public static final int button_b = R.string.button_b;
	public static final int button_c = R.string.button_c;
	public static final int button_down = R.string.button_down;
	/**
	 * Diagonal labels have no matching drawable in res.DrawableRes.
	 */
	public static final int button_down_left = R.string.button_down_left;
	public static final int button_down_right = R.string.button_down_right;
	public static final int button_dpad = R.string.button_dpad;
	public static final int button_l2 = R.string.button_l2;
	public static final int button_lb = R.string.button_lb;
	public static final int button_left = R.string.button_left;
	public static final int button_left_stick = R.string.button_left_stick;
	public static final int button_r2 = R.string.button_r2;
	public static final int button_rb = R.string.button_rb;
	public static final int button_right = R.string.button_right;
	public static final int button_right_stick = R.string.button_right_stick;
	public static final int button_select = R.string.button_select;
	public static final int button_start = R.string.button_start;
	public static final int button_up = R.string.button_up;
	public static final int button_up_left = R.string.button_up_left;
	public static final int button_up_right = R.string.button_up_right;
	public static final int button_x = R.string.button_x;
	public static final int button_y = R.string.button_y;
	public static final int button_z = R.string.button_z;
}
