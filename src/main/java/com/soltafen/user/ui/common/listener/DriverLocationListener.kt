/*
 * Contract through which a driver location update is delivered as a raw JSON object.
 */
package com.soltafen.user.ui.common.listener

import org.json.JSONObject

interface DriverLocationListener {
    fun onDriverLocationChange(json: JSONObject)
}
