// Stand-in for Umeng share (com.umeng.socialize.UMShareAPI): no share SDK here, so profile
// requests start and then report an error to the listener; they never complete.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) return;
        listener.onStart(platform);
        listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE,
                new UnsupportedOperationException(platform + " login is not available in this build"));
    }

    /**
     * Does nothing here, whereas the library routes the result to the platform's auth or share
     * handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
