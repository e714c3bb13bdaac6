/*
 * Reservation term, limit and schedule settings; the fields are nullable despite non-null
 * defaults, so readers must handle null, and time starts as an empty Schedule list.
 */
package imox.condo.app.entity

class DayOfWeekConfig {
    var reservationTerm: Int? = 0
    var reservationTermUp: Int? = 0
    var reservationTermSecurity: Int? = 0
    var reservationTermAdmin: Int? = 0
    var reservationTermUpAdmin: Int? = 0
    var reservationTermUpSecurity: Int? = 0
    var reservationTimeLimit: Int? = 0
    var enabled: Boolean? = true
    var automaticEndDate: Boolean? = false
    var time: MutableList<Schedule>? = mutableListOf()
}
