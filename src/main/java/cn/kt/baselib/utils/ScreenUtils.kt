/*
 * Reads the screen width in pixels from a fragment's resources.
 */
package cn.kt.baselib.utils

import androidx.fragment.app.Fragment

object ScreenUtils {
    /** Screen width in pixels. */
    fun getScreenWidth(fragment: Fragment): Int = fragment.resources.displayMetrics.widthPixels
}
