/*
 * A payment proof for one month and year, with the sender, condo, real estate, an optional image
 * and a status code.
 */
package imox.condo.app.entity

import java.util.Date

class PaymentProof {
    @JvmField
    var Id: String = ""
    var profile: String = ""
    var profile_name: String = ""
    var profile_email: String = ""
    var profile_url: String = ""
    var real_estate: String = ""
    var real_estate_name: String = ""
    var real_estate_thumb: String = ""
    var condo: String = ""
    var condo_name: String = ""
    var description: String = ""
    var month: Int = 0
    var year: Int = 0
    var image: String? = null
    var issue_date: Date = Date()
    /**
     * Null, or one of the companion codes 0 to 3.
     */
    var status: Int? = null
    companion object {
        const val STATUS_INPROGRESS = 1;
        const val STATUS_SENT=2;
        const val STATUS_CANCELED=3
        const val STATUS_PENDING=0;
    }
}
