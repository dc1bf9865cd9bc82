/*
 * Scans a QR code and hands the trimmed text back to the caller as the driver id. A blank or
 * whitespace-only scan leaves the scanner open with a toast. The capture helper is created once,
 * and the activity passes its own lifecycle calls on to it in the same order.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.king.zxing.CaptureHelper
import com.king.zxing.OnCaptureCallback
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_scaner_code.*

/**
 * 扫描司机二维码，以"data_driver_id"返回司机ID。
 */
class ActivityScanerCode : TitleActivity(), OnCaptureCallback {

    // Lazy, because surfaceView exists only after setContentView. Its first use is in onCreate,
    // after the layout is set.
    private val captureHelper by lazy { CaptureHelper(this, surfaceView, null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scaner_code)
        title = "扫一扫"
        // The callback is registered before the helper's onCreate, so results from the very first
        // frames reach onResultCallback.
        captureHelper.setOnCaptureCallback(this).onCreate()
    }

    override fun onResultCallback(result: String?): Boolean {
        // Trimming first means a scan of only spaces counts as empty. For example, " 123 " returns
        // "123", and "   " keeps scanning.
        val driverId = result?.trim()
        if (driverId.isNullOrEmpty()) {
            Toast.makeText(this, "未识别到司机二维码", Toast.LENGTH_SHORT).show()
            return true
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("data_driver_id", driverId))
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        captureHelper.onResume()
    }

    override fun onPause() {
        // The helper is paused before the activity's own onPause, and in onDestroy it is released
        // before super.
        captureHelper.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        captureHelper.onDestroy()
        super.onDestroy()
    }
}
