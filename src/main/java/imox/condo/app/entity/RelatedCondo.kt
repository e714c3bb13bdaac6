/*
 * Serializable related-condo record whose fields default to empty strings or zero.
 */
package imox.condo.app.entity

import java.io.Serializable

class RelatedCondo : Serializable {

    var description: String = ""
    var square_meter: Double = 0.0
    var copropiedad: Double = 0.0
    var number_id: String = ""

}
