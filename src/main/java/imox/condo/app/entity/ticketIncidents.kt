/*
 * Incident ticket adding a type, description, comment count and optional picture list.
 */
package imox.condo.app.entity

class ticketIncidents : ticketCore() {
    var incident_type: String = ""
    var incident_type_name: String = ""
    var description: String = ""
    var total_comments: Int = 0

    var pictures: MutableList<PostImage>? = null
}
