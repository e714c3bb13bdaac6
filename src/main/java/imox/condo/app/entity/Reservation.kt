/*
 * Bookable service definition holding price, a type code from the companion's SERVICE_ constants,
 * opening hours, reservation limits and per-weekday DayOfWeekConfig lists. It is open so
 * ReservationParent can add a real-estate reference.
 */
package imox.condo.app.entity

open class Reservation {

    var id: String = ""

    var name: String = ""
    var description: String = ""
    var location: String = ""

    var picture: String? = null

    var price: Float = 0.0f
    var currency_type: String? = "$"

    var type: Int = 0
    var redirect: String? =""

    var opening_time: String? = null
    var closing_time: String? = null
    var reservationLimit: Int? = 1

    var reservationTerm: Int? = 24
    var reservationTermUp: Int? = 2400

    var special_opening_time: String? = ""
    var special_closing_time: String? = ""
    var special_reservationLimit: Int? = 1

    var interval: Int? = 1

    var automatic_authorization: Boolean = false



    /**
     * Each weekday list starts empty rather than null, though the nullable type admits null.
     */
    var sunday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var monday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var tuesday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var wednesday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var thursday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var friday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var saturday: MutableList<DayOfWeekConfig>?  = mutableListOf()

    var restrictSameHour: Boolean? = true



    companion object {
        const val SERVICE_MOVIE_ROOM = 1
        const val SERVICE_BARBECUE_ZONE = 2
        const val SERVICE_POOL = 3
        const val SERVICE_GAME_ZONE = 4
        const val SERVICE_GYM = 5
        const val SERVICE_OTHER = 6
        const val SERVICE_CLUB = 7
    }
}
