/*
 * Gives the on-screen button images a second name in the res package, one field per R.drawable id
 * of the same name. The d-pad and each stick have a single image, and the four directions have
 * their own images, but there are none for the diagonals.
 */
package com.belvotor.gamekeyboard.res;

import com.belvotor.gamekeyboard.R;

/**
 * Ids of the drawable resources of the on-screen buttons.
 */
public final class DrawableRes {
	public static final int button_a = R.drawable.button_a;
	public static final int button_b = R.drawable.button_b;
	public static final int button_c = R.drawable.button_c;
	public static final int button_down = R.drawable.button_down;
	/**
	 * One image stands for the whole d-pad, next to the separate up, down, left and right images.
	 */
	public static final int button_dpad = R.drawable.button_dpad;
	public static final int button_l2 = R.drawable.button_l2;
	public static final int button_lb = R.drawable.button_lb;
	public static final int button_left = R.drawable.button_left;
	/**
	 * Each stick is drawn from a single image; no per-direction stick images are named here.
	 */
	public static final int button_left_stick = R.drawable.button_left_stick;
	public static final int button_r2 = R.drawable.button_r2;
	public static final int button_rb = R.drawable.button_rb;
	public static final int button_right = R.drawable.button_right;
	public static final int button_right_stick = R.drawable.button_right_stick;
	public static final int button_select = R.drawable.button_select;
	public static final int button_start = R.drawable.button_start;
	public static final int button_up = R.drawable.button_up;
	public static final int button_x = R.drawable.button_x;
	public static final int button_y = R.drawable.button_y;
	public static final int button_z = R.drawable.button_z;
}
