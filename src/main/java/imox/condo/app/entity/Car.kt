/*
 * Serializable pair of strings, so Car objects can travel inside a serialized Condo.
 */
package imox.condo.app.entity

import java.io.Serializable

class Car : Serializable {
    var placas: String = ""
    var stickerIngreso:  String = ""
}
