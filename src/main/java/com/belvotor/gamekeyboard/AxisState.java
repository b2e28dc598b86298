package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvotor.utility.CharKeyMapper;

/**
   * Helper class to track individual axes. Used to identify the 4 main axes:
   * Left Stick(x:0, y:1) and Right Stick (x:2, y:5)
   */
  final class AxisState {
    boolean active;
    long center;  // raw center value
    long deadzone; // suggested deadzone
    int orientation;
    public long max;
    public long min;
    private boolean initialized;
    public boolean inverted;
    public int code;

    /**
     * Sets code to -1 and the given range; the tracking fields stay at their defaults until
     * reset.
     */
    AxisState(final GamepadKeyMapper gkm, final long min, final long max) {
      this.service = gkm;
      setRange(-1, min, max, false);
    }

    // Distance of a sample from the recorded center.
    final long distanceFromCenter(final long source_value) {
      return Math.abs(source_value - center);
    }

    private void setRange(final int code, final long min, final long max, final boolean inverted) {
      this.code = code;
      this.min = min;
      this.max = max;
      this.inverted = inverted;
    }

    final void deactivate() {
      active = false;
    }

    // Clears the tracked range so the next sample starts it again; code and deadzone stay.
    final void resetBounds() {
      min = 65535;
      max = -65535;
      initialized = false;
      deactivate();
    }

    // Scale the source down to the range 0-255 (assuming that range).
    public final long normalize(long source) {
      // An empty or reversed range gives the midpoint 127. For example min 0, max 1023 and source
      // 512 give 127, or 128 when inverted.
      if (max <= min) return 127;
      if (source < min) source = min;
      if (source > max) source = max;
      long result = ((source - min) * 255 / (max - min));
      if (result < 0) result = 0;
      if (result > 255) result = 255;
      if (inverted) result = 255 - result;
      return result;
    }

    public final void reset() {
      code = -1;
      inverted = false;
      // Reversed range so the first tracked sample sets both min and max.
      min = 65535;
      max = -65535;
      initialized = false;
      active = false;
      orientation = -1;
      deadzone = 10;
    }

    public final void clearSaved(final Context context, final String pref_key) {
      // Same in-memory state as a missing preference; the saved key is then removed.
      code = -1;
      min = 0;
      max = 255;
      inverted = false;
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      if (preferences != null) {
    	  final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.remove(pref_key);
          editor.commit();
        }
      }
    }

    public final void save(final Context context, final String pref_key, final int code, final long min, final long max, final boolean inverted) {
      setRange(code, min, max, inverted);
      // Stored as "code,min,max,inverted", for example "3,0,255,1"; load reads this same layout.
      CharKeyMapper.putString(context, pref_key, new StringBuilder().append(this.code)
                      .append(",")
                      .append(this.min)
                      .append(",")
                      .append(this.max)
                      .append(",")
                      .append(this.inverted ? "1" : "0")
                      .toString() );
    }

    public final boolean matches(final int source_code, final long source_value){
      // The code must be 0 or more, so an axis with code -1 never matches.
      return source_code >= 0 && source_code == code     
          && source_value >= min && source_value <= max;
    }

    public final void load(final Context context, final String pref_key) {
      // Use "-1, 0, 255, 0" as the default preference.
      final String s =  CharKeyMapper.getString(context, pref_key, "-1,0,255,0");
      int new_value = -1;
      long new_min = 0, new_max = 255;
      boolean new_inv = false;
      boolean error = false;
      final String[] axis_info = s.split(",");
      if (axis_info != null && axis_info.length == 4) {
        try {
          new_value = Integer.parseInt(axis_info[0]);
          new_min = Long.parseLong(axis_info[1]);
          new_max = Long.parseLong(axis_info[2]);
          new_inv = Integer.parseInt(axis_info[3]) == 1;
        } catch (final Exception e) {
          error = true;
        }
      } else {
        error = true;
      }
      // Any malformed or partial entry falls back to the defaults as a whole.
      if (error) {
        new_value = -1;
        new_min = 0; new_max = 255;
        new_inv = false;
      }
      setRange(new_value, new_min, new_max, new_inv);
    }

     // Adjust max, min.
    public final boolean track(long source_value) {
      if (source_value > max) max = source_value;
      if (source_value < min) min = source_value;
      if (!initialized) {
        initialized = true;
        center = source_value;
      }
      // The first move past the deadzone fixes the direction. For example, with center 128 and
      // deadzone 10, a sample of 110 means not inverted and 146 means inverted.
      if (!active) {
        // Based on the 1st sample of the axis, determine
        // whether the value is inverted.
        if (source_value < center - deadzone) {
          active = true;
          inverted = false;
        } else if (source_value > center + deadzone) {
          active = true;
          inverted = true;
        } else {
          return false;
        }
      }

      // Recalculate center.
      final long calculated_center = (max + min) / 2;
      // The center only moves up when not inverted and down when inverted, so the half of the
      // range seen first does not pull it.
      if ((!inverted && calculated_center > center) ||
          (inverted && calculated_center < center)) {
        center = calculated_center;
      }
      return false;
    }

    final GamepadKeyMapper service;
  }
