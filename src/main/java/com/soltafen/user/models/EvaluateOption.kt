/*
 * Rating tag text with a mutable isSelected flag, false when each tag is parsed.
 */
package com.soltafen.user.models

/**
 * Rating tag shown after a trip.
 */
data class EvaluateOption(val content: String? = "") {
    var isSelected: Boolean = false
}
