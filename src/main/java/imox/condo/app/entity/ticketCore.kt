/*
 * Base ticket record that subclasses extend with type-specific fields. At construction, both the
 * profile and creator fields are filled from the current user profile held by GB, with empty
 * strings where a value is null. ticket_type starts empty, so callers set it from the TYPE_
 * constants.
 */
package imox.condo.app.entity

import imox.condo.app.global.GB
import java.util.Date

open class ticketCore {
    /**Ticket Basic Information**/
    var id: String = ""
    var ticket_type: String = ""
    /**
     * STATUS_NEW is null, so a new ticket has no numeric status until one of the STATUS_ values is
     * assigned.
     */
    var status: Int? = STATUS_NEW
    /**Profile Information**/
    var profile_id: String = GB.getIns().userProfile.profileId?:""
    var profile_name: String = GB.getIns().userProfile.name?:""
    var profile_email: String = GB.getIns().userProfile.email?:""
    var profile_url: String = GB.getIns().userProfile.picture?:""
    /**Related Information**/
    var condo_name: String = ""
    var condo_id: String = ""
    var real_estate_id: String = ""
    var real_estate_name: String = ""
    var real_estate_thumb: String = ""
    /**Creation founded**/
    var creator_id: String = GB.getIns().userProfile.profileId?:""
    var creator_name: String = GB.getIns().userProfile.name?:""
    var creator_email: String = GB.getIns().userProfile.email?:""
    var created_on: Date = Date()
    var updated_on: Date = Date()
    var origin: String = ORIGIN_DEVICE


    companion object {
        const val ORIGIN_DEVICE = "CA"


        const val TYPE_INCIDENTES = "INC"
        const val TYPE_RESERVACION = "RES"
        const val TYPE_ESTADO_CUENTA = "EST"
        const val TYPE_COMPROBANTE_PAGO = "PAG"
        const val TYPE_CONSTANCIA = "CON"

        const val STATUS_PENDING = 0
        const val STATUS_INPROGRESS = 1
        const val STATUS_SOLVED = 2
        const val STATUS_CANCELED = 3
        val STATUS_NEW = null
    }
}
