/*
 * Holds only an integer type, which starts at zero.
 */
package imox.condo.app.entity

class Event {
    var type: Int = 0
}
