/*
 * A real estate record with contact, delivery, service and payment text, plus pictures and links
 * to related parent and child records.
 */
package imox.condo.app.entity

class RealEstate {
    var Id: String = ""
    var parent_id: String? = null
    var name: String = ""
    var address: String? = null
    var website: String? = null
    var email: String? = null
    var contact_name: String? = null
    var phone_number: String? = null
    var waze_url: String? = null
    var security_phone: String? = null
    var delivery1: String? = null
    var delivery2: String? = null
    var delivery3: String? = null
    var service_email: String? = null
    var service_schedule: String? = null
    var payment_info: String? = null
    var admin_picture: String? = ""
    /**
     * Both flags are nullable but start as false, so a check must handle null as well as false.
     */
    var parent: Boolean? = false
    var child: Boolean? = false
    var picture: String? = null
    var thumbnail: String? = null
    /**
     * Starts as an empty list rather than null.
     */
    var sons: List<String>? = ArrayList<String>()
}
