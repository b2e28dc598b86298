package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

  /**
   * Dialog click that saves a detected axis as a stick calibration. which indexes presets, and
   * each preset is an index into axes.
   */
  final class AxisSelectListener implements DialogInterface.OnClickListener {
    final GamepadKeyMapper service;
    private final ArrayList presets;
    private final int axisId, axisIndex;
    private final Context context;
    private final KeyboardController owner;

    AxisSelectListener(GamepadKeyMapper s, ArrayList p, int axisId, int axisIndex, Context ctx, KeyboardController ctrl) {
        this.service = s; this.presets = p; this.axisId = axisId; this.axisIndex = axisIndex;
        this.context = ctx; this.owner = ctrl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // The preset must be an Integer; anything else fails the cast.
      int c_index = (Integer)presets.get(which);
      if (axisId == 25) {
        if (axisIndex == 0) service.axisLeftX.save(context, "pref_key_axis_left_x", service.axes[c_index].value, service.axes[c_index].min, service.axes[c_index].max, service.axes[c_index].inverted);
        else                service.axisLeftY.save(context, "pref_key_axis_left_y", service.axes[c_index].value, service.axes[c_index].min, service.axes[c_index].max, service.axes[c_index].inverted);
      } else if (axisId == 26) {
        if (axisIndex == 0) service.axisRightX.save(context, "pref_key_axis_right_x", service.axes[c_index].value, service.axes[c_index].min, service.axes[c_index].max, service.axes[c_index].inverted);
        else                service.axisRightY.save(context, "pref_key_axis_right_y", service.axes[c_index].value, service.axes[c_index].min, service.axes[c_index].max, service.axes[c_index].inverted);
      }
      // Cleared so the list can be rebuilt; only the X step reopens showVerticalAxisDialog for the same
      // stick.
      presets.clear();
      if (axisIndex == 0) service.showVerticalAxisDialog(owner, axisId);
    }
  };
