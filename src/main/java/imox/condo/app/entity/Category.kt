/*
 * Holds a category's id, name and image, all nullable.
 */
package imox.condo.app.entity

class Category {
    var id: String? = null
    var name: String? = null
    var image: String? = null
}
