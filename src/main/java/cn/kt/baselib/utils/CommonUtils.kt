/*
 * Small helpers shared across the app: hashing, phone and id number text, money and number
 * formatting, tab styling, dialing and logging. Most are extensions that accept a null receiver
 * and fall back to empty text or zero.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import cn.kt.baselib.R
import com.flyco.tablayout.SlidingTabLayout
import java.math.RoundingMode
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object CommonUtils {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }

    /** Normalises a picked contact number: drops spaces, dashes and a leading +86 / 86. */
    fun formatPhone(phone: String?): String {
        // For example, "+86 138-1234-5678" becomes "+8613812345678" after the replace, then
        // "13812345678". A 13-digit "8613812345678" gives the same result, and a null phone gives
        // empty text.
        var s = phone?.replace(Regex("[\\s-]"), "") ?: return ""
        if (s.startsWith("+86")) s = s.substring(3)
        else if (s.length == 13 && s.startsWith("86")) s = s.substring(2)
        return s
    }

    /** The library's tab look: no indicator, the selected title in the highlight colour. */
    fun setupTabLayout(tabLayout: SlidingTabLayout) {
        tabLayout.setIndicatorHeight(0f)
        tabLayout.setTextSelectColor(ContextCompat.getColor(tabLayout.context, R.color.base_highlight))
    }
}

/**
 * A new DecimalFormat is made on each call, with US symbols so the separator is always a dot.
 * HALF_UP rounds exact halves up, so formatMoney(0.125) gives "0.13" and formatNumber(12.0) gives
 * "12".
 */
private fun decimal(pattern: String) =
    DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply { roundingMode = RoundingMode.HALF_UP }

/** Money in yuan with two decimals ("0.00"); null is 0. */
fun Double?.formatMoney(pattern: String = "0.00"): String = decimal(pattern).format(this ?: 0.0)

/** A number without trailing zeros ("#.##": 12.5, 12, 0.35); null is 0. */
fun Double?.formatNumber(pattern: String = "#.##"): String = decimal(pattern).format(this ?: 0.0)

private val PHONE = Regex("^1[3-9]\\d{9}$")

/** Mainland mobile number: 11 digits starting 13-19. */
fun String?.isPhone(): Boolean = this != null && PHONE.matches(this)

/** Masks an id number, keeping the first 4 and last 4 characters. */
fun String?.formatIdCard(): String {
    if (this.isNullOrEmpty()) return ""
    // Text of eight characters or fewer is returned unmasked; an 18-character number keeps 4 and 4
    // characters around 10 stars.
    if (length <= 8) return this
    return substring(0, 4) + "*".repeat(length - 8) + substring(length - 4)
}

/** The pay password as the server expects it: the MD5 of the digits. */
fun String?.encrypt(): String = CommonUtils.md5(this ?: "")

/** Opens the dialer with [phone] filled in. */
fun Context.callPhone(phone: String?) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone ?: ""}"))
    // The new-task flag lets a non-activity context start the dialer; ACTION_DIAL only fills in
    // the number and needs no call permission.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** Debug log tagged with the receiver's class name (or the receiver itself if it is a String). */
fun Any?.log(msg: Any?) {
    // Anonymous classes have an empty simple name, so the full class name is used as their tag.
    val tag = when (this) {
        is String -> this
        null -> "null"
        else -> this.javaClass.simpleName.ifEmpty { this.javaClass.name }
    }
    Log.d(tag, "$msg")
}
