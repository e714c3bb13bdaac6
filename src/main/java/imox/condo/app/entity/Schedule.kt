/*
 * Opening and closing times plus three reservation limits, each defaulting to one.
 */
package imox.condo.app.entity

class Schedule {

    var opening_time: String? = ""
    var closing_time: String? = ""
    var reservationLimit: Int = 1
    var reservationLimitAdmin: Int = 1
    var reservationLimitSecurity: Int = 1

}
