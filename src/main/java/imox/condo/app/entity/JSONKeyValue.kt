package imox.condo.app.entity

/**
 * One element of the JSON list held in Message.data.
 */
class JSONKeyValue {
    var key: String? = null
    var value: String? = null
}
