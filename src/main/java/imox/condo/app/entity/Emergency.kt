package imox.condo.app.entity

import com.google.firebase.firestore.DocumentId
import java.util.Date

/**
 * Only STATUS_CREATED and STATUS_READ are defined, and new objects start as STATUS_CREATED.
 */
class Emergency {
    /**
     * Firestore fills id from the document id when reading, so it is not a stored field.
     */
    @DocumentId
    var id: String? = ""
    var profileId: String = ""
    var profileName: String = ""
    var profileEmail: String = ""
    var condoId: String = ""
    var condoName: String = ""
    var realEstate: String = ""
    var realEstateName: String = ""
    var realEstateThumbnail: String = ""
    var issue_date: Date = Date()
    var status: Int = STATUS_CREATED

    companion object {
        const val STATUS_CREATED = 1
        const val STATUS_READ = 2
    }
}
