/*
 * One booking of a service from start_date to end_date, carrying owner, profile, real-estate and
 * condo names alongside their IDs.
 */
package imox.condo.app.entity

import java.util.Date

class ReservationItem {

    var id: String = ""

    var start_date: Date = Date()
    var end_date: Date = Date()

    var start_number: Int = 0
    var end_number: Int = 0

    var title: String = ""

    var status: Int? = null

    var owner: String = ""

    var profile_name: String = ""
    var profile_email: String = ""
    var profile_url: String = ""

    var real_estate: String = ""
    var real_estate_name: String = ""
    var real_estate_thumb: String = ""

    var condo: String = ""
    var condo_name: String = ""

    companion object {
        /**
         * Equals status's null default, so an unset status reads as new; null cannot be const.
         */
        val STATUS_NEW = null
        const val STATUS_PENDING = 0
        const val STATUS_INPROGRESS = 1
        const val STATUS_SOLVED = 2
        const val STATUS_CANCELED = 3
    }

}
