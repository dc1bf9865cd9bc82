/*
 * Describes one service option with its cost and distances; equals, hashCode and copy consider
 * only id, so the body properties never affect comparison.
 */
package com.soltafen.user.models

data class CarType (
    val id: String? = "",
) {
    val moduleId: Int? = 0
    val typeId: Int? = 0
    val serviceName: String? = ""
    val serviceImg: String? = ""
    val cost: Double? = 0.0
    var isSelected:Boolean=false
    val orderKm:Double? = 0.0
    val destination:Double? = 0.0
    val moduleName:String?=""
}
