/*
 * File chooser set up with the ".gkp" extension and a file icon drawable.
 */
package com.belvotor.gamekeyboard;

import com.belvotor.utility.FileChooser;

public final class MacroFileChooser extends FileChooser {
	public MacroFileChooser() {
		super(new String[] {".gkp"}, Res.DrawableRes.file_icon);
	}
}
