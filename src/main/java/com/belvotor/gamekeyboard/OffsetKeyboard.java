/*
 * Keyboard whose keys are all built as FlitKey and whose reported height can be raised by an extra
 * amount. While the layout is parsed it remembers the key with code 10 (newline) and the key with
 * code -3. resetEnterKey later strips the remembered newline key's text, popup and label.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public final class OffsetKeyboard extends Keyboard {
    private Key enterKey;
    private Key padKey;

    private int extraHeight = 0;

    public OffsetKeyboard(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Does nothing when the layout has no key with code 10; the preview icon is reset to its
     * intrinsic size.
     */
    final void resetEnterKey() {
        if (enterKey != null) {
            enterKey.text = null;
            enterKey.popupCharacters = null;
            enterKey.popupResId = 0;
            enterKey.label = null;

            if (enterKey.iconPreview != null) {
                enterKey.iconPreview.setBounds(0, 0, enterKey.iconPreview.getIntrinsicWidth(),
                        enterKey.iconPreview.getIntrinsicHeight());
            }
        }
    }

    public final void setExtraHeight(int height) {
        extraHeight = height;
    }

    @Override
    protected final Key createKeyFromXml(Resources res, Row parent,
            int x, int y, XmlResourceParser parser) {
        Key key = new FlitKey(res, parent, x, y, parser);

        // When several keys share a code, the last one parsed is kept.
        if (key.codes[0] == 10) {
            enterKey = key;
        } else if (key.codes[0] == -3) {
            padKey = key;
        }

        return key;
    }

    @Override
    public final int getHeight() {
        // Only the reported height changes; key positions stay as they were parsed.
        return super.getHeight() + extraHeight;
    }
}
