/*
 * Reservation plus a realEstate string, empty by default.
 */
package imox.condo.app.entity

class ReservationParent: Reservation(){

    var realEstate: String = ""
}
