/*
 * Serializable rating: the score is fixed at construction, while the tag text and detail stay
 * mutable.
 */
package com.soltafen.user.models

import java.io.Serializable

/**
 * The passenger's rating of a trip; templateContent holds the tags joined by "|".
 */
data class UserEvaluate(val serviceScore: Float? = 0f) : Serializable {
    var templateContent: String? = ""
    var detail: String? = ""
}
