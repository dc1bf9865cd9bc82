package com.soltafen.user.models

/**
 * Server addresses set in DebugSettingActivity, kept as Gson in MMKV "config" and read by ApiEndpoints.
 */
data class Config(val host: String? = "") {
    /** HTTP base URL. */
    var baseUrl: String? = ""
    /** Socket port. */
    var port: Int = 0
}
