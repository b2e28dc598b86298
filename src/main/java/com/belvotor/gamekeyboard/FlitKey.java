/*
 * Keyboard key that reads extra XML attributes for flick characters, flick labels and an icon. It
 * also accepts a packed form of the same data inside the standard text and popupCharacters
 * attributes. A key counts as flick-capable when a flitCharacters attribute is set, or when its
 * text starts with the prefix. The key with code -3 gets a shifted touch area, and a release
 * toggles the pressed state.
 */
package com.belvotor.gamekeyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.util.Xml;

public final class FlitKey extends Keyboard.Key {
    /**
     * Four; every prefix check and slice below is measured from it.
     */
    private static final int flitPrefixLength = "flit".length();
    public CharSequence flitCharacters;
    public CharSequence flitCharactersShifted;
    public CharSequence flitLabels;
    public CharSequence flitLabelsShifted;
    /**
     * -1 until a keyIcon attribute is read; getAttributeResourceValue gives 0 when the value is
     * not a resource.
     */
    public int keyIcon = -1;
    public final boolean isFlit;

    public FlitKey(Resources resources, Keyboard.Row row, int x, int y, XmlResourceParser parser) {
        super(resources, row, x, y, parser);

        AttributeSet attrs = Xml.asAttributeSet(parser);

        int count = attrs.getAttributeCount();

        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);

            if (name.equals("keyIcon")) {
                this.keyIcon = attrs.getAttributeResourceValue(i, 0);
            } else if (name.equals("flitCharacters")) {
                this.flitCharacters = attrs.getAttributeValue(i);
            } else if (name.equals("flitCharactersShifted")) {
                this.flitCharactersShifted = attrs.getAttributeValue(i);
            } else if (name.equals("flitLabels")) {
                this.flitLabels = attrs.getAttributeValue(i);
            } else if (name.equals("flitLabelsShifted")) {
                this.flitLabelsShifted = attrs.getAttributeValue(i);
            }
        }

        // Explicit attributes win; the packed form in text is parsed only when no flitCharacters
        // attribute was given.
        if (flitCharacters != null) {
            isFlit = true;
        } else if (text != null && text.length() > flitPrefixLength
                && text.subSequence(0, flitPrefixLength).equals("flit")) {
            isFlit = true;

            // flitCharacters takes everything after the prefix, while text keeps only what follows
            // a fixed nine-character field after the prefix. Example: text "flitABCDEFGHIflitJKL"
            // gives flitCharacters "ABCDEFGHIflitJKL" and text "flitJKL", which the next step
            // reads as the shifted set "JKL", leaving text null.
            flitCharacters = text.subSequence(flitPrefixLength, text.length());
            text = (text.length() > 9 + flitPrefixLength) ? text.subSequence(9 + flitPrefixLength, text.length()) : null;
            flitCharactersShifted = null;

            if (text != null && text.length() > flitPrefixLength && text
                    .subSequence(0, flitPrefixLength).equals("flit")) {
                flitCharactersShifted = text.subSequence(flitPrefixLength, text.length());

                text = (text.length() > 9 + flitPrefixLength) ? text.subSequence(9 + flitPrefixLength, text.length()) : null;
            }

            flitLabels = null;

            // popupCharacters is unpacked the same way into flitLabels and then flitLabelsShifted;
            // when nine or fewer characters follow the prefix, popupCharacters becomes null.
            if (popupCharacters != null && popupCharacters.length() > flitPrefixLength && popupCharacters
                    .subSequence(0, flitPrefixLength).equals("flit")) {
                flitLabels = popupCharacters.subSequence(flitPrefixLength, popupCharacters.length());
                popupCharacters = (popupCharacters.length() > 9 + flitPrefixLength) ? popupCharacters.subSequence(9 + flitPrefixLength, popupCharacters.length()) : null;
            }

            flitLabelsShifted = null;

            if (popupCharacters != null && popupCharacters.length() > flitPrefixLength && popupCharacters
                    .subSequence(0, flitPrefixLength).equals("flit")) {
                flitLabelsShifted = popupCharacters.subSequence(flitPrefixLength, popupCharacters.length());

                popupCharacters = (popupCharacters.length() > 9 + flitPrefixLength) ? popupCharacters.subSequence(9 + flitPrefixLength, popupCharacters.length()) : null;
            }
        } else {
            isFlit = false;
        }
    }

    @Override
    public final boolean isInside(int x, int y) {
        // For the key with code -3 the touch point is tested at y - 10, so that key's hit area
        // sits 10 pixels lower than its drawn bounds.
        return super.isInside(x, (this.codes[0] == -3) ? (y - 10) : y);
    }

    @Override
    public final void onReleased(boolean inside) {
        // Toggles rather than clears, so each release flips the pressed state and the key behaves
        // as a latch.
        pressed = !pressed;
    }
}
