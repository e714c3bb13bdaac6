/*
 * Represents one user as plain strings and supplies ListablePicker with name as the title and
 * email as the description. The companion object exposes the three user type keys through getters.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.Exclude

import syntepro.util.ListablePicker

class Users : ListablePicker {

    var email : String = ""
    var id : String = ""
    var name : String = ""
    var role : String = ""
    var type : String = ""
    var picture : String = ""

    @Exclude
    override fun getTitleValue(): String {
        // isBlank also catches whitespace, so a name of "  " yields "".
        return if (name.isBlank()) "" else name
    }

    @Exclude
    override fun getDescValue(): String {
        return if (email.isBlank()) "" else email
    }

    @Exclude
    override fun getCodeValue(): String = ""

    companion object {
        private val SECURITY = "USUARIOS.TIPO-SEGURIDAD"
        private val CONDOMINO = "USUARIOS.TIPO-CONDOMINIO"
        private val ADMIN = "USUARIOS.TIPO-ADMIN"

        fun getSECURITY(): String {
            return SECURITY
        }

        fun getCONDOMINO(): String {
            return CONDOMINO
        }

        fun getADMIN(): String {
            return ADMIN
        }
    }
}
