package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog click that clears a saved stick calibration: axisId 25 is the left stick and 26 the
 * right, axisIndex 0 is X and any other index Y. Other ids clear nothing.
 */
final class ResetListener implements DialogInterface.OnClickListener {
    final GamepadKeyMapper service;
    private final int axisId, axisIndex;
    private final Context context;
    private final ArrayList choices;
    private final KeyboardController owner;

    ResetListener(GamepadKeyMapper s, int axisId, int axisIndex, Context ctx, ArrayList c, KeyboardController ctrl) {
        this.service = s; this.axisId = axisId; this.axisIndex = axisIndex;
        this.context = ctx; this.choices = c; this.owner = ctrl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
      if (axisId == 25) {
        if (axisIndex == 0) service.axisLeftX.clearSaved(context, "pref_key_axis_left_x");
        else                service.axisLeftY.clearSaved(context, "pref_key_axis_left_y");
      } else if (axisId == 26) {
        if (axisIndex == 0) service.axisRightX.clearSaved(context, "pref_key_axis_right_x");
        else                service.axisRightY.clearSaved(context, "pref_key_axis_right_y");
      }
      choices.clear();
      // The choices list is cleared either way, but only the X step reopens showVerticalAxisDialog.
      if (axisIndex == 0) service.showVerticalAxisDialog(owner, axisId);
    }
  };
