/*
 * A serializable holder for a single name string.
 */
package imox.condo.app.entity

import java.io.Serializable

class Name : Serializable {
    var name: String = ""
}
