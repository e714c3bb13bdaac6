/*
 * A wrapper holding a single string in a field named like the class.
 */
package imox.condo.app.entity

class RealEstateList {
    var RealEstateList: String = ""
}
