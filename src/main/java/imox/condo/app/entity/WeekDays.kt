/*
 * Holds one on/off flag per weekday, each starting false.
 */
package imox.condo.app.entity

class WeekDays {
    var sunday: Boolean = false
    var monday: Boolean = false
    var tuesday: Boolean = false
    var wednesday: Boolean = false
    var thursday: Boolean = false
    var friday: Boolean = false
    var saturday: Boolean = false

}
