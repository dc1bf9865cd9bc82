/*
 * Extension readers for Gson JsonObject values that never throw on absent or mistyped data.
 */
package cn.kt.baselib.utils

import com.google.gson.JsonObject

// Null-safe readers of Gson objects: a missing key, a JSON null or a wrong type gives the default.

fun JsonObject?.optString(key: String): String {
    val e = this?.get(key) ?: return ""
    // Numbers and booleans come back as their text, and objects and arrays as their JSON text.
    return if (e.isJsonPrimitive) e.asString else if (e.isJsonNull) "" else e.toString()
}

fun JsonObject?.optInt(key: String): Int {
    val e = this?.get(key) ?: return 0
    return try {
        // A non-numeric string throws NumberFormatException, which becomes 0.
        if (e.isJsonPrimitive) e.asNumber.toInt() else 0
    } catch (ex: NumberFormatException) {
        0
    }
}

fun JsonObject?.optDouble(key: String): Double {
    val e = this?.get(key) ?: return 0.0
    return try {
        if (e.isJsonPrimitive) e.asDouble else 0.0
    } catch (ex: NumberFormatException) {
        0.0
    }
}

fun JsonObject?.optJsonObject(key: String): JsonObject {
    val e = this?.get(key)
    return if (e != null && e.isJsonObject) e.asJsonObject else JsonObject()
}
