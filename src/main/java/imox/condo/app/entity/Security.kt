/*
 * Holds one visit authorization as mutable properties with defaults, so an empty instance can be
 * created and then filled field by field. The Int properties status, visit_type and
 * transportation_mode take the codes in the companion object. The day_ flags and weekdays carry
 * the schedule, and the service flags go with is_delivery. No property is checked or derived here,
 * so the properties can disagree with each other, for example visit_type and the day flags.
 */
package imox.condo.app.entity

import java.util.Date

class Security {

    /**
     * Nullable and unset until assigned; created_on and deleted_on behave the same way.
     */
    var check_out: Date? = null
    var created_on: Date? = null
    var day_friday: Boolean = false
    var day_monday: Boolean = false
    var day_saturday: Boolean = false
    var day_sunday: Boolean = false
    var day_thursday: Boolean = false
    var day_tuesday: Boolean = false
    var day_wednesday: Boolean = false
    var deleted_on: Date? = null
    var glovo_service: Boolean = false
    var is_delivery: Boolean = false
    var other_service: Boolean = false
    var rappi_service: Boolean = false
    var uber_service: Boolean = false
    var weekdays: WeekDays? = null

    /**
     * Empty until an id is assigned, so "" means no id yet.
     */
    var securityId: String = ""
    var condo: String = ""
    var condo_number: String = ""
    var condo_description: String = ""
    var real_estate_id: String = ""
    var real_estate_name: String = ""
    var real_estate_thumbnail: String = ""
    var first_name: String = ""
    var last_name: String  = ""
    var phone_number: String = ""
    var comments: String = ""
    var id_number: String = ""
    /**
     * A new object starts as a one-time walking visit with created status.
     */
    var transportation_mode: Int = TRANSPORTATION_WALKING
    var issue_date: Date = Date()
    var user_email: String = ""
    var visit_type: Int = VISIT_TYPE_ONETIME
    var owner: String = ""
    var status: Int = STATUS_CREATED
    var other_service_name: String = ""
    var carPlate: String = ""
    /**
     * Nullable but defaults to "" rather than null, so code reading these audit fields must handle
     * both cases.
     */
    var created_for_id: String? = ""
    var created_for_name: String? = ""
    var updated_for_id: String? = ""
    var updated_for_name: String? = ""
    /**
     * Unlike created_on, this defaults to the moment of construction rather than null.
     */
    var updated_on: Date? = Date()
    var deleted_for_id: String? = ""
    var deleted_for_name: String? = ""

    companion object {
        /**
         * Status codes run from created 1 to read 2 to deleted 3, even though they are declared
         * out of numeric order.
         */
        const val STATUS_CREATED = 1
        const val STATUS_DELETED = 3
        const val STATUS_READ = 2
        const val VISIT_TYPE_ONETIME = 1
        const val VISIT_TYPE_RECURRENT = 2
        const val TRANSPORTATION_WALKING = 1
        const val TRANSPORTATION_CAR = 2
    }
}
