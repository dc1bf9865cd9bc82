/*
 * Earlier passenger with name, phone and a row type; type is 0 when absent.
 */
package com.soltafen.user.models

/**
 * Passenger called for before (Const.CALL_HISTORY); type 2 is the name-only row.
 */
data class HistoryUser(val name: String? = "") {
    var phone: String? = ""
    var type: Int? = 0
}
