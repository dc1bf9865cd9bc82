package com.soltafen.user.models

/**
 * Position of an online driver near the passenger.
 */
data class NearbyDriver(val lat: Double? = 0.0, val lon: Double? = 0.0)
