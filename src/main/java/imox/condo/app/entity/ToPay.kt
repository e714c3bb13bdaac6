/*
 * Describes one charge as an open, mutable class. It holds an amount against amount_paid, a type
 * code and a status code from the companion object, and copies of the profile, real estate and
 * condo names and images.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.Exclude

import java.util.Date

open class ToPay {

    var amount: Double = 0.0
    var amount_paid: Double = 0.0
    @Exclude
    var selected: Boolean = false
    /**
     * Nullable, and null matches none of the STATUS_ codes.
     */
    var status: Int? = null
    var type: Int = 0
    var id: String = ""
    var description: String = ""
    var profile: String = ""
    var profile_name: String = ""
    var profile_email: String = ""
    var profile_image: String = ""
    var real_estate: String = ""
    var real_estate_name: String = ""
    var real_estate_thumb: String = ""
    var condo: String = ""
    var condo_name: String = ""
    var created_on: Date = Date()
    var created_by: String = ""
    var updated_on: Date = Date()
    var updated_by: String = ""
    var currency_symbol: String? = ""

    companion object {
        /**
         * Type codes run from 1 to 4, with WATER as 2.
         */
        const val MAINTENANCE_FEE = 1
        const val PENALTY_FEE = 3
        const val OTHER_FEE = 4
        const val WATER = 2
        const val STATUS_CANCELED = 2
        const val STATUS_SOLVED = 1
        const val STATUS_PENDING = 0
        const val STATUS_NEW = -1
    }

}
