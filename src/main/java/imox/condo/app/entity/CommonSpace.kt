/*
 * Settings of one common space; new instances start enabled, with zero capacity, price and type.
 */
package imox.condo.app.entity

class CommonSpace {
    var name: String = ""
    var location: String = ""
    var capacity: Int = 0
    var price: Double = 0.toDouble()
    var opening_time: String = ""
    var closing_time: String = ""
    var enabled: Boolean = true
    var type: Int = 0
    var picture: String = ""

}
