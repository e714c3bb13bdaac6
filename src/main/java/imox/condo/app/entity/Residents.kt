/*
 * Serializable resident record; every field is a string defaulting empty.
 */
package imox.condo.app.entity

import java.io.Serializable

class Residents : Serializable {

    var cedula: String = ""
    var name: String = ""
    var phone: String = ""
}
