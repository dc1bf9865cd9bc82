/*
 * Converts between server time text in yyyy-MM-dd HH:mm:ss and epoch milliseconds, and turns
 * server times into short relative labels. Each call builds its own SimpleDateFormat in the
 * device's time zone. A failed parse becomes 0, which formatDateText treats as unreadable.
 */
package cn.kt.baselib.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateUtils {
    /** The server's time format. */
    const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun formatDate(time: Long, pattern: String = DEFAULT_PATTERN): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(time)

    /** Milliseconds of [text] read with [pattern]; 0 when it is empty or does not match. */
    fun parseDate(text: String?, pattern: String = DEFAULT_PATTERN): Long {
        if (text.isNullOrEmpty()) return 0L
        return try {
            SimpleDateFormat(pattern, Locale.CHINA).parse(text)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
    }
}

/**
 * A server time as short text: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" earlier this
 * year, else "yyyy-MM-dd". Unreadable text is returned as it is.
 */
fun formatDateText(text: String?): String {
    val time = DateUtils.parseDate(text)
    if (time == 0L) return text ?: ""
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = time }
    val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
    // This counts days within one year: day 61 against day 60 gives 1. A time from the last day of
    // the previous year is not sameYear and gets the full date. A later time this year gives a
    // negative value and the MM-dd form.
    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
    return when {
        sameYear && dayDiff == 0 -> DateUtils.formatDate(time, "HH:mm")
        sameYear && dayDiff == 1 -> "昨天 " + DateUtils.formatDate(time, "HH:mm")
        sameYear -> DateUtils.formatDate(time, "MM-dd HH:mm")
        else -> DateUtils.formatDate(time, "yyyy-MM-dd")
    }
}
