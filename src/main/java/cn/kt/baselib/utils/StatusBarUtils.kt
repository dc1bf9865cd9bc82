/*
 * Changes the status bar of an activity's window: the tone of its icons through the system UI
 * flags, and its background colour.
 */
package cn.kt.baselib.utils

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt

object StatusBarUtils {
    /** Dark (or light) status bar icons; false where the system can't do it (before Android 6). */
    fun setLightStatusBar(activity: Activity, dark: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val decor = activity.window.decorView
        val flags = decor.systemUiVisibility
        // Only the light-status-bar bit is set or cleared; all other visibility flags are kept.
        decor.systemUiVisibility = if (dark) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        return true
    }

    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        activity.window.apply {
            // The colour only shows when translucency is off and the window draws its own bar
            // background.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = color
        }
    }
}
