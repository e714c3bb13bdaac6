/*
 * Serializable name, phone and relationship strings, each defaulting to empty.
 */
package imox.condo.app.entity

import java.io.Serializable

class ContactEmergency : Serializable {
    var name: String = ""
    var phone: String = ""
    var relationship: String = ""
}
