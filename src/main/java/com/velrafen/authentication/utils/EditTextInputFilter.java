/*
 * Limits an EditText's length, choosing the limit by whether the text as it would read after the
 * edit holds a character from U+4E00 to U+9FA5.
 */
package com.velrafen.authentication.utils;

import android.text.InputFilter;
import android.widget.EditText;

public class EditTextInputFilter {
    /**
     * Keeps a text that holds Chinese characters to chineseMax characters and any other text to
     * otherMax characters.
     */
    public static void setMaxLength(EditText editText, int chineseMax, int otherMax) {
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String text = "" + dest.subSequence(0, dstart) + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            int max = text.matches("(?s).*[\\u4e00-\\u9fa5].*") ? chineseMax : otherMax;
            // keep is the room left once the replaced span is taken out: with max 15, a
            // 10-character field and 3 selected characters being replaced, keep is 15 - 7 = 8.
            int keep = max - (dest.length() - (dend - dstart));
            if (keep >= end - start) {
                return null;
            }
            return keep <= 0 ? "" : source.subSequence(start, start + keep);
        }});
    }
}
