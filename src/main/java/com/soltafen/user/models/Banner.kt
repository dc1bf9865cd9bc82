/*
 * Serializable home advert with title, image and link; absent fields stay empty strings.
 */
package com.soltafen.user.models

import java.io.Serializable

/**
 * Home advert.
 */
data class Banner(val id: String? = "") : Serializable {
    val title: String? = ""
    val image: String? = ""
    val url: String? = ""
}
