/*
 * Carries a driver's profile, ratings and vehicle details as one value that Java serialization can
 * write and read.
 */
package com.soltafen.user.models

import java.io.Serializable

/**
 * Equality, hashCode and copy use only driverId, because the other fields are declared in the body
 * rather than the constructor.
 */
data class DriverInfo(val driverId: String? = ""): Serializable {
    val brand: String? = ""
    val vehicleColor: String? = ""
    val easemobId: String? = ""
    val model: String? = ""
    val vehicleNo: String? = ""
    val moduleId: Int? = 0
    val cancelRate: Double? = 0.0
    val orderCount : String? = ""
    val areaNo : String? = ""
    val gender: String? = ""
    val avgServiceScore: Double? = 0.0
    val driverName: String? = ""
    val phone: String? = ""
    val avatar: String? = ""
    val operatorName: String? = ""
    val starLevelDes: String? = ""
}
