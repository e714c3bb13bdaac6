/*
 * Firestore-mapped, Serializable condo record that also implements ListablePicker. getCodeValue
 * returns description and getTitleValue returns real_estate_name, each with null or blank turned
 * into an empty string, and getDescValue always returns an empty string. @Exclude on these getters
 * keeps Firestore from storing them as fields.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.Exclude

import java.io.Serializable
import java.util.Date

import syntepro.util.ListablePicker

class Condo : ListablePicker, Serializable {

    var created_on: Date? = null
    var updated_for_id: String? = null
    var updated_for_name: String? = null
    var updated_on: Date? = null

    var condoId: String? = null
    var description: String? = null
    var copropiedad: Double? = null
    var location_waze: String? = null
    /**
     * Java serialization of a Condo also serializes each list element, so Residents, Car,
     * RelatedCondo, PostImage, ContactEmergency and Name must all be Serializable or writing
     * fails.
     */
    var residents: MutableList<Residents>? = null
    var cars: MutableList<Car>? = null
    var comments: String? = null
    var document_type: String? = null
    var document_number: String? = null
    var name_invoice: String? = null
    var address_invoice: String? = null
    var phone_invoice: String? = null
    var email_invoice: MutableList<String>? = null
    var real_estate: String = ""
    var real_estate_name: String? = null
    var real_estate_thumbnail: String = ""
    var fincas_related: Boolean? = null
    var profile_linked: String? = null
    var related_condos: MutableList<RelatedCondo>? = null
    var number_id: String = ""
    var pictures: MutableList<PostImage>? = null
    var contacts_emergency: MutableList<ContactEmergency>? = null
    var personal_service: MutableList<Name>? = null
    var pets_animals: MutableList<Name>? = null
    var number_meter_electricity: String? = null
    var number_meter_water: String? = null
    var profile_email: String? = null
    var profiles_linkeds: MutableList<String>? = null

    @Exclude
    override fun getCodeValue(): String {
        // isNullOrBlank runs first, so !! is reached only with a non-null value; a description of
        // three spaces gives "".
        return if (description.isNullOrBlank()) "" else description!!
    }

    @Exclude
    override fun getTitleValue(): String {
        return if (real_estate_name.isNullOrBlank()) "" else real_estate_name!!
    }

    @Exclude
    override fun getDescValue(): String {
        return ""
    }
}
