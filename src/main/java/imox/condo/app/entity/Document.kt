/*
 * Document record; document_type defaults to DOC_TYPE_REGULATION (1), with DOC_TYPE_OTHER (99) the
 * alternative, and issue_date defaults to construction time.
 */
package imox.condo.app.entity

import java.util.Date

class Document {
    var url: String? = null
    var document_type: Int = DOC_TYPE_REGULATION
    var name: String = ""
    var description: String = ""
    var issue_date: Date = Date()


    companion object {
        const val DOC_TYPE_REGULATION: Int = 1
        const val DOC_TYPE_OTHER: Int = 99
    }
}
