package imox.condo.app.entity

import java.util.Date

class ticketReservacion : ticketCore() {
    // Marks this ticket as a reservation; only applied when called explicitly
    fun ticketReservacion() {
        this.ticket_type = TYPE_RESERVACION
    }

    var start_number: Int = 0
    var end_number: Int = 0

    var title: String = ""
    var common_space_id: String = ""
    var common_space_name: String = ""
    /**
     * Both dates default to the construction time, giving a zero-length span until assigned.
     */
    var start_date: Date = Date()
    var end_date: Date = Date()
    var owner: String = ""
    var isAdmin: Boolean = false
    var isSecurity: Boolean = false
}
