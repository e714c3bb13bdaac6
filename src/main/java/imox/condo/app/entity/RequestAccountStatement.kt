/*
 * Mutable record of a request for an account statement; Firestore fills Id from the document ID,
 * and status takes the companion's codes.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.DocumentId
import java.util.Date

class RequestAccountStatement{

    @DocumentId
    var Id: String = ""

    var sent_date: Date? = null

    var year: Int  = 0

    var month: Int  = 0

    /**
     * Null by default; the companion's STATUS_ codes are its named values.
     */
    var status: Int? = null

    /**
     * Defaults to the moment the object is created.
     */
    var issue_date: Date = Date()

    var file_url: String? = null


    var profile: String = ""
    var profile_name: String = ""
    var profile_email: String = ""
    var profile_url: String = ""

    var real_estate: String = ""
    var real_estate_name: String = ""
    var real_estate_thumbnail: String = ""

    var condo: String = ""
    var condo_name: String = ""

    companion object {
        const val STATUS_PENDING = 0
        const val STATUS_INPROGRESS = 1
        const val STATUS_SENT = 2
        const val STATUS_CANCELED = 3
    }

}
