/*
 * An incident type shown in a picker, which gets the code, the translated name and an empty title.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.Exclude
import syntepro.util.ListablePicker

class IncidentType : ListablePicker {
    var code: String = ""
    var name: String = ""
    var nameTranslate: String = ""

    /**
     * Firestore neither reads nor writes this field, so it stays empty unless code sets it.
     */
    @Exclude
    var id: String = ""

    @Exclude
    override
    fun getCodeValue(): String {
        return this.code
    }

    @Exclude
    override
    fun getDescValue(): String {
        return this.nameTranslate
    }

    @Exclude
    override
    fun getTitleValue(): String {
        return ""
    }
}
