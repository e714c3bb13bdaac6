package imox.condo.app.entity

/**
 * One row of a menu list: icon, title and description.
 */
class MenuOptions {
    var menuID: Int = 0
    var iconResource: Int = 0
    var title: String? = null
    var description: String? = null
}
