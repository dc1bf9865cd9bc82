/*
 * An EditText whose only input filter caps the text by weight instead of by character count. It
 * reads the cap from android:maxLength. The filter replaces any filters set from XML, so the
 * platform's own maxLength filter no longer applies.
 */
package cn.kt.baselib.view

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Text input limited by weighted length: an ASCII character counts 0.5, any other 1. The limit is
 * android:maxLength (200 when not set).
 */
class LengthEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs, android.R.attr.editTextStyle) {

    private val maxWeight = attrs?.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_MAX)?.takeIf { it > 0 } ?: DEFAULT_MAX

    init {
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            var room = maxWeight - weight(dest, 0, dstart) - weight(dest, dend, dest.length)
            var i = start
            while (i < end) {
                val w = if (source[i].code < 128) 0.5 else 1.0
                if (w > room) break
                room -= w
                i++
            }
            // A null result keeps the whole insertion; otherwise only the part that fits is
            // inserted.
            if (i == end) null else source.subSequence(start, i)
        })
    }

    private fun weight(s: Spanned, from: Int, to: Int): Double {
        var w = 0.0
        for (i in from until to) w += if (s[i].code < 128) 0.5 else 1.0
        return w
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        const val DEFAULT_MAX = 200
    }
}
