package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog click that clears a saved stick calibration: stickIndex 25 is the left stick and 26 the
 * right, orientation 0 is X and any other value Y. Other sticks clear nothing.
 */
final class ResetListener implements DialogInterface.OnClickListener {
    final GamepadKeyMapper mapper;
    private final int stickIndex, orientation;
    private final Context context;
    private final ArrayList axisIndexes;
    private final KeyboardController controller;

    ResetListener(GamepadKeyMapper mapper, int stickIndex, int orientation, Context context, ArrayList axisIndexes, KeyboardController controller) {
        this.mapper = mapper; this.stickIndex = stickIndex; this.orientation = orientation;
        this.context = context; this.axisIndexes = axisIndexes; this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      if (stickIndex == 25) {
        if (orientation == 0) mapper.axisLeftX.clearSaved(context, "pref_key_axis_left_x");
        else                  mapper.axisLeftY.clearSaved(context, "pref_key_axis_left_y");
      } else if (stickIndex == 26) {
        if (orientation == 0) mapper.axisRightX.clearSaved(context, "pref_key_axis_right_x");
        else                  mapper.axisRightY.clearSaved(context, "pref_key_axis_right_y");
      }
      axisIndexes.clear();
      // The axis list is cleared either way, but only the X step reopens showVerticalAxisDialog.
      if (orientation == 0) mapper.showVerticalAxisDialog(controller, stickIndex);
    }
  };
