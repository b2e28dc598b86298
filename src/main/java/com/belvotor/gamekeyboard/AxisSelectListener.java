package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

  /**
   * Dialog click that saves a detected axis as a stick calibration. which indexes axisIndexes,
   * and each entry is an index into axes.
   */
  final class AxisSelectListener implements DialogInterface.OnClickListener {
    final GamepadKeyMapper mapper;
    private final ArrayList axisIndexes;
    private final int stickIndex, orientation;
    private final Context context;
    private final KeyboardController controller;

    AxisSelectListener(GamepadKeyMapper mapper, ArrayList axisIndexes, int stickIndex, int orientation, Context context, KeyboardController controller) {
        this.mapper = mapper; this.axisIndexes = axisIndexes; this.stickIndex = stickIndex; this.orientation = orientation;
        this.context = context; this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // The entry must be an Integer; anything else fails the cast.
      int c_index = (Integer)axisIndexes.get(which);
      if (stickIndex == 25) {
        if (orientation == 0) mapper.axisLeftX.save(context, "pref_key_axis_left_x", mapper.axes[c_index].code, mapper.axes[c_index].min, mapper.axes[c_index].max, mapper.axes[c_index].inverted);
        else                  mapper.axisLeftY.save(context, "pref_key_axis_left_y", mapper.axes[c_index].code, mapper.axes[c_index].min, mapper.axes[c_index].max, mapper.axes[c_index].inverted);
      } else if (stickIndex == 26) {
        if (orientation == 0) mapper.axisRightX.save(context, "pref_key_axis_right_x", mapper.axes[c_index].code, mapper.axes[c_index].min, mapper.axes[c_index].max, mapper.axes[c_index].inverted);
        else                  mapper.axisRightY.save(context, "pref_key_axis_right_y", mapper.axes[c_index].code, mapper.axes[c_index].min, mapper.axes[c_index].max, mapper.axes[c_index].inverted);
      }
      // Cleared so the list can be rebuilt; only the X step reopens showVerticalAxisDialog for the same
      // stick.
      axisIndexes.clear();
      if (orientation == 0) mapper.showVerticalAxisDialog(controller, stickIndex);
    }
  };
