// Stand-in for ZXingLite's camera scanning (com.king.zxing.CaptureHelper + OnCaptureCallback): there is
// no camera here, so nothing is previewed or decoded; on resume the text set in the system property
// "scanner.text" (if any) is handed to the callback as the decoded QR code.
package com.king.zxing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View

interface OnCaptureCallback {
    /** True when the result is handled by the caller. */
    fun onResultCallback(result: String?): Boolean
}

class CaptureHelper(private val activity: Activity, surfaceView: SurfaceView?, viewfinderView: View?) {
    private var callback: OnCaptureCallback? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setOnCaptureCallback(callback: OnCaptureCallback?): CaptureHelper {
        this.callback = callback
        return this
    }

    fun onCreate() {}

    fun onResume() {
        val text = System.getProperty("scanner.text") ?: return
        handler.post {
            // The returned flag is ignored here; the library, on false, finishes the activity with
            // the text as its result.
            if (!activity.isFinishing) callback?.onResultCallback(text)
        }
    }

    fun onPause() {
        handler.removeCallbacksAndMessages(null)
    }

    fun onDestroy() {}
}
