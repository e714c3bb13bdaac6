package imox.condo.app.entity

/**
 * An `Admin` document. adminId is copied from the document id by the reader.
 */
class Admin {
    var adminId: String? = null
    var email: String? = null
    var name: String? = null
    var picture: String? = null
}
