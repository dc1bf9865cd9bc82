// Stand-in for EaseUI (com.hyphenate.easeui.utils.EaseCommonUtils): a message's one-line digest,
// empty since this chat stand-in carries no message bodies.
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMMessage;

public class EaseCommonUtils {
    public static String getMessageDigest(EMMessage message, Context context) {
        return "";
    }
}
