package imox.condo.app.entity

import java.util.Date

/**
 * A document of `profiles/{id}/messages`. messageId is set from the snapshot by the adapter.
 */
class Message {
    var messageId: String = ""
    var type: Int = 0
    /**
     * A JSON list of JSONKeyValue, or plain text.
     */
    var data: String? = null
    var message: String? = null
    var reference: String? = null
    var from: String? = null
    /**
     * "P" pending or "R" read.
     */
    var status: String? = null
    var created_on: Date? = null
}
