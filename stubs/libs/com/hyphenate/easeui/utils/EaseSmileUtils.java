// Stand-in for EaseUI (com.hyphenate.easeui.utils.EaseSmileUtils): text as a Spannable (no emoji
// images here).
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
