// Stand-in for the app's Umeng share wrapper (com.share.util.ShareUtils): there is no share SDK
// here, so shareWeb starts and then reports an error to the listener; it never succeeds.
package com.share.util

import android.app.Activity
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

object ShareUtils {

    fun shareWeb(activity: Activity?, platform: SHARE_MEDIA, title: String, desc: String, url: String, listener: UMShareListener) {
        listener.onStart(platform)
        listener.onError(platform, UnsupportedOperationException("$platform sharing is not available in this build"))
    }
}
