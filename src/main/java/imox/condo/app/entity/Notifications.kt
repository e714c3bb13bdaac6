package imox.condo.app.entity

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.Date

/**
 * A notification mapped from Firestore, where unknown stored fields are ignored and the id comes
 * from the document id.
 */
@IgnoreExtraProperties
class Notifications {
    @DocumentId
    var id: String =""
    var title: String? =null
    var message: String? =null
    var file_url: String? =null
    var type_file: String? =null
    /**
     * Null when the stored data has no creation date.
     */
    var created_on: Date?=null
    var adminName: String=""
    var admin_id: String=""
}
