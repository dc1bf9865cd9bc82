// Stand-in for EaseUI (com.hyphenate.easeui.utils.EaseUserUtils): with no user-profile provider,
// a user's nickname is the user name and the avatar view is left as it is.
package com.hyphenate.easeui.utils;

import android.widget.ImageView;
import android.widget.TextView;

public class EaseUserUtils {
    public static void setUserInfo(String username, TextView nameView, ImageView avatarView) {
        if (nameView != null) nameView.setText(username);
    }
}
