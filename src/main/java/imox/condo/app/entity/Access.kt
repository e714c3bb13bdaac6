/*
 * Mutable record of one access entry whose issue_date defaults to the time the object is built.
 */
package imox.condo.app.entity

import java.util.Date

class Access {
    var transportation: Int? = null
    var guest_phone: String? = null
    var id_numbers: String? = null
    var profile: String = ""
    var condo: String = ""
    var guests: String = ""
    var reason: String = ""
    var issue_date: Date = Date()


    /**
     * Codes for transportation, which stays null until one is set.
     */
    companion object {
        const val TRANSP_WALKING: Int = 1
        const val TRANSP_CAR = 2
    }
}
