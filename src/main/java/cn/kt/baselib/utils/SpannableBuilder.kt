/*
 * Builds a SpannableString step by step. Each call adds one span over a clipped range of the same
 * text and returns the builder, and build hands back that text.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Chained text styling over the character range [start, end). */
class SpannableBuilder(text: CharSequence) {
    private val span = SpannableString(text)

    /** Text colour from a colour resource. */
    fun color(context: Context, start: Int, end: Int, @ColorRes colorRes: Int) =
        color(start, end, ContextCompat.getColor(context, colorRes))

    /** Text colour; highlight orange unless given. */
    fun color(start: Int, end: Int, @ColorInt color: Int = HIGHLIGHT) = apply {
        set(ForegroundColorSpan(color), start, end)
    }

    /** Text size in sp. */
    fun size(start: Int, end: Int, sp: Int) = apply {
        set(AbsoluteSizeSpan(sp, true), start, end)
    }

    /** Typeface style, bold unless given. */
    fun style(start: Int, end: Int, style: Int = Typeface.BOLD) = apply {
        set(StyleSpan(style), start, end)
    }

    /**
     * The same object is returned each time, so styling added after build also shows in text
     * already handed out.
     */
    fun build(): SpannableString = span

    private fun set(what: Any, start: Int, end: Int) {
        // Ranges outside the text are clipped instead of throwing.
        val s = start.coerceIn(0, span.length)
        // With text of length 5, (3, 9) becomes [3, 5) and (4, 2) becomes the empty [4, 4). The
        // exclusive edges keep the style off text typed right next to the range.
        val e = end.coerceIn(s, span.length)
        span.setSpan(what, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private val HIGHLIGHT = Color.parseColor("#FF8F1F")
    }
}
