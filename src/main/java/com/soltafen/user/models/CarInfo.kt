/*
 * Serializable car record in which only driverId takes part in data-class equality.
 */
package com.soltafen.user.models

import java.io.Serializable

data class CarInfo(
        val driverId: String? = ""
) : Serializable{
    val vehicleNo: String? = ""
    val brand: String? = ""
    val model: String? = ""
}
