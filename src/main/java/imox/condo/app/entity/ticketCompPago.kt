/*
 * Extends the shared ticket fields with a month, year, image and description.
 */
package imox.condo.app.entity

class ticketCompPago : ticketCore() {
    var month: Int = 0
    var year: Int = 0
    var image: String = ""
    var description: String = ""
}
