/*
 * Holds one water meter reading for a condo unit and a month and year: the old and new readings,
 * total meters, fee per meter, total amount, and references to the profile and real estate. It
 * implements Serializable so it can go through Java serialization.
 */
package imox.condo.app.entity

import java.io.Serializable
import java.util.Date

class WaterReadingControl : Serializable {

    var condoId: String? = null
    var condoName: String? = null
    /**
     * Equals 0.0, like the other Double defaults.
     */
    var feePerMeter: Double = 0.toDouble()
    var id: String? = null
    var image: String? = null
    var imageName: String? = null
    var month: Int = 0
    var newRead: Double = 0.toDouble()
    var oldRead: Double = 0.toDouble()
    var profileEmail: String? = null
    var profileId: String? = null
    var profileName: String? = null
    var profilePicture: String? = null
    var real_estate_name: String? = null
    /**
     * Stored, not computed here, so it can disagree with totalMeters and feePerMeter.
     */
    var totalAmount: Double = 0.toDouble()
    var totalMeters: Double = 0.toDouble()
    var year: Int = 0
    var real_estate: String = ""
    var real_estate_thumbnail: String = ""
    var created_on: Date = Date()
    /**
     * Nullable, but a new instance starts at 0.
     */
    var invoice_status: Int? = 0

}
