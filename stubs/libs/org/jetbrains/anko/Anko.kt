// Stand-in for Anko Commons (org.jetbrains.anko): the Context/Activity/View helpers this app
// calls (startActivity, startActivityForResult, intentFor, dip, toast, find, textColor,
// backgroundColor, matchParent/wrapContent, AnkoLogger, bundleOf), same signatures as Anko.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import org.jetbrains.anko.internals.AnkoInternals
import java.io.Serializable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(this, T::class.java, params)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(@IdRes id: Int): T = findViewById<View>(id) as T

/**
 * Anko's getter for this property is deprecated at error level, so Kotlin code can't read it, and
 * it throws if reached. This stub returns the current text color.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

/**
 * As with textColor, Anko gives this property no usable getter. This stub returns the color of a
 * ColorDrawable background, and Color.TRANSPARENT for any other background or none.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    set(v) = setBackgroundColor(v)

val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.let { if (it.length <= 23) it else it.substring(0, 23) }
}

@Suppress("UNCHECKED_CAST")
fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val b = Bundle()
    for (p in params) {
        val (k, v) = p
        when (v) {
            null -> b.putSerializable(k, null)
            is Boolean -> b.putBoolean(k, v)
            is Byte -> b.putByte(k, v)
            is Char -> b.putChar(k, v)
            is Short -> b.putShort(k, v)
            is Int -> b.putInt(k, v)
            is Long -> b.putLong(k, v)
            is Float -> b.putFloat(k, v)
            is Double -> b.putDouble(k, v)
            is String -> b.putString(k, v)
            is CharSequence -> b.putCharSequence(k, v)
            is Parcelable -> b.putParcelable(k, v)
            is Serializable -> b.putSerializable(k, v)
            is BooleanArray -> b.putBooleanArray(k, v)
            is ByteArray -> b.putByteArray(k, v)
            is CharArray -> b.putCharArray(k, v)
            is DoubleArray -> b.putDoubleArray(k, v)
            is FloatArray -> b.putFloatArray(k, v)
            is IntArray -> b.putIntArray(k, v)
            is LongArray -> b.putLongArray(k, v)
            is ShortArray -> b.putShortArray(k, v)
            is Array<*> -> when {
                v.isArrayOf<String>() -> b.putStringArray(k, v as Array<String>)
                v.isArrayOf<CharSequence>() -> b.putCharSequenceArray(k, v as Array<CharSequence>)
                v.isArrayOf<Parcelable>() -> b.putParcelableArray(k, v as Array<Parcelable>)
                else -> throw IllegalArgumentException("Unsupported bundle component (${v.javaClass})")
            }
            is Bundle -> b.putBundle(k, v)
            else -> throw IllegalArgumentException("Unsupported bundle component (${v.javaClass})")
        }
    }
    return b
}
