/*
 * Plain holder for a service listing; text fields start null and service_type starts at 0.
 */
package imox.condo.app.entity

class Service {
    var name: String? = null
    var description: String? = null
    var location: String? = null
    var opening_time: String? = null
    var closing_time: String? = null
    var phone_number: String? = null
    var facebook_page: String? = null
    var website: String? = null
    var picture: String? = null
    var service_type: Int = 0
}
