/*
 * Holds one incident report: who filed it, the condo and real estate, the incident type, the
 * description, pictures, the issue date, a comment count and a status.
 */
package imox.condo.app.entity

import com.google.firebase.firestore.DocumentId
import java.util.Date

class Incident {
    @DocumentId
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
    var incident_type: String = ""
    var incident_type_name: String = ""
    var description: String = ""
    var issue_date: Date = Date()
    var user_email: String = ""
    var pictures: List<PostImage>? = null
    /**
     * Null means new, because STATUS_NEW is null; otherwise it holds one of the companion codes 0
     * to 3.
     */
    var status: Int? = null
    var total_comments: Int = 0
    companion object {
        val STATUS_NEW = null;
        const val STATUS_INPROGRESS = 1;
        const val STATUS_SOLVED = 2;
        const val STATUS_CANCELED = 3;
        const val STATUS_PENDING = 0;
    }
}
