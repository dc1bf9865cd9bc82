/*
 * Short View and TextView extensions for visibility, enabled and selected state, and underlined
 * text. show and hide are pairs of the same states as visible and invisible.
 */
package cn.kt.baselib.utils

import android.graphics.Paint
import android.view.View
import android.widget.TextView

/** Hidden and taking no space. */
fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/** Hidden but keeping its space. */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/** Same as [visible]; pairs with [hide]. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Hidden but keeping its space, unlike [gone]. */
fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/** Marks a step as reached (the selected state of its drawable/colour). */
fun highlight(view: View) {
    // This only ever sets selected; nothing here clears it.
    view.isSelected = true
}

/** Underlines the text. */
fun TextView.decorate() {
    // The OR keeps the paint's other flags, and anti-aliasing is switched on with the underline.
    paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
    paint.isAntiAlias = true
}
