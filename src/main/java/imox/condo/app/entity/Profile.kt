/*
 * Plain mutable holder where every field starts null except messages at 0 and connected at false,
 * so readers must handle missing values. real_estates holds a list of strings beside the single
 * real_estate and condoResiding.
 */
package imox.condo.app.entity

import java.util.Date

/**
 * A `profiles` document. profileId is a stored field, not filled from the document id.
 */
class Profile {
    var profileId: String? = null
    var user_id: String? = null
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var picture: String? = null
    var thumb_1: String? = null
    var picture_bucket: String? = null
    var real_estates: List<String>? = null
    var real_estate: String? = null
    var condoResiding: String? = null
    var messages: Int = 0
    var language: String? = null
    var connected: Boolean = false
    var last_connection: Date? = null
    var last_disconnection: Date? = null
    var country: String? = null
    var city: String? = null
    var gender: String? = null
    var contact: String? = null
    var created_on: Date? = null
}
