/*
 * Card record that implements ListablePicker; its code value is the card number passed through
 * Global.ofuscar, and its title and description are empty.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.Exclude

import imox.condo.app.global.Global

import java.io.Serializable
import java.util.Date

import syntepro.util.ListablePicker

class CreditCard : ListablePicker, Serializable {
    var cardNumber: String = ""
    var monthCard: String = ""
    var yearCard: Int =0
    /** Used only while the card form is open; it is never written to the store. */
    @get:Exclude
    var cvv: String = ""
    var recurrentPay: Boolean=false
    var mainMethod: Boolean = false
    var country: String = ""
    var created_on: Date = Date()
    var id: String = ""
    /**
     * Global.profileId must be non-null whenever a CreditCard is built, or the !! throws
     * NullPointerException.
     */
    var owner: String = Global.profileId!!

    @Exclude
    override fun getCodeValue(): String {
        return Global.ofuscar(this.cardNumber)
    }


    @Exclude
    override fun getDescValue(): String {
        return ""
    }

    @Exclude
    override fun getTitleValue(): String {
        return ""
    }
}
